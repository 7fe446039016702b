/*
 * Shows one movie's detail screen, with its title, info text and a swipeable list of links, and
 * lets the user download the movie for offline play or delete the downloaded copy. Startup runs
 * onCreate, then a storage permission request if needed, then initLoading, checkStorage and
 * showContents, which load the movie by serial and access key and fill the list. A download first
 * asks the API for a token. callbackTokenSuccess then starts a DownloadAsyncTask whose listener
 * methods drive the progress dialog and, on completion, rename the temporary file into place and
 * mark the history record. The isDownload and isDownloading flags are shared by these callbacks
 * and are cleared on each path that ends a download, while player callbacks add a one-time
 * tutorial overlay and open the movie's auto link.
 */
package jp.elrovo.movieplayer.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorEvent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.ms.square.android.expandabletextview.ExpandableTextView;

import fr.maxcom.libmedia.Licensing;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.adapter.LinkListAdapter;
import jp.elrovo.movieplayer.database.DatabaseHelper;
import jp.elrovo.movieplayer.database.HistoryDataModel;
import jp.elrovo.movieplayer.database.Link;
import jp.elrovo.movieplayer.database.Movie;
import jp.elrovo.movieplayer.database.MovieRepository;
import jp.elrovo.movieplayer.fragment.dialog.AlertDialogFragment;
import jp.elrovo.movieplayer.util.Api;
import jp.elrovo.movieplayer.util.DownloadAsyncTask;
import jp.elrovo.movieplayer.util.PlayerService;
import jp.elrovo.movieplayer.util.StorageHelper;
import jp.elrovo.movieplayer.util.StringUtil;
import jp.elrovo.movieplayer.util.Utils;

import timber.log.Timber;

/**
 * Registers itself as the API token listener, the API error listener and the download listener, so
 * both mApi and the DownloadAsyncTask report their results back into this activity's methods
 * below.
 */
public class MovieInfoActivity extends BasePlayerActivity implements Api.TokenCallbacks, Api.ResponseErrorCallbacks, DownloadAsyncTask.DownloadListener {

    /**
     * リクエストパーミッションID
     */
    private static final int REQUEST_CODE = 1;

    /**
     * Movie type codes: NORMAL is compared with mMovieType to choose which player view's height
     * the tutorial overlay uses, and ETC is the type handed to the link list adapter.
     */
    private static final int MOVIE_TYPE_NORMAL = 0;
    private static final int MOVIE_TYPE_PANORAMA = 1;
    private static final int MOVIE_TYPE_ETC = 2;

    private SwipeMenuListView listView;
    private LinkListAdapter adapter;

    private Movie mMovie;

    /**
     * Full-screen container for the tutorial overlay. It is assigned only inside the layout
     * listener in createTutorial, so clickListener must not run before that.
     */
    private FrameLayout mTutorial;
    /**
     * Set by getHeaderView when the list header is inflated. createTutorial reads it to know
     * whether child 0 of the list is the header or the first link row.
     */
    private boolean isHeaderExist = false;
    View.OnClickListener clickListener = view -> {
        Timber.d("overlay onClickPlaylist.");
        Utils.animeFadeOut(mTutorial);
    };

    /**
     * Comes from the "access_key" extra when present, otherwise from mApi in initLoading. It is
     * passed on to the repository lookup and to VideoActivity.
     */
    private String accessKey;

    /**
     * True only when the access key extra equals "ar". Such a movie skips the login redirect, the
     * download and delete buttons, and downloading itself.
     */
    private boolean isAr = false;

    /**
     * Storage管理
     */
    private StorageHelper storageHelper;

    /**
     * ダウンロード要求フラグ
     */
    private boolean isDownload = false;

    /**
     * Serial of the movie shown, taken from the required "movie_serial" extra and forwarded to
     * LoginActivity when a login redirect happens.
     */
    private String targetId;

    /**
     * ダウンロード処理クラス
     */
    private DownloadAsyncTask mDat;

