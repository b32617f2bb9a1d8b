/*
 * Runs an OAuth-style login inside a WebView. It builds an authorize URL from the static parameter
 * maps, loads it, and watches every navigation in shouldOverrideUrlLoading. A hit on the authorize
 * redirect yields a "code" parameter, which is added to the access parameters; the access URL is
 * then built and loaded. A hit on the access redirect yields "access_token", which is stored
 * through Prefs before success is reported to GVTLoginHandler's phone listener and the activity
 * finishes. gvtPortalUrl holds the URL the activity itself last loaded, so only that page
 * dismisses the progress dialog and makes the WebView visible; the dialog is shown and hidden
 * through posts to a Handler, under a shared lock.
 */
package com.oblezo.android.pico.genericlogin.gvt;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.preferences.Prefs;

import java.util.HashMap;
import java.util.Map;

public class GVTPortalActivity extends BaseToolbarActivity {
	
	private static final String TAG = "GVTPortalActivity";
	
	/**
	 * This and the other resource-backed constants are read once, when the class is initialized,
	 * through AndroidAdapter.getContext(), so that context must be ready before the class is first
	 * used.
	 */
	public static final String GVT_PORTAL_URL = AndroidAdapter.getContext().getString(R.string.gvt_portal_url);
	
	public static final String GVT_PORTAL_AUTHORIZE = "authorize";
	public static final String REDIRECT_URL_AUTHORIZE_VALUE = AndroidAdapter.getContext().getString(R.string.gvt_redirect_authorize_url);
	
	public static final String GVT_PORTAL_ACCESS = "access";
	public static final String REDIRECT_URL_ACCESS_VALUE = AndroidAdapter.getContext().getString(R.string.gvt_redirect_access_url);
	
	public static final String RESPONSE_TYPE_KEY = "response_type";
	public static final String RESPONSE_TYPE_VALUE = "code";
	
	public static final String CLIENT_ID_KEY = "client_id";
	public static final String CLIENT_ID_VALUE = AndroidAdapter.getContext().getString(R.string.gvt_client_id);
	
	public static final String REDIRECT_URL_KEY = "redirect_uri";

	public static final String GRANT_TYPE_KEY = "grant_type";
	public static final String GRANT_TYPE_VALUE = "code";
	
	public static final String ACCESS_CODE_KEY = "code";
	public static final String CODE_VALUE = "code";
	
	public static final String ACCESS_TOKEN = "access_token";
	
	public static HashMap<String, String> GVT_PORTAL_AUTHORIZE_PARAMETERS = new HashMap<>();
	public static HashMap<String, String> GVT_PORTAL_ACCESS_PARAMETERS = new HashMap<>();
	
	
	/**
	 * The URL this activity last loaded on purpose (authorize first, then access); onPageFinished
	 * compares against it.
	 */
	private String gvtPortalUrl = null;
	
	static {
		GVT_PORTAL_AUTHORIZE_PARAMETERS.put(RESPONSE_TYPE_KEY, RESPONSE_TYPE_VALUE);
		GVT_PORTAL_AUTHORIZE_PARAMETERS.put(CLIENT_ID_KEY, CLIENT_ID_VALUE);
		GVT_PORTAL_AUTHORIZE_PARAMETERS.put(REDIRECT_URL_KEY, REDIRECT_URL_AUTHORIZE_VALUE);
		
		GVT_PORTAL_ACCESS_PARAMETERS.put(GRANT_TYPE_KEY, GRANT_TYPE_VALUE);
		GVT_PORTAL_ACCESS_PARAMETERS.put(REDIRECT_URL_KEY, REDIRECT_URL_ACCESS_VALUE);
	}

