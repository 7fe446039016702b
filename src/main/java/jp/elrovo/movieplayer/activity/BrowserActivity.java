/*
 * Shows a web page whose URL comes from the launching intent's "url" extra, inside a
 * VideoEnabledWebView that can take embedded video fullscreen. onCreate checks the network,
 * inflates the web view into the content area and turns on zoom, JavaScript and wide viewport. It
 * then attaches a chrome client that handles fullscreen toggling and a WebViewClient that drives
 * the progress bar, the title and the prev and forward buttons. A back press goes first to the
 * chrome client, then to the page history, and only then closes the screen.
 */
package jp.elrovo.movieplayer.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.util.AppInfo;
import jp.elrovo.movieplayer.util.ConnectNetwork;
import jp.elrovo.movieplayer.util.Utils;
import jp.elrovo.movieplayer.view.VideoEnabledWebChromeClient;
import jp.elrovo.movieplayer.view.VideoEnabledWebView;

import timber.log.Timber;

public class BrowserActivity extends BaseActivity {
  private ImageView btnHeaderBack;
  private ImageView btnPrev;
  private ImageView btnFwd;
  private ImageView btnReload;
  private TextView textHeaderTitle;
  private ProgressBar progressBar;
  private VideoEnabledWebView webView;
  private VideoEnabledWebChromeClient webChromeClient;
  private String url;
  private AppInfo appInfo;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Without an intent or a url extra, the activity is finished.
    if (getIntent() != null) {
      if (getIntent().getStringExtra("url") != null) {
        url = getIntent().getStringExtra("url");
      } else {
        finish();
      }
    } else {
      finish();
    }

    setContentView(R.layout.activity_browser);

    // Check network
    checkNetwork();

    appInfo = (AppInfo) getApplication();

    // Inflate web view
    LinearLayout contents = (LinearLayout) findViewById(R.id.browser_contents);
    LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // This local view shares its name with the field; below, this.webView names the field and the
    // bare name names the inflated layout.
    View webView = mInflater.inflate(R.layout.view_web, null);
    contents.removeAllViews();
    contents.addView(webView);

    // Header
    btnHeaderBack = (ImageView)findViewById(R.id.header_back);
    btnHeaderBack.setVisibility(View.VISIBLE);
    textHeaderTitle = (TextView)findViewById(R.id.header_title);
    textHeaderTitle.setVisibility(View.VISIBLE);

    // Footer
    btnPrev = (ImageView)findViewById(R.id.browser_prev_btn);
    btnFwd  = (ImageView)findViewById(R.id.browser_fwd_btn);
    btnReload = (ImageView)findViewById(R.id.browser_reload_btn);
    progressBar = (ProgressBar) findViewById(R.id.browser_loading);

    // Show web page
    this.webView = (VideoEnabledWebView)webView.findViewById(R.id.webView);
    this.webView.getSettings().setBuiltInZoomControls(true);

    WebSettings settings = this.webView.getSettings();
    settings.setBuiltInZoomControls(true);

    // ページを縮小サイズで表示
    settings.setLoadWithOverviewMode(true);

    // JavaScript を有効化する
    settings.setJavaScriptEnabled(true);

    // 画面より大きいコンテンツの場合に縮小して全体を表示します
    settings.setUseWideViewPort(true);

    // The chrome client switches between the page layout and main_fullscreen_content when video
    // goes fullscreen, using a separately inflated loading view.
    View nonVideoLayout = webView.findViewById(R.id.nonVideoLayout);
    ViewGroup videoLayout = (ViewGroup) findViewById(R.id.main_fullscreen_content);

