/*
 * Drives the static Bluetooth helper against Robolectric's AudioManager, with mode or A2DP state
 * set before init(). With a communication mode, enabling turns SCO on and sets the static flag;
 * disabling turns SCO off and puts the mode back to normal. With A2DP on, enable only switches the
 * mode: false gives in-call, true gives normal, and SCO stays off.
 */
package com.oblezo.android.pico.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A call's audio routed to a Bluetooth headset and back. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    /**
     * Robolectric gives each test a fresh application, so the audio state set in one test does not
     * carry over to the other.
     */
    private final AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.AUDIO_SERVICE);

    @Test
    public void headsetRouteOnAndOff() {
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        Bluetooth.init();

        Bluetooth.enable(true);
        assertTrue(audio.isBluetoothScoOn());
        assertTrue(Bluetooth.enable);

        Bluetooth.enable(false);
        assertFalse(audio.isBluetoothScoOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void a2dpDeviceSwitchesTheModeOnly() {
        // Set before init(), the call that reads the device state for the following enable calls.
        audio.setBluetoothA2dpOn(true);
        Bluetooth.init();

        Bluetooth.enable(false);
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        Bluetooth.enable(true);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isBluetoothScoOn());
    }
}
