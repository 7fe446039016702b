/*
 * Plays one movie at a time from a playlist of MovieKey entries, using a MediaPlayer for normal
 * video and a PFAsset for panorama video, as an Android service that can be both bound and
 * started. Bound activities call the public methods through PlayerServiceLocalBinder, and
 * notification buttons arrive as ACTION_* intents in onStartCommand; both routes end in the
 * process*Request methods that move mState. playNew finds a playable URL from the movie itself,
 * from a local decrypting server for downloaded files, or from the token API; setDataSource then
 * builds the matching player, and processPrepared starts it or parks it. Each state change is
 * broadcast with ACTION_STATE_CHANGED and shown in the player notification, while the audio focus
 * level decides between full volume, ducked volume and pause.
 */
package jp.elrovo.movieplayer.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationManagerCompat;

import com.panframe.android.lib.PFAsset;
import com.panframe.android.lib.PFAssetObserver;
import com.panframe.android.lib.PFAssetStatus;
import com.panframe.android.lib.PFObjectFactory;

import fr.maxcom.http.LocalSingleHttpServer;

import java.io.File;
import java.io.IOException;
import java.security.Security;
import java.util.Date;
import java.util.List;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.activity.BasePlayerActivity;
import jp.elrovo.movieplayer.database.Movie;
import jp.elrovo.movieplayer.database.MovieKey;
import jp.elrovo.movieplayer.database.MovieRepository;

import org.spongycastle.jce.provider.BouncyCastleProvider;

import timber.log.Timber;

/**
 * 音楽再生用サービス
 */
public class PlayerService extends Service implements AudioManager.OnAudioFocusChangeListener, PFAssetObserver, Api.TokenCallbacks, Api.BitmapCallbacks, Api.ResponseErrorCallbacks, ReviewInfo.ReviewInfoCallback {

    static {
        // Inserting the provider at position 1 puts it ahead of every installed JCA provider, so
        // later lookups that name no provider resolve to it first. As a static initializer it runs
        // once, when the class is initialized.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    /**
     * Set by onAudioFocusChange and tryToGetAudioFocus. configAndStartMediaPlayer reads it to
     * pause (NoFocusNoDuck), to play at DUCK_VOLUME (NoFocusCanDuck) or to play at full volume
     * (Focused).
     */
    enum AudioFocus {
        NoFocusNoDuck,
        NoFocusCanDuck,
        Focused
    }

    /**
     * Broadcast as its toString() under BUNDLE_KEY_STATE. In this class only Stopped, Preparing,
     * Playing, Paused and Error are ever stored in mState. PlayStart, Completion, Warning,
     * IdxChanged and TypeChanged are only sent as broadcast values through sendPlayerState.
     */
    public enum State {
        Stopped,        // メディアプレイヤーが動いていない
        Preparing,      // メディアプレイヤーの準備中
        PlayStart,      // 再生スタート
        Playing,        // 再生中
        Paused,         // 一時停止中
        Completion,     // 再生終了
        Warning,        // メディアが存在しない・ネットワーク接続不良時など、初期化をしたりきったりするが音楽を再生されたままにする状態
        Error,          // ダウンロードファイル異常など再生不可能な状態
        IdxChanged,     // Idxが変更された
        TypeChanged     // 動画・VR等の種類が変更された
    }

    /**
     * Read by processNextRequest only for automatic advances: Track reloads the same index, List
     * wraps from the last entry to 0, and None stops at the end. A user next request always
     * advances and wraps, whatever the mode.
     */
    public enum RepeatMode {
        None,           // リピートなし
        Track,          // 1曲リピート
        List            // リストリピート
    }

    /**
     * The player's notification: startForeground shows it, showNotification posts each update to it,
     * stopForeground in relaxResources and hideRemoteController remove it.
     */
    final int NOTIFICATION_ID = 1;

    /**
     * Intent actions handled by onStartCommand. PREV, REW, PLAYPAUSE, FFWD and NEXT are also wired
     * to the notification buttons by createContentView.
     */
    public static final String ACTION_REQUEST_STATE = "ACTION_REQUEST_STATE";
    public static final String ACTION_PLAYPAUSE = "ACTION_PLAYPAUSE";
    public static final String ACTION_PLAY = "ACTION_PLAY";
    public static final String ACTION_PAUSE = "ACTION_PAUSE";
    public static final String ACTION_FFWD = "ACTION_FFWD";
    public static final String ACTION_REW = "ACTION_REW";
    public static final String ACTION_NEXT = "ACTION_NEXT";
    public static final String ACTION_PREV = "ACTION_PREV";
    public static final String ACTION_STOP = "ACTION_STOP";
    /**
     * ACTION_SEEK carries its target in milliseconds under BUNDLE_KEY_SEEK_POSITION and defaults
     * to 0 when that extra is absent.
     */
    public static final String ACTION_SEEK = "ACTION_SEEK";

    /**
     * Action of the status broadcast built in sendPlayerState, and also of the notification's
     * content intent built in showNotification.
     */
    public static final String ACTION_STATE_CHANGED = "ACTION_STATE_CHANGED";

    /**
     * playNew stores one of these in mMovieType from the movie's type, and setDataSource switches
     * on it to choose the MediaPlayer, the PFAsset or an error.
     */
    private static final int MOVIE_TYPE_NORMAL = 0;
    private static final int MOVIE_TYPE_PANORAMA = 1;
    private static final int MOVIE_TYPE_ETC = 2;

    /**
     * Extras of the ACTION_STATE_CHANGED broadcast, except BUNDLE_KEY_SEEK_POSITION, which is read
     * from an incoming ACTION_SEEK intent. The duration is in milliseconds and the current
     * position is in whole seconds.
     */
    public static final String BUNDLE_KEY_STATE = "STATE";
    public static final String BUNDLE_KEY_MOVIE_IDX = "MOVIE_IDX";
    public static final String BUNDLE_KEY_MOVIE_TYPE = "MOVIE_TYPE";
    public static final String BUNDLE_KEY_DURATION = "BUNDLE_KEY_DURATION";
    public static final String BUNDLE_KEY_CURRENT_POSITION = "CURRENT_POSITION";
    public static final String BUNDLE_KEY_MESSAGE = "BUNDLE_KEY_MESSAGE";
    public static final String BUNDLE_KEY_SEEK_POSITION = "BUNDLE_KEY_SEEK_POSITION";
    public static final String BUNDLE_KEY_DOWNLOADABLE = "BUNDLE_KEY_DOWNLOADABLE";

    /**
     * Applied to both MediaPlayer channels, or to the PFAsset, while focus is lost but ducking is
     * allowed. Full volume is 1.0.
     */
    public static final float DUCK_VOLUME = 0.1f;

    /**
     * Step for rewind and fast forward. seekFor turns it into 10000 ms before adding it to the
     * current position.
     */
    private static final int FORWARD_SEC = 10;

    // 再生回数加算までの待ち時間（ミリ秒）
    private static final int PLAY_COUNT_DELAY = 60 * 1000;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs the
     * service. startPlay posts the delayed play count here, and relaxResources and onDestroy clear
     * it.
     */
    Handler mPlayCountHandler = new Handler();

    /**
     * Returned from every onBind. Clients call getService() on it to use this same instance
     * directly, which works only for clients in the same process.
     */
    private final IBinder mBinder = new PlayerServiceLocalBinder();

    // メディアプレイヤー
    private MediaPlayer mMediaPlayer;

    // ウェーブ再生用
    private PFAsset mPfAsset;

    // AudioFocusの有無
    private AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;

    /**
     * Movie that playNew looked up for the current mMovieIdx. The notification title and the lock
     * screen metadata read it. It is null before the first lookup and after a lookup that finds
     * nothing.
     */
    private Movie mPlayingMovie;

    /**
     * Shared Api instance set in onCreate. playNew registers this service as its callback target
     * before requesting the thumbnail or a token, so the results arrive in the callback* methods
     * below.
     */
    private Api mApi;
    /**
     * Set by init and used by reviewOrPlay and by the delayed play count, so init must run before
     * playback first starts.
     */
    private ReviewInfo mReviewInfo;
    /**
     * Used only as the host passed to ReviewInfo.showDialog.
     */
    private Activity mActivity;
    /**
     * Playlist set by setPlaylist. While it is null, onStartCommand ignores every action and
     * playNew stops quietly.
     */
    private List<MovieKey> mMovieKeys;
    private StorageHelper storageHelper;
    /**
     * Guards the delayed play count so that one load is counted at most once. playNew and a
     * Completion broadcast clear it.
     */
    private boolean mPlayCounted;
    /**
     * True once startPlay has run for the current load. reviewOrPlay offers the review dialog only
     * while it is false, and playNew and a Completion broadcast clear it.
     */
    private boolean mStartPlayed;

    /**
     * Binder for clients in the same process. getService hands back the running service object
     * itself.
     */
    public class PlayerServiceLocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    /**
     * インスタンス化
     */
    public PlayerService() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        // Resolves the Api instance, StorageHelper, AudioManager and media button component once.
        // Playback paths depend on them; every load, for example, goes through requestFocus, which
        // uses mAudioManager.
        Timber.d("onCreate");
        super.onCreate();

        // Apiを初期化
        mApi = Api.getInstance(getApplicationContext());

        // playNew uses it to look for a downloaded copy of the movie. A non-null file switches
        // playback to the local decrypting server.
        storageHelper = new StorageHelper(getApplicationContext());

        // AudioManagerをインスタンス化
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // 音楽ボタンレシーバーコンポーネントを取得
        mMediaButtonReceiverComponent = new ComponentName(this, PlayerBroadcastReceiver.class);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Timber.i("onBind: " + intent);
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Timber.i("onRebind: " + intent);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again after
     * all clients have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Timber.i("onUnbind: " + intent);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Tear-down order: the pending play count is cancelled first and the state is set to
        // Stopped. Then the player and asset are released, focus is abandoned and the notification
        // is cancelled. Last, the local server is stopped and cancelAll(this) drops queued
        // requests tagged with this service.
        Timber.d("onDestroy");
        mPlayCountHandler.removeCallbacksAndMessages(null);

        mState = State.Stopped;
        relaxResources(true); // メディアプレイヤーなどの解放処理
        giveUpAudioFocus();
        hideRemoteController();
        // ダウンロード済みファイル用のローカルサーバーを止める
        if (mServer != null) {
            mServer.stop();
        }
        // イベントが残ってたら処理させない
        Api.getRequestQueue().cancelAll(this);    // 通信をキャンセル
    }

