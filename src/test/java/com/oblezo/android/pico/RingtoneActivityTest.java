/*
 * Opens the ringtone pick-list screen, checks which row is checked, picks a row and confirms. It
 * then reads the saved choice back through RingtoneActivity.getRingtone and through a freshly
 * built screen. A second case opens the chat-sound list through the IS_XMPP extra.
 */
package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ringtone pick-list: the phone's default is checked at first; a choice is kept and shown checked next time. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneActivityTest {

    private static RadioButton row(ListView list, int position) {
        // Asks the adapter for the row with no view to reuse, so each call reads the checked state
        // the adapter holds at that moment.
        View view = list.getAdapter().getView(position, null, list);
        return (RadioButton) view.findViewById(R.id.ringtone_rb);
    }

    @Test
    public void theAppsOwnRingIsKeptAndCheckedNextTime() {
        RingtoneActivity activity = Robolectric.buildActivity(RingtoneActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.ringtones_lv);
        assertTrue(row(list, 0).isChecked());
        // Row 1 is the app's own ring, titled with desktop_name; row 0, the phone's default,
        // starts checked.
        assertEquals(activity.getString(R.string.desktop_name), row(list, 1).getText().toString());

        row(list, 1).setChecked(true);
        activity.findViewById(R.id.ringtone_ok_btn).performClick();

        assertTrue(activity.isFinishing());
        // The kept choice reads back as SPECIFIC_RINGTONE, and a newly built screen has only row 1
        // checked.
        assertEquals(RingtoneActivity.SPECIFIC_RINGTONE, RingtoneActivity.getRingtone(RuntimeEnvironment.getApplication(), false));
        ListView again = (ListView) Robolectric.buildActivity(RingtoneActivity.class).setup().get().findViewById(R.id.ringtones_lv);
        assertTrue(row(again, 1).isChecked());
        assertFalse(row(again, 0).isChecked());
    }

    @Test
    public void theChatSoundListHasNoAppRingAndKeepsTheDefault() {
        RingtoneActivity activity = Robolectric.buildActivity(RingtoneActivity.class,
                new android.content.Intent().putExtra(RingtoneActivity.IS_XMPP, true)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.ringtones_lv);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertFalse(activity.getString(R.string.desktop_name).equals(row(list, i).getText().toString()));
        }
        activity.findViewById(R.id.ringtone_ok_btn).performClick();
        // Confirming without a pick leaves the chat sound unset, so getRingtone with true returns
        // null.
        assertNull(RingtoneActivity.getRingtone(activity, true));
    }
}