    /**
     * Tab that opened this screen, or tab_home when no referer was given. It is forwarded to
     * VideoActivity so playback keeps the same tab.
     */
    private int menuId;
    /**
     * Created together with the activity, so posts through it run on the main thread. onPrepared
     * uses it to change the progress dialog.
     */
    private Handler handler = new Handler();

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_movie_info;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Timber.d("onCreate");
        super.onCreate(savedInstanceState);
        initView();
        setVisibleBackBtn(true);
        setVisibleDownloadBtn(false);

        /* intentのチェック */
        if (getIntent() == null || !getIntent().hasExtra("movie_serial")) {

            /* アクティビティを終了する */
            this.finish();
            return;
        }

        // serial取得
        targetId = getIntent().getStringExtra("movie_serial");

        // The list is looked up before the permission check so that showContents can rely on it
        // once loading finishes, whether that happens now or after the permission result.
        listView = mContentView.findViewById(R.id.list_swipe_listview);
        if (getIntent().getStringExtra("access_key") != null) {
            accessKey = getIntent().getStringExtra("access_key");
            // Only the exact value "ar" switches on AR mode; any other key is kept as a normal
            // access key.
            if (accessKey.equals("ar")) {
                isAr = true;
            }
        }

        // Callbacks are registered before any API call, so token results and errors from later
        // download requests reach this activity.
        mApi.setCallbacks(this);

