/*
 * Runs the AR scan screen: it uses Vuforia cloud recognition to detect a marker in the camera
 * image, asks the backend about it through Api, and then opens the movie info screen. onCreate
 * starts VuforiaSession.initAR. The VuforiaControl hooks create the ObjectTracker and initialize
 * its TargetFinder with the access and secret keys, and onInitARDone builds the GL view and
 * renderer and starts the camera. On each session update, onQCARUpdate polls the finder. A
 * trackable hit stops recognition, stores the target id in lastTargetId and calls api.marker. The
 * Api callbacks then either open the info screen or clear the id, restart recognition and show a
 * network error. Negative statuses are shown through showErrorMessage, which skips repeats by
 * error code and time.
 */
package jp.elrovo.movieplayer.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vuforia.CameraDevice;
import com.vuforia.CloudRecoSearchResult;
import com.vuforia.ObjectTracker;
import com.vuforia.State;
import com.vuforia.TargetFinder;
import com.vuforia.TargetFinderQueryResult;
import com.vuforia.TargetSearchResult;
import com.vuforia.TargetSearchResultList;
import com.vuforia.Trackable;
import com.vuforia.Tracker;
import com.vuforia.TrackerManager;
import com.vuforia.Vuforia;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Vector;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.util.Api;
import jp.elrovo.movieplayer.view.VuforiaGLView;
import jp.elrovo.movieplayer.vuforia.CloudRecoRenderer;
import jp.elrovo.movieplayer.vuforia.VuforiaControl;
import jp.elrovo.movieplayer.vuforia.VuforiaException;
import jp.elrovo.movieplayer.vuforia.VuforiaSession;
import jp.elrovo.movieplayer.vuforia.utils.Texture;

import timber.log.Timber;

public class VuforiaCloudActivity extends BaseControlActivity implements CloudRecoRenderer.RendererHelper, VuforiaControl, Api.MarkerCallbacks, Api.ResponseErrorCallbacks
{
    /**
     * Init-state values compared against TargetFinder.getInitState() in doLoadTrackersData; 2
     * means the finder is ready.
     */
    static final int INIT_SUCCESS = 2;
    static final int INIT_ERROR_NO_NETWORK_CONNECTION = -1;
    static final int INIT_ERROR_SERVICE_NOT_AVAILABLE = -2;

    /**
     * Status codes from TargetFinder query results, also used as the keys for the error dialog
     * text. Init failures are translated into these codes because the init values overlap them
     * numerically: init -1 means no network, but update -1 means authorization failed.
     */
    static final int UPDATE_ERROR_AUTHORIZATION_FAILED = -1;
    static final int UPDATE_ERROR_PROJECT_SUSPENDED = -2;
    static final int UPDATE_ERROR_NO_NETWORK_CONNECTION = -3;
    static final int UPDATE_ERROR_SERVICE_NOT_AVAILABLE = -4;
    static final int UPDATE_ERROR_UPDATE_SDK = -6;
    static final int UPDATE_ERROR_TIMESTAMP_OUT_OF_RANGE = -7;
    static final int UPDATE_ERROR_REQUEST_TIMEOUT = -8;
    static final int UPDATE_ERROR_BAD_FRAME_QUALITY = -5;

    static final int HIDE_LOADING_DIALOG = 0;
    static final int SHOW_LOADING_DIALOG = 1;

    static final int SHOW_2D_OVERLAY = 1;
    static final int HIDE_2D_OVERLAY = 0;

    /**
     * Read from string resources in onCreate and used by doLoadTrackersData to start cloud finder
     * initialization.
     */
    private static String kAccessKey;
    private static String kSecretKey;

    // Our OpenGL view:
    private VuforiaGLView mGlView;

    // Our renderer:
    private CloudRecoRenderer             mRenderer;

    private Vector<Texture> mTextures;

    private GestureDetector mGestureDetector;

    private AlertDialog mErrorDialog = null;

    /**
     * True when Build.MODEL starts with "droid" in lower case; onResume then applies its
     * orientation reset.
     */
    boolean mIsDroidDevice = false;

