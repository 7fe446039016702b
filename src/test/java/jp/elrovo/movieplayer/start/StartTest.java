/*
 * Robolectric tests for the terms gate and start routing. TermsActivity, SplashActivity and
 * StartActivity run against the local test server, and each test checks the preferences written
 * and which activity is started next. Before every test, `setUp` resets the app, starts the server
 * and fetches the default preferences. Robolectric's WebView records URLs but never loads pages,
 * so `loaded` waits until the activity requests a page and then reports it finished by hand.
 * Activities are chained by building each one from the intent the previous one started.
 */
package jp.elrovo.movieplayer.start;

import static jp.elrovo.movieplayer.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.TestSupport;
import jp.elrovo.movieplayer.activity.HomeActivity;
import jp.elrovo.movieplayer.activity.LoginActivity;
import jp.elrovo.movieplayer.activity.MovieInfoActivity;
import jp.elrovo.movieplayer.activity.SplashActivity;
import jp.elrovo.movieplayer.activity.StartActivity;
import jp.elrovo.movieplayer.activity.TermsActivity;
import jp.elrovo.movieplayer.util.Api;

/** Terms gate and start routing; Splash to Terms is LaunchTest's. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Base of every page URL the tests wait for; `loaded` compares the WebView's last URL against
     * this plus a path, so it must match what TermsActivity requests.
     */
    private static final String SERVER = "http://127.0.0.1:18080/";
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        TestSupport.startServer();
        // These are the preferences the tests seed and check, under the keys terms_agree,
        // announce_packet and terms_info.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Waits for the activity to start another one and returns its intent. */
    public static Intent next(Activity a, Class<?> expected) {
        // Peeking only looks, so the wait can poll without using up the intent;
        // `getNextStartedActivity` then consumes it, so a second call on the same activity expects
        // a second start.
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    private static WebView web(TermsActivity t) {
        return t.findViewById(R.id.terms_webView);
    }

    /** The page loads: the WebViewClient hears it finish. */
    private static void loaded(TermsActivity t, String path) {
        WebView w = web(t);
        // Waits for this exact URL, then calls `onPageFinished` itself so the activity's
        // after-load handling runs as it would on a device.
        idleUntil(() -> (SERVER + path).equals(shadowOf(w).getLastLoadedUrl()));
        shadowOf(w).getWebViewClient().onPageFinished(w, SERVER + path);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void termsPacketAndNoticeLeadThroughStartToHome() {
        // First run from empty preferences: agree page, then packet page, then notice 1, then
        // StartActivity, then Home.
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        loaded(terms, "agree");
        click(terms, R.id.terms_agree_button);
        loaded(terms, "packet");
        // The tick belongs to the packet page, so closing it sets announce_packet; the notice's
        // own box starts unticked.
        click(terms, R.id.terms_check_notshow);
        click(terms, R.id.terms_close_button);
        // notice 1 (">= 1.0.0") shows; notice 2 ("<= 1.0.0", level 100) is not for 1.5.4
        loaded(terms, "info/1");
        assertFalse("the packet's tick is not this notice's", ((android.widget.CheckBox) terms.findViewById(R.id.terms_check_notshow)).isChecked());
        click(terms, R.id.terms_close_info_button);
        Intent start = next(terms, StartActivity.class);
        assertTrue(prefs.getBoolean("terms_agree", false));
        assertTrue(prefs.getBoolean("announce_packet", false));
        // Closing a notice unticked writes nothing, so terms_info keeps the default -1.
        assertEquals("closed unticked: shown again next time", -1, prefs.getInt("terms_info", -1));

        // Building StartActivity from the captured intent passes on whatever extras TermsActivity
        // put in it.
        StartActivity s = Robolectric.buildActivity(StartActivity.class, start).setup().get();
        assertTrue(next(s, HomeActivity.class).getBooleanExtra("is_boot_time", false));
        assertFalse(Api.getUdid().isEmpty());
    }

    @Test
    public void deepLinkOpensLoginThenTheMovieOnceSignedIn() {
        // Terms, packet and notices up to id 2 are seeded as done, so TermsActivity has nothing to
        // show and should pass straight through.
        prefs.edit().putBoolean("terms_agree", true).putBoolean("announce_packet", true).putInt("terms_info", 2).commit();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("jpspmovie://movie/open?target_id=MV0001"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, view).setup().get();
        // Advances the main looper clock by 3 s so work the splash posted with a delay runs before
        // waiting for its next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent terms = next(splash, TermsActivity.class);
        Intent start = next(Robolectric.buildActivity(TermsActivity.class, terms).setup().get(), StartActivity.class);
        // The link's target_id reaches StartActivity as movie_serial.
        assertEquals("MV0001", start.getStringExtra("movie_serial"));

        // Not signed in, so StartActivity routes to Login and keeps the serial.
        Intent login = next(Robolectric.buildActivity(StartActivity.class, start).setup().get(), LoginActivity.class);
        assertEquals("MV0001", login.getStringExtra("movie_serial"));

        TestSupport.signIn(TestSupport.USER_ACCESS, TestSupport.USER_SECRET);
        // The same start intent is built into a fresh StartActivity after signing in; now it opens
        // the movie under the user's access key.
        Intent info = next(Robolectric.buildActivity(StartActivity.class, start).setup().get(), MovieInfoActivity.class);
        assertEquals("MV0001", info.getStringExtra("movie_serial"));
        assertEquals(TestSupport.USER_ACCESS, info.getStringExtra("access_key"));
    }

    @Test
    public void deepLinkToAMovieTheAccountLacksOpensHome() {
        TestSupport.signIn(TestSupport.USER_ACCESS, TestSupport.USER_SECRET);
        // MV9999 is a serial the signed-in account is not expected to have.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class).putExtra("movie_serial", "MV9999");
        // still unknown after the history fetch
        next(Robolectric.buildActivity(StartActivity.class, start).setup().get(), HomeActivity.class);
    }

    @Test
    public void noticesFollowVersionRuleReadMarkAndLevel100() throws Exception {
        // terms_info 1 marks notice 1 read; announce_packet is unset, so the packet page loads
        // first.
        prefs.edit().putBoolean("terms_agree", true).putInt("terms_info", 1).commit();
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        loaded(terms, "packet");
        // app version 1.5.4
        terms.callbackInfoSuccess(new JSONArray("["
                + "{id:1,level:0,target:{Android:'>= 1.0.0'}},"  // already read
                + "{id:2,level:0,target:{iOS:'>= 1.0.0'}},"
                + "{id:3,level:0,target:{Android:'= 1.5.3'}},"
                + "{id:4,level:0,target:{Android:'<= 1.4'}},"
                + "{id:5,level:0,target:{Android:'>= 1.5'}},"
                + "{id:6,level:0,target:{Android:'>= a.b'}},"
                + "{id:7,level:100,target:{Android:'= 1.5.4'}}]"));
        loaded(terms, "info/5");
        assertTrue(shown(terms, R.id.terms_close_info_button) && shown(terms, R.id.terms_check_area));
        // An ordinary notice can be ticked; closing it ticked stores its id, here 5, in
        // terms_info.
        click(terms, R.id.terms_check_notshow);
        click(terms, R.id.terms_close_info_button);
        assertEquals(5, prefs.getInt("terms_info", -1));

        loaded(terms, "info/7");
        // A level 100 notice offers only closing the app, with no close-notice button and no tick.
        assertTrue(shown(terms, R.id.terms_close_app_button));
        assertFalse(shown(terms, R.id.terms_close_info_button) || shown(terms, R.id.terms_check_area));
        click(terms, R.id.terms_close_app_button);
        assertTrue(terms.isFinishing());
        // Closing from it finishes TermsActivity without starting StartActivity.
        assertNull(shadowOf(terms).getNextStartedActivity());
    }

    @Test
    public void wifiQuestionThenDisagreeCloses() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi off, TermsActivity asks before loading, so no URL is loaded while the dialog
        // is open.
        wifi.setWifiEnabled(false);
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(terms.getString(R.string.msg_wifi_confirm), shadowOf(ask).getTitle().toString());
        assertNull(shadowOf(web(terms)).getLastLoadedUrl());
        // The negative answer still goes on to load the agree page.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        loaded(terms, "agree");
        assertTrue(shown(terms, R.id.terms_disagree_button));
        // Disagreeing finishes without storing terms_agree or starting anything.
        click(terms, R.id.terms_disagree_button);
        assertTrue(terms.isFinishing());
        assertFalse(prefs.getBoolean("terms_agree", false));
        assertNull(shadowOf(terms).getNextStartedActivity());
    }
}
