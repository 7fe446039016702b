/*
 * Tests StreamPlayerActivity, the 360 player built on a panframe PFAsset, opened with a "url"
 * extra and optionally a movie_serial. The tests advance the main looper clock with `idle` so
 * asset status events and the scrubber timer run. They check the play/pause icon, the scrubber
 * range and progress, keep-screen-on, and that a new timer replaces the old one. They also check
 * the touch/motion toggle, and that the activity finishes, or opens MovieInfo once when it has a
 * serial.
 */
package jp.elrovo.movieplayer.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.panframe.android.lib.PFAsset;

import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.TestSupport;
import jp.elrovo.movieplayer.activity.MovieInfoActivity;
import jp.elrovo.movieplayer.activity.StreamPlayerActivity;

/** The 360 player opened from a movie's panorama link (MovieInfoActivity sends only "url"). */
@RunWith(RobolectricTestRunner.class)
public class StreamPlayerActivityTest {
    private StreamPlayerActivity start() {
        return start(new Intent());
    }

    private StreamPlayerActivity start(Intent extras) {
        // Clears panframe.stub.duration before each start so every activity begins without a
        // duration left set by an earlier run.
        System.clearProperty("panframe.stub.duration");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamPlayerActivity.class)
                .putExtra("url", "http://127.0.0.1:18080/files/sample.mp4").putExtras(extras);
        return Robolectric.buildActivity(StreamPlayerActivity.class, intent).setup().get();
    }

    private static int icon(ImageView view) {
        // Gives the resource id the drawable was made from, so icons can be compared with
        // `R.drawable` constants.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static void idle(long ms) {
        // Runs every main-looper task that falls due within the given span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void loadsPlaysFollowsTimeAndReturnsToMovieOnComplete() {
        StreamPlayerActivity activity = start();
        ViewGroup frame = activity.findViewById(R.id.framecontainer);
        ImageView play = activity.findViewById(R.id.playbutton);
        SeekBar scrubber = activity.findViewById(R.id.scrubber);
        // Two children: the player's view plus the controls over it.
        assertEquals(2, frame.getChildCount()); // the PFView under the controls

        // LOADED arrived while the activity was set up, then play() → PLAYING
        assertTrue(play.isClickable());
        assertTrue(scrubber.isEnabled());
        assertEquals(R.drawable.ic_pause, icon(play));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // After 2.1 s the scrubber should read 5 s max and 2 s progress; the timer runs on its own
        // thread, so `idleUntil` polls for it.
        idle(2100);
        TestSupport.idleUntil(() -> scrubber.getMax() == 5 && scrubber.getProgress() == 2);
        // Three more seconds passes the 5 s end, so the asset completes; with no movie_serial, the
        // activity finishes and starts nothing.
        idle(3000); // COMPLETE
        assertEquals(R.drawable.ic_play, icon(play));
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void controlsPauseRewindToggleNavigationAndGoBack() {
        StreamPlayerActivity activity = start();
        ImageView play = activity.findViewById(R.id.playbutton);
        Button touch = activity.findViewById(R.id.touchbutton);
        SeekBar scrubber = activity.findViewById(R.id.scrubber);
        idle(1500);
        // The private timer is read by reflection so its cancellation can be checked later.
        Timer firstTimer = ReflectionHelpers.getField(activity, "_scrubberMonitorTimer");

        play.performClick();
        idle(0);
        assertEquals(R.drawable.ic_play, icon(play));
        // Dragged to 4 s while paused: the asset's time follows the scrubber, not the other way round.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(scrubber).getOnSeekBarChangeListener();
        // A full drag sequence as a user's touch would send it, ending at 4 s; the asset's
        // playback time is then expected to be 4.
        drag.onStartTrackingTouch(scrubber);
        scrubber.setProgress(4);
        drag.onProgressChanged(scrubber, 4, true);
        drag.onStopTrackingTouch(scrubber);
        PFAsset asset = ReflectionHelpers.getField(activity, "_pfasset");
        assertEquals(4f, asset.getPlaybackTime(), 0f);

        play.performClick();
        idle(0);
        assertEquals(R.drawable.ic_pause, icon(play));
        // playing again replaced the scrubber's timer: the first one is cancelled
        assertThrows(IllegalStateException.class, () -> firstTimer.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));

        // Stop switches to the play icon and returns progress to 0, but keeps the activity open.
        activity.findViewById(R.id.stopbutton).performClick();
        idle(0);
        assertEquals(R.drawable.ic_play, icon(play));
        TestSupport.idleUntil(() -> scrubber.getProgress() == 0);
        assertFalse(activity.isFinishing());

        // Each click flips the label between "touch" and "motion".
        touch.performClick();
        assertEquals("touch", touch.getText().toString());
        touch.performClick();
        assertEquals("motion", touch.getText().toString());

        // The back button finishes the activity, and the stopped asset leaves the scrubber
        // disabled.
        activity.findViewById(R.id.backbutton).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
        assertFalse(scrubber.isEnabled()); // STOPPED
    }

    @Test
    public void backOpensTheMovieOnce() {
        StreamPlayerActivity activity = start(new Intent().putExtra("movie_serial", "MV0001"));
        activity.onBackPressed();
        idle(0); // STOPPED
        // With a movie_serial, back opens MovieInfo; the null on the second read shows it was
        // started only once.
        assertEquals(MovieInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
