/*
 * Tests voice dialing across several parts: a local CMMS server started per test, the recognizer
 * service connection, a contacts provider registered under the contacts authority, and the two
 * call screens. The callback records every recognizer event into steps and keeps the latest result
 * in heard. The download listener adds its progress text to the same list, so one ordered list
 * shows download, preparation, listening and recognition. setUp must run before any VocanomManager
 * call, because CmmsApi.init points the client at the server URLs. tearDown resets the static
 * engine flags and disconnects, so state does not carry into the next test.
 */
package com.oblezo.android.vocanom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.standin.CmmsServer;
import com.ixlator.android.downloadutilities.IDownloadProgressListener;
import com.ixlator.android.media.acnlp.EngineConfiguration;
import com.ixlator.android.media.acnlp.data.AcNlpRecognitionResult;
import com.ixlator.android.media.acnlp.data.AcNlpUserOption;
import com.ixlator.android.media.acnlpauxiliary.AcNlpApi;
import com.ixlator.android.media.acnlpauxiliary.ShadowAcNlpApi;
import com.ixlator.android.media.interfaces.IAcNlpRecognitionCallback;
import com.ixlator.android.media.service.AcNlpServiceConnection;
import com.oblezo.android.dbcontacttest.NativeContactInsertEdit;
import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.pico.CallingActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.voca.DirectYourCallActivity;
import com.oblezo.android.pico.voca.VocaContactsResultActivity;
import com.oblezo.android.standin.ContactsProviderStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Voice dialing: the recognizer's files downloaded at login (CMMS stand-in on 127.0.0.1), the
 * recognizer (ACNLP stand-in) started with the address book's names, and a spoken name recognized
 * as its contact, shown and called.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixlator.android.media.acnlpauxiliary", shadows = ShadowAcNlpApi.class)
public class VoiceDialingTest {

    /**
     * One server per test instance: start(1) in setUp returns its URLs and stopAll in tearDown
     * releases it.
     */
    private final CmmsServer server = new CmmsServer();
    /**
     * Ordered log shared by the recognition callback and the download listener; assertions compare
     * its whole toString form.
     */
    private final List<String> steps = new ArrayList<String>();
    /**
     * Last result passed to recognizedContacts. The failure test sets it to null to detect that no
     * result arrived after cancelling.
     */
    private AcNlpRecognitionResult heard;

    private final IAcNlpRecognitionCallback callback = new IAcNlpRecognitionCallback() {
        public void prepared(boolean ok, UICallbackError error) {
            steps.add("prepared " + ok);
        }

        // Device and dynamic recognition are not exercised, so these callbacks add nothing to
        // steps.
        public void recognizedDevices(UICallbackError error, String jsonResult) {
        }

        public void recognizedContacts(UICallbackError error, AcNlpRecognitionResult result) {
            // The error's string form is recorded, e.g. NO_ERROR for a match and WARNING when
            // nothing matched.
            steps.add("recognized " + error);
            heard = result;
        }

        public void recognizedDynamic(UICallbackError error, AcNlpRecognitionResult result) {
        }

        public void listening() {
            steps.add("listening");
        }
    };

    @Before
    public void setUp() throws Exception {
        String[] urls = server.start(1);
        // Must come before any download: the resource request goes to the URLs the server just
        // returned.
        CmmsApi.init(RuntimeEnvironment.getApplication(), urls, "client", "en_US", 1, 1, 34, "vendor", "model", "udid", true, "1", true, "dev");
        // Registers the contacts provider under ContactsContract.AUTHORITY, so contact inserts and
        // queries made by the code under test reach it.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        // Installed before any step, so the prepared and listening events are captured from the
        // start.
        AcNlpServiceConnection.getInstance().setRecognitionCallback(callback);
    }

    @After
    public void tearDown() {
        AcNlpServiceConnection.getInstance().removeRecognitionCallbackListener(callback);
        AcNlpServiceConnection.getInstance().disconnect();
        // These static flags would otherwise stay set for the next test in the same JVM and make
        // the engine look already started.
        VocanomManager.isEngineInitlalized = false;
        VocanomManager.isListSetFinished = false;
        server.stopAll();
    }

    /**
     * Inserts a contact with one mobile number and returns the new contact id. The display name is
     * the given and family names joined by a space, matching the full name asserted after
     * recognition.
     */
    private static long addContact(String given, String family, String mobile) {
        NativeContactObject contact = new NativeContactObject();
        contact.setNameGiven(given);
        contact.setNameFamily(family);
        contact.setDisplayName(given + " " + family);
        contact.getPhones().add(new NativePhoneNumber(NativePhoneNumber.PHONE_TYPE_MOBILE, mobile));
        return NativeContactInsertEdit.addContact(contact, null, "acc", "pico");
    }

    /**
     * Declares the single resource file name, then downloads it with a listener that logs the
     * message and each percentage into steps. Returns the download's success flag. In the success
     * test the same call also leads to engine start and contact list loading, seen through the
     * ready callbacks.
     */
    private boolean download() {
        VocanomManager.setSupportedResourcesFileNames("he-IL.voca", null);
        return VocanomManager.downloadLanguageFiles(new IDownloadProgressListener() {
            public void updateDownloadProgressTitle(String title) {
            }

            public void updateDownloadProgressMessage(String message) {
                steps.add("downloading " + message);
            }

            public void updateDownloadProgress(int progress) {
                steps.add(progress + "%");
            }
        });
    }

