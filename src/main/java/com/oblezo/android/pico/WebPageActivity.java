/*
 * Opens a web page in a WebView with JavaScript and zoom controls. The URL is a configured top-up
 * address with the user's phone number appended as is. A progress dialog stays up until the
 * WebView reports a finished page.
 */
package com.oblezo.android.pico;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.data.SipParams;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.ui.ProgressDialogExtended;
import com.oblezo.ws.manager.CmsAttributeWrapper;

public class WebPageActivity extends BaseToolbarActivity {
	
    public static final String TAG = "WebPageActivity";
    
    private final String UUID_TOKEN = "${uuid}";
    
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_page);        
        final WebView webview = (WebView) findViewById(R.id.webpage_wv);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webview.requestFocusFromTouch();
        // This client is replaced by the one set below.
        webview.setWebViewClient(new WebViewClient());
        String pageUrl = getString(R.string.top_up_subscriber_page_url) + getPhoneNumber();
        Log.d(TAG, "url: " + pageUrl);
        webview.loadUrl(pageUrl);
        
        // The dialog opens after loading has started and is closed in onPageFinished.
        final ProgressDialogExtended progressDialog = new ProgressDialogExtended(this);
        progressDialog.setMessage(getString(R.string.progress_dialog_connection_msg));
        progressDialog.setTitle(getString(R.string.progress_dialog_connection_title));
        progressDialog.show();
        webview.setWebViewClient(new WebViewClient() {
        	  @Override
        	  public void onPageStarted(WebView view, String url, Bitmap favicon) {
        		  super.onPageStarted(view, url, favicon);
        	  }
        	  @Override
        	  public void onPageFinished(WebView view, String url) {
        		  super.onPageFinished(view, url);
        		  // This runs for every finished page. Loading is stopped after each one.
        		  progressDialog.cancel();
        		  webview.stopLoading();
        	  }
        	});
	}
	
	// Returns the own SIP phone number, falling back to the SIP user name
	private String getPhoneNumber() {
		// If both the attribute and the SIP parameters are missing, the localized unknown text is
		// used. That text is then appended to the URL.
		String phoneNumber = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.CMS_SIP_PHONE_NUMBER);
		if (phoneNumber == null || phoneNumber.equals("") )
		{
			SipParams sipParams = LoginManager.getSipParams();
			if ( sipParams != null) {
				phoneNumber = sipParams.getSipUserName();
			}
			else phoneNumber = AndroidAdapter.getContext().getString(R.string.upc_unknown);
		}
		 return phoneNumber;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back closes the page, and the key is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
