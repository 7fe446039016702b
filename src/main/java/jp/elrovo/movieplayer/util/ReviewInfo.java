/*
 * Decides when to ask the user for an app review and shows the review dialog, driven by a JSON
 * setting kept in default SharedPreferences. The single instance from getInstance loads the
 * persisted counters: the start count, which each play resets, the play count, whether the first
 * review was shown, and the last popup time. Callers bump these through incrementStartCount and
 * incrementPlayCount, then ask isPlayReviewTiming or isErrorReviewTiming. showDialog resets the
 * counters and builds an AlertDialog whose texts and button actions come from keys prefixed by the
 * review type; each button goes through doAction to open an in-app screen or a browser, or to
 * report closing through ReviewInfoCallback. setSetting replaces the JSON and clears the counters
 * when its review_version changes.
 */
package jp.elrovo.movieplayer.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.elrovo.movieplayer.activity.OptionActivity;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * ユーザーのレビュー情報クラス(アプリレビュー依頼対応)
 */
public class ReviewInfo
{
    /**
     * Notified when the review flow hands control back: when the dialog cannot be built, when a
     * button's action is close or browser, or when a button's action fails.
     */
    public interface ReviewInfoCallback
    {
        public void onReviewDialogClose();
    }

    /**
     * The names are used as key prefixes in showDialog, e.g. loop selects loop_title, loop_body,
     * loop_ok_action and so on; isPlayReviewTiming returns first or loop.
     */
    public enum ReviewType
    {
        first, loop, error
    }

    /**
     * Matched by Action.valueOf against the *_action strings of the setting, so stored values must
     * be exactly app, browser or close; anything else makes the button report close.
     */
    public enum Action
    {
        app, browser, close
    }

    /**
     * With action app, the button's *_url string is read as one of these names instead of as a
     * URL.
     */
    public enum AppAction
    {
        contact
    }

    /**
     * Written whenever the per-process play count changes; the constructor never reads it, so the
     * in-memory count starts from zero in each process.
     */
    private final String SP_INSTANCE_PLAY_COUNT = "REVIEW_INSTANCE_PLAY_COUNT";
    private final String SP_FIRST_REVIEW_SHOWN = "REVIEW_FIRST_REVIEW_SHOWN";
    private final String SP_START_COUNT = "REVIEW_START_COUNT";
    private final String SP_PLAY_COUNT = "REVIEW_PLAY_COUNT";
    private final String SP_LAST_POPUP_DATE = "REVIEW_LAST_POPUP_DATE";

    /**
     * Preference key holding the whole review setting as JSON text; the keys below are looked up
     * inside that JSON, the per-button ones after a review-type prefix.
     */
    private final String SP_SETTING = "REVIEW_SETTING";
    private final String SETTING_REVIEW_VERSION = "review_version";
    private final String SETTING_ENABLED = "enabled";
    private final String SETTING_FIRST_CNT = "first_cnt";
    private final String SETTING_MIN_LOOP_DAYS = "min_loop_days";
    private final String SETTING_LOOP_CNT = "loop_cnt";
    private final String SETTING_ERROR_CNT = "error_cnt";
    private final String SETTING_TITLE = "title";
    private final String SETTING_BODY = "body";
    private final String SETTING_OK_TITLE = "ok_title";
    private final String SETTING_OK_ACTION = "ok_action";
    private final String SETTING_OK_URL = "ok_url";
    private final String SETTING_NG_TITLE = "ng_title";
    private final String SETTING_NG_ACTION = "ng_action";
    private final String SETTING_NG_URL = "ng_url";
    private final String SETTING_LATER_TITLE = "later_title";
    private final String SETTING_LATER_ACTION = "later_action";
    private final String SETTING_LATER_URL = "later_url";

    /**
     * Used both to store and to parse the last popup time, so both sides share one pattern;
     * resolution is one second in the default time zone.
     */
    private final SimpleDateFormat mSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Gates every counter increment, the play and start count clears, and both timing checks; it
     * stays false until a setting with a readable enabled flag is loaded.
     */
    private boolean mEnabled = false;
    private static ReviewInfo mInstance;
    private SharedPreferences mSp;
    /**
     * Counts plays in this process only; isPlayReviewTiming needs at least one, so no review is
     * offered before a play since launch.
     */
    private int mInstancePlayCount = 0;
    private boolean mFirstReviewShown = false;
    private int mStartCount = 0;
    private int mPlayCount = 0;
    private Date mLastPopupDate;
    private JSONObject mReviewSetting;

