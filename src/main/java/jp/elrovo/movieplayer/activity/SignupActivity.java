/*
 * Email and password sign-up screen. The signup button sends the three text fields to the Api
 * instance, and onCreate registers this activity to receive its sign-up and error callbacks. A
 * progress indicator shown on submit is hidden by each callback and on destroy. Success shows a
 * dialog whose OK closes the screen, while field errors show dialogs that leave it open for
 * another try. The other buttons open in-app browser screens for social sign-up, contact, terms
 * and privacy pages, using URLs read from the AppInfo application object.
 */
package jp.elrovo.movieplayer.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.util.Map;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.util.Api;
import jp.elrovo.movieplayer.util.AppInfo;

public class SignupActivity extends BaseActivity implements Api.SignupCallbacks, Api.ResponseErrorCallbacks {
    private Api api;
    private AppInfo appInfo;
    private EditText idEditText;
    private EditText passwordEditText;
    private EditText passwordConfirmEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signup);

        api = Api.getInstance(getApplicationContext());
        // Registers this activity as the receiver for the callbacks it implements, before any
        // signup call can be made.
        api.setCallbacks(this);

        // メールアドレスを入力するテキストボックス
        idEditText = (EditText) findViewById(R.id.edit_signup_id);
        // パスワード
        passwordEditText = (EditText) findViewById(R.id.edit_signup_password);
        // パスワード確認
        passwordConfirmEditText = (EditText) findViewById(R.id.edit_signup_password_confirm);
        // The application object is cast to AppInfo, so the app must declare AppInfo as its
        // application class or this cast throws ClassCastException.
        appInfo = (AppInfo) getApplication();
    }

    /**
     * 戻るボタン クリック
     *
     * @param view 対象View
     */
    public void onClickedBackBtn(View view) {
        finish();
    }

    /**
     * 新規登録 クリック
     *
     * @param view 対象View
     */
    public void onClickedSignupBtn(View view) {
        showProgress();
        // The raw text is sent, including the confirmation field; no comparison or validation is
        // done here, and problems come back through callbackSignupError.
        api.signup(idEditText.getText().toString(), passwordEditText.getText().toString(), passwordConfirmEditText.getText().toString());
    }

    /**
     * Opens SignupBrowserActivity, whose web client watches for the sign-in URL scheme and
     * switches to the login screen.
     */
    public void onClickedFacebookBtn(View view) {
        //Facebookで新規登録
        String title = getString(R.string.signup_facebook);
        String url = appInfo.getUrlFacebookUrl();
        Intent intent = new Intent(this, SignupBrowserActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        // With CLEAR_TOP, if the target activity is already in the task, the activities above it
        // are cleared instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * 管理者へのお問い合わせ クリック
     *
     * @param view 対象View
     */
    public void onClickedQaMailBtn(View view) {
        //お問い合わせ
        String title = getString(R.string.setting_item_qa);
        String url = appInfo.getUrlQaMail();
        // The contact page opens in the generic OptionBrowserActivity, which receives the same url
        // and title extras as the other browser buttons.
        Intent intent = new Intent(this, OptionBrowserActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * 利用規約 クリック
     *
     * @param view 対象View
     */
    public void onClickedAgreeBtn(View view) {
        //利用規約
        String title = getString(R.string.setting_item_agree);
        String url = appInfo.getUrlAgree();
        Intent intent = new Intent(this, OptionBrowserActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * プライバシーポリシー クリック
     *
     * @param view 対象View
     */
    public void onClickedPrivacyBtn(View view) {
        //プライバシーポリシー
        String title = getString(R.string.setting_item_privacy);
        String url = appInfo.getUrlPrivacy();
        Intent intent = new Intent(this, OptionBrowserActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Hides the progress indicator so it does not outlive the activity while a request is still
     * pending.
     */
    public void onDestroy() {
        super.onDestroy();
        hideProgress();
    }

    /**
     * Api 接続エラー
     *
     * @param apiTag 識別タグ
     */
    @Override
    public void callbackResponseError(String apiTag, int errorType, int statusCode) {
        hideProgress();
        // Every API error here, whatever its tag, type or status, ends in the same network error
        // dialog.
        api.showNetworkErrorDialog(this);
    }

    @Override
    public void callbackSignupSuccess() {
        hideProgress();
        // retry is false, so pressing OK on the success message closes the sign-up screen.
        showCallbackDialog(getString(R.string.signup_success), false);
    }

    @Override
    public void callbackSignupError(Map<String, String> messages) {
        hideProgress();

        // If both keys are present, two dialogs open one on top of the other; a map with neither
        // key only hides the progress and shows nothing.
        if (messages.containsKey("email")) {
            showCallbackDialog(messages.get("email"), true);
        }

        if (messages.containsKey("password")) {
            showCallbackDialog(messages.get("password"), true);
        }
    }


    /**
     * With retry false, OK finishes the activity; with true, OK only dismisses the dialog. The
     * dialog cannot be cancelled, so the user must press OK.
     */
    private void showCallbackDialog(String message, boolean retry) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (!retry) finish();
                    }
                })
                .setCancelable(false)
        ;

        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
