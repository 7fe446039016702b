/*
 * Tests OptionActivity's Setting tab list, the pages its rows open in OptionBrowserActivity,
 * logout, and the AR tab's browser, against the local server; setUp resets app state and starts
 * the server before every test. tap clicks a list position and returns the started intent through
 * StartTest.next, and text reads a row's label from the adapter, whose items are the row Views
 * themselves. The list changes with sign-in state: 8 rows with position 5 as login when signed
 * out, 9 rows with position 5 as account info and 6 as logout when signed in. The browser tests
 * build OptionBrowserActivity or ArBrowserActivity from the intent a tap produced and then drive
 * its WebViewClient and back button directly.
 */
package jp.elrovo.movieplayer.option;

import static jp.elrovo.movieplayer.TestSupport.clickOk;
import static jp.elrovo.movieplayer.start.StartTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.TestSupport;
import jp.elrovo.movieplayer.activity.ArBrowserActivity;
import jp.elrovo.movieplayer.activity.HomeActivity;
import jp.elrovo.movieplayer.activity.LoginActivity;
import jp.elrovo.movieplayer.activity.OptionActivity;
import jp.elrovo.movieplayer.activity.OptionBrowserActivity;
import jp.elrovo.movieplayer.util.Api;
import jp.elrovo.movieplayer.util.PlayListManager;

