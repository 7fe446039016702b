/*
 * Runs sign-in inside a WebView that loads the server's signin page and watches its navigations. A
 * spmovie-scheme URL carries the access and secret keys, which are saved to AuthPreference before
 * callbackLoginSuccess runs. A link to the provider sign-in host starts GigyaLogin and loads the
 * returned sign-in URL into the same WebView. After login the activity goes to the home screen.
 * When a movie_serial extra was given, it goes to that item's screen instead, first running auth
 * and then history if the item is not stored locally yet.
 */
package jp.elrovo.movieplayer.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.database.Movie;
import jp.elrovo.movieplayer.database.MovieRepository;
import jp.elrovo.movieplayer.fragment.dialog.AlertDialogFragment;
import jp.elrovo.movieplayer.gigya.GigyaLogin;
import jp.elrovo.movieplayer.pref.AuthPreference;
import jp.elrovo.movieplayer.util.Api;
import jp.elrovo.movieplayer.util.AppInfo;
import jp.elrovo.movieplayer.util.BaseWebViewClient;
import jp.elrovo.movieplayer.util.Utils;

import timber.log.Timber;

public class LoginActivity extends BaseActivity implements Api.AuthCallbacks, Api.HistoryCallbacks, Api.ResponseErrorCallbacks {
	/**
	 * Taken from the movie_serial extra; null means a successful login leads to the home screen.
	 */
	private String movieSerialnumber = null;
	/**
	 * Holds the provider sign-in subscriptions so onDestroy can dispose them together.
	 */
	private CompositeDisposable disposables = new CompositeDisposable();
	private WebView webView;
	private WebViewClient client = new BaseWebViewClient() {
		/**
		 * 押されたURLが{@code shouldOverrideUrlLoading}内で処理されたかどうかを戻り値で返す。
		 *
		 * @param view
		 * @param url
		 */
		@Override
		protected boolean handleShouldOverrideUrlLoading(WebView view, String url) {
			// Returns true only when the URL is handled here. After saving the keys, the spmovie
			// branch still falls through to the base handler for its return value.
			Uri uri = Uri.parse(url);
			if("spmovie".equals(uri.getScheme())) {
				// 以下認証情報取得場所
				AuthPreference pref = new AuthPreference();
				pref.setAccessKey(uri.getQueryParameter("access-key"));
				pref.setSecretKey(uri.getQueryParameter("secret-key"));

				// 認証完了のコールバック呼び出し
				callbackLoginSuccess();
			} else if("login-gigya.app-host.example".equals(uri.getHost())) {
				String provider = uri.getQueryParameter("x_provider");
				// x_provider is passed on as the provider name, except that googleplus becomes
				// google.
				String providerName = provider.equals("googleplus") ? "google" : provider;
				// The sign-in result is mapped to its sign-in URI and loaded in the WebView; a
				// failure is logged and shown as a toast.
				Disposable disposable = new GigyaLogin(getResources()).login(providerName).map(
						account -> account.getSignInUri(getApplicationContext()).toString()
				).subscribe(
						signinUrl -> {
							Timber.v("signinUrl: %s", signinUrl);
							webView.loadUrl(signinUrl);
						}, e -> {
							Timber.e(e, "login failed");
							Toast.makeText(getApplicationContext(), R.string.msg_error_failed_login, Toast.LENGTH_SHORT).show();
						}
				);
				disposables.add(disposable);
				return true;
			}
			return super.handleShouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Timber.v("onPageFinished url:%s", url);
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			super.onReceivedHttpError(view, request, errorResponse);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gigya_login);
		movieSerialnumber = getIntent().getStringExtra("movie_serial");
		webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(client);
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				Timber.v("onConsoleMessage %s", consoleMessage.message());
				return super.onConsoleMessage(consoleMessage);
			}
		});
		WebSettings settings = webView.getSettings();
		// JavaScript is enabled for the sign-in page, requests carry the Api user agent, and the
		// cache, including disk files, is cleared before the first load.
		settings.setJavaScriptEnabled(true);
		settings.setUserAgentString(Api.getUserAgent());
		webView.clearCache(true);


		webView.loadUrl(getString(R.string.server_url) + "signin");
	}

	/**
	 * 戻るボタンの処理
	 *
	 * @param v view
	 */
	public void onClickedBackBtn(View v) {
		finish();
	}

	/**
	 * 登録はこちらリンクボタンの処理
	 *
	 * @param v view
	 */
	public void onClickedSignupLinkBtn(View v) {
		// サインアップ
		Intent intent = new Intent(this, SignupActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		// Signup replaces this screen, so the activity finishes after starting SignupActivity.
		finish();
	}

	public void onClickedRemindLinkBtn(View v) {
		String title = getString(R.string.setting_item_qa);
		String url = AppInfo.getApplication().getUrlRemind();
		Intent intent = new Intent(this, OptionBrowserActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Unlike signup, this screen is not finished, so the remind page opens over it with the
		// Q&A setting string as its title.
		startActivity(intent);
	}

	/**
	 * ログイン完了の処理
	 */
	public void callbackLoginSuccess() {
		// キーボードを隠す
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(webView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		hideProgress();

		// With a serial, the item is looked up locally under the new access key. If found, its
		// screen opens at once, with type 11 going to the photo book. If not, progress is shown
		// and auth runs, so callbackHistorySuccess can repeat the lookup once history is fetched.
		if (movieSerialnumber == null) {
			startHomeActivity();
		} else {
			Api api = Api.getInstance(this);
			api.setCallbacks(this);

			Movie movie = MovieRepository.getMovieInfo(this, movieSerialnumber, api.getAccessKey());
			if (movie == null) {
				showProgress();
				api.auth();

			} else {
				if (movie.getType() == 11) {
					Utils.startPhotoBookActivity(this, movieSerialnumber, api.getAccessKey(), 0);
				} else {
					Utils.startMovieInfoActivity(this, movieSerialnumber, api.getAccessKey(), 0);
				}
				finish();
			}
		}

	}

	/**
	 * ホーム(一覧)画面を表示
	 */
	private void startHomeActivity() {
		Intent intent = new Intent(this, HomeActivity.class);
		// NEW_TASK with CLEAR_TOP brings up HomeActivity and clears activities above an existing
		// instance; this screen then finishes.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public void callbackAuthSuccess() {
		Timber.d("callbackAuthSuccess");
		Api api = Api.getInstance(this);
		api.setCallbacks(this);
		// Auth success goes straight to the history request, with this activity kept as the
		// callback target.
		api.history();
	}

	@Override
	public void callbackHistorySuccess() {
		Timber.d("callbackHistorySuccess");
		hideProgress();
		Api api = Api.getInstance(this);
		api.setIsUpdateHistory(false);
		// The lookup is repeated after history is fetched; if the item is still missing, no screen
		// opens, and the activity finishes either way.
		Movie movie = MovieRepository.getMovieInfo(this, movieSerialnumber, Api.getInstance(this).getAccessKey());
		if (movie != null) {
			if (movie.getType() == 11) {
				Utils.startPhotoBookActivity(this, movieSerialnumber, Api.getInstance(this).getAccessKey(), 0);
			} else {
				Utils.startMovieInfoActivity(this, movieSerialnumber, Api.getInstance(this).getAccessKey(), 0);
			}
		}
		finish();
	}

	@Override
	public void callbackHistoryError() {
		Timber.d("callbackHistoryError");
		hideProgress();
		AlertDialogFragment.create(new AlertDialog.Builder(this)
				.setTitle("エラー")
				.setMessage("エラーが発生しました。\n電波の良いところで再度実行して下さい。")
				.setPositiveButton("OK", (dialog, which) -> startHomeActivity())
				.setCancelable(false)
				.create()
		).show(getSupportFragmentManager(), "callbackHistoryError");
	}

	// ログイン失敗
	public void callbackLoginError(String message) {
		hideProgress();
		// The dialog's OK button only closes it and leaves the login page open.
		showCallbackDialog(message);
	}


	@Override
	public void callbackResponseError(String apiKey, final int type, final int status) {
		hideProgress();
		// Every response error hides progress and shows Api's network error dialog, whatever the
		// key, type or status.
		Api.getInstance(this).showNetworkErrorDialog(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A provider sign-in still running no longer reaches this screen's WebView.
		disposables.dispose();
	}

	/**
	 * レスポンスエラー・ログインエラーダイアログ表示
	 *
	 * @param message アラートメッセージ
	 */
	private void showCallbackDialog(String message) {
		AlertDialogFragment.create(new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.setCancelable(false)
				.create()
		).show(getSupportFragmentManager(), "callbackAlert");
	}

}
