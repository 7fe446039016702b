package jp.elrovo.movieplayer.vuforia;

import com.vuforia.State;

/**
 * Callbacks from VuforiaSession to the activity that uses it. The do* steps answer whether they
 * succeeded.
 */
public interface VuforiaControl {
    // 初期化時にトラッカーを作成する
    boolean doInitTrackers();

    // トラッカーのデータを読み込む(UIスレッド外で呼ばれる)
    boolean doLoadTrackersData();

    boolean doStartTrackers();

    boolean doStopTrackers();

    boolean doUnloadTrackersData();

    boolean doDeinitTrackers();

    // 初期化完了時にUIスレッドで呼ばれる。成功時はnull
    void onInitARDone(VuforiaException e);

    // カメラのフレーム毎にフレームのスレッドで呼ばれる
    void onVuforiaUpdate(State state);

    void onVuforiaResumed();

    void onVuforiaStarted();
}