    /**
     * Only compared in showErrorMessage. Its initial value is 0.0, so the time check passes for
     * any errorTime of at least 5.0.
     */
    private double mLastErrorTime;
    private int mlastErrorCode = 0;
    /**
     * Id of the cloud target currently being handled. It is set on a successful match, passed to
     * api.marker and later to startMovieInfoActivity, and reset to "" when scanning resumes.
     */
    private String lastTargetId = "";

    /**
     * Copied from showErrorMessage so that the dialog's OK handler, which runs later, knows
     * whether to finish the screen or only dismiss the dialog.
     */
    private boolean mFinishActivityOnError;

    private View scanLine;

    VuforiaSession vuforiaAppSession;

    private String mDataJSONUrl;

    private float mdpiScaleIndicator;

    private TargetFinder mTargetFinder;
    /**
     * Stays 0 unless doLoadTrackersData fails. onInitARDone uses a non-zero value to decide
     * between showing an error dialog and finishing silently.
     */
    private int mInitErrorCode = 0;
    /**
     * Tracks whether this class started recognition, so that startFinderIfStopped and
     * stopFinderIfStarted do nothing on repeated calls; enterContentMode and doStopTrackers reset
     * it.
     */
    private boolean mFinderStarted = false;

    private LinearLayout mContentsView;

    private RelativeLayout mLoadingLayout;

    private Api api;


    private TranslateAnimation scanAnimation;

    /**
     * Returns early with a log when no ObjectTracker exists; otherwise it deinitializes the cloud
     * TargetFinder held by the tracker.
     */
    public void deinitDatas()
    {
        // get the tracker:
        TrackerManager trackerManager = TrackerManager.getInstance();
        ObjectTracker objectTracker = (ObjectTracker) trackerManager
                .getTracker(ObjectTracker.getClassType());
        if (objectTracker == null)
        {
            Timber.e("Failed to destroy the tracking data set because the ObjectTracker has not"
                + " been initialized.");

            return;
        }

        // Destroy the tracking data set:

        TargetFinder finder = objectTracker.getTargetFinder();
        // Stop cloud based recognition
        finder.deinit();
    }


    /**
     * Resets the renderer and the stored target id and re-enables the tab menu, leaving the
     * session and trackers untouched.
     */
    private void initStateVariables()
    {
        // ライフサイクルで必要なものだけ初期化する
        mRenderer.initRendering();

        // 読み取ったマーカーIDをクリアする
        cleanTargetTrackedId();

        setClickTabMenu(true);
    }

