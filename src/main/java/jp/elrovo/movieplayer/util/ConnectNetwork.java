/*
 * Reports whether the active network is connected; with no active network, or one that is still
 * connecting, the answer is false.
 */
package jp.elrovo.movieplayer.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectNetwork {

    /**
     * ネットワークに接続されているか取得する
     * 設定はAndroidManifest.xmlのuses-permissionに「<uses-permission android:name="android.permission.ACCESS_NETWORK_STATE" />」が必要
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network.
        NetworkInfo info = conMgr.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
