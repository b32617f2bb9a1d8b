package com.oblezo.android.pico.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.QueuedWork;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.android.internal.util.XmlUtils;
import com.oblezo.android.pico.data.Enums;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;

/**
 * Settings outlive the process: what Prefs and Prefs2 write is in the files that a new process of the app reads
 * (read here as the platform reads them at start), and a missing key gives its default.
 */
@RunWith(RobolectricTestRunner.class)
public class PrefsRestartTest {

    private static Map<?, ?> readAsNewProcess(String file) throws Exception {
        QueuedWork.waitToFinish();
        Context context = RuntimeEnvironment.getApplication();
        File xml = new File(new File(context.getDataDir(), "shared_prefs"), file + ".xml");
        try (FileInputStream in = new FileInputStream(xml)) {
            return XmlUtils.readMapXml(in);
        }
    }

    @Test
    public void valuesAreKeptForTheNextStart() throws Exception {
        Prefs.setAppOpen(true);
        Prefs.setCustomerId("1001@127.0.0.1");
        Prefs.setActivated("1001@127.0.0.1", true);
        Prefs2.setBoolean(Prefs2.PF.CMMS_LOGGED_IN, true);
        Prefs2.setLong(Prefs2.PF.LAST_TIME_LOGIN, 1234L);
        Prefs2.setEnum(Prefs2.PEF.VIDEO_SETTING, Enums.UserControlled.ENABLED);

        Map<?, ?> prefs = readAsNewProcess("prefs");
        Map<?, ?> prefs2 = readAsNewProcess("prefs2");

        assertEquals(true, prefs.get("app_open"));
        assertEquals("1001@127.0.0.1", prefs.get("customer_id"));
        assertEquals(true, prefs.get("activated.1001@127.0.0.1"));
        assertEquals(true, prefs2.get("CMMS_LOGGED_IN"));
        assertEquals(1234L, prefs2.get("LAST_TIME_LOGIN"));
        assertEquals(Enums.UserControlled.ENABLED, Prefs2.<Enums.UserControlled>getEnum(Prefs2.PEF.VIDEO_SETTING));
    }

    /** Also: a server setting the server does not send (-1) still maps to a value, which the login switches on. */
    @Test
    public void unsetKeysGiveTheirDefaultsAndNullRemoves() {
        assertEquals(Enums.UserControlled.USER_CONTROLLED, Enums.UserControlled.findValue(-1));
        assertEquals(Enums.UserControlledWithDefaults.USER_CONTROLLED_DEFAULT_DISABLED, Enums.UserControlledWithDefaults.findValue(-1));
        assertEquals(-1, Prefs2.getInt(Prefs2.PF.MISSED_CALL_MIN_DURATION_GAP));
        assertEquals(0, Prefs2.getInt(Prefs2.PF.RECENTS_CALLS_STATE));
        assertEquals(Enums.BooleanExtended.NOT_INITIALIZE, Prefs2.getEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN));
        assertEquals("", Prefs.getLastUpdateVersionMsg());

        Prefs2.setString(Prefs2.PF.SIP_PROXY_IP, "127.0.0.1");
        Prefs2.setString(Prefs2.PF.SIP_PROXY_IP, null);
        assertNull(Prefs2.getString(Prefs2.PF.SIP_PROXY_IP));
    }
}
