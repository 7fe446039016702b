/*
 * Wraps the app's HTTP API on one Volley queue and routes each JSON reply to a handler that
 * updates stored preferences or the local history database, then reports to a callback object.
 * Each request method builds form parameters and headers, adding User-Agent and Authorization from
 * the stored keys on authenticated calls, and passes them to submit. submit POSTs to the AppInfo
 * base URL plus the endpoint path and picks a response handler by that path; HTTP and parse
 * failures go to callbackResponseError with an error type and status. The queue, context, AppInfo,
 * history flag and token request state are static, while the callbacks object is per instance.
 * init must run and an instance must exist before any request, and setCallbacks must supply an
 * object implementing the interfaces for the endpoints used.
 */
package jp.elrovo.movieplayer.util;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.database.DatabaseHelper;
import jp.elrovo.movieplayer.database.HistoryDataModel;
import jp.elrovo.movieplayer.database.HistoryItemModel;
import jp.elrovo.movieplayer.fragment.dialog.AlertDialogFragment;
import jp.elrovo.movieplayer.pref.AuthPreference;

import org.apache.commons.lang3.RandomStringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * getInstance builds a new instance on every call, and only mCallbacks belongs to the instance;
 * the queue, context, AppInfo, history flag and token request fields are static and shared by
 * every instance.
 */
public class Api {

    /** responce reporter */
    private Context mCallbacks;

    public interface UdidCallbacks {
        public void callbackUdidSuccess();
    }

    public interface SignupCallbacks {
        public void callbackSignupSuccess();
        public void callbackSignupError(Map<String, String> message);
    }

    public interface AuthCallbacks {
        public void callbackAuthSuccess();
    }

    public interface TokenCallbacks {
        public void callbackTokenSuccess(String token, String crypt);
        public void callbackTokenError(String message);
    }

    public interface HistoryCallbacks {
        public void callbackHistorySuccess();
        public void callbackHistoryError();
    }

    public interface MarkerCallbacks {
        public void callbackMarkerSuccess(String url);
        public void callbackMarkerError();
    }

    public interface BitmapCallbacks {
        public void callbackGetBitmapSuccess(Bitmap response);
    }

    public interface ResponseErrorCallbacks {
        public void callbackResponseError(String api, int errType, int httpStatus);
    }

    public interface InfoCallbacks {
        public void callbackInfoSuccess(JSONArray data);
        public void callbackInfoError(String message);
    }

    public interface ReviewCallbacks {
        public void callbackReviewSuccess();
    }

    //------------------------------------------------------
    // define
    public static final String API_SIGNUP                = "signup";
    /**
     * submit compares most endpoint names exactly; auth, marker and token carry an extra path
     * segment and are matched by prefix.
     */
    public static final String API_SIGNIN                = "signin";
    public static final String API_AUTH                  = "auth";
    public static final String API_TOKEN                 = "token";
    public static final String API_HISTORY               = "history3";
    public static final String API_MARKER                = "marker";
    public static final String API_INFO                  = "info";
    public static final String API_UDID                  = "udid";
    public static final String API_REVIEW                      = "review";

    public static final String PREFERENCES_REVIEW_SETTING      = "REVIEW_SETTING";

    public static final String API_ERROR                 = "error";

    /**
     * These values equal the literal keys that responseSignup puts in the error map it passes to
     * callbackSignupError.
     */
    public static final String API_ERROR_LOGIN_EMAIL        = "email";
    public static final String API_ERROR_LOGIN_PASS         = "password";
    public static final String API_ERROR_LOGIN_DB           = "db";

    // 認証系API用
    public static final String API_HEADER_AUTHORIZATION = "API2.0";

    // HTTPステータス
    public static final int HTTP_STATUS_OK = 200;
    /**
     * HTTP_STATUS_OK is passed as the status with ERROR_TYPE_JSON when a reply arrived but its
     * body was unusable; 401 is one of the two codes isAuthorizationFailedStatus treats as an auth
     * failure.
     */
    public static final int HTTP_STATUS_DEVICE_ERROR = 400;
    public static final int HTTP_STATUS_USER_ERROR = 401;

