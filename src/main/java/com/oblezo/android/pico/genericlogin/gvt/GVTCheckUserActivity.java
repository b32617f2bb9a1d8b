/*
 * Gates entry to the GVT portal on terms-and-conditions approval. If the stored approval flag is
 * already set, initGUI goes straight to GVTPortalActivity and finishes. Otherwise the screen shows
 * two buttons, and each opens GVTDialogActivity for a result, one with the no-user dialog type and
 * one with the terms type. onActivityResult reads the boolean gvt_dialog_result extra, and only a
 * true answer to the terms dialog leads on to the portal.
 */
package com.oblezo.android.pico.genericlogin.gvt;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;

public class GVTCheckUserActivity extends BaseToolbarActivity {

	private static final String TAG = "GVTCheckUserActivity";
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
	 * which dialog answered.
	 */
	public final static int GVT_NO_USER       = 1;
	public final static int GVT_T_AND_C       = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gvt_new_user);
		initGUI();
	}
	
	private void initGUI() {
		
		// The flag is checked before the buttons are looked up, so an approved user never sees
		// this screen's controls; the return keeps listeners off an activity that is already
		// finishing.
		boolean isTAndCAproved = Prefs.isTAndCApproved("");
		if (isTAndCAproved) {
			startGVTPortalActivity();
			return;
		}
		
		Button createNewUserButton = (Button) findViewById(R.id.gvt_new_user_create_new_user_button);
		Button continueButton = (Button) findViewById(R.id.gvt_phone_number_selection_continue_button);
		
		createNewUserButton.setOnClickListener(createNewUerListener);
		continueButton.setOnClickListener(activateUerListener);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult requestCode:" + requestCode);
		Log.d(TAG, "onActivityResult resultCode:" + resultCode);
		
		boolean result = false;
		// If the dialog returned no Intent, data is null and getBooleanExtra throws; the catch
		// then leaves result false, so a dialog closed without an answer counts as a refusal.
		try {
			result = data.getBooleanExtra("gvt_dialog_result", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.d(TAG, "onActivityResult result:" + result);
			
			
		switch (requestCode) {
			case GVT_NO_USER: {
				//DO NOTHING
			}
			break;
			case GVT_T_AND_C: {
				if (result) {
					startGVTPortalActivity();
				}
			}
			break;
		default:
			break;
		}
	}
	
	private void startGVTPortalActivity() {
		
		// The approval is stored before leaving, which makes the next initGUI take the early path.
		Prefs.setTAndCApproved("", true);
		
		Intent activatePhoneIntent = new Intent(GVTCheckUserActivity.this, GVTPortalActivity.class);
  	startActivity(activatePhoneIntent);
  	finish();
	}
			  
	View.OnClickListener createNewUerListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			// open GVT Dialog
			Intent gvtNoUserIntent = new Intent(GVTCheckUserActivity.this, GVTDialogActivity.class);
			gvtNoUserIntent.putExtra("gvt_dialog_type", GVTDialogActivity.GVTDialogType.GVT_NO_USER);
			startActivityForResult(gvtNoUserIntent, GVT_NO_USER);
		}
	};
	
	View.OnClickListener activateUerListener = new View.OnClickListener() {

	  @Override
	  public void onClick(View view) {
	
	    // open GVT Dialog - continue on"OK"
	    Intent gvtTAndC = new Intent(GVTCheckUserActivity.this, GVTDialogActivity.class);
	    gvtTAndC.putExtra("gvt_dialog_type", GVTDialogActivity.GVTDialogType.GVT_T_AND_C);
	    startActivityForResult(gvtTAndC, GVT_T_AND_C);
	    
	  }
	};
	
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event){
    
    // Back closes the whole application instead of returning to an earlier screen, yet the event
    // is still passed on to the superclass.
    if(keyCode == KeyEvent.KEYCODE_BACK){
      LogoutManager.closeApplication(true);
    }
    
    return super.onKeyDown(keyCode, event);
  }
}
