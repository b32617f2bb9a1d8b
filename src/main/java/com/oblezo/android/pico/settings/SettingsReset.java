/*
 * Runs a service reset as a background task: it authenticates again, asks the server to reset the
 * customer's service, logs the phone engine out, waits for that logout and then logs in again. A
 * non-cancelable progress dialog covers the work. doInBackground stores each server result in a
 * field. Back on the UI thread, onPostExecute checks those fields in order and picks one outcome:
 * a password popup, an error popup, an app restart at the splash screen, or a refresh with a
 * success popup.
 */
package com.oblezo.android.pico.settings;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.cms.CmsKeepAliveManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.ui.ErrorHandler;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ReactivateServiceResultWrapper;
import com.oblezo.ws.manager.CmsAttributeWrapper;
import com.oblezo.ws.manager.CmsWrapper;

public class SettingsReset extends AsyncTask<Void, Void, Void>
{
  public final static String TAG = "SettingsReset";

  private ProgressDialog pd;
  
  /**
   * Result of the reset request; stays null when authentication returned null, when resetService
   * returned null, or when an exception stopped the work first.
   */
  ReactivateServiceResultWrapper dsr = null;

  BAuthenticateResultWrapper arw = null;
  
  /**
   * Static, so one monitor is shared by every instance; the logout callback notifies on it and
   * doInBackground waits on it.
   */
  private static final Object waitFlag = new Object();

  /**
   * Set under waitFlag by the logout callback of this task.
   */
  private boolean logoutDone = false;

  private SettingsManager manager;
  
  public SettingsReset(SettingsManager manager)
  {
    this.manager = manager;
  }
  
  @Override
  protected void onPostExecute(Void result)
  {
    super.onPostExecute(result);

    if (pd != null)
    {
      try
      {
        pd.cancel();
      }
      catch (Exception e)
      {
      }
    }
    
    // A null authentication result means no answer was stored, so the reason is read from the last
    // CMS error instead; if even that read fails, the reason stays NONE and the generic reset
    // error popup is shown.
    if (arw == null)
    {
      OperationFailureReasons returnError = OperationFailureReasons.NONE;
      try
      {
        returnError = CmsWrapper.getLastErrorFromCMS().getFailureReason();
      }
      catch (Exception e)
      {
        Log.e(TAG, "" + e);
      }
      if (returnError == OperationFailureReasons.AUTHORIZATION_REQUIRED || returnError == OperationFailureReasons.ACCESS_DENIED)
      {
        CmsKeepAliveManager.handlePasswordChangedPopup();
      }
      else
      {
        ErrorHandler.handleAppManagementError(manager.getContext(), R.string.reset_error_popup_title, R.string.reset_error_popup_msg,
            R.string.reset_error_popup_help, R.string.reset_error_popup_retry, UPCEmbeddedBrowserActivity.EmbeddedType.HELP_RESET_ERROR);
      }
    }
    else if (arw.getFailureReason() == OperationFailureReasons.AUTHORIZATION_REQUIRED || arw.getFailureReason() == OperationFailureReasons.PASSWORD_CHANGED_NEED_ACTIVATE)
    {
      CmsKeepAliveManager.handlePasswordChangedPopup();
    }

    else if (dsr == null || dsr.getFailureReason() != OperationFailureReasons.NONE)
    {

      // Reached when the reset failed or was never requested; a no-internet message is tried
      // first, and the generic reset error appears only if that handler reports it did not handle
      // the case.
      if (!ErrorHandler.handleNoInternetError(manager.getContext()))
      {
        ErrorHandler.handleAppManagementError(manager.getContext(), R.string.reset_error_popup_title, R.string.reset_error_popup_msg, R.string.reset_error_popup_help,
            R.string.reset_error_popup_retry, UPCEmbeddedBrowserActivity.EmbeddedType.HELP_RESET_ERROR);
      }
    }
    else if (this.clrw == null || this.clrw.getFr() != OperationFailureReasons.NONE)
    {
      // The reset succeeded but the new login did not: for example, if combinedLogin throws, clrw
      // stays null and the app is closed and started again from the splash screen.
      LogoutManager.killAllActivities();
      LogoutManager.closeApplication(true, false);
      manager.getContext().startActivity(new Intent(manager.getContext(), SplashActivity.class));
    }
    else
    {
      // The assignment inside the call stores the new login result in LoginManager's static field
      // before reset runs with it.
      LoginManager.reset(LoginManager.clrw = this.clrw);
      manager.refresh();
      handleResetSuccessPopup();

    }
  }
  