    /**
     * constructer
     */
    public ReviewInfo() {
        // Blocks direct construction; instances come only from getInstance.
        throw new RuntimeException("独自にインスタンスの生成は行わないでください。");
    }

    /**
     * constructer
     *
     * @param context
     */
    private ReviewInfo(Context context) {

        mSp = PreferenceManager.getDefaultSharedPreferences(context);

        //アプリレビュー条件カウント初期化
        mFirstReviewShown = mSp.getBoolean(SP_FIRST_REVIEW_SHOWN, false);
        mStartCount = mSp.getInt(SP_START_COUNT, 0);
        mPlayCount = mSp.getInt(SP_PLAY_COUNT, 0);
        String lastPopupDateStr = mSp.getString(SP_LAST_POPUP_DATE, null);
        // With no stored date, or one the format cannot read, parse throws and the current time
        // stays, so the loop interval counts from this launch.
        mLastPopupDate = new Date();
        try {
            mLastPopupDate = mSdf.parse(lastPopupDateStr);
        } catch (Exception e) {
            Timber.e(e.getMessage(), e);
        }

        try {
            // If the stored setting is absent or not valid JSON, mReviewSetting stays null and
            // mEnabled false; if only enabled is missing, the setting is kept but mEnabled stays
            // false.
            mReviewSetting = new JSONObject(mSp.getString(SP_SETTING, null));
            mEnabled = mReviewSetting.getBoolean(SETTING_ENABLED);
            Timber.d("ReviewInfo : " + mReviewSetting.toString());
        } catch (Exception e) {
            Timber.e(e.getMessage(), e);
        }

    }

    /**
     * インスタンス取得
     *
     * @param context
     * @return
     */
    public static ReviewInfo getInstance(Context context) {

        // Only the first call's context is used; later calls return the same instance whatever
        // context they pass.
        if (mInstance == null) {
            mInstance = new ReviewInfo(context);
            // Starts the per-process play count at zero for the new instance.
            mInstance.clearInstancePlayCount();
        }

        return mInstance;
    }

    /**
     * アプリレビュー条件カウントを初期化する
     */
    public void clearAllCounters() {
        // Also stamps the popup time as now, so after a reset a loop review waits min_loop_days
        // from this moment; the play and start counts are cleared only while enabled.
        Timber.d("clearAllCounters");
        setFirstReviewShown(false);
        clearPlayCount();
        clearStartCount();
        updateLastPopupDate();
    }

    /**
     * インスタンス別の再生回数インクリメント
     */
    private void incrementInstancePlayCount() {
        if (mEnabled) {
            mInstancePlayCount++;
            SharedPreferences.Editor editor = mSp.edit();
            editor.putInt(SP_INSTANCE_PLAY_COUNT, mInstancePlayCount);
            editor.apply();
            Timber.d("incrementInstancePlayCount : " + mInstancePlayCount);
        }
    }

    /**
     * インスタンス別の再生回数クリア
     */
    public void clearInstancePlayCount() {
        mInstancePlayCount = 0;
        SharedPreferences.Editor editor = mSp.edit();
        editor.putInt(SP_INSTANCE_PLAY_COUNT, mInstancePlayCount);
        editor.apply();
        Timber.d("clearInstancePlayCount : " + mInstancePlayCount);
    }

    /**
     * アプリ起動回数インクリメント
     */
    public void incrementStartCount() {
        // Counts only while enabled; the count is reset by every play, so it measures starts with
        // no play between them, which isErrorReviewTiming compares against error_cnt.
        if (mEnabled) {
            mStartCount++;
            SharedPreferences.Editor editor = mSp.edit();
            editor.putInt(SP_START_COUNT, mStartCount);
            editor.apply();
            Timber.d("incrementStartCount : " + mStartCount);
        }
    }

    /**
     * アプリ起動回数をクリア
     */
    private void clearStartCount() {
        if (mEnabled) {
            mStartCount = 0;
            SharedPreferences.Editor editor = mSp.edit();
            editor.putInt(SP_START_COUNT, mStartCount);
            editor.apply();
            Timber.d("clearStartCount : " + mStartCount);
        }
    }

