/*
 * Plays a streamed movie full screen through the PanFrame SDK, taking its address from the "url"
 * extra. onCreate wires the controls, then loadVideo creates a PFView and a PFAsset, and the SDK
 * reports each state change to onStatusMessage. That method drives the play icon, the
 * keep-screen-on flag and a timer that moves the scrubber. The loaded flag, set through onLoaded,
 * decides whether play, stop and back can be clicked and whether leaving stops the asset first.
 * Back, the back key, STOPPED and COMPLETE all end in showMovieInfo, which closes this screen.
 */
package jp.elrovo.movieplayer.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.panframe.android.lib.PFAsset;
import com.panframe.android.lib.PFAssetObserver;
import com.panframe.android.lib.PFAssetStatus;
import com.panframe.android.lib.PFNavigationMode;
import com.panframe.android.lib.PFObjectFactory;
import com.panframe.android.lib.PFView;

import java.util.Timer;
import java.util.TimerTask;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.util.Api;
import jp.elrovo.movieplayer.util.AppInfo;
import jp.elrovo.movieplayer.util.Utils;

import timber.log.Timber;

public class StreamPlayerActivity extends BaseActivity implements PFAssetObserver, SeekBar.OnSeekBarChangeListener {

    /**
     * API情報格納
     */
    private AppInfo appInfo;

    // movie fields
    private String movieUrl;
    /**
     * Optional; when null, leaving goes nowhere but finish.
     */
    private String movieSerial;
    /**
     * Menu id handed on to the movie info screen; defaults to R.id.tab_ar when the extra is
     * absent.
     */
    private int refererMenu;

    // PanFrame SDK fields
    PFView _pfview;
    PFAsset _pfasset;
    /**
     * Starts in MOTION; loadVideo applies it and touchListener flips it between MOTION and TOUCH.
     */
    PFNavigationMode _currentNavigationMode = PFNavigationMode.MOTION;

    // UI members
    ViewGroup _frameContainer;
    ImageView _playButton, _stopButton, _backButton;
    Button _touchButton;
    SeekBar _scrubber;
    /**
     * Non-null only while a PLAYING state is active; STOPPED and COMPLETE cancel it and set it
     * back to null.
     */
    Timer _scrubberMonitorTimer;
    /**
     * False while the user drags the scrubber, so the timer does not move the thumb out from under
     * the finger.
     */
    boolean _updateThumb = true;

    /** 画面を読み込んだ時の状態 true:読込完了 false:動画読込中 */
    private boolean loaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature must be requested before setContentView, or Android refuses it with
        // an exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_stream_player);

        Intent intent = getIntent();
        movieUrl = intent.getStringExtra("url");
        movieSerial = intent.getStringExtra("movie_serial");
        refererMenu = intent.getIntExtra("referer_menu", R.id.tab_ar);


        _frameContainer = (ViewGroup)findViewById(R.id.framecontainer);
        _frameContainer.setBackgroundColor(Color.BLACK);

        _playButton = (ImageView)findViewById(R.id.playbutton);
        _touchButton = (Button)findViewById(R.id.touchbutton);
        _scrubber = (SeekBar)findViewById(R.id.scrubber);
        _stopButton = (ImageView)findViewById(R.id.stopbutton);
        _backButton = (ImageView)findViewById(R.id.backbutton);

        _playButton.setOnClickListener(playListener);
        _stopButton.setOnClickListener(stopListener);

        // Blocks clicks on play, stop and back until the SDK reports LOADED or ERROR; it must run
        // after the button fields are assigned above.
        onLoaded(false);

        _touchButton.setOnClickListener(touchListener);
        _scrubber.setOnSeekBarChangeListener(this);
        // Stays disabled until the first PLAYING status, so no seek reaches an asset that has not
        // loaded yet.
        _scrubber.setEnabled(false);

