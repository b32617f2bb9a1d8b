/*
 * Checks how CMMSClrwParser maps a CMMS login answer to a CombinedLoginResultWrapper. One test
 * signs up and logs in at a local CmmsServer through CmmsApi, then checks the SIP configuration
 * and the phoneNumber attribute. The other feeds hand-built answers: an answer with no SIP
 * resource, or no answer at all, parses to null, and protocol and transport are matched regardless
 * of letter case.
 */
package com.oblezo.android.pico.paltel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiResourceAllocation;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.standin.CmmsServer;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSipConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.CombinedLoginResultWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * The CMMS login answer turned into the login result: signed up and
 * logged in at the stand-in CMMS on 127.0.0.1, the SIP account comes from the answer's SIP resource.
 */
@RunWith(RobolectricTestRunner.class)
public class CMMSClrwParserTest {
    private final CmmsServer server = new CmmsServer();

    @After
    public void tearDown() {
        server.stopAll();
    }

    @Test
    public void loginAnswerGivesTheSipAccountAndAttributes() throws Exception {
        String[] urls = server.start(1);
        // CmmsApi is initialised with the server's URLs first, then the number is validated,
        // signed up with the code pinFor returns for it, and only then logged in.
        CmmsApi.init(RuntimeEnvironment.getApplication(), urls, "client", "en_US", 1, 1, 34, "vendor", "model", "udid", true, "1", true, "dev");
        CmmsApi.validateMobileNumber("+15550001", null, "US", "en", false, "Android", "dev", "model", "en");
        CmmsApi.signup(server.pinFor("+15550001"));

        CombinedLoginResultWrapper clrw = CMMSClrwParser.parse(CmmsApi.login());

        BSipConfiguration sc = clrw.getAcc().getSc();
        assertEquals("127.0.0.1", sc.getSsa());
        assertEquals(5060, sc.getSsp());
        assertEquals(TransportType.UDP, sc.getSst());
        assertEquals("user1", sc.getUn());
        assertEquals("user1", sc.getAn());
        // The account password is the one the server stored for user1.
        assertEquals(server.users.get("user1").password, sc.getAp());
        assertEquals("127.0.0.1", sc.getDn());
        // The phoneNumber attribute carries the number validated before the signup.
        assertEquals("+15550001", clrw.getAttribute("phoneNumber"));
    }

    private static CmmsApiLoginResponse answer(CmmsApiResourceAllocation resource) {
        // Only the resource list varies; the other ten arguments are fixed null or empty values.
        return new CmmsApiLoginResponse(Collections.singletonList(resource), null, "", null, null, null, null, null, null, null, null);
    }

    @Test
    public void answerWithoutSipResourceGivesNoResultAndTransportFollowsTheProtocol() {
        // An answer holding only an XMPP resource gives null, as does a null answer, rather than a
        // result without an account.
        assertNull(CMMSClrwParser.parse(answer(new CmmsApiResourceAllocation("XMPP", "127.0.0.1", 5222, 0, "TCP", null))));
        assertNull(CMMSClrwParser.parse(null));

        // Lower-case "sip" is still taken as the SIP resource and "tls" maps to TransportType.TLS,
        // while the port is taken as given.
        BSipConfiguration sc = CMMSClrwParser.parse(answer(new CmmsApiResourceAllocation("sip", "127.0.0.1", 5061, 0, "tls",
                Collections.singletonMap("username", "u")))).getAcc().getSc();
        assertEquals(TransportType.TLS, sc.getSst());
        assertEquals(5061, sc.getSsp());
        assertEquals("u", sc.getUn());
    }
}