    /**
     * 再生回数インクリメント
     */
    public void incrementPlayCount() {
        incrementInstancePlayCount();
        if (mEnabled) {
            mPlayCount++;
            SharedPreferences.Editor editor = mSp.edit();
            editor.putInt(SP_PLAY_COUNT, mPlayCount);
            editor.apply();
            Timber.d("incrementPlayCount : " + mPlayCount);
        }
        // Clearing here is what makes isErrorReviewTiming fire only after error_cnt starts in a
        // row without a play.
        clearStartCount();
    }

    /**
     * 再生回数クリア
     */
    private void clearPlayCount() {
        if (mEnabled) {
            mPlayCount = 0;
            SharedPreferences.Editor editor = mSp.edit();
            editor.putInt(SP_PLAY_COUNT, mPlayCount);
            editor.apply();
            Timber.d("clearPlayCount : " + mPlayCount);
        }
    }

    /**
     * 設定情報を保存する
     *
     * @param fReviewSetting
     */
    public void setSetting(JSONObject fReviewSetting) {
        try {
            // Taken from the new setting before the version check, so the clearAllCounters call
            // below clears play and start counts only if the new setting is enabled; a missing
            // flag keeps the previous value.
            mEnabled = fReviewSetting.getBoolean(SETTING_ENABLED);
        } catch (Exception e) {
            Timber.e(e.getMessage(), e);
        }
        int current_version = 0;
        try {
            // No stored setting, or one without a version, reads as 0.
            current_version = mReviewSetting.getInt(SETTING_REVIEW_VERSION);
        } catch (Exception e) {
            Timber.e(e.getMessage(), e);
        }
        int new_version = 0;
        try {
            new_version = fReviewSetting.getInt(SETTING_REVIEW_VERSION);
        } catch (Exception e) {
            Timber.e(e.getMessage(), e);
        }
        // Example: stored version 3 and new version 4 reset all counters; two settings without a
        // version both read 0 and keep them.
        if (current_version != new_version) {
            clearAllCounters();
        }
        // Kept in memory and in preferences, so the constructor loads it on the next process
        // start.
        mReviewSetting = fReviewSetting;
        String reviewSettingString = fReviewSetting.toString();
        SharedPreferences.Editor editor = mSp.edit();
        editor.putString(SP_SETTING, reviewSettingString);
        editor.apply();
        Timber.d("setSetting : " + reviewSettingString);
    }

    /**
     * ユーザーに初回のアプリレビュー表示済みフラグを保存する
     *
     * @param fFirstReviewShown
     */
    private void setFirstReviewShown(boolean fFirstReviewShown) {
        mFirstReviewShown = fFirstReviewShown;
        SharedPreferences.Editor editor = mSp.edit();
        editor.putBoolean(SP_FIRST_REVIEW_SHOWN, mFirstReviewShown);
        editor.apply();
        Timber.d("setFirstReviewShown : " + mFirstReviewShown);
    }

    /**
     * 最後にレビューダイアログを表示した日時を更新
     */
    private void updateLastPopupDate() {
        mLastPopupDate = new Date();
        SharedPreferences.Editor editor = mSp.edit();
        String lastPopupDateStr = mSdf.format(mLastPopupDate);
        editor.putString(SP_LAST_POPUP_DATE, lastPopupDateStr);
        editor.apply();
        Timber.d("updateLastPopupDate : " + lastPopupDateStr);
    }

    /**
     * 設定に応じてエラー時のレビュー発動状態を返す
     *
     * @return
     */
    public boolean isErrorReviewTiming() {
        if (!mEnabled) {
            return false;
        }
        int errorCountSetting = 0;
        try {
            errorCountSetting = mReviewSetting.getInt(SETTING_ERROR_CNT);
        } catch (Exception e) {
            Timber.e(e.getMessage(), e);
        }
        // Example: error_cnt 3 with a start count of 3 gives true; error_cnt 0 or missing always
        // gives false.
        boolean ret = (errorCountSetting > 0 && mStartCount >= errorCountSetting);
        Timber.d("isErrorReviewTiming : " + ret + " errorCountSetting : " + errorCountSetting + " mStartCount : " + mStartCount);
        return ret;
    }