    View loadingView = mInflater.inflate(R.layout.view_loading, null);
    webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, this.webView)
    {
      // Left empty, so progress updates from the chrome client do nothing; the WebViewClient below
      // drives the progress bar instead.
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
      }

    };

    // Listen to fullscreeen toggling
    webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback()
    {
      @Override
      public void toggledFullscreen(boolean fullscreen) {
        // Entering fullscreen frees the orientation, hides the status bar, keeps the screen on and
        // dims the system UI; leaving it locks portrait and clears those same flags.
        if(fullscreen)
        {
          //Activityの向きを指定なしに
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
          WindowManager.LayoutParams attrs = getWindow().getAttributes();
          attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
          attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
          getWindow().setAttributes(attrs);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            //noinspection all
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
          }
        }
        else
        {
          //Activityの向きを縦向きに
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
          WindowManager.LayoutParams attrs = getWindow().getAttributes();
          attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
          attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
          getWindow().setAttributes(attrs);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            //noinspection all
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
          }
        }
      }
    });
    this.webView.setWebChromeClient(webChromeClient);

    // ローカル以外のURLを開くときにアプリが画面遷移しないようにする
    this.webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load the link itself; the spinner and the disabled back
        // button stay until onPageFinished.
        showProgress(true);
        btnHeaderBack.setClickable(false);
        return false;
      }

      // ページ読み込み完了時
      @Override
      public void onPageFinished(WebView view, String url) {
        // Brings back reload and the header back button and takes the page title. Prev and forward
        // show only where history allows, and INVISIBLE keeps their footer slots.
        showProgress(false);
        btnHeaderBack.setClickable(true);

        textHeaderTitle.setText(view.getTitle());

        // Controle the buttons.
        if (view.canGoBack()) {
          btnPrev.setVisibility(View.VISIBLE);
        } else {
          btnPrev.setVisibility(View.INVISIBLE);
        }

        if (view.canGoForward()) {
          btnFwd.setVisibility(View.VISIBLE);
        } else {
          btnFwd.setVisibility(View.INVISIBLE);
        }
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // WebViewClient error codes are negative ERROR_ constants, so any of them replaces the
        // page with the bundled error page.
        if(errorCode < 0) {
          BrowserActivity.this.webView.loadUrl("file:///android_asset/html/error.html");
        }
      }

      });

    // Load url.
    this.webView.loadUrl(url);
  }

  @Override
  public void onBackPressed()
  {
    // Notify the VideoEnabledWebChromeClient, and handle it ourselves if it doesn't handle it
    if (!this.webChromeClient.onBackPressed())
    {
      // Reached only when the chrome client did not take the back press: step back in history, or
      // close the screen when there is none.
      if (webView.canGoBack()) {
        webView.goBack();
      } else {
        finish();
      }
    }
  }

  private void showProgress(boolean show) {
    if (show) {
      // Reload and the progress bar are never visible together.
      btnReload.setVisibility(View.GONE);
      progressBar.setVisibility(View.VISIBLE);
    } else {
      progressBar.setVisibility(View.GONE);
      btnReload.setVisibility(View.VISIBLE);
    }
  }

  public void onClickedWebPrevBtn(View v) {
    if (webView.canGoBack()) {
      webView.goBack();
    }
  }

  public void onClickedWebFwdBtn(View v) {
    if (webView.canGoForward()) {
      webView.goForward();
    }
  }

  public void onClickedWebReloadBtn(View v) {
    // ページの再読み込み
    webView.reload();
  }

  /**
   * Header back closes the browser at once and skips page history, unlike the system back key.
   */
  public void onClickedBackBtn(View v) {
    finish();
  }

  /**
   * ネットワーク接続のチェック
   */
  protected void checkNetwork(){
    if (!ConnectNetwork.isNetworkConnected(getApplicationContext())){
      Timber.d("network error");
      showNetworkError();
    }
  }

  /**
   * ネットワークエラー
   */
  protected void showNetworkError() {
    AlertDialog alertdialog = new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setTitle(getString(R.string.msg_error_network_title))
        .setMessage(getString(R.string.msg_error_network))
        .setPositiveButton(getString(R.string.msg_ok),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog,
                                  int whichButton) {
                // Unlike the version in BaseControlActivity, OK here also finishes the browser.
                finish();
              }
            }).setCancelable(false).show();
    //ダイヤログテキスト色指定ここから--------------------
    Utils.alertDialogDividerColor(alertdialog, this, R.color.base_color);
    //ダイヤログテキスト色指定ここまで--------------------
  }
}