    // Volleyエラータイプ
    public static final int ERROR_TYPE_JSON = 0;
    /**
     * ERROR_TYPE_NETWORK marks failures from the Volley error listener, whose status is the
     * server's code, or -1 when no response arrived at all.
     */
    public static final int ERROR_TYPE_NETWORK = 1;

    //------ レスポンス解析用 -----
    public static final String RESPONSE_RESULT_KEY       = "success";
    /**
     * Each parsed reply is read as a boolean under success, the payload under data and, on
     * failure, an object of message arrays under error.
     */
    public static final String RESPONSE_BODY_KEY         = "data";
    public static final String RESPONSE_ERROR_KEY        = "error";

    /**
     * Created by init; every request method adds to it, so init must run before any request or the
     * add fails on null.
     */
    private static RequestQueue mRequestQueue;
    /**
     * Each constructor call overwrites this, so it holds the context of the most recently created
     * instance; getUserAgent and the database handlers read it.
     */
    private static Context mContext;
    private static AppInfo appInfo;

    private static Api mInstance;
    /**
     * Defaults to true; this class only stores the value for callers, and every instance sees the
     * same flag.
     */
    private static boolean isUpdateHistory = true;


    /**
     * Builds the single Volley queue; the finished listener only logs the URL of each completed
     * request, whether it succeeded or failed.
     */
    public static void init(Context context) {
        mRequestQueue = Volley.newRequestQueue(context);
        mRequestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                Timber.v("request finished. url:" + request.getUrl());
            }
        });
    }

    // init でセットされたRequestQueueを取り出す
    public static RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    /**
     * The application context must be an AppInfo, or the cast throws ClassCastException.
     */
    private Api(Context context) {
        mContext = context;
        appInfo = (AppInfo)context.getApplicationContext();
    }

    public static Api getInstance(Context context){
        // Each call returns a new instance, and constructing it replaces the shared static context
        // and AppInfo.
        return new Api(context);
    }

    /**
     * Each response handler casts this object to the interface for its endpoint, so it must
     * implement the callbacks for the calls made through this instance, plus
     * ResponseErrorCallbacks, and be set before replies arrive.
     */
    public void setCallbacks(Context callbacks) {
        mCallbacks = callbacks;
    }

    public static String getUdid() {
        return new AuthPreference().getUdid();
    }

    public String getAccessKey() {
        return new AuthPreference().getAccessKey();
    }

    public String getSecretKey() {
        return new AuthPreference().getSecretKey();
    }

    public static String getUserAgent() {
        // Joins the platform http.agent property, the app's API name string and the stored UDID
        // with spaces; it reads mContext, so an instance must have been created first.
        return System.getProperty("http.agent") + " " + mContext.getString(R.string.ua_api_name) + " " + getUdid();
    }

    public String getAuthorization() {
        // Gives the scheme, a space, the access key, a colon, then the secret key; with access key
        // abc and secret xyz the header is API2.0 abc:xyz.
        return API_HEADER_AUTHORIZATION + " " + getAccessKey() + ":" + getSecretKey();
    }

    public boolean isLogin() {
        // Only the access key is checked; after logout it is null, which TextUtils.isEmpty treats
        // as empty, so this returns false.
        return !TextUtils.isEmpty(getAccessKey());
    }

    /**
     * Only the access and secret keys are set to null; the UDID is left in place.
     */
    public void logout() {
        AuthPreference pref = new AuthPreference();
        pref.setAccessKey(null);
        pref.setSecretKey(null);
    }

    public boolean isUpdateHistory() {
        return isUpdateHistory;
    }

    /**
     * Writes the static field, so every Api instance sees the change.
     */
    public void setIsUpdateHistory(boolean isUpdateHistory) {
        Api.isUpdateHistory = isUpdateHistory;
    }

    public void showNetworkErrorDialog(FragmentActivity activity) {
        // Back presses and outside taps do not dismiss the dialog, only OK does; wrapping it in
        // AlertDialogFragment lets the fragment manager show it.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.msg_error)
                .setMessage(R.string.msg_error_api_network)
                .setPositiveButton("OK", null)
                .setCancelable(false)
                .create();
        AlertDialogFragment.create(dialog)
                .show(activity.getSupportFragmentManager(), "");
    }

    public void onResume() {
        startQueue();

    }

    public void onPause() {
        stopQueue();
    }

    public void startQueue() {
    }

    public void stopQueue() {
    }

    public void requestImage(String url) {
        // A maximum width and height of 0 let Volley decode the bitmap without downscaling; the
        // error listener is null, so a failed load produces no callback.
        ImageRequest request = new ImageRequest(url,
                new Response.Listener<Bitmap>(){
                    @Override
                    public void onResponse(Bitmap response) {
                        // Skips delivery when no callbacks object was set; otherwise that object
                        // must implement BitmapCallbacks.
                        if (mCallbacks != null) {
                            ((BitmapCallbacks) mCallbacks).callbackGetBitmapSuccess(response);
                        }
                    }
                }, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, null);
        // Tagging with the callbacks object lets the queue's cancelAll(tag) drop every request
        // this caller started.
        request.setTag(mCallbacks);
        mRequestQueue.add(request);
    }


    /**
     * api is the path appended to the base URL, params become the POST form body, and headers are
     * sent exactly as given.
     */
    private void submit(final String api, final Map<String, String> hashParams, final Map<String, String> hashHeaders) {

        // No separator is inserted, so the AppInfo base URL must end where the endpoint path
        // begins; for example, the history call posts to that base followed by history3.
        String url = appInfo.getUrlApi() + api;

        Timber.v("submit url:%s", url);

        // リクエスト
        StringRequest request = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String body) {

                        Timber.v("onResponse response: %s", body);

                        // Auth is the only endpoint whose body is never parsed: any successful
                        // HTTP reply counts as success, and the prefix match is needed because
                        // auth() appends a random path segment.
                        if (api.startsWith(API_AUTH)) {
                            responseAuth();
                        } else {
                            // A body that is not a JSON object lands in the catch below and is
                            // reported as a JSON error with status 200.
                            try {
                                JSONObject response = new JSONObject(body);
                                // Marker and token paths carry an id after a slash, so they are
                                // matched by prefix; the remaining names are compared exactly, and
                                // an unknown name is ignored without any callback.
                                if (api.startsWith(API_MARKER)) {
                                    responseMarker(response);
                                } else if (api.startsWith(API_TOKEN)) {
                                    responseToken(response);
                                } else {
                                    switch(api) {
                                        case API_UDID:
                                            responseUdid(response);
                                            break;
                                        case API_SIGNUP:
                                            responseSignup(response);
                                            break;
                                        case API_HISTORY:
                                            responseHistory(response);
                                            break;
                                        case API_INFO:
                                            responseInfo(response);
                                            break;
                                        case API_REVIEW:
                                            responseReview(response);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } catch (JSONException e) {
                                ((ResponseErrorCallbacks) mCallbacks).callbackResponseError(api, ERROR_TYPE_JSON, HTTP_STATUS_OK);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError err) {

                        Timber.e(err, "onErrorResponse : " + err.getMessage() );

                        // A Volley error that carries a network response reports the server's
                        // status, for example 401; timeouts and connection failures carry none and
                        // report -1.
                        if (err != null && err.networkResponse != null) {
                            ((ResponseErrorCallbacks) mCallbacks).callbackResponseError(api, ERROR_TYPE_NETWORK, err.networkResponse.statusCode);
                        } else {
                            ((ResponseErrorCallbacks) mCallbacks).callbackResponseError(api, ERROR_TYPE_NETWORK, -1);
                        }
                    }
                }
        ) {
            // パラメータ
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley form-encodes these as the POST body; an empty map sends no body.
                return hashParams;
            }
            // ヘッダー
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return hashHeaders;
            }
        };

        request.setTag(mCallbacks);
        // With caching off, each call reaches the server and no reply is served from Volley's disk
        // cache.
        request.setShouldCache(false);
        addToRequestQueue(request);
    }


    /**
     * 端末情報を送信してUDIDを取得する.
     */
    public void udid() {
        // Sends only the device's Build.PRODUCT value, with no auth headers; the reply supplies
        // the UDID later placed in the User-Agent.
        Map<String, String> hashParams = new HashMap<>();

        // パラメータ
        hashParams.put("dataset[device]", Build.PRODUCT);

        Map<String, String> hashHeaders = new HashMap<>();

        submit(API_UDID, hashParams, hashHeaders);
    }

    /**
     * A success flag of false, or a missing data object or udid field, is reported as a JSON error
     * with status 200.
     */
    private void responseUdid(JSONObject response) {
        try {
            if (response.getBoolean(RESPONSE_RESULT_KEY)) {
                JSONObject data = response.getJSONObject(RESPONSE_BODY_KEY);
                // The UDID is saved before the success callback runs, so the callback can already
                // read it through getUdid.
                new AuthPreference().setUdid(data.getString("udid"));
                ((UdidCallbacks) mCallbacks).callbackUdidSuccess();

            } else {
                ((ResponseErrorCallbacks) mCallbacks).callbackResponseError(API_UDID, ERROR_TYPE_JSON, HTTP_STATUS_OK);
            }
        } catch (JSONException e) {
            ((ResponseErrorCallbacks) mCallbacks).callbackResponseError(API_UDID, ERROR_TYPE_JSON, HTTP_STATUS_OK);
        }
    }


    /**
     * ユーザー登録.
     * @param email メールアドレス
     * @param password パスワード
     * @param confirm_password パスワード(確認)
     */
    public void signup(String email,String password,String confirm_password) {
        // Signup is sent without auth headers, and the three values travel as dataset form fields.
        Map<String, String> hashParams = new HashMap<>();

        // パラメータ
        hashParams.put("dataset[email]", email);
        hashParams.put("dataset[password]", password);
        hashParams.put("dataset[password_confirm]", confirm_password);

        Map<String, String> hashHeaders = new HashMap<>();

        submit(API_SIGNUP, hashParams, hashHeaders);
    }

    /**
     * On failure, the error object maps field names to message arrays, and only the first message
     * of each field is kept.
     */
    private void responseSignup(JSONObject response) {
        try {
            if (response.getBoolean(RESPONSE_RESULT_KEY) == true) {
                ((SignupCallbacks) mCallbacks).callbackSignupSuccess();
            } else {
                JSONObject error_messages = response.getJSONObject(RESPONSE_ERROR_KEY);
                Map<String, String> error = new HashMap<>();
                // isNull is also true for absent keys, so fields the server did not complain about
                // are left out of the map.
                if (!error_messages.isNull("email")) {
                    error.put("email",error_messages.getJSONArray("email").get(0).toString());
                }
                // A password_confirm message is reported under the password key, and only when
                // password has no message of its own; if both fields have errors, only the
                // password message is passed.
                if (!error_messages.isNull("password")) {
                    error.put("password",error_messages.getJSONArray("password").get(0).toString());
                } else if (!error_messages.isNull("password_confirm")) {
                    error.put("password",error_messages.getJSONArray("password_confirm").get(0).toString());
                }
                ((SignupCallbacks) mCallbacks).callbackSignupError(error);
            }
        } catch (JSONException e) {
            ((ResponseErrorCallbacks) mCallbacks).callbackResponseError(API_SIGNUP, ERROR_TYPE_JSON, HTTP_STATUS_OK);
        }
    }


    /**
     * ユーザー認証.
     */
    public void auth() {
        Timber.d("auth");

        Map<String, String> hashParams = new HashMap<>();
        Map<String, String> hashHeaders = new HashMap<>();

        // Authenticated calls send the stored UDID in the User-Agent and the stored key pair in
        // Authorization, both read from AuthPreference when the request is built.
        hashHeaders.put("User-Agent", getUserAgent());
        hashHeaders.put("Authorization", getAuthorization());

        // パスにはランダムなダミー文字列を付加する
        String dummy = RandomStringUtils.randomAlphabetic(12);

        Timber.d("headers:%s", hashHeaders);

        // The 12 random letters make each auth URL different, giving auth, a slash and twelve
        // letters; submit still recognises the path by its auth prefix.
        submit(API_AUTH + "/" + dummy, hashParams, hashHeaders);
    }

    private void responseAuth() {
        ((AuthCallbacks) mCallbacks).callbackAuthSuccess();
    }


    /**
     * 学習履歴取得
     */
    public void history() {
        Map<String, String> hashParams = new HashMap<>();
        Map<String, String> hashHeaders = new HashMap<>();

        hashHeaders.put("User-Agent", getUserAgent());
        hashHeaders.put("Authorization", getAuthorization());

        submit(API_HISTORY, hashParams, hashHeaders);
    }

    /**
     * Replaces the current account's history with the server list inside one database transaction,
     * keeps each target's stored crypt_key and downloaded state, then removes the movie files of
     * rows still flagged as deleted.
     */
    private void responseHistory(JSONObject response) {
        boolean result = false;

        DatabaseHelper helper = DatabaseHelper.getInstance(mContext,null);

        // history apiレスポンスの値をDBに登録する
        helper.openWrite();

        // Every return inside the try passes through the finally, which ends the transaction;
        // setTransactionSuccessful is reached only after the whole list was stored.
        helper.beginTransaction();
        StorageHelper storage = new StorageHelper(AppInfo.getContext());
        try {
            if (response.getBoolean(RESPONSE_RESULT_KEY) == true) {
                String access_key = getAccessKey();

                JSONArray data = response.getJSONArray(RESPONSE_BODY_KEY);

                HistoryDataModel historyModel = new HistoryDataModel(helper);
                HistoryItemModel itemModel = new HistoryItemModel(helper);

                // 既存データを削除してから登録
                historyModel.logicalDeleteAllByAccessKey(access_key);
                // All rows for this access key are first flagged as deleted and their items
                // removed; entries present in the response are then rewritten below.
                itemModel.deleteAllByAccessKey(access_key);
                for (int i = 0; i < data.length(); i ++) {
                    // 事前に暗号化鍵を取得しておく
                    String target_id = data.getJSONObject(i).getString("target_id");
                    // The crypt_key comes from the row that is about to be deleted, so it must be
                    // read before deleteAllByAccessKeyAndTargetId runs; otherwise the new row
                    // would lose the key that responseToken saved.
                    String crypt_key = null;
                    Cursor cursor = historyModel.findByTargetIdAndAccessKey(target_id, access_key);
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        crypt_key = cursor.getString(cursor.getColumnIndex("crypt_key"));
                    }
                    cursor.close();
                    // 既存の履歴データを削除
                    historyModel.deleteAllByAccessKeyAndTargetId(access_key, target_id);

                    // Each entry is inserted as a fresh row, and the saved crypt_key is then
                    // restored when one existed.
                    if (historyModel.insert(access_key, data.getJSONObject(i))) {
                        // 成功したので暗号化鍵を復帰させる
                        if (crypt_key != null) {
                            historyModel.updateCrypt(target_id, access_key, crypt_key);
                        }

                        // ダウンロードチェック
                        File file = storage.getExistsMovieFile(access_key, target_id);
                        // A target counts as downloaded when either its movie file or its photo
                        // book file exists in storage for this account.
                        File book = storage.getExistsPhotoBookFile(access_key, target_id);

                        historyModel.updateDownloaded(target_id, access_key, (file != null || book != null));

                        // 履歴登録
                        JSONArray items = data.getJSONObject(i).getJSONArray("items");
                        // Items are inserted one at a time; the first failed insert reports an
                        // error and returns, skipping file cleanup and the success callback, so
                        // with three targets a failure in the second leaves the third unprocessed.
                        for (int j = 0; j < items.length(); j++) {
                            result = itemModel.insert(access_key, target_id, items.getJSONObject(j));
                            if (!result) {
                                //失敗したときには処理を中断
                                ((HistoryCallbacks) mCallbacks).callbackHistoryError();
                                return;
                            }
                        }
                    } else {
                        // データ登録失敗
                        ((HistoryCallbacks) mCallbacks).callbackHistoryError();
                        return;
                    }
                }

                // ファイルの削除
                Cursor cursor = historyModel.findByDeleted();
                // Rows from findByDeleted may belong to any access key, so each row's own
                // access_key and target_id locate its movie files.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        String access_key_=cursor.getString(cursor.getColumnIndex("access_key"));
                        String target_id=cursor.getString(cursor.getColumnIndex("target_id"));
                        File[] list = storage.getMovieFiles(access_key_, target_id);
                        for(File file : list) {
                            if( file.exists() ) {
                                file.delete();
                            }
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();

                // データの削除
                historyModel.deleteAllByDeleted();

                // Marked successful only after every insert and the file cleanup have finished,
                // directly before the success callback.
                helper.setTransactionSuccessful();

                ((HistoryCallbacks) mCallbacks).callbackHistorySuccess();
            } else {
                ((HistoryCallbacks) mCallbacks).callbackHistoryError();
            }
        } catch (JSONException e) {
            ((ResponseErrorCallbacks) mCallbacks).callbackResponseError(API_HISTORY, ERROR_TYPE_JSON, HTTP_STATUS_OK);
        } finally {
            // Runs on every path, including JSON errors and early returns, so the helper is closed
            // whatever happens.
            helper.endTransaction();
            helper.close();
        }

    }


    /**
     * マーカーによる学習データ追加
     * @param marker マーカーID
     */
    public void marker(String marker) {

        Map<String, String> hashParams = new HashMap<>();
        Map<String, String> hashHeaders = new HashMap<>();

        // No User-Agent or Authorization header is sent; the marker id is appended to the path,
        // and submit routes the reply by the marker prefix.
        submit(API_MARKER + "/" + marker, hashParams, hashHeaders);
    }

    /**
     * Stores the marker target under the fixed access key ar, apart from account rows, and passes
     * the new row's url column to the caller.
     */
    private void responseMarker(JSONObject response) {
        boolean result = false;
        DatabaseHelper helper = DatabaseHelper.getInstance(mContext,null);

        helper.openWrite();
        helper.beginTransaction();

        try {
            // The success flag is not read here; a reply without a data object throws and is
            // reported as a JSON error.
            JSONObject data = response.getJSONObject(RESPONSE_BODY_KEY);

            HistoryDataModel historyModel = new HistoryDataModel(helper);
            HistoryItemModel itemModel = new HistoryItemModel(helper);

            //history3に洗い替えします(古いもの削除->保存)
            String history_id = data.getString("target_id");

            // The target row and its items are removed first, so sending the same marker again
            // replaces its data instead of duplicating it.
            historyModel.deleteAllByAccessKeyAndTargetId("ar", history_id);
            itemModel.deleteAllByAccessKeyAndTargetId("ar", history_id);

            // The thumbnail URL is the AppInfo marker base joined directly to the marker value
            // from the response.
            String marker = appInfo.getUrlMarkerThumb() + data.getString("marker");
            result = historyModel.insertFormMarker("ar", data, marker);

            if (result) {
                Cursor cursor = historyModel.findByTargetIdAndAccessKey(
                        history_id,
                        "ar");

                // The cursor is positioned on the new row before the items loop and read after it,
                // and it is closed on both the failure and success paths.
                cursor.moveToFirst();

                JSONArray items = data.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    if (!itemModel.insert("ar", history_id, items.getJSONObject(i))) {
                        Timber.w("responseMarker failed  historyItemModel.insert ");
                        cursor.close();
                        ((MarkerCallbacks) mCallbacks).callbackMarkerError();
                        return;
                    }
                }

                String url = cursor.getString(cursor.getColumnIndex("url"));
                cursor.close();
                // Committed only when the row and all its items were inserted; any failure leaves
                // the transaction unmarked when the finally block ends it.
                helper.setTransactionSuccessful();

                ((MarkerCallbacks) mCallbacks).callbackMarkerSuccess(url);
            }else {
                Timber.w("responseMarker failed  historyDataModel.insertFormMarker ");
                ((MarkerCallbacks) mCallbacks).callbackMarkerError();
            }

        } catch (JSONException e) {
            ((ResponseErrorCallbacks) mCallbacks).callbackResponseError(API_MARKER, ERROR_TYPE_JSON, HTTP_STATUS_OK);
        } finally {
            helper.endTransaction();
            helper.close();
        }
    }


    /**
     * 認証トークン取得
     * @param target_id 学習データID
     * @param dl ダウンロード用トークン
     */
    public void token(String target_id, boolean dl) {
        // In this overload the crypt flag always equals dl, so a download token also fetches and
        // stores the crypt key; dl true sends dl=1 and crypt=1, while dl false sends only crypt=0.
        Map<String, String> hashParams = new HashMap<String, String>();
        Map<String, String> hashHeaders = new HashMap<String, String>();

        // These static fields carry request state to responseToken and are shared by all
        // instances, so a second token call made before the first reply arrives overwrites them,
        // and the first reply is handled with the later values.
        isDownload = dl;
        isCrypt = dl;
        Api.target_id = target_id;

        // パラメータ
        if (dl) {
            hashParams.put("dl","1");
        }
        hashParams.put("crypt",(isCrypt ? "1" : "0"));

        hashHeaders.put("User-Agent", getUserAgent());
        hashHeaders.put("Authorization", getAuthorization());

        submit(API_TOKEN + "/" + target_id, hashParams, hashHeaders);
    }

    /** トークン取得後、ダウンロードフラグ */
    private static boolean isDownload;

    /** トークン取得後、暗号化鍵取得フラグ */
    private static boolean isCrypt;

    // トークン取得後、暗号化鍵をDBに保存するタイミングで必要
    private static String target_id;

    /**
     * 認証トークン取得
     * @param target_id 学習データID
     * @param dl ダウンロード用トークン
     * @param isCrypt 暗号化鍵取得
     */
    public void token(String target_id, boolean dl, boolean isCrypt) {
        // This overload lets the crypt flag differ from dl; for example, dl false with isCrypt
        // true sends only crypt=1.
        Map<String, String> hashParams = new HashMap<String, String>();
        Map<String, String> hashHeaders = new HashMap<String, String>();

        isDownload = dl;
        // The parameter shadows the static field, so this.isCrypt is needed to write the static
        // value that responseToken reads.
        this.isCrypt = isCrypt;
        Api.target_id = target_id;

        // パラメータ
        if (dl) {
            hashParams.put("dl","1");
        }
        hashParams.put("crypt",(this.isCrypt ? "1" : "0"));

        hashHeaders.put("User-Agent", getUserAgent());
        hashHeaders.put("Authorization", getAuthorization());

        submit(API_TOKEN + "/" + target_id, hashParams, hashHeaders);
    }

    /**
     * When isCrypt was requested, the crypt key is saved for the stored target_id under the
     * current access key before the token reaches the caller.
     */
    private void responseToken(JSONObject response) {
        try {
            if (response.getBoolean(RESPONSE_RESULT_KEY)) {
                JSONObject data = response.getJSONObject(RESPONSE_BODY_KEY);

                String token = data.getString("token");
                if (isCrypt) {
                    // 暗号化鍵をDBに保存
                    String crypt = data.getString("crypt");

                    // The token and crypt fields are read before the transaction opens, so a
                    // missing field throws without leaving a transaction open.
                    DatabaseHelper helper = DatabaseHelper.getInstance(mContext, null);
                    helper.openWrite();
                    helper.beginTransaction();

                    HistoryDataModel historyModel = new HistoryDataModel(helper);
                    if (historyModel.updateCrypt(target_id, getAccessKey(), crypt)) {
                        helper.setTransactionSuccessful();

                        // On both branches the transaction is ended and the helper closed before
                        // the callback runs.
                        helper.endTransaction();
                        helper.close();

                        ((TokenCallbacks) mCallbacks).callbackTokenSuccess(token, crypt);
                    } else {
                        // A false result from updateCrypt is reported through callbackTokenError
                        // with a fixed message.
                        helper.endTransaction();
                        helper.close();

                        ((TokenCallbacks) mCallbacks).callbackTokenError("\u30b7\u30b9\u30c6\u30e0\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f");
                    }

                } else {
                    ((TokenCallbacks) mCallbacks).callbackTokenSuccess(token, null);
                }
            } else {
                // Messages from every key of the error object are concatenated with no separator,
                // so an error of a with messages x and y becomes xy; key order follows the
                // iterator.
                String error_message = "";
                JSONObject error = response.getJSONObject(RESPONSE_ERROR_KEY);
                if( error != null ) {
                    Iterator<?> i = error.keys();
                    while (i.hasNext()) {
                        JSONArray error_value = error.getJSONArray(((String) i.next()));
                        for (int j = 0; j < error_value.length(); j++) {
                            error_message += error_value.getString(j);
                        }
                    }
                }
                ((TokenCallbacks) mCallbacks).callbackTokenError(error_message);
            }
        } catch (JSONException e) {
            ((ResponseErrorCallbacks) mCallbacks).callbackResponseError(API_TOKEN, ERROR_TYPE_JSON, HTTP_STATUS_OK);
        }
    }


    /**
     * ユーザー情報取得.
     */
    public void info() {
        Map<String, String> hashParams = new HashMap<String, String>();
        Map<String, String> hashHeaders = new HashMap<String, String>();

        hashHeaders.put("User-Agent", getUserAgent());
        hashHeaders.put("Authorization", getAuthorization());

        submit(API_INFO, hashParams, hashHeaders);
    }

    private void responseInfo(JSONObject response) {
        try {
            if (response.getBoolean(RESPONSE_RESULT_KEY) == true) {
                // The data array is passed to the caller unchanged.
                JSONArray data = response.getJSONArray(RESPONSE_BODY_KEY);
                ((InfoCallbacks) mCallbacks).callbackInfoSuccess(data);
            } else {
                // Built with the same concatenation as in responseToken and delivered through
                // callbackInfoError.
                String error_message = "";
                JSONObject error = response.getJSONObject(RESPONSE_ERROR_KEY);
                if( error != null ) {
                    Iterator<?> i = error.keys();
                    while (i.hasNext()) {
                        JSONArray error_value = error.getJSONArray(((String) i.next()));
                        for (int j = 0; j < error_value.length(); j++) {
                            error_message += error_value.getString(j);
                        }
                    }
                }
                ((InfoCallbacks) mCallbacks).callbackInfoError(error_message);
            }
        } catch (JSONException e) {
            ((ResponseErrorCallbacks) mCallbacks).callbackResponseError(API_INFO, ERROR_TYPE_JSON, HTTP_STATUS_OK);
        }
    }

    /**
     * レビュー設定情報取得
     */
    public void review() {
        Map<String, String> hashParams = new HashMap<String, String>();
        Map<String, String> hashHeaders = new HashMap<String, String>();
        hashHeaders.put("User-Agent", getUserAgent());
        hashHeaders.put("Authorization", getAuthorization());

        submit(API_REVIEW, hashParams, hashHeaders);
    }

    /**
     * Stores the review settings through ReviewInfo on success and only logs otherwise;
     * callbackReviewSuccess runs after every outcome, JSON errors included, so the caller proceeds
     * either way.
     */
    private void responseReview(JSONObject response) {
        PreferenceManager.getDefaultSharedPreferences(mContext);
        try {
            if (response.getBoolean(RESPONSE_RESULT_KEY)) {
                JSONObject data = response.getJSONObject(RESPONSE_BODY_KEY);
                ReviewInfo.getInstance(mContext).setSetting(data);
            } else {
                String error_message = "";
                JSONObject error = response.getJSONObject(RESPONSE_ERROR_KEY);
                if (error != null) {
                    Iterator<?> i = error.keys();
                    while (i.hasNext()) {
                        JSONArray error_value = error.getJSONArray(((String) i.next()));
                        for (int j = 0; j < error_value.length(); j++) {
                            error_message += error_value.getString(j);
                        }
                    }
                }
                // Failures are only logged; nothing is sent to ResponseErrorCallbacks for this
                // endpoint.
                Timber.e(error_message);
            }
        } catch (JSONException e) {
            Timber.e(e.getMessage() + "");
        }

        ((ReviewCallbacks) mCallbacks).callbackReviewSuccess();
    }

    /**
     * 認証エラー判定
     * @param status HTTPステータスコード
     * @return 認証エラーの場合true
     */
    public static boolean isAuthorizationFailedStatus(int status) {
        // True only for 401 and 403; any other code, including -1 from a failed connection,
        // returns false.
        return (status == HTTP_STATUS_USER_ERROR) || (status == HttpURLConnection.HTTP_FORBIDDEN);
    }


    /**
     * submit uses this, and init must already have created the queue.
     */
    public <T> void addToRequestQueue(Request<T> req){
        mRequestQueue.add(req);
    }

}