        // Without a url there is nothing to play, so the screen closes at once.
        if (movieUrl != null) {
            appInfo = new AppInfo();
            loadVideo(movieUrl);
            showControls(true);
        } else {
            finish();
        }

    }

    public void showControls(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        _playButton.setVisibility(visibility);

        _stopButton.setVisibility(visibility);
        _touchButton.setVisibility(visibility);
        _scrubber.setVisibility(visibility);

        // The check needs a view, so it only takes effect when called after loadVideo, as onCreate
        // does.
        if(_pfview != null) {
            if (!_pfview.supportsNavigationMode(PFNavigationMode.MOTION)) {
                _touchButton.setVisibility(View.GONE);
            }
        }
    }

    public void loadVideo(String url) {
        // This is the entry point to the PanFrame SDK.
        // The first step is to create a PFView object.
        _pfview = PFObjectFactory.view(this);

        // Next, a PFAsset object is created to encapsulate the content.
        // The pfasset is then passed to the pfview for display,
        // and the view is added to the frame container.
        PFAsset pfasset = PFObjectFactory.assetFromUri(this, Uri.parse(url), this);
        _pfasset = pfasset;
        _pfview.displayAsset(pfasset);
        _pfview.setNavigationMode(_currentNavigationMode);
        // Index 0 makes the SDK view the first child, drawn beneath the controls from the layout,
        // so they stay visible on top of the video.
        _frameContainer.addView(_pfview.getView(), 0);

    }

    @Override
    public void onStatusMessage(final PFAsset asset, PFAssetStatus status) {
        // SDK objects report status changes to observers here
        switch (status) {
            case DOWNLOADING:
                // An example of status with extra data
                Timber.d("Downloading 360 movie: " + _pfasset.getDownloadProgress() + " percent complete");
                break;
            case DOWNLOADED:
                Timber.d("Downloaded to " + asset.getUrl());
                break;
            case DOWNLOADCANCELLED:
                Timber.d("Download cancelled");
                break;
            case LOADED:
                Timber.d("Loaded");
                // Enables the buttons, and playback then starts with no tap needed.
                onLoaded(true);
                // Automatically play the movie.
                _pfasset.play();
                break;
            case PLAYING:
                Timber.d("Playing");
                // Keep backlight on during playback so as not to interrupt view.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                _scrubber.setEnabled(true);
                _playButton.setImageResource(R.drawable.ic_pause);
                // A timer is created on every PLAYING status, replacing the one an earlier PLAYING
                // started. It is cancelled and cleared on STOPPED and COMPLETE.
                if (_scrubberMonitorTimer != null) {
                    _scrubberMonitorTimer.cancel();
                }
                _scrubberMonitorTimer = new Timer();
                TimerTask scrubTask = new TimerTask() {
                    public void run() {
                        if(_updateThumb) {
                            // Runs every 1000/30 = 33 ms by integer division, about 30 times a
                            // second; duration and time are cast to int, dropping fractions.
                            _scrubber.setMax((int)asset.getDuration());
                            _scrubber.setProgress((int)asset.getPlaybackTime());
                        }
                    }
                };
                _scrubberMonitorTimer.schedule(scrubTask, 0, 1000/30);
                break;
            case PAUSED:
                Timber.d("Paused");
                _playButton.setImageResource(R.drawable.ic_play);
                break;
            case STOPPED:
                Timber.d("Stopped");
                _playButton.setImageResource(R.drawable.ic_play);
                if (_scrubberMonitorTimer != null) {
                    _scrubberMonitorTimer.cancel();
                    _scrubberMonitorTimer = null;
                }
                // Unlike COMPLETE, a stop rewinds the scrubber to 0 and disables it.
                _scrubber.setProgress(0);
                _scrubber.setEnabled(false);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                showMovieInfo();
                break;
            case COMPLETE:
                Timber.d("Complete");
                _playButton.setImageResource(R.drawable.ic_play);
                if (_scrubberMonitorTimer != null) {
                    _scrubberMonitorTimer.cancel();
                    _scrubberMonitorTimer = null;
                }
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                showMovieInfo();
                break;
            case ERROR:
                Timber.d("Error");
                // Marks the screen loaded even on error, so the back button becomes clickable and
                // leaving is possible.
                onLoaded(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        _updateThumb = false;
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        // The progress is in the same units the timer copied from getPlaybackTime, so it maps
        // straight back to a playback position; timer updates resume afterwards.
        _pfasset.setPLaybackTime(seekBar.getProgress());
        _updateThumb = true;
    }

    // Button handlers for a simple player.
    private View.OnClickListener playListener = new View.OnClickListener() {
        public void onClick(View v) {
            if(_pfasset.getStatus() == PFAssetStatus.PLAYING) {
                _pfasset.pause();
            } else {
                _pfasset.play();
            }
        }
    };

    private View.OnClickListener stopListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Pauses and rewinds instead of calling stop(), whose STOPPED status would close this
            // screen through showMovieInfo.
            _pfasset.pause();
            _pfasset.setPLaybackTime(0);
        }
    };

    private View.OnClickListener touchListener = new View.OnClickListener() {
        public void onClick(View v) {
            if(_pfview != null) {
                // The label is set to the mode just chosen, so it shows the active mode.
                Button button = (Button)findViewById(R.id.touchbutton);

                if(_currentNavigationMode == PFNavigationMode.TOUCH) {
                    _currentNavigationMode = PFNavigationMode.MOTION;
                    button.setText("motion");
                } else {
                    _currentNavigationMode = PFNavigationMode.TOUCH;
                    button.setText("touch");
                }

                _pfview.setNavigationMode(_currentNavigationMode);
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();

        // Pause playback when the activity is paused.
        if (_pfasset != null && _pfasset.getStatus() == PFAssetStatus.PLAYING) {
            _pfasset.pause();
        }

    }

    public void onBackButton(View view) {
        // 360度動画読み込み済みの場合、停止する
        if (loaded) {
            // stop() leads to a STOPPED status that also calls showMovieInfo; whichever call comes
            // second returns early because the activity is finishing.
            _pfasset.stop();
        }
        showMovieInfo();
    }

    @Override
    public void onBackPressed() {
        // 360度動画読み込み済みの場合、停止する
        if (loaded) {
            _pfasset.stop();
        }
        showMovieInfo();
    }

    /**
     * 入力部品の有効/無効化を設定する
     * @param load 読込完了時：true 読込中：false
     */
    private void onLoaded(boolean load) {
        Timber.d("onLoaded:load " + load);
        loaded = load;
        Timber.d("onLoaded:loaded " + loaded);
        // Only clickability changes here; visibility is left to showControls.
        _playButton.setClickable(loaded);
        _stopButton.setClickable(loaded);
        _backButton.setClickable(loaded);
    }

    /**
     * Opens the movie info screen only when a serial was passed, and always finishes this
     * activity. Once finishing, a later call (STOPPED after back) does nothing.
     */
    private void showMovieInfo() {
        if (isFinishing()) {
            return;
        }
        if (movieSerial != null) {
            Api api = Api.getInstance(getApplicationContext());
            // The access key is read from the Api singleton at the moment of leaving.
            Utils.startMovieInfoActivity(this, movieSerial, api.getAccessKey(), refererMenu);
        }
        finish();
    }

}
