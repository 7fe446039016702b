/*
 * Serves as the shared base for the app's tabbed screens: onCreate loads the common activity_main
 * layout (header, footer tab bar, loading overlay, content area) and records the device's natural
 * orientation. Subclasses call initView to bind those views, then use setCurrentTab,
 * setMainContentView and the show and setVisible helpers to set them up; every helper that touches
 * a bound view needs initView to have run first. A tab tap is compared with the tab stored by
 * setCurrentTab and, when different, replaces this activity with the target screen. It also offers
 * network checks, alert and error dialogs, a photo-existence query against the history database,
 * and a CompositeDisposable that is disposed in onDestroy.
 */
package jp.elrovo.movieplayer.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.database.DatabaseHelper;
import jp.elrovo.movieplayer.database.HistoryDataModel;
import jp.elrovo.movieplayer.fragment.dialog.AlertDialogFragment;
import jp.elrovo.movieplayer.util.Api;
import jp.elrovo.movieplayer.util.AppInfo;
import jp.elrovo.movieplayer.util.ConnectNetwork;
import jp.elrovo.movieplayer.util.ReviewInfo;
import jp.elrovo.movieplayer.util.Utils;

import timber.log.Timber;

public abstract class BaseControlActivity extends BaseActivity {
    private AppInfo appInfo;

    private ImageView headerBack;      // back button
    private ImageView headerLogo;      // logo image
    private ImageView headerDownload;  // download button
    private ImageView headerDelete;    // delete button
    private TextView  headerTitle;     // title label (text)
    private TextView  headerSaveBtn;   // 表示用として使用
    private TextView  headerAddBtn;    // 表示用として使用
    private ImageView headerReloadBtn; // reload button
    private ImageView tabHome;         // tab home button
    private ImageView tabPhoto;        // tab photo button
    private ImageView tabAr;           // tab ar button
    private ImageView tabPlayList;     // tab playlist button
    private ImageView tabSetting;      // tab setting button
    private RelativeLayout loadingView;// loading view
    /**
     * Set on the first onPause and not cleared in this class, so onResume can tell a return to the
     * screen from the first resume after creation.
     */
    protected boolean mActivityPaused = false;
    protected Point displaySize = new Point();
    /**
     * Natural orientation from getDefaultOrientation, either the LANDSCAPE or the PORTRAIT
     * constant; it stays -1 until onCreate has run.
     */
    protected int defaultOrientaion = -1;
    /**
     * Id of the tab chosen in setCurrentTab; the onClicked handlers skip navigation when the
     * tapped tab equals it. It is 0 until setCurrentTab is called, so before that every tab
     * navigates.
     */
    private int currentTabId = 0;
    private View mainTitlebar;
    private View mainFooter;
    private LinearLayout footerButtonGroup;

    /**
     * Collects the subscriptions registered through addDisposable so that they are all disposed
     * together in onDestroy.
     */
    private CompositeDisposable cDisposable;