    public void cleanTargetTrackedId(){
        synchronized (lastTargetId) {
            lastTargetId = "";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Timber.d("onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        initView();
        setCurrentTab(R.id.tab_ar);
        // Tabs stay disabled while Vuforia starts; initStateVariables turns them back on.
        setClickTabMenu(false);

        mContentsView = findViewById(R.id.main_contents);

        // veforiaを起動中はローディングを表示する
        showLoading(true);

        kAccessKey = getString(R.string.vuforia_access_key);
        kSecretKey = getString(R.string.vuforia_secret_key);

        vuforiaAppSession = new VuforiaSession(this);
        vuforiaAppSession
                .initAR(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Each boolean the session's loading subject emits shows or hides the loading view. The
        // subscription is registered through addDisposable.
        addDisposable(vuforiaAppSession.loadingVisibilitySubject.subscribeOn(AndroidSchedulers.mainThread()).subscribe(this::showLoading));

        mTextures = new Vector<Texture>();

        mGestureDetector = new GestureDetector(this, new GestureListener());

        mdpiScaleIndicator = getApplicationContext().getResources().getDisplayMetrics()
                .density;

        // モデルが機種が "Droid" の物は端末チェックにかかる
        mIsDroidDevice = Build.MODEL.toLowerCase().startsWith(
                "droid");

        // Api is obtained as a shared instance, so onResume registers this screen as the callback
        // target again, in case another screen registered itself in between.
        api = Api.getInstance(getApplicationContext());
        api.setCallbacks(this);

    }


    // Called when the activity will start interacting with the user.
    @Override
    protected void onResume()
    {
        Timber.d("onResume");
        super.onResume();
        api.setCallbacks(this);

        // Reset screen orientation for "Droid" devices
        if (mIsDroidDevice)
        {
            // Requesting landscape and then portrait forces these devices to apply the portrait
            // orientation again on resume.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The session resumes before the GL view, and onPause reverses this order: the session
        // pauses first, then the view is hidden and paused.
        vuforiaAppSession.onResume();

        if (mGlView != null)
        {
            mGlView.setVisibility(View.VISIBLE);
            mGlView.onResume();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration config)
    {
        Timber.d("onConfigurationChanged");
        super.onConfigurationChanged(config);

        vuforiaAppSession.onConfigurationChanged();
    }


    // Called when the system is about to start resuming a previous activity.
    @Override
    protected void onPause()
    {
        Timber.d("onPause");
        super.onPause();

        vuforiaAppSession.onPause();

        if (mGlView != null)
        {
            mGlView.setVisibility(View.INVISIBLE);
            mGlView.onPause();
        }

    }


    // The final call you receive before your activity is destroyed.
    @Override
    protected void onDestroy()
    {
        Timber.d("onDestroy");
        super.onDestroy();

        try
        {
            vuforiaAppSession.stopAR();
        } catch (VuforiaException e)
        {
            Timber.e(e.getString());
        }

        // Requests a garbage collection after the AR session is stopped; a stopAR failure is only
        // logged, so this still runs.
        System.gc();
    }


    /**
     * Builds the GL view and the CloudRecoRenderer. It is called from onInitARDone only after
     * initialization succeeded, because Vuforia.requiresAlpha depends on the initialized SDK.
     */
    private void initApplicationAR()
    {
        // Do application initialization
        final boolean translucent = Vuforia.requiresAlpha();

        // Initialize OpenGL ES view:
        // translucent, depthFormat, stencil
        mGlView = new VuforiaGLView(this);
        mGlView.init(translucent, 16, 0);

        mRenderer = new CloudRecoRenderer(vuforiaAppSession, this);
        mRenderer.setTextures(mTextures);

        // Load the texture used for rendering
        mTextures.add(Texture.loadTextureFromApk("TextureTeapotRed.png", getAssets()));

        mGlView.setRenderer(mRenderer);

        // Asks the view to keep its GL context across pause, so textures and GL state survive
        // onPause and onResume.
        mGlView.setPreserveEGLContextOnPause(true);

    }


    /**
     * Maps a status code to its message resource and falls back to the unknown message for any
     * other value, including 0 and positive codes. getStatusTitleString follows the same mapping
     * for titles.
     */
    private String getStatusDescString(int statusCode)
    {
        if (statusCode == UPDATE_ERROR_AUTHORIZATION_FAILED)
        {
            return getString(R.string.UPDATE_ERROR_AUTHORIZATION_FAILED_DESC);
        }
        if (statusCode == UPDATE_ERROR_PROJECT_SUSPENDED)
        {
            return getString(R.string.UPDATE_ERROR_PROJECT_SUSPENDED_DESC);
        }
        if (statusCode == UPDATE_ERROR_NO_NETWORK_CONNECTION)
        {
            return getString(R.string.UPDATE_ERROR_NO_NETWORK_CONNECTION_DESC);
        }
        if (statusCode == UPDATE_ERROR_SERVICE_NOT_AVAILABLE)
        {
            return getString(R.string.UPDATE_ERROR_SERVICE_NOT_AVAILABLE_DESC);
        }
        if (statusCode == UPDATE_ERROR_UPDATE_SDK)
        {
            return getString(R.string.UPDATE_ERROR_UPDATE_SDK_DESC);
        }
        if (statusCode == UPDATE_ERROR_TIMESTAMP_OUT_OF_RANGE)
        {
            return getString(R.string.UPDATE_ERROR_TIMESTAMP_OUT_OF_RANGE_DESC);
        }
        if (statusCode == UPDATE_ERROR_REQUEST_TIMEOUT)
        {
            return getString(R.string.UPDATE_ERROR_REQUEST_TIMEOUT_DESC);
        }
        if (statusCode == UPDATE_ERROR_BAD_FRAME_QUALITY)
        {
            return getString(R.string.UPDATE_ERROR_BAD_FRAME_QUALITY_DESC);
        }

        return getString(R.string.UPDATE_ERROR_UNKNOWN_DESC);
    }


    private String getStatusTitleString(int statusCode)
    {
        if (statusCode == UPDATE_ERROR_AUTHORIZATION_FAILED)
        {
            return getString(R.string.UPDATE_ERROR_AUTHORIZATION_FAILED_TITLE);
        }
        if (statusCode == UPDATE_ERROR_PROJECT_SUSPENDED)
        {
            return getString(R.string.UPDATE_ERROR_PROJECT_SUSPENDED_TITLE);
        }
        if (statusCode == UPDATE_ERROR_NO_NETWORK_CONNECTION)
        {
            return getString(R.string.UPDATE_ERROR_NO_NETWORK_CONNECTION_TITLE);
        }
        if (statusCode == UPDATE_ERROR_SERVICE_NOT_AVAILABLE)
        {
            return getString(R.string.UPDATE_ERROR_SERVICE_NOT_AVAILABLE_TITLE);
        }
        if (statusCode == UPDATE_ERROR_UPDATE_SDK)
        {
            return getString(R.string.UPDATE_ERROR_UPDATE_SDK_TITLE);
        }
        if (statusCode == UPDATE_ERROR_TIMESTAMP_OUT_OF_RANGE)
        {
            return getString(R.string.UPDATE_ERROR_TIMESTAMP_OUT_OF_RANGE_TITLE);
        }
        if (statusCode == UPDATE_ERROR_REQUEST_TIMEOUT)
        {
            return getString(R.string.UPDATE_ERROR_REQUEST_TIMEOUT_TITLE);
        }
        if (statusCode == UPDATE_ERROR_BAD_FRAME_QUALITY)
        {
            return getString(R.string.UPDATE_ERROR_BAD_FRAME_QUALITY_TITLE);
        }

        return getString(R.string.UPDATE_ERROR_UNKNOWN_TITLE);
    }


    public void showErrorMessage(int errorCode, double errorTime,
        boolean finishActivityOnError)
    {
        // A dialog is skipped when the same code as last time comes in, or when errorTime is less
        // than 5 after mLastErrorTime. For example, onInitARDone passes errorTime 10, so with
        // mLastErrorTime still at 0.0 only a repeat of the previous code suppresses it.
        if ((errorTime < (mLastErrorTime + 5.0)) || (errorCode == mlastErrorCode))
        {
            // This error was either already reported previously or the low threshold
            // for reporting errors has not yet been reached:
            return;
        }

        mlastErrorCode = errorCode;
        mFinishActivityOnError = finishActivityOnError;

        // The error can come from the Vuforia update thread, so the dialog is built on the UI
        // thread. The dialog reads mlastErrorCode when it runs, not at the time of the call.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Only one error dialog exists at a time; a newer error replaces the one on
                // screen.
                if (mErrorDialog != null)
                {
                    mErrorDialog.dismiss();
                }

                // Generates an Alert Dialog to show the error message
                AlertDialog.Builder builder = new AlertDialog.Builder(
                    VuforiaCloudActivity.this).setMessage(getStatusDescString(mlastErrorCode))
                    .setTitle(getStatusTitleString(mlastErrorCode)).setCancelable(false)
                    .setIcon(0)
                    .setPositiveButton(getString(R.string.msg_ok),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                if (mFinishActivityOnError)
                                {
                                    finish();
                                } else
                                {
                                    dialog.dismiss();
                                }
                            }
                        });

                mErrorDialog = builder.create();
                mErrorDialog.show();

                setAlertDialogColor(mErrorDialog);
            }
        });
    }


