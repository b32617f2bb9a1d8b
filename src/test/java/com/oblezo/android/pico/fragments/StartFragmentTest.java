/*
 * Adds StartFragment with the DIALPAD state as its argument. It checks that the dial pad appears,
 * that the choice is saved, and that a number passed through handleBundle lands in the number
 * field.
 */
package com.oblezo.android.pico.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.preferences.Prefs2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The home tab: the dial pad (kept as the choice), with a number handed to it. */
@RunWith(RobolectricTestRunner.class)
public class StartFragmentTest {

    @Test
    public void theHomeTabShowsTheDialPadWithTheNumberHandedOn() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        StartFragment home = new StartFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(StartFragment.STATE, StartFragment.StartFragmentState.DIALPAD);
        home.setArguments(arguments);
        // commitNow adds the home fragment, and executePendingTransactions runs the transaction it
        // queues for the inner fragment.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
        activity.getSupportFragmentManager().executePendingTransactions();

        // The inner fragment is looked up in the activity's fragment manager by its frame layout.
        Fragment inner = activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
        assertTrue(inner instanceof DialPadFragment);
        // The state from the arguments is also stored in the preferences.
        assertEquals(StartFragment.StartFragmentState.DIALPAD, Prefs2.getEnum(Prefs2.PEF.START_FRAGMENT_STATE));

        Bundle call = new Bundle();
        // The number is read from the "RemoteUID" key and shown in the dial pad's number field.
        call.putString("RemoteUID", "0521234567");
        home.handleBundle(call);
        assertEquals("0521234567", ((TextView) inner.getView().findViewById(R.id.dialpad_number_et)).getText().toString());
    }
}
