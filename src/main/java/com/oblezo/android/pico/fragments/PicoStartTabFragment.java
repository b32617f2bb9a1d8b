/*
 * Builds the main screen's tab bar and pages and tracks which page is in front. The tab list comes
 * from configuration through getTabItems. TabsAdapter makes a fragment for each tab and, after
 * every pager update, reports its primary page to showPage, which sends the foreground and
 * background calls and refreshes the options menu. selectTab switches tabs and delivers a bundle;
 * while the view does not exist yet, it stores both for onCreateView to replay. Keys and menu
 * calls are forwarded to the page held in foreground.
 */
package com.oblezo.android.pico.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's tabs: a TabLayout over a ViewPager whose pages are the app's BaseFragments. The page shown gets
 * onForeground (again when the screen resumes), the one left onBackground; keys and the options menu go to the page shown. The chat tab is the
 * XMPP chat when XMPP is on, else the SMS list when CMMS is on; the web tab shows when the branding has a tab link.
 */
public class PicoStartTabFragment extends Fragment {

    public enum TabItem {
        DIALPAD, RECENT_CALLS, CHAT, SMS, WEB, SETTINGS
    }

    /**
     * Tab order of the current view; a pager position is an index into this list.
     */
    private final List<TabItem> tabs = new ArrayList<TabItem>();

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TabsAdapter adapter;
    /** The page that got onForeground last. */
    private BaseFragment foreground;

    /**
     * A tab and bundle given to selectTab before the pager exists, replayed by onCreateView.
     */
    private TabItem pendingTab;
    private Bundle pendingBundle;

    /** The tabs this configuration shows, in order. */
    public static List<TabItem> getTabItems() {
        // The order is fixed, and the count ranges from four to six. With XMPP off, CMMS on and no
        // tab link, the list is DIALPAD, RECENT_CALLS, SMS, SETTINGS.
        List<TabItem> items = new ArrayList<TabItem>();
        items.add(TabItem.DIALPAD);
        items.add(TabItem.RECENT_CALLS);
        // CHAT takes precedence, so SMS shows only when XMPP is off.
        if (PicoUtils.getStringBoolean(R.string.xmpp_enable)) {
            items.add(TabItem.CHAT);
        } else if (PicoUtils.getStringBoolean(R.string.cmms_enable)) {
            items.add(TabItem.SMS);
        }
        if (AndroidAdapter.getContext().getString(R.string.bezeq_tab_link).length() > 0) {
            items.add(TabItem.WEB);
        }
        items.add(TabItem.SETTINGS);
        return items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pico_start_tab_fragment, container, false);
        // The list is rebuilt on each view creation, so the tabs follow the current configuration.
        tabs.clear();
        tabs.addAll(getTabItems());
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        adapter = new TabsAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // setupWithViewPager creates one tab per adapter page, so the custom tab views can only be
        // set after it.
        tabLayout.setupWithViewPager(viewPager);
        for (int i = 0; i < tabs.size(); i++) {
            tabLayout.getTabAt(i).setCustomView(getTabView(tabs.get(i)));
        }
        if (pendingTab != null) {
            TabItem tab = pendingTab;
            // The pending tab is cleared first so the stored request is replayed only once.
            pendingTab = null;
            selectTab(tab, pendingBundle);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // showPage only calls onForeground while this fragment is resumed. A page brought forward
        // while it was paused gets the call here.
        if (foreground != null) {
            foreground.onForeground();
        }
    }

    @Override
    public void onPause() {
        if (foreground != null) {
            foreground.onBackground();
        }
        super.onPause();
    }

    private View getTabView(TabItem item) {
        switch (item) {
        case RECENT_CALLS:
            return RecentCallsFragment.getTabView(tabLayout);
        case CHAT:
            return XMPPRecentChatsFragment.getTabView(tabLayout);
        case SMS:
            return SmsFragment.getTabView(tabLayout);
        case WEB:
            return WebViewFragment.getTabView(tabLayout);
        case SETTINGS:
            return SettingsFragment.getTabView(tabLayout);
        default:
            // DIALPAD falls through to the default, with its own label and icon.
            return BaseFragment.getTabView(tabLayout, R.string.tab_dialpad, R.drawable.phone);
        }
    }

