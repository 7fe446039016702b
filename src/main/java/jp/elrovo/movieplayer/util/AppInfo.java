/*
 * Application subclass that stores itself in a static field during onCreate, so static getters can
 * hand out the app context, its strings and its URLs from anywhere; these getters must not be used
 * before onCreate has run. onCreate also sets up logging and the network layer. Every URL getter
 * builds on the server_url resource, and clearCacheFiles empties the cache directory recursively.
 */
package jp.elrovo.movieplayer.util;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;

import jp.elrovo.movieplayer.R;
import timber.log.Timber;

/**
 * アプリ全体の情報 (マニフェストの android:name)。
 * 各ページのURLは設定 server_url にパスを付けたもの。
 */
public class AppInfo extends Application {
    private static AppInfo instance;

    public AppInfo() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is set before the setup calls below, so the static getters already work if
        // those calls reach them.
        instance = this;
        // 同じプロセスで何度生成されても (テスト等) ログが重複しないよう一度だけ植える
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
        // 通信キューの生成。どの通信より先に必要
        Api.init(this);
        // Api.getUserAgent が使うコンテキストを設定する
        Api.getInstance(this);
    }

    public static Context getContext() {
        return instance;
    }

    public static AppInfo getApplication() {
        return instance;
    }

    /**
     * Reads versionName for the given context's own package; if the package is not found, it logs
     * the error and returns an empty string.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
            return "";
        }
    }

    /**
     * Goes through the stored instance, so it can only be used after onCreate.
     */
    public static String getStringValue(int resId) {
        return instance.getString(resId);
    }

    /**
     * キャッシュディレクトリの中身を削除する
     */
    public void clearCacheFiles() {
        deleteContents(getCacheDir());
    }

    /**
     * Works depth first: a subdirectory is emptied before its own delete, because File.delete
     * fails on a non-empty directory. A null listing ends that branch, and the directory passed in
     * is kept; only its contents are removed.
     */
    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            file.delete();
        }
    }

    /**
     * Plain concatenation with no separator added. For example, getUrlInfo(12) gives server_url
     * followed by "info/12", so the resource value must supply any slash before the path.
     */
    private String getUrl(String path) {
        return getString(R.string.server_url) + path;
    }

    public String getUrlApi() {
        return getUrl("api/");
    }

    public String getUrlMarkerThumb() {
        return getUrl("marker_thumb/");
    }

    public String getUrlAgree() {
        return getUrl("agree");
    }

    public String getUrlPacket() {
        return getUrl("packet");
    }

    public String getUrlInfo(int infoId) {
        return getUrl("info/" + infoId);
    }

    public String getUrlRemind() {
        return getUrl("remind");
    }

    public String getUrlFacebookUrl() {
        return getUrl("signup_facebook");
    }

    public String getUrlQaMail() {
        return getUrl("qa_mail");
    }

    public String getUrlPrivacy() {
        return getUrl("privacy");
    }

    public String getUrlContact() {
        return getUrl("contact");
    }

    public String getUrlHowto() {
        return getUrl("howto");
    }

    public String getUrlQa() {
        return getUrl("qa");
    }

    public String getUrlAccountInfo() {
        return getUrl("account");
    }

    public String getUrlArCamera() {
        return getUrl("ar_camera");
    }
}
