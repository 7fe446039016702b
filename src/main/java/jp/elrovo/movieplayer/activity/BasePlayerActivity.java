/*
 * Base activity for video playback that takes a playlist from its start intent, binds to
 * PlayerService and hands it the playlist as MovieKey objects. State broadcasts from the service
 * arrive through PlayerServiceReceiver and a Handler, and handlePlayerState turns them into
 * overridable onPlayer* hooks. Those hooks switch the screen between the surface player, the
 * stream player and a no-movie placeholder. Accelerometer and magnetic readings give a tilt angle
 * that, together with the fullscreen button flags, decides the requested screen orientation.
 * Sensors run only between onResume and onPause, and onDestroy unbinds and stops the service.
 */
package jp.elrovo.movieplayer.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.panframe.android.lib.PFAssetStatus;

import fr.maxcom.libmedia.Licensing;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.database.MovieKey;
import jp.elrovo.movieplayer.util.Api;
import jp.elrovo.movieplayer.util.DeviceDependence;
import jp.elrovo.movieplayer.util.PlayList;
import jp.elrovo.movieplayer.util.PlayerService;
import jp.elrovo.movieplayer.util.PlayerServiceReceiver;
import jp.elrovo.movieplayer.util.ReviewInfo;
import jp.elrovo.movieplayer.view.StreamPlayerView;
import jp.elrovo.movieplayer.view.SurfaceVideoView;

import timber.log.Timber;

public abstract class BasePlayerActivity extends BaseControlActivity implements SensorEventListener {
    /**
     * Values of the system auto-rotate setting as read in onSensorChanged; only ROTATION_UNLOCKED
     * lets tilt change the requested orientation.
     */
    private static final int ROTATION_LOCKED = 0;
    private static final int ROTATION_UNLOCKED = 1;

    /**
     * Converts the radians returned by SensorManager.getOrientation to degrees, e.g. 1.5708 rad
     * times RAD2DEG gives about 90.
     */
    private static final double RAD2DEG = 180 / Math.PI;
    /**
     * THRESHOLD_DEGREE decides the first reading; the other two give hysteresis in getOrientation:
     * vertical turns horizontal only at 60 degrees, and horizontal turns back only below 30, so a
     * tilt of 45 keeps the current state.
     */
    private static final int THRESHOLD_DEGREE = 60;
    private static final int HORIZONTAL_TO_VERTICAL_DEGREE = 30;
    private static final int VERTICAL_TO_HORIZONTAL_DEGREE = 60;
    /**
     * Two-state codes used by getOrientation and invertOrientation; they are separate from the
     * ActivityInfo screen orientation constants.
     */
    private static final int ORIENTATION_VERTICAL = 0;
    private static final int ORIENTATION_HORIZONTAL = 1;

    /**
     * Three-axis vectors and the azimuth/pitch/roll result use DIMENSION; 16 entries make the 4x4
     * matrices that getRotationMatrix and remapCoordinateSystem accept.
     */
    private static final int DIMENSION = 3;
    private static final int MATRIX_SIZE = 16;

    /**
     * onCreate requires a PlayList or an ArrayList of MovieKey under this key and throws
     * otherwise.
     */
    public static final String PLAYLIST_EXTRA = "PLAYLIST_EXTRA";

    /**
     * Codes delivered as MOVIE_TYPE in state broadcasts; NORMAL selects the surface player, and
     * any other type selects the stream player while the activity is not paused.
     */
    protected static final int MOVIE_TYPE_NORMAL = 0;
    protected static final int MOVIE_TYPE_PANORAMA = 1;
    protected static final int MOVIE_TYPE_ETC = 2;

