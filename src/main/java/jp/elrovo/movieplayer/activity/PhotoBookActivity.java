/*
 * Shows a photo book as a PDF, either from a copy kept in user storage or streamed from a URL that
 * a token request returns, and lets the user download it for offline reading or delete the stored
 * copy. Startup runs onCreate, then the storage-permission result, then initLoading, which checks
 * login and the book's date windows before checkStorage and loadPhotoBook choose a local file or
 * ask the Api for a token. The isDownload flag tells callbackTokenSuccess whether the returned URL
 * is streamed into the viewer or fetched by DownloadAsyncTask into a temporary file. After a
 * download finishes or a stored copy is deleted, the history record's downloaded flag is updated
 * and initLoading runs again so the viewer reloads from the new source.
 */
package jp.elrovo.movieplayer.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.config.ToolManagerBuilder;
import com.soldebex.pdf.controls.ThumbnailSlider;
import com.soldebex.pdf.controls.ThumbnailsViewFragment;
import com.soldebex.pdf.tools.ToolManager;
import com.soldebex.pdf.utils.AppUtils;

import fr.maxcom.libmedia.Licensing;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.database.DatabaseHelper;
import jp.elrovo.movieplayer.database.HistoryDataModel;
import jp.elrovo.movieplayer.database.Movie;
import jp.elrovo.movieplayer.database.MovieRepository;
import jp.elrovo.movieplayer.fragment.dialog.AlertDialogFragment;
import jp.elrovo.movieplayer.util.Api;
import jp.elrovo.movieplayer.util.DownloadAsyncTask;
import jp.elrovo.movieplayer.util.StorageHelper;
import jp.elrovo.movieplayer.util.StringUtil;

import timber.log.Timber;