    /**
     * Must run before playback first reaches reviewOrPlay, since mReviewInfo is dereferenced
     * there.
     */
    public void init(BasePlayerActivity activity) {
        mActivity = activity;
        mReviewInfo = ReviewInfo.getInstance(activity);
    }
    /**
     * 音楽再生 or 音楽駅起動
     */
    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // The two early returns below skip startForeground. An action that arrives while in Error,
        // or before a playlist is set, therefore leaves foreground status unchanged.
        String action = startIntent.getAction();
        Timber.d("onStartCommand : " + action);
        // エラー発生中（通信・有効期限・メディア無し）の場合は何もしない
        if (mState == State.Error) {
            Timber.d("エラー発生中のため処理しません");
            return Service.START_NOT_STICKY;
        }
        // 再生リスト未設定（メディアキー・ヘッドホン抜去で起動された場合など）も何もしない
        if (mMovieKeys == null) {
            return Service.START_NOT_STICKY;
        }

        // Every action is handled before the service re-enters the foreground. Handlers that pause
        // or stop call relaxResources, which drops foreground status, and the startForeground call
        // afterwards restores it under NOTIFICATION_ID.
        if (ACTION_PLAYPAUSE.equals(action)) {
            processTogglePlaybackRequest();
        } else if (ACTION_PLAY.equals(action)) {
            processPlayRequest();
        } else if (ACTION_PAUSE.equals(action)) {
            processPauseRequest();
        } else if (ACTION_FFWD.equals(action)) {
            processFfwdRequest();
        } else if (ACTION_REW.equals(action)) {
            processRewRequest();
        } else if (ACTION_PREV.equals(action)) {
            processPrevRequest();
        } else if (ACTION_NEXT.equals(action)) {
            processNextRequest(true);
        } else if (ACTION_SEEK.equals(action)) {
            // A missing extra seeks to 0.
            processSeekRequest(startIntent.getIntExtra(BUNDLE_KEY_SEEK_POSITION, 0));
        } else if (ACTION_STOP.equals(action)) {
            processStopRequest();
        } else if (ACTION_REQUEST_STATE.equals(action)) {
            sendPlayerState();
        }

        // Notification表示
        startForeground(NOTIFICATION_ID, showNotification(new NotificationData(false)));