	private WebView portalWebView;
	private ProgressDialog progressDialog;
	private Handler handler;
	/**
	 * Guards progressDialog inside the runnables that showDialog and stopDialog post to the
	 * handler.
	 */
	private volatile Object lock = new Object();
	/**
	 * Static, so once an authorization code has been intercepted the flag stays true for the rest
	 * of the process.
	 */
	private static boolean finishedLogin = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gvt_portal);
		initPortal();
	}

	/**
	 * Does nothing until initPortal has created the handler. Any existing dialog is dismissed
	 * first, so at most one is on screen; exceptions from show are caught and printed.
	 */
	protected void showDialog() {
		if (handler != null) handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					if (progressDialog != null) {
						android.util.Log.d(TAG, "progressDialog dismissing dialog before show");
						progressDialog.dismiss();
					}
					android.util.Log.d(TAG, "showing dialog");
					try {
						progressDialog = ProgressDialog.show(GVTPortalActivity.this, "", "Loading...");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * The field keeps pointing at the dismissed dialog; the next showDialog dismisses it again
	 * before replacing it. Exceptions from dismiss are swallowed.
	 */
	protected void stopDialog() {
		if (handler != null) handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					if (progressDialog != null) {
						android.util.Log.d(TAG, "dismissing dialog");
						try {
							progressDialog.dismiss();
						} catch (Exception e) {}
					}
				}
			}
		});
	}
	
	/**
	 * The match test ignores case, but split treats the redirect value as a regular expression and
	 * matches case-sensitively, so a URL containing it only in another case gives one part and
	 * throws. Anything before the redirect is dropped, and the remainder goes to parseUrl with the
	 * redirect value as its prefix.
	 */
	protected OAuthUrl containsAccessToken(String url) throws UrlParseException {
		if (url.toLowerCase().contains(REDIRECT_URL_ACCESS_VALUE.toLowerCase())) {
			String[] urlParts = url.split(REDIRECT_URL_ACCESS_VALUE);
			if (urlParts.length < 2) throw new UrlParseException();
			return parseUrl(REDIRECT_URL_ACCESS_VALUE + urlParts[1]);
		} else {
			return null;
		}

	}
	
	/**
	 * Returns null when the URL does not contain the authorize redirect (case-insensitively);
	 * otherwise the whole URL is parsed and its parameters carry the code.
	 */
	protected OAuthUrl containsCode(String url) throws UrlParseException {
		if (url.toLowerCase().contains(REDIRECT_URL_AUTHORIZE_VALUE.toLowerCase())) {
			return parseUrl(url);
		} else {
			return null;
		}
	}
	
	/**
	 * The order matters: the handler must exist before showDialog posts to it, the client must be
	 * installed before the first load, and gvtPortalUrl is set before loading so onPageFinished
	 * can recognize the authorize page.
	 */
	private void initPortal() {
		handler = new Handler();
		portalWebView = (WebView) findViewById(R.id.gvt_portal_webview);
		portalWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				android.util.Log.d(TAG, "onLoadResource");
				super.onLoadResource(view, url);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				android.util.Log.d(TAG, "onPageStarted");
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				android.util.Log.d(TAG, "onReceivedError: " + errorCode + " description: " + description);
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Hides the spinner so it does not stay up after a failed load.
				stopDialog();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Only the page this activity requested dismisses the dialog and reveals the
				// WebView; pages reached through redirects or links leave both as they are.
				if (url.equals(gvtPortalUrl)) {
					stopDialog();
					portalWebView.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				android.util.Log.d(TAG, "onReceivedHttpAuthRequest: " + host);
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
			}
			
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				android.util.Log.d(TAG, "onReceivedSslError: " + error);
				// The default WebViewClient implementation cancels the load on an SSL error; the
				// dialog is then hidden.
				super.onReceivedSslError(view, handler, error);
				stopDialog();
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				android.util.Log.d(TAG, "shouldOverrideUrlLoading");
				OAuthUrl oauth = null;
				try {
					oauth = containsCode(url);
				} catch (UrlParseException e) {
					android.util.Log.d(TAG, "url parse exception");
				}
				if (oauth != null) {
					finishedLogin = true;
					// found code, building new url
					OAuthUrl oAuthUrl = new OAuthUrl();
					// For example, with code "abc" the access map holds grant_type, redirect_uri
					// and code=abc, and buildUrl joins them in HashMap order after GVT_PORTAL_URL
					// + "/access?".
					GVT_PORTAL_ACCESS_PARAMETERS.put(ACCESS_CODE_KEY, oauth.parameters.get("code"));
					oAuthUrl.url = GVT_PORTAL_URL;
					oAuthUrl.request = GVT_PORTAL_ACCESS;
					oAuthUrl.parameters = GVT_PORTAL_ACCESS_PARAMETERS;
					
					// Stored so that onPageFinished treats the access page as the target and hides
					// the dialog when it loads.
					gvtPortalUrl = buildUrl(oAuthUrl);
					
					view.loadUrl(gvtPortalUrl);

					return true;
				}
				
				try {
					oauth = containsAccessToken(url);
				} catch (UrlParseException e) {
					android.util.Log.d(TAG, "url parse exception");
				}
				if (oauth != null) {
					String accessToken = oauth.parameters.get(ACCESS_TOKEN);
					android.util.Log.d(TAG, "access token received: " + (accessToken != null && !accessToken.equals("")));
					// A missing or empty token is only logged; the navigation continues either
					// way, because both paths below return false.
					if (accessToken != null && !accessToken.equals(""))  {
						Prefs.setAccessToken(accessToken);
						// Reports success with 0 as its second argument, then finish() closes the
						// portal.
						GVTLoginHandler.getInstance().getPhoneListener().onGetPortalWebpageResult(GVTLoginGuiListener.ResultState.SUCCESS, 0);
						finish();
					}
				} else {
					return false;
				}
				
				return false;
			}
		});
		
		showDialog();
		OAuthUrl oAuthUrl = new OAuthUrl();
		oAuthUrl.url = GVT_PORTAL_URL;
		oAuthUrl.request = GVT_PORTAL_AUTHORIZE;
		oAuthUrl.parameters = GVT_PORTAL_AUTHORIZE_PARAMETERS;
		
		String url = buildUrl(oAuthUrl);
		gvtPortalUrl = url;
		portalWebView.getSettings().setJavaScriptEnabled(true);
		portalWebView.loadUrl(url.toString());
	}
	
	public String retrieveCodeFromUrl(String url) {
		return null;
	}
	
	/**
	 * Holds the parts that parseUrl splits out and buildUrl joins: base URL (scheme and host), one
	 * request path segment, and query parameters. toString iterates the parameters, so they must
	 * not be null.
	 */
	public class OAuthUrl {
		public String url;
		public String request;
		public HashMap<String,String> parameters;
		
		@Override
		public String toString() {
			String result = "OAuthUrl:";
			result += "url=" + url + ";";
			result += "request=" + request + ";";
			
			for (Map.Entry<String,String> entry : parameters.entrySet()) {
				result += entry.getKey() + "=" + entry.getValue() + ";";
			}
			
			return result;
		}
	}
	
	protected OAuthUrl parseUrl(String url) throws UrlParseException {
		OAuthUrl oAuthUrl = new OAuthUrl();
		String postHttp = "";
		int offset = 0;
		if (url.startsWith("http://")) {
			postHttp = url.replace("http://", "");
			offset += 7;
		}
		else if (url.startsWith("https://")) {
			postHttp = url.replace("https://", "");
			offset += 8;
		}
		
		offset += postHttp.indexOf("/");
		oAuthUrl.url = url.substring(0, offset);
		// Despite its name, this holds the index of "?"; a URL without a query throws.
		int nextSlash = url.indexOf("?");
		if (nextSlash < 0) throw new UrlParseException();
		
		oAuthUrl.request = url.substring(offset + 1, nextSlash);
		
		
		String parametersUrl = url.substring(nextSlash + 1, url.length());
		String[] values = parametersUrl.split("&");
		if (values == null) throw new UrlParseException();
		
		HashMap<String,String> parameters = new HashMap<>();
		for (int i=0; i<values.length; i++) {
			// Each pair needs a non-empty value: "a=" splits to one element and throws, "a=b=c"
			// keeps only "b", a repeated key keeps its last value, and nothing is URL-decoded.
			String[] tmp = values[i].split("=");
			if (tmp == null || tmp.length < 2) throw new UrlParseException();
			parameters.put(tmp[0], tmp[1]);
		}
		
		oAuthUrl.parameters = parameters;
		
		android.util.Log.d(TAG, "parsed url request = " + oAuthUrl.request);
		return oAuthUrl;
	}
	
	/**
	 * Produces url + "/" + request + "?" + key=value pairs joined by "&", in HashMap iteration
	 * order and without encoding. Returns null when there are no parameters.
	 */
	public String buildUrl(OAuthUrl oAuthUrl) {
		String url = oAuthUrl.url;
		String request = oAuthUrl.request;
		HashMap<String,String> parameters = oAuthUrl.parameters;
		
		StringBuilder sb = new StringBuilder(url);
		sb.append("/");
		sb.append(request);
		sb.append("?");
		
		if (parameters == null || parameters.isEmpty()) return null;
		
		for (Map.Entry<String,String> entry : parameters.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			sb.append(key);
			sb.append("=");
			sb.append(value);
			sb.append("&");
		}
		// Removes the "&" left after the last pair.
		sb.deleteCharAt(sb.length()-1);
		return sb.toString();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back does not return to a previous page: the phone listener is told the activity is
		// closing, and LogoutManager.closeApplication(true) is called.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			GVTLoginHandler.getInstance().getPhoneListener().onCloseActivity();
			LogoutManager.closeApplication(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
