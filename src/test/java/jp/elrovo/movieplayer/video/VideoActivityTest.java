/*
 * Tests VideoActivity launched the way MovieInfoActivity launches it. ShadowVideoView's stored
 * listeners are fired by hand, and the controller's pause and stop walk the activity through
 * leaving the screen. From a non-home tab, completion or going to the background starts MovieInfo
 * once with the same serial, key and tab. From tab_home, back only closes. Offline, an error
 * dialog closes the activity.
 */
package jp.elrovo.movieplayer.video;

import static jp.elrovo.movieplayer.TestSupport.clickOk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.activity.MovieInfoActivity;
import jp.elrovo.movieplayer.activity.VideoActivity;

/** A movie's video link (MovieInfoActivity sends url, movie_serial and its referer_menu). */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    private static final String URL = "http://127.0.0.1:18080/files/sample.mp4";

    /**
     * Returns the controller rather than the activity so tests can drive pause and stop.
     */
    private static ActivityController<VideoActivity> start(int referer) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("url", URL).putExtra("movie_serial", "MV0001").putExtra("access_key", "ar").putExtra("referer_menu", referer);
        return Robolectric.buildActivity(VideoActivity.class, intent).setup();
    }

    @Test
    public void playsAndReturnsToMovieOnceOnCompletion() {
        ActivityController<VideoActivity> controller = start(R.id.tab_photo);
        VideoActivity activity = controller.get();
        ShadowVideoView video = shadowOf((android.widget.VideoView) activity.findViewById(R.id.video_view));
        View progress = activity.findViewById(R.id.progress_bar);
        assertEquals(URL, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // Until the video is prepared, the progress bar stays visible.
        assertEquals(View.VISIBLE, progress.getVisibility());

        // Null stands for the MediaPlayer argument; preparing hides the progress bar.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(View.INVISIBLE, progress.getVisibility());

        video.getOnCompletionListener().onCompletion(null);
        // The return to MovieInfo is checked only after pause and stop, and exactly one start is
        // expected across completion and those steps.
        controller.pause().stop();
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(MovieInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("MV0001", info.getStringExtra("movie_serial"));
        assertEquals("ar", info.getStringExtra("access_key")); // the movie reopens under its own key
        assertEquals(R.id.tab_photo, info.getIntExtra("referer_menu", 0));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherKeysPassOnAndBackOrStopFromHomeOnlyCloses() {
        ActivityController<VideoActivity> controller = start(R.id.tab_home);
        VideoActivity activity = controller.get();
        // a volume key is left to the system's own handling
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // Back from the home tab stops the video and finishes without reopening the movie, even
        // after pause and stop.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controller.pause().stop();
        assertTrue(activity.isFinishing());
        assertEquals(ShadowVideoView.STOP, shadowOf((android.widget.VideoView) activity.findViewById(R.id.video_view)).getCurrentVideoState());
        assertNull(shadowOf(activity).getNextStartedActivity());

        controller = start(R.id.tab_photo);
        // From the photo tab, just leaving the screen is enough to reopen MovieInfo.
        controller.pause().stop(); // to the background: back to the movie
        assertEquals(MovieInfoActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineShowsErrorAndCloses() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the activity show the network error dialog on start; OK finishes
        // it.
        shadowOf(cm).setActiveNetworkInfo(null);
        VideoActivity activity = start(R.id.tab_home).get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.msg_error_network), shadowOf(dialog).getMessage().toString());
        clickOk(dialog);
        assertTrue(activity.isFinishing());
    }
}
