/*
 * Shows a web page named by the "url" and "title" intent extras in a WebView on the settings tab.
 * The user agent is extended by StringUtil.getUAString, and the account info page alone also gets
 * an Authorization header from Api. The inner client blocks the back button while a page loads,
 * restores it and takes the page title when done, and swaps in a bundled error page on errors.
 * Back navigation walks the WebView history before leaving.
 */
package jp.elrovo.movieplayer.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.util.Api;
import jp.elrovo.movieplayer.util.AppInfo;
import jp.elrovo.movieplayer.util.StringUtil;

import timber.log.Timber;

public class OptionBrowserActivity extends BaseControlActivity
{
	/**
	 * onCreate highlights whichever tab this holds.
	 */
	protected int tabId = R.id.tab_setting;

	protected WebView webView;
	protected WebViewClient webViewClient = new MyWebViewClient();

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		checkNetwork();
		initView();
		setCurrentTab(tabId);
		String strUrl = "";

		// Only the first title; onPageFinished replaces it with each loaded page's title.
		setTitleText(getIntent().getStringExtra("title"));
		setVisibleBackBtn(true);

		// strUrl stays empty unless the extra is present; finish() only schedules closing, so the
		// rest of onCreate still runs.
		if (getIntent() != null)
		{
			if (getIntent().getStringExtra("url") != null)
			{
				strUrl = getIntent().getStringExtra("url");
				Timber.v("CreateWebView url:" + strUrl);
			}
			else
			{
				finish();
			}
		}
		else
		{
			finish();
		}

		LinearLayout layout = (LinearLayout) findViewById(R.id.main_contents);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.view_web, null);
		layout.removeAllViews();
		layout.addView(view);

		webView = (WebView) view.findViewById(R.id.webView);
		webView.setWebViewClient(webViewClient);
		// The same modified agent string is also sent as an explicit User-Agent header below.
		String userAgent = webView.getSettings().getUserAgentString();
		userAgent = StringUtil.getUAString(getString(R.string.ua_api_name), userAgent);
		webView.getSettings().setUserAgentString(userAgent);

		WebSettings websettings = webView.getSettings();
		websettings.setBuiltInZoomControls(true);
		websettings.setLoadWithOverviewMode(true);
		websettings.setJavaScriptEnabled(true);
		websettings.setUseWideViewPort(true);
		websettings.setPluginState(WebSettings.PluginState.ON);

		AppInfo app = (AppInfo) getApplicationContext();
		Api api = Api.getInstance(getApplicationContext());

		// Only an exact match with the account info URL gets the Authorization header; other pages
		// load with no extra headers.
		if (strUrl.equals(app.getUrlAccountInfo()))
		{
			Map<String, String> map = new HashMap<String, String>();
			map.put("User-Agent", userAgent);
			map.put("Authorization", api.getAuthorization());

			webView.loadUrl(strUrl, map);
		}
		else
		{
			webView.loadUrl(strUrl);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		try
		{
			// WebView.onResume and onPause are called by reflection; any failure, such as a
			// missing method, is logged and ignored.
			Class.forName("android.webkit.WebView").getMethod("onResume").invoke(webView);
		}
		catch (Exception e)
		{
			Timber.e(e.getMessage(), e);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		try
		{
			Class.forName("android.webkit.WebView").getMethod("onPause").invoke(webView);
		}
		catch (Exception e)
		{
			Timber.e(e.getMessage(), e);
		}
	}

	/**
	 * The on-screen back button steps through page history, then closes this screen; hardware back
	 * below ends with the app finish dialog instead.
	 */
	public void onClickedBackBtn(View v)
	{
		if (webView.canGoBack())
		{
			webView.goBack();
		}
		else
		{
			finish();
		}
	}

	@Override
	public void onBackPressed()
	{
		if (webView.canGoBack())
		{
			webView.goBack();
		}
		else
		{
			showAppFinishDialog();
		}
	}

	public final class MyWebViewClient extends WebViewClient
	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			Timber.d("onPageStarted");
			// Blocked while a page loads and unblocked again in onPageFinished.
			setClickBackBtn(false);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			Timber.d("onPageFinished");
			setClickBackBtn(true);
			setTitleText(view.getTitle());
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// WebViewClient error codes are negative constants, so this covers them and replaces
			// the failed content with the local error page.
			if (errorCode < 0)
			{
				webView.loadUrl("file:///android_asset/html/error.html");
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Returning false keeps every link inside this WebView rather than handing it to
			// another app.
			return false;
		}
	}
}
