/*
 * Shows video from a PlayerService on a SurfaceView and drives the on-screen controls found in its
 * parent layout. The controls do not call the service; they send broadcasts to
 * PlayerBroadcastReceiver. Media keys go as ACTION_MEDIA_BUTTON and user seeks go as ACTION_SEEK.
 * setSize resizes the view and its control container to the video's aspect ratio, in either normal
 * or fullscreen mode. A Timer polls the playback position every 33 ms to move the seek bar and
 * posts a time-label update through a Handler. Calls must run in this order: onAttachedToWindow,
 * then init, then the surface callbacks; surfaceCreated starts polling, and surfaceDestroyed or
 * onDestroy stops it.
 */
package jp.elrovo.movieplayer.view;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.util.DeviceDependence;
import jp.elrovo.movieplayer.util.PlayerBroadcastReceiver;
import jp.elrovo.movieplayer.util.PlayerService;

import timber.log.Timber;

/**
 * SurfaceViewを表示するクラス
 *
 */
public class SurfaceVideoView extends SurfaceView implements SurfaceHolder.Callback {

    private Context mContext; // コンテクスト

    private SurfaceHolder mSurfaceHolder; // SurfaceHolder
    private PlayerService mPlayerService; // PlayerServiceインスタンス

    private ImageView btnPlay; // 再生ボタン
    private ImageView btnPause; // 一時停止ボタン
    private ImageView btnForward; // 進むボタン
    private ImageView btnRewind; // 戻るボタン
    private ImageView btnFullscreen; // フルスクリーン表示切替ボタン

    private SeekBar surfaceVideoSeekbar; // シークバー
    private TextView surfaceVideoTime; // 再生時間を表示するView
    /**
     * Set by the service branch of setSize to true when the video is taller than it is wide, false
     * otherwise; the no-service branch leaves it unchanged.
     */
    public boolean isVerticalVideo = false; //縦動画かどうかの判定

    private TextView surfaceVideoTimeFull; // 動画の総再生時間を表示するView
    /**
     * Non-null only between startScrubberMonitorTimer and stopScrubberMonitorTimer, so at most one
     * polling thread exists.
     */
    private Timer scrubberMonitorTimer = null; // シークバー移動のためのタイマー
    /**
     * Shares units with getCurrentPosition and the seek bar progress; the time labels treat it as
     * milliseconds.
     */
    private int mDuration = 0; // 動画の再生時間
    private boolean mIsPlaying = false; // 再生/停止
    private RelativeLayout surfacePlayer; // SurfaceViewを含めたコントローラ
    /**
     * Last computed surface height in pixels, overwritten on every setSize call.
     */
    private int height = 0;
    private int width = 0;
    /**
     * Remembers the mode last passed to setSize, so taps, focus changes and surfaceCreated can
     * reapply the same layout.
     */
    private boolean isFullscreen = false;
    /**
     * Toggled by taps on the container; init and updateControls reapply its current value.
     */
    private boolean showControll = false;
    private boolean updateThumb = true;

