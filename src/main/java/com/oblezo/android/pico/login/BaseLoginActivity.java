package com.oblezo.android.pico.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlator.android.downloadutilities.IDownloadProgressListener;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.ui.ProgressDialogExtended;
import com.oblezo.mvutil.Log;

/**
 * Base for login screens. It offers a percentage download dialog and startTC, which fills the
 * screen with either a web page or a text message plus up to three buttons.
 */
public class BaseLoginActivity extends BaseToolbarActivity   {

	public interface RedirectAction
	{
		public boolean onRedirect(String url);
	}
	
	private static final String TAG = "BaseLoginActivity";
	/**
	 * Shared by all instances, so it holds whatever the latest onCreate or onDestroy of any
	 * instance set.
	 */
	private static boolean alive = false;
	
	public ProgressDialog downloadProgressDialog;
	
	public IDownloadProgressListener iDownloadProgressListener = new IDownloadProgressListener() {
		
		@Override
		public void updateDownloadProgressTitle(String downloadProgressTitle) {
			
		}
		
		@Override
		public void updateDownloadProgressMessage(String downloadProgressMessage) {
			
		}
		
		@Override
		public void updateDownloadProgress(int progress) {
			// Uses the dialog from the latest showDownloadDialog call; progress is on the 0 to 100
			// scale set there.
			downloadProgressDialog.setProgress(progress);
		}
	};
	
	/**
	 * Each call builds a new dialog and replaces the field. If building fails, the error is only
	 * logged and the field keeps its previous value.
	 */
	public void showDownloadDialog(Activity activity)
	{
		try{
			downloadProgressDialog = new ProgressDialog(activity);
			
			downloadProgressDialog.setMessage(getString(R.string.voca_download_files_message));
			downloadProgressDialog.setIndeterminate(false);
			// Callers report percentages, so 50 fills half the bar.
			downloadProgressDialog.setMax(100);
			downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			downloadProgressDialog.setCancelable(true);
			downloadProgressDialog.show();
		}catch(Throwable t)
		{
			Log.d(TAG, "showDownloadDialog error", t);
		}
	}
	
	public void hideDownloadDialog()
	{
		downloadProgressDialog.dismiss();
	}
	
