package com.oblezo.android.pico.paltel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.standin.CmmsServer;
import com.ixlator.android.media.acnlp.EngineConfiguration;
import com.ixlator.android.media.acnlpauxiliary.ShadowAcNlpApi;
import com.ixlator.android.media.service.AcNlpServiceConnection;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.standin.ContactsProviderStandIn;
import com.oblezo.android.vocanom.VocanomManager;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientAttribute;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Voice dialing's language file downloaded at login: after the login screen's login succeeds,
 * the file the CMS names is fetched from the CMMS stand-in (127.0.0.1), the recognizer starts, and
 * the main screen opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixlator.android.media.acnlpauxiliary", shadows = ShadowAcNlpApi.class)
public class VocaFilesAtLoginTest {

    private final CmmsServer server = new CmmsServer();

    @After
    public void tearDown() {
        // The recognizer's service connection is a singleton, so it is disconnected here to keep
        // its state out of the next test.
        AcNlpServiceConnection.getInstance().disconnect();
        server.stopAll();
    }

    @Test
    public void languageFileDownloadedAndRecognizerStartedBeforeTheMainScreen() throws Exception {
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        BCombinedLoginResultWrapper clrw = new BCombinedLoginResultWrapper();
        // Two attributes: the enabling flag and the language file name, which is the name the test
        // later looks for on disk.
        clrw.setDa(new HashSet<BClientAttribute>(Arrays.asList(new BClientAttribute(CmsCmmsAttribute.VOCA_ENABLED.getKey(), "true"),
                new BClientAttribute(CmsCmmsAttribute.VOCA_ORGANIZATION_LANGUAGE.getKey(), "he-IL.voca"))));
        // Held statically, so it is set before the login result is delivered.
        LoginManager.setClrw(clrw);

        CMMSLoginActivity login = Robolectric.buildActivity(CMMSLoginActivity.class).setup().get();
        // the screen's CMMS client, pointed at the stand-in
        CmmsApi.init(login, server.start(1), "pico", "en_US", 1, 1, 34, "vendor", "model", "udid", true, "1", true, "dev");
        // Drops starts recorded during setup, so the poll below sees only a start that follows the
        // login.
        shadowOf(login).clearNextStartedActivities();
        login.onLoginResult(PaltelLoginGuiListener.ResultState.SUCCESS, 0);
        Intent next = null;
        // Up to 100 rounds of 100 ms, about 10 seconds, each idling the main looper so posted work
        // runs. The loop stops at the first recorded start; if none comes, next stays null and the
        // last assertion fails.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(login).getNextStartedActivity();
        }
        assertTrue(new File(EngineConfiguration.getFolderName(), "he-IL.voca").isFile());
        assertTrue(server.requestLines.get(server.requestLines.size() - 1).contains("/resources"));
        assertTrue(VocanomManager.isEngineInitlalized);
        assertEquals(PicoStartTab.class.getName(), next.getComponent().getClassName());
    }
}