    /**
     * 設定に応じて動画の再生終了時のレビュー発動状態を返す
     *
     * @return
     */
    public ReviewType isPlayReviewTiming() {
        if (!mEnabled) {
            Timber.d("isPlayReviewTiming mEnabled : " + mEnabled);
            return null;
        }
        if (mInstancePlayCount < 1) {
            Timber.d("isPlayReviewTiming : false mInstancePlayCount : " + mInstancePlayCount);
            return null;
        }
        // Until the first review has been shown only first_cnt matters: first_cnt 5 and 5 plays
        // yield first. A missing first_cnt yields null without checking the loop rules.
        if (!mFirstReviewShown) {
            try {
                int firstCountSetting = mReviewSetting.getInt(SETTING_FIRST_CNT);
                boolean ret = (firstCountSetting > 0 && mPlayCount >= firstCountSetting);
                Timber.d("isPlayReviewTiming : " + ret + " firstCountSetting : " + firstCountSetting + " mPlayCount : " + mPlayCount);
                return (ret) ? ReviewType.first : null;
            } catch (Exception e) {
                Timber.e(e.getMessage(), e);
            }
            return null;
        }

        int minLoopDaysSetting = 0;
        try {
            minLoopDaysSetting = mReviewSetting.getInt(SETTING_MIN_LOOP_DAYS);
        } catch (Exception e) {
            Timber.e(e.getMessage(), e);
        }
        Date date = new Date();
        // Whole days since the last popup, rounded down: 47 hours gives 1. The divisor is computed
        // in int, which holds 86,400,000.
        int passDays = (int) ((date.getTime() - mLastPopupDate.getTime()) / (long) (1000 * 60 * 60 * 24));
        int loopCountSetting = 0;
        try {
            loopCountSetting = mReviewSetting.getInt(SETTING_LOOP_CNT);
        } catch (Exception e) {
            Timber.e(e.getMessage(), e);
        }
        // All three must hold; with min_loop_days 7 and loop_cnt 10, 8 days and 10 plays give
        // loop, while 6 days give null. A missing min_loop_days reads 0, so only plays count; a
        // missing loop_cnt gives null.
        boolean ret = (passDays >= minLoopDaysSetting && loopCountSetting > 0 && mPlayCount >= loopCountSetting);
        Timber.d("isPlayReviewTiming : " + ret + " days : " + passDays + " minLoopDays : " + minLoopDaysSetting + " loopCountSetting : " + loopCountSetting + " mPlayCount : " + mPlayCount);
        return (ret) ? ReviewType.loop : null;
    }

    /**
     * 設定から該当するキーの値を取得する
     * @param key
     * @return
     */
    private String getSettingString(String key) {
        // Returns null when there is no setting or the key is missing.
        try {
            return mReviewSetting.getString(key);
        } catch (Exception e) {
            Timber.e(e.getMessage(), e);
        }
        return null;
    }

