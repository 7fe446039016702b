/*
 * Startup router that chains API calls through callbacks before choosing the first screen.
 * onCreate calls review. On success the start count is incremented and a review dialog may appear,
 * whose closing also leads to init. init shows a loading dialog, fetches a device identifier if
 * none is stored, then calls start. start sends the user home when there is no serial, to login
 * when not logged in, or to the photo book or movie info screen when the movie is known. Otherwise
 * it runs auth, then history, then looks the movie up again. A review error skips straight to
 * init, and other errors offer a retry that reruns init.
 */
package jp.elrovo.movieplayer.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import jp.elrovo.movieplayer.database.Movie;
import jp.elrovo.movieplayer.database.MovieRepository;
import jp.elrovo.movieplayer.fragment.dialog.AlertDialogFragment;
import jp.elrovo.movieplayer.fragment.dialog.ProgressDialogFragment;
import jp.elrovo.movieplayer.util.Api;
import jp.elrovo.movieplayer.util.AppInfo;
import jp.elrovo.movieplayer.util.ReviewInfo;
import jp.elrovo.movieplayer.util.Utils;

import timber.log.Timber;

/**
 * 起動Activity
 */
public class StartActivity extends BaseActivity implements Api.UdidCallbacks, Api.ResponseErrorCallbacks, Api.AuthCallbacks,
        Api.HistoryCallbacks, Api.ReviewCallbacks, ReviewInfo.ReviewInfoCallback {

    private Api api;
    private AppInfo appInfo;
    private String movieSerialnumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // API
        api = Api.getInstance(getApplicationContext());
        appInfo = (AppInfo) getApplicationContext();

        //インテントから映像番号Serialを取得
        this.movieSerialnumber = getIntent().getStringExtra("movie_serial");
        if (this.movieSerialnumber != null) {
            Timber.d("extra movieSerialnumber : " + this.movieSerialnumber.toString());
        }

        api.setCallbacks(this);
        // review is the first step, and each later step is started from the callback of the one
        // before.
        api.review();
    }

    public void init() {
        // This loading dialog is hidden in start or in callbackResponseError.
        showProgress(ProgressDialogFragment.builder().setTitle("").setMessage("NOW LOADING..."));

        // An empty or null identifier triggers a fetch, and callbackUdidSuccess then continues to
        // start.
        if (TextUtils.isEmpty(Api.getUdid())) {
            api.udid();
        } else {
            start();
        }
    }

    @Override
    public void callbackReviewSuccess() {
        hideProgress();
        ReviewInfo reviewInfo = ReviewInfo.getInstance(this);
        reviewInfo.incrementStartCount();
        // When the dialog is shown, init waits until onReviewDialogClose instead of running right
        // away.
        if (reviewInfo.isErrorReviewTiming()) {
            reviewInfo.showDialog(ReviewInfo.ReviewType.error, this, this);
        } else {
            init();
        }
    }

    @Override
    public void onReviewDialogClose() {
        init();
    }

    /**
     * Mst開始
     *
     */
    public void start() {
        hideProgress();
        if (this.movieSerialnumber != null) {
            // The login screen receives both the serial and the current access key so it can carry
            // on to the requested movie.
            if (!api.isLogin()) {
                //ログインしていなければログイン画面へ行く
                Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                loginIntent.putExtra("movie_serial", this.movieSerialnumber);
                loginIntent.putExtra("access_key", api.getAccessKey());
                startActivity(loginIntent);
                finish();
            } else {
                //ログインしていれば違う画面へ行く。
                Movie movie = MovieRepository.getMovieInfo(this, this.movieSerialnumber, api.getAccessKey());
                // A null result means the movie is not in the local repository for this access
                // key. auth is followed by history, and callbackHistorySuccess looks it up again.
                if (movie == null) {
                    showProgress();
                    api.auth();
                } else {
                    // A movie of type 11 goes to the photo book screen and any other type goes to
                    // the movie info screen, both with the same serial, key and a final 0.
                    if (movie.getType() == 11) {
                        Utils.startPhotoBookActivity(this, movieSerialnumber, api.getAccessKey(), 0);
                    } else {
                        Utils.startMovieInfoActivity(this, movieSerialnumber, api.getAccessKey(), 0);
                    }
                    finish();
                }
            }
        } else {
            startHomeActivity();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideProgress();
    }

    private void startHomeActivity() {
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        intent.putExtra("is_boot_time", true);
        startActivity(intent);
        finish();
    }

    /**
     * 端末識別子 取得成功
     */
    @Override
    public void callbackUdidSuccess() {
        start();
    }

    /**
     * 認証 成功
     */
    @Override
    public void callbackAuthSuccess() {
        Timber.d("callbackAuthSuccess");
        // A successful auth chains straight into the history fetch, and the progress dialog stays
        // visible until the history callbacks hide it.
        api.history();
    }

    /**
     * 履歴取得 成功
     */
    @Override
    public void callbackHistorySuccess() {
        Timber.d("callbackHistorySuccess");
        hideProgress();
        // Resets the Api's history-update flag once history has been loaded.
        api.setIsUpdateHistory(false);
        Movie movie = MovieRepository.getMovieInfo(this, movieSerialnumber, api.getAccessKey());
        // If the movie is still unknown after the history fetch, home opens instead.
        if (movie != null) {
            if (movie.getType() == 11) {
                Utils.startPhotoBookActivity(this, movieSerialnumber, api.getAccessKey(), 0);
            } else {
                Utils.startMovieInfoActivity(this, movieSerialnumber, api.getAccessKey(), 0);
            }
        } else {
            startHomeActivity();
        }
        finish();
    }

    /**
     * 履歴取得 エラー
     */
    @Override
    public void callbackHistoryError() {
        Timber.d("callbackHistoryError");
        hideProgress();
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("エラー")
                .setMessage("エラーが発生しました。\n電波の良いところで再度実行して下さい。")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK goes home with no retry, and the dialog cannot be cancelled, so this
                        // is the only way out.
                        startHomeActivity();
                    }
                }).setCancelable(false).create();
        // The dialog is wrapped in a DialogFragment and shown through the fragment manager under
        // its own tag.
        AlertDialogFragment.create(dialog).show(getSupportFragmentManager(), "callbackHistoryError");
    }

    /**
     * Api 接続エラー
     *
     * @param apiTag 識別タグ
     */
    @Override
    public void callbackResponseError(String apiTag, int errorType, int statusCode) {
        hideProgress();
        // A review failure does not stop startup: it goes on to init, skipping the start count
        // increment and the review dialog.
        if ("review".equals(apiTag)) {
            init();
        } else {
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle("エラー")
                    .setMessage("エラーが発生しました。\n電波の良いところで再度実行して下さい。")
                    .setPositiveButton("リトライ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry restarts from init, so a missing identifier is fetched again
                            // and routing runs anew; the review step is not repeated.
                            init();
                        }
                    }).setCancelable(false).create();
            AlertDialogFragment.create(dialog).show(getSupportFragmentManager(), "error");
        }
    }
}
