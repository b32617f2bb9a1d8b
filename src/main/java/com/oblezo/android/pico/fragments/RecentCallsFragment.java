/*
 * Shows the call history as a list narrowed by a numeric call-type filter, which is persisted in
 * Prefs2 under RECENTS_CALLS_STATE so that every later reload reopens the same view. Filter
 * changes from the sub-tab buttons, the view-by dialog, the options and context menus, the
 * CallBackHandler callbacks and the lifecycle hooks all go through updateCallHistoryList. That
 * method stores the filter, loads the matching calls from CallsTable and swaps in a fresh
 * CallListAdapter. The two callbacks registered in onCreateView are unregistered in onDestroy, and
 * the adapter's photo loader is paused, resumed or stopped along with the fragment.
 */
package com.oblezo.android.pico.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.listadapter.CallListAdapter;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.android.pico.upc.CallDetailsActivity;
import com.oblezo.mvutil.Log;

import java.util.List;

public class RecentCallsFragment extends BaseFragment {

    private final static String TAG = "RecentCalls";
    /**
     * Layout handed to initFragment in onCreateView to inflate the fragment's view.
     */
    public static int RESOURCE_ID = R.layout.recentcalls;
    /**
     * Menu item ids: the context menu built in onCreateView adds MENU_REMOVE_FROM_CALL_LOG, and
     * the options menu adds MENU_VIEW_BY and MENU_DELETE_ALL; onContextItemSelected switches on
     * these values.
     */
    private static final int MENU_DELETE_ALL = 1050;
    private static final int MENU_CALL = 1051;
    private static final int MENU_SEND_SMS = 1052;
    private static final int MENU_ADD_TO_CONTACTS = 1053;
    private static final int MENU_REMOVE_FROM_CALL_LOG = 1054;
    private static final int MENU_VIEW_BY = 1055;

    /**
     * Intent extra key that carries the tapped call's phone number to CallDetailsActivity.
     */
    public static final String PHONE_NUMBER = "PHONE_NUMBER";

    private ListView lv;
    /**
     * Replaced by a new adapter on every refresh and null until the first updateCallHistoryList,
     * so the lifecycle hooks check it before touching its photo loader.
     */
    private CallListAdapter cla;

    private View fragmentRecentsView;

    private boolean isFullMode;
    /**
     * Row index checked in the view-by dialog, not a filter value: the missed-calls row is index 1
     * but loads filter 3.
     */
    private int selectedSort = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentRecentsView = initFragment(inflater, container, savedInstanceState, RESOURCE_ID);

        // Full mode, when the resource equals "0", gives the view-by dialog five rows; otherwise
        // it shows only "all" and "missed".
        isFullMode = getString(R.string.recent_calls_mode).equals("0");

        // Registered on each view creation and removed only in onDestroy; callbacks can arrive
        // before the first list load sets cla.
        CallBackHandler.registerCallLogsChangeCallBack(callLogsChangeCallBack);
        CallBackHandler.registerRecentCallListActionCallback(recentCallListAction);

