/*
 * Tests BrowserActivity opened with a "url" extra. The test calls its WebViewClient and
 * WebChromeClient callbacks by hand, because Robolectric's WebView loads nothing. The test fills
 * the shadow's history itself, so the prev/fwd buttons and the back key react as they would to
 * real navigation. The tests check the loading indicator, the header title, the navigation
 * buttons, the fullscreen video handling, the error page and the offline dialog.
 */
package jp.elrovo.movieplayer.video;

import static jp.elrovo.movieplayer.TestSupport.clickOk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.activity.BrowserActivity;

/** A movie's web link in the in-app browser; the page's events are driven as the WebView would. */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    /**
     * Both pages are on the local test server; LINK plays a link followed from the first page.
     */
    private static final String URL = "http://127.0.0.1:18080/howto", LINK = "http://127.0.0.1:18080/qa";

    private static BrowserActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("url", URL);
        // `setup()` runs create, start and resume, so the activity has already requested URL when
        // returned.
        return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    }

    private static int visibility(BrowserActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void browsesPagesWithHeaderTitleAndButtons() {
        BrowserActivity activity = start();
        WebView web = activity.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);
        WebViewClient client = shadow.getWebViewClient();
        assertEquals(URL, shadow.getLastLoadedUrl());
        // The shadow history is built by the test: after URL and then LINK, going back is possible
        // and going forward is not, which the prev-visible and fwd-invisible checks rely on.
        shadow.pushEntryToHistory(URL);

        // Returning false lets the WebView load the link in place; while it loads, the loading
        // view shows and reload hides.
        assertFalse(client.shouldOverrideUrlLoading(web, LINK)); // a link is followed in place
        assertEquals(View.VISIBLE, visibility(activity, R.id.browser_loading));
        assertEquals(View.GONE, visibility(activity, R.id.browser_reload_btn));
        shadow.pushEntryToHistory(LINK);
        // Finishing the page hides the loading view, copies the WebView title into the header and
        // refreshes the button states.
        client.onPageFinished(web, LINK);
        assertEquals(View.GONE, visibility(activity, R.id.browser_loading));
        assertEquals(web.getTitle(), activity.<android.widget.TextView>findViewById(R.id.header_title).getText().toString());
        assertEquals(View.VISIBLE, visibility(activity, R.id.browser_prev_btn));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.browser_fwd_btn));

        // Prev moves the shadow history back to URL; the page-finished call makes the activity
        // re-read it, so fwd becomes visible.
        activity.findViewById(R.id.browser_prev_btn).performClick();
        client.onPageFinished(web, URL);
        assertEquals(URL, web.getUrl());
        assertEquals(View.VISIBLE, visibility(activity, R.id.browser_fwd_btn));
        activity.findViewById(R.id.browser_fwd_btn).performClick();
        assertEquals(LINK, web.getUrl());
        activity.findViewById(R.id.browser_reload_btn).performClick();
        assertEquals(1, shadow.getReloadInvocations());

        // With history behind it, back returns to URL instead of finishing; the header back button
        // closes regardless.
        activity.onBackPressed(); // back walks the history first
        assertEquals(URL, web.getUrl());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.header_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullscreenVideoTogglesAndBackLeavesIt() {
        BrowserActivity activity = start();
        WebView web = activity.findViewById(R.id.webView);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        ViewGroup videoLayout = activity.findViewById(R.id.main_fullscreen_content);
        View video = new View(activity);
        // An array slot lets the lambda record that the hide callback was called.
        boolean[] hidden = {false};
        // Only these two bits are compared, so other window flags do not affect the checks.
        int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

        // Showing a custom view moves it into the fullscreen container, hides the normal layout,
        // sets both flags and frees the orientation.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(video, videoLayout.getChildAt(0));
        assertEquals(View.VISIBLE, videoLayout.getVisibility());
        assertEquals(View.INVISIBLE, visibility(activity, R.id.nonVideoLayout));
        assertEquals(flags, activity.getWindow().getAttributes().flags & flags);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        // Back while fullscreen calls the callback, empties the container, clears the flags and
        // locks portrait, without closing the activity.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(0, videoLayout.getChildCount());
        assertEquals(View.VISIBLE, visibility(activity, R.id.nonVideoLayout));
        assertEquals(0, activity.getWindow().getAttributes().flags & flags);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void loadErrorShowsErrorPageAndOfflineCloses() {
        BrowserActivity activity = start();
        WebView web = activity.findViewById(R.id.webView);
        // A host lookup failure makes the activity load its bundled error page.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "", URL);
        assertEquals("file:///android_asset/html/error.html", shadowOf(web).getLastLoadedUrl());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network counts as offline; a fresh start then shows the network error dialog,
        // and OK closes the activity.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity = start();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.msg_error_network), shadowOf(dialog).getMessage().toString());
        clickOk(dialog);
        assertTrue(activity.isFinishing());
    }
}
