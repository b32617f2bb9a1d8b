package com.oblezo.android.pico.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.fragments.PicoStartTabFragment.TabItem;
import com.oblezo.android.pico.gcm.FCMWrapper;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.ui.ErrorHandler;
import com.oblezo.android.pico.xmpp.XMPPConversationActivity;

/**
 * The main screen: hosts PicoStartTabFragment's tabs. An intent may name the tab to show
 * ("first_activity_to_display", a TabItem) and a bundle for it; a new intent to the running screen does the same.
 */
public class PicoStartTab extends BasePicoStart {

    public static final String FIRST_ACTIVITY_TO_DISPLAY = "first_activity_to_display";
    public static final String TAB_BUNDLE = "tab_bundle";

    private PicoStartTabFragment tabsFragment;

    /** An intent that opens the main screen on the tab (null: the tab shown stays) with the bundle. */
    public static Intent getIntentForTabItem(TabItem item, Bundle bundle) {
        Intent intent = new Intent(AndroidAdapter.getContext(), PicoStartTab.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (item != null) {
            intent.putExtra(FIRST_ACTIVITY_TO_DISPLAY, item);
        }
        if (bundle != null) {
            intent.putExtra(TAB_BUNDLE, bundle);
        }
        return intent;
    }

    public static void startTabWithBundle(TabItem item, Bundle bundle) {
        AndroidAdapter.getContext().startActivity(getIntentForTabItem(item, bundle));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (stopCurrentAction) {
            return;
        }
        setContentView(R.layout.pico_start_tab);
        tabsFragment = (PicoStartTabFragment) getSupportFragmentManager().findFragmentById(R.id.pico_start_tab_container);
        if (tabsFragment == null) {
            tabsFragment = new PicoStartTabFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.pico_start_tab_container, tabsFragment).commitNow();
        }
        showTab(getIntent());
        // a push token that came after the last update (FCMWrapper.onNewToken) goes to the CMMS
        if (Prefs2.getBoolean(Prefs2.PF.CMMS_LOGGED_IN)) {
            FCMWrapper.getInstance().updatePushToken(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        stopCurrentAction = false;
        super.onNewIntent(intent);
        if (stopCurrentAction) {
            return;
        }
        setIntent(intent);
        showTab(intent);
    }

    private void showTab(Intent intent) {
        Object item = intent.getSerializableExtra(FIRST_ACTIVITY_TO_DISPLAY);
        Bundle bundle = intent.getBundleExtra(TAB_BUNDLE);
        if (item instanceof TabItem || bundle != null) {
            tabsFragment.selectTab(item instanceof TabItem ? (TabItem) item : null, bundle);
        }
        // a tapped chat notification (its extras handed on by the launcher): the chat tab and that conversation
        String chat = intent.getStringExtra(NotificationUtils.NOTIFICATION_MESSAGE);
        if (chat != null && !NotificationUtils.XMPP_NEW_JOINER.equals(chat)) {
            intent.removeExtra(NotificationUtils.NOTIFICATION_MESSAGE);
            tabsFragment.selectTab(TabItem.CHAT, null);
            startActivity(new Intent(this, XMPPConversationActivity.class).putExtra(JID, chat));
        }
    }

    /** The notices the main screen owes when it comes up: rating the app, mobile data, the Wi-Fi disclaimer. */
    @Override
    protected void onResume() {
        super.onResume();
        ErrorHandler.checkAppRatingMessage(this);
        ErrorHandler.check3GWarningMessage(this);
        ErrorHandler.showWifiDisclaimerMessage(this);
    }

    public PicoStartTabFragment getTabsFragment() {
        return tabsFragment;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (tabsFragment != null && tabsFragment.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        if (tabsFragment != null) {
            tabsFragment.onMyPrepareOptionsMenu(menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (tabsFragment != null && tabsFragment.onMyOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