    /**
     * ネットワークに接続されているか取得する
     * 設定はAndroidManifest.xmlのuses-permissionに「<uses-permission android:name="android.permission.ACCESS_NETWORK_STATE" />」が必要
     */
    protected static boolean isNetworkConnected(Context context) {
        boolean ret = false;
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and in that case the result
        // stays false instead of dereferencing null.
        if (conMgr.getActiveNetworkInfo() != null) {
            ret = conMgr.getActiveNetworkInfo().isConnected();
        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before anything else, so subclasses can call addDisposable as soon as
        // super.onCreate returns.
        cDisposable = new CompositeDisposable();
        Timber.v("onCreate class:%s", this);
        appInfo = (AppInfo) getApplication();
        // Every subclass shares this layout, and initView can only find its header and tab views
        // after this call.
        setContentView(R.layout.activity_main);

        //各Activityのデフォルトの向きを取得しておく
        defaultOrientaion = getDefaultOrientation();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Activityのデフォルトの向きを取得
     */
    private int getDefaultOrientation(){
        int defaultOrientaion;
        //AndroidManifestで指定した向きを一度保存しておく
        int saveDefaultOri=getRequestedOrientation();
        //一時的に回転方法を解除
        Display display = getWindowManager().getDefaultDisplay();
        // Temporarily lifts the manifest orientation lock; the saved value is put back before
        // returning, so callers find the activity's requested orientation unchanged.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        // 回転方向を取得
        int degrees = display.getRotation();
        Point size = new Point();
        display.getSize(size);
        int height;
        int width;

        // Derives the natural orientation from the current rotation and size. At 0 or 180 degrees
        // the x extent is compared as height, and at 90 or 270 the y extent is. For example,
        // rotation 0 with size 1080x1920 gives height 1080 and width 1920, so portrait; rotation
        // 90 with size 1920x1080 gives height 1080 and width 1920, again portrait.
        switch (degrees) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                Timber.i("Rotation is: 0 or 180");
                height = size.x;
                width = size.y;
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                Timber.i("Rotation is: 90 or 270");
                height = size.y;
                width = size.x;
                break;
            // Any other rotation value leaves both sides at 0, which falls through to portrait.
            default:
                height = 0;
                width = 0;
        }
        // Only a strictly larger height gives landscape; equal sides give portrait.
        if (height>width) {
            Timber.i("Natural Orientation is landscape");
            defaultOrientaion = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            Timber.i("Natural Orientation is portrait");
            defaultOrientaion = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        //保存した回転方法をセット
        setRequestedOrientation(saveDefaultOri);
        return defaultOrientaion;
    }

    /**
     * Binds the shared header, footer and loading views. Call it after setContentView and before
     * any of the show, setVisible or setCurrentTab helpers, since they dereference these fields.
     */
    protected void initView() {
        tabHome          = (ImageView)findViewById(R.id.tab_home);
        tabPhoto         = (ImageView)findViewById(R.id.tab_photo);
        tabAr            = (ImageView)findViewById(R.id.tab_ar);
        tabPlayList      = (ImageView)findViewById(R.id.tab_playlist);
        tabSetting       = (ImageView)findViewById(R.id.tab_setting);
        headerBack       = (ImageView)findViewById(R.id.header_back);
        headerLogo       = (ImageView)findViewById(R.id.header_logo);
        headerTitle      = (TextView)findViewById(R.id.header_title);
        loadingView      = (RelativeLayout)findViewById(R.id.main_loading);
        mainTitlebar     = findViewById(R.id.main_title_bar);
        mainFooter       = findViewById(R.id.main_tab_bar);
        footerButtonGroup= (LinearLayout)findViewById(R.id.footer_button_group);
        headerDownload  = (ImageView)findViewById(R.id.header_download);
        headerDelete    = (ImageView)findViewById(R.id.header_trash);
        headerSaveBtn   = (TextView) findViewById(R.id.header_save);
        headerAddBtn    = (TextView) findViewById(R.id.header_add);
        headerReloadBtn  = (ImageView)findViewById(R.id.header_reload);
    }

    @Override
    protected void onPause() {
        mActivityPaused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Counts a start for the review prompt only on a resume that follows a pause, so the
        // resume right after creation is not counted, and player screens never count.
        if(mActivityPaused && !(this instanceof BasePlayerActivity)) {
            //アプリレビュー誘導ダイアログ表示のためのアプリ起動回数インクリメント
            ReviewInfo.getInstance(this).incrementStartCount();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes every subscription added with addDisposable; CompositeDisposable disposes
        // anything added after this at once.
        cDisposable.dispose();
    }

    // Set current tab.
    protected void setCurrentTab(int tabId) {
        Timber.v("tabId:" + tabId);

        int tabStringId = R.string.tab_home;
        int tabDrawableId = R.drawable.icon_mymovie_fill;
        ImageView currentTab;
        // Stored before the switch, so an unknown id is kept even though the home view is the one
        // highlighted, and tapping home then still navigates.
        currentTabId = tabId;

        // Picks the header title and the filled icon for the chosen tab; home and unknown ids keep
        // the initial icon_mymovie_fill drawable.
        switch (tabId) {
            case R.id.tab_home:
                tabStringId = R.string.tab_home;
                currentTab = tabHome;
                break;
            case R.id.tab_photo:
                tabStringId = R.string.tab_photo;
                tabDrawableId = R.drawable.icon_myphoto_fill;
                currentTab = tabPhoto;
                break;
            case R.id.tab_ar:
                tabStringId = R.string.tab_ar;
                tabDrawableId = R.drawable.icon_ar_fill;
                currentTab = tabAr;
                break;
            case R.id.tab_playlist:
                tabStringId = R.string.tab_playlist;
                tabDrawableId = R.drawable.icon_play_list_fill;
                currentTab = tabPlayList;
                break;
            case R.id.tab_setting:
                tabStringId = R.string.tab_setting;
                tabDrawableId = R.drawable.icon_settings_fill;
                currentTab = tabSetting;
                break;
            default :
                tabStringId = R.string.tab_home;
                currentTab = tabHome;
                break;
        }
        if (tabStringId == 0) {
            headerLogo.setVisibility(View.VISIBLE);
        } else {
            setTitleText(getString(tabStringId));
        }

        // Marks the current tab with its filled icon and makes it neither clickable nor focusable,
        // so it cannot be tapped again; the other tabs are not reset here.
        currentTab.setImageResource(tabDrawableId);
        currentTab.setSelected(false);
        currentTab.setFocusableInTouchMode(false);
        currentTab.setFocusable(false);
        currentTab.setClickable(false);
    }

    // Set title.
    protected void setTitleText(String text) {
        // The logo and the text title share the header: showing a title hides the logo, and
        // showHeaderLogo(true) does the reverse.
        headerLogo.setVisibility(View.GONE);
        headerTitle.setText(text);
        headerTitle.setVisibility(View.VISIBLE);
    }

    protected void showHeaderLogo(boolean b) {
        if (b) {
            headerTitle.setVisibility(View.GONE);
            headerLogo.setVisibility(View.VISIBLE);
        } else {
            headerLogo.setVisibility(View.GONE);
        }
    }

    /**
     * ツールバー自体の表示非表示
     */
    protected void showHeader(boolean show) {
        if(show) {
            mainTitlebar.setVisibility(View.VISIBLE);
        }
        else {
            mainTitlebar.setVisibility(View.GONE);
        }
    }

    /**
     * footerの表示非表示
     */
    protected void showFooter(boolean show) {
        if(show) {
            mainFooter.setVisibility(View.VISIBLE);
        }
        else {
            mainFooter.setVisibility(View.GONE);
        }
    }

    protected void setVisibleBackBtn(boolean b) {
        if (b) {
            headerBack.setVisibility(View.VISIBLE);
        } else {
            headerBack.setVisibility(View.GONE);
        }
    }

    protected void showLoading(boolean b) {
        // While the overlay is visible, the back button and every tab stop taking taps. Hiding it
        // makes all tabs clickable again, including a current tab that setCurrentTab made
        // non-clickable.
        setClickBackBtn(!b);
        setClickTabMenu(!b);

        if (b) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
        }
    }

    protected void setClickBackBtn(boolean b) {
        headerBack.setClickable(b);
    }

    protected void setClickTabMenu(boolean b) {
        tabHome.setClickable(b);
        tabPhoto.setClickable(b);
        tabAr.setClickable(b);
        tabPlayList.setClickable(b);
        tabSetting.setClickable(b);
    }

    protected void setVisibleDownloadBtn(boolean b) {
        if (b) {
            headerDownload.setVisibility(View.VISIBLE);
        } else {
            headerDownload.setVisibility(View.GONE);
        }
    }

    protected void setVisibleDeleteBtn(boolean b) {
        if (b) {
            headerDelete.setVisibility(View.VISIBLE);
        } else {
            headerDelete.setVisibility(View.GONE);
        }
    }

    protected void setVisibleSaveBtn(boolean b){
        if (b) {
            headerSaveBtn.setVisibility(View.VISIBLE);
        } else {
            headerSaveBtn.setVisibility(View.GONE);
        }
    }

    protected void setVisibleAddBtn(boolean b){
        if (b) {
            headerAddBtn.setVisibility(View.VISIBLE);
        } else {
            headerAddBtn.setVisibility(View.GONE);
        }
    }

    protected void setVisiblePhotoBtn(boolean b){
        if (b) {
            tabPhoto.setVisibility(View.VISIBLE);
            // The weight sum drops by one when the photo tab is gone, so the weights of the
            // remaining footer buttons fill the footer.
            footerButtonGroup.setWeightSum(4.0f);
        } else {
            tabPhoto.setVisibility(View.GONE);
            footerButtonGroup.setWeightSum(3.0f);
        }
    }

    /**
     * データベースに1枚でも有効なphotoがあるかのチェック
     *
     */
    protected boolean isPhotoExists() {
        // DBから該当データを取得
        DatabaseHelper db = DatabaseHelper.getInstance(this,null);
        // Opens the shared helper for reading before HistoryDataModel queries it.
        db.openRead();
        HistoryDataModel history = new HistoryDataModel(db);

        // ログイン状態の確認
        Api api = Api.getInstance(getApplicationContext());
        boolean isLogin = false;
        // Without a login the query uses the fixed key "ar" with isLogin false; a logged-in user's
        // own access key is used instead.
        String access_key = "ar";
        if (api.isLogin()) {
            access_key = api.getAccessKey();
            isLogin = true;
        }

        // The cursor is only counted and then closed; a count of zero or less means there is no
        // valid photo book for this key.
        Cursor cursor = history.findValidPhotoBookByAccessKey(access_key, isLogin);
        int count = cursor.getCount();
        cursor.close();
        if(count <= 0){
            return false;
        }
        return true;
    }

    protected void setEnableDownloadBtn(boolean b){
        headerDownload.setEnabled(b);
    }

    protected void setEnableDeleteBtn(boolean b){
        headerDelete.setEnabled(b);
    }

    protected void setVisibleReloadBtn(boolean b) {
        if(b){
            headerReloadBtn.setVisibility(View.VISIBLE);
        } else {
            // Uses INVISIBLE rather than GONE, which keeps the button's space in the header,
            // unlike the other visibility helpers.
            headerReloadBtn.setVisibility(View.INVISIBLE);
        }
    }

    protected void setEnableReloadBtn(boolean b){
        // Clickable and selected change together, so the selected look shows when the button can
        // be tapped.
        headerReloadBtn.setClickable(b);
        headerReloadBtn.setSelected(b);
    }

    // Set Main content.
    protected void setMainContentView(View view){
        LinearLayout content = (LinearLayout)findViewById(R.id.main_contents);
        // Clears whatever an earlier call added, so main_contents holds one child at a time.
        content.removeAllViews();
        content.addView(view);
    }

    // Event tap HOME button.
    public void onClickedHome(View v) {
        Timber.v("home");
        // Tapping the tab already shown does nothing; the other tab handlers make the same check.
        if (currentTabId != R.id.tab_home) {
            startHomeActivity();
        }
    }

    // Event tap PHOTO button.
    public void onClickedPhoto(View v) {
        Timber.v("photo");
        if (currentTabId != R.id.tab_photo) {
            startPhotoHomeActivity();
        }
    }

    // Event tap AR button.
    public void onClickedAr(View v) {
        Timber.v("ar");
        if (currentTabId != R.id.tab_ar) {
            Intent intent = new Intent(this, ArBrowserActivity.class);
            // The AR browser gets its start URL from the application object and a title supplied
            // here.
            intent.putExtra("url", appInfo.getUrlArCamera());
            //ARカメラ初期ページのタイトルをこちらで指定
            intent.putExtra("title", getString(R.string.ar_title_arcamera));
            // CLEAR_TOP with NEW_TASK, plus finish() below, makes the tab switch replace this
            // screen rather than stack on top of it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    // Event tap PLAYLIST button.
    public void onClickedPlayList(View v) {
        Timber.v("play list");
        if (currentTabId != R.id.tab_playlist) {
            Intent intent = new Intent(this, PlayListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    // Event tap SETTING button.
    public void onClickedSetting(View v) {
        Timber.v("setting");
        if (currentTabId != R.id.tab_setting) {
            Intent intent = new Intent(this, OptionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Used by the home tab and callable by subclasses; it always finishes the calling activity
     * afterwards.
     */
    protected void startHomeActivity() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    protected void startPhotoHomeActivity() {
        Intent intent = new Intent(this, PhotoHomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    protected void startMovieInfoActivity(String movie_serial, String access_key, int referer_menu) {
        Utils.startMovieInfoActivity(this, movie_serial, access_key, referer_menu);
    }

    protected void startPhotoBookActivity(String photobook_serial, String access_key, int referer_menu) {
        Utils.startPhotoBookActivity(this, photobook_serial, access_key, referer_menu);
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
        // Shown directly and not cancelable; OK only dismisses it, so the user stays on this
        // screen after the error.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getString(R.string.msg_error_network_title))
                .setMessage(getString(R.string.msg_error_network))
                .setPositiveButton(getString(R.string.msg_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // なにもなし。
                            }
                        }).setCancelable(false).show();

        //ダイヤログテキスト色指定ここから--------------------
        setAlertDialogColor(alertDialog);
        //ダイヤログテキスト色指定ここまで--------------------
    }

    /**
     * シンプルなダイアログの表示(「OK」ボタン押下時の処理なし）
     */
    protected void showAlertDialog(String message) {
        // With a null listener the OK button only dismisses the dialog.
        showAlertDialog(message, null);
    }

    /**
     * シンプルなダイアログの表示(「OK」ボタン押下時の処理を指定）
     * 表示のみ を主な用途とする
     */
    protected void showAlertDialog(String message, DialogInterface.OnClickListener clickListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", clickListener)
                .setCancelable(false)
                .create();
        // Wrapped in AlertDialogFragment and shown through the support fragment manager under the
        // tag "alert", unlike the network and finish dialogs, which call show() directly.
        AlertDialogFragment frag = AlertDialogFragment.create(dialog);
        frag.show(getSupportFragmentManager(), "alert");
    }

    /**
     * エラー表示のための汎用ダイアログ（リスナーなし）
     */
    protected void showErrorDialog(String errorMessage) {
        // Passes an empty listener, so OK only closes the dialog.
        showErrorDialog(errorMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }

    /**
     * エラー表示のための汎用ダイアログ（リスナーあり）
     */
    protected void showErrorDialog(String errorMessage, DialogInterface.OnClickListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.msg_error)
                .setMessage(errorMessage)
                .setPositiveButton("OK",  listener)
                .setCancelable(false)
                .create();

        AlertDialogFragment frag = AlertDialogFragment.create(dialog);
        // Uses the tag "errorDialog", so error dialogs and plain alerts are registered under
        // different tags.
        frag.show(getSupportFragmentManager(), "errorDialog");
    }

    /**
     * アプリの終了を確認
     */
    protected void showAppFinishDialog() {
        // Unlike the network dialog this one stays cancelable, and Cancel does nothing.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.msg_app_finish))
                .setPositiveButton(getString(R.string.msg_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Moves the whole task to the background instead of finishing the
                                // activity.
                                moveTaskToBack(true);
                            }
                        }).setNegativeButton(getString(R.string.msg_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();

        //ダイヤログテキスト色指定ここから--------------------
        setAlertDialogColor(alertDialog);
        //ダイヤログテキスト色指定ここまで--------------------
    }

    /**
     * アラートダイヤログのテキスト色指定
     */
    protected void setAlertDialogColor(AlertDialog alertDialog){
        // Colors the dialog through Utils with base_color; both dialog methods here call it after
        // show().
        Utils.alertDialogDividerColor(alertDialog, this, R.color.base_color);
    }

    /**
     * コンテンツ詳細画面に遷移する
     */
    protected void startContentDetailActivity(Context context, int refererMenu, String movieSerial, String accessKey) {
        // Unlike the tab switches, this does not call finish() on this activity; the three extras
        // carry the serial, the access key and the referring menu.
        Intent intent = new Intent(context, ContentDetailActivity.class);
        intent.putExtra("movie_serial", movieSerial);
        intent.putExtra("access_key", accessKey);
        intent.putExtra("referer_menu", refererMenu);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    protected void addDisposable(Disposable d) {
        // Register here each subscription that should end with the activity; see onDestroy.
        cDisposable.add(d);
    }
}
