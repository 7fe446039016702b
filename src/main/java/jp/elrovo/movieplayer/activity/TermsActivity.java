/*
 * Runs the startup steps before StartActivity: a Wi-Fi check, the terms of use, a packet-data
 * notice, then notices from the info API. onStart may ask to turn on Wi-Fi, then init reads the
 * saved agreement flags and last-read notice ID from the default SharedPreferences and opens the
 * first step not yet done. Each page loads into a WebView that stays invisible until
 * onPageFinished, which shows the buttons for the current mType. Notices are shown one at a time
 * by showInfo, resuming at mInfoIdx. When none are left, or the API fails, startStartActivity
 * passes on the movie serial, if any, and closes this screen.
 */
package jp.elrovo.movieplayer.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.util.Api;
import jp.elrovo.movieplayer.util.AppInfo;
import jp.elrovo.movieplayer.util.BaseWebViewClient;
import jp.elrovo.movieplayer.util.StringUtil;
import jp.elrovo.movieplayer.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class TermsActivity extends BaseActivity implements Api.InfoCallbacks, Api.ResponseErrorCallbacks{

    private final static int TYPE_AGREE = 0;
    private final static int TYPE_PACKET = 1;
    private final static int TYPE_INFO = 2;

    /**
     * A notice at this level leaves only the close-app button, so the user cannot go on past it.
     */
    private static final int INFO_LEVEL_EXIT_APP = 100;

    /**
     * タイプ 0:利用規約 1:パケット通信 2:INFORMATION
     */
    private int mType = TYPE_AGREE;

    /**
     * 利用規約の同意 True or False
     */
    private boolean mAgreeTerms = false;

    /**
     * パケット通信同意 True or False
     */
    private boolean mAgreePacket = false;

    /**
     * 閲覧済みのINFO ID
     */
    private int mLastInfoId = -1;

    /**
     * 現在表示中のINFOID
     */
    private int mInfoId = -1;

    /**
     * Level of the notice last read by showInfo; showButtons compares it with INFO_LEVEL_EXIT_APP.
     */
    private int mInfoLevel = 0;

    /**
     * アプリバージョン
     */
    private long mAppVer = 0;

    /**
     * Next index of mInfos that showInfo will examine; it persists between calls, so each close
     * moves on to the following notice.
     */
    private int mInfoIdx = 0;

    /**
     * Number of parts in the app version; target versions are compared over this many parts.
     */
    private int mAppVerLength = 0;

    /**
     * 動画シリアルナンバー
     */
    private String movieSerialnumber;

    /**
     * API情報格納
     */
    private AppInfo appInfo;

    /**
     * webView
     */
    private WebView webView;

    /**
     * Wifi情報
     */
    private WifiManager wifiManager;

    /**
     * チェックボックス
     */
    private CheckBox checkBox;
    /**
     * チェックボックス領域
     */
    private LinearLayout layoutCheckArea;

    /** API */
    private Api api;

    // INFO -------------
    private JSONArray mInfos;

    // 各種ボタン
    private Button btnAgree, btnDisable, btnClose;
    private Button btnCloseInfo, btnCloseApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        Intent intent = getIntent();
        movieSerialnumber = intent.getStringExtra("movie_serial");
        if (movieSerialnumber != null) {
            Timber.d("extra movieSerialnumber : " + movieSerialnumber);
        }

    }


    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs again each time the screen returns to the foreground, so the Wi-Fi check
        // and init can repeat.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int wifiStatus = wifiManager.getWifiState();

        switch(wifiStatus) {
            case WifiManager.WIFI_STATE_DISABLED:
            // The dialog cannot be cancelled, so one of its buttons must be chosen; both go on to
            // init, and OK first asks for Wi-Fi to be enabled.
            case WifiManager.WIFI_STATE_DISABLING:

                    // Alertダイアログ表示
                    AlertDialog.Builder builder = new AlertDialog.Builder(TermsActivity.this).setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(getString(R.string.msg_wifi_confirm));
                    // positive
                    builder.setPositiveButton(getString(R.string.msg_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // WiFiの接続をONにする
                            wifiManager.setWifiEnabled(true);
                            init();
                        }
                    });
                    // negative
                    builder.setNegativeButton(getString(R.string.msg_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            init();
                        }
                    });

                    // alert表示
                    Utils.alertDialogDividerColor(builder.show(), TermsActivity.this, R.color.base_color);

                break;

            case WifiManager.WIFI_STATE_ENABLING:
            case WifiManager.WIFI_STATE_ENABLED:
            // Every state other than disabled or disabling goes straight on.
            case WifiManager.WIFI_STATE_UNKNOWN:
                init();
                break;
        }

    }

    private void init() {
        // Resets the notice state so a repeated init walks the notices again from the first.
        mLastInfoId = -1;
        mInfoId = -1;
        mInfoLevel = 0;
        mInfoIdx = 0;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // 保存済みの同意状態と既読INFO IDを読み込む
        mAgreeTerms = preferences.getBoolean("terms_agree",false);
        mAgreePacket = preferences.getBoolean("announce_packet",false);
        mLastInfoId = preferences.getInt("terms_info", -1);

        // ボタンエリア
        findViewById(R.id.terms_buttons).setVisibility(View.VISIBLE);
        btnAgree = findViewById(R.id.terms_agree_button);
        btnDisable = findViewById(R.id.terms_disagree_button);
        btnClose = findViewById(R.id.terms_close_button);
        btnCloseInfo = findViewById(R.id.terms_close_info_button);
        btnCloseApp = findViewById(R.id.terms_close_app_button);


        checkBox = findViewById(R.id.terms_check_notshow);
        layoutCheckArea = findViewById(R.id.terms_check_area);

        appInfo = (AppInfo) getApplication();

        webView = findViewById(R.id.terms_webView);
        //UserAgentの設定
        String ua = webView.getSettings().getUserAgentString();
        // UserAgentにAPI名を付加する
        ua = StringUtil.getUAString(getString(R.string.ua_api_name), ua);
        webView.getSettings().setUserAgentString(ua);
        webView.setWebViewClient(new BaseWebViewClient() {


            @Override
            public void onPageFinished(WebView view, String url) {
                Timber.d("onPageFinished url:" + url);
                view.setVisibility(View.VISIBLE);
                webView.setVisibility(View.VISIBLE);
                showButtons();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Negative codes are WebViewClient's connection-level errors, not HTTP statuses;
                // the bundled error page then loads, and its onPageFinished still reveals the
                // buttons.
                if(error.getErrorCode() < 0) {
                    webView.loadUrl("file:///android_asset/html/error.html");
                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if(errorCode < 0) {
                    webView.loadUrl("file:///android_asset/html/error.html");
                }
            }


        });


        // Steps run in a fixed order: terms, then the packet notice, then notices; each saved flag
        // skips its step.
        if (!mAgreeTerms) {
            // 利用規約未同意
            showAgree();
        } else {
            if (!mAgreePacket) {
                // パケット通信未同意
                showPacket();
            } else {
                // INFO
                api = Api.getInstance(getApplicationContext());
                api.setCallbacks(this);
                api.info();
            }
        }
    }

    /**
     * Called from onPageFinished, so the buttons appear only after a page has rendered; controls
     * hidden as INVISIBLE while loading become VISIBLE here.
     */
    private void showButtons() {
        switch (mType){
            case TYPE_AGREE:
                // ボタン用
                btnCloseApp.setVisibility(View.GONE);
                btnCloseInfo.setVisibility(View.GONE);
                layoutCheckArea.setVisibility(View.GONE);
                // ボタンエリア
                btnAgree.setVisibility(View.VISIBLE);
                btnDisable.setVisibility(View.VISIBLE);
                break;
            case TYPE_PACKET:
                // ボタン用
                btnCloseApp.setVisibility(View.GONE);
                btnCloseInfo.setVisibility(View.GONE);
                // ボタンエリア
                btnClose.setVisibility(View.VISIBLE);
                layoutCheckArea.setVisibility(View.VISIBLE);
                break;
            case TYPE_INFO:
                // ボタンエリア
                btnClose.setVisibility(View.GONE);
                if (mInfoLevel == INFO_LEVEL_EXIT_APP) {
                    layoutCheckArea.setVisibility(View.GONE);
                    btnCloseInfo.setVisibility(View.GONE);
                    btnCloseApp.setVisibility(View.VISIBLE);
                } else {
                    btnCloseApp.setVisibility(View.GONE);
                    btnCloseInfo.setVisibility(View.VISIBLE);
                    layoutCheckArea.setVisibility(View.VISIBLE);
                }
                break;
            default :
                break;
        }
    }

    /**
     * 利用規約
     */
    private void showAgree() {
        mType = TYPE_AGREE;
        // INVISIBLE rather than GONE keeps the page and its buttons in the layout while they load.
        webView.setVisibility(View.INVISIBLE);
        // ボタンエリア
        btnAgree.setVisibility(View.INVISIBLE);
        btnDisable.setVisibility(View.INVISIBLE);
        btnClose.setVisibility(View.GONE);
        layoutCheckArea.setVisibility(View.GONE);


        // 利用規約の表示
        webView.loadUrl(appInfo.getUrlAgree());
    }


    /**
     * 通信同意の事前アナウンス
     */
    private void showPacket() {
        mType = TYPE_PACKET;
        webView.setVisibility(View.INVISIBLE);
        // ボタンエリア
        btnAgree.setVisibility(View.GONE);
        btnDisable.setVisibility(View.GONE);
        btnClose.setVisibility(View.INVISIBLE);
        layoutCheckArea.setVisibility(View.INVISIBLE);

        // 通信同意の事前アナウンス
        webView.loadUrl(appInfo.getUrlPacket());


    }

    /**
     * Advances mInfoIdx before reading each entry, so a skipped or broken entry is never looked at
     * again and a later call resumes just after the notice last shown. Entries whose target has no
     * "Android" key are skipped.
     */
    private void showInfo() {
        int i = mInfoIdx;

        while (i < mInfos.length()) {
            try {
                i++;
                mInfoIdx = i;
                JSONObject info = mInfos.getJSONObject(i - 1);
                JSONObject target = info.getJSONObject("target");

                if (target.has("Android")) {

                    // ID,レベル取得
                    mInfoId = info.getInt("id");
                    mInfoLevel = info.getInt("level");

                    // 既読
                    if (mInfoId <= mLastInfoId) continue;

                    // バージョンチェック
                    String verMatch = target.getString("Android");
                    // A rule is an operator and a version joined by one space, such as ">= 1.2";
                    // any other shape applies no version filter and the notice is shown.
                    String[] verArray = verMatch.split(" ");

                    if (verArray.length == 2) {
                        String[] verAppStrings = verArray[1].split("\\.");

                        long verApp = 0;
                        // With app version "1.2.3" (length 3) and rule ">= 1.2", the missing third
                        // part counts as 0: 1002000000, which 1002003000 meets, so the notice
                        // shows. Target parts beyond the app's length are ignored.
                        for (int j = 0; j < mAppVerLength; j++) {
                            // Each part is scaled by a power of 1000 the same way as mAppVer:
                            // "1.2.3" gives 1*1000^3 + 2*1000^2 + 3*1000 = 1002003000. A missing part counts as 0.
                            verApp += (j < verAppStrings.length ? Integer.parseInt(verAppStrings[j]) : 0) * Math.pow(1000, mAppVerLength - j);
                        }

                        // An unknown operator matches no case, so the notice is shown.
                        switch (verArray[0]) {
                            case "=":
                                // This continue belongs to the enclosing while loop, so a version
                                // mismatch moves on to the next entry.
                                if (mAppVer != verApp) continue;
                                break;
                            case ">=":
                                if (mAppVer < verApp) continue;
                                break;
                            case "<=":
                                if (mAppVer > verApp) continue;
                                break;
                        }

                    }

                    mType = TYPE_INFO;

                    // フレーム
                    webView.setVisibility(View.INVISIBLE);
                    // ボタン
                    btnAgree.setVisibility(View.GONE);
                    btnDisable.setVisibility(View.GONE);
                    btnClose.setVisibility(View.INVISIBLE);
                    layoutCheckArea.setVisibility(View.INVISIBLE);
                    checkBox.setChecked(false);

                    // INFO ID
                    webView.loadUrl(appInfo.getUrlInfo(mInfoId));

                    // Stops at this notice; the close-info button calls showInfo again to go on.
                    return;
                }
            } catch (JSONException | NumberFormatException e) {
                Timber.e(e, "failed show info");
            }
        }

        // 表示終了
        startStartActivity();
    }

    /**
     * 利用規約 非同意
     * @param view
     */
    public void onClickedDisagreeBtn(View view) {
        // 画面を終了
        finish();
    }

    /**
     * 利用規約 同意
     * @param view
     */
    public void onClickedAgreeBtn(View view) {
        // 同意をpref設定に保存
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor =  preferences.edit();
        editor.putBoolean("terms_agree", true);
        // apply() writes in the background, and the in-memory preferences already reflect the new
        // value.
        editor.apply();

        // Terms are now agreed, so the next step is chosen the same way as in init.
        if (!mAgreePacket) {
            showPacket();
        } else {
            // INFO
            api = Api.getInstance(getApplicationContext());
            api.setCallbacks(this);
            api.info();
        }
    }

    /**
     * サインアップ画面へ遷移する
     *
     * @param view
     */
    public void onClickedSignupLinkBtn(View view) {
        Intent intent = new Intent(this, SignupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * 通信同意のアナウンス
     *
     * @param view
     */
    public void onClickedCloseBtn(View view) {
        // チェックON
        if (checkBox.isChecked()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("announce_packet", true);
            editor.apply();
        }

        // INFO
        api = Api.getInstance(getApplicationContext());
        api.setCallbacks(this);
        api.info();

    }

    public void onClickedCloseInfoBtn(View view) {
        // A single highest-read ID is stored, so on later launches every notice with an ID at or
        // below it is hidden. mLastInfoId is not updated here, so later notices in this session
        // are still compared with the value loaded by init.
        if (mInfoId > mLastInfoId && checkBox.isChecked()) {
            // ID保存
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("terms_info", mInfoId);
            editor.apply();
        }

        showInfo();
    }

    public void onClickedCloseAppBtn(View view) {
        finish();
    }

    public void onClickedNotShowText(View view) {
        // Tapping the label text toggles the box as well.
        checkBox.setChecked(!checkBox.isChecked());
    }

    @Override
    public void onDestroy() {
        Timber.d("onDestroy");
        super.onDestroy();
    }

    @Override
    public void callbackInfoError(String message) {
        Timber.e("告知APIエラー message:" + message);
        // On an API failure notices are skipped, and startup continues.
        startStartActivity();
    }

    /**
     * 告知API成功時
     * @param infos 告知API結果
     */
    @Override
    public void callbackInfoSuccess(JSONArray infos) {

        // アプリバージョン設定
        String[] verApps = AppInfo.getVersionName(this)
                .replaceAll("\\sr.+", "")
                .replaceAll("-.+$", "")
                .split("\\.");

        mAppVerLength = verApps.length;

        mAppVer = 0;
        // The first part is multiplied by 1000 raised to the part count and the last part by 1000;
        // showInfo scales target versions the same way so the two can be compared.
        for (int i = 0; i < verApps.length; i++) {
            mAppVer += Integer.parseInt(verApps[i]) * Math.pow(1000, verApps.length - i);
        }

        // 結果セット
        mInfos = infos;
        // INFO表示
        showInfo();
    }

    @Override
    public void callbackResponseError(String apiKey, int errorType, int status) {
        Timber.e("APIレスポンスエラー apiKey:" + apiKey + " type:" + errorType + " status:" + status);
        startStartActivity();
    }

    /**
     * アクティビティ開始
     */
    private void startStartActivity() {
        Intent intent = new Intent(getApplicationContext(), StartActivity.class);
        if (movieSerialnumber != null) {
            intent.putExtra("movie_serial", movieSerialnumber);
        }
        startActivity(intent);
        // Finishing removes this screen, so back from StartActivity does not return here.
        finish();
    }

}
