/*
 * Owns the rows of the settings tab and the adapter that feeds them to the given ListView. The
 * constructor builds the rows before attaching the adapter; refresh rebuilds them from Prefs2,
 * LanguageManager and branding strings, then notifies the adapter. A row's action writes a
 * preference, opens another screen, asks for confirmation, or starts SettingsUpdate or
 * SettingsReset with this manager. destory detaches the adapter and clears the handler's pending
 * work when the tab goes away.
 */
package com.oblezo.android.pico.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.ChooseLanguageActivity;
import com.oblezo.android.pico.NetworkSettingsActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.RingtoneActivity;
import com.oblezo.android.pico.ViralDistributionActivity;
import com.oblezo.android.pico.WebPageActivity;
import com.oblezo.android.pico.fragments.StartFragment;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.LanguageManager;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the settings tab: voice dialing (switch), ringtone, language, network settings,
 * invite friends and top-up (screens; invite friends without the CMMS, top-up where its page is
 * configured), check for update, reset, exit, and the version.
 */
public class SettingsManager
{
  public interface NlpCallback
  {
    void onchange();
  }

  /**
   * Serves as the context for strings, inflation, popups and starting screens.
   */
  private final FragmentActivity activity;
  private final Handler handler;
  private final ListView listView;
  /**
   * Read by the adapter on every layout pass, so refresh should run on the UI thread that draws
   * the list.
   */
  private final List<SettingsBaseRow> rows = new ArrayList<SettingsBaseRow>();
  private final RowsAdapter adapter = new RowsAdapter();

  public SettingsManager(FragmentActivity activity, Handler handler, ListView listView)
  {
    this.activity = activity;
    this.handler = handler;
    this.listView = listView;
    // Rows exist before the adapter is attached, so the first layout already shows them.
    refresh();
    listView.setAdapter(adapter);
  }

  public Activity getContext()
  {
    return activity;
  }

  /**
   * Builds the rows again from the current settings.
   */
  public void refresh()
  {
    // The order of the adds below is the order on screen.
    rows.clear();
    boolean voice = Prefs2.getEnum(Prefs2.PEF.START_FRAGMENT_STATE) == StartFragment.StartFragmentState.VOCA;
    // The switch gets the VOCA_ENABLED flag and whether the start screen is currently set to
    // voice.
    rows.add(new SettingsSwitchRow(R.string.settings_voice_dialing).acSwitch(Prefs2.getBoolean(Prefs2.PF.VOCA_ENABLED), voice,
        new SettingsSwitchRow.SettingsSwitchListener()
        {
          @Override
          public void onChange(SettingsSwitchRow row, boolean isChecked)
          {
            // On stores VOCA and off stores DIALPAD; only the preference changes, the rows are not
            // rebuilt.
            Prefs2.setEnum(Prefs2.PEF.START_FRAGMENT_STATE,
                isChecked ? StartFragment.StartFragmentState.VOCA : StartFragment.StartFragmentState.DIALPAD);
          }
        }));
    // The flag is true here; for the language row it is true only when the domain offers more than
    // one language, e.g. a domain with only English gets false.
    rows.add(new SettingsPopupRow(activity.getString(R.string.settings_ringtone), true, open(RingtoneActivity.class)));
    rows.add(new SettingsPopupRow(activity.getString(R.string.settings_language), LanguageManager.getInstance().getDomainLanguages().size() > 1,
        open(ChooseLanguageActivity.class)));
    // Shown only when the branding string enable_settings_option_network_settings is true.
    if (PicoUtils.getStringBoolean(R.string.enable_settings_option_network_settings))
    {
      rows.add(new SettingsPopupRow(activity.getString(R.string.settings_network), true, open(NetworkSettingsActivity.class)));
    }
    // the invitation's screen asks the CMS which numbers use the app; a CMMS branding has no CMS client
    if (!PicoUtils.getStringBoolean(R.string.cmms_enable))
    {
      rows.add(new SettingsPopupRow(activity.getString(R.string.settings_invite_friends), true, open(ViralDistributionActivity.class)));
    }
    // The top-up screen is started with a plain intent carrying no extras.
    if (!TextUtils.isEmpty(activity.getString(R.string.top_up_subscriber_page_url)))
    {
      rows.add(new SettingsPopupRow(activity.getString(R.string.settings_top_up), true, open(WebPageActivity.class)));
    }
    rows.add(new SettingsSimpleRow(R.string.settings_update, new SettingsSimpleRow.SettingsButtonListener()
    {
      @Override
      public void onClick(SettingsSimpleRow row)
      {
        // Each click creates a new SettingsUpdate with this manager.
        new SettingsUpdate(SettingsManager.this).execute();
      }
    }));
    rows.add(new SettingsSimpleRow(R.string.settings_reset, new SettingsSimpleRow.SettingsButtonListener()
    {
      @Override
      public void onClick(SettingsSimpleRow row)
      {
        // Reset runs only after yes; no does nothing.
        GUIUtils.areYouSurePopup(activity, activity.getString(R.string.settings_reset), activity.getString(R.string.settings_reset_question),
            new GUIUtils.ExecuteAreYouSure()
            {
              @Override
              public void executeOnYes()
              {
                new SettingsReset(SettingsManager.this).execute();
              }

              @Override
              public void executeOnNo()
              {
              }
            }, activity.getString(R.string.yes), activity.getString(R.string.no));
      }
    }));
    rows.add(new SettingsSimpleRow(R.string.settings_exit, new SettingsSimpleRow.SettingsButtonListener()
    {
      @Override
      public void onClick(SettingsSimpleRow row)
      {
        exitMenu();
      }
    }));
    // Has no listener; its subtitle is the app's versionName, or "" when the package lookup fails.
    rows.add(new SettingsSimpleRow(R.string.settings_version).subtitle(version()));
    adapter.notifyDataSetChanged();
  }