    @Test
    public void spokenNameRecognizedAsItsContact() {
        // The two contacts share a family name, so saying only that name later yields two results.
        long dana = addContact("Dana", "Levi", "0521234567");
        addContact("Ron", "Levi", "0527654321");
        final List<String> ready = new ArrayList<String>();
        // The ready callbacks record order; the assertion below requires the engine to initialize
        // before the contact list is set.
        VocanomManager.registerVocaEngineInitiliazedCallback(new VocanomManager.VocaEngineInitiliazedCallback() {
            public void engineInitialized() {
                ready.add("engine");
            }
        });
        VocanomManager.registerVocaContactListSetCallback(new VocanomManager.VocaContactListSetCallback() {
            public void contactListSet() {
                ready.add("contacts");
            }
        });

        assertTrue(download());
        assertTrue(new File(EngineConfiguration.getFolderName(), "he-IL.voca").isFile());
        // The first request the server saw must be for /resources, showing the file came from the
        // local server.
        assertTrue(server.requestLines.get(0).contains("/resources"));
        assertEquals("[engine, contacts]", ready.toString());
        assertTrue(VocanomManager.isEngineInitlalized && VocanomManager.isListSetFinished);

        VocanomManager.recognizeContacts();
        // The connection stays in recognize state until speech is delivered.
        assertTrue(AcNlpServiceConnection.getInstance().isInRecognizeState());
        // Feeds text to the recognizer as if spoken. The result arrives through the callback
        // before speak returns, since the next lines check steps and heard at once.
        ShadowAcNlpApi.speak("dana levi");

        // Expected sequence: one download message, progress 0 then 100, engine prepared, listening
        // after recognizeContacts, then a NO_ERROR match.
        assertEquals("[downloading he-IL.voca, 0%, 100%, prepared true, listening, recognized NO_ERROR]", steps.toString());
        assertFalse(AcNlpServiceConnection.getInstance().isInRecognizeState());
        assertEquals(1, heard.getNumOfResults());
        assertEquals("Dana Levi", heard.getResults().get(0).getFullName());
        // The first option of the first result carries the contact id and mobile number that the
        // call screens use.
        AcNlpUserOption option = heard.getResults().get(0).options.get(0);
        assertEquals(String.valueOf(dana), option.contactId);
        assertEquals("0521234567", option.mobile);

        // The direct call screen takes one contact id as a string extra and shows that contact's
        // name.
        DirectYourCallActivity direct = Robolectric.buildActivity(DirectYourCallActivity.class,
                new Intent().putExtra("CONTACT_ID", option.contactId)).setup().get();
        assertEquals("Dana Levi", ((TextView) direct.findViewById(R.id.voca_direct_call_name)).getText().toString());
        // Pressing call must start CallingActivity with the mobile number and finish this screen,
        // as assertCalled checks.
        direct.findViewById(R.id.voca_direct_call_button).performClick();
        assertCalled(direct, "0521234567");

        VocanomManager.recognizeContacts();
        // Only the shared family name is spoken, so two results come back; the first option id of
        // each feeds the list screen.
        ShadowAcNlpApi.speak("levi");
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(heard.getResults().get(0).options.get(0).contactId);
        ids.add(heard.getResults().get(1).options.get(0).contactId);
        VocaContactsResultActivity list = Robolectric.buildActivity(VocaContactsResultActivity.class,
                new Intent().putStringArrayListExtra("CONTACT_ID", ids)).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.voca_contacts_result_list);
        assertEquals(2, rows.getAdapter().getCount());
        // Clicking row 1 must call the second result's mobile, so rows follow the order of the id
        // list.
        shadowOf(rows).performItemClick(1);
        assertCalled(list, heard.getResults().get(1).options.get(0).mobile);
    }

    /**
     * Checks that the next started activity is CallingActivity with the number in its NUMBER
     * extra, and that the source activity is finishing.
     */
    private static void assertCalled(Activity activity, String number) {
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallingActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(number, call.getStringExtra(CallingActivity.NUMBER));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failuresOfDownloadStartAndRecognition() {
        addContact("Dana", "Levi", "0521234567");
        // Recognizing before any download or engine start fails with the init error code.
        assertEquals(AcNlpApi.ACNLP_ERR_INIT_FAIL, AcNlpServiceConnection.getInstance().recognize("{}"));
        // With no resource file names set, both download and engine start return false and the
        // engine flag stays false.
        VocanomManager.setSupportedResourcesFileNames(null, null);
        assertFalse(VocanomManager.downloadLanguageFiles(null));
        assertFalse(VocanomManager.startEngine());
        assertFalse(VocanomManager.isEngineInitlalized);

        // A successful download starts the engine here; while one recognition runs, a second
        // recognize call is refused as busy.
        assertTrue(download());
        VocanomManager.recognizeContacts();
        assertEquals(AcNlpApi.ACNLP_ERR_BUSY, AcNlpServiceConnection.getInstance().recognize("{}"));
        // A name missing from the address book gives WARNING with zero results rather than an
        // error.
        ShadowAcNlpApi.speak("yael");
        assertEquals("recognized WARNING", steps.get(steps.size() - 1));
        assertEquals(0, heard.getNumOfResults());

        heard = null;
        VocanomManager.recognizeContacts();
        // After cancelling, speech delivers no callback, so heard stays null and the connection
        // has left recognize state.
        VocanomManager.cancelRecognition();
        ShadowAcNlpApi.speak("dana");
        assertNull(heard);
        assertFalse(AcNlpServiceConnection.getInstance().isInRecognizeState());

        // With the connection closed and the server stopped, a new download returns false.
        AcNlpServiceConnection.getInstance().disconnect();
        server.stopAll();
        assertFalse(download());
    }
}
