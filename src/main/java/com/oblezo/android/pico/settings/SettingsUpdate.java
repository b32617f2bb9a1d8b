/*
 * Checks in the background whether a newer app version is available and reports the answer in a
 * dialog. onPreExecute shows the manager's progress dialog, and doInBackground fetches a
 * keep-alive response into a field. onPostExecute hides the progress and picks one of three
 * dialogs: a connection error when there is no response, an update offer when the response flags a
 * critical or ordinary update, or a no-update notice otherwise.
 */
package com.oblezo.android.pico.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.ixlator.android.cmmsclient.data.KeepAliveResponse;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.UpdateManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

public class SettingsUpdate extends AsyncTask<Void, Void, Void>
{
  public final static String TAG = "SettingsUpdate";
  
  /**
   * Stays null when the request throws JsonManagerException, which onPostExecute treats as a
   * connection error.
   */
  KeepAliveResponse keepAliveResponse = null;

  String downloadLink = null;

  private SettingsManager manager;

  public SettingsUpdate(SettingsManager manager)
  {
    this.manager = manager;
  }

  @Override
  protected void onPreExecute()
  {
    super.onPreExecute();

    manager.showProgressDialog();
  }

  @Override
  protected Void doInBackground(Void... params)
  {
    try
    {
      // A JsonManagerException is ignored here; the null response it leaves is how onPostExecute
      // learns of the failure.
      keepAliveResponse = CmmsApi.checkKeepAlive();
    }
    catch (JsonManagerException e)
    {
    }

    return null;
  }

  @Override
  protected void onPostExecute(Void result)
  {
    // Hides the progress first, whichever dialog follows.
    manager.hideProgressDialog();

    if (keepAliveResponse == null)
    {
      DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int id)
          {
            dialog.cancel();
          }
        };

      DialogInterface.OnClickListener negativeListener = null;

      String title = (String) manager.getContext().getString(R.string.connection_error_title);
      String msg = manager.getContext().getString(R.string.connection_error_message);

      String negativeButton = (String) manager.getContext().getString(R.string.ok_button);
      String positiveButton = null;

      GUIUtils.createAlertDialog(manager.getContext(), title, msg, positiveListener, negativeButton, negativeListener, positiveButton,
          BaseToolbarActivity.getPopUpIcon());
    }
    else if (keepAliveResponse.isCriticalUpdate() || keepAliveResponse.isVersionUpdateAvailable())
    {
      // Either update flag leads here; a critical update gets the same dialog as an ordinary one.
      Log.d(TAG, "version update");

      // The link is stored in UpdateManager, and the browse listener reads it back from there when
      // tapped, not from the response.
      UpdateManager.getInstance().setUpdateVersionLink(keepAliveResponse.getDownloadLink());
      UpdateManager.getInstance().newUpdateAvailable(Prefs.getLastUpdateVersionMsg(), false);

      DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int id)
          {
            dialog.cancel();

            // Opens the stored download link with ACTION_VIEW, so whichever installed app handles
            // that URI shows it.
            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(UpdateManager.getInstance().getUpdateVersionLink()));
            manager.getContext().startActivity(browse);
          }
        };

      DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int id)
          {
            dialog.cancel();
          }
        };

      String title = (String) manager.getContext().getString(R.string.popup_update_title);
      String msg = manager.getContext().getString(R.string.popup_update_msg);

      String negativeButton = (String) manager.getContext().getString(R.string.popup_update_cancel);
      String positiveButton = manager.getContext().getString(R.string.popup_update_ok);

      // Each label is passed right after its own listener: the cancel label with the listener that
      // only closes the dialog, and the ok label with the one that opens the link.
      GUIUtils.createAlertDialog(manager.getContext(), title, msg, negativeListener, negativeButton, positiveListener, positiveButton,
          BaseToolbarActivity.getPopUpIcon());

    }
    else
    {
      // No update flag is set: a one-button notice whose only listener closes it.
      DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int id)
          {
            dialog.cancel();
          }
        };

      DialogInterface.OnClickListener negativeListener = null;

      String title = (String) manager.getContext().getString(R.string.popup_no_update_title);
      String msg = manager.getContext().getString(R.string.popup_no_update_msg);

      String negativeButton = (String) manager.getContext().getString(R.string.popup_no_update_ok);
      String positiveButton = null;

      GUIUtils.createAlertDialog(manager.getContext(), title, msg, positiveListener, negativeButton, negativeListener, positiveButton,
          BaseToolbarActivity.getPopUpIcon());
    }
  }
}
