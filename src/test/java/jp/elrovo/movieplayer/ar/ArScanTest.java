/*
 * Drives the AR flow under Robolectric: the settings screen's AR tab opens the camera web page,
 * and that page's custom-scheme link asks for the camera permission before the scanner starts.
 * Scanner tests steer the Vuforia classes through system properties, set before or during a test
 * and cleared in tearDown. They then draw the renderer's frames from the main looper until the
 * scanner starts MovieInfoActivity or shows a dialog. The controller field holds the one scanner a
 * test builds, so tearDown can take it down.
 */
package jp.elrovo.movieplayer.ar;

import static jp.elrovo.movieplayer.TestSupport.clickOk;
import static jp.elrovo.movieplayer.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vuforia.ObjectTracker;
import com.vuforia.TargetFinder;
import com.vuforia.TrackerManager;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.TestSupport;
import jp.elrovo.movieplayer.activity.ArBrowserActivity;
import jp.elrovo.movieplayer.activity.MovieInfoActivity;
import jp.elrovo.movieplayer.activity.OptionBrowserActivity;
import jp.elrovo.movieplayer.activity.VuforiaCloudActivity;
import jp.elrovo.movieplayer.view.VuforiaGLView;
import jp.elrovo.movieplayer.vuforia.CloudRecoRenderer;

