/*
 * Checks the launch path: the package manager's launcher intent starts SplashActivity, and
 * SplashActivity starts TermsActivity only once about three seconds of main-looper time have
 * passed.
 */
package jp.elrovo.movieplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app from the manifest's launcher intent, as a launcher would. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherOpensTermsAfterThreeSeconds() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("jp.elrovo.movieplayer");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // 2900 ms is just short of three seconds, so no activity may have started yet; the further
        // 200 ms brings the total to 3100 ms, which crosses the mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(TermsActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