    /**
     * The no-argument Handler constructor ties it to the looper of the creating thread, here the
     * main thread running onServiceConnected; the weak reference lets a destroyed activity be
     * collected while messages are pending.
     */
    private static class PlayerServiceHandler extends Handler {
        private final WeakReference<BasePlayerActivity> weakReference;
        public PlayerServiceHandler(BasePlayerActivity activity) {
            super();
            this.weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has been collected the message is dropped.
            BasePlayerActivity activity = weakReference.get();
            if (activity != null) {
                Bundle data = msg.getData();

                String action = data.getString("action");

                Timber.d("action:%s ", action);

                // A switch on a null string throws NullPointerException, so every message needs an
                // action; actions other than ACTION_STATE_CHANGED are ignored.
                switch (action) {
                    case "ACTION_STATE_CHANGED":
                        activity.handlePlayerState(data);
                        break;
                }
            }
        }
    }

    /**
     * Registered in onServiceConnected and unregistered in unbindPlayerService; it passes
     * broadcasts to the handler registered with it.
     */
    private final PlayerServiceReceiver mPlayerServiceReceiver = new PlayerServiceReceiver();

    protected Api mApi;
    protected PlayerService mPlayerService;
    /**
     * onCreate sets exactly one of mPlayList and mMovieKeys, depending on the class of the intent
     * extra.
     */
    protected PlayList mPlayList = null;
    protected List<MovieKey> mMovieKeys = null;
    /**
     * True from onPause until onResume; the player hooks then take the surface player branch
     * whatever the movie type.
     */
    protected boolean mIsActivityPaused = false;

    protected boolean isDownloading = false;
    protected int mMovieType = MOVIE_TYPE_NORMAL;
    protected boolean isFullscreen = false;
    /**
     * Preallocated buffers reused on every sensor event; magneticValues and accelerometerValues
     * are replaced by copies of the latest readings.
     */
    private float[] rotationMatrix = new float[MATRIX_SIZE];
    private float[] outR = new float[MATRIX_SIZE];
    private float[] inclinationMatrix = new float[MATRIX_SIZE];
    private float[] orientationValues = new float[DIMENSION];
    private float[] magneticValues = new float[DIMENSION];
    private float[] accelerometerValues = new float[DIMENSION];
    /**
     * Remember the last fullscreen button press so handleOrientation can override tilt;
     * onSensorChanged clears each one once the display actually reaches the matching orientation.
     */
    private boolean isFullscreenBtn = false;
    private boolean isFullscreenDisableBtn = false;
    /**
     * mRequestedOrientation is the last ActivityInfo orientation requested, mSensorOrientation the
     * tilt result stored at the last change, mDeviceOrientation the one derived from display
     * rotation; -1 means none yet.
     */
    private int mRequestedOrientation = -1;
    private int mSensorOrientation = -1;
    private int mDeviceOrientation = -1;

    private Sensor mAccelerometer;
    private Sensor mMgField;
    private SensorManager mSensorManager;

    /**
     * Set on connection and cleared on disconnect so unbindPlayerService only tries to unregister
     * and unbind after a connection existed.
     */
    private boolean mIsBound = false;

    protected View mContentView;
    protected SurfaceVideoView surfaceVideoPlayer;
    protected RelativeLayout surfaceVideoPlayerView;
    protected StreamPlayerView streamVideoPlayer;
    protected RelativeLayout noMovieView;

    /**
     * The layout must contain surface_video_main, surface_video, framecontainer and view_no_movie,
     * because onCreate looks them up and hiddenVideoPlayer uses them right away.
     */
    protected abstract int getContentLayoutId();