/** Setting tab rows and the option browser. */
@RunWith(RobolectricTestRunner.class)
public class OptionTest {
    private static final String SERVER = "http://127.0.0.1:18080/";
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.resetApp();
        TestSupport.startServer();
    }

    /** Taps row `position` of the Setting tab and returns the screen it opens. */
    private static Intent tap(OptionActivity option, int position, Class<?> opens) {
        ListView list = option.findViewById(R.id.list_listview);
        // A null view is passed; the position and id are both the row index, which is all the
        // list's click handling gets.
        list.performItemClick(null, position, position);
        return next(option, opens);
    }

    private static String text(ListView list, int position) {
        // getItem returns the row's View, so it can be cast and searched for its label without
        // going through getView.
        return ((TextView) ((android.view.View) list.getAdapter().getItem(position)).findViewById(R.id.option_list_text)).getText().toString();
    }

    private static WebView web(OptionBrowserActivity b) {
        return b.findViewById(R.id.webView);
    }

    private static String header(OptionBrowserActivity b) {
        return ((TextView) b.findViewById(R.id.header_title)).getText().toString();
    }

    @Test
    public void loggedOutRowsOpenPageInBrowserAndLogin() {
        OptionActivity option = Robolectric.buildActivity(OptionActivity.class).setup().get();
        ListView list = option.findViewById(R.id.list_listview);
        assertEquals(8, list.getAdapter().getCount());
        assertEquals("ログイン", text(list, 5));
        assertEquals("バージョン 1.5.4", text(list, 7));
        // a scrolled list hands back another row's view: each position still shows its own row
        assertEquals(list.getAdapter().getItem(7), list.getAdapter().getView(7, list.getAdapter().getView(0, null, list), list));
        // Row 1 opens the howto page in the option browser; the intent is kept to build that
        // browser further down.
        Intent page = tap(option, 1, OptionBrowserActivity.class);
        assertEquals(SERVER + "howto", page.getStringExtra("url"));
        tap(option, 5, LoginActivity.class);

        OptionBrowserActivity browser = Robolectric.buildActivity(OptionBrowserActivity.class, page).setup().get();
        WebView w = web(browser);
        assertEquals(SERVER + "howto", shadowOf(w).getLastLoadedUrl());
        assertEquals("使い方", header(browser));
        // Reporting a load error for the page makes the browser replace it with the bundled error
        // page from the app's assets.
        shadowOf(w).getWebViewClient().onReceivedError(w, -2, "offline", SERVER + "howto");
        assertEquals("file:///android_asset/html/error.html", shadowOf(w).getLastLoadedUrl());
        // With history available the back button calls goBack once; without it the same button
        // finishes the screen.
        shadowOf(w).setCanGoBack(true);
        browser.onClickedBackBtn(null);
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        shadowOf(w).setCanGoBack(false);
        browser.onClickedBackBtn(null);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void accountInfoRowSendsAuthorization() {
        // The keys are stored before the screen is built, so its list is created with the
        // signed-in rows.
        TestSupport.signIn(TestSupport.USER_ACCESS, TestSupport.USER_SECRET);
        OptionActivity option = Robolectric.buildActivity(OptionActivity.class).setup().get();
        ListView list = option.findViewById(R.id.list_listview);
        assertEquals(9, list.getAdapter().getCount());
        assertEquals("アカウント情報", text(list, 5));
        Intent page = tap(option, 5, OptionBrowserActivity.class);
        OptionBrowserActivity browser = Robolectric.buildActivity(OptionBrowserActivity.class, page).setup().get();
        assertEquals(SERVER + "account", shadowOf(web(browser)).getLastLoadedUrl());
        // The account page is loaded with an Authorization header of the form API2.0 access:secret
        // made from the stored keys.
        assertEquals("API2.0 " + TestSupport.USER_ACCESS + ":" + TestSupport.USER_SECRET,
                shadowOf(web(browser)).getLastAdditionalHttpHeaders().get("Authorization"));
    }

    @Test
    public void logoutAsksThenClearsKeysAndGoesHome() {
        TestSupport.signIn(TestSupport.USER_ACCESS, TestSupport.USER_SECRET);
        Api api = Api.getInstance(app);
        // Set to false here so the assertion after logout shows that logout sets it back to true.
        api.setIsUpdateHistory(false);
        // The playlist manager for the signed-in key, kept to check that after logout the manager
        // for the empty key is a different instance.
        PlayListManager before = PlayListManager.getInstance(app, TestSupport.USER_ACCESS);
        OptionActivity option = Robolectric.buildActivity(OptionActivity.class).setup().get();
        ((ListView) option.findViewById(R.id.list_listview)).performItemClick(null, 6, 6);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ログアウトしますか？", shadowOf(ask).getTitle().toString());
        // Confirming the question clears the keys at once, before the notice that follows is even
        // dismissed.
        clickOk(ask);
        assertFalse(api.isLogin());
        assertTrue(api.isUpdateHistory());
        assertNotSame(before, PlayListManager.getInstance(app, ""));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ログアウトしました。", shadowOf(done).getMessage().toString());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // OK on the logout notice starts HomeActivity.
        next(option, HomeActivity.class);
    }

    @Test
    public void logoutNoticeIsDroppedWhenTheScreenRotates() {
        TestSupport.signIn(TestSupport.USER_ACCESS, TestSupport.USER_SECRET);
        ActivityController<OptionActivity> controller = Robolectric.buildActivity(OptionActivity.class).setup();
        ((ListView) controller.get().findViewById(R.id.list_listview)).performItemClick(null, 6, 6);
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        controller.recreate(); // the notice's dialog can't be rebuilt with the screen
        shadowOf(Looper.getMainLooper()).idle();
        // After recreation no fragment tagged logout remains, so the notice is not shown again.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("logout"));
    }

    @Test
    public void arTabBrowserShowsItsTitleAndOfflineDialog() {
        OptionActivity option = Robolectric.buildActivity(OptionActivity.class).setup().get();
        option.findViewById(R.id.tab_ar).performClick();
        Intent ar = next(option, ArBrowserActivity.class);
        // No active network is set after the tab tap but before the AR browser is built, so its
        // creation sees no connection and shows the network error dialog.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ArBrowserActivity browser = Robolectric.buildActivity(ArBrowserActivity.class, ar).setup().get();
        assertEquals(app.getString(R.string.msg_error_network_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        WebView w = web(browser);
        // The header title is set when the page finishes, here for the ar_camera URL.
        shadowOf(w).getWebViewClient().onPageFinished(w, SERVER + "ar_camera");
        assertEquals("ARカメラ", header(browser));
    }
}
