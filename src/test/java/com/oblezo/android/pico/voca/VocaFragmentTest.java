/*
 * Runs the voice-dialing home screen with the recognizer and audio engine replaced by Robolectric
 * shadows, one contact in ContactsProviderStandIn, and the CMMS client pointed at a local
 * CmmsServer. The screen starts disabled with the engine start-up text and becomes ready once the
 * language file has been downloaded. A recognition started by the main button and fed a spoken
 * name then starts the contact screen for the matching contact id. That screen's call button
 * starts the calling screen with the contact's number. Tear-down disconnects the recognizer
 * connection singleton and stops the server, so neither carries into the next test.
 */
package com.oblezo.android.pico.voca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.standin.CmmsServer;
import com.ixlator.android.media.ShadowAudioEngineAC;
import com.ixlator.android.media.ShadowAudioIF;
import com.ixlator.android.media.acnlpauxiliary.ShadowAcNlpApi;
import com.ixlator.android.media.service.AcNlpServiceConnection;
import com.oblezo.android.dbcontacttest.NativeContactInsertEdit;
import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.pico.CallingActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.fragments.StartFragment;
import com.oblezo.android.standin.ContactsProviderStandIn;
import com.oblezo.android.vocanom.VocanomManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Voice dialing screen (home tab in its VOCA state): waits for the recognizer, is ready once the
 * address book's names are loaded, and a spoken name opens its contact, which is then called.
 * Recognizer and voice engine are the stand-ins; the language file comes from the CMMS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.ixlator.android.media", "com.ixlator.android.media.acnlpauxiliary"},
        shadows = {ShadowAudioEngineAC.class, ShadowAudioIF.class, ShadowAcNlpApi.class})
public class VocaFragmentTest {

    // A local CMMS server; its start result is passed to CmmsApi.init, and stopAll ends it after
    // the test.
    private final CmmsServer server = new CmmsServer();

    @After
    public void tearDown() {
        AcNlpServiceConnection.getInstance().disconnect();
        server.stopAll();
    }

    @Test
    public void spokenNameOpensItsContactWhichIsCalled() throws Exception {
        // The CMMS client has to be initialised before the language files are requested from it
        // further down.
        CmmsApi.init(RuntimeEnvironment.getApplication(), server.start(1), "client", "en_US", 1, 1, 34, "vendor", "model", "udid", true, "1", true, "dev");
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        // Recording permission is granted before the screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        NativeContactObject dana = new NativeContactObject();
        dana.setNameGiven("Dana");
        dana.setNameFamily("Levi");
        dana.setDisplayName("Dana Levi");
        dana.getPhones().add(new NativePhoneNumber(NativePhoneNumber.PHONE_TYPE_MOBILE, "0521234567"));
        // The id returned here is what the started contact screen must carry as its CONTACT_ID
        // extra, in string form.
        long id = NativeContactInsertEdit.addContact(dana, null, "acc", "pico");

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        StartFragment home = new StartFragment();
        // The fragment's VOCA state travels in its arguments, as a serializable enum under
        // StartFragment.STATE.
        Bundle arguments = new Bundle();
        arguments.putSerializable(StartFragment.STATE, StartFragment.StartFragmentState.VOCA);
        home.setArguments(arguments);
        // commitNow adds the fragment synchronously, so its views exist by the time they are
        // looked up.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.findViewById(R.id.frame_layout);
        View button = screen.findViewById(R.id.main_button);
        TextView upper = screen.findViewById(R.id.voca_upper_text);
        TextView lower = screen.findViewById(R.id.voca_lower_text);
        // Before any language file, the upper text reports engine start-up and the main button
        // stays disabled.
        assertEquals(activity.getString(R.string.voca_fragment_upper_text_init_engine), upper.getText().toString());
        assertFalse(button.isEnabled());

        // Names the supported resource file and downloads it; the download call must report
        // success.
        VocanomManager.setSupportedResourcesFileNames("he-IL.voca", null);
        assertTrue(VocanomManager.downloadLanguageFiles(null));
        // After the posted work runs, the button is enabled, the upper text is empty and the lower
        // text shows the prompt.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(button.isEnabled());
        assertEquals("", upper.getText().toString());
        assertEquals(activity.getString(R.string.voca_fragment_lower_text), lower.getText().toString());

        button.performClick();
        // The click puts the recognizer connection into its recognize state at once; the prompt
        // change only appears after the looper runs.
        assertTrue(AcNlpServiceConnection.getInstance().isInRecognizeState());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.voca_fragment_lower_text_recognize), lower.getText().toString());
        // The shadow delivers this phrase as recognized text. The screen must report one result
        // and start the contact screen with the contact's id.
        ShadowAcNlpApi.speak("dana levi");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 results", lower.getText().toString());
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(DirectYourCallActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(String.valueOf(id), shown.getStringExtra("CONTACT_ID"));

        // The started intent is built into a real screen so its call button can be pressed; the
        // calling screen must receive the stored number unchanged.
        DirectYourCallActivity contact = Robolectric.buildActivity(DirectYourCallActivity.class, shown).setup().get();
        contact.findViewById(R.id.voca_direct_call_button).performClick();
        Intent call = shadowOf(contact).getNextStartedActivity();
        assertEquals(CallingActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("0521234567", call.getStringExtra(CallingActivity.NUMBER));
    }
}