/** The AR tab: the camera page's gate, then scanning a marker through the Vuforia stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ArScanTest {
    /**
     * Set by scanner() or by a test that builds the scanner itself; it stays null in tests that
     * build none, and tearDown checks for that.
     */
    private ActivityController<VuforiaCloudActivity> controller;

    @Before
    public void setUp() {
        TestSupport.resetApp();
    }

    @After
    public void tearDown() {
        // System properties are JVM-wide, so clearing them keeps one test's marker, init state or
        // query status out of the next test.
        System.clearProperty("vuforia.stub.target");
        System.clearProperty("vuforia.stub.initState");
        System.clearProperty("vuforia.stub.queryStatus");
        if (controller != null) {
            // Takes the scanner through pause, stop and destroy, in Android's order, before the
            // next test builds another.
            controller.pause().stop().destroy();
        }
    }

    /** Opens the scanner and waits until the camera view is in place. */
    private VuforiaCloudActivity scanner() {
        TestSupport.startServer();
        controller = Robolectric.buildActivity(VuforiaCloudActivity.class).setup();
        VuforiaCloudActivity a = controller.get();
        ViewGroup contents = a.findViewById(R.id.main_contents);
        // Setup ends with the loading view showing and the camera view arriving later, so this
        // idles until main_contents holds exactly one child and that child is a VuforiaGLView.
        idleUntil(() -> contents.getChildCount() == 1 && contents.getChildAt(0) instanceof VuforiaGLView);
        assertFalse(a.findViewById(R.id.main_loading).isShown());
        return a;
    }

    private static Intent nextStarted(Activity a) {
        // peek leaves the intent queued and the get that follows removes it, so each call consumes
        // exactly one started activity.
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Waits for a dialog with this title (or message, if the title is null). */
    private static void awaitDialog(String title, String message) {
        // String.valueOf turns a null title or message into the text "null", so a missing one
        // fails to match instead of throwing; a null title skips the title check, but message must
        // not be null.
        idleUntil(() -> latestDialog() != null && latestDialog().isShowing()
                && (title == null || title.equals(String.valueOf(shadowOf(latestDialog()).getTitle())))
                && message.equals(String.valueOf(shadowOf(latestDialog()).getMessage())));
    }

    @Test
    public void arTabOpensCameraPageWhichNeedsCameraPermission() {
        OptionBrowserActivity settings = Robolectric.buildActivity(OptionBrowserActivity.class,
                new Intent().putExtra("url", "http://127.0.0.1:18080/howto")).setup().get();
        settings.onClickedAr(null);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(ArBrowserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(settings.getString(R.string.ar_title_arcamera), intent.getStringExtra("title"));

        ArBrowserActivity browser = Robolectric.buildActivity(ArBrowserActivity.class, intent).setup().get();
        WebView web = browser.findViewById(R.id.webView);
        // The page loaded is the ar_camera path on the local server.
        assertEquals("http://127.0.0.1:18080/ar_camera", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // true means the WebView does not load the custom-scheme link itself; the browser asks for
        // CAMERA instead.
        assertTrue(client.shouldOverrideUrlLoading(web, "jpspmoviecamera://start"));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(browser).getLastRequestedPermission().requestedPermissions);
        // A denial under request code 1 must show the cannotUseWithoutCamera dialog and start
        // nothing.
        browser.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        awaitDialog(null, browser.getString(R.string.cannotUseWithoutCamera));
        // Robolectric records the permission request as a started intent, so it is drained before
        // checking that nothing else was started.
        shadowOf(browser).getNextStartedActivity(); // the permission request
        assertNull(shadowOf(browser).getNextStartedActivity());

        // Once the permission is granted, the same link starts the scanner directly and the
        // browser finishes itself.
        shadowOf(browser.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        client.shouldOverrideUrlLoading(web, "jpspmoviecamera://start");
        assertEquals(VuforiaCloudActivity.class.getName(),
                shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        assertTrue(browser.isFinishing());
    }

    /** The cloud finder of the scanner's object tracker. */
    private static TargetFinder finder() {
        // Goes through TrackerManager's singleton instance, so the test reads the query status of
        // the same finder object the scanner reaches.
        return ((ObjectTracker) TrackerManager.getInstance().getTracker(ObjectTracker.getClassType())).getTargetFinder();
    }

    /** Draws the renderer's frames until the condition holds. */
    private static void drawFramesUntil(VuforiaCloudActivity a, BooleanSupplier condition) {
        // mRenderer is read by reflection. Each poll of idleUntil draws one frame with a null GL10
        // before testing the condition, so frame work and main-looper work take turns.
        CloudRecoRenderer renderer = ReflectionHelpers.getField(a, "mRenderer");
        idleUntil(() -> {
            renderer.onDrawFrame(null);
            return condition.getAsBoolean();
        });
    }

    private static Intent scanUntilStarted(VuforiaCloudActivity a) {
        drawFramesUntil(a, () -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void scannedMarkerOpensItsMovieInfoAndScanningGoesOnAfterBack() {
        VuforiaCloudActivity a = scanner();
        // Back on the scanner asks before quitting, with a dialog titled msg_app_finish;
        // dismissing it keeps the scanner running for the rest of the test.
        a.onBackPressed();
        assertEquals(a.getString(R.string.msg_app_finish), shadowOf(latestDialog()).getTitle());
        latestDialog().dismiss();

        // Scanning with no marker in view, then sent to the background and brought back.
        TargetFinder finder = finder();
        // With no target property set, frames are drawn until the finder's status reads 1. The
        // activity is then cycled through pause, stop, restart and resume, as a trip to the
        // background would do.
        drawFramesUntil(a, () -> finder.updateQueryResults().getStatus() == 1);
        controller.pause().stop().restart().resume();

        // From here on the scan must open AR0001's movie info, with access key "ar" and the AR tab
        // as referer_menu.
        System.setProperty("vuforia.stub.target", "AR0001");
        Intent info = scanUntilStarted(a);
        assertEquals(MovieInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("AR0001", info.getStringExtra("movie_serial"));
        assertEquals("ar", info.getStringExtra("access_key"));
        assertEquals(R.id.tab_ar, info.getIntExtra("referer_menu", 0));
        // A dialog holding a progressBar was shown during the lookup, and once the screen has
        // started no "progress" fragment is left behind.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.progressBar) != null));
        assertNull(a.getSupportFragmentManager().findFragmentByTag("progress"));

        // The movie info screen covers the scanner; Back shows it again, pointed at the next marker.
        for (String marker : new String[]{"AR0002", "AR0001"}) {
            controller.pause().stop();
            System.setProperty("vuforia.stub.target", marker);
            controller.restart().resume();
            assertEquals(marker, scanUntilStarted(a).getStringExtra("movie_serial"));
        }
    }

    @Test
    public void unknownMarkerGoesBackToScanning() throws InterruptedException {
        System.setProperty("vuforia.stub.target", "AR9999");
        VuforiaCloudActivity a = scanner();
        TargetFinder finder = finder();
        a.startFinderIfStopped();
        // The app stops the finder to look the target up; the camera then looks away.
        for (int i = 0; i < 1000 && finder.updateQueryResults().getStatus() != 0; i++) {
            Thread.sleep(5);
        }
        assertEquals(0, finder.updateQueryResults().getStatus());
        // Clearing the target while the AR9999 lookup runs must end in the network error dialog,
        // with no progress fragment and no activity started.
        System.clearProperty("vuforia.stub.target");
        awaitDialog(null, a.getString(R.string.msg_error_api_network));
        assertNull(a.getSupportFragmentManager().findFragmentByTag("progress"));
        assertNull(shadowOf(a).getNextStartedActivity());

        // Scanning again: the next marker the camera sees is looked up.
        System.setProperty("vuforia.stub.target", "AR0001");
        // nextStarted only idles the looper and, unlike scanUntilStarted, draws no frames itself.
        assertEquals("AR0001", nextStarted(a).getStringExtra("movie_serial"));
    }

    @Test
    public void initErrorIsShownThenCloses() {
        // With the init-state property at -1, setup must show the no-network dialog, and its OK
        // must finish the activity.
        System.setProperty("vuforia.stub.initState", "-1");
        controller = Robolectric.buildActivity(VuforiaCloudActivity.class).setup();
        VuforiaCloudActivity a = controller.get();
        awaitDialog(a.getString(R.string.UPDATE_ERROR_NO_NETWORK_CONNECTION_TITLE),
                a.getString(R.string.UPDATE_ERROR_NO_NETWORK_CONNECTION_DESC));
        clickOk(latestDialog());
        assertTrue(a.isFinishing());
    }

    @Test
    public void scanErrorIsShownAndScanningGoesOn() {
        // With the query-status property at -5, the scan shows the bad-frame-quality dialog; OK
        // only closes that dialog, and the activity stays open.
        System.setProperty("vuforia.stub.queryStatus", "-5");
        VuforiaCloudActivity a = scanner();
        a.startFinderIfStopped();
        awaitDialog(a.getString(R.string.UPDATE_ERROR_BAD_FRAME_QUALITY_TITLE),
                a.getString(R.string.UPDATE_ERROR_BAD_FRAME_QUALITY_DESC));
        clickOk(latestDialog());
        assertFalse(latestDialog().isShowing());
        assertFalse(a.isFinishing());
    }
}
