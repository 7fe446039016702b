package jp.elrovo.movieplayer.vuforia;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import com.vuforia.CameraDevice;
import com.vuforia.State;
import com.vuforia.Vuforia;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

import timber.log.Timber;

/**
 * Runs Vuforia for a VuforiaControl: initAR inits Vuforia and the control's trackers off the main
 * thread and reports onInitARDone on it; the control then calls startAR, and each camera frame
 * goes to onVuforiaUpdate on the camera's frame thread.
 */
public class VuforiaSession implements Vuforia.UpdateCallback {

    /** true while Vuforia is loading, false once init is done; emitted on the main thread. */
    public final Subject<Boolean> loadingVisibilitySubject = BehaviorSubject.create();

    private final VuforiaControl mSessionControl;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Object mLifecycleLock = new Object();

    // stopAR済みの場合は初期化結果を通知しない
    private volatile boolean mStopped = false;
    // startAR済み(onPause中も含む)
    private boolean mStarted = false;
    private boolean mCameraRunning = false;
    // 最新フレームの状態(レンダラーが参照する)
    private volatile State mState;

    public VuforiaSession(VuforiaControl sessionControl) {
        mSessionControl = sessionControl;
    }

    public void initAR(Activity activity, int screenOrientation) {
        activity.setRequestedOrientation(screenOrientation);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mStopped = false;
        loadingVisibilitySubject.onNext(true);

        // doLoadTrackersData blocks while cloud init runs, so init runs on its own thread.
        new Thread(() -> {
            VuforiaException error = null;
            try {
                initVuforia();
            } catch (VuforiaException e) {
                error = e;
            }
            final VuforiaException result = error;
            mMainHandler.post(() -> {
                if (mStopped) {
                    return;
                }
                loadingVisibilitySubject.onNext(false);
                mSessionControl.onInitARDone(result);
            });
        }, "VuforiaInit").start();
    }

    private void initVuforia() throws VuforiaException {
        synchronized (mLifecycleLock) {
            if (Vuforia.init() < 0) {
                throw new VuforiaException("Failed to initialize Vuforia.");
            }
            if (!mSessionControl.doInitTrackers()) {
                throw new VuforiaException("Failed to initialize trackers.");
            }
            if (!mSessionControl.doLoadTrackersData()) {
                throw new VuforiaException("Failed to load tracker data.");
            }
            Vuforia.registerCallback(this);
        }
    }

    /**
     * Starts the camera and the trackers. Called by the control after a successful init, and
     * again by onResume.
     */
    public void startAR() {
        if (mCameraRunning) {
            return;
        }
        if (!CameraDevice.getInstance().start()) {
            Timber.e("Unable to start camera device.");
            return;
        }
        mCameraRunning = true;
        mStarted = true;
        mSessionControl.doStartTrackers();
        mSessionControl.onVuforiaStarted();
    }

    public void stopAR() throws VuforiaException {
        mStopped = true;
        mStarted = false;
        stopCamera();

        synchronized (mLifecycleLock) {
            boolean unloaded = mSessionControl.doUnloadTrackersData();
            boolean deinitialized = mSessionControl.doDeinitTrackers();
            Vuforia.deinit();

            if (!unloaded) {
                throw new VuforiaException("Failed to unload trackers' data.");
            }
            if (!deinitialized) {
                throw new VuforiaException("Failed to deinitialize trackers.");
            }
        }
    }

    private void stopCamera() {
        if (mCameraRunning) {
            mSessionControl.doStopTrackers();
            CameraDevice.getInstance().stop();
            mCameraRunning = false;
            mState = null;
        }
    }

    public void onResume() {
        if (mStarted) {
            startAR();
            mSessionControl.onVuforiaResumed();
        }
    }

    public void onPause() {
        stopCamera();
    }

    public void onConfigurationChanged() {
        // カメラ画像を描画しないため、向きの変更で更新するものはない
        Timber.d("onConfigurationChanged");
    }

    /** The state of the latest camera frame, or null while the camera is stopped. */
    public State getState() {
        return mState;
    }

    @Override
    public void onUpdate(State state) {
        mState = state;
        mSessionControl.onVuforiaUpdate(state);
    }
}
