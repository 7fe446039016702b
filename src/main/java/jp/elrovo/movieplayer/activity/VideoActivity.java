/*
 * Plays one video whose address comes in the launching intent, in a CustomVideoView with a
 * MediaController, and shows a progress bar until the media is prepared. It checks the network
 * first: with no connection it shows a dialog whose OK button finishes the screen, and the player
 * is never built. When playback completes, or the screen stops, onFinishMovie hands off to
 * checkRefererActivity. That method either just finishes or opens the movie info screen, depending
 * on the referer_menu extra. movieComplete is shared between onCompletion and onStop so that this
 * hand-off happens once.
 */
package jp.elrovo.movieplayer.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.util.ConnectNetwork;
import jp.elrovo.movieplayer.util.Utils;
import jp.elrovo.movieplayer.view.CustomVideoView;

import timber.log.Timber;

public class VideoActivity extends BaseActivity implements MediaPlayer.OnCompletionListener {

    private ProgressBar progressBar;
    private Uri movieUrl;
    private CustomVideoView videoView;
    /**
     * Defaults to 0 when the extra is absent. Both 0 and R.id.tab_home mean the screen simply
     * finishes.
     */
    private int refererMenu;
    private String movieSerial;
    private MediaController mediaController;
    /**
     * Set in onCompletion before navigating, so the onStop that follows the finish does not run
     * onFinishMovie a second time.
     */
    private boolean movieComplete = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        //引数取得
        Intent intent = getIntent();
        String movieUrlStr = intent.getStringExtra("url");

        try {
            // Uri.parse throws NullPointerException when the url extra is missing, so a missing
            // url is caught here and the screen is asked to finish.
            movieUrl = Uri.parse(movieUrlStr);
        } catch (NullPointerException e) {
            e.printStackTrace();
            finish();
        }

        // 渡された動画のシリアルがnullの場合は終了する
        movieSerial = intent.getStringExtra("movie_serial");
        if (movieSerial == null) {
            finish();
        }

        // 遷移元のIDを取得
        refererMenu = intent.getIntExtra("referer_menu", 0);

        progressBar = findViewById(R.id.progress_bar);

        // ネットワークが切れている場合はエラーを表示して終了する
        if (!ConnectNetwork.isNetworkConnected(getApplicationContext())) {
            Timber.d("network error");
            showNetworkError();
        } else {
            // videoView and mediaController are assigned only in this branch, so after a network
            // error they stay null; the null checks in onStop depend on this.
            videoView = findViewById(R.id.video_view);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // ProgressBar非表示
                    progressBar.setVisibility(View.INVISIBLE);

                }
            });
            videoView.setVideoURI(movieUrl);
            mediaController = new MediaController(this);
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
            videoView.setOnCompletionListener(this);
            // Only the start event is forwarded, and onStartMovie has no body; pause events are
            // ignored.
            videoView.setPlayPauseListener(new CustomVideoView.PlayStatusListener() {
                @Override
                public void onStart() {
                    onStartMovie();
                }

                @Override
                public void onPause() {
                }
            });
            // Called right after setVideoURI, before preparation; VideoView records the request
            // and starts playing once the media is prepared.
            videoView.start();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mediaController != null) {
            mediaController.hide();
        }
        if (videoView != null) {
            videoView.stopPlayback();
            // Stopping the screen, including going to the background, ends playback and navigates
            // away just as completion does, unless completion already did.
            if (!movieComplete) {
                onFinishMovie();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back shows the progress bar, finishes and returns false. Every other key is passed to
        // super, which reports whether it was handled.
        switch (keyCode) {

            //戻るボタンのイベント取得
            case KeyEvent.KEYCODE_BACK:
                // 確認ダイアログ無しで終了する
                progressBar.setVisibility(View.VISIBLE);
                finish();

                break;

            default:

                return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The flag has to be set before onFinishMovie, because the finish() it may trigger leads
        // to onStop, which checks this flag.
        movieComplete = true;
        onFinishMovie();
    }

    /**
     * 遷移元を確認し、メイン画面か詳細画面に遷移する
     */
    private void checkRefererActivity() {
        // For example, with no referer_menu extra, refererMenu is 0 and the screen only finishes.
        // With any other id except tab_home, the movie info screen is opened for the same serial.
        if (refererMenu == 0 || refererMenu == R.id.tab_home) {
            finish();
        } else {
            // 遷移元が詳細画面の場合は詳細画面に遷移する
            showMovieInfo();
        }
    }

    /**
     * 動画詳細画面に遷移する
     */
    private void showMovieInfo() {
        // The access_key extra is read from the launching intent at call time and passed on
        // together with the referer, so the info screen gets the same context it was opened from.
        Utils.startMovieInfoActivity(this, movieSerial, getIntent().getStringExtra("access_key"), refererMenu);
        finish();
    }

    private void onStartMovie() {
        // 動画再生開始時のイベント
    }

    private void onStopMovie() {
        // 動画一時停止時のイベント
    }

    private void onFinishMovie() {
        // 遷移元を確認し、メイン画面か詳細画面に遷移する
        checkRefererActivity();
    }

    /**
     * The dialog cannot be cancelled, so the OK button, which finishes the screen, is the only way
     * out of it.
     */
    protected void showNetworkError() {
        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(VideoActivity.this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getString(R.string.msg_error_network_title))
                .setMessage(getString(R.string.msg_error_network))
                .setPositiveButton(getString(R.string.msg_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
                .setCancelable(false);

        AlertDialog dialog = builder.show();
        Utils.alertDialogDividerColor(dialog, this, R.color.base_color);

    }
}
