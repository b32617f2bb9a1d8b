/*
 * Both tests force the login state to ACTIVE before building PicoStartTab. One opens it on the
 * settings tab through getIntentForTabItem, then switches tabs first by selecting a TabLayout tab
 * and then by delivering a new intent, checking the fragment shown each time. The other starts it
 * with the new-joiner notification extra and checks that it starts no other activity.
 */
package com.oblezo.android.pico.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.material.tabs.TabLayout;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.fragments.PicoStartTabFragment.TabItem;
import com.oblezo.android.pico.fragments.RecentCallsFragment;
import com.oblezo.android.pico.fragments.SettingsFragment;
import com.oblezo.android.pico.fragments.StartFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The main screen opens on the tab its intent names, and its tabs switch between their fragments; a new joiner's
 * notification opens no conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class PicoStartTabTest {

    @Test
    public void mainTabsSwitchBetweenTheirFragments() {
        LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
        ActivityController<PicoStartTab> controller = Robolectric.buildActivity(PicoStartTab.class,
                PicoStartTab.getIntentForTabItem(TabItem.SETTINGS, null)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        PicoStartTabFragment tabs = controller.get().getTabsFragment();
        // There is one TabLayout tab per entry of getTabItems, so adding a tab item also has to
        // add a tab.
        assertEquals(PicoStartTabFragment.getTabItems().size(), ((TabLayout) controller.get().findViewById(R.id.tabs)).getTabCount());
        assertTrue(tabs.getCurrentFragment() instanceof SettingsFragment);

        ((TabLayout) controller.get().findViewById(R.id.tabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TabItem.RECENT_CALLS, tabs.getCurrentTab());
        assertTrue(tabs.getCurrentFragment() instanceof RecentCallsFragment);

        // newIntent goes through the running activity's new-intent path, which switches the tab
        // without building a new activity.
        controller.newIntent(PicoStartTab.getIntentForTabItem(TabItem.DIALPAD, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tabs.getCurrentFragment() instanceof StartFragment);
    }

    @Test
    public void aNewJoinersNotificationOpensNoConversation() {
        LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
        PicoStartTab tabs = Robolectric.buildActivity(PicoStartTab.class, new Intent()
                .putExtra(NotificationUtils.NOTIFICATION_MESSAGE, NotificationUtils.XMPP_NEW_JOINER)).setup().get();
        // A null next activity means that neither a conversation screen nor anything else was
        // opened.
        assertNull(shadowOf(tabs).getNextStartedActivity());
    }
}
