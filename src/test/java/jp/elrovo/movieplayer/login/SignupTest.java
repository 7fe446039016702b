/*
 * Tests SignupActivity's form checks and success dialog, and how SignupBrowserActivity returns to
 * the login screen, against the local server started before each test. fill types into the three
 * fields, the sign-up handler is called directly, and idleUntil runs the main looper until the
 * expected number of alert dialogs is open. showing() narrows Robolectric's record of every dialog
 * shown to the alert dialogs still open, which is how each step's dialogs are counted and
 * dismissed.
 */
package jp.elrovo.movieplayer.login;

import static jp.elrovo.movieplayer.TestSupport.clickOk;
import static jp.elrovo.movieplayer.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.TestSupport;
import jp.elrovo.movieplayer.activity.LoginActivity;
import jp.elrovo.movieplayer.activity.SignupActivity;
import jp.elrovo.movieplayer.activity.SignupBrowserActivity;

/** Sign-up against the content server, and the Facebook sign-up page's way back to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {
    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    @Test
    public void fieldErrorsEachGetADialogThenSignupSucceeds() {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        // A malformed address plus a five-character password give exactly two dialogs, one per
        // field, in the order asserted below; the mismatched confirmation adds none of its own
        // here.
        fill(signup, "not-an-address", "short", "other");
        signup.onClickedSignupBtn(null);
        idleUntil(() -> showing().size() == 2);
        assertEquals(List.of("メールアドレスの形式が正しくありません。", "パスワードは8文字以上で入力してください。"),
                showing().stream().map(d -> shadowOf(d).getMessage().toString()).collect(Collectors.toList()));
        // Dismissing both errors leaves the form open for a second try.
        showing().forEach(d -> d.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(signup.isFinishing());

        // System.nanoTime makes the address different on every run, so no earlier sign-up reuses
        // it.
        fill(signup, "new" + System.nanoTime() + "@example.com", "password9", "password9");
        signup.onClickedSignupBtn(null);
        idleUntil(() -> showing().size() == 1);
        assertEquals(signup.getString(R.string.signup_success), shadowOf(showing().get(0)).getMessage().toString());
        clickOk(showing().get(0));
        // Only the OK on the success dialog finishes the screen.
        assertTrue(signup.isFinishing());
    }

    @Test
    public void facebookSignupPageLinksBackToLogin() {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        signup.onClickedFacebookBtn(null);
        Intent page = shadowOf(signup).getNextStartedActivity();
        assertEquals("http://127.0.0.1:18080/signup_facebook", page.getStringExtra("url"));
        SignupBrowserActivity browser = Robolectric.buildActivity(SignupBrowserActivity.class, page).setup().get();
        WebView web = browser.findViewById(R.id.webView);
        assertEquals("http://127.0.0.1:18080/signup_facebook", shadowOf(web).getLastLoadedUrl());
        // The sign-up page navigates to this custom-scheme URL to go back; the client starts
        // LoginActivity and finishes the browser.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "jpspmoviesignin://signin");
        assertEquals(LoginActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        assertTrue(browser.isFinishing());
    }

    static void fill(SignupActivity a, String email, String password, String confirm) {
        ((EditText) a.findViewById(R.id.edit_signup_id)).setText(email);
        ((EditText) a.findViewById(R.id.edit_signup_password)).setText(password);
        ((EditText) a.findViewById(R.id.edit_signup_password_confirm)).setText(confirm);
    }

    /** The alert dialogs still open, oldest first. */
    static List<AlertDialog> showing() {
        // getShownDialogs keeps dismissed dialogs too, so isShowing drops them; the order of
        // showing is kept, oldest first.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && d.isShowing())
                .map(d -> (AlertDialog) d).collect(Collectors.toList());
    }
}