    /**
     * レビューダイアログ表示
     */
    public void showDialog(final ReviewType fReviewType, final Activity fActivity, final ReviewInfoCallback fHandler) {
        // Counters and popup time are reset before the dialog is built, so even a dialog that
        // fails to build restarts the wait; marking first as shown moves later checks to the loop
        // rules.
        clearPlayCount();
        clearStartCount();
        updateLastPopupDate();
        if (!mFirstReviewShown) {
            setFirstReviewShown(true);
        }

        //ダイアログ構築
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(fActivity);
            // Back and taps outside cannot dismiss it, so the way out is through a button
            // listener.
            alert.setCancelable(false);
            alert.setTitle(Html.fromHtml(getSettingString(fReviewType.name() + "_" + SETTING_TITLE)));
            // Line breaks become <br> because HTML parsing treats raw newlines as plain
            // whitespace; a missing body makes replaceAll throw into the outer catch.
            alert.setMessage(Html.fromHtml(getSettingString(fReviewType.name() + "_" + SETTING_BODY).replaceAll("\\r\\n|\\r|\\n", "<br>")));
            //OKボタン
            if (!StringUtil.strCheckNull(getSettingString(fReviewType.name() + "_" + SETTING_OK_TITLE))) {
                // The button is added only when StringUtil.strCheckNull is false for its title;
                // its action and URL are read again at click time from the setting current then.
                alert.setPositiveButton(getSettingString(fReviewType.name() + "_" + SETTING_OK_TITLE), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            // A null or unknown action name makes valueOf throw; the catch then
                            // reports close so the caller still gets a callback.
                            doAction(fActivity, fHandler, Action.valueOf(getSettingString(fReviewType.name() + "_" + SETTING_OK_ACTION)), getSettingString(fReviewType.name() + "_" + SETTING_OK_URL));
                        } catch (Exception e) {
                            Timber.e(e.getMessage(), e);
                            fHandler.onReviewDialogClose();
                        }
                    }
                });
            }
            //NGボタン
            if (!StringUtil.strCheckNull(getSettingString(fReviewType.name() + "_" + SETTING_NG_TITLE))) {
                // Same flow as the OK button, using the ng_ keys.
                alert.setNegativeButton(getSettingString(fReviewType.name() + "_" + SETTING_NG_TITLE), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            doAction(fActivity, fHandler, Action.valueOf(getSettingString(fReviewType.name() + "_" + SETTING_NG_ACTION)), getSettingString(fReviewType.name() + "_" + SETTING_NG_URL));
                        } catch (Exception e) {
                            Timber.e(e.getMessage(), e);
                            fHandler.onReviewDialogClose();
                        }
                    }
                });
            }
            //あとでボタン
            if (!StringUtil.strCheckNull(getSettingString(fReviewType.name() + "_" + SETTING_LATER_TITLE))) {
                // Same flow again, using the later_ keys.
                alert.setNeutralButton(getSettingString(fReviewType.name() + "_" + SETTING_LATER_TITLE), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            doAction(fActivity, fHandler, Action.valueOf(getSettingString(fReviewType.name() + "_" + SETTING_LATER_ACTION)), getSettingString(fReviewType.name() + "_" + SETTING_LATER_URL));
                        } catch (Exception e) {
                            Timber.e(e.getMessage(), e);
                            fHandler.onReviewDialogClose();
                        }
                    }
                });
            }
            //ダイアログ表示
            alert.create().show();
        } catch (Exception e) {
            Timber.e(e.getMessage(), e);
            // No dialog: the caller resumes at once.
            fHandler.onReviewDialogClose();
        }
    }

    /**
     * 設定に応じたアクションを実行
     * @param fActivity
     * @param fHandler
     * @param action
     * @param url
     */
    private void doAction(Activity fActivity, ReviewInfoCallback fHandler, Action action, String url) {
        // Only close and browser call the callback; app does not, unless it fails (its exception
        // reaches the button's catch).
        switch (action) {
            // For app, url carries an AppAction name, not a URL, and the activity is finished
            // instead of calling back.
            case app:
                doAppAction(fActivity, url);
                break;
            case browser:
                doBrowserAction(fActivity, fHandler, url);
                break;
            case close:
                fHandler.onReviewDialogClose();
                break;
        }
    }

    /**
     * Runs the in-app target named by fAction: for contact it opens OptionActivity on its contact
     * menu entry, closing activities above an existing OptionActivity, then finishes the current
     * activity.
     */
    private void doAppAction(Activity fActivity, String fAction) {
        try {
            // An unknown name throws here; it is logged and passed on to the button's catch, which
            // reports close.
            AppAction action = AppAction.valueOf(fAction);
            switch (action) {
                case contact:
                    Intent intent = new Intent(fActivity.getApplicationContext(), OptionActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("menu_position", OptionActivity.MENU_CONTACT);
                    fActivity.startActivity(intent);
                    fActivity.finish();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Timber.e(e.getMessage(), e);
            // Rethrowing needs no throws clause because the try block throws only unchecked
            // exceptions; the button's catch handles it.
            throw e;
        }
    }

    /**
     * Opens url with the system view intent; startActivity throws ActivityNotFoundException when
     * no app can handle it.
     */
    private void doBrowserAction(Activity fActivity, ReviewInfoCallback fHandler, String url) {
        //アプリレビュー画面へ遷移
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        fActivity.startActivity(intent);
        // After the start, so a failed start reaches the caller once, through the button's catch.
        fHandler.onReviewDialogClose();
    }
}