	/**
	 * Set once a page has finished loading and not reset afterwards. Later progress dialogs in
	 * this instance then skip cancleDialog when cancelled.
	 */
	boolean webpageConnected = false;
	/**
	 * Shows a dialog-like screen with either a web page or a text message and up to three buttons.
	 * 
	 * @param dialogTitle title to show; the title bar is hidden when null
	 * @param url URL to load in the web view, or the text to show when no web page is shown
	 * @param button1Text text of the first button; the button is hidden when null or empty
	 * @param button1ClickListener first button clickListener
	 * @param button2Text text of the second button; the button is hidden when null or empty
	 * @param button2ClickListener second button clickListener
	 * @param button3Text text of the third button; the button is hidden when null or empty
	 * @param button3ClickListener third button clickListener
	 * @param cancleDialog called when the progress dialog is canceled before the page finished loading
	 * @param showWebPage whether to load the URL in the web view
	 * @param redirectAction called on page start and URL loading; may be null
	 * @param enableWebSettings whether to enable JavaScript, storage and file access in the web view
	 */
	public void startTC(String dialogTitle, String url ,
			String button1Text,View.OnClickListener button1ClickListener ,
			String button2Text, View.OnClickListener button2ClickListener ,
			String button3Text, View.OnClickListener button3ClickListener ,
			final CancleProgressDialog cancleDialog, boolean showWebPage, final RedirectAction  redirectAction, boolean enableWebSettings) {
		// The whole layout is replaced on every call, so all views found below belong to this
		// call.
		setContentView(R.layout.upcwebdialog);
		
		if (dialogTitle == null){
			View layoutTitle = this.findViewById(R.id.linearLayout_title);
			layoutTitle.setVisibility(View.GONE);		
		}
		this.setTitle(dialogTitle);
		TextView title = (TextView) this.findViewById(R.id.upcdialog_title);
		final WebView webView = (WebView)this.findViewById(R.id.upcdialog_webView);
		if (enableWebSettings){
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDomStorageEnabled(true);
			webView.getSettings().setSaveFormData(true);
			webView.getSettings().setAllowContentAccess(true);
			webView.getSettings().setAllowFileAccess(true);
			// File access stays on, but pages loaded from file URLs cannot read other files or
			// other origins.
			webView.getSettings().setAllowFileAccessFromFileURLs(false);
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			webView.getSettings().setSupportZoom(true);
			webView.setClickable(true);
			webView.setWebChromeClient(new WebChromeClient());
		}
		webView.requestFocus(View.FOCUS_DOWN);
	
		TextView messageTextView = (TextView)this.findViewById(R.id.upcdialog_message);

		Log.d(TAG," show url: " + url);
		if(showWebPage){
			webView.loadUrl(url);
			final ProgressDialogExtended pd = new ProgressDialogExtended(this);						
			pd.setMessage(this.getString(R.string.progress_dialog_connection_msg));
			pd.setTitle(this.getString(R.string.progress_dialog_connection_title));
	
			pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Back closes the dialog and the activity. cancel() also fires the cancel
					// listener, so cancleDialog runs if no page has finished yet.
					if (keyCode == KeyEvent.KEYCODE_BACK){
						pd.cancel();
						BaseLoginActivity.this.finish();
						return true;
					}
					return false;
				}
			});
	
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// cancleDialog must not be null when a web page is shown and the dialog can be
					// cancelled before loading ends.
					if (!webpageConnected){
						cancleDialog.onCancle();
					}
				}
			});
			pd.show();
	
	
			webView.setWebViewClient(new WebViewClient() {
		    	
		    	@Override
		    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    			Log.d(TAG,"onPageStarted, url: " + url);

	    			// The return value is ignored here; only shouldOverrideUrlLoading acts on it.
	    			if (redirectAction != null)
	    				redirectAction.onRedirect(url);

	    			super.onPageStarted(view, url, favicon);
		    	}
		    	@Override
		    	public void onPageFinished(WebView view, java.lang.String url) {
		    		super.onPageFinished(view, url);
		    		Log.d(TAG,"onPageFinished, url: " + url);

		    		// Set before pd.cancel() so the cancel listener sees the page as loaded and
		    		// does not call cancleDialog.
		    		webpageConnected  = true;
		    		pd.cancel();
		    		if(isRTLProblematicDevice()){
		    			Dialog dialog=new AlertDialog.Builder(BaseLoginActivity.this).create();
		    			dialog.show();	dialog.dismiss();
		    			webView.requestFocus();
		    		}
	    		}
		    	
		    	@Override
		    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    		Log.d(TAG,"shouldOverrideUrlLoading, url: " + url);
					
					// Returning true stops the web view from loading the URL, leaving it to
					// redirectAction.
					if (redirectAction != null && redirectAction.onRedirect(url))
						return true;

					else 
						return super.shouldOverrideUrlLoading(view, url);
		    	}
			});
			webView.setVisibility(View.VISIBLE);
			messageTextView.setVisibility(View.GONE);
		}
		else{
			// In text mode the url argument carries the message text.
			messageTextView.setText(url);
			messageTextView.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
		}
		
		

		title.setText(dialogTitle);

		Button upcdialog_btn1 = (Button)this.findViewById(R.id.upcdialog_btn1);
		if (button1Text!=null && !button1Text.equals("")){
			upcdialog_btn1.setText(button1Text);
			if ( button1ClickListener!=null){
				upcdialog_btn1.setOnClickListener(button1ClickListener);
			}
		}
		else{
			upcdialog_btn1.setVisibility(View.GONE);  	
		}

		Button upcdialog_btn2 = (Button)this.findViewById(R.id.upcdialog_btn2);
		if (button2Text!=null && !button2Text.equals("")){
			upcdialog_btn2.setText(button2Text);
			if ( button2ClickListener!=null){
				upcdialog_btn2.setOnClickListener(button2ClickListener);
			}
		}
		else{
			upcdialog_btn2.setVisibility(View.GONE);  	
		}

		Button upcdialog_btn3 = (Button)this.findViewById(R.id.upcdialog_btn3);
		if (button3Text!=null && !button3Text.equals("")){
			upcdialog_btn3.setText(button3Text);

			if ( button3ClickListener!=null){
				upcdialog_btn3.setOnClickListener(button3ClickListener);
			}
		}
		else{
			upcdialog_btn3.setVisibility(View.GONE);
		}
		LinearLayout upcdialog_btn_separator = (LinearLayout)this.findViewById(R.id.upcdialog_btn_separator);
		// Checks null only, so an empty button1Text or button2Text hides that button but still
		// shows the separator.
		if (button1Text!=null && button2Text!=null){
			upcdialog_btn_separator.setVisibility(View.VISIBLE);
		}
		else{
			upcdialog_btn_separator.setVisibility(View.GONE);
		}
		// setMargins takes pixels, not dp, so the visual width of this change depends on screen
		// density.
		if (button1Text==null && button3Text==null){ //only one button android button layout--->no look good. change margins
			LinearLayout buttnLayout = (LinearLayout)this.findViewById(R.id.button_layout);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) buttnLayout.getLayoutParams();
			params.setMargins(150, 5, 150, 10);
			buttnLayout.setLayoutParams(params);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		alive = true;
		Log.d(TAG, "login activity onCreate");		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		alive = false;
		Log.d(TAG,"login activity onDestroy");	
		super.onDestroy();
	}
	
	/**
	 * Reports the shared flag; it covers no particular instance.
	 */
	public static boolean isAlive()
	{
		return alive;
	}

	public interface CancleProgressDialog {
		public void onCancle();
	}
}
