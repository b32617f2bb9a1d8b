/*
 * Exercises the settings tab's list, with SettingsFragment hosted in a bare FragmentActivity. Rows
 * are located by their title text, which may sit in any of three title views. The test flips the
 * voice dialing switch and checks the stored start state. It then taps the ringtone row and checks
 * the started activity. Finally it taps the exit row, confirms the dialog, and checks that the
 * activity finishes.
 */
package com.oblezo.android.pico.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.oblezo.android.pico.Finger;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.RingtoneActivity;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.settings.SettingsRowsTest;
import com.oblezo.android.pico.ui.ACSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The settings tab's rows: a switch, screens opened from popup rows, exit after asking. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Asks the adapter for a fresh view rather than the one on screen. The adapter sets up its
     * controls, so actions on this view still reach the settings.
     */
    private View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Returns the first position whose switch, plain or popup title equals the string. It throws
     * an AssertionError when no row has that title.
     */
    private int find(ListView list, int titleRes) {
        String title = list.getContext().getString(titleRes);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            for (int id : new int[]{R.id.settings_title, R.id.switch_settings_title, R.id.settings_popup_title}) {
                TextView text = (TextView) row.findViewById(id);
                if (text != null && title.equals(text.getText().toString())) {
                    return i;
                }
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    @Config(qualifiers = Finger.SCREEN)
    public void theRowsSwitchOpenAndExit() {
        // Set before the fragment is built, so the list is created with this flag already on.
        Prefs2.setBoolean(Prefs2.PF.VOCA_ENABLED, true);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SettingsFragment settings = new SettingsFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
        ListView list = (ListView) settings.getView().findViewById(R.id.settings_list);

        ((ACSwitch) row(list, find(list, R.string.settings_voice_dialing)).findViewById(R.id.switch_settings_ac)).setChecked(true);
        // Checking the voice dialing switch stores VOCA as the start fragment state.
        assertEquals(StartFragment.StartFragmentState.VOCA, Prefs2.getEnum(Prefs2.PEF.START_FRAGMENT_STATE));

        SettingsRowsTest.tapRow(list, activity.getString(R.string.settings_ringtone));
        assertEquals(RingtoneActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        SettingsRowsTest.tapRow(list, activity.getString(R.string.settings_exit));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
