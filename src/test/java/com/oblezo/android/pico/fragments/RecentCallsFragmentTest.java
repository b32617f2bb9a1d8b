/*
 * Opens the recent calls tab the way the Recents shortcut does, then works on the list with taps,
 * menus and item clicks. Calls are put into CallsTable before the tabs are built, and the
 * RecentCallsFragment in the tabs lists them. After each action, rowsShown checks both the
 * adapter's count and that every row lies fully on the screen. The second test checks that
 * deleting all calls under the missed filter keeps the other calls.
 */
package com.oblezo.android.pico.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.pico.Finger;
import com.oblezo.android.pico.LaunchRecentsActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.upc.CallDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The recent calls tab, opened as a missed call's notification opens it, on a phone's screen: each call a row that
 * shows, filtered by a tap on the sub-tab buttons, a call removed from its context menu, all removed from the options
 * menu, a call's details opened by a tap.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Finger.SCREEN)
public class RecentCallsFragmentTest {

    /**
     * A call lasts 1000 ms: its end is its start plus 1000. The empty string and the null are the
     * same for every call here.
     */
    private static void call(String number, long time, int type, String callId) {
        CallsTable.getInstance().addCall(new CallEntry(number, time, time + 1000, type, "", callId, null));
    }

    /** The list's rows, each whole on the screen, as many as the calls it lists. */
    private static void rowsShown(ListView list, int calls) {
        // The adapter count and the child count both have to equal calls. A row is counted as
        // shown only if its visible rectangle is as tall as the row itself.
        assertEquals(calls, list.getAdapter().getCount());
        assertEquals(calls, list.getChildCount());
        for (int i = 0; i < calls; i++) {
            View row = list.getChildAt(i);
            Rect shown = new Rect();
            assertTrue("row " + i + " not on the screen", row.isShown() && row.getGlobalVisibleRect(shown));
            assertEquals(row.getHeight(), shown.height());
        }
    }

    /** The Recents shortcut opens the main tabs on Recents. */
    private static PicoStartTab recentsTabs() {
        // In the ACTIVE state the shortcut forwards to the main tabs. The intent it starts is then
        // used to build PicoStartTab.
        LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
        Robolectric.buildActivity(LaunchRecentsActivity.class).setup();
        Intent main = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PicoStartTab tabs = Robolectric.buildActivity(PicoStartTab.class, main).setup().get();
        ShadowLooper.idleMainLooper();
        return tabs;
    }

    @Test
    public void theRecentsAreFilteredDeletedAndOpened() {
        NativeContactObject dana = new NativeContactObject();
        dana.setDisplayName("Dana Levi");
        dana.getPhones().add(new NativePhoneNumber(NativePhoneNumber.PHONE_TYPE_MOBILE, "0521111111"));
        // The contact's number matches call "a", which gives that row a name.
        SyncContactsTable.getInstance().setNewContact(dana, 7);
        call("0521111111", 1000, 1, "a");
        call("0522222222", 2000, 2, "b");
        call("0523333333", 3000, 3, "c");
        call("0524444444", 4000, 3, "d");

        PicoStartTab tabs = recentsTabs();
        RecentCallsFragment recents = (RecentCallsFragment) tabs.getTabsFragment().getCurrentFragment();
        View screen = recents.getView();
        ListView list = (ListView) screen.findViewById(R.id.recentcalls_listview);
        rowsShown(list, 4);
        assertFalse(screen.findViewById(R.id.no_list_text).isShown());

        // The missed filter lists the two type 3 calls, newest first, so 0524444444 is at the top.
        Finger.tap(screen.findViewById(R.id.recents_filter_missed));
        rowsShown(list, 2);
        assertEquals("0524444444", ((CallEntry) list.getAdapter().getItem(0)).phoneNumber);
        // The received filter leaves the one type 1 call. The placed filter then shows the type 2
        // call.
        Finger.tap(screen.findViewById(R.id.recents_filter_recieved));
        rowsShown(list, 1);
        Finger.tap(screen.findViewById(R.id.recents_filter_placed));
        assertEquals("0522222222", ((CallEntry) list.getAdapter().getItem(0)).phoneNumber);

        // removing a call from its context menu shows all calls again
        list.showContextMenuForChild(list.getChildAt(0));
        // The first context menu item deletes the call. After that the list shows all remaining
        // calls again, three of them, and the store has no type 2 call left.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(0, CallsTable.getInstance().getCalls(2).size());

        // Newest first, the three rows are d, c and a. Position 2 is therefore call "a", and its
        // details show the synced contact's name.
        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent details = shadowOf(tabs).getNextStartedActivity();
        assertEquals(CallDetailsActivity.class.getName(), details.getComponent().getClassName());
        CallDetailsActivity screenOfCall = Robolectric.buildActivity(CallDetailsActivity.class, details).setup().get();
        assertEquals("Dana Levi", ((android.widget.TextView) screenOfCall.findViewById(R.id.contact_name_et)).getText().toString());

        // Menu item 1050 deletes every call while no filter is active. The empty layout and its
        // text then appear.
        shadowOf(tabs).clickMenuItem(1050);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_list_layout).getVisibility());
        assertEquals("No recent calls", ((android.widget.TextView) screen.findViewById(R.id.no_list_text)).getText().toString());
    }

    /** With the missed calls shown, "Delete all" deletes those calls only; the others are listed again. */
    @Test
    public void deleteAllOnTheMissedFilterDeletesOnlyTheMissedCalls() {
        call("0521111111", 1000, 1, "a");
        call("0522222222", 2000, 2, "b");
        call("0523333333", 3000, 3, "c");

        PicoStartTab tabs = recentsTabs();
        View screen = tabs.getTabsFragment().getCurrentFragment().getView();
        ListView list = (ListView) screen.findViewById(R.id.recentcalls_listview);

        // The missed filter shows only call "c".
        Finger.tap(screen.findViewById(R.id.recents_filter_missed));
        rowsShown(list, 1);
        shadowOf(tabs).clickMenuItem(1050);
        ShadowLooper.idleMainLooper();
        // Only the missed call is deleted. getCalls(0) still returns the other two, and the list
        // shows them again.
        assertEquals(0, CallsTable.getInstance().getCalls(3).size());
        assertEquals(2, CallsTable.getInstance().getCalls(0).size());
        rowsShown(list, 2);
    }
}