        lv = (ListView)  fragmentRecentsView.findViewById(R.id.recentcalls_listview);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, final View view, int position, long id) {
                // Each row holds the CallEntry from the adapter currently set on the list.
                CallEntry call = (CallEntry) parent.getItemAtPosition(position);
                Intent callDetailsIntent = new Intent();
                callDetailsIntent.setClass(getMVActivity(), CallDetailsActivity.class);
                callDetailsIntent.putExtra(PHONE_NUMBER, call.phoneNumber);
                startActivity(callDetailsIntent);

            }
        });

        lv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                // The menu position indexes the adapter that is current when the menu opens; the
                // same position is read again in onContextItemSelected.
                final AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
                CallEntry call = (CallEntry) lv.getItemAtPosition(mi.position);
                menu.setHeaderTitle(call.getContactName());

                menu.add(0, MENU_REMOVE_FROM_CALL_LOG, 0,
                        getResources().getString(R.string.recent_delete_call));
            }
        });

        // Starts with the stored filter so the screen reopens on the last chosen view.
        updateCallHistoryList(Prefs2.getInt(Prefs2.PF.RECENTS_CALLS_STATE), null);
        updateSubTabFilterView();
        return fragmentRecentsView;
    }


    /**
     * Shows the filter bar only when the resource flag is on, wires each of its four buttons to
     * its filter value, then highlights the button that matches the stored filter.
     */
    private  void updateSubTabFilterView(){
        boolean enableSubFilter = PicoUtils.getStringBoolean(R.string.enable_sub_tab_filter_recents_screen);
        View secondHeaderView = fragmentRecentsView.findViewById(R.id.LinearLayout_recents_filter_background);
        secondHeaderView.setVisibility(enableSubFilter ? View.VISIBLE : View.GONE);
        if (enableSubFilter) {
            Button allBtn = (Button) fragmentRecentsView.findViewById(R.id.recents_filter_all);
            allBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateSubTabFilterButtonSelection(v);
                    updateCallHistoryList(0, null);
                }
            });

            Button missedBtn = (Button) fragmentRecentsView.findViewById(R.id.recents_filter_missed);
            missedBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateSubTabFilterButtonSelection(v);
                    updateCallHistoryList(3, null);
                }
            });

            Button recievedBtn = (Button) fragmentRecentsView.findViewById(R.id.recents_filter_recieved);
            recievedBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateSubTabFilterButtonSelection(v);
                    updateCallHistoryList(1, null);
                }
            });

            Button placedBtn = (Button) fragmentRecentsView.findViewById(R.id.recents_filter_placed);
            placedBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateSubTabFilterButtonSelection(v);
                    updateCallHistoryList(2, null);
                }
            });


            // An out-of-range stored filter is reset to 0 inside getViewFromFilterType, so the
            // "all" button is highlighted.
            View v =getViewFromFilterType(Prefs2.getInt(Prefs2.PF.RECENTS_CALLS_STATE));
            updateSubTabFilterButtonSelection(v);
        }
    }

    // 0 = all, 1 = received, 2 = placed, 3 = missed; anything else resets the stored filter to all
    private View getViewFromFilterType(int filterType){

        View v = null;
        switch (filterType) {
            case 0:
                v = (View) fragmentRecentsView.findViewById(R.id.recents_filter_all);
                break;
            case 1:
                v = (View) fragmentRecentsView.findViewById(R.id.recents_filter_recieved);
                break;
            case 2:
                v = (View) fragmentRecentsView.findViewById(R.id.recents_filter_placed);
                break;
            case 3:
                v = (View) fragmentRecentsView.findViewById(R.id.recents_filter_missed);
                break;
            default:
                v = (View) fragmentRecentsView.findViewById(R.id.recents_filter_all);
                filterType = 0;
                Prefs2.setInt(Prefs2.PF.RECENTS_CALLS_STATE, filterType);
                break;
        }
        return v;
    }


    /**
     * Clears all four filter buttons before selecting v, so exactly one stays highlighted.
     */
    private void updateSubTabFilterButtonSelection(View v){
        Button allBtn = (Button) fragmentRecentsView.findViewById(R.id.recents_filter_all);
        Button missedBtn = (Button) fragmentRecentsView.findViewById(R.id.recents_filter_missed);
        Button recievedBtn = (Button) fragmentRecentsView.findViewById(R.id.recents_filter_recieved);
        Button placedBtn = (Button) fragmentRecentsView.findViewById(R.id.recents_filter_placed);
        allBtn.setSelected(false);
        missedBtn.setSelected(false);
        recievedBtn.setSelected(false);
        placedBtn.setSelected(false);
        v.setSelected(true);

    }

    /**
     * Synchronized on the fragment so that refreshes from menus, dialogs and callbacks cannot
     * interleave the adapter swap.
     */
    private synchronized void updateCallHistoryList(int filter, View v) {

        // Stored first so that callbacks, onResume and onForeground reload this same view later.
        Prefs2.setInt(Prefs2.PF.RECENTS_CALLS_STATE, filter);
        if (PicoUtils.getStringBoolean(R.string.enable_sub_tab_filter_recents_screen)) {
            View viewToSelect = getViewFromFilterType(Prefs2.getInt(Prefs2.PF.RECENTS_CALLS_STATE));
            updateSubTabFilterButtonSelection(viewToSelect);
        }
        List<CallEntry> currCalls = CallsTable.getInstance().getCalls(filter);
        // A new adapter is built for every call, and cla points at it from then on.
        cla = new CallListAdapter(currCalls, getMVActivity());
        cla.setFilterCallType(filter);
        lv.setAdapter(cla);

        // These four recentcalls_* buttons are separate from the filter bar; v is selected after
        // clearing them, and every caller here passes null.
        clearSelectedButtons();
        if(v != null)
            v.setSelected(true);

        LinearLayout noListLayout = (LinearLayout) fragmentRecentsView.findViewById(R.id.no_list_layout);
        TextView placesEmptyListText = (TextView) fragmentRecentsView.findViewById(R.id.no_list_text);

        // The empty-state layout shows only when the filter yields no calls, and its text shows
        // only if enable_recent_calls_text is set.
        if (currCalls.isEmpty()) {
            noListLayout.setVisibility(View.VISIBLE);
            if(PicoUtils.getStringBoolean(R.string.enable_recent_calls_text)){
                placesEmptyListText.setVisibility(View.VISIBLE);
            }
            else {
                placesEmptyListText.setVisibility(View.GONE);
            }
        } else {
            noListLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Resolves the call from the context menu's position against the current adapter.
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        CallEntry call = (CallEntry) lv.getItemAtPosition(mi.position);

        switch (item.getItemId()) {
            case MENU_CALL:
                PicoUtils.startCalling(getMVActivity(), call.phoneNumber);
                return true;

            case MENU_SEND_SMS:
                return true;

            case MENU_ADD_TO_CONTACTS:
                PhApp.setCurrentActivity(getMVActivity());
                if (PicoUtils.getStringBoolean(R.string.enable_native_add_caontact)) {
                    AddressBookUtils.addContactToContactList(getMVActivity(), call.phoneNumber);
                } else {
                    addEditContact(call.phoneNumber);
                }
                return true;

            case MENU_REMOVE_FROM_CALL_LOG:
                // With this flag on, the entry removed is the last one getCallsByPhoneNumber
                // returns for that number, not the row that was tapped; for example, with three
                // matches it removes index 2. The lookup must return at least one entry, because
                // an empty result makes get(-1) throw.
                if (PicoUtils.getStringBoolean(R.string.remove_last_recent_call)) {
                    List<CallEntry> searchRes = CallsTable.getInstance().getCallsByPhoneNumber(call.phoneNumber);
                    call = searchRes.get(searchRes.size() - 1);
                }
                CallsTable.getInstance().removeCall(call);
                // After a removal the list reloads with filter 0 (all), whatever filter was shown
                // before; control then reaches default and the method returns false.
                updateCallHistoryList(0, null);
            default:
                break;
        }
        return false;
    }

    @Override
    public Menu onMyPrepareOptionsMenu(Menu menu) {
        Log.d(TAG, this.getClass().getSimpleName() + "onPrepareOptionsMenu menu for:");
        menu.clear();
        if(!PicoUtils.getStringBoolean(R.string.enable_sub_tab_filter_recents_screen))
            // filters bar disabled add filter menu item
                menu.add(0, MENU_VIEW_BY, 0, R.string.upc_view_by).setIcon(android.R.drawable.ic_menu_view);

        menu.add(0, MENU_DELETE_ALL, 0, R.string.recent_delete_all).setIcon(R.drawable.ic_menu_clear_mdpi);
        return menu;
    }

    @Override
    public boolean onMyOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case MENU_DELETE_ALL:
                // The persisted filter is the view on screen. 0 deletes all calls. Any other
                // filter deletes only its calls and resets the dialog index to 0. The list then
                // reloads with filter 0.
                int shownFilter = Prefs2.getInt(Prefs2.PF.RECENTS_CALLS_STATE);
                if (shownFilter == 0)
                    //删除所有
                    CallsTable.getInstance().removeCalls(null, 0);
                else {
                    // Delete only the calls of the shown filter
                    CallsTable.getInstance().removeCalls(null, shownFilter);
                    selectedSort = 0;
                }

                updateCallHistoryList(0, null);
                break;
            case MENU_VIEW_BY:
                showSortDialog();
                break;
            default:
                break;
        }
        // Returns the base class result instead of true, even for handled items.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Dialog rows map to filters 0, 3, 2, 1 (all, missed, outgoing, incoming). The fifth row,
     * Cancel, exists only in full mode; its index 4 matches no case, so choosing it just closes
     * the dialog.
     */
    private void showSortDialog() {
        String[] sortData = new String[isFullMode ? 5: 2];
        sortData[0] = getString(R.string.recent_view_all_calls);
        sortData[1] = getString(R.string.recent_view_missed_calls);
        if (isFullMode) {
            sortData[2] = getString(R.string.recent_view_outgoing_calls);
            sortData[3] = getString(R.string.recent_view_incoming_calls);
            sortData[4] = getString(R.string.upc_cancel);

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getMVActivity());
        // The checked row comes from selectedSort, which the row handler below updates.
        builder.setSingleChoiceItems(sortData, selectedSort,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                    }
                });
        builder.setIcon(BaseToolbarActivity.getPopUpIcon());
        builder.setTitle(getString(R.string.upc_view_by));
        // This listener does the work: it turns the row index into a filter value, reloads the
        // list, and records the row so it is checked next time.
        builder.setItems(sortData, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // 所有通话
                        updateCallHistoryList(0, null);
                        selectedSort = 0;
                        break;
                    case 1:
                        // 未接来电
                        updateCallHistoryList(3, null);
                        selectedSort = 1;
                        break;
                    case 2:
                        // Outgoing calls
                        updateCallHistoryList(2, null);
                        selectedSort = 2;
                        break;
                    case 3:
                        // 呼入
                        updateCallHistoryList(1, null);
                        selectedSort = 3;
                        break;
                }
                // Closes the dialog after any row, Cancel included.
                dialog.cancel();
            }
        });

        builder.create().show();
    }

    /**
     * Deselects the four recentcalls_* sort buttons, not the filter-bar buttons.
     */
    private void clearSelectedButtons() {

        Button allCallsBtn = (Button) fragmentRecentsView.findViewById(R.id.recentcalls_all_button);
        allCallsBtn.setSelected(false);

        ImageButton inSortBtn = (ImageButton) fragmentRecentsView.findViewById(R.id.recentcalls_incoming_sort_button);
        inSortBtn.setSelected(false);

        ImageButton outSortBtn = (ImageButton) fragmentRecentsView.findViewById(R.id.recentcalls_outgoing_sort_button);
        outSortBtn.setSelected(false);

        ImageButton missedSortBtn = (ImageButton) fragmentRecentsView.findViewById(R.id.recentcalls_missed_sort_button);
        missedSortBtn.setSelected(false);

    }

    /**
     * While scrolling, photo loading stops. When scrolling ends, the list reloads with the stored
     * filter. The catch also covers cla still being null before the first load.
     */
    CallBackHandler.RecentCallListAction recentCallListAction = new CallBackHandler.RecentCallListAction() {

        @Override
        public void recentCallListEcexuteAction(boolean isScrolling) {
            if(isScrolling){
                try {
                    cla.getPhotoLoader().stop();
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
            else {
                updateCallHistoryList(Prefs2.getInt(Prefs2.PF.RECENTS_CALLS_STATE), null);
            }
        }
    };


    /**
     * Posts the reload onto handler so the list is rebuilt there; while handler is null, a
     * call-log change is ignored.
     */
    CallBackHandler.CallLogsChangeCallBack callLogsChangeCallBack = new CallBackHandler.CallLogsChangeCallBack() {

        @Override
        public void callLogChange() {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateCallHistoryList(Prefs2.getInt(Prefs2.PF.RECENTS_CALLS_STATE), null);
                    }
                });
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering drops CallBackHandler's references to this fragment's callbacks.
        CallBackHandler.unregisterCallLogsChangeCallBack(callLogsChangeCallBack);
        CallBackHandler.unregisterRecentCallListActionCallback(recentCallListAction);
        if(cla != null)
            cla.getPhotoLoader().stop();
    }


    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        if (cla != null) {
            // Pauses photo loading while the fragment is not visible; onResume resumes it.
            cla.getPhotoLoader().pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        if (cla != null) {
            cla.getPhotoLoader().resume();
        }
        // Reloads on every resume so call-log changes made while paused show up.
        updateCallHistoryList(Prefs2.getInt(Prefs2.PF.RECENTS_CALLS_STATE), null);

        if (getMVActivity().getParent() instanceof PicoStartTab) {

            PicoStartTab parent = (PicoStartTab) getMVActivity().getParent();
        }

    }

    /**
     * Builds the tab header with the recents label and icon.
     */
    public static View getTabView(TabLayout tabLayout) {
        return getTabView(tabLayout, R.string.tab_recents, R.drawable.tab_icon_recents_xml);
    }

    @Override
    public void onForeground() {
        // Coming to the foreground marks missed calls as read and clears the missed-call
        // notification before reloading.
        CallsTable.getInstance().resetReadMissedCalls();
        NotificationUtils.getInstance().removeNotificationMissedCall();
        updateCallHistoryList(Prefs2.getInt(Prefs2.PF.RECENTS_CALLS_STATE), null);
    }

    @Override
    public void onBackground() {
        // The stop is posted to handler, and the catch covers cla being null.
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        cla.getPhotoLoader().stop();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false so key events are never consumed here.
        return false;
    }
}
