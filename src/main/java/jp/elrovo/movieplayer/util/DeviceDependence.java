package jp.elrovo.movieplayer.util;

/**
 * 機種依存の切り替え。機種ごとの例外はなく、どの機器も既定値を返す。
 */
public class DeviceDependence {

    /**
     * ナビゲーションバーを隠せる機器か (true: getRealSize と IMMERSIVE_STICKY を使う)
     */
    public static boolean isNavbarHidable() {
        return true;
    }

    /**
     * センサーの向きが使える機器か (false: センサーイベント毎に向きを再評価する)
     */
    public static boolean isSensorOrientationAvailable() {
        return true;
    }
}
