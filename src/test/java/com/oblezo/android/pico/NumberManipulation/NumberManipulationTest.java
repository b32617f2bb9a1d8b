/*
 * Checks that number-rewriting rules served by a local CMS REST server are fetched into the
 * parser's file, loaded into NumberManipulationManager's static rules object and applied to dialed
 * numbers. setUp serves a version-3 rule file with two regex rules and clears that static object;
 * each test downloads first, then goes either through the dialer path or to the manager directly.
 * The second test also shows that the user's visible and selected preferences gate the rules, and
 * that a failed re-read keeps the rules already loaded.
 */
package com.oblezo.android.pico.NumberManipulation;

import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.oblezo.ws.manager.CmsWrapper;
import com.oblezo.ws.standin.CmsRestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

/**
 * The server's number manipulation rules downloaded at login (CMS REST stand-in on 127.0.0.1),
 * read, and applied to a dialed number.
 */
@RunWith(RobolectricTestRunner.class)
public class NumberManipulationTest {

    private final CmsRestServer server = new CmsRestServer();

    @Before
    public void setUp() throws Exception {
        // start() returns the port the server listens on, so the URL is built anew for each run.
        String url = "http://127.0.0.1:" + server.start();
        server.languageVersion = 3;
        // The first rule strips a leading star, so "*1234" becomes "1234". The second turns 0
        // followed by 5 and eight digits into +972 with them, so "0521234567" becomes
        // "+972521234567". "035550000" matches neither rule and stays as it is.
        server.languageFile = "<numbermanipulation version=\"3\">"
                + "<rule match=\"\\*(\\d+)\" replace=\"$1\"/>"
                + "<rule match=\"0(5\\d{8})\" replace=\"+972$1\"/></numbermanipulation>";
        CmsWrapper.setCMSVersion(CmsWrapper.CMSVersion.version7);
        CmsWrapper.init(url, url, RuntimeEnvironment.getApplication(), "1", new ArrayList<String>(), false);
        CmsWrapper.setUseBase64Headers(false);
        // The rules object is static, so without this it would carry over from an earlier test in
        // the same process.
        NumberManipulationManager.numberManipulationObject = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void download() {
        assertEquals(LanguageResourceFailureReason.NONE, CmsWrapper.getNumberManipulationResource("dom", "-1",
                XmlNumberManipulationParser.xmlfileName).getFailureReason());
    }

    @Test
    public void dialedNumberRewrittenByTheServersRules() {
        download();
        // a number dialed from a screen goes to the calling screen rewritten
        Activity dialer = Robolectric.buildActivity(Activity.class).setup().get();
        PicoUtils.startCalling(dialer, "0521234567");
        assertEquals("+972521234567", shadowOf(dialer).getNextStartedActivity().getStringExtra("phone_number"));
        assertEquals(3, NumberManipulationManager.numberManipulationObject.version);
        assertEquals("1234", NumberManipulationManager.getInstance().manipulate("*1234"));
        assertEquals("035550000", NumberManipulationManager.getInstance().manipulate("035550000"));
    }

    @Test
    public void rulesLeftOutWhenUserDeselectedOrFileUnreadable() {
        download();
        new XmlNumberManipulationParser().parse();
        // With the visible flag on, the rules apply only once the selected flag is on as well.
        Prefs2.setBoolean(Prefs2.PF.NUMBER_MANIPULATION_VISIBLE, true);
        assertEquals("0521234567", NumberManipulationManager.getInstance().manipulate("0521234567"));
        Prefs2.setBoolean(Prefs2.PF.NUMBER_MANIPULATION_SELECTED, true);
        assertEquals("+972521234567", NumberManipulationManager.getInstance().manipulate("0521234567"));

        NumberManipulationManager.NumberManipulationObject loaded = NumberManipulationManager.numberManipulationObject;
        new File(XmlNumberManipulationParser.xmlfileName).delete();
        // With the file gone, parse reports false and leaves the loaded object in place, the very
        // same instance.
        assertFalse(new XmlNumberManipulationParser().parse());
        assertSame(loaded, NumberManipulationManager.numberManipulationObject);
    }
}
