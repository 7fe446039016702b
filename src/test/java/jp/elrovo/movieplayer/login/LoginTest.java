package jp.elrovo.movieplayer.login;

import static jp.elrovo.movieplayer.TestSupport.USER_ACCESS;
import static jp.elrovo.movieplayer.TestSupport.USER_SECRET;
import static jp.elrovo.movieplayer.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.TestSupport;
import jp.elrovo.movieplayer.activity.HomeActivity;
import jp.elrovo.movieplayer.activity.LoginActivity;
import jp.elrovo.movieplayer.activity.MovieInfoActivity;
import jp.elrovo.movieplayer.activity.OptionBrowserActivity;
import jp.elrovo.movieplayer.activity.PhotoBookActivity;
import jp.elrovo.movieplayer.pref.AuthPreference;
import jp.elrovo.movieplayer.util.Api;
import jp.elrovo.movieplayer.util.Utils;

/** Sign-in in the login page's WebView, driven as the page and the server's redirects drive it. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Base URL of the local server; the signin, do-signin and remind pages are compared as SERVER
     * plus their path.
     */
    private static final String SERVER = "http://127.0.0.1:18080/";
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.resetApp();
        TestSupport.startServer();
    }

    @Test
    public void signInThroughServerRedirectGoesHome() throws Exception {
        // setup() runs create, start and resume, so by the time get returns, the WebView has
        // already been told to load the signin page that the next line reads back.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WebView web = login.findViewById(R.id.webView);
        assertEquals(SERVER + "signin", shadowOf(web).getLastLoadedUrl());
        assertEquals(Api.getUserAgent(), web.getSettings().getUserAgentString());

        // The form is posted straight to the server (the body is URL-encoded, so %40 is the @ of
        // the address), and the Location it answers with goes to the client; the client must
        // return false for it while still saving the keys and starting HomeActivity.
        assertFalse(navigate(login, redirect(SERVER + "signin", "email=user%40example.com&password=password1")));
        assertEquals(USER_ACCESS, new AuthPreference().getAccessKey());
        assertEquals(USER_SECRET, new AuthPreference().getSecretKey());
        // next pops the shadow's queue of started intents, so it returns each started activity
        // once, in order, and null when none is left.
        assertEquals(HomeActivity.class.getName(), next(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void signInReturnsToTheWaitingMovieAfterHistory() throws Exception {
        TestSupport.bindPlayerService();
        // This only queues an intent on the application's shadow; signInFromTheScreenOpened takes
        // it from there with getNextStartedActivity.
        Utils.startMovieInfoActivity(app, "MV0001", "", 0);
        Intent opened = signInFromTheScreenOpened(MovieInfoActivity.class);
        assertEquals(MovieInfoActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("MV0001", opened.getStringExtra("movie_serial"));
        // The reopened screen carries the key just saved by sign-in, not the empty key it was
        // first started with.
        assertEquals(USER_ACCESS, opened.getStringExtra("access_key"));
    }

    @Test
    public void signInReturnsToTheWaitingPhotoBook() throws Exception {
        Utils.startPhotoBookActivity(app, "PB0001", "", 0);
        Intent opened = signInFromTheScreenOpened(PhotoBookActivity.class);
        assertEquals(PhotoBookActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("PB0001", opened.getStringExtra("photobook_target_id"));
    }

    /** Opens the screen the app just started; signed out, it sends the user to login; signing in there (empty library: auth, history3) opens what was waiting. */
    <T extends Activity> Intent signInFromTheScreenOpened(Class<T> screen) throws Exception {
        // The permission is granted before the screen is built so it can go straight on to its
        // signed-out check instead of stopping at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The application's next started intent is the one queued by the Utils call; the screen
        // built from it, with nobody signed in, must itself start LoginActivity, which next reads.
        Intent toLogin = next(Robolectric.buildActivity(screen, shadowOf(app).getNextStartedActivity()).setup().get());
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        assertTrue((toLogin.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        navigate(login, redirect(SERVER + "signin", "email=user%40example.com&password=password1"));
        // Sign-in finishes in the background after the redirect, so the main looper is run until
        // LoginActivity finishes; only then has it started the screen that was waiting.
        idleUntil(login::isFinishing);
        return next(login);
    }

    @Test
    public void socialLinkSignsInThroughGigyaAndDoSignin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WebView web = login.findViewById(R.id.webView);
        // For a provider the client doesn't know it still takes the URL itself (true), and once
        // the main looper runs it shows the failed-login toast and reloads the signin page.
        assertTrue(navigate(login, "https://login-gigya.app-host.example/?x_provider=nosuch"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(login.getString(R.string.msg_error_failed_login), ShadowToast.getTextOfLatestToast());
        assertEquals(SERVER + "signin", shadowOf(web).getLastLoadedUrl());

        // A known provider makes the client load the server's do-signin URL with the provider's
        // UID; a plain GET of that URL (body null) gives the Location that finishes sign-in.
        assertTrue(navigate(login, "https://login-gigya.app-host.example/?x_provider=googleplus"));
        shadowOf(Looper.getMainLooper()).idle();
        String doSignin = shadowOf(web).getLastLoadedUrl();
        assertTrue(doSignin, doSignin.startsWith(SERVER + "do-signin?UID=google-user&"));
        navigate(login, redirect(doSignin, null));
        assertFalse(new AuthPreference().getAccessKey().isEmpty());
        assertEquals(HomeActivity.class.getName(), next(login).getComponent().getClassName());
    }

    @Test
    public void remindLinkOpensItsPage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The click handler is called directly with a null view; it must start
        // OptionBrowserActivity with the remind page's URL in the url extra.
        login.onClickedRemindLinkBtn(null);
        Intent page = next(login);
        assertEquals(OptionBrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(SERVER + "remind", page.getStringExtra("url"));
    }

    /** The page navigates to url: the WebViewClient decides, as WebView asks it. */
    static boolean navigate(LoginActivity login, String url) {
        WebView web = login.findViewById(R.id.webView);
        // Calls the client directly, as the WebView does before it loads; true means the client
        // took the URL itself, false that the WebView may load it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** Requests url (a form POST when body is given) without following redirects; returns its Location. */
    static String redirect(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Without this, HttpURLConnection would follow the 302 itself and the Location header
        // under test would be lost.
        c.setInstanceFollowRedirects(false);
        if (body != null) {
            // Setting doOutput turns the request into a POST, with the form body written before
            // the response is read.
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.getBytes("UTF-8"));
            }
        }
        // getResponseCode sends the request; anything but a redirect fails the test here rather
        // than returning a null Location.
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }
}