        // Loading waits for write permission because checkStorage and the download paths use
        // StorageHelper on external storage. Without the permission, loading resumes from
        // onRequestPermissionsResult.
        if (StorageHelper.isPermitted(this)) {
            initLoading();
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE) {
            // Only the first permission and result are inspected, which matches the single-entry
            // request made in onCreate. A denial leaves the screen empty and shows the storage
            // alert instead.
            if (permissions.length > 0 && grantResults.length > 0
                    && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0]) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                initLoading();
            } else {
                // WRITE許可がない場合
                showAlertDialog(getString(R.string.cannotWriteStorage));
            }
        }
    }

    private void initLoading() {
        Timber.v("initLoading");
        storageHelper = new StorageHelper(this);
        Timber.d("extra mTargetId : " + targetId);
        // AR movies can be viewed without a login. Anyone else is sent to LoginActivity, carrying
        // the serial and home as the referer tab.
        if (!mApi.isLogin() && !isAr) {
            Timber.d("Is not login.");
            /* ログイン画面へ遷移 */
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("movie_serial", targetId);
            intent.putExtra("referer_menu", R.id.tab_home);

            startActivity(intent);
            // The activity finishes right after handing off to the login screen, so the rest of
            // loading never runs in this instance.
            onStop();
            finish();
        } else {
            /* accessKeyを取得 */
            if (getIntent().getStringExtra("access_key") == null) {
                accessKey = mApi.getAccessKey();
                if (accessKey == null) {
                    // アクセスキーがnullの場合は終了
                    this.finish();
                    return;
                }
            }

            /* referer_menu */
            if (getIntent().getIntExtra("referer_menu", 0) != 0) {
                menuId = getIntent().getIntExtra("referer_menu", 0);
                setCurrentTab(menuId);
            } else {
                menuId = R.id.tab_home;
                setCurrentTab(R.id.tab_home);
            }

            // A null movie means the serial and key pair gave no record, so only an error dialog
            // is shown and the list stays unfilled.
            mMovie = MovieRepository.getMovieInfo(this, targetId, accessKey);
            if (mMovie != null) {
                checkStorage();
            } else {
                showErrorDialog(getString(R.string.msg_error_db));
            }
        }
    }

    private void checkStorage() {
        Timber.d("checkStorage isAr:%s", isAr);
        // Licensing.allow is called before any content is shown, on every path that reaches
        // showContents.
        Licensing.allow(this);

        // AR movies, and runs without storage permission, never show either the download or the
        // delete button. They go straight to the content.
        if (isAr || !StorageHelper.isPermitted(this)) {
            showContents();
            return;
        }
        // Exactly one of the two buttons is visible: download when no movie file exists for this
        // key and serial, delete when one does.
        if (!storageHelper.existsMovieFile(mMovie.getAccessKey(), mMovie.getTargetId())) {
            setVisibleDownloadBtn(true);
            setVisibleDeleteBtn(false);
        } else {
            setVisibleDownloadBtn(false);
            setVisibleDeleteBtn(true);
        }
        showContents();
    }

    private void showContents() {
        // The header is added before setAdapter, which older Android ListView versions require.
        // getHeaderView also sets isHeaderExist as a side effect here.
        listView.addHeaderView(getHeaderView(), null, false);

        setTitleText(mMovie.getArtist());

        TextView title = findViewById(R.id.movieinfo_title);
        title.setText(mMovie.getTitle());

        // With more than one link the info goes into the collapsible ExpandableTextView, which
        // leaves room for the list. Otherwise the plain TextView is shown.
        if (mMovie.getLinks().size() > 1) {
            ExpandableTextView info = findViewById(R.id.expand_text_view);
            info.setVisibility(View.VISIBLE);
            info.setText(mMovie.getInfo());
        } else {
            TextView info = findViewById(R.id.movieinfo_info);
            info.setVisibility(View.VISIBLE);
            info.setText(mMovie.getInfo());
        }

        this.createListView();
        listView.setAdapter(adapter);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // バックキーの制御
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While a download runs, back only cancels the task and consumes the key, and
            // onCanceled later resets the state. The screen stays open.
            if (isDownloading && mDat != null) {
                mDat.cancel(true);
                return true;
            } else {
                /* プレイヤーを停止する */
                unbindPlayerService();
                stopService(new Intent(this, PlayerService.class));

                if (getIntent().getIntExtra("referer_menu", 0) == 0) {
                    startHomeActivity();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        Timber.d("onResume : isDownload : " + isDownload);
        super.onResume();
        // Callbacks are re-registered only while a download request is pending, so a token reply
        // that arrives after returning to the screen still lands here.
        if (mApi != null && isDownload) {
            mApi.setCallbacks(this);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape hides the link list, which leaves the screen to the player. Portrait restores
        // the list, and other orientations leave it as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            listView.setVisibility(View.GONE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            listView.setVisibility(View.VISIBLE);
        }
    }

    private void createTutorial() {
        // The overlay is built in a global layout listener because row and view heights are only
        // known after layout. The listener removes itself after its first call, whether or not a
        // tutorial was shown.
        listView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        View contentView = getWindow().findViewById(Window.ID_ANDROID_CONTENT);

                        // チュートリアルの表示
                        RelativeLayout tutorialView = (RelativeLayout) getLayoutInflater()
                                .inflate(R.layout.tutorial_movieinfo, null);

                        mTutorial = findViewById(R.id.main_fullscreen_content);
                        mTutorial.removeAllViews();
                        mTutorial.addView(tutorialView);
                        mTutorial.setBackgroundColor(Color.TRANSPARENT);
                        ImageView overlay = findViewById(R.id.overlay);

                        View listHeaderView = null;
                        View listItemView = null;

                        View headerView = findViewById(R.id.main_title_bar);

                        // With a header, child 0 is the header and child 1 is the first link row.
                        // Without one, child 0 is the first link row.
                        if (isHeaderExist) {
                            listHeaderView = listView.getChildAt(0);
                            listItemView = listView.getChildAt(1);
                        } else {
                            listItemView = listView.getChildAt(0);
                        }

                        // The tutorial needs a visible first link row. If there is none, nothing
                        // is saved, so the next playback start tries again.
                        if (listItemView != null) {
                            int videoHeight = 0;
                            // Normal movies measure the surface player's height. Otherwise the
                            // stream player's height is used, and the height stays 0 when the
                            // chosen player is null.
                            if (mMovieType == MOVIE_TYPE_NORMAL && surfaceVideoPlayer != null) {
                                videoHeight = surfaceVideoPlayer.getHeight();
                            } else if (streamVideoPlayer != null) {
                                videoHeight = streamVideoPlayer.getHeight();
                            }

                            // The highlight starts below the video, the title bar and the list
                            // header. For example, a video of 600, a bar of 120 and a header of
                            // 200 give 920. A row of 150 then gives a rectangle from y 925 to
                            // 1065, inset 5 pixels on every side.
                            int showPosition = videoHeight;
                            if (isHeaderExist) {
                                showPosition = showPosition + headerView.getHeight() + listHeaderView.getHeight();
                            } else {
                                showPosition = showPosition + headerView.getHeight();
                            }
                            int showHeight = listItemView.getHeight();
                            overlay.setImageBitmap(Utils.makeMaskImageSquare(contentView.getWidth(),
                                    contentView.getHeight(),
                                    new Rect(5, showPosition + 5, contentView.getWidth() - 5, (showPosition + showHeight) -5), 5));

                            mTutorial.setVisibility(View.VISIBLE);
                            Utils.animeFadeIn(mTutorial);
                            // The preference is saved as soon as the overlay appears, so
                            // getTutorial keeps it from being built again on later playback
                            // starts.
                            saveTutorial();
                            // Tapping anywhere on the overlay fades it out through clickListener.
                            mTutorial.setOnClickListener(clickListener);
                            Timber.d("headerView: " + headerView.getHeight());
                            Timber.d("listHeaderView: " + listHeaderView.getHeight());
                            Timber.d("listItemView: " + listItemView.getHeight());
                        }

                        // レイアウトリスナーを解除する
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                }
        );
    }

    private void saveTutorial() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        // The key is only ever set to true. Nothing here clears it, so the tutorial is shown at
        // most once per install.
        editor.putBoolean("show_tutorial_movieinfo", true).apply();
    }

    private boolean getTutorial() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to false, which means a fresh install has not seen the tutorial yet.
        return sp.getBoolean("show_tutorial_movieinfo", false);
    }

    private void createListView() {
        adapter = new LinkListAdapter(getApplicationContext(), R.id.link_title, mMovie.getLinks(), MOVIE_TYPE_ETC);

        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // Only view type 0 gets a swipe menu, and that menu holds a single share button.
                // Rows of other view types cannot be swiped open.
                switch (menu.getViewType()) {
                    case 0:
                        createMenu1(menu);
                }
            }

            private void createMenu1(SwipeMenu menu) {
                SwipeMenuItem item = new SwipeMenuItem(getApplicationContext());
                item.setBackground(new ColorDrawable(Color.rgb(255, 255, 255)));
                item.setWidth(getResources().getDimensionPixelSize(R.dimen.list_row_menu_width));
                item.setIcon(R.drawable.btn_share);
                menu.addMenuItem(item);
            }
        };

        listView.setMenuCreator(creator);

        // SWIPE時の処理
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                Timber.d("onMenuItemClick position:" + position);
                Timber.d("onMenuItemClick index:" + index);
                switch (index) {
                    case 0:
                        // share
                        int listSize = mMovie.getLinks().size();
                        // The swiped row's link is read at position + 1, and the bounds check
                        // stops a swipe on the last row from reading past the list. Index 0 is the
                        // only menu item, the share button.
                        if(listSize > (position + 1)) {
                            Link item = mMovie.getLinks().get(position + 1);

                            String title = item.getTitle();
                            String url = item.getUrl();

                            addShare(title, url);
                        }
                        break;
                }
                // Returning false lets SwipeMenuListView close the swiped menu after the share
                // action.
                return false;
            }
        });

        // add OnItemClickListener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Timber.d("onItemClick position:" + position);
                Timber.d("onItemClick id:" + id);

                // Position 0 is the list header and is ignored. Other positions read the link at
                // that same position, guarded by the list size.
                if (position == 0) {
                    // ListViewのヘッダ部分がクリックされた場合
                } else {
                    // ListViewの個々がクリックされた時
                    if (mMovie.getLinks().size() > position) {
                        Link listItem = mMovie.getLinks().get(position);

                        String url = listItem.getUrl();
                        // Link types 1 and 2 play in VideoActivity and 9 plays as a panorama. Any
                        // other type, unknown ones included, opens in the in-app browser.
                        switch (listItem.getType()) {
                            // 種別ごとの処理を呼び出す
                            case 1:
                            case 2:
                                playMovie(url);
                                break;

                            case 9:
                                // Panorama
                                playPanorama(url);
                                break;

                            default:
                                // Link
                                showBrowser(url);
                                break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Inflated without a parent. Callers add it as a non-selectable header, so it does not reach
     * onItemClick as a normal row.
     */
    private View getHeaderView() {
        isHeaderExist = true;

        return getLayoutInflater().inflate(R.layout.view_movieinfo_list_header, null);
    }

    public void onClickedDownloadBtn(View v) {
        Timber.v("onClickedDownloadBtn");
        // The button is disabled first so repeated taps cannot start a second request. Every exit
        // path below either re-enables it or hands it to a later callback that does.
        setEnableDownloadBtn(false);

        // ARはダウンロード対象外
        if (isAr) {
            setEnableDownloadBtn(true);
            return;
        }

        // If the file already exists, no download starts and the screen just switches to the
        // delete button.
        if (storageHelper.existsMovieFile(mMovie.getAccessKey(), mMovie.getTargetId())) {
            setVisibleDownloadBtn(false);
            setVisibleDeleteBtn(true);

            setEnableDeleteBtn(true);
        } else {
            boolean makeDirSuccess = false;
            // Walks the user dirs until one exists or can be created. For dirs A (missing, mkdirs
            // fails), B (exists) and C (missing), A is skipped and B sets the flag. C is then
            // counted without calling mkdirs, because the flag short-circuits that call.
            for (File Folder : storageHelper.getUserDirs(mMovie.getAccessKey())) {
                if (!Folder.exists()) {
                    /* 保存先がない場合は作成を試みる */
                    if (!makeDirSuccess && !Folder.mkdirs()) {
                        continue;
                    }
                }
                makeDirSuccess = true;
            }

            // With no usable folder the download is refused, and the button is enabled again for a
            // retry.
            if (!makeDirSuccess) {
                setEnableDownloadBtn(true);
                showErrorDialog(getString(R.string.msg_error_mkdir_failed));
                return;
            }

            // Playback is paused and the remote controller hidden before the progress dialog
            // appears. The controller comes back through the dialogs that follow a finished
            // download or delete.
            mPlayerService.processPauseRequest();
            mPlayerService.hideRemoteController();

            // isDownloading makes onKeyDown cancel instead of leaving and makes onSensorChanged
            // ignore events. isDownload lets callbackTokenSuccess and onResume know that a
            // download request is pending.
            isDownloading = true;
            isDownload = true;
            mApi.setCallbacks(this);

            showProgress();

            // トークンを取得
            mApi.token(mMovie.getTargetId(), true);
        }
    }

    public void onClickedDeleteBtn(View v) {
        mPlayerService.hideRemoteController();
        setEnableDeleteBtn(false);

        // The dialog cannot be cancelled, so the delete button stays disabled until OK or Cancel
        // is pressed.
        new AlertDialog.Builder(this)
                .setMessage(R.string.msg_delete_download_movie_confirm)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Deletion runs on the io scheduler. success only holds the result of the
                        // last existing file deleted, and it is not read, because both the success
                        // and the error handler go to afterDeleteMovieFile.
                        Disposable d = Single.create(emitter -> {
                            boolean success = false;
                            for (File playFile : storageHelper.getMovieFiles(mMovie.getAccessKey(), mMovie.getTargetId())) {
                                if (playFile.exists()) {
                                    success = playFile.delete();
                                }
                            }
                            emitter.onSuccess(success);
                        }).subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        result -> {
                                            afterDeleteMovieFile();
                                        }, error -> {
                                            Timber.e(error, "failed delete movie");
                                            afterDeleteMovieFile();
                                        }
                                );
                        // Registering the disposable ties this deletion to the activity's
                        // disposable handling.
                        addDisposable(d);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancel undoes the setup done before the dialog, showing the controller
                        // and enabling the delete button again.
                        mPlayerService.showRemoteController();
                        setEnableDeleteBtn(true);
                    }
                }).setCancelable(false).create().show();
    }

    private void afterDeleteMovieFile() {
        setVisibleDownloadBtn(true);
        setVisibleDeleteBtn(false);

        setEnableDeleteBtn(true);

        DatabaseHelper db = DatabaseHelper.getInstance(this, null);
        db.openRead();
        HistoryDataModel hData = new HistoryDataModel(db);
        // The history record for this serial and key is marked as no longer downloaded, whether or
        // not every file was actually removed.
        hData.updateDownloaded(mMovie.getTargetId(), mMovie.getAccessKey(), false);
        db.close();

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.msg_delete_download_movie)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Pressing OK saves the resume position before playNew(false) restarts
                        // playback, so playback now comes from the stream rather than the deleted
                        // file and resumes where it was.
                        mPlayerService.saveResumePosition();
                        mPlayerService.showRemoteController();
                        mPlayerService.playNew(false);
                    }
                }).setCancelable(false).create();
        AlertDialogFragment dialogFragment = AlertDialogFragment.create(alertDialog);
        dialogFragment.show(getSupportFragmentManager(), "alertDialog2");
    }

    private void showBrowser(String url) {
        // The player service is told about the link request before BrowserActivity starts. Share
        // links and auto links also pass through here.
        mPlayerService.processLinkRequest();

        Intent intent = new Intent(getApplicationContext(), BrowserActivity.class);
        intent.putExtra("url", url);

        startActivity(intent);
    }

    /**
     * Serial, access key and referer tab are forwarded so that VideoActivity can identify the
     * movie and keep the same tab.
     */
    private void playMovie(String url) {
        Intent intent = new Intent(getApplicationContext(), VideoActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("movie_serial", mMovie.getTargetId());
        intent.putExtra("access_key", accessKey);
        intent.putExtra("referer_menu", menuId);
        startActivity(intent);
    }

    private void playPanorama(String url) {
        Timber.d("playPanorama:" + url);
        // Panorama playback receives only the URL, with no movie serial or access key.
        Intent intent = new Intent(getApplicationContext(), StreamPlayerActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    private void addShare(final String title, final String url) {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getString(R.string.msg_share_alert))
                .setPositiveButton(getString(R.string.msg_facebook), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The link URL is appended to the share prefix as an encoded query value.
                        String facebookShareUrl = getString(R.string.share_url_facebook);
                        facebookShareUrl += Uri.encode(url);
                        showBrowser(facebookShareUrl);
                    }
                })
                .setNeutralButton(getString(R.string.msg_twitter), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String twitterShareUrl = getString(R.string.share_url_twitter);
                        // The text appended is the title, a colon, then the URL, encoded as one
                        // query value.
                        twitterShareUrl += Uri.encode(title + ":" + url);
                        showBrowser(twitterShareUrl);
                    }
                })
                .setNegativeButton(getString(R.string.msg_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
        // Called after show, since the dialog is styled once it is on screen.
        setAlertDialogColor(alert);
    }

    /**
     * For Api Callbacks
     */
    public void callbackResponseError(String api, int errType, int httpStatus) {
        // Any API error during the token request ends the progress and the download, and
        // re-enables the download button with a generic message.
        isDownloading = false;
        isDownload = false;
        hideProgress();
        setEnableDownloadBtn(true);
        showErrorDialog(getString(R.string.msg_error_download_file));
    }

    /**
     * The crypt key is stored on the movie every time a token arrives, but a download starts only
     * while isDownload is set.
     */
    public void callbackTokenSuccess(String movieUrl, String cryptKey) {
        Timber.d("callbackTokenSuccess movieUrl:%s cryptKey:%s", movieUrl, cryptKey);
        hideProgress();
        mMovie.setCryptKey(cryptKey);
        if (isDownload) {
            Timber.d("isDownload: %s", isDownload);
            // The download writes to "<serial>.tmp" in the user dirs. onCompleted looks for that
            // same name and renames it, so both places must use the same pattern.
            mDat = new DownloadAsyncTask(movieUrl, storageHelper.getUserDirs(mMovie.getAccessKey()), mMovie.getTargetId() + ".tmp", this);
            mDat.setUA(Api.getUserAgent());
            mDat.execute();
            // The progress dialog is built from the task itself, so onUpdateDownloadSize and
            // onPrepared can update it through progressDialogFragment.
            showProgress(mDat.getProgressDialogBuilder());
        }
    }

    /**
     * Start playing a new video.
     */
    protected void onPlayerPlayStart(int duration) {
        Timber.d("onPlayerPlayStart");
        super.onPlayerPlayStart(duration);
        // The tutorial is built only while the saved flag is unset. After the overlay has been
        // shown once, later playback starts skip it.
        if (!getTutorial()) {
            createTutorial();
        }
    }

    /**
     * Video paused.
     */
    protected void onPlayerPaused() {
        Timber.d("onPlayerPaused");
        super.onPlayerPaused();
        // Pausing and finishing both hand off to the auto link, if the movie has one.
        processAutoLink();
    }

    /**
     * Video has been completed.
     */
    protected void onPlayerCompletion() {
        Timber.d("onPlayerCompletion");
        super.onPlayerCompletion();
        processAutoLink();
    }

    /**
     * Error occurred while playing the video.
     */
    protected void onPlayerError(String message, boolean isLocal) {
        Timber.d("onPlayerError");
        // A failure of non-local playback hides the download button. Local playback errors leave
        // the button as it is.
        if (!isLocal) {
            setVisibleDownloadBtn(false);
        }
        super.onPlayerError(message, isLocal);
    }

    /**
     * call when failed get token
     */
    @Override
    public void callbackTokenError(String message) {
        isDownloading = false;
        isDownload = false;
        hideProgress();
        setEnableDownloadBtn(true);
        // An empty message from the server falls back to the generic download error text.
        showErrorDialog(StringUtil.strCheckNull(message) ? getString(R.string.msg_error_download_file) : message);
    }

    /**
     * DLプログレスを更新する
     *
     * @param size 追加分のプログレス
     */
    @Override
    public void onUpdateDownloadSize(final int size) {
        // Size changes arriving before the progress dialog exists are dropped.
        if (progressDialogFragment != null) {
            progressDialogFragment.changeProgressSize(size);
        }
    }

    /**
     * DL準備完了時に呼ばれる
     *
     * @param progressMax プログレス最大値
     */
    @Override
    public void onPrepared(int progressMax) {
        if (progressDialogFragment != null) {
            // The max change is posted through the main-thread handler, while initProgressDialog
            // on the task runs directly on the calling thread.
            handler.post(() -> progressDialogFragment.changeProgressMax(progressMax));
        }
        // for progress
        mDat.initProgressDialog(progressMax);
    }

    /**
     * ダウンロード後コールバック
     */
    @Override
    public void onCompleted() {
        hideProgress();

        // 一時ファイルを本ファイルへ移動
        String name = mMovie.getTargetId() + ".tmp";

        File tmpFile = null;
        // The temporary file is taken from the first user dir that holds it, matching the dirs
        // handed to DownloadAsyncTask.
        for (File tmpDir : storageHelper.getUserDirs(mMovie.getAccessKey())) {
            File tmp = new File(tmpDir, name);
            if (tmp.exists()) {
                tmpFile = tmp;
                break;
            }
        }

        // A download that left no temporary file counts as failed. The flags are reset here
        // because the doFinally below is never reached on this path.
        if (tmpFile == null) {
            /* 保存ファイルが存在しない */
            setEnableDownloadBtn(true);
            showErrorDialog(getString(R.string.msg_error_download_movie));

            isDownloading = false;
            isDownload = false;
            return;
        }

        File finalTmpFile = tmpFile;
        Disposable d = Single.create(emitter -> {
            for (File movieFile : storageHelper.getMovieFiles(mMovie.getAccessKey(), mMovie.getTargetId())) {
                // Renames into the first movie file path that accepts the rename. If none does,
                // the IOException reaches the error branch, which drops the temporary file and
                // tells the user.
                if (finalTmpFile.renameTo(movieFile)) {
                    emitter.onSuccess(true);
                    return;
                }
            }
            // Runs only when no movie file path accepted the rename.
            emitter.onError(new IOException("failed copy file."));
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    isDownloading = false;
                    isDownload = false;

                    setEnableDownloadBtn(true);
                })
                .subscribe(
                        result -> {
                            setVisibleDeleteBtn(true);
                            setVisibleDownloadBtn(false);
                            DatabaseHelper db = DatabaseHelper.getInstance(this, null);
                            db.openRead();
                            HistoryDataModel hData = new HistoryDataModel(db);
                            // The history record is marked as downloaded only after the rename
                            // succeeds.
                            hData.updateDownloaded(mMovie.getTargetId(), mMovie.getAccessKey(), true);
                            db.close();

                            showAlertDialog(getString(R.string.msg_download_movie), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Pressing OK saves the resume position and restarts playback
                                    // with playNew(false), so the new local file is used from the
                                    // same point.
                                    mPlayerService.saveResumePosition();
                                    mPlayerService.showRemoteController();
                                    mPlayerService.playNew(false);
                                }
                            });
                        }, error -> {
                            Timber.e(error);
                            // A failed rename deletes the temporary file, so a later download
                            // starts from scratch.
                            finalTmpFile.delete();
                            showErrorDialog(getString(R.string.msg_error_download_movie));
                        }
                );
        addDisposable(d);
    }

    /**
     * @param e 発生した例外
     */
    @Override
    public void onError(Throwable e) {
        isDownloading = false;
        isDownload = false;

        hideProgress();

        setEnableDownloadBtn(true);
        // Only an ErrnoException cause carrying ENOSPC gets the no-space message. A null
        // exception, no cause or any other errno gets the generic download error.
        if (e != null && e.getCause() != null && e.getCause() instanceof ErrnoException && ((ErrnoException) e.getCause()).errno == OsConstants.ENOSPC) {
            showErrorDialog(getString(R.string.msg_error_download_movie_no_space));
        } else {
            showErrorDialog(getString(R.string.msg_error_download_movie));
        }
    }

    @Override
    public void onCanceled() {
        // Reached after back cancels the task in onKeyDown. It clears both flags and enables the
        // button again, but shows no message.
        isDownloading = false;
        isDownload = false;

        hideProgress();
        setEnableDownloadBtn(true);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Sensor events are dropped during a download, so the base class does not react to them
        // while the progress dialog is up.
        if (isDownloading) return;
        super.onSensorChanged(event);
    }

    private void processAutoLink() {
        Timber.d("processAutoLink");
        // The browser opens only when strCheckNull is false for the movie's auto link. Otherwise
        // pause and completion do nothing more.
        if (!StringUtil.strCheckNull(mMovie.getAutoLink())) {
            showBrowser(mMovie.getAutoLink());
        }
    }
}