    /**
     * The playlist is checked before anything else, so a bad intent fails before the service
     * starts; views are found before hiddenVideoPlayer dereferences them, and binding comes last
     * because onServiceConnected reads the playlist fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Timber.d("onCreate");
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Serializable data = intent.getSerializableExtra(PLAYLIST_EXTRA);

        if (data == null) {
            throw new RuntimeException("再生動画一覧がセットされていません");
        } else if (data instanceof PlayList) {
            mPlayList = (PlayList)data;
        } else if (data instanceof ArrayList) {
            mMovieKeys = (List<MovieKey>)data;
        } else {
            throw new RuntimeException("再生動画一覧のクラスが不明です");
        }

        Licensing.allow(this);
        mApi = Api.getInstance(getApplicationContext());
        mApi.startQueue();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContentView = inflater.inflate(getContentLayoutId(), null);
        setMainContentView(mContentView);

        surfaceVideoPlayerView = mContentView.findViewById(R.id.surface_video_main);
        surfaceVideoPlayer = mContentView.findViewById(R.id.surface_video);
        streamVideoPlayer = mContentView.findViewById(R.id.framecontainer);
        noMovieView = mContentView.findViewById(R.id.view_no_movie);

        // The placeholder stays visible until a state broadcast switches to a player.
        hiddenVideoPlayer();

        // Sensors are only looked up here; listening starts in onResume.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mMgField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // サービス内に格納したPlaylistをセット
        bindPlayerService();
    }

    /**
     * The connection is dropped before the service is stopped. With no referer_menu extra or a
     * value of 0 the home activity is started, otherwise the activity just finishes and returns to
     * its caller.
     */
    public void onClickedBackBtn(View view) {
        unbindPlayerService();

        Intent service = new Intent(this, PlayerService.class);
        stopService(service);

        if (getIntent().getIntExtra("referer_menu", 0) == 0) {
            startHomeActivity();
        } else {
            finish();
        }
    }

    /**
     * Stops sensor updates, tells the service and Api about the pause, hides both players and lets
     * the screen turn off again; setting mIsActivityPaused first makes later state callbacks use
     * the surface player branch.
     */
    @Override
    protected void onPause() {
        Timber.d("onPause");
        super.onPause();
        mIsActivityPaused = true;
        mSensorManager.unregisterListener(this, mAccelerometer);
        mSensorManager.unregisterListener(this, mMgField);

        if (mPlayerService != null) {
            mPlayerService.onActivityPaused();
        }

        hiddenVideoPlayer();
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (mApi != null) {
            // Apiにactivityが一時停止したことを伝える
            mApi.onPause();
        }
    }

    /**
     * The player view is restored only if the service is bound, ready and neither stopped nor in
     * error; the service is told about the resume last, together with isDownloading.
     */
    @Override
    protected void onResume() {
        Timber.d("onResume");
        super.onResume();
        mIsActivityPaused = false;
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(this, mMgField, SensorManager.SENSOR_DELAY_UI);

        if (mPlayerService != null && mPlayerService.isPlayerReady() && mPlayerService.getStatus() != PlayerService.State.Stopped && mPlayerService.getStatus() != PlayerService.State.Error) {
            if (mIsActivityPaused || mMovieType == MOVIE_TYPE_NORMAL) {
                showSurfaceVideoPlayer();
            } else {
                showStreamVideoPlayer();
                streamVideoPlayer.setSize(isFullscreen);
            }
        }

        // The review start count grows when the inherited paused flag is set and the service
        // exists but is not playing.
        if (mActivityPaused && (mPlayerService != null && mPlayerService.getStatus() != PlayerService.State.Playing)) {
            ReviewInfo.getInstance(this).incrementStartCount();
        }

        if (mPlayerService != null) {
            mPlayerService.onActivityResumed(isDownloading);
        }
    }

    /**
     * Unbinds and stops the service, then releases both player views; each view is null-checked
     * before its onDestroy is called.
     */
    @Override
    protected void onDestroy() {
        Timber.d("onDestroy");
        super.onDestroy();

        unbindPlayerService();
        Intent service = new Intent(this, PlayerService.class);
        stopService(service);

        if (surfaceVideoPlayer != null) {
            surfaceVideoPlayer.onDestroy();
        }
        if (streamVideoPlayer != null) {
            streamVideoPlayer.onDestroy();
        }
    }