        // 終了時に再起動はしない
        return Service.START_NOT_STICKY;
    }

    /**
     * Play/Pause
     */
    private void processTogglePlaybackRequest() {
        // Any state other than Playing counts as a play request, including Preparing and Error,
        // which processPlayRequest then ignores.
        if (mState != State.Playing) {
            processPlayRequest();
        } else {
            processPauseRequest();
        }
    }

    /**
     * 再生
     */
    private void processPlayRequest() {

        Timber.d("processPlayRequest:" + mState);

        // Focus is requested before anything else. If the request is refused, mAudioFocus keeps
        // its old value; when that value is NoFocusNoDuck, configAndStartMediaPlayer pauses
        // instead of starting.
        tryToGetAudioFocus();

        // Stopped and Warning reload the current index from scratch, and Paused resumes the loaded
        // player. In Preparing, Playing and Error only the focus request has any effect.
        if (mState == State.Stopped || mState == State.Warning) {
            playNew(false);
        } else if (mState == State.Paused) {
            mState = State.Playing;
            configAndStartMediaPlayer();
        }
    }

    /**
     * 一時停止
     */
    public void processPauseRequest() {

        Timber.d("processPauseRequest:" + mState);

        // Stopped is accepted too, because processPrepared, in the prepare-only path, briefly
        // starts the player while mState is Stopped and relies on this method to park it as
        // Paused.
        if (mState == State.Playing || mState == State.Stopped) {
            mState = State.Paused;
            if(mMediaPlayer != null){
                mMediaPlayer.pause();
            } else if(mPfAsset != null) {
                // Pausing is skipped when the asset already reports PAUSED.
                if(mPfAsset.getStatus() != PFAssetStatus.PAUSED){
                    mPfAsset.pause();
                }
            }
            // relaxResources(false) cancels the pending play count and drops foreground status,
            // which also removes the notification. updateNotification then posts it again as an
            // ordinary notification the user can dismiss.
            relaxResources(false); // ※メディアそのものは解放しない

            updateNotification();
            // Stateを送信
            sendPlayerState();
        }
    }


    /**
     * リンク移動
     */
    public void processLinkRequest() {

        // Pauses through the normal path, then cancels the notification and, below Lollipop,
        // unregisters the remote control client. The loaded player stays in place.
        Timber.d("processLinkRequest:" + mState);

        processPauseRequest();
        hideRemoteController();
    }

    /**
     * 前へ
     */
    private void processPrevRequest() {

        // Wraps around: with three entries, index 0 becomes 2.
        --mMovieIdx;

        if(mMovieIdx < 0){
            mMovieIdx = mMovieKeys.size() - 1;
        }

        // Playing or Paused loads and starts the new entry. Stopped or Warning only prepares it,
        // and it ends Paused at its start. In Preparing or Error the index moves but nothing is
        // loaded.
        if (mState == State.Playing || mState == State.Paused) {

            tryToGetAudioFocus();
            playNew(false);
        } else if (mState == State.Stopped || mState == State.Warning) {
            playNew(true);
        }
    }

    /**
     * 次へ
     * @param isUserRequest
     */
    private void processNextRequest(boolean isUserRequest) {
        boolean success = false;

        // Worked cases with three entries at index 2: a user request goes to 3 and then wraps to
        // 0, and an automatic advance in List mode does the same. In None mode the index goes back
        // to 2 and success stays false. In Track mode an automatic advance leaves the index alone
        // and reloads the same entry.
        if (isUserRequest || mRepeatMode != RepeatMode.Track) {

            ++mMovieIdx;

            if (mMovieIdx < mMovieKeys.size()) {
                success = true;
            } else if (isUserRequest || mRepeatMode == RepeatMode.List) {
                success = true;
                mMovieIdx = 0;
            } else {
                mMovieIdx--;
            }
        } else {
            success = true;
        }

        if (success) {

            // A user request always starts playback, even from Stopped. The expiry and offline
            // skip paths in playNew rely on this, because playNew has just set mState to Stopped.
            // An automatic advance only prepares when the player was already Stopped or Warning.
            if (isUserRequest || mState == State.Playing || mState == State.Paused) {

                tryToGetAudioFocus();

                playNew(false);
            } else if (mState == State.Stopped || mState == State.Warning) {
                playNew(true);
            }
        } else if (mState == State.Playing || mState == State.Paused) {
            // At the end of the list with no repeat, the finished entry is rewound to 0 and
            // paused, ready to replay. The rewind is skipped while mIsSeekable is false.
            processSeekRequest(0);
            processPauseRequest();
        }
    }

    /**
     * 巻き戻し
     */
    private void processRewRequest() {

        // Acts only on a loaded player, since seekFor itself does not check mState.
        if (mState == State.Playing || mState == State.Paused) {
            seekFor(-FORWARD_SEC);
        }
    }

    /**
     * 早送り
     */
    private void processFfwdRequest() {

        if (mState == State.Playing || mState == State.Paused) {
            seekFor(FORWARD_SEC);
        }
    }

    /**
     * Seek処理
     * @param pos
     */
    private void processSeekRequest(int pos) {

        // Seeks are refused while infoListener has marked the stream as not seekable.
        if(!mIsSeekable){
            Timber.w("processSeekRequest 現在シークはできません");
            return;
        }

        // Clamps pos to the range 0 to mDuration in milliseconds. The MediaPlayer takes
        // milliseconds and the asset takes seconds as a float, so a request for 125000 with a
        // duration of 120000 becomes seekTo(120000) or setPLaybackTime(120.0f). The else branch
        // addresses the panorama asset.
        if (mState == State.Playing || mState == State.Paused) {
            if(mMediaPlayer != null){
                if (pos < 0) {
                    mMediaPlayer.seekTo(0);
                } else if (mDuration < pos) {
                    mMediaPlayer.seekTo(mDuration);
                } else {
                    mMediaPlayer.seekTo(pos);
                }
            } else {
                if (pos < 0) {
                    mPfAsset.setPLaybackTime(0);
                } else if (mDuration < pos) {
                    mPfAsset.setPLaybackTime(mDuration / 1000f);
                } else {
                    mPfAsset.setPLaybackTime(pos / 1000f);
                }
            }

            // The notification and the broadcast follow at once, so the chronometer base and the
            // activity's position match the new position.
            updateNotification();
            sendPlayerState();
        }
    }

    private void seekFor(int sec) {

        if(!mIsSeekable){
            Timber.w("seekFor 現在シークはできません");
            return;
        }

        // Example: at 5000 ms a rewind gives 5000 - 10000 = -5000, which clamps to 0. At 115000 of
        // 120000, fast forward gives 125000, which clamps to 120000.
        int msec = sec * 1000;

        if(mMediaPlayer != null) {
            int current = mMediaPlayer.getCurrentPosition() + msec;

            if (current < 0) {
                mMediaPlayer.seekTo(0);
            } else if (mDuration < current) {
                mMediaPlayer.seekTo(mDuration);
            } else {
                mMediaPlayer.seekTo(current);
            }
        } else {

            // PFアセットの現在位置取得
            int current = (int)(mPfAsset.getPlaybackTime() * 1000f) + msec;

            // The asset reports seconds, so its position is scaled to milliseconds and truncated
            // before the offset is added. 42.7 s plus 10 s gives 52700 ms, which is passed back as
            // 52.7f.
            if (current < 0) {
                mPfAsset.setPLaybackTime(0);
            } else if (mDuration < current) {
                mPfAsset.setPLaybackTime(mDuration / 1000f);
            } else {
                mPfAsset.setPLaybackTime(current / 1000f);
            }
        }

        updateNotification();
        sendPlayerState();
    }

    /**
     * Stop処理
     */
    private void processStopRequest() {
        processStopRequest(false);
    }

    /**
     * Stop処理
     */
    public void processStopRequest(boolean quietly) {
        // quietly forces the stop from any state; playNew and the error listener use it to tear
        // down whatever is loaded. Without it, only a playing or paused player is stopped.
        if (mState == State.Playing || mState == State.Paused || quietly) {
            mState = State.Stopped;
            // サービス終了
            relaxResources(true);
            giveUpAudioFocus();
            hideRemoteController();

            // Because mState is already Stopped, the broadcast carries no current position.
            sendPlayerState();
        }
    }

    // ------ 各種エラー処理

    /**
     * エラー処理（サービス系のエラー処理のみ、アラート表示はアクティビティ内部で行う）
     * @param msg
     * @param downloadable
     */
    public void processErrorRequest(String msg, boolean downloadable) {

        // エラーの場合のステータス
        mState = State.Error;
        // Releases everything and gives up focus. mState then stays Error until a direct call
        // resets it, such as setMovieIdx through playNew or processStopRequest(true), because
        // onStartCommand ignores every action while in Error. The error notification is posted
        // directly, since updateNotification skips the Error state.
        relaxResources(true);
        giveUpAudioFocus();

        // アクティビティに状態を送信
        sendPlayerState(State.Error, msg, downloadable);

        // ロック画面表示はするため
        showNotification(new NotificationData(true, msg));
    }

    /**
     * ディスプレイのセット
     * @param holder
     */
    public void setDisplay(SurfaceHolder holder) {
        // IllegalStateException from a player in the wrong state is logged and dropped, so a
        // surface attached at a bad moment is simply ignored.
        if(mMediaPlayer != null) {
            try {
                mMediaPlayer.setDisplay(holder);
            } catch(IllegalStateException e) {
                Timber.d("mMediaPlayer IllegalStateException");
            }
        }
    }

    /**
     * VR・NORMALの区分によって現在位置を返却
     * @return
     */
    public int getCurrentPosition() {
        // Normal movies read the MediaPlayer and other types read the asset, whose seconds are
        // converted to milliseconds. Warning and Error return the last cached value, and Stopped,
        // Preparing and any other state reset it to 0.
        switch (mState){
            case PlayStart:
            case Playing:
            case Paused:
            case Completion:
                if(mMovieType == MOVIE_TYPE_NORMAL){
                    mCurrentPosition = mMediaPlayer.getCurrentPosition();
                } else {
                    mCurrentPosition = (int) (mPfAsset.getPlaybackTime() * 1000f);
                };
                break;
            case Warning:
            case Error:
                // 何もしない
                break;
            default:
                mCurrentPosition = 0;
                break;
        }
        return mCurrentPosition;
    }

    /**
     * Returns the shared Point itself. processPrepared later overwrites it in place, and a
     * panorama load sets it to 0 by 0.
     */
    public Point getVideoSize(){
        return mVideoSize;
    }

    // ------ AudioManager関連

    private AudioManager mAudioManager;
    /**
     * Component of PlayerBroadcastReceiver. Below Lollipop, playNew registers it as the media
     * button receiver and targets it with the remote control client's pending intent.
     */
    private ComponentName mMediaButtonReceiverComponent;

    /**
     * リモートコントローラーを表示状態にする
     */
    public void showRemoteController() {

        // 未定義エラーなどのことを考え、APIレベルが低い場合は無視する
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            // 音楽ボタンのレシーバーを有効にする
            mAudioManager.registerRemoteControlClient(mRemoteControlClient);
        }

        // The notification is refreshed on every API level, while remote control client
        // registration happens only below Lollipop.
        updateNotification();
    }

    /**
     * リモートコントローラーを非表示状態にする
     */
    public void hideRemoteController() {
        // 未定義エラーなどのことを考え、APIレベルが低い場合は無視する
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // 音楽レシーバーを無効にする
            mAudioManager.unregisterRemoteControlClient(mRemoteControlClient);
        }

        // 通知を削除
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        // Cancelling the notification does not stop the player. Callers that also want playback
        // gone use relaxResources or processStopRequest.
        notificationManagerCompat.cancel(NOTIFICATION_ID);
    }

    //----- MEDIA PLAYER

    private RemoteControlClient mRemoteControlClient;
    /**
     * Set to true once setDataSource creates a MediaPlayer or a PFAsset, and never set back to
     * false in this class.
     */
    private boolean mIsPlayerReady = false;
    /**
     * Starts true, and onActivityResumed resets it to true. infoListener clears it.
     * processSeekRequest, seekFor and the notification's rewind and fast forward icons read it.
     */
    private boolean mIsSeekable = true;                 // シーク可否判断

    /**
     * Index into mMovieKeys of the current entry. Prev and next wrap it, and playNew uses it with
     * no bounds check.
     */
    private int mMovieIdx = 0;
    /**
     * One of the MOVIE_TYPE_* values. playNew chooses it, and every state broadcast carries it.
     */
    private int mMovieType;
    /**
     * Stores the list reference as given, without resetting mMovieIdx or reloading. A new list
     * takes effect at the next playNew.
     */
    public void setPlaylist(List<MovieKey> movieKeys) {
        this.mMovieKeys = movieKeys;
    }

    /**
     * Loads and plays position at once. It must be a valid index into the list from setPlaylist,
     * since playNew passes it to List.get.
     */
    public void setMovieIdx(int position) {
        this.mMovieIdx = position;
        playNew(false);
    }

    // 操作に影響のある変数
    private Boolean mIsOnlyPrepare;
    /**
     * Worked example with four entries, all expired, in the background and starting at index 1:
     * index 1 is recorded and the skips visit 2, 3 and 0. Back at 1 the comparison fails, so an
     * error is shown instead of looping. A successful prepare clears it.
     */
    private Integer mErrorSkipStartIdx = null;          // エラーにより飛ばし処理がネットワーク接続異常時に動いたとき判定用
    /**
     * Milliseconds. The MediaPlayer path sets it in processPrepared, the asset path when the asset
     * reports PLAYING.
     */
    private int mDuration = 0;
    /**
     * Cache for getCurrentPosition, so that Warning and Error can still report the last position.
     */
    private int mCurrentPosition = 0;
    /**
     * Last buffering percentage the MediaPlayer reported. infoListener compares it with 100.
     */
    private int mBufferingPercent = 0;
    private Point mVideoSize = new Point();

    /**
     * メディアプレイヤーの設定・再生開始
     */
    private void configAndStartMediaPlayer() {
        // Without focus and without ducking, the player is paused and reported and nothing is
        // started. Ducked focus lowers the volume to DUCK_VOLUME and full focus restores 1.0. Both
        // then go through reviewOrPlay, which also restarts the one-minute play count timer.
        if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
            // ボリュームが絞られていない場合は一時停止に移行する
            if(mMediaPlayer != null){
                mMediaPlayer.pause();
                mState = State.Paused;
                updateNotification();
                // Stateを送信
                sendPlayerState();
            } else if(mPfAsset != null) {
                mPfAsset.pause();
                mState = State.Paused;
                updateNotification();
                // Stateを送信
                sendPlayerState();
            }
            return;
        } else if (mAudioFocus == AudioFocus.NoFocusCanDuck) {
            // ボリュームを絞る
            if(mMediaPlayer != null){
                mMediaPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);  // we'll be relatively quiet
            } else if(mPfAsset != null) {
                mPfAsset.setVolume(DUCK_VOLUME);
            }
        } else {
            // 通常ボリューム
            if(mMediaPlayer != null){
                mMediaPlayer.setVolume(1.0f, 1.0f); // we can be loud
            } else if(mPfAsset != null) {
                mPfAsset.setVolume(1.0f);
            }
        }

        // 再生前レビュー判定
        reviewOrPlay();
    }

    /**
     * メディアプレイヤーに音楽ファイルをセットし、prepare()を呼ぶ
     */
    public void playNew(boolean isOnlyPrepare) {

        Timber.d("playNew isOnlyPrepare : " + isOnlyPrepare);

        // 再生前に音楽フォーカスを取る
        tryToGetAudioFocus();

        // Order matters: focus comes first, then the prepare-only flag that processPrepared reads.
        // Then come the Stopped state and relaxResources(false), which cancels any pending play
        // count and drops foreground status before the new entry is looked up.
        mIsOnlyPrepare = isOnlyPrepare;
        // 初期状態にする
        mState = State.Stopped;
        // 音楽は解放しない
        relaxResources(false);

        // A new load may be counted again.
        mPlayCounted = false;

        if (mMovieKeys == null) {
            Timber.e("動画キーリストがセットされていません");
            processStopRequest(true);
            return;
        }

        // mMovieIdx must be in range here. Next and prev keep it in range, but setMovieIdx does
        // not check it.
        mPlayingMovie = MovieRepository.getMovieInfo(this, mMovieKeys.get(mMovieIdx));

        // 再生するデータが無い
        if(mPlayingMovie == null){
            processErrorRequest("動画の再生に失敗しました。MY MOVIEの更新を行ってください。",
                    false);
            return;
        }

        // A non-null file means a downloaded copy exists. It changes both the date checks and the
        // URL source below.
        File movieFile = storageHelper.getExistsMovieFile(mPlayingMovie.getAccessKey(), mPlayingMovie.getTargetId());

        boolean isDownload = movieFile != null;

        // Pin code dates limit only streamed playback, while play dates limit every copy. Example:
        // a downloaded movie whose pin code period ended yesterday still plays, but a movie whose
        // play-to date has passed does not.
        if((!isDownload && mPlayingMovie.getPincodeFromDate() != null && mPlayingMovie.getPincodeFromDate().after(new Date()))
                || (!isDownload && mPlayingMovie.getPincodeToDate() != null && mPlayingMovie.getPincodeToDate().before(new Date()))
                || (mPlayingMovie.getPlayFromDate() != null && mPlayingMovie.getPlayFromDate().after(new Date()))
                || (mPlayingMovie.getPlayToDate() != null && mPlayingMovie.getPlayToDate().before(new Date()))) {

            // リストに二件以上ある,アクティビティが動いていない,スキップが開始位置ではない場合
            if(mMovieKeys.size() > 1 && mIsActivityPaused && (mErrorSkipStartIdx == null || !mErrorSkipStartIdx.equals(mMovieIdx))){
                // Skipping happens only when the list has more than one entry, the activity is in
                // the background, and the chain has not come back to its starting index. In the
                // foreground the user sees the error instead.
                Timber.d("有効期限切れのため次曲に飛ばします");

                // 初回かどうかの判定のために必要
                if(mErrorSkipStartIdx == null){
                    // The first failing index is remembered so that the chain of skips can notice
                    // when it has come back around. Later failures keep the original value.
                    mErrorSkipStartIdx = mMovieIdx;
                }

                // processNextRequest(true) starts the next entry even though mState is Stopped,
                // and calls playNew again.
                processNextRequest(true);
            } else {
                processErrorRequest("有効期限切れのためこの動画は再生できません",
                        false);
            }
            return;
        }

        Timber.d(": " + mPlayingMovie.getType());

        // A fresh load clears the start flag so that reviewOrPlay may offer the review again.
        // Preparing makes play requests do nothing until processPrepared runs.
        mStartPlayed = false;
        mState = State.Preparing;

        // サービスが再生中にアクティビティが再作成された場合に、前の曲のアートワークが表示されるのを回避
        sendPlayerState(State.IdxChanged);

        // 未定義エラーなどのことを考え、APIレベルが低い場合は無視する
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            // リモートコントローラ登録
            mAudioManager.registerMediaButtonEventReceiver(mMediaButtonReceiverComponent);

            // RemoteControlClient が未取得である場合に取得する
            if (mRemoteControlClient == null) {

                // The media button intent targets PlayerBroadcastReceiver explicitly. The client
                // is created and registered once and reused for later entries.
                Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setComponent(mMediaButtonReceiverComponent);

                PendingIntent pi = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
                // RemoteControlClient インスタンスを作成する
                mRemoteControlClient = new RemoteControlClient(pi);

                // 登録
                mAudioManager.registerRemoteControlClient(mRemoteControlClient);
            }

            // リモートコントローラーの状態を再生中に更新する
            mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);

            // ロック画面に対する操作の有効/無効を設定する
            int flags = RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                    | RemoteControlClient.FLAG_KEY_MEDIA_REWIND
                    | RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                    | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                    | RemoteControlClient.FLAG_KEY_MEDIA_FAST_FORWARD
                    | RemoteControlClient.FLAG_KEY_MEDIA_NEXT;
            // The duration is sent as 0 here. showNotification later writes mDuration into the
            // same metadata.
            mRemoteControlClient.setTransportControlFlags(flags);

            // 音楽の情報を設定し、ロック画面に表示する
            mRemoteControlClient
                    .editMetadata(true)
                    // アーティスト名
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST,
                            mPlayingMovie.getArtist())
                    // 音楽名
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE,
                            mPlayingMovie.getTitle())
                    // 曲の長さ
                    .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION,
                            0)
                    .apply();
        }


        // 画像取得
        mApi.setCallbacks(this);
        // The thumbnail arrives in callbackGetBitmapSuccess, which uses it only below Lollipop.
        mApi.requestImage(mPlayingMovie.getThumb());

        // 生成済みのMediaPlayerをリセットする
        if (mMediaPlayer != null) {
            // Resetting returns the existing player to the idle state, so setDataSource can be
            // called on it again, possibly much later when the token arrives.
            mMediaPlayer.reset();
        }

        int type = mPlayingMovie.getType();
        String accessKey = mPlayingMovie.getAccessKey();
        // When the access key equals "ar", the movie's own URL is played directly. Otherwise a
        // downloaded file or the token API supplies the URL.
        boolean isAR = accessKey.equals("ar");

        // Movie types 1, 2 and 7 play as normal video, and 9 and 10 as panorama. Any other value
        // is MOVIE_TYPE_ETC, which setDataSource reports as a play error.
        if(1 == type
                || 2 == type
                || 7 == type){
            mMovieType = MOVIE_TYPE_NORMAL;
        } else if (9 == type
                || 10 == type){
            mMovieType = MOVIE_TYPE_PANORAMA;
        } else {
            mMovieType = MOVIE_TYPE_ETC;
        }

        // Local variable that shadows the mUrl field. The field is assigned only in setDataSource.
        String mUrl = null;

        if(isAR){
            mUrl = mPlayingMovie.getUrl();
        } else if(movieFile != null) {

            // ダウンロード済みファイルは復号しながらローカルサーバー経由で再生する
            MyCipherFactory factory = new MyCipherFactory(mPlayingMovie.getCryptKey());

            // Only one local server is kept: the previous one is stopped before a new one takes
            // its place, and onDestroy stops the last one.
            if (mServer != null) {
                mServer.stop();
            }

            try {
                mServer = new LocalSingleHttpServer();
            } catch (SecurityException e) {
                e.printStackTrace();
                processErrorRequest(e.getMessage(),
                        true);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                processErrorRequest(getString(R.string.msg_error_movie_play),
                        true);
                return;
            }
            // The cipher factory built from the movie's crypt key is attached before start, so the
            // server decrypts the file while serving it. getURL then gives the local address for
            // that path.
            mServer.setCipherFactory(factory);
            mServer.start();

            mUrl = mServer.getURL(movieFile.getPath());
        }

        // With a URL the player is built now. Otherwise the URL comes later from the token API
        // through callbackTokenSuccess.
        if(mUrl != null){
            setDataSource(mUrl);
        } else {

            // URLがない場はTOKEN APIを叩く
            //TOKENに即接続できない場合は飛ばす
            if(mIsActivityPaused
                    && mMovieKeys.size() > 1
                    && (!ConnectNetwork.isNetworkConnected(getApplicationContext()))
                    && (mErrorSkipStartIdx == null || !mErrorSkipStartIdx.equals(mMovieIdx))){

                // The offline skip uses the same background, list size and start index conditions
                // as the expiry skip, plus a failed connectivity check. In the foreground or when
                // online, the token request is made and its result arrives through the token
                // callbacks below.
                Timber.d("ネットワークに接続していないため次曲に飛ばします");
                // 初回かどうかの判定のために必要
                if(mErrorSkipStartIdx == null){
                    mErrorSkipStartIdx = mMovieIdx;
                }

                processNextRequest(true);
            } else {
                mApi.setCallbacks(this);
                mApi.token(mPlayingMovie.getTargetId(), false);
            }
        }
    }

    /**
     * TokenApiで一端URLを取得し、通信を改めて行う
     */
    private void setDataSource(String url) {

        // Called directly by playNew and by callbackTokenSuccess. While the activity is paused
        // every type goes to the MediaPlayer, and onActivityResumed reloads a panorama entry in
        // the asset when the activity returns.
        Timber.d("setDataSource :" + url);

        // URLがあるかどうかのチェック用
        mUrl = url;

        // アクティビティが動いていない間は種類によらずメディアプレイヤーで再生する
        switch (mIsActivityPaused ? MOVIE_TYPE_NORMAL : mMovieType){
            case MOVIE_TYPE_NORMAL:

                try {

                    // ウェーブリソースがあれば破棄する
                    if(mPfAsset != null){
                        // The asset is stopped and released first, so only the MediaPlayer
                        // remains.
                        mPfAsset.stop();
                        mPfAsset.release();
                        mPfAsset = null;
                    }

                    // The MediaPlayer is built once and reused: later entries only reset it and
                    // set a new data source. TypeChanged is broadcast only when the player is
                    // newly created.
                    if (mMediaPlayer == null) {
                        mMediaPlayer = new MediaPlayer();
                        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        // A partial wake lock keeps the CPU running during playback while the
                        // screen is off.
                        mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                        // リスナをセット ※setDataSourceは再生成時に毎回行う
                        mMediaPlayer.setLooping(false);

                        mMediaPlayer.setScreenOnWhilePlaying(false);
                        // イベントリスナを登録
                        mMediaPlayer.setOnInfoListener(infoListener);
                        mMediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
                        mMediaPlayer.setOnCompletionListener(completeListener);
                        mMediaPlayer.setOnErrorListener(mediaPlayerOnErrorListener);

                        sendPlayerState(State.TypeChanged);
                        mIsPlayerReady = true;
                    }

                    // 再生・準備
                    mMediaPlayer.setDataSource(mUrl);

                    // The prepared listener is set on every load. prepareAsync returns at once,
                    // and processPrepared runs when the source is ready.
                    mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            processPrepared();
                        }
                    });
                    mMediaPlayer.prepareAsync();

                } catch (IOException e) {
                    // Both failure paths report the generic play error with downloadable set to
                    // true.
                    processErrorRequest(getString(R.string.msg_error_movie_play),
                            true);
                } catch (Exception e) {
                    processErrorRequest(getString(R.string.msg_error_movie_play),
                            true);
                }

                break;
            case MOVIE_TYPE_PANORAMA:

                // Switching to panorama fully releases the MediaPlayer rather than resetting it,
                // so a later normal movie builds a new one.
                if(mMediaPlayer != null){
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }

                if(mPfAsset != null){

                    // Only a playing or paused asset is stopped before release.
                    PFAssetStatus status = mPfAsset.getStatus();

                    switch (status){
                        case PLAYING:
                        case PAUSED:
                            mPfAsset.stop();
                            break;
                    }
                    // A loading or loaded asset is released too, so its reports never reach the new
                    // one.
                    mPfAsset.release();
                }

                // The service is the asset's observer, so loading continues in onStatusMessage,
                // where LOADED calls processPrepared.
                mPfAsset = PFObjectFactory.assetFromUri(this, Uri.parse(mUrl), this);

                sendPlayerState(State.TypeChanged);
                mIsPlayerReady = true;
                break;
            default:
                // 再生できない種類
                processErrorRequest(getString(R.string.msg_error_movie_play), true);
                break;
        }
    }

    /**
     * Decrypting local server for downloaded movies. playNew replaces it for each load and
     * onDestroy stops it.
     */
    private LocalSingleHttpServer mServer;

    // 再生中のURL
    private String mUrl = null;

    // 現在停止位置
    private int mResumePositionMilliSec = 0;

    /**
     * Warning and Error notifications are left as they are, so routine refreshes do not overwrite
     * an error message.
     */
    private void updateNotification(){
        if (mState != State.Warning && mState != State.Error) {
            showNotification(new NotificationData(false));
        }
    }

    /**
     * アクティビティに状態を送る
     */
    private void sendPlayerState() {
        sendPlayerState(mState);
    }

    /**
     * Ordinary state reports carry no message and downloadable set to true.
     */
    private void sendPlayerState(State state) {
        sendPlayerState(state, null, true);
    }

    private void sendPlayerState(State state, String errMsg, boolean downloadable) {
        Intent bi = new Intent(ACTION_STATE_CHANGED);
        bi.putExtra(BUNDLE_KEY_STATE, state.toString());
        bi.putExtra(BUNDLE_KEY_MOVIE_TYPE, mMovieType);
        bi.putExtra(BUNDLE_KEY_MOVIE_IDX, mMovieIdx);
        bi.putExtra(BUNDLE_KEY_DURATION, mDuration);
        bi.putExtra(BUNDLE_KEY_MESSAGE, errMsg);
        bi.putExtra(BUNDLE_KEY_DOWNLOADABLE, downloadable);

        // The position is attached only while mState is Playing, whatever state is being reported,
        // and only in whole seconds. 83500 ms from the MediaPlayer becomes 83, and 83.9 s from the
        // asset also becomes 83.
        if(mState == State.Playing){
            if(mMediaPlayer != null){
                bi.putExtra(BUNDLE_KEY_CURRENT_POSITION, mMediaPlayer.getCurrentPosition() / 1000);
            } else if(mPfAsset != null){
                bi.putExtra(BUNDLE_KEY_CURRENT_POSITION, (int) mPfAsset.getPlaybackTime());
            }
        }

        // Reporting Completion clears both play flags, so the next start can again show the review
        // and be counted.
        if(state == State.Completion){
            //再生カウント対象フラグをfalse
            mStartPlayed = false;
            mPlayCounted = false;
        }
        sendBroadcast(bi);
    }

    /**
     * リソースの解放
     *
     * @param releaseMediaPlayer メディアプレイヤー等も解放する場合はtrue
     */
    private void relaxResources(boolean releaseMediaPlayer) {
        // Every caller, whether pausing, stopping or loading a new entry, cancels the pending play
        // count and drops foreground status. stopForeground(true) also removes the notification,
        // which callers post again when needed.
        mPlayCountHandler.removeCallbacksAndMessages(null);
        stopForeground(true);

        // The MediaPlayer is reset, then released. A playing or paused PFAsset is stopped and
        // released. An asset in any other status, such as still loading, is only muted; when it
        // later reports, onStatusMessage finds mPfAsset null and stops and releases it.
        if (releaseMediaPlayer) {
            if (mMediaPlayer != null) {
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }

            if (mPfAsset != null) {
                try {
                    PFAssetStatus status = mPfAsset.getStatus();
                    switch (status) {
                        case PLAYING:
                        case PAUSED:
                            mPfAsset.stop();
                            mPfAsset.release();
                            break;
                        default:
                            mPfAsset.setVolume(0f);
                            break;
                    }
                } catch (Exception e) {
                    Timber.e("mPfAsset stop failed");
                }
                // The reference is dropped even if stopping threw.
                mPfAsset = null;
            }
        }
    }

    //--- AUDIO FOCUS

    /**
     * 音楽の再生・停止状態
     */
    private State mState = State.Stopped;

    /**
     * 1曲リピート
     * リストリピートは呼び出し側で対応
     */
    private RepeatMode mRepeatMode = RepeatMode.None;

    /**
     * Takes effect at the next automatic advance.
     */
    public void setRepeatMode(RepeatMode repeatMode) {
        this.mRepeatMode = repeatMode;
    }

    /**
     * 再生前に音楽フォーカスの確認を行う
     * 音楽がすでにフォーカスされている場合は何もしない
     */
    private void tryToGetAudioFocus() {
        // Only a granted request changes the value. A refused one leaves the previous level in
        // place, and if that level is NoFocusNoDuck, configAndStartMediaPlayer pauses.
        if (mAudioFocus != AudioFocus.Focused) {
            if (requestFocus()) {
                mAudioFocus = AudioFocus.Focused;
            }
        }
    }

    /**
     * 音楽フォーカスを放棄する
     */
    private void giveUpAudioFocus() {
        // If abandoning is not granted, the value stays Focused.
        if (mAudioFocus == AudioFocus.Focused) {
            if (abandonFocus()) {
                mAudioFocus = AudioFocus.NoFocusNoDuck;
            }
        }
    }

    /**
     * 音楽フォーカスをリクエストする
     *
     * @return 許可が得られたらtrue、得られてなかったらfalseを返す
     */
    private boolean requestFocus() {
        // Requests lasting focus on the music stream with this service as listener, the same
        // stream type the MediaPlayer is given in setDataSource.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * 音楽フォーカスの放棄依頼を出す
     *
     * @return 許可が得られたらtrue、得られてなかったらfalseを返す
     */
    private boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager
                .abandonAudioFocus(this);
    }

    /**
     * 音楽フォーカスが切り替わった場合の処理
     *
     * @param focusChange 変化後の状態
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Transient and lasting loss are handled the same way, pausing the player. Ducked loss
        // lowers the volume. Other values are ignored.
        switch (focusChange) {
            // フォーカス獲得時処理
            case AudioManager.AUDIOFOCUS_GAIN:
                onGainedAudioFocus();
                break;
            // フォーカス喪失時処理
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                onLostAudioFocus(false);
                break;
            // フォーカス喪失時処理(音量を抑えて継続できる場合)
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                onLostAudioFocus(true);
                break;
            default:
        }
    }

    /**
     * 音楽フォーカスが得られた場合の処理
     */
    private void onGainedAudioFocus() {
        Timber.d("gained audio focus.");
        mAudioFocus = AudioFocus.Focused;

        // Only a Playing state is reconfigured, which restores full volume and goes through
        // reviewOrPlay. A paused player stays paused.
        if (mState == State.Playing) {
            configAndStartMediaPlayer();
        }
    }

    /**
     * 音楽フォーカスを失った場合の処理
     *
     * @param canDuck 音量を抑えて継続の場合はtrue、停止の場合はfalse
     */
    private void onLostAudioFocus(boolean canDuck) {
        Timber.d("lost audio focus." + (canDuck ? "can duck" : "no duck"));
        // The new focus level is recorded every time, but only a MediaPlayer that is actually
        // playing is reconfigured now. Otherwise the level takes effect at the next
        // configAndStartMediaPlayer call.
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

        // メディアプレイヤーが動いていたらconfigする
        if (mMediaPlayer != null) {
            if(mMediaPlayer.isPlaying()){
                configAndStartMediaPlayer();
            }
        }
    }

    //--- リソース・イベント系

    //----------------- PF系 callback

    @Override
    public void onStatusMessage(PFAsset asset, PFAssetStatus status) {

        // 破棄済みの場合は通知元のアセットを解放する
        if(mPfAsset == null){
            // A report from an asset that relaxResources has already dropped is answered by
            // stopping and releasing that asset.
            asset.stop();
            asset.release();
            return;
        }

        // LOADED is the asset's counterpart of onPrepared. PLAYING is where the asset path learns
        // its duration and sends PlayStart, which the MediaPlayer path does in startPlay. COMPLETE
        // mirrors completeListener without its Playing check. Other statuses are ignored.
        switch (status) {
            case LOADED:
                Timber.d("PFAsset Loaded");
                processPrepared();
                break;
            case PLAYING:
                Timber.d("PFAsset PLAYING");

                // Seconds to milliseconds, truncated: 95.4 s becomes 95400.
                mDuration = (int)(mPfAsset.getDuration() * 1000f);

                updateNotification();
                // Stateを送信
                sendPlayerState(State.PlayStart);
                break;
            case COMPLETE:
                Timber.d("PFAsset COMPLETE");
                sendPlayerState(State.Completion);
                processNextRequest(false);
                break;
        }
    }

    /**
     * prepare後の処理
     */
    private void processPrepared() {

        // 再生モード別処理
        if(mIsOnlyPrepare){
            // Prepare-only loads end Stopped here and then Paused below.
            mState = State.Stopped;
        } else {
            mState = State.Playing;
        }

        // サイズをセット
        if(mMediaPlayer != null){
            mVideoSize.set(mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
            mDuration = mMediaPlayer.getDuration();
            // The saved resume position, 0 unless saveResumePosition or onActivityResumed stored
            // one, is applied once and then cleared, so the next load starts from the beginning.
            mMediaPlayer.seekTo(mResumePositionMilliSec);
        } else if(mPfAsset != null) {
            // 360度はサイズを0にする
            mVideoSize.set(0, 0);
            // Milliseconds to the asset's seconds: 30500 becomes 30.5f.
            mPfAsset.setPLaybackTime(mResumePositionMilliSec / 1000f);
        }
        // 停止位置を0に戻す
        mResumePositionMilliSec = 0;

        updateNotification();
        // Stateを送信
        sendPlayerState();

        // Normal loads go through the focus check and the review. Prepare-only loads start the
        // player and pause it at once through processPauseRequest, which accepts Stopped, so the
        // player ends Paused and a later play request resumes it without reloading. mStartPlayed
        // stays false, so that resume may still offer the review.
        if(!mIsOnlyPrepare){
            configAndStartMediaPlayer();
        } else {
            if (mMediaPlayer != null) {
                mMediaPlayer.start();
            } else if (mPfAsset != null) {
                mPfAsset.play();
            }
            processPauseRequest();
        }

        // エラーによるスキップ開始ポジション初期化
        mErrorSkipStartIdx = null;
    }

    // ---------- Callback

    @Override
    public void callbackTokenSuccess(String url, String cryptKey) {
        // The token URL continues the load that playNew started, using the mMovieType chosen
        // there.
        setDataSource(url);
    }

    @Override
    public void callbackGetBitmapSuccess(Bitmap bitmap) {

        Timber.d("callbackGetBitmapSuccess");

        // 未定義エラーなどのことを考え、APIレベルが低い場合は無視する
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            // Below Lollipop, playNew creates the remote control client before it requests the
            // image, so the client exists when the bitmap arrives.
            mRemoteControlClient.editMetadata(false)
                    //アルバムアート
                    .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap)
                    .apply();
        }
    }

    @Override
    public void callbackResponseError(String apiKey, int error_type, int statusCode) {
        Timber.e("callbackResponseError apiKey : " + apiKey + " type : " + error_type + " status : " + statusCode);
        // Any response error delivered here ends in the Error state, with downloadable set to
        // true.
        processErrorRequest(getString(R.string.msg_error_movie_play),
                true);
    }

    @Override
    public void callbackTokenError(String message) {
        Timber.e("callbackTokenError");
        // The server's message is shown unless StringUtil.strCheckNull flags it, in which case the
        // generic play error text is used.
        processErrorRequest(StringUtil.strCheckNull(message) ? getString(R.string.msg_error_movie_play) : message,
                true);
    }

    //------ listener系

    /**
     * リピートモードを見て、次曲に飛ばすかを判断し、必要であれば飛ばす
     */
    private MediaPlayer.OnCompletionListener completeListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {

            Timber.d("MediaPlayer onCompletion");

            // 再生中の場合
            if (mState == State.Playing) {
                // Completion is acted on only while Playing. It is broadcast before
                // processNextRequest(false), so the activity sees it before the next IdxChanged.
                sendPlayerState(State.Completion);
                processNextRequest(false);
            }
        }
    };

    private MediaPlayer.OnErrorListener mediaPlayerOnErrorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

            Timber.d("MediaPlayer OnError what : " + what + " extra : " + extra);

            // 既にエラー状態の場合は何もしない
            if(mState == State.Warning || mState == State.Error){
                // Errors after a Warning or Error report are absorbed; returning true tells the
                // MediaPlayer they were handled.
                return true;
            }

            String msg = getString(R.string.msg_error_movie_play);

            // -38のエラーは処理しない
            if(what == -38){
                // Returning false leaves the error unhandled, so the MediaPlayer goes on to call
                // completeListener, which acts only while Playing.
                return false;
            }

            // 再生中の場合
            if(mState == State.Playing){
                // A failure during playback gets a different message from one during loading.
                msg = getString(R.string.msg_error_movie_playing);
            }

            switch(extra){
                // ネットワーク異常の場合
                case MediaPlayer.MEDIA_ERROR_IO:

                    // On an I/O error the position is saved before the quiet stop releases the
                    // player, so processPrepared resumes there on the next load. The Warning
                    // broadcast carries the network message.
                    saveResumePosition();

                    processStopRequest(true);

                    sendPlayerState(State.Warning, getString(R.string.msg_error_api_network), true);
                    return true;
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    // Malformed media is also reported as a Warning rather than an Error, and
                    // mState ends Stopped, so onStartCommand keeps accepting actions.
                    processStopRequest(true);
                    sendPlayerState(State.Warning, msg, true);
                    return true;
            }

            // Every other error switches to the Error state.
            processErrorRequest(msg, true);
            return true;
        }
    };


    /**
     * バッファリング状態によるシーク可否の更新
     */
    private MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mediaPlayer, int What, int extra) {

            Timber.d("MediaPlayer onInfo what:" + What);

            // BUFFERING_START turns seeking back on, BUFFERING_END turns it off only in the
            // background while the buffer is below 100 percent, and NOT_SEEKABLE turns it off.
            // Each change refreshes the notification icons, and returning false leaves the info
            // unhandled.
            switch (What) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    mIsSeekable = true;
                    updateNotification();
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    if(mIsActivityPaused && mBufferingPercent < 100){
                        mIsSeekable = false;
                    }
                    updateNotification();
                    break;
                case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                    // MediaStreamingでシークできない場合801が返ってくる
                    mIsSeekable = false;
                    updateNotification();
                    break;
            }

            return false;
        }
    };

    /**
     * バッファリング進捗セット
     */
    private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
            // Percentage of the stream buffered, from 0 to 100, read by infoListener.
            mBufferingPercent = percent;
        }
    };

    /**
     * 通知
     */
    private Notification showNotification(NotificationData notificationData) {

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Creating the channel on every call changes nothing once a channel with the same id and
        // values exists.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // Channel 登録
            notificationManager.createNotificationChannel(getChannel());
        }

        Notification.Builder builder;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, getString(R.string.playerServiceChannelId));
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.drawable.btn_play);

        // APIレベルで対応を別ける
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // to BigContentView and contentView
            builder.setContent(createContentView(notificationData));
        } else {
            // to BigContentView
            builder.setCustomBigContentView(createContentView(notificationData));
        }

        // 未定義エラーなどのことを考え、APIレベルが低い場合は無視する
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Below Lollipop the lock screen client gets the play state and metadata, including
            // the current mDuration in milliseconds.
            mRemoteControlClient.setPlaybackState(notificationData.isPlaying() ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);

            mRemoteControlClient
                    .editMetadata(false)
                    // アーティスト名
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST,
                            mPlayingMovie.getArtist())
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE,
                            mPlayingMovie.getTitle())
                    // 曲の長さ
                    .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION,
                            mDuration)
                    .apply();
        }

        // 通知のタップ用intent
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Tapping the notification body sends ACTION_STATE_CHANGED to a service with the fixed
            // request code 9999 and FLAG_UPDATE_CURRENT, through getForegroundService from Android
            // O on.
            PendingIntent pendingIntent = PendingIntent.getService(this, 9999,
                    new Intent(ACTION_STATE_CHANGED), PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
        } else {
            builder.setContentIntent(PendingIntent.getForegroundService(this, 9999,
                    new Intent(ACTION_STATE_CHANGED), PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // 表示
        Notification notification = builder.build();
        // The notification is posted here and also returned, so onStartCommand can hand the same
        // object to startForeground under the same id.
        notificationManager.notify(NOTIFICATION_ID, notification);
        return notification;
    }

    /**
     * 表示内容を作成し、返す
     *
     * @param notificationData
     * @return
     */
    private RemoteViews createContentView(NotificationData notificationData) {

        // Built fresh on each update from NotificationData, which reads mState, mIsSeekable and
        // the player position at that moment.
        RemoteViews remoteView = new RemoteViews(AppInfo.getContext().getPackageName(), R.layout.notification_remote_controller);
        addOnClickPendingIntent(remoteView, ACTION_PREV, R.id.prev);
        addOnClickPendingIntent(remoteView, ACTION_REW, R.id.rew);
        addOnClickPendingIntent(remoteView, ACTION_PLAYPAUSE, R.id.pause);
        addOnClickPendingIntent(remoteView, ACTION_FFWD, R.id.ffwd);
        addOnClickPendingIntent(remoteView, ACTION_NEXT, R.id.next);

        // 画面の表示を合わせる
        remoteView.setImageViewResource(R.id.pause, notificationData.getPlayRes());
        remoteView.setImageViewResource(R.id.rew, notificationData.getRewindButton());
        remoteView.setImageViewResource(R.id.ffwd, notificationData.getFastForwardButton());
        remoteView.setImageViewResource(R.id.prev, notificationData.getPreviousButton());
        remoteView.setImageViewResource(R.id.next, notificationData.getNextButton());
        // タイトル
        remoteView.setTextViewText(R.id.title, notificationData.getTitle());
        // 経過時間
        remoteView.setChronometer(R.id.chronometer, notificationData.getPlayingTime(), null, notificationData.isPlaying());
        return remoteView;
    }

    private void addOnClickPendingIntent(RemoteViews remoteView, String action, int resId) {
        // PendingIntentが被らないためにリクエストコードにはViewIDを使う
        Intent it = new Intent(action);
        // Limits resolution of the implicit action to components of this app.
        it.setPackage(AppInfo.getContext().getPackageName());
        remoteView.setOnClickPendingIntent(resId, PendingIntent.getService(this, resId, it, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * 通知Channel
     */
    private NotificationChannel getChannel() {

        // 通知ステータスバーのChannel
        return new NotificationChannel(getString(R.string.playerServiceChannelId), getString(R.string.playerServiceChannelName), NotificationManager.IMPORTANCE_LOW);
    }

    public boolean isPlayerReady() {
        return mIsPlayerReady;
    }

    /**
     * 通知表示用のデータ
     */
    private class NotificationData {

        /**
         * isError makes every getter show the disabled or error variant, whatever the player is
         * doing. errorMsg is the title shown then, and it is empty for ordinary updates.
         */
        private final boolean isError;
        private final String errorMsg;

        private NotificationData(boolean isError) {
            this(isError, "");
        }

        private NotificationData(boolean isError, String errorMsg) {
            this.isError = isError;
            this.errorMsg = errorMsg;
        }

        private int getPlayRes() {
            if (isError) {
                // エラー発生中
                return R.drawable.ic_media_play_disabled;
            } else {
                // The pause icon shows only while Playing; every other state offers play.
                boolean isPlaying = mState == State.Playing;
                return isPlaying ? R.drawable.ic_media_pause : R.drawable.ic_media_play;
            }
        }

        private int getRewindButton() {
            if (isError) {
                return R.drawable.ic_media_rew_disabled;
            }

            return mIsSeekable ? R.drawable.ic_media_rew : R.drawable.ic_media_rew_disabled;
        }

        private int getFastForwardButton() {
            if (isError) {
                // エラー発生中
                return R.drawable.ic_media_ff_disabled;
            }

            return mIsSeekable ? R.drawable.ic_media_ff : R.drawable.ic_media_ff_disabled;
        }


        private int getPreviousButton() {
            if (isError) {
                // エラー発生中
                return R.drawable.ic_media_previous_disabled;
            } else {
                return R.drawable.ic_media_previous;
            }
        }

        private int getNextButton() {
            if (isError) {
                // エラー発生中
                return R.drawable.ic_media_next_disabled;
            } else  {
                return R.drawable.ic_media_next;
            }
        }

        private String getTitle() {

            String title;

            // Normally shows the title and artist joined as "title / artist". With no movie loaded
            // it shows errorMsg, which is empty outside errors.
            if (isError || mPlayingMovie == null) {
                // エラー発生中・動画未ロード
                title = errorMsg;
            } else {
                title = String.format("%s / %s", mPlayingMovie.getTitle(), mPlayingMovie.getArtist());
            }
            return title;
        }

        private boolean isPlaying() {
            return mState == State.Playing && !isError;
        }

        private long getPlayingTime() {

            long playingTime;

            // Returns the chronometer base, which is now minus the position, so the chronometer
            // shows the position and counts on from it. Example: elapsedRealtime 500000 and
            // position 30000 give base 470000, shown as 0:30. Only a Stopped error forces the
            // position to 0.
            if (mState == State.Stopped && isError) {
                // 停止中の場合
                playingTime = 0;
            } else {
                if(mMediaPlayer != null){
                    playingTime = mMediaPlayer.getCurrentPosition();
                } else {
                    if(mPfAsset == null){
                        playingTime = 0;
                    } else {
                        playingTime = (int)(mPfAsset.getPlaybackTime() * 1000);
                    }
                }
            }

            return SystemClock.elapsedRealtime() - playingTime;
        }
    }

    //----- アクティビティ表示状況

    private boolean mIsActivityPaused = false;

    /**
     * While the activity is paused, setDataSource uses the MediaPlayer for every type, playNew may
     * skip failing entries, BUFFERING_END may turn seeking off, and reviewOrPlay never shows the
     * dialog.
     */
    public void onActivityPaused(){
        mIsActivityPaused = true;
    }

    public void onActivityResumed(boolean isResumeOff) {

        mIsActivityPaused = false;
        // mIsSeekable = mBufferingPercentの状態なので再度ここで設定
        mIsSeekable = true;

        // isResumeOff or an Error state stops here, after the flags are reset, and leaves the
        // player untouched.
        if(isResumeOff || mState == State.Error){
            return;
        }

        // Any state except Stopped brings back the notification and, below Lollipop, the remote
        // control client.
        if(mState != State.Stopped) {
            showRemoteController();
        }

        // パノラマをメディアプレイヤーで再生していた場合は現在位置から再生し直す
        if (mMovieType == MOVIE_TYPE_PANORAMA) {

            // A panorama entry with a live MediaPlayer was loaded in the background. Its position
            // is saved and the entry reloaded, and since the activity is no longer paused,
            // setDataSource now builds a PFAsset, which processPrepared seeks to the saved
            // position.
            if(mMediaPlayer != null){
                mResumePositionMilliSec = mMediaPlayer.getCurrentPosition();
                playNew(false);
            }
        }
    }

    /**
     * MediaPlayerを取得
     * @return
     */
    public MediaPlayer getMediaPlayer() {
        // setDataSource keeps at most one of the MediaPlayer and the PFAsset non-null, so callers
        // can tell the active player by which getter returns non-null. Both are null after a full
        // release.
        return mMediaPlayer;
    }

    public PFAsset getPfAsset() {
        return mPfAsset;
    }

    /**
     * Does nothing, so a movie paused for the review dialog stays paused until another play
     * request arrives.
     */
    @Override
    public void onReviewDialogClose() {
    }

    /**
     * 停止位置を保存する
     */
    public void saveResumePosition(){
        // 現在の時間軸を停止位置に指定
        if (mMediaPlayer != null) {
            // Milliseconds. processPrepared applies it to the next load and then clears it.
            mResumePositionMilliSec = mMediaPlayer.getCurrentPosition();
        } else if(mPfAsset != null){
            mResumePositionMilliSec = (int)(mPfAsset.getPlaybackTime() * 1000);
        }

        Timber.d("saveResumePosition : " + mResumePositionMilliSec);
    }

    /**
     * 状態取得
     *
     * @return
     */
    public State getStatus(){
        return this.mState;
    }


    /**
     * 再生前レビュー実施
     */
    private void reviewOrPlay() {
        // ReviewInfo is asked on every call, but the dialog is shown only for the first start of a
        // load, with the activity in the foreground and a non-null review type. The player is
        // started and then paused: startPlay sets mStartPlayed so later resumes skip the review,
        // and the pause's relaxResources cancels the play count timer that startPlay just posted.
        ReviewInfo.ReviewType reviewType = mReviewInfo.isPlayReviewTiming();
        if (!mStartPlayed && !mIsActivityPaused && reviewType != null) {
            startPlay();
            // レビュー中に再生している場合があるため、停止
            processPauseRequest();
            mReviewInfo.showDialog(reviewType, mActivity, this);
        } else {
            startPlay();
        }
    }

    /**
     * プレイヤーの再生開始
     */
    private void startPlay() {
        // The asset path gets its notification update and PlayStart broadcast later, from
        // onStatusMessage when the asset reports PLAYING.
        mStartPlayed = true;
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
            updateNotification();
            sendPlayerState(State.PlayStart);
        } else if (mPfAsset != null) {
            mPfAsset.play();
        }

        //プレイカウントを１分後に加算する
        mPlayCountHandler.removeCallbacksAndMessages(null);
        // Any pause, stop or new load cancels this through relaxResources, and a resume posts a
        // fresh full minute. Paused at 45 seconds and resumed, the count needs another 60 seconds
        // of unbroken play. mPlayCounted keeps it to one increment per load.
        mPlayCountHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPlayCounted == false) {
                    mPlayCounted = true;
                    mReviewInfo.incrementPlayCount();
                }
            }
        }, PLAY_COUNT_DELAY);
    }
}