  private String version()
  {
    try
    {
      return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      return "";
    }
  }

  /**
   * One listener per screen class, shared by all popup rows; it starts the screen from this
   * activity.
   */
  private SettingsPopupRow.SettingsButtonListener open(final Class<? extends Activity> screen)
  {
    return new SettingsPopupRow.SettingsButtonListener()
    {
      @Override
      public void onClick(SettingsPopupRow row)
      {
        activity.startActivity(new Intent(activity, screen));
      }
    };
  }

  public void showProgressDialog()
  {
    // Any other activity gets no dialog; the call is silently skipped.
    if (activity instanceof BaseToolbarActivity)
    {
      ((BaseToolbarActivity) activity).showProgressDialog();
    }
  }

  public void hideProgressDialog()
  {
    if (activity instanceof BaseToolbarActivity)
    {
      ((BaseToolbarActivity) activity).hideProgressDialog();
    }
  }

  /**
   * Asks, then closes the app's screens and logs out (LogoutManager).
   */
  public void exitMenu()
  {
    GUIUtils.areYouSurePopup(activity, activity.getString(R.string.settings_exit), activity.getString(R.string.settings_exit_question),
        new GUIUtils.ExecuteAreYouSure()
        {
          @Override
          public void executeOnYes()
          {
            // The task's screens are finished first, then the logout runs.
            activity.finishAffinity();
            LogoutManager.closeApplication();
          }

          @Override
          public void executeOnNo()
          {
          }
        }, activity.getString(R.string.yes), activity.getString(R.string.no));
  }

  /**
   * The tab goes away: the list lets go of the rows.
   */
  public void destory()
  {
    // A null token removes every pending message and runnable on this handler, including any
    // posted by other code sharing it.
    handler.removeCallbacksAndMessages(null);
    // Without an adapter the ListView no longer calls into the rows.
    listView.setAdapter(null);
  }

  private class RowsAdapter extends BaseAdapter
  {
    @Override
    public int getCount()
    {
      return rows.size();
    }

    @Override
    public Object getItem(int position)
    {
      return rows.get(position);
    }

    @Override
    public long getItemId(int position)
    {
      // Ids are positions, so they change whenever refresh changes the rows.
      return position;
    }

    @Override
    public int getViewTypeCount()
    {
      // Lets the ListView recycle a view only into a row of the same layout, which getView relies
      // on since it inflates only for a null convertView.
      return 3;
    }

    @Override
    public int getItemViewType(int position)
    {
      int layout = rows.get(position).getLayoutId();
      // Simple rows map to 0 and switch rows to 1; any other layout, such as the popup rows', maps
      // to 2, so a new fourth layout would share type 2 and could receive a recycled view of the
      // wrong layout.
      return layout == R.layout.settings_simple_row ? 0 : layout == R.layout.settings_switch_row ? 1 : 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      SettingsBaseRow row = rows.get(position);
      if (convertView == null)
      {
        // Inflated with the parent for layout params but not attached, since the ListView attaches
        // it.
        convertView = LayoutInflater.from(activity).inflate(row.getLayoutId(), parent, false);
      }
      // Runs for new and recycled views alike, so each row must set every field it shows.
      row.setRow(convertView);
      return convertView;
    }
  }
}