    /**
     * Each event refreshes one sensor vector and then recomputes the tilt from both; the result
     * changes the requested orientation only when auto-rotate is on.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_MAGNETIC_FIELD:
                // Copies are kept because the framework may reuse the event's values array.
                magneticValues = event.values.clone();
                break;
            case Sensor.TYPE_ACCELEROMETER:
                accelerometerValues = event.values.clone();
                break;
            default:
                break;
        }

        // A vertical normal video gets one fixed orientation request and skips tilt handling;
        // storing the request keeps this branch from repeating on every event.
        if (mMovieType == MOVIE_TYPE_NORMAL && surfaceVideoPlayer.isVerticalVideo && mRequestedOrientation != ORIENTATION_HORIZONTAL) {
            setRequestedOrientation(ORIENTATION_HORIZONTAL);
            mRequestedOrientation = ORIENTATION_HORIZONTAL;
            surfaceVideoPlayer.setSize(isFullscreen);
            return;

        } else if (mMovieType != MOVIE_TYPE_PANORAMA && !(mMovieType == MOVIE_TYPE_NORMAL && !surfaceVideoPlayer.isVerticalVideo)) {
            return;
        }

        if (magneticValues == null || accelerometerValues == null) {
            return;
        }

        // Builds the rotation from gravity and magnetic field, remaps the axes for a device held
        // upright, and reads azimuth, pitch and roll in radians into orientationValues.
        SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelerometerValues, magneticValues);
        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);
        SensorManager.getOrientation(outR ,orientationValues);

        // Roll in degrees, truncated toward zero by the cast, e.g. 0.8 rad gives 45.8 and then 45.
        int inclinationDegree = (int) (orientationValues[2] * RAD2DEG);

        // On devices whose default orientation is vertical the roll is shifted: 100 becomes 180 -
        // 100 = 80, -100 becomes -90 + 100 = 10, and 30 becomes 30 - 90 = -60.
        if (defaultOrientaion == ORIENTATION_VERTICAL) {
            if (inclinationDegree >= 90 || inclinationDegree <= -90) {
                if (inclinationDegree > 0) {
                    inclinationDegree = 180 - inclinationDegree;
                } else {
                    inclinationDegree = -90 - inclinationDegree;
                }
            } else {
                inclinationDegree -= 90;
            }
        }

        int orientation;
        int absDeg = Math.abs(inclinationDegree);
        // With no stored result the plain threshold decides, e.g. 45 gives vertical and 70
        // horizontal; afterwards getOrientation adds hysteresis.
        if (mSensorOrientation == -1) {
            orientation = absDeg < THRESHOLD_DEGREE ? ORIENTATION_VERTICAL : ORIENTATION_HORIZONTAL;
        } else if (absDeg < 90) {
            orientation = getOrientation(mSensorOrientation, inclinationDegree);
        } else {
            // Beyond 90 degrees the angle is folded back with its sign kept, e.g. -120 becomes
            // -30, and the stored state is inverted before the check and the result inverted back.
            inclinationDegree = (absDeg - 90) * (inclinationDegree >=0 ? 1 : -1);
            int sensorOrientation = invertOrientation(mSensorOrientation);
            orientation = getOrientation(sensorOrientation, inclinationDegree);
            orientation = invertOrientation(orientation);
        }

        // Vertical maps to portrait; horizontal maps to reverse landscape for a positive angle and
        // to landscape for zero or a negative one.
        int sensorOrientation;
        if (orientation == ORIENTATION_VERTICAL) {
            sensorOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (inclinationDegree > 0) {
            sensorOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else {
            sensorOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }

        // If the setting cannot be read, auto-rotate counts as on.
        int rotationFlg = ROTATION_UNLOCKED;
        try {
            rotationFlg = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        // Acts when auto-rotate is on and the device is not marked as sensor-orientation capable,
        // or the tilt result differs from the stored one or from the display's current
        // orientation.
        if (rotationFlg == ROTATION_UNLOCKED && (!DeviceDependence.isSensorOrientationAvailable() || mSensorOrientation != sensorOrientation || mDeviceOrientation != sensorOrientation)) {
            Display display = getWindowManager().getDefaultDisplay();

            // SCREEN_ORIENTATION_USER is requested before the rotation is read; the stored request
            // is set again at the end of this block.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            int rotation = display.getRotation();
            // Display rotation is mapped to an ActivityInfo orientation that depends on the
            // default orientation, e.g. ROTATION_90 gives portrait when the default is vertical
            // and landscape otherwise; any other value leaves mDeviceOrientation unchanged.
            switch(rotation) {
                case Surface.ROTATION_0:
                    mDeviceOrientation = defaultOrientaion == ORIENTATION_VERTICAL ?
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    mDeviceOrientation = defaultOrientaion == ORIENTATION_VERTICAL ?
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    mDeviceOrientation = defaultOrientaion == ORIENTATION_VERTICAL ?
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    mDeviceOrientation = defaultOrientaion == ORIENTATION_VERTICAL ?
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
            }

            Timber.d("sensorOrientation: " + mSensorOrientation + " -> " + sensorOrientation
                    + " rotation: " + rotation + " deviceOrientation: " + mDeviceOrientation
                    + " mRequestedOrientation: " + mRequestedOrientation);

            mSensorOrientation = sensorOrientation;

            // A fullscreen press holds only until the display really is landscape, and a
            // fullscreen-off press only until it is portrait, after which tilt decides again.
            if (isFullscreenBtn && (mDeviceOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || mDeviceOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)) {
                isFullscreenBtn = false;
            }

            if (isFullscreenDisableBtn && mDeviceOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                isFullscreenDisableBtn = false;
            }

            // handleOrientation may change mRequestedOrientation; requesting it here replaces the
            // temporary USER request.
            handleOrientation(mDeviceOrientation);
            setRequestedOrientation(mRequestedOrientation);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Runs after the playlist has reached the service; it starts playback by sending ACTION_PLAY
     * to the package named by the launch_host resource. Subclasses may override it.
     */
    protected void onPlayerServiceConnected() {
        Intent intent = new Intent("ACTION_PLAY");
        intent.setPackage(getString(R.string.launch_host));
        startService(intent);
    }