public class PhotoBookActivity extends BaseControlActivity implements
        Api.TokenCallbacks,
        Api.ResponseErrorCallbacks,
        DownloadAsyncTask.DownloadListener,
        PDFViewCtrl.DocumentDownloadListener,
        PDFViewCtrl.DocumentLoadListener,
        PDFViewCtrl.PageChangeListener {

    private PDFViewCtrl mPdfViewCtrl = null;
    /**
     * Holds only documents opened from local storage, so they can be closed when replaced or on
     * destroy; documents streamed by openUrlAsync are not kept here.
     */
    private PDFDoc mPdfDoc = null;
    private ThumbnailSlider thumbnailSlider = null;
    private StorageHelper storageHelper;
    private String targetId;
    /**
     * Taken from the intent when present; otherwise initLoading fills it from the Api's stored
     * key.
     */
    private String accessKey;
    private Movie mPhotoBook;
    protected View mContentView;
    /**
     * The running download; onPrepared calls into it, so it must be assigned before the task
     * starts reporting.
     */
    private DownloadAsyncTask mDat;
    /**
     * True from a download button press until completion, error or cancel; it selects the download
     * branch in callbackTokenSuccess.
     */
    private boolean isDownload = false;
    /**
     * Mirrors the last showLoading call so single taps are ignored while loading.
     */
    private boolean isLoading = false;
    /**
     * Created with the activity on the main thread, so posted work runs on that thread.
     */
    private Handler handler = new Handler();
    private GestureDetectorCompat mDetector;
    /**
     * Toggled by each confirmed single tap once loading has finished.
     */
    private boolean isFullScreen = false;
    protected Api mApi;
    private static final int REQUEST_CODE = 1;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Timber.d("onCreate");

        super.onCreate(savedInstanceState);
        initView();

        setVisibleBackBtn(true);
        setVisibleDownloadBtn(false);
        // Without a target id there is nothing to look up, so the activity closes before any view
        // is inflated.
        if (getIntent() == null || !getIntent().hasExtra("photobook_target_id")) {
            finish();
            return;
        }
        targetId = getIntent().getStringExtra("photobook_target_id");
        if (getIntent().getStringExtra("access_key") != null) {
            accessKey = getIntent().getStringExtra("access_key");
        }

        mContentView = getLayoutInflater().inflate(R.layout.activity_photo_book, null);
        setMainContentView(mContentView);

        mDetector = new GestureDetectorCompat(this, new GestureListener());

        mPdfViewCtrl = findViewById(R.id.pdfviewctrl);
        mPdfViewCtrl.addDocumentDownloadListener(this);
        mPdfViewCtrl.addDocumentLoadListener(this);
        mPdfViewCtrl.addPageChangeListener(this);
        // Every touch goes to the gesture detector so single taps can toggle full screen; the
        // activity's own onTouchEvent result is returned.
        mPdfViewCtrl.setOnTouchListener((View v, MotionEvent event) -> {
            v.performClick();
            mDetector.onTouchEvent(event);
            return super.onTouchEvent(event);
        });

        try {
            AppUtils.setupPDFViewCtrl(mPdfViewCtrl);
            mPdfViewCtrl.setupThumbnails(true, true, true, 0, 200000000L, 0.4);
            mPdfViewCtrl.setMaintainZoomEnabled(false);
            mPdfViewCtrl.setPageRefViewMode(PDFViewCtrl.PageViewMode.FIT_PAGE);
        } catch (PDFNetException e) {
            showErrorDialog(getString(R.string.msg_error_photobook_loading));
            finish();
        }

        // Fit-page single mode shows one whole page at a time.
        mPdfViewCtrl.setPagePresentationMode(PDFViewCtrl.PagePresentationMode.SINGLE);
        mPdfViewCtrl.setPreferredViewMode(PDFViewCtrl.PageViewMode.FIT_PAGE);
        mPdfViewCtrl.setPageViewMode(PDFViewCtrl.PageViewMode.FIT_PAGE);

        ToolManager toolManager = ToolManagerBuilder.from().build(this, mPdfViewCtrl);
        mPdfViewCtrl.setToolManager(toolManager);

        mApi = Api.getInstance(getApplicationContext());
        mApi.startQueue();

        // Routes token and response-error callbacks to this activity; onClickedDownloadBtn sets it
        // again before its own request.
        mApi.setCallbacks(this);

        storageHelper = new StorageHelper(this);

        thumbnailSlider = findViewById(R.id.thumbnailSlider);
        // Only menu index 0 is handled, opening the thumbnail grid; other indexes do nothing.
        thumbnailSlider.setOnMenuItemClickedListener(itemIndex -> {
            if (itemIndex == 0) {
                showThumbnailsFragment(getSupportFragmentManager());
            }
        });

        // Loading waits for write permission; when it is not yet granted,
        // onRequestPermissionsResult continues the flow.
        if (StorageHelper.isPermitted(this)) {
            initLoading();
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE) {
            // Loading goes on only when the first result is the write permission and it was
            // granted; empty arrays, as from an interrupted request, or a denial show an alert and
            // nothing loads.
            if (permissions.length > 0 && grantResults.length > 0
                    && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0]) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initLoading();
            } else {
                showAlertDialog(getString(R.string.cannotWriteStoragePhotoBook));
            }
        }
    }

    /**
     * ログインチェック、写真集情報の取得
     */
    final void initLoading() {
        Timber.v("initLoading");
        showLoading(true);

        Timber.d("extra mTargetId : " + targetId);

        // A logged-out user is sent to the login screen with the target id and photo tab, and this
        // activity closes.
        if (!mApi.isLogin()) {
            Timber.d("Is not login.");
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("movie_serial", targetId);
            intent.putExtra("referer_menu", R.id.tab_photo);
            startActivity(intent);
            onStop();
            finish();
        } else {
            // With no key in the intent the Api's stored key is used; if that is null too there is
            // no account to look up, so the activity closes.
            if (getIntent().getStringExtra("access_key") == null) {
                this.accessKey = mApi.getAccessKey();
                if (accessKey == null) {
                    finish();
                    return;
                }
            }

            // A non-zero referer_menu extra selects that tab; 0 or a missing extra falls back to
            // the photo tab.
            setCurrentTab(getIntent().getIntExtra("referer_menu", 0) != 0 ? getIntent().getIntExtra("referer_menu", 0) : R.id.tab_photo);
            mPhotoBook = MovieRepository.getMovieInfo(this, targetId, accessKey);

            // A failed lookup shows a database error and hides the loading state but leaves the
            // activity open.
            if (mPhotoBook == null) {
                showErrorDialog(getString(R.string.msg_error_db));
                showLoading(false);
            } else {
                boolean isExistsCache = storageHelper.getExistsPhotoBookFile(mPhotoBook.getAccessKey(), mPhotoBook.getTargetId()) != null ? true : false;
                Date now = new Date();
                // Pincode dates block only when no copy is stored, while play dates block always.
                // For example, a pincode end of yesterday with a stored file still opens, but a
                // play end of yesterday refuses even with the file present.
                if (isExistsCache == false && mPhotoBook.getPincodeFromDate() != null && mPhotoBook.getPincodeFromDate().after(now)
                        || isExistsCache == false && mPhotoBook.getPincodeToDate() != null && mPhotoBook.getPincodeToDate().before(now)
                        || mPhotoBook.getPlayFromDate() != null && mPhotoBook.getPlayFromDate().after(now)
                        || mPhotoBook.getPlayToDate() != null && mPhotoBook.getPlayToDate().before(now)) {
                    showLoading(false);
                    mPdfViewCtrl.setVisibility(View.INVISIBLE);
                    thumbnailSlider.setVisibility(View.INVISIBLE);
                    setVisibleDownloadBtn(false);
                    showErrorDialog(getString(R.string.msg_error_photobook_expired), (dialog, which) -> {
                        finish();
                    });
                } else {
                    // The title bar shows the artist of the book.
                    setTitleText(mPhotoBook.getArtist());
                    checkStorage();
                }
            }
        }
    }

    /**
     * ストレージにデータがあるかチェック
     */
    private void checkStorage() {
        Timber.d("checkStorage");
        Licensing.allow(this);
        // Without permission the buttons are left as they are and loading still goes ahead.
        if (!StorageHelper.isPermitted(this)) {
            loadPhotoBook();
        } else {
            // Exactly one of download and delete is shown, depending on whether a stored file
            // exists.
            if (!storageHelper.existsPhotoBookFile(mPhotoBook.getAccessKey(), mPhotoBook.getTargetId())) {
                setVisibleDownloadBtn(true);
                setVisibleDeleteBtn(false);
            } else {
                setVisibleDownloadBtn(false);
                setVisibleDeleteBtn(true);
            }

            loadPhotoBook();
        }
    }

    /**
     * 写真集を読み込む
     */
    private void loadPhotoBook() {
        Timber.d("loadPhotoBook");

        try {
            // A stored file is preferred and opened at once, hiding the loading state here.
            File photoBookFile = storageHelper.getExistsPhotoBookFile(mPhotoBook.getAccessKey(), mPhotoBook.getTargetId());

            if (photoBookFile != null) {
                viewFromLocalStorage(photoBookFile.getPath());
                mPdfViewCtrl.requestRendering();
                mPdfViewCtrl.setPageViewMode(PDFViewCtrl.PageViewMode.FIT_PAGE);
                showLoading(false);
            } else {
                // No stored file: the token reply arrives in callbackTokenSuccess with isDownload
                // false, so the URL is streamed; the download button makes the same call with true
                // as the second argument.
                mApi.token(mPhotoBook.getTargetId(), false, false); // Call token
            }
        } catch (PDFNetException e) {
            showErrorDialog(getString(R.string.msg_error_photobook_loading));
            finish();
        }
    }

    /**
     * サーバーのURLから読み込む
     * @param url
     * @throws PDFNetException
     */
    private void viewFromHttpUrl(String url) throws PDFNetException {
        // Pages are reported to onDownloadEvent as they arrive, which is where the loading state
        // ends for streamed books.
        mPdfViewCtrl.openUrlAsync(url, null, null, null);
    }

    /**
     * ローカルストレージから読み込む
     * @param path
     * @throws PDFNetException
     */
    public void viewFromLocalStorage(String path) throws PDFNetException {
        PDFDoc oldDoc = mPdfDoc;
        mPdfDoc = new PDFDoc(path);
        // The new document is set on the view before the old one is closed, so the view never
        // refers to a closed document.
        mPdfViewCtrl.setDoc(mPdfDoc);
        if (oldDoc != null) {
            oldDoc.close();
        }
    }


    public void showThumbnailsFragment(FragmentManager fragmentManager) {
        Timber.d("showThumbnailsFragment");
        // With no document loaded there are no thumbnails, so the call does nothing.
        if (mPdfViewCtrl.getDoc() == null) {
            return;
        }

        ThumbnailsViewFragment thumbnailsViewDialogFragment = ThumbnailsViewFragment.newInstance(true);
        thumbnailsViewDialogFragment.setPdfViewCtrl(mPdfViewCtrl);
        thumbnailsViewDialogFragment.setTitle(getString(R.string.photobook_thumbnails_view));
        thumbnailsViewDialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, 0);
        thumbnailsViewDialogFragment.show(fragmentManager, "thumbnails_view_dialog");
        // Running pending transactions creates the dialog now, so getDialog and getView return it
        // on the next lines.
        fragmentManager.executePendingTransactions();
        thumbnailsViewDialogFragment.getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        Toolbar toolbar = thumbnailsViewDialogFragment.getView().findViewById(R.id.controls_thumbnails_view_toolbar);
        MenuItem menuItem = toolbar.getMenu().findItem(R.id.action_filter);
        menuItem.setVisible(false);
        // On dismiss the slider moves to the page chosen in the grid.
        thumbnailsViewDialogFragment.setOnThumbnailsViewDialogDismissListener((currentPage, pageCountChanged) -> {
            Timber.d("ThumbnailsFragment closed: %s %s", currentPage, pageCountChanged);
            thumbnailSlider.setProgress(currentPage);
        });
    }

    /**
     * ダウンロード処理開始
     * @param view
     */
    public void onClickedDownloadBtn(View view) {
        Timber.v("onClickedDownloadBtn");
        // Disabled at once to block repeated taps; each path below either re-enables it or hands
        // over to the token callbacks.
        setEnableDownloadBtn(false);

        // ファイルが存在した場合
        if (storageHelper.existsPhotoBookFile(mPhotoBook.getAccessKey(), mPhotoBook.getTargetId())) {
            setVisibleDownloadBtn(false);
            setVisibleDeleteBtn(true);
            setEnableDeleteBtn(true);
            return;
        }

        // 存在するか作成できたディレクトリが一つでもあれば続行
        boolean canGo = false;
        // A directory counts if it exists or mkdirs succeeds; once one counts, the remaining
        // directories are not created but the loop still runs to the end.
        for(File path : storageHelper.getUserDirs(mPhotoBook.getAccessKey())) {
            if (!path.exists() && !canGo && !path.mkdirs()) {
                continue;
            }
            canGo = true;
        }

        if (!canGo) {
            setEnableDownloadBtn(true);
            showErrorDialog(getString(R.string.msg_error_mkdir_failed));
            return;
        }

        // Set before the token request so that callbackTokenSuccess starts a download instead of
        // streaming.
        isDownload = true;
        mApi.setCallbacks(this);
        showProgress();
        mApi.token(mPhotoBook.getTargetId(), true, false); // サーバーにリクエストしてURLを取得
    }

    /**
     * 削除処理開始
     * @param view
     */
    public void onClickedDeleteBtn(View view) {

        // Stays disabled until the dialog is answered; Cancel enables it again.
        setEnableDeleteBtn(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_delete_download_movie_confirm)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Files are deleted on an io thread and the result is observed on the main
                        // thread; success and error both lead to afterDeletePhotoBookFile, so the
                        // UI resets even if deletion threw.
                        Disposable disposable = Single.create(emitter -> {
                            boolean isDeleted = false;

                            for(File file : storageHelper.getPhotoBookFiles(mPhotoBook.getAccessKey(), mPhotoBook.getTargetId())) {
                                if(!file.exists()) {
                                    continue;
                                }

                                isDeleted = file.delete();
                            }

                            emitter.onSuccess(isDeleted);
                        })
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(result -> {
                                    afterDeletePhotoBookFile();
                                }, error -> {
                                    Timber.e(error, "failed delete photobook");
                                    afterDeletePhotoBookFile();
                                });

                        // Registered with the base class together with the other subscriptions of
                        // this activity.
                        addDisposable(disposable);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setEnableDeleteBtn(true);
                    }
                })
                .setCancelable(false);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Restores the download button, clears the downloaded flag in history, and after OK reruns
     * initLoading, which now finds no stored file and streams.
     */
    private void afterDeletePhotoBookFile() {
        setVisibleDownloadBtn(true);
        setVisibleDeleteBtn(false);
        setEnableDeleteBtn(true);

        //downloaded値を更新
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this, null);
        databaseHelper.openRead();
        HistoryDataModel historyDataModel = new HistoryDataModel(databaseHelper);
        historyDataModel.updateDownloaded(mPhotoBook.getTargetId(), mPhotoBook.getAccessKey(), false);
        databaseHelper.close();

        //ダイアログ表示
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_delete_download_movie)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        initLoading();
                    }
                })
                .setCancelable(false);

        AlertDialog alertDialog = builder.create();
        // Shown through a dialog fragment instead of alertDialog.show().
        AlertDialogFragment alertDialogFragment = AlertDialogFragment.create(alertDialog);
        alertDialogFragment.show(getSupportFragmentManager(), "alertDialog2");
    }

    /**
     * トークン取得後の処理
     */
    @Override
    public void callbackTokenSuccess(String photoBookUrl, String cryptKey) {
        Timber.d("callbackTokenSuccess photoBookUrl:%s", photoBookUrl);
        hideProgress();

        // The same callback serves both flows; isDownload, set only by the download button, picks
        // the branch.
        if (isDownload) {
            Timber.d("isDownload: %s", isDownload);

            // Downloads into the user directories as targetId plus ".tmp"; onCompleted searches
            // for that same name.
            mDat = new DownloadAsyncTask(photoBookUrl, storageHelper.getUserDirs(mPhotoBook.getAccessKey()), mPhotoBook.getTargetId() + ".tmp", this);
            mDat.setUA(Api.getUserAgent());
            mDat.execute();
            showProgress(mDat.getProgressDialogBuilder());
        } else {
            Timber.d("streaming");
            try {
                // Streaming path: the URL is opened directly and the file is not stored.
                viewFromHttpUrl(photoBookUrl);
            } catch (PDFNetException e) {
                showErrorDialog(getString(R.string.msg_error_photobook_loading));
                finish();
            }
        }
    }

    /**
     * トークン取得失敗時の処理
     */
    @Override
    public void callbackTokenError(String errorMessage) {
        hideProgress();
        setEnableDownloadBtn(true);

        // A null or blank server message is replaced with the generic download error.
        showErrorDialog(StringUtil.strCheckNull(errorMessage) ? getString(R.string.msg_error_download_file) : errorMessage);
        showLoading(false);
    }

    /**
     * リクエスト失敗時の処理
     */
    @Override
    public void callbackResponseError(String from, int errorType, int statusCode) {
        hideProgress();
        setEnableDownloadBtn(true);

        // The message does not depend on from, errorType or statusCode.
        showErrorDialog(getString(R.string.msg_error_download_file));
        showLoading(false);
    }

    /**
     * ダウンロード中の処理
     * @param size
     */
    @Override
    public void onUpdateDownloadSize(int size) {
        // The progress dialog may not exist yet, so size updates are dropped until it does.
        if (progressDialogFragment != null) {
            progressDialogFragment.changeProgressSize(size);
        }
    }

    /**
     * ダウンロード前の処理
     * @param contentLength
     */
    @Override
    public void onPrepared(final int contentLength) {
        if (progressDialogFragment != null) {
            // Posting runs the max update on the main thread through the activity's handler.
            handler.post(() -> progressDialogFragment.changeProgressMax(contentLength));
        }

        mDat.initProgressDialog(contentLength);
    }

    /**
     * ダウンロード完了時の処理
     */
    @Override
    public void onCompleted() {
        hideProgress();

        // Must match the temporary name given to DownloadAsyncTask in callbackTokenSuccess.
        String tmpFileName = mPhotoBook.getTargetId() + ".tmp";
        File downloadedFile = null;
        // The first directory holding the temporary file is used.
        for(File path : storageHelper.getUserDirs(mPhotoBook.getAccessKey())) {
            File tmpFile = new File(path, tmpFileName);

            if(tmpFile.exists()) {
                downloadedFile = tmpFile;
                break;
            }
        }

        // No temporary file in any directory: show an error and reset the download state.
        if (downloadedFile == null) {
            setEnableDownloadBtn(true);
            showErrorDialog(getString(R.string.msg_error_download_movie));
            isDownload = false;
            return;
        }

        // Effectively final copy so the lambdas below can capture it.
        File finalDownloadedFile = downloadedFile;

        Disposable disposable = Single.create(emitter -> {
            for(File path : storageHelper.getPhotoBookFiles(mPhotoBook.getAccessKey(), mPhotoBook.getTargetId())) {
                // renameTo returns false rather than throwing, so each target path is tried in
                // turn. The first one that accepts the temporary file wins. If none accepts it,
                // the Single ends in an IOException, and the error branch drops the temporary file
                // and tells the user.
                if (finalDownloadedFile.renameTo(path)) {
                    emitter.onSuccess(true);
                    return;
                }
            }

            emitter.onError(new IOException("failed copy file."));
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    isDownload = false;
                    setEnableDownloadBtn(true);
                })
                .subscribe(result -> {
                    // On success the delete button replaces download, history records the book as
                    // downloaded, and OK reruns initLoading, which then opens the stored file.
                    setVisibleDeleteBtn(true);
                    setVisibleDownloadBtn(false);

                    // downloaded値を更新
                    DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this, null);
                    databaseHelper.openRead();
                    HistoryDataModel historyDataModel = new HistoryDataModel(databaseHelper);
                    historyDataModel.updateDownloaded(mPhotoBook.getTargetId(), mPhotoBook.getAccessKey(), true);
                    databaseHelper.close();

                    showAlertDialog(getString(R.string.msg_download_movie),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    initLoading();
                                }
                            });
                }, error -> {
                    Timber.e(error);
                    finalDownloadedFile.delete();
                    showErrorDialog(getString(R.string.msg_error_download_movie));
                });

        addDisposable(disposable);
    }

    /**
     * ダウンロード失敗時の処理
     */
    @Override
    public void onError(Throwable e) {
        // Resets the download state before choosing the message.
        isDownload = false;
        hideProgress();
        setEnableDownloadBtn(true);

        // Only a cause that is an ErrnoException with errno ENOSPC gives the no-space message; a
        // null error, a null cause or any other cause gets the generic one.
        if (e != null && e.getCause() != null && e.getCause() instanceof ErrnoException
                && ((ErrnoException) e.getCause()).errno == OsConstants.ENOSPC/* No space left on device */) {
            showErrorDialog(getString(R.string.msg_error_download_movie_no_space));
        } else {
            showErrorDialog(getString(R.string.msg_error_download_movie));
        }
    }

    /**
     * キャンセル処理
     */
    @Override
    public void onCanceled() {
        // A cancelled download resets the state without any dialog.
        isDownload = false;
        setEnableDownloadBtn(true);
    }

    /**
     * 戻るボタン押下時の処理
     * @param view
     */
    public void onClickedBackBtn(View view) {
        // A missing or zero referer_menu extra goes to the photo home screen; otherwise the
        // activity closes and returns to the caller.
        if (getIntent().getIntExtra("referer_menu", 0) == 0) {
            startPhotoHomeActivity();
        } else {
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The view is destroyed before the document is closed; errors while closing are ignored
        // and the field is cleared either way.
        if (mPdfViewCtrl != null) {
            mPdfViewCtrl.destroy();
            mPdfViewCtrl = null;
        }

        if (mPdfDoc != null) {
            try {
                mPdfDoc.close();
            } catch (Exception ignored) {
            } finally {
                mPdfDoc = null;
            }
        }
    }

    @Override
    public void onDownloadEvent(PDFViewCtrl.DownloadState downloadState, int pageNumber, int pageCount, int objectNumber, String url) {
        // Only page events matter: the first page that arrives ends the loading state, and
        // fit-page is applied again if it is the page now shown.
        if (downloadState == PDFViewCtrl.DownloadState.PAGE) {
            showLoading(false);
            if (pageNumber == mPdfViewCtrl.getCurrentPage()) {
                Timber.d("onDownloadEvent: %s %s %s", pageNumber, mPdfViewCtrl.getCurrentPage(), objectNumber);
                mPdfViewCtrl.setPageViewMode(PDFViewCtrl.PageViewMode.FIT_PAGE);
            }
        }
    }

    @Override
    public void onDocumentLoaded() {
        Timber.d("onDocumentLoaded");
    }

    @Override
    public void onPageChange(int oldPage, int curPage, PDFViewCtrl.PageChangeState pageChangeState) {
        // Only ongoing changes move the slider; other states are ignored here.
        if (pageChangeState == PDFViewCtrl.PageChangeState.ONGOING) {
            thumbnailSlider.setProgress(curPage);
        }
    }

    @Override
    protected void showLoading(boolean showLoading) {
        // Recorded so taps are ignored while the viewer and slider are hidden.
        isLoading = showLoading;

        if (showLoading) {
            mPdfViewCtrl.setVisibility(View.INVISIBLE);
            thumbnailSlider.setVisibility(View.INVISIBLE);
        } else {
            mPdfViewCtrl.setVisibility(View.VISIBLE);
            thumbnailSlider.setVisibility(View.VISIBLE);
        }
        super.showLoading(showLoading);
    }

    private void showFullScreen(boolean fullScreen) {
        if (fullScreen) {
            isFullScreen = true;
            // GONE frees the slider's space, and the header and footer are hidden with it.
            thumbnailSlider.setVisibility(View.GONE);
        } else {
            isFullScreen = false;
            thumbnailSlider.setVisibility(View.VISIBLE);
        }

        showHeader(!isFullScreen);
        showFooter(!isFullScreen);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            // Returning true on down lets the detector keep following the gesture so it can report
            // single taps.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Timber.d("onSingleTapConfirmed");
            // Taps while loading are consumed without changing the layout.
            if (isLoading) {
                return true;
            }

            // Entering full screen lets the sensor rotate the screen; leaving it locks the screen
            // to portrait.
            if (!isFullScreen) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                showFullScreen(true);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                showFullScreen(false);
            }
            return true;
        }
    }
}