    /**
     * Stops cloud recognition while a matched marker is being looked up. Clearing mFinderStarted
     * lets a later startFinderIfStopped start it again.
     */
    public void enterContentMode()
    {
        // モードの変更
        TrackerManager trackerManager = TrackerManager.getInstance();
        ObjectTracker objectTracker = (ObjectTracker) trackerManager.getTracker(ObjectTracker.getClassType());
        TargetFinder finder = objectTracker.getTargetFinder();
        finder.stop();
        mFinderStarted = false;
    }

    /**
     * Restarts recognition and clears tracked targets.
     */
    private void enterScanningMode()
    {
        // モードの変更
        TrackerManager trackerManager = TrackerManager.getInstance();
        ObjectTracker objectTracker = (ObjectTracker) trackerManager.getTracker(ObjectTracker.getClassType());
        TargetFinder finder = objectTracker.getTargetFinder();
        finder.startRecognition();
        finder.clearTrackables();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // manually trigger focus via the gesture detector
        return mGestureDetector.onTouchEvent(event);
    }


    /**
     * Returning true from onDown is required for onSingleTapUp to be delivered; a tap asks the
     * camera for a one-shot autofocus, and a failure is only logged.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        // We must handle the touch event before we can detect the gesture
        @Override
        public boolean onDown(MotionEvent e)
        {
            Timber.d("onDown");
            return true;
        }


        // When a singular tap occurs, trigger autofocus
        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            Timber.d("onSingleTapUp");

            if (!CameraDevice.getInstance().setFocusMode(
                CameraDevice.FOCUS_MODE.FOCUS_MODE_TRIGGERAUTO))
            {
                Timber.e("Unable to trigger focus");
            }

            return true;
        }
    }

    @Override
    public boolean doLoadTrackersData() {
        Timber.v("doLoadTrackersData");
        // Get the object tracker:
        TrackerManager trackerManager = TrackerManager.getInstance();
        ObjectTracker objectTracker = (ObjectTracker) trackerManager.getTracker(ObjectTracker.getClassType());

        TargetFinder targetFinder = objectTracker.getTargetFinder();

        // If startInit returns true, this thread blocks until cloud initialization ends. If it
        // returns false, the init state is read immediately.
        if (targetFinder.startInit(kAccessKey, kSecretKey)) {
            targetFinder.waitUntilInitFinished();
        }

        int resultCode = targetFinder.getInitState();
        if (resultCode != INIT_SUCCESS) {
            // Init failures are translated into update codes for showErrorMessage: no network maps
            // to -3, and every other failure maps to service not available (-4).
            switch (resultCode) {
                case INIT_ERROR_NO_NETWORK_CONNECTION: {
                    mInitErrorCode = UPDATE_ERROR_NO_NETWORK_CONNECTION;
                    break;
                }
                case INIT_ERROR_SERVICE_NOT_AVAILABLE: {
                    mInitErrorCode = UPDATE_ERROR_SERVICE_NOT_AVAILABLE;
                    break;
                }
                default: {
                    mInitErrorCode = UPDATE_ERROR_SERVICE_NOT_AVAILABLE;
                    break;
                }
            }
            Timber.e("Failed to initialize target finder.");
            return false;
        }

        // The finder is stored only after a successful init. onQCARUpdate and the start and stop
        // methods check for null to detect a failed init.
        mTargetFinder = targetFinder;

        return true;
    }

    @Override
    public boolean doUnloadTrackersData()
    {
        Timber.v("doUnloadTrackersData");
        // Cloud recognition ends with the session.
        deinitDatas();
       return true;
    }


    @Override
    public void onInitARDone(VuforiaException e) {
        Timber.v("onInitARDone exception:" + e);
        // On success, the GL view replaces whatever mContentsView held, the camera starts, and the
        // loading view is hidden; on failure there is no GL view to show.
        if (e == null) {
            initApplicationAR();

            mContentsView.removeAllViews();
            mContentsView.addView(mGlView);

            vuforiaAppSession.startAR();

            // by default, we try to set the continuous auto focus mode
            mRenderer.setActive(true);
            if (!CameraDevice.getInstance().setFocusMode(
                CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO)) {
                Timber.e("Unable to enable continuous autofocus");
            }

            showLoading(false);

        } else {
            Timber.e(e.getString());

            // A non-zero mInitErrorCode means the target finder failed. Its dialog is created with
            // finish set to true, so OK closes the screen.
            if (mInitErrorCode != 0) {
                showErrorMessage(mInitErrorCode, 10, true);
            } else {
                finish();
            }
        }
    }

    public void onQCARUpdate(State state) {
        if (mTargetFinder == null) {
            Timber.e("Tried to query TargetFinder but was not initialized");
            return;
        }

        CloudRecoSearchResult newResult = null;

        //Check if there are new results available:
        TargetFinderQueryResult queryResult = mTargetFinder.updateQueryResults();
        // Negative values are errors and 2 means new search results. Other values fall through
        // without action.
        final int statusCode = queryResult.getStatus();
        Timber.v("onQCARUpdate statusCode: %s", statusCode);

        if (statusCode < 0) {
            // Only no-network (-3) and service-not-available (-4) close the screen when OK is
            // pressed; other errors only dismiss the dialog and scanning continues. The frame
            // timestamp is used as errorTime for throttling.
            boolean finishActivity = (statusCode == UPDATE_ERROR_NO_NETWORK_CONNECTION
                || statusCode == UPDATE_ERROR_SERVICE_NOT_AVAILABLE);
            showErrorMessage(statusCode, state.getFrame().getTimeStamp(), finishActivity);
        } else if (statusCode == 2) {
            // 新しい検索結果あり
            TargetSearchResultList results = queryResult.getResults();
            // Only the first result in the list is handled.
            if (!results.empty()) {
                // Check if success
                TargetSearchResult result = results.at(0);

                if (result.isOfType(CloudRecoSearchResult.getClassType())){
                    newResult = (CloudRecoSearchResult) result;
                }

                short targetRating = 0;

                // A result is tracked only if it is a CloudRecoSearchResult with a tracking rating
                // above 0. For example, a rating of 0 leaves targetRating at 0, and the frame is
                // ignored.
                if (newResult != null && newResult.getTrackingRating() > 0) {

                    mTargetFinder.enableTracking(newResult);
                    targetRating = newResult.getTrackingRating();

                }

                if (targetRating > 0) {
                    // Enable the new result:
                    Trackable trackable = mTargetFinder.enableTracking(result);

                    if (trackable == null) {
                        Timber.e("Failed to create new trackable.");
                    } else {
                        Timber.d("Successfully created new trackable '"
                            + trackable.getName() + "' with rating '"
                            + targetRating + "'.");


                        //コンテンツ表示モード(スキャンをやめる)


                        String currentTargetId = result.getUniqueTargetId();
                        Timber.d("Comparing Strings. currentTargetId: " + currentTargetId + "  lastTargetId: " + lastTargetId);


                        // The id is stored before api.marker is called, because
                        // callbackMarkerSuccess later reads lastTargetId to open the info screen.
                        synchronized (lastTargetId){
                            lastTargetId = currentTargetId;
                        }

                        // Recognition stops while the API request runs, so no further matches
                        // start a second request.
                        enterContentMode();

                        showProgress();

                        api.marker(lastTargetId);
                    }
                }
            }
        }
    }

    @Override
    public boolean doInitTrackers()
    {
        Timber.v("doInitTrackers");
        boolean result = true;

        TrackerManager tManager = TrackerManager.getInstance();
        Tracker tracker;

        // initTracker returns null when the tracker cannot be created; the failure is reported to
        // the session as false.
        tracker = tManager.initTracker(ObjectTracker.getClassType());
        if (tracker == null)
        {
            Timber.e("Tracker not initialized. Tracker already initialized or the camera is" + " already started");
            result = false;
        } else
        {
            Timber.i("Tracker successfully initialized");
        }

        return result;
    }


    @Override
    public boolean doStartTrackers() {
        Timber.v("doStartTrackers");
        TrackerManager trackerManager = TrackerManager.getInstance();
        ObjectTracker objectTracker = (ObjectTracker) trackerManager.getTracker(ObjectTracker.getClassType());
        objectTracker.start();

        return true;
    }


    @Override
    public boolean doStopTrackers()
    {
        Timber.v("doStopTrackers");
        // Stays false when no ObjectTracker exists. When one does, it stops the tracker, stops the
        // finder, clears the started flag, and drops all trackables.
        boolean result = false;

        // Indicate if the trackers were stopped correctly
        TrackerManager trackerManager = TrackerManager.getInstance();
        ObjectTracker objectTracker = (ObjectTracker) trackerManager.getTracker(ObjectTracker.getClassType());
        if (objectTracker != null)
        {
            objectTracker.stop();

            // Stop the target finder:
            TargetFinder finder = objectTracker.getTargetFinder();
            finder.stop();
            mFinderStarted = false;

            // Clears the trackables
            finder.clearTrackables();

            result = true;
        }
        return result;
    }


    @Override
    public boolean doDeinitTrackers()
    {
        Timber.v("doDeinitTrackers");
        TrackerManager tManager = TrackerManager.getInstance();
        tManager.deinitTracker(ObjectTracker.getClassType());

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back does not finish directly: it shows the base class's confirmation dialog.
        showAppFinishDialog();
    }

    @Override
    public void callbackMarkerSuccess(String url) {
        Timber.d("callbackMarkerSuccess");
        hideProgress();
        // Opens the info screen for the matched target with source "ar" and referer tab_ar;
        // recognition is not restarted here.
        startMovieInfoActivity(lastTargetId, "ar", R.id.tab_ar);
    }

    @Override
    public void callbackMarkerError() {
        Timber.e("callbackMarkerError");

        hideProgress();

        //スキャン画面に戻す為、検知してるマーカーIDをクリア
        cleanTargetTrackedId();
        // After an error, the stored id is cleared first and then recognition restarts and
        // trackables are cleared, so the same marker can be matched and requested again.
        enterScanningMode();

        api.showNetworkErrorDialog(this);
    }

    @Override
    public void callbackResponseError(String apiTag, int errorType, int statusCode) {
        Timber.e("callbackResponseError");

        hideProgress();


        // Handled the same way as callbackMarkerError: the id is reset, scanning restarts, and the
        // network error dialog is shown.
        synchronized (lastTargetId){
            lastTargetId = "";
        }

        enterScanningMode();

        api.showNetworkErrorDialog(this);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        Timber.v("onPointerCaptureChanged");
    }

    @Override
    public void startFinderIfStopped() {
        // With no finder, for example after a failed init, it only logs, and the flag stays false
        // so a later call tries again.
        if (!mFinderStarted) {

            if (mTargetFinder == null) {
                Timber.e("Tried to start TargetFinder but was not initialized");
                return;
            }

            mTargetFinder.startRecognition();

            scanlineStart();

            mFinderStarted = true;
        }
    }

    @Override
    public void stopFinderIfStarted() {
        if (mFinderStarted) {
            if (mTargetFinder == null) {
                Timber.e("Tried to stop TargetFinder but was not initialized");
                return;
            }

            mTargetFinder.stop();

            scanlineStop();

            mFinderStarted = false;
        }
    }

    @Override
    public void onVuforiaUpdate(State state) {
        // Each session update goes to onQCARUpdate, which polls the cloud query results.
        this.onQCARUpdate(state);
    }

    @Override
    public void onVuforiaResumed() {
    }

    private void scanlineStart() {
        // スキャンラインが必要なら実装
    }

    private void scanlineStop()
    {
        // スキャンラインが必要なら実装
    }


    @Override
    public void onVuforiaStarted() {

        // The renderer updates its rendering primitives once the camera is running, before the
        // focus mode is chosen.
        mRenderer.updateRenderingPrimitives();

        // set camera focus mode
        if (!CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO)) {
            // continuous focus isn't supported, so fall back to tap to focus
            if (!CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_TRIGGERAUTO)) {
                // continuous and tap to focus isn't supported, so fall back to normal
                CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_NORMAL);
            }
        }
    }

    @Override
    public void checkForRelocalization(final int status) {

    }
}