    protected void onPlayerServiceDisconnected() {
    }

    /**
     * A new handler is made for each connection and registered with the receiver.
     */
    private Handler getPlayerServiceHandler() {
        return new PlayerServiceHandler(this);
    }

    private void bindPlayerService() {
        Intent intent = new Intent(this, PlayerService.class);
        bindService(intent, mPlayerConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * On connection the service is initialised with this activity, the handler and then the
     * receiver are registered, the playlist is pushed, and only then is the activity marked bound
     * and the hook called.
     */
    private ServiceConnection mPlayerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Timber.i("onServiceConnected");
            PlayerService.PlayerServiceLocalBinder binder = (PlayerService.PlayerServiceLocalBinder) service;
            mPlayerService = binder.getService();
            mPlayerService.init(BasePlayerActivity.this);

            mPlayerServiceReceiver.registerHandler(getPlayerServiceHandler());

            IntentFilter filter = new IntentFilter();
            filter.addAction("ACTION_STATE_CHANGED");
            registerReceiver(mPlayerServiceReceiver, filter);

            Timber.i("receiver registered. %s", mPlayerServiceReceiver);

            // mMovieKeys wins when set; otherwise onCreate guarantees mPlayList is set.
            if (mMovieKeys != null) {
                setMovieKeysToService(mMovieKeys);
            } else {
                setMovieKeysToService(mPlayList);
            }

            mIsBound = true;

            onPlayerServiceConnected();
        }

        // Clears the service reference so lifecycle methods skip it; the receiver stays
        // registered.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Timber.w("onServiceDisconnected");
            mIsBound = false;
            mPlayerService = null;

            onPlayerServiceDisconnected();
        }
    };

    /**
     * Called from both onClickedBackBtn and onDestroy; failures of unregister or unbind are logged
     * and not thrown.
     */
    protected void unbindPlayerService() {
        if (mIsBound) {
            try {
                unregisterReceiver(mPlayerServiceReceiver);
                unbindService(mPlayerConnection);
            } catch (Exception e) {
                Timber.e(e, "メディアプレイヤーサービスとのバインド解除に失敗しました");
            }
        }
    }

    /**
     * Shows the placeholder and hides both players, including the stream player's inner video
     * view.
     */
    protected void hiddenVideoPlayer() {
        noMovieView.setVisibility(View.VISIBLE);
        surfaceVideoPlayerView.setVisibility(View.GONE);
        surfaceVideoPlayer.setVisibility(View.GONE);
        streamVideoPlayer.setVisibility(View.GONE);
        streamVideoPlayer.hiddenVideoView();
    }

    protected void showSurfaceVideoPlayer() {
        surfaceVideoPlayerView.setVisibility(View.VISIBLE);
        surfaceVideoPlayer.setVisibility(View.VISIBLE);
        streamVideoPlayer.setVisibility(View.GONE);
        streamVideoPlayer.hiddenVideoView();
        noMovieView.setVisibility(View.GONE);
    }

    protected void showStreamVideoPlayer() {
        surfaceVideoPlayerView.setVisibility(View.GONE);
        surfaceVideoPlayer.setVisibility(View.GONE);
        streamVideoPlayer.setVisibility(View.VISIBLE);
        streamVideoPlayer.showVideoView();
        noMovieView.setVisibility(View.GONE);
    }

    private  void setMovieKeysToService(List<MovieKey> movieKeys) {
        mPlayerService.setPlaylist(movieKeys);
    }

    /**
     * Each playlist row becomes a MovieKey built from element 1 and then element 0, so every row
     * needs at least two elements.
     */
    private void setMovieKeysToService(PlayList playlist) {
        List<MovieKey> keys = new ArrayList<>();
        List<String[]> list = playlist.list;
        for (int i = 0; i < list.size(); i++) {
            String[] m = list.get(i);
            keys.add(new MovieKey(
                        m[1],
                        m[0]
                    )
                );
        }
        setMovieKeysToService(keys);
    }

    /**
     * Compares the STATE string with each PlayerService.State name; a null STATE throws
     * NullPointerException and unknown states are ignored. Each state reads its own bundle keys,
     * e.g. Playing reads CURRENT_POSITION.
     */
    private void handlePlayerState(Bundle data) {
        String state = data.getString("STATE");
        if (state.equals(PlayerService.State.TypeChanged.toString())) {
            int type = data.getInt("MOVIE_TYPE");
            onPlayerMovieTypeChanged(type);
        } else if (state.equals(PlayerService.State.IdxChanged.toString())) {
            int idx = data.getInt("MOVIE_IDX");
            onPlayerMovieIdxChanged(idx);
        } else if (state.equals(PlayerService.State.Preparing.toString())) {
            onPlayerPreparing();
        } else if (state.equals(PlayerService.State.PlayStart.toString())) {
            int duration = data.getInt("BUNDLE_KEY_DURATION");
            onPlayerPlayStart(duration);
        } else if (state.equals(PlayerService.State.Playing.toString())) {
            int position = data.getInt("CURRENT_POSITION");
            onPlayerPlaying(position);
        } else if (state.equals(PlayerService.State.Paused.toString())) {
            onPlayerPaused();
        } else if (state.equals(PlayerService.State.Completion.toString())) {
            onPlayerCompletion();
        } else if (state.equals(PlayerService.State.Warning.toString())) {
            String message = data.getString("BUNDLE_KEY_MESSAGE");
            onPlayerWarning(message);
        } else if (state.equals(PlayerService.State.Error.toString())) {
            String message = data.getString("BUNDLE_KEY_MESSAGE");
            boolean downloadable = data.getBoolean("BUNDLE_KEY_DOWNLOADABLE");
            onPlayerError(message, downloadable);
        }
    }

    /**
     * Stores the new type and initialises the matching player; while the activity is paused the
     * surface player is used whatever the type.
     */
    protected void onPlayerMovieTypeChanged(int type) {
        Timber.d("onPlayerMovieTypeChanged : " + type);
        mMovieType = type;
        if (mIsActivityPaused || mMovieType == MOVIE_TYPE_NORMAL) {
            surfaceVideoPlayer.init(mPlayerService);
            surfaceVideoPlayer.setSize(isFullscreen);
            showSurfaceVideoPlayer();
        } else {
            streamVideoPlayer.init(mPlayerService.getPfAsset());
            streamVideoPlayer.setSize(isFullscreen);
            showStreamVideoPlayer();
        }
    }

    /**
     * The progress indicator stays up until play start, pause, warning or error hides it.
     */
    protected void onPlayerMovieIdxChanged(int idx) {
        Timber.d("onPlayerMovieIdxChanged : " + idx);
        showProgress();
    }

    protected void onPlayerPreparing() {
        hiddenVideoPlayer();
    }

    /**
     * The surface player receives the duration and refreshes its controls; the stream player only
     * gets the PLAYING status.
     */
    protected void onPlayerPlayStart(int duration) {
        Timber.d("onPlayerPlayStart");
        hideProgress();

        if (mIsActivityPaused || mMovieType == MOVIE_TYPE_NORMAL) {
            surfaceVideoPlayer.setIsPlaying(true);
            surfaceVideoPlayer.setDuration(duration);
            surfaceVideoPlayer.updateControls();
            surfaceVideoPlayer.setSize(isFullscreen);
            showSurfaceVideoPlayer();
        } else {
            streamVideoPlayer.setStatus(PFAssetStatus.PLAYING);
            showStreamVideoPlayer();
        }
    }

    /**
     * Only the surface player is marked playing; the stream player is left as it is.
     */
    protected void onPlayerPlaying(int position) {
        Timber.d(String.format("onPlayerPlaying pos:%d", position));
        if (mIsActivityPaused || mMovieType == MOVIE_TYPE_NORMAL) {
            surfaceVideoPlayer.setIsPlaying(true);
        }
    }

    protected void onPlayerPaused() {
        Timber.d("onPlayerPaused");
        hideProgress();

        if (mIsActivityPaused || mMovieType == MOVIE_TYPE_NORMAL) {
            surfaceVideoPlayer.setIsPlaying(false);
            surfaceVideoPlayer.showControls(true);
        } else {
            streamVideoPlayer.setStatus(PFAssetStatus.PAUSED);
            showStreamVideoPlayer();
        }
    }

    protected void onPlayerCompletion() {
        Timber.d("onPlayerCompletion");
    }

    /**
     * Playback is shown as paused with controls visible, then the message is shown in a dialog.
     */
    protected void onPlayerWarning(String message) {
        Timber.d("onPlayerWarning");
        hideProgress();

        if (mIsActivityPaused || mMovieType == MOVIE_TYPE_NORMAL) {
            surfaceVideoPlayer.setIsPlaying(false);
            surfaceVideoPlayer.showControls(true);
        } else {
            streamVideoPlayer.setStatus(PFAssetStatus.PAUSED);
        }

        showErrorDialog(message);
    }

    /**
     * Like a warning, but dismissing the dialog hides both players and shows the placeholder.
     */
    protected void onPlayerError(String message, boolean downloadable) {
        Timber.d("onPlayerError");
        hideProgress();

        if (mIsActivityPaused || mMovieType == MOVIE_TYPE_NORMAL) {
            surfaceVideoPlayer.setIsPlaying(false);
            surfaceVideoPlayer.showControls(true);
        } else {
            streamVideoPlayer.setStatus(PFAssetStatus.PAUSED);
        }

        showErrorDialog(message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton){
                hiddenVideoPlayer();
            }
        });
    }

    /**
     * A vertical video toggles fullscreen in place by window flags, header and footer; any other
     * video switches through handleOrientation. The button flags make the next sensor pass keep
     * the chosen orientation.
     */
    public void onClickedFullscreen(View view) {
        if (isFullscreen) {
            isFullscreenBtn = false;
            isFullscreenDisableBtn = true;

            if (surfaceVideoPlayer != null && surfaceVideoPlayer.isVerticalVideo) {
                isFullscreen = false;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                showHeader(true);
                showFooter(true);
                surfaceVideoPlayer.setSize(isFullscreen);
            } else {
                handleOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            isFullscreenBtn = true;
            isFullscreenDisableBtn = false;

            if (surfaceVideoPlayer != null && surfaceVideoPlayer.isVerticalVideo) {
                isFullscreen = true;
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                showHeader(false);
                showFooter(false);
                surfaceVideoPlayer.setSize(isFullscreen);
            } else {
                handleOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    /**
     * Hysteresis on tilt: from vertical, 60 degrees or more turns horizontal; from horizontal, 30
     * or more stays horizontal, e.g. 45 keeps either state. An unknown state gives -1.
     */
    private int getOrientation(int sensorOrientation, int inclinationDegree) {
        int absDegree = Math.abs(inclinationDegree);

        switch (sensorOrientation) {
            case ORIENTATION_VERTICAL:
                return absDegree >= VERTICAL_TO_HORIZONTAL_DEGREE ? ORIENTATION_HORIZONTAL : ORIENTATION_VERTICAL;

            case ORIENTATION_HORIZONTAL:
                return absDegree >= HORIZONTAL_TO_VERTICAL_DEGREE ? ORIENTATION_HORIZONTAL : ORIENTATION_VERTICAL;

            default:
                return -1;
        }
    }

    /**
     * A portrait device becomes landscape while the fullscreen flag is set; any other orientation
     * becomes portrait after a fullscreen-off press. Nothing happens unless the result differs
     * from the last request.
     */
    private void handleOrientation(int deviceOrientation) {
        int orientation = deviceOrientation;

        if (deviceOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            orientation = isFullscreenBtn ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (!isFullscreenBtn && isFullscreenDisableBtn) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }

        if (mRequestedOrientation != orientation) {
            setRequestedOrientation(orientation);
            mRequestedOrientation = orientation;
            Timber.d("Request Orientation: " + orientation);

            // Portrait shows header and footer and leaves fullscreen; otherwise both are hidden
            // and the stream player is resized only for panorama movies.
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                showHeader(true);
                showFooter(true);
                isFullscreen = false;

                if (mIsActivityPaused || mMovieType == MOVIE_TYPE_NORMAL) {
                    surfaceVideoPlayer.setSize(isFullscreen);
                } else {
                    streamVideoPlayer.setSize(isFullscreen);
                }

            } else {
                showHeader(false);
                showFooter(false);
                isFullscreen = true;

                if (mIsActivityPaused || mMovieType == MOVIE_TYPE_NORMAL) {
                    surfaceVideoPlayer.setSize(isFullscreen);
                } else if (mMovieType == MOVIE_TYPE_PANORAMA) {
                    streamVideoPlayer.setSize(isFullscreen);
                }
            }
        }
    }

    /**
     * Swaps the two tilt states; any other value gives -1.
     */
    private int invertOrientation(int orientation) {

        switch (orientation) {
            case ORIENTATION_VERTICAL:
                return ORIENTATION_HORIZONTAL;
            case ORIENTATION_HORIZONTAL:
                return ORIENTATION_VERTICAL;
            default:
                return -1;
        }
    }
}
