/*
 * Shows a web page in a WebView, picked by an EmbeddedType name passed in the intent extra.
 * onCreate sets up the WebView, parses the extra and maps each constant to a URL, mostly from
 * string resources. For PAYMENT_SETTINGS the URL is built on a background thread: it POSTs for a
 * key, derives a token from it and loads the result back on the UI thread. A missing or unknown
 * extra finishes the activity, and the parsed type is kept so onKeyDown can redirect the back key
 * for two types.
 */
package com.oblezo.android.pico.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.distribution.GetSocialManager;
import com.oblezo.mvutil.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class UPCEmbeddedBrowserActivity extends BaseToolbarActivity {
	
	/**
	 * The extra must hold the exact name of an EmbeddedType constant, such as "FULLTC", because
	 * onCreate parses it with valueOf.
	 */
	public static final String EMBEDDED_TYPE = "Embedded-Type";
	
	private static final String ENCODING = "UTF-8";
	/**
	 * Matches every character that is not a letter, digit, dot or underscore, so a response like
	 * {"k":"a_1"} is cut down to ka_1.
	 */
	private static final String REGEX = "[^0-9a-zA-Z._]";
	private static final String METHOD = "POST";
	/**
	 * USERID begins with '?', so it must follow the base URL directly, and the '&' fragments must
	 * come after it.
	 */
	private static final String USERID = "?userid=";
	private static final String DEVICE_TYPE = "&devicetype=";
	private static final String TOKEN = "&token=";

	public enum EmbeddedType { 
		HELP_EXCEED_SIP_CLIENTS, 
		HELP_NON_SIP_MIGRATIONS, 
		HELP_SETTINGS, 
		PAYMENT_SETTINGS, 
		HELP_UNSUPPORTED_VERSION, 
		HELP_CONNECTION_ERROR, 
		HELP_RESET_ERROR, 
		HELP_DEACTIVATE_SERVICE_ERROR, 
		HELP_DELETE_DEVICE_ERROR, 
		HELP_SIPALG_ERROR, 
		FULLTC, 
		CONTACT_FORM,
		DELETE_DEVICE,
		SERVICE_DEACTIVATE,
    RINGLEADER_CREATE_ACCOUNT,
    RINGLEADER_FORGOT_PASSWORD,
    RINGLEADER_PORTAL,
    GET_SOCIAL_ACCOUNT,
    GET_SOCIAL_CHAT_WITH_SUPPORT
    }; 
	private static final String TAG = "EmbeddedBrowser"; // NON-NLS-1$
	
	/**
	 * Set only when the extra parses. If parsing fails it stays null, so onKeyDown falls through
	 * to the default handling.
	 */
	private EmbeddedType type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upclogin_embedded_browser);
		
		// Declared final so the runnable in the payment branch can load the URL into it later.
		final WebView webView = (WebView) findViewById(R.id.webView1);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		// Navigation stays inside this WebView; the start and finish callbacks only log the URL.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(TAG, "shouldOverrideUrlLoading " + url); //$NON-NLS-1$
				view.loadUrl(url);
				
				return false;
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d(TAG, "onPageStarted " + url); //$NON-NLS-1$
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d(TAG, "onPageFinished " + url); //$NON-NLS-1$
			}
			
		});
		
		String typeString = getIntent().getStringExtra(EMBEDDED_TYPE);
		try {
			// valueOf throws on a null or unmatched name, and the catch below then finishes the
			// activity.
			type = EmbeddedType.valueOf(typeString);
			switch (type) { 
			case FULLTC: 
				webView.loadUrl(getString(R.string.url_fulltc));
				break;
			case CONTACT_FORM:
				webView.loadUrl(getString(R.string.url_contact_form));
				break;
			case HELP_EXCEED_SIP_CLIENTS: 
				webView.loadUrl(getString(R.string.url_help_exceed_sip_clients));
				break;
			case HELP_NON_SIP_MIGRATIONS: 
				webView.loadUrl(getString(R.string.url_help_non_sip_migration));
				break;
			case HELP_SETTINGS:
				webView.loadUrl(getString(R.string.url_help_settings));
				break;
			case PAYMENT_SETTINGS:
				// load the novocom blance page; its key is asked for off the main thread
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Network I/O is not allowed on Android's main thread. On failure this
						// returns "", and that empty string is still passed to loadUrl.
						final String url = createNovocomPayment();
						// WebView calls must run on the UI thread, so the finished URL is posted
						// back there.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								webView.loadUrl(url);
							}
						});
					}
				}).start();
				break;
			case HELP_UNSUPPORTED_VERSION: 
				webView.loadUrl(getString(R.string.url_help_unsupported_version));
				break;
			case HELP_CONNECTION_ERROR: 
				webView.loadUrl(getString(R.string.url_help_connection_error));
				break;
			case HELP_SIPALG_ERROR: 
				webView.loadUrl(getString(R.string.url_sipalg_connection_error));
				break;
			case DELETE_DEVICE:
				webView.loadUrl(getString(R.string.url_help_delete_device));
				break;
			case SERVICE_DEACTIVATE: 
				webView.loadUrl(getString(R.string.url_help_deactivate_service));
				break;
			case HELP_RESET_ERROR:
				webView.loadUrl(getString(R.string.url_help_reset));
				break;
			case HELP_DEACTIVATE_SERVICE_ERROR:
				webView.loadUrl(getString(R.string.url_help_deactivate_service));
				break;
			case HELP_DELETE_DEVICE_ERROR:
				webView.loadUrl(getString(R.string.url_help_delete_device));
				break;
      case RINGLEADER_CREATE_ACCOUNT:
        webView.loadUrl(GetSocialManager.getCreateAccountLink());
        break;
      case RINGLEADER_FORGOT_PASSWORD:
        webView.loadUrl(getString(R.string.ringleader_forgot_password_url));
        break;
      case RINGLEADER_PORTAL:
        webView.loadUrl(getString(R.string.ringleader_portal_url));
        break;
      case GET_SOCIAL_ACCOUNT:
        webView.loadUrl(getString(R.string.settings_get_social_account_url));
        break;
      case GET_SOCIAL_CHAT_WITH_SUPPORT:
        webView.loadUrl(getString(R.string.settings_chat_with_suport_url));
        break;
      default:
				break;
			} 
		} catch (Exception e) { 
			// Logs the raw extra, which may be null, before closing the activity.
			Log.d(TAG, "Could not get type from extra: " + getIntent().getStringExtra(EMBEDDED_TYPE));
			finish();
		}
	}
	/**
	 * Builds the balance URL. It POSTs userid and devicetype, both appended without encoding, to
	 * the key URL, reads and filters the key, then adds a token made from the user id, password
	 * and key.
	 */
	private String createNovocomPayment() {
	  
	  String url = "";
	  String username = LoginManager.getSipParams().getSipUserId();
	  String password = LoginManager.getSipParams().getSipUserPassword();
	  String devicetype = getString(R.string.novocom_device_type);
	  try {
      URL authKeyUrl = new URL(getString(R.string.novocom_authKey_url) + USERID + username + DEVICE_TYPE + devicetype);
      HttpURLConnection urlConnection = (HttpURLConnection) authKeyUrl.openConnection();
      urlConnection.setRequestMethod(METHOD);
      urlConnection.connect();
      // getInputStream throws for HTTP error codes, so the IOException catch also covers a failed
      // request.
      String key = readStream(urlConnection.getInputStream()).replaceAll(REGEX, "");
      urlConnection.disconnect();
      String enc = username + password + key;
      
      // Base64.DEFAULT adds line breaks, including one at the end. URLEncoder turns it into %0A,
      // and '+', '/' and '=' into %2B, %2F and %3D.
      String token = Base64.encodeToString(enc.getBytes(ENCODING), Base64.DEFAULT);
      url = getString(R.string.novocom_blance_url) + USERID + username + TOKEN + URLEncoder.encode(token, ENCODING);
    } catch (IOException e) {
      // MalformedURLException and UnsupportedEncodingException are IOExceptions too, so any
      // failure leaves url as "".
      e.printStackTrace();
    }
    return url;
	}
	
	/**
	 * Joins lines with no separator, because readLine drops line endings. The reader uses the
	 * platform default charset.
	 */
	private String readStream(InputStream is) {
	  StringBuffer sb = new StringBuffer();
	  BufferedReader r = null;
	  try {
	  r = new BufferedReader(new InputStreamReader(is));
	    String line;
	    while ((line = r.readLine()) != null) {
	      sb.append(line);
	    }
	  } catch (IOException e) {
	    // return whatever was read so far
	  } finally {
	    if (r != null) {
	      try {
          r.close();
        } catch (IOException e) {
          // ignored
        }
	    }
	  }
	  // May be partial or empty if reading failed part way.
	  return sb.toString();
	}

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if(keyCode == KeyEvent.KEYCODE_BACK){
      // After the device-deletion page, back opens the dialog with DEVICE_DELETED instead of
      // returning to the previous screen.
      if(type == EmbeddedType.DELETE_DEVICE) {
          startActivity(new Intent(this, UPCDialogActivity.class)
              .putExtra("LOGIN_RESULT", UPCLoginActivity.LoginResult.DEVICE_DELETED));
          finish();
          return true;
      } else if(type == EmbeddedType.SERVICE_DEACTIVATE) {

          // Same redirect for the deactivation page, with the SERVICE_DEACTIVATED result.
          startActivity(new Intent(this, UPCDialogActivity.class)
              .putExtra("LOGIN_RESULT", UPCLoginActivity.LoginResult.SERVICE_DEACTIVATED));
          finish();
          return true;
      }
    }

    // Other keys, and back for every other type, get the default behaviour.
    return super.onKeyDown(keyCode, event);
  }

}
