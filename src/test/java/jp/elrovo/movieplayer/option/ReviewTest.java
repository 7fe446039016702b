/*
 * Tests ReviewInfo's rules for when to show a review prompt and what its buttons do. SETTING is
 * the rule set: a first prompt after first_cnt plays, then repeated prompts once min_loop_days
 * have passed and loop_cnt more plays are counted, with the counters restarted when review_version
 * changes. Tests load it with setSetting or by writing preferences, count plays with
 * incrementPlayCount, and ask isPlayReviewTiming, which gives null for no prompt or the type to
 * show. prompt shows the dialog, and its callback sets closed. The last test goes through repeated
 * StartActivity starts, using the review setting the server returns.
 */
package jp.elrovo.movieplayer.option;

import static jp.elrovo.movieplayer.TestSupport.clickOk;
import static jp.elrovo.movieplayer.TestSupport.idleUntil;
import static jp.elrovo.movieplayer.start.StartTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.elrovo.movieplayer.TestSupport;
import jp.elrovo.movieplayer.activity.HomeActivity;
import jp.elrovo.movieplayer.activity.OptionActivity;
import jp.elrovo.movieplayer.activity.OptionBrowserActivity;
import jp.elrovo.movieplayer.activity.StartActivity;
import jp.elrovo.movieplayer.util.ReviewInfo;
import jp.elrovo.movieplayer.util.ReviewInfo.ReviewType;

/** Review prompt rules and their actions. */
@RunWith(RobolectricTestRunner.class)
public class ReviewTest {
    /**
     * Lenient JSON with unquoted keys and single quotes, which JSONObject accepts; first_cnt 2 and
     * loop_cnt 2 mean two plays reach a prompt, and min_loop_days 7 is the wait between loop
     * prompts.
     */
    private static final String SETTING = "{enabled:true,review_version:1,first_cnt:2,min_loop_days:7,loop_cnt:2,"
            + "first_title:'評価',first_body:'本文',first_ok_title:'する',first_ok_action:'browser',first_ok_url:'market://details?id=x',"
            + "loop_title:'評価',loop_body:'本文',loop_later_title:'あとで',loop_later_action:'close',loop_later_url:''}";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A one-element array so the lambda passed to showDialog can set it.
     */
    private final boolean[] closed = new boolean[1];

    @Before
    public void reset() {
        TestSupport.resetApp();
    }

    private AlertDialog prompt(ReviewInfo review, ReviewType type, Activity caller) {
        review.showDialog(type, caller, () -> closed[0] = true);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void firstPromptAfterFirstCntPlaysOpensBrowser() throws Exception {
        ReviewInfo review = ReviewInfo.getInstance(app);
        review.setSetting(new JSONObject(SETTING));
        review.incrementPlayCount();
        // With first_cnt 2, one play is not enough and the second makes the first prompt due.
        assertNull(review.isPlayReviewTiming());
        review.incrementPlayCount();
        assertEquals(ReviewType.first, review.isPlayReviewTiming());

        Activity caller = Robolectric.setupActivity(Activity.class);
        AlertDialog d = prompt(review, ReviewType.first, caller);
        assertEquals("評価", shadowOf(d).getTitle().toString());
        // The setting gives no title for a negative button, so that button stays hidden.
        assertEquals("no ng_title, no button", View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // The ok action is browser, so OK starts an ACTION_VIEW intent for first_ok_url on the
        // calling activity.
        clickOk(d);
        Intent market = shadowOf(caller).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=x", market.getDataString());
        assertTrue(closed[0]);
        assertNull("counters cleared, loop waits its days", review.isPlayReviewTiming());
    }

    @Test
    public void loopPromptAfterMinLoopDaysAndLoopCntCloses() throws Exception {
        // Eight days ago, one more than min_loop_days 7, written in the yyyy-MM-dd HH:mm:ss form.
        String eightDaysAgo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 8 * 86400000L));
        // Written with commit, synchronously, before getInstance; REVIEW_FIRST_REVIEW_SHOWN true
        // means the next prompt due is a loop one.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("REVIEW_SETTING", SETTING)
                .putBoolean("REVIEW_FIRST_REVIEW_SHOWN", true).putString("REVIEW_LAST_POPUP_DATE", eightDaysAgo).commit();
        ReviewInfo review = ReviewInfo.getInstance(app);
        review.incrementPlayCount();
        assertNull(review.isPlayReviewTiming());
        review.incrementPlayCount();
        assertEquals(ReviewType.loop, review.isPlayReviewTiming());

        Activity caller = Robolectric.setupActivity(Activity.class);
        // The neutral button is the later button; its action is close, so it only calls back and
        // starts nothing.
        prompt(review, ReviewType.loop, caller).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(closed[0]);
        assertNull(shadowOf(caller).getNextStartedActivity());
        review.incrementPlayCount();
        review.incrementPlayCount();
        // Two more plays reach loop_cnt again, but the prompt just shown started a new
        // min_loop_days wait.
        assertNull("min_loop_days not passed since this prompt", review.isPlayReviewTiming());
    }

    @Test
    public void newReviewVersionClearsCounters() throws Exception {
        ReviewInfo review = ReviewInfo.getInstance(app);
        review.setSetting(new JSONObject(SETTING));
        review.incrementPlayCount();
        // Setting the same version again keeps the count: one play before plus one after make the
        // two that first_cnt needs.
        review.setSetting(new JSONObject(SETTING));
        review.incrementPlayCount();
        assertEquals(ReviewType.first, review.isPlayReviewTiming());
        // A new review_version restarts the counters, so the two plays already counted no longer
        // make a prompt due.
        review.setSetting(new JSONObject(SETTING).put("review_version", 2));
        assertNull(review.isPlayReviewTiming());
    }

    @Test
    public void errorPromptAfterErrorCntStartsOpensContactPage() {
        TestSupport.startServer();
        // the server's review setting: error_cnt 3, error_ok = app/contact
        for (int i = 0; i < 2; i++) next(Robolectric.setupActivity(StartActivity.class), HomeActivity.class);
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        // The dialog comes after the start's server calls, so the looper runs until the latest
        // alert has the error prompt's title.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "ご不便をおかけしています".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // The positive button starts OptionActivity and finishes the start screen; that option
        // screen then opens the contact page in the option browser.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent option = next(start, OptionActivity.class);
        assertTrue(start.isFinishing());

        Intent contact = next(Robolectric.buildActivity(OptionActivity.class, option).setup().get(), OptionBrowserActivity.class);
        assertEquals("http://127.0.0.1:18080/contact", contact.getStringExtra("url"));
        assertEquals("ご意見・ご要望", contact.getStringExtra("title"));
    }
}
