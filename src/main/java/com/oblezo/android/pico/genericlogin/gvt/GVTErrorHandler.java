/*
 * Shows the alert dialogs used when a GVT login or portal step fails; every one is built through
 * GUIUtils.createAlertDialog with the platform alert icon. Most buttons steer the flow one of two
 * ways. Acknowledge buttons cancel the dialog and report
 * onGetClientLanguageResourcesResult(SUCCESS, 0) to GVTLoginHandler's phone listener. Retry
 * buttons show the progress dialog when the host is a GVTLoginActivity and rerun the handler's
 * last login phase. Two handlers take their texts from ResourceManager under keys built from the
 * failure reason and the server code, falling back to the app's string resources. Most dialogs are
 * made non-cancelable, so a button press is the only way on.
 */
package com.oblezo.android.pico.genericlogin.gvt;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.UpdateManager;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

public class GVTErrorHandler {
	
	
	/**
	 * Keys are reason.name() + "_" + code + a suffix; for a reason named R and server code 500,
	 * this looks up R_500_title, R_500_msg and R_500_btn.
	 */
	public static void handleFailToValidate(final Activity activity, OperationFailureReasons reason, int errorCodeFromServer) {
		
		// Acknowledging cancels the dialog and then reports a SUCCESS language-resource result
		// with code 0 to the phone listener; the failed validation itself is not retried here.
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				GVTLoginHandler.getInstance().getPhoneListener().onGetClientLanguageResourcesResult(GVTLoginGuiListener.ResultState.SUCCESS, 0);
			}
		};
		
		String titleString = null;
		String msgString = null;
		String buttonString = null;
		// All three lookups share one try, so if one throws, the strings already fetched are kept
		// and the rest stay null. The empty catch lets each of them fall back below.
		try {
		  String titleTmp = reason.name() + "_" + errorCodeFromServer + "_title";
      Log.d("BBB", "titleResource: " + titleTmp);
      titleString = ResourceManager.getInstance().getStringValue(titleTmp);
      Log.d("BBB", "titleString: " + titleString);
      String msgTmp = reason.name() + "_" + errorCodeFromServer + "_msg";
      Log.d("BBB", "msgTmp: " + msgTmp);
      msgString = ResourceManager.getInstance().getStringValue(msgTmp);
      Log.d("BBB", "msgString: " + msgString);
      String btnResource = reason.name() + "_" + errorCodeFromServer + "_btn";
      Log.d("BBB", "btnResource: " + btnResource);
      buttonString = ResourceManager.getInstance().getStringValue(btnResource);
      Log.d("BBB", "buttonString: " + buttonString);
    } catch (Exception ex) {
    }
		
		// A null or empty lookup selects the matching built-in string, so title, message and
		// button fall back independently. The null pair sits where handleUserNotFound passes its
		// exit button, which leaves this dialog with a single button.
		Dialog dialog = GUIUtils.createAlertDialog(activity,
				(titleString == null || titleString.equals("")) ? activity.getString(R.string.gvt_error_fail_to_validate_title) : titleString,
				(msgString == null || msgString.equals("")) ? activity.getString(R.string.gvt_error_fail_to_validate_msg) : msgString,
				
				okListener,
				(buttonString == null || buttonString.equals("")) ? activity.getString(R.string.gvt_error_fail_to_validate_ok) : buttonString,
						
						null,
						null,
						
						getPopUpErrorIcon());
		
		// A non-cancelable dialog ignores back and outside touches, leaving the button as the only
		// way to dismiss it.
		dialog.setCancelable(false);
		return;
	}
	
	public static void handleConcurrentErrorOnPortalGVT(final Activity activity) {
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			  dialog.cancel();
			  GVTLoginHandler.getInstance().getPhoneListener().onGetClientLanguageResourcesResult(GVTLoginGuiListener.ResultState.SUCCESS, 0);
			}
		};
		
		Dialog dialog = GUIUtils.createAlertDialog(activity,
				activity.getString(R.string.gvt_error_concurrent_error_on_portal_title),
				activity.getString(R.string.gvt_error_concurrent_error_on_portal_msg),
				okListener,
				activity.getString(R.string.gvt_error_concurrent_error_on_portal_ok),
				null,
				null,						
				getPopUpErrorIcon());
		
		dialog.setCancelable(false);
		return;
	}
	
	public static void handleServerErrorOnPortal(final Activity activity, OperationFailureReasons reason, int errorCodeFromServer) {
		
		// Retry shows the progress dialog only when the host is a GVTLoginActivity, then reruns
		// the last login phase; other hosts get the rerun without the indicator.
		DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if (activity instanceof GVTLoginActivity ) {
					((GVTLoginActivity)activity).showProgressDialog();
				}
				GVTLoginHandler.getInstance().runLastLoginPhase();
				
			}
		};
		
		String titleString = null;
    String msgString = null;
    String buttonString = null;
    // Same key scheme as handleFailToValidate, so resource texts for this reason and code override
    // the portal-error defaults.
    try {
      String titleTmp = reason.name() + "_" + errorCodeFromServer + "_title";
      Log.d("BBB", "titleResource: " + titleTmp);
      titleString = ResourceManager.getInstance().getStringValue(titleTmp);
      Log.d("BBB", "titleString: " + titleString);
      String msgTmp = reason.name() + "_" + errorCodeFromServer + "_msg";
      Log.d("BBB", "msgTmp: " + msgTmp);
      msgString = ResourceManager.getInstance().getStringValue(msgTmp);
      Log.d("BBB", "msgString: " + msgString);
      String btnResource = reason.name() + "_" + errorCodeFromServer + "_btn";
      Log.d("BBB", "btnResource: " + btnResource);
      buttonString = ResourceManager.getInstance().getStringValue(btnResource);
      Log.d("BBB", "buttonString: " + buttonString);
    } catch (Exception ex) {
    }
    
		Dialog dialog = GUIUtils.createAlertDialog(activity,
		    (titleString == null || titleString.equals("")) ? activity.getString(R.string.gvt_error_server_error_on_portal_title) : titleString,
		    (msgString == null || msgString.equals("")) ? activity.getString(R.string.gvt_error_server_error_on_portal_msg) : msgString,						
				retryListener,
				(buttonString == null || buttonString.equals("")) ? activity.getString(R.string.gvt_error_server_error_on_portal_retry) : buttonString,
				null,
				null,
				getPopUpErrorIcon());
		
		dialog.setCancelable(false);
		return;
	}
	
	/**
	 * The business, fatal and not-associated handlers use fixed string resources only and the
	 * shared acknowledge behaviour; none of them consults ResourceManager.
	 */
	public static void handleBusinessErrorOnGVT(final Activity activity) {
		
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
        GVTLoginHandler.getInstance().getPhoneListener().onGetClientLanguageResourcesResult(GVTLoginGuiListener.ResultState.SUCCESS, 0);
			}
		};
		
		Dialog dialog = GUIUtils.createAlertDialog(activity,
				activity.getString(R.string.gvt_error_business_error_on_gvt_title),
				activity.getString(R.string.gvt_error_business_error_on_gvt_msg),						
				okListener,
				activity.getString(R.string.gvt_error_business_error_on_gvt_ok),
				null,
				null,
				getPopUpErrorIcon());
		
		dialog.setCancelable(false);
		return;
	}

	
	public static void handleFatalErrorOnSystemGVT(final Activity activity) {
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			  dialog.cancel();
			  GVTLoginHandler.getInstance().getPhoneListener().onGetClientLanguageResourcesResult(GVTLoginGuiListener.ResultState.SUCCESS, 0);
			}
		};
		
		Dialog dialog = GUIUtils.createAlertDialog(activity,
				activity.getString(R.string.gvt_error_fatal_error_on_system_gvt_title),
				activity.getString(R.string.gvt_error_fatal_error_on_system_gvt_msg),
				okListener,
				activity.getString(R.string.gvt_error_fatal_error_on_system_gvt_retry),
				null,
				null,
				getPopUpErrorIcon());
		dialog.setCancelable(false);
		return;
	}
	
	
	public static void handleNotAssociatedErrorPhone(final Activity activity) {
	  DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
      
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        GVTLoginHandler.getInstance().getPhoneListener().onGetClientLanguageResourcesResult(GVTLoginGuiListener.ResultState.SUCCESS, 0);
      }
    };
    
    Dialog dialog = GUIUtils.createAlertDialog(activity,
    		activity.getString(R.string.gvt_error_not_associated_error_phone_title),
    		activity.getString(R.string.gvt_error_not_associated_error_phone_msg),            
            okListener,
            activity.getString(R.string.gvt_error_not_associated_error_phone_ok),
            null,
            null,
            getPopUpErrorIcon());
    
    dialog.setCancelable(false);
    return;
	}
	
	/**
	 * A locked user gets a retry instead of an acknowledgement: the button repeats the last login
	 * phase, with the progress indicator on a GVTLoginActivity.
	 */
	public static void handleUserIsLocked(final Activity activity) {

		DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if (activity instanceof GVTLoginActivity ) {
					((GVTLoginActivity)activity).showProgressDialog();
				}
				GVTLoginHandler.getInstance().runLastLoginPhase();
				
			}
		};
		
		Dialog dialog = GUIUtils.createAlertDialog(activity,
				activity.getString(R.string.gvt_error_user_is_locked_title),
				activity.getString(R.string.gvt_error_user_is_locked_msg),						
				retryListener,
				activity.getString(R.string.gvt_error_user_is_locked_retry),
				null,
				null,
				getPopUpErrorIcon());
		
		dialog.setCancelable(false);
		return;
	}
	
	
	public static void handleUserNotFound(final Activity activity) {

    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();

        // The activated flag for the current customer id is cleared before the listener is told to
        // carry on.
        Prefs.setActivated(Prefs.getCustomerId(), false);
        GVTLoginHandler.getInstance().getPhoneListener().onGetClientLanguageResourcesResult(GVTLoginGuiListener.ResultState.SUCCESS, 0);
      }
    };
    
    // The second button quits the app through LogoutManager instead of continuing the flow.
    DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
      
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        
        LogoutManager.closeApplication(true);
        return;
      }
    };
		
		Dialog dialog = GUIUtils.createAlertDialog(activity,
				activity.getString(R.string.gvt_error_user_not_found_title),
				activity.getString(R.string.gvt_error_user_not_found_msg),						
				okListener,
				activity.getString(R.string.upc_ok),
				exitListener,
				activity.getString(R.string.gvt_error_user_not_found_exit),
				getPopUpErrorIcon());
		
		dialog.setCancelable(false);
		return;
	}
	
	/**
	 * The returned dialog is neither kept nor made non-cancelable, so it stays as GUIUtils built
	 * it; retry behaves as in handleServerErrorOnPortal.
	 */
	public static void handleConnectionError(final Activity activity) {
	  DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
      
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
       
        if (activity instanceof GVTLoginActivity ) {
          ((GVTLoginActivity)activity).showProgressDialog();
        }
        GVTLoginHandler.getInstance().runLastLoginPhase();
        
      }
    };
    
    GUIUtils.createAlertDialog(activity, 
        activity.getString(R.string.connection_error_title), 
        activity.getString(R.string.connection_error_message), 
        retryListener, 
        activity.getString(R.string.upc_retry), 
        null, 
        null, 
        getPopUpErrorIcon());
    
    return;
  }
	
	  /**
	   * Offers an upgrade or a decline; as in handleConnectionError, setCancelable is not called
	   * on the dialog.
	   */
	  public static void handleNonCriticalUpdateVersion(final Activity activity) {
	
	    DialogInterface.OnClickListener linkClickedListener = new DialogInterface.OnClickListener() {
	      @Override
	      public void onClick(DialogInterface dialog, int which) {
	        // Opens the link from UpdateManager in whatever app handles ACTION_VIEW for that URI,
	        // then closes this app.
	        String link = UpdateManager.getInstance().getUpdateVersionLink();
	        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
	        activity.startActivity(i);
	        LogoutManager.closeApplication(true);
	      }
	    };
	
	    DialogInterface.OnClickListener dontShowAgainClickedListener = new DialogInterface.OnClickListener() {
	      @Override
         public void onClick(DialogInterface dialog, int which) {
	       // Stores the choice not to show the update message, cancels the dialog and then
	       // continues with the last login phase.
	       Prefs.setDisplayUpdateVersionMsg(false);
	       dialog.cancel();
	       GVTLoginHandler.getInstance().runLastLoginPhase();
	      }
	    };
	
	    String title = activity.getString(R.string.unsupported_version_title);
	    String message = activity.getString(R.string.unsupported_version_message);
	    String noThanks = activity.getString(R.string.unsupported_version_no_thanks);
	    GUIUtils.createAlertDialog(
	        activity, 
	        title,
	        message, 
	        linkClickedListener, 
	        activity.getString(R.string.unsupported_version_upgrade), 
	        dontShowAgainClickedListener, 
	        noThanks,
	        getPopUpErrorIcon());
	  }
	
	/**
	 * This is the icon passed to every dialog in this class; getPopUpIcon returns the platform
	 * play drawable instead.
	 */
	public static int getPopUpErrorIcon(){
		return android.R.drawable.ic_dialog_alert;
	}
	
	public static int getPopUpIcon(){
		return android.R.drawable.ic_media_play;
	}
	
}