  /**
   * Shows the success dialog with an OK label and a listener that only cancels it; the remaining
   * label and listener are null.
   */
  public void handleResetSuccessPopup()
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

    String title = (String) manager.getContext().getString(R.string.reset_success_popup_title);
    String msg = manager.getContext().getString(R.string.reset_success_popup_msg);

    String negativeButton = (String) manager.getContext().getString(R.string.reset_success_popup_ok);
    String positiveButton = null;

    GUIUtils.createAlertDialog(manager.getContext(), title, msg, positiveListener, negativeButton, negativeListener, positiveButton,
        BaseToolbarActivity.getPopUpIcon());
  }

  @Override
  protected void onPreExecute()
  {
    super.onPreExecute();
    pd = new ProgressDialog(manager.getContext());
    pd.setMessage(manager.getContext().getResources().getString(R.string.progress_dialog_connection_msg));
    pd.setTitle(manager.getContext().getResources().getString(R.string.progress_dialog_connection_title));
    // The user can't dismiss it, so it stays up until onPostExecute cancels it.
    pd.setCancelable(false);
    pd.show();
  }

	BCombinedLoginResultWrapper	clrw	= null;
  
  @Override
  protected Void doInBackground(Void... params)
  {
    // Any Throwable is logged and otherwise swallowed. The fields keep whatever was set before it, and onPostExecute
    // reads them.
    try
    {
      CmsWrapper.getToken();
        
      arw = CmsWrapper.secondAuthenticate(Prefs.getUsername(), Prefs.getDomain());
      
      // Only a null result stops here; a non-null result carrying a failure reason still goes on
      // to the reset request and is judged later in onPostExecute.
      if (arw == null)
      {
        return null;
      }
      
      dsr = CmsWrapper.resetService(Prefs.getCustomerId());

      if (dsr != null && dsr.getFailureReason() == OperationFailureReasons.NONE)
      {
        
        int unregisterTimeout;
        
        // A configured value of -1 means the server set no timeout, so LogoutManager's default is
        // used instead.
        if (CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CMS_SIP_UREGISTER_TIMEOUT) == -1)
        {
          unregisterTimeout = LogoutManager.sipUnregisterTimeout;
        }
        else
        {
          unregisterTimeout = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CMS_SIP_UREGISTER_TIMEOUT);
        }
        Log.d(TAG, "unregisterTimeout " + unregisterTimeout);

        MVPhoneCommands.setLogoutCallback(unregisterTimeout, new Runnable()
        {
          @Override
          public void run()
          {
            synchronized (waitFlag)
            {
              Log.d("BBB", "Notify");
              logoutDone = true;
              waitFlag.notifyAll();
            }
          }
        });

        MVPhoneCommands.logout();

        synchronized (waitFlag)
        {
          Log.d("BBB", "Before Wait");
          try
          {
            // The flag covers a callback that ran before this block took the lock; without it the
            // wait would miss that notify and last the full 15000 ms.
            if (!logoutDone)
            {
              // Waits at most 15 seconds; a timeout or an interrupt both fall through to the new
              // login as if logout had finished.
              waitFlag.wait(15000);
            }
          }
          catch (InterruptedException e)
          {
            Log.d("BBB", "Thread interrupted");
          }

          Log.d("BBB", "After Wait");

          clrw = CmsWrapper.combinedLogin();

        }
      }
    }
    catch (Throwable e)
    {
      Log.e(TAG, "" + e);
    }

    return null;
  }
}