    /**
     * 再生時間のView更新のためのHandler
     */
    private Handler mHandler = new Handler();
    /**
     * Posted from the timer thread through mHandler, so the TextView update runs on the looper the
     * Handler was created with.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Skips the update until init has supplied a service.
            if (mPlayerService != null)
                updatePosition();
        }

        /**
         * 再生位置の更新。Viewに表示する。
         */
        private void updatePosition() {
            try {
                int position = mPlayerService.getCurrentPosition();
                // Example: a position of 83500 ms gives time 83, so min 1 and sec 23, and the
                // label shows "01:23".
                int time = position/1000;
                int min,sec;
                min = time/60;
                sec = time % 60;
                surfaceVideoTime.setText(String.format("%02d",min)+":"+String.format("%02d",sec));

            } catch (Exception e) {
                // Any failure only logs, and the next timer tick tries again.
                Timber.e("runnable failed.");
            }
        }
    };

    /**
     * 画面タップ時の処理
     */
    private OnClickListener playerListener = new OnClickListener() {
        // Besides toggling the controls, this reapplies the system UI flags, so a tap in
        // fullscreen also re-hides bars the system may have shown.
        @Override
        public void onClick(View view) {
            //コントローラの表示非表示を切り替える
            if (showControll) {
                showControll = false;
            } else {
                showControll = true;
            }

            showControls(showControll);
            setScreenLayout(isFullscreen);
        }
    };

    /**
     * 再生/停止ボタンタップ時の処理
     */
    private OnClickListener playListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The play and pause buttons both send PLAY_PAUSE, so the receiver decides which state
            // follows.
            sendMediaButtonBroadcast(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        }
    };

    /**
     * 進むボタンタップ時の処理
     */
    private OnClickListener forwardListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            sendMediaButtonBroadcast(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        }
    };

    /**
     * 戻るボタンタップ時の処理
     */
    private OnClickListener rewindListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            sendMediaButtonBroadcast(KeyEvent.KEYCODE_MEDIA_REWIND);
        }
    };

    /**
     * シークバー操作時の処理
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags are broadcast; the timer's own setProgress calls arrive with
            // fromUser false and so do not echo back as seeks.
            if (fromUser) {
                ComponentName component = new ComponentName(mContext, PlayerBroadcastReceiver.class);
                Intent intent = new Intent("ACTION_SEEK");
                intent.setComponent(component);
                // progress is in the same units as the max set by setDuration, so the receiver
                // gets a position directly.
                intent.putExtra("BUNDLE_KEY_SEEK_POSITION", progress);
                mContext.sendBroadcast(intent);
            }
        }
    };

    public SurfaceVideoView(Context context) {
        this(context, null);
    }

    public SurfaceVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SurfaceVideoView(Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);
        // Kept for building explicit broadcast intents in the listeners.
        mContext = context;
    }

    @Override
    protected void onAttachedToWindow() {
        Timber.d("onAttachedToWindow");
        super.onAttachedToWindow();
        // The parent must be a RelativeLayout that contains surface_video_main with all the
        // control ids below; otherwise these casts or lookups fail on attach.
        surfacePlayer = (RelativeLayout)((RelativeLayout)getParent()).findViewById(R.id.surface_video_main);
        btnFullscreen = (ImageView) surfacePlayer.findViewById(R.id.btn_fullscreen);
        btnRewind = (ImageView) surfacePlayer.findViewById(R.id.btn_rewind);
        btnForward = (ImageView) surfacePlayer.findViewById(R.id.btn_forward);
        btnPlay = (ImageView) surfacePlayer.findViewById(R.id.btn_play);
        btnPause = (ImageView) surfacePlayer.findViewById(R.id.btn_pause);
        surfaceVideoSeekbar = (SeekBar) surfacePlayer.findViewById(R.id.surface_video_seekbar);
        surfaceVideoTime = (TextView) surfacePlayer.findViewById(R.id.surface_video_time);
        surfaceVideoTimeFull = (TextView) surfacePlayer.findViewById(R.id.surface_video_time_full);
        // A tap anywhere on the container toggles the controls.
        surfacePlayer.setOnClickListener(playerListener);
        btnPlay.setOnClickListener(playListener);
        btnPause.setOnClickListener(playListener);
        btnRewind.setOnClickListener(rewindListener);
        btnForward.setOnClickListener(forwardListener);
        surfaceVideoSeekbar.setOnSeekBarChangeListener(seekBarListener);
    }

    /**
     * 初期化を行う
     *
     * @param playerService 再生中のPlayerService
     */
    public void init(PlayerService playerService) {
        // Must follow onAttachedToWindow, because showControls touches the control views found
        // there.
        Timber.d("init");
        mSurfaceHolder = getHolder();
        // Surface callbacks are registered here, so setDisplay and polling begin only after init.
        mSurfaceHolder.addCallback(this);
        mPlayerService = playerService;
        showControls(showControll);
    }

    /**
     * 動画の再生時間をセットする
     *
     * @param duration 動画の再生時間
     */
    public void setDuration(int duration) {
        mDuration = duration;
        // The seek bar range equals the duration, so the positions the timer writes map one-to-one
        // onto progress.
        surfaceVideoSeekbar.setMax(duration);
    }

    /**
     * 動画の再生/停止を設定する
     *
     * @param isPlaying 動画の再生/停止
     */
    public void setIsPlaying(boolean isPlaying) {
        // Only records the state; the play and pause buttons change at the next showControls,
        // updateControls or surfaceChanged call.
        mIsPlaying = isPlaying;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // When the window regains focus the system may have restored the status and navigation
        // bars, so the flags are applied again.
        if (hasFocus) {
            setScreenLayout(isFullscreen);
        }
    }


    /**
     * Re-runs showControls with the current toggle, so a changed mIsPlaying or mDuration becomes
     * visible.
     */
    public void updateControls() {
        showControls(showControll);
    }

    /**
     * The explicit component restricts delivery to PlayerBroadcastReceiver; only an ACTION_UP
     * event is sent for each press.
     */
    private void sendMediaButtonBroadcast(int eventCode) {
        ComponentName component = new ComponentName(mContext, PlayerBroadcastReceiver.class);
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setComponent(component);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, eventCode));
        mContext.sendBroadcast(intent);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Timber.d("surfaceDestroyed");
        // Detaches the display before the surface goes away and stops polling, so no ticks run
        // without a surface.
        if (mPlayerService != null) {
            mPlayerService.setDisplay(null);
        }
        stopScrubberMonitorTimer();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Timber.d("surfaceCreated");
        // Attaches the display, sizes the view, then starts polling; if any step throws, for
        // example with no service set, the rest is skipped and only a log remains.
        try {
            mSurfaceHolder = holder;
            mPlayerService.setDisplay(holder);
            setSize(isFullscreen);
            startScrubberMonitorTimer();
        } catch (Exception e) {
            Timber.e("ERROR surfaceCreated");
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Timber.d("surfaceChanged");
        // While the controls are shown and playing, the pause button replaces the play button;
        // nothing changes otherwise.
        if (showControll && mIsPlaying) {
            btnPlay.setVisibility(View.GONE);
            btnPause.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Play and pause are never visible together; both are hidden when the controls are hidden, and
     * every other control follows isShow.
     */
    public void showControls(boolean isShow) {
        int visibility = View.GONE;
        if (isShow) {
            visibility = View.VISIBLE;
        }

        if (visibility == View.VISIBLE) {
            if(mIsPlaying){
                btnPlay.setVisibility(View.GONE);
                btnPause.setVisibility(View.VISIBLE);
            }else {
                btnPlay.setVisibility(View.VISIBLE);
                btnPause.setVisibility(View.GONE);
            }
        } else {
            btnPlay.setVisibility(View.GONE);
            btnPause.setVisibility(View.GONE);
        }
        btnFullscreen.setVisibility(visibility);
        btnForward.setVisibility(visibility);
        btnRewind.setVisibility(visibility);
        surfaceVideoSeekbar.setVisibility(visibility);
        surfaceVideoTime.setVisibility(visibility);
        surfaceVideoTimeFull.setVisibility(visibility);

        int min, sec;
        // Example: mDuration 125000 gives min 2 and sec 5, shown as "02:05"; 100 minutes or more
        // print three digits.
        min = mDuration/1000/60;
        sec = mDuration/1000 % 60;
        surfaceVideoTimeFull.setText(String.format("%02d",min)+":"+String.format("%02d",sec));
    }

    /**
     * Without a service, the view gets a 16:9 height from the display width; with one, it fits the
     * actual video size and also resizes the control container.
     */
    public void setSize(boolean isFullscreen) {
        this.isFullscreen = isFullscreen;
        if (mPlayerService == null) {
            Timber.d("setSize");
            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            // Example: a display width of 1080 gives 9720 / 16 = 607 after integer division.
            height = width * 9 / 16;
            Rect rectangle = new Rect();
            Window window = ((Activity) getContext()).getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            // The top of the visible frame is taken as the status bar height, so fullscreen height
            // is capped to the space below it.
            int statusBarHeight = rectangle.top;
            if (isFullscreen) {
                if (height > size.y - statusBarHeight) {
                    height = size.y - statusBarHeight;
                }
            }
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            layoutParams.height = height;
            setLayoutParams(layoutParams);

        } else {
            Timber.d("setSize");
            // Flags are applied before measuring, so the size read afterwards reflects the chosen
            // mode.
            setScreenLayout(isFullscreen);
            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            // The real size, including the navigation bar area, is used only when that bar can be
            // hidden; below HONEYCOMB_MR2, or if reflection fails, size stays at 0,0.
            if(!DeviceDependence.isNavbarHidable())
            {
                // ナビゲーションバーが隠せない機器の場合
                display.getSize(size);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // JellyBean_MR1以上の場合
                display.getRealSize(size);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                // 3.2以上の場合
                try {
                    Method mGetRawH = Display.class.getMethod("getRawHeight");
                    Method mGetRawW = Display.class.getMethod("getRawWidth");
                    size.set((Integer) mGetRawW.invoke(display), (Integer) mGetRawH.invoke(display));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            int leftCutout = 0; // 左方向ノッチ(切り欠き)の高さ
            // ノッチ対応機器の処理
            if (isFullscreen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                DisplayCutout cutout = getRootWindowInsets().getDisplayCutout();
                if(cutout != null)
                {
                    // The cutout's left safe inset is the left notch and is taken off the
                    // width. This is only done in fullscreen on API 28 and above.
                    leftCutout = cutout.getSafeInsetLeft();
                }
            }
            // In fullscreen the left cutout inset is taken off the usable width; outside
            // fullscreen leftCutout stays 0.
            size.x = size.x - leftCutout;
            width = size.x;

            int videoWidth = 0;
            int videoHeight = 0;

            try {
                Point videoSize = mPlayerService.getVideoSize();
                videoWidth = videoSize.x;
                videoHeight = videoSize.y;

            } catch (Exception e) {
                Timber.e("動画サイズの取得に失敗しました");
                e.printStackTrace();
            }

            // An unknown or unavailable video size falls back to a 16:9 frame of the screen width,
            // which also avoids dividing by zero below.
            if (videoWidth == 0) {
                videoWidth = width;
                videoHeight = width * 9 / 16;
            }

            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            if (isFullscreen) {
                Timber.d("size.y:" + size.y);
                Timber.d("videoHeight:" + videoHeight);
                Timber.d("size.x:" + size.x);
                Timber.d("videoWidth:" + videoWidth);
                // Portrait video: the height comes from the full width, then is capped to the
                // screen. Example: width 1080, video 720x1280 gives 1920, capped at size.y 1800,
                // so width becomes round(1800*720/1280) = 1013.
                if (videoWidth < videoHeight) {
                    isVerticalVideo = true;
                    height = width * videoHeight / videoWidth;
                    if(height > size.y)
                    {
                        height = size.y;
                        width = Math.round((float) height * (float) videoWidth / (float) videoHeight);
                    }
                } else {
                    isVerticalVideo = false;
                    // Landscape video fills the width. Example: width 2340 with 1920x1080 gives
                    // round(1316.25) = 1316.
                    height = Math.round((float) width * (float) videoHeight / (float) videoWidth);
                }

                // Final clamps keep both sides on screen and rescale the other side by the video
                // ratio.
                if (width > size.x) {
                    height = Math.round((float) size.x * (float) videoHeight / (float) videoWidth);
                    width = size.x;
                }
                if (height > size.y) {
                    width = Math.round((float) size.y * (float) videoWidth / (float) videoHeight);
                    height = size.y;
                }
                Timber.d("resize videoWidth:" + width);
                Timber.d("resize height:" + height);

                layoutParams.width = width;
                layoutParams.height = height;
                setLayoutParams(layoutParams);
                RelativeLayout surfacePlayer = (RelativeLayout)((RelativeLayout)getParent()).findViewById(R.id.surface_video_main);
                ViewGroup.LayoutParams controlBarParams = surfacePlayer.getLayoutParams();
                // In fullscreen the control container spans the whole screen, so the controls
                // overlay it regardless of the video's size.
                controlBarParams.height = size.y;
                controlBarParams.width = size.x;
                surfacePlayer.setLayoutParams(controlBarParams);
            } else {
                if (videoWidth < videoHeight) {
                    isVerticalVideo = true;
                    // Portrait video in normal mode uses the fixed movie_player_height, and the
                    // width follows the aspect ratio.
                    height = getResources().getDimensionPixelSize(R.dimen.movie_player_height);
                    width = Math.round((float) height * (float) videoWidth / (float) videoHeight);
                } else {
                    isVerticalVideo = false;
                    height = Math.round((float) width * (float) videoHeight / (float) videoWidth);
                }
                if (width > size.x) {
                    // Integer scaling. Example: width 1200 and height 900 with size.x 1080 gives
                    // height 900*1080/1200 = 810.
                    height = height * size.x / width;
                    width = size.x;
                }
                if (height > size.y) {
                    width = width * size.y / height;
                    height = size.y;
                }
                Timber.d("resize videoWidth:" + width);
                Timber.d("resize height:" + height);

                layoutParams.width = width;
                layoutParams.height = height;
                setLayoutParams(layoutParams);
                RelativeLayout surfacePlayer = (RelativeLayout)((RelativeLayout)getParent()).findViewById(R.id.surface_video_main);
                ViewGroup.LayoutParams controlBarParams = surfacePlayer.getLayoutParams();
                // In normal mode the container is as tall as the video and as wide as the screen.
                controlBarParams.height = height;
                controlBarParams.width = size.x;
                surfacePlayer.setLayoutParams(controlBarParams);
            }
            if (isFullscreen) {
                // The button image tracks the mode just applied, so it is refreshed on every
                // setSize call with a service.
                btnFullscreen.setImageResource(R.drawable.btn_normalscreen);
            } else {
                btnFullscreen.setImageResource(R.drawable.btn_fullscreen);
            }
        }
    }

    /**
     * Stops polling; the owner has to call this, because nothing in this class does it on detach.
     */
    public void onDestroy() {
        Timber.d("onDestroy");
        stopScrubberMonitorTimer();
    }

    /**
     * Viewのフラグを変更
     *
     * @param isFullscreen フルスクリーン表示かどうか
     */
    private void setScreenLayout(boolean isFullscreen) {
        if (isFullscreen) {
            // Where the navigation bar can be hidden, IMMERSIVE_STICKY makes bars revealed by a
            // swipe hide again on their own; otherwise only IMMERSIVE is set.
            if(DeviceDependence.isNavbarHidable()) {
                setSystemUiVisibility(
                        SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | SYSTEM_UI_FLAG_FULLSCREEN
                                | SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | SYSTEM_UI_FLAG_IMMERSIVE
                                | SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            } else {
                // ナビゲーションバーが隠せない機種の場合
                setSystemUiVisibility(
                        SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | SYSTEM_UI_FLAG_FULLSCREEN
                                | SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | SYSTEM_UI_FLAG_IMMERSIVE);
            }
        } else {
            // Leaving fullscreen clears every hide flag and keeps only the stable layout flag.
            setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    // シークバー移動タイマーの開始。
    private void startScrubberMonitorTimer() {
        // Any running timer is cancelled first, so repeated surfaceCreated calls never leave two
        // polling threads.
        if (scrubberMonitorTimer != null) {
            scrubberMonitorTimer.cancel();
            scrubberMonitorTimer = null;
        }
        scrubberMonitorTimer = new Timer();

        // Runs on the Timer's background thread; the seek bar is set from here, while the time
        // label is handed to mHandler.
        TimerTask task = new TimerTask() {
            public void run() {
                try {
                    surfaceVideoSeekbar.setProgress(mPlayerService.getCurrentPosition());
                    mHandler.post(runnable);
                } catch (Exception e) {
                    // A failure such as a null service is printed, and the schedule keeps running.
                    e.printStackTrace();
                }
            }
        };
        // Starts at once, then repeats every 33 ms, about 30 times a second.
        scrubberMonitorTimer.schedule(task, 0, 33);
    }

    // シークバー移動タイマーの停止
    private void stopScrubberMonitorTimer() {
        if (scrubberMonitorTimer != null) {
            scrubberMonitorTimer.cancel();
            scrubberMonitorTimer = null;
        }
        if (mHandler != null) {
            // Also drops label updates already posted, so none run after polling stops.
            mHandler.removeCallbacks(runnable);
        }
    }
}
