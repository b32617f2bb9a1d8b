/*
 * Shows a web page inside a tab. onCreateView inflates the layout, enables JavaScript on the
 * embedded WebView and loads a URL built from a string resource with the customer id from Prefs
 * appended. The remaining BaseFragment callbacks do nothing.
 */
package com.oblezo.android.pico.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.material.tabs.TabLayout;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.preferences.Prefs;

public class WebViewFragment extends BaseFragment {

	public static int RESOURCE_ID = R.layout.activity_web_view;

	private WebView webView;

	private View fragmentWebview;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		fragmentWebview = inflater.inflate(RESOURCE_ID, null);

		super.onCreateView(inflater, container, savedInstanceState);

		webView = (WebView) fragmentWebview.findViewById(R.id.webView_intab);
		WebSettings webSettings = webView.getSettings();
		// Enabled before loadUrl, so the first page load already runs scripts.
		webSettings.setJavaScriptEnabled(true);
		// The customer id is concatenated directly after the resource text; no separator is added
		// here.
		this.webView.loadUrl(getString(R.string.bezeq_tab_link) + Prefs.getCustomerId());

		/*
		 * keeps links opening inside this WebView instead of an external browser
		 */
		webView.setWebViewClient(new WebViewClient());

		return fragmentWebview;
	};

	@Override
	public boolean onMyOptionsItemSelected(MenuItem item) {
		return false;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.oblezo.android.pico.fragments.BaseFragment#onBackground()
	 */
	@Override
	public void onBackground() {

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.oblezo.android.pico.fragments.BaseFragment#onForeground()
	 */
	@Override
	public void onForeground() {

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.oblezo.android.pico.fragments.BaseFragment#onKeyDown(int, android
	 * .view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public Menu onMyPrepareOptionsMenu(Menu menu) {
		return menu;
	}

	public static View getTabView(TabLayout tabLayout) {
		// Tab entry using the web page title string and the airplane tab icon.
		return getTabView(tabLayout, R.string.web_page_title, R.drawable.tab_icon_airplane_xml);
	}

}