    private static BaseFragment newFragment(TabItem item) {
        switch (item) {
        case RECENT_CALLS:
            return new RecentCallsFragment();
        case CHAT:
            return new XMPPRecentChatsFragment();
        case SMS:
            return new SmsFragment();
        case WEB:
            return new WebViewFragment();
        case SETTINGS:
            return new SettingsFragment();
        default:
            // The DIALPAD page is a StartFragment.
            return new StartFragment();
        }
    }

    /** Called once the pager has made its pages: the page shown comes to the foreground, the one left goes back. */
    private void showPage(BaseFragment page) {
        // finishUpdate runs after every pager update, so an unchanged page must not be sent the
        // calls again.
        if (page == foreground) {
            return;
        }
        if (foreground != null) {
            foreground.onBackground();
        }
        foreground = page;
        // While this fragment is not resumed, the onForeground call is left to onResume.
        if (page != null && isResumed()) {
            page.onForeground();
        }
        if (getActivity() != null) {
            // The menu is rebuilt so that onMyPrepareOptionsMenu reaches the new page.
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Shows a tab (null: the one shown stays) and hands it the bundle: as its arguments when the tab's fragment is
     * yet to be made, else through handleBundle.
     */
    public void selectTab(TabItem item, Bundle bundle) {
        if (viewPager == null) {
            // Before the view exists the request is kept. A null item keeps the tab already
            // pending, but the bundle always replaces the stored one.
            pendingTab = item != null ? item : pendingTab;
            pendingBundle = bundle;
            return;
        }
        int position = item != null ? tabs.indexOf(item) : viewPager.getCurrentItem();
        // A tab that this configuration does not show, for which indexOf gives -1, is ignored.
        if (position < 0) {
            return;
        }
        Fragment existing = adapter.getRegisteredFragment(position);
        // When the adapter has no fragment for the position yet, the bundle is stashed for getItem
        // to set as the new fragment's arguments. This must happen before setCurrentItem, which
        // may make the page.
        if (existing == null && bundle != null) {
            adapter.argumentsFor = tabs.get(position);
            adapter.arguments = bundle;
        }
        // Passing false switches pages without the scroll animation.
        viewPager.setCurrentItem(position, false);
        if (existing instanceof BaseFragment && bundle != null) {
            ((BaseFragment) existing).handleBundle(bundle);
        }
    }

    public TabItem getCurrentTab() {
        // Before the view exists, the pending tab is returned instead, and it may be null.
        return viewPager != null ? tabs.get(viewPager.getCurrentItem()) : pendingTab;
    }

    public BaseFragment getCurrentFragment() {
        // This is the page showPage last brought forward. It can lag the pager's current item
        // until the next finishUpdate.
        return foreground;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        BaseFragment current = getCurrentFragment();
        // With no page in front, the key is reported as not handled.
        return current != null && current.onKeyDown(keyCode, event);
    }

    public boolean onMyOptionsItemSelected(MenuItem item) {
        BaseFragment current = getCurrentFragment();
        return current != null && current.onMyOptionsItemSelected(item);
    }

    public void onMyPrepareOptionsMenu(Menu menu) {
        BaseFragment current = getCurrentFragment();
        if (current != null) {
            current.onMyPrepareOptionsMenu(menu);
        }
    }

    private class TabsAdapter extends SmartFragmentStatePagerAdapter {

        /** Arguments from selectTab for the tab's fragment, when it is made. */
        TabItem argumentsFor;
        Bundle arguments;

        private Object primary;

        TabsAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment fragment = newFragment(tabs.get(position));
            // The stashed arguments are used once, for the first fragment made for that tab.
            if (tabs.get(position) == argumentsFor) {
                fragment.setArguments(arguments);
                argumentsFor = null;
                arguments = null;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // The primary page is only recorded here; it is acted on in finishUpdate, once the
            // pager's update is complete.
            primary = object;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
            // Every page comes from newFragment, which only makes BaseFragments, so the cast
            // holds. Before the first primary item, primary is null, and showPage returns at once
            // because foreground is also null.
            showPage((BaseFragment) primary);
        }
    }
}
