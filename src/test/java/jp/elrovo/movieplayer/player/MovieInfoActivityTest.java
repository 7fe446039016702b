/*
 * Exercises the movie screen together with the bound PlayerService and the media-button receiver.
 * Before every test, setUp registers a 20,000 ms MediaInfo for STREAM and binds a fresh service
 * into the shared field. A test then opens or plays a movie through the helpers and drives the
 * service with broadcasts, clicks and looper time. Service commands the app starts are recorded
 * rather than run, so each helper that can start one ends with runServiceCommands before the test
 * reads the service's state. Dialogs, started activities, stopped services and the notification
 * are then checked on Robolectric's shadows.
 */
package jp.elrovo.movieplayer.player;

import static android.os.Looper.getMainLooper;
import static jp.elrovo.movieplayer.TestSupport.USER_ACCESS;
import static jp.elrovo.movieplayer.TestSupport.clickOk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.panframe.android.lib.PFAsset;
import com.panframe.android.lib.PFAssetStatus;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.TestSupport;
import jp.elrovo.movieplayer.activity.BrowserActivity;
import jp.elrovo.movieplayer.activity.HomeActivity;
import jp.elrovo.movieplayer.activity.MovieInfoActivity;
import jp.elrovo.movieplayer.activity.StreamPlayerActivity;
import jp.elrovo.movieplayer.activity.VideoActivity;
import jp.elrovo.movieplayer.database.DatabaseHelper;
import jp.elrovo.movieplayer.database.HistoryDataModel;
import jp.elrovo.movieplayer.database.HistoryItemModel;
import jp.elrovo.movieplayer.util.Api;
import jp.elrovo.movieplayer.util.PlayerBroadcastReceiver;
import jp.elrovo.movieplayer.util.PlayerService;
import jp.elrovo.movieplayer.util.PlayerService.State;
import jp.elrovo.movieplayer.util.Utils;

/**
 * The movie screen and the player service behind it. The service is the real one, bound through
 * Robolectric; the intents the app starts it with are handed to it as the system would, and the
 * host's MediaPlayer is ShadowMediaPlayer (the content server's file, 20 s long).
 */
@RunWith(RobolectricTestRunner.class)
public class MovieInfoActivityTest {
    /**
     * BASE is the content server that TestSupport.startServer runs. STREAM is the one file under
     * it that the tests expect as the player's data source.
     */
    static final String BASE = "http://127.0.0.1:18080/", STREAM = BASE + "files/sample.mp4";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new binding is made in every setUp, and each test's helpers and assertions read status,
     * player and asset from it.
     */
    PlayerService service;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        TestSupport.startServer();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // ShadowMediaPlayer cannot take a data source it has no info for, so STREAM is registered
        // before any movie opens. The arguments are a 20,000 ms duration and no preparation delay,
        // which the end-of-list and seek tests rely on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(20000, 0));
        service = TestSupport.bindPlayerService();
    }

    /** Takes the answer of the marker call. */
    static class Marker extends ContextWrapper implements Api.MarkerCallbacks, Api.ResponseErrorCallbacks {
        /**
         * Set by a successful marker call and polled by the AR test. Either error callback throws
         * an AssertionError instead, so a failed call fails that test.
         */
        boolean done;
        Marker(Context base) { super(base); }
        public void callbackMarkerSuccess(String url) { done = true; }
        public void callbackMarkerError() { throw new AssertionError("marker"); }
        public void callbackResponseError(String api, int type, int status) { throw new AssertionError(api + " " + status); }
    }

    /** Opens the screen the way the lists do and lets the service run what the screen started. */
    MovieInfoActivity open(String targetId, String accessKey) {
        Utils.startMovieInfoActivity(app, targetId, accessKey, 0);
        // Utils only records the intent on the shadow application. It is taken back here and run
        // through create, start and resume so the screen sees exactly the extras the lists would
        // send.
        MovieInfoActivity activity = Robolectric.buildActivity(MovieInfoActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The screen's request to the service is still queued at this point, so without this step
        // nothing would load.
        runServiceCommands();
        return activity;
    }

    MovieInfoActivity play(String targetId, String accessKey) {
        MovieInfoActivity activity = open(targetId, accessKey);
        // Preparation and start happen asynchronously, so this polls the status.
        TestSupport.idleUntil(() -> service.getStatus() == State.Playing);
        // The final idle lets the screen's posted UI updates run before the test inspects its
        // views.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    void runServiceCommands() {
        TestSupport.runServiceCommands(service);
    }

    /** A media key as the player's buttons send it to the receiver, then on to the service. */
    void mediaKey(int keyCode) {
        // The explicit component makes the broadcast reach PlayerBroadcastReceiver. The key is
        // sent as ACTION_UP, the form the receiver turns into a service command, and the command
        // is run right after.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(app, PlayerBroadcastReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode)));
        runServiceCommands();
    }

    void idleFor(long ms) {
        // Advancing the main looper's clock also advances ShadowMediaPlayer's playback, so a long
        // enough idle reaches the end of the movie.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        runServiceCommands();
    }

    String nextActivity() {
        Intent i = shadowOf(app).getNextStartedActivity();
        // Consumes the next started activity and formats it as "class url". With no url extra the
        // result ends in "null", as in the HomeActivity check after Back.
        return i.getComponent().getClassName() + " " + i.getStringExtra("url");
    }

    List<String> dialogMessages() {
        // Collects every dialog shown during the test, in the order they were shown. The cast
        // means any non-alert dialog would throw.
        return ShadowDialog.getShownDialogs().stream().map(d -> shadowOf((AlertDialog) d).getMessage().toString()).collect(Collectors.toList());
    }

    /** The play/pause button the service's notification shows now. */
    int notificationPlayIcon() {
        // Notification id 1 is read here. bigContentView is inflated so that the drawable resource
        // on the R.id.pause button can be compared with the play and pause icons.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return shadowOf(((ImageView) n.bigContentView.apply(app, null).findViewById(R.id.pause)).getDrawable()).getCreatedFromResId();
    }

    int position() {
        // Fails with a NullPointerException once the service has released its player, so it is
        // only called while a movie is loaded.
        return service.getMediaPlayer().getCurrentPosition();
    }

    @Test
    public void streamedMovieOpensPlaysAndStopsOnBack() {
        TestSupport.loadLibrary();
        MovieInfoActivity activity = play("MV0001", USER_ACCESS);
        // the token the content server gave for MV0001 is the player's source
        assertEquals(DataSource.toDataSource(STREAM), shadowOf(service.getMediaPlayer()).getDataSource());
        assertTrue(service.getMediaPlayer().isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.surface_video).getVisibility());
        assertEquals("サンプルムービー", ((TextView) activity.findViewById(R.id.movieinfo_title)).getText().toString());
        // the first link is the movie itself and is not listed
        assertEquals(2, ((ListView) activity.findViewById(R.id.list_swipe_listview)).getAdapter().getCount() - 1);
        // the tutorial shows once
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_fullscreen_content).getVisibility());
        // The preference only turns true after the tutorial has been shown, which is what keeps it
        // from showing a second time.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("show_tutorial_movieinfo", false));

        activity.findViewById(R.id.btn_fullscreen).performClick();
        // The fullscreen button forces landscape through the requested orientation rather than a
        // configuration change.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // Back both stops the service and returns to HomeActivity with no url extra.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(HomeActivity.class.getName() + " null", nextActivity());
    }

    @Test
    public void movieWithoutRowShowsDbError() {
        // This test signs in without loading the library, so MV9999 has no stored row.
        TestSupport.signIn(USER_ACCESS, TestSupport.USER_SECRET);
        open("MV9999", USER_ACCESS);
        // the screen finds no row, nor does the service
        assertEquals(List.of(app.getString(R.string.msg_error_db), "動画の再生に失敗しました。MY MOVIEの更新を行ってください。"), dialogMessages());
        assertEquals(State.Error, service.getStatus());
    }

    @Test
    public void expiredMovieIsRefusedAndStaysRefused() {
        TestSupport.loadLibrary();
        open("MV0003", USER_ACCESS);
        assertEquals(List.of("有効期限切れのためこの動画は再生できません"), dialogMessages());
        assertEquals(State.Error, service.getStatus());
        // A play key after the refusal must neither leave Error nor create a MediaPlayer.
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(State.Error, service.getStatus());
        assertNull(service.getMediaPlayer());
    }

    @Test
    public void arMovieOpensSignedOutAndPlaysItsOwnUrl() {
        Marker marker = new Marker(app);
        Api api = Api.getInstance(app);
        api.setCallbacks(marker);
        // The marker call stores AR0001's answer locally. The test waits for the success callback
        // before opening the screen with the "ar" key.
        api.marker("AR0001");
        TestSupport.idleUntil(() -> marker.done);

        // signed out, so a token call would fail: playing proves the direct URL
        MovieInfoActivity activity = play("AR0001", "ar");
        assertEquals(DataSource.toDataSource(STREAM), shadowOf(service.getMediaPlayer()).getDataSource());
        assertFalse(activity.isFinishing());
        // AR movies hide the download header.
        assertEquals(View.GONE, activity.findViewById(R.id.header_download).getVisibility());
    }

    @Test
    public void linkTapsOpenTheirScreensAndShareOffersPages() throws Exception {
        TestSupport.loadLibrary();
        DatabaseHelper db = DatabaseHelper.getInstance(app, null);
        db.openWrite();
        // This adds a fourth link of type 9 under MV0001, which the list shows at position 3.
        new HistoryItemModel(db).insert(USER_ACCESS, "MV0001", new JSONObject()
                .put("id", 104).put("type", 9).put("title", "パノラマ").put("artist", "").put("url", STREAM));
        db.close();
        MovieInfoActivity activity = play("MV0001", USER_ACCESS);
        ListView list = activity.findViewById(R.id.list_swipe_listview);

        // Rows are tapped at positions 1 to 3; position 0 is never tapped.
        list.performItemClick(null, 1, 0); // type 2
        // peek reads the extra without consuming the intent, so the nextActivity call on the next
        // line can still check it.
        assertEquals(USER_ACCESS, shadowOf(app).peekNextStartedActivity().getStringExtra("access_key"));
        assertEquals(VideoActivity.class.getName() + " " + STREAM, nextActivity());
        list.performItemClick(null, 3, 0); // type 9
        assertEquals(StreamPlayerActivity.class.getName() + " " + STREAM, nextActivity());
        list.performItemClick(null, 2, 0); // type 6, a page: the movie pauses
        assertEquals(BrowserActivity.class.getName() + " " + BASE + "howto", nextActivity());
        assertEquals(State.Paused, service.getStatus());

        // the page row's swipe menu holds the share item; Facebook opens its share page
        ((SwipeMenuListView) list).smoothOpenMenu(1);
        ((ViewGroup) ((ViewGroup) list.getChildAt(2)).getChildAt(1)).getChildAt(0).performClick();
        // The share choice is shown as a dialog that needs an idle before it exists; confirming it
        // opens the browser.
        shadowOf(getMainLooper()).idle();
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(BrowserActivity.class.getName() + " " + app.getString(R.string.share_url_facebook) + "http%3A%2F%2F127.0.0.1%3A18080%2Fhowto", nextActivity());
    }

    @Test
    public void panoramaPlaysIn360AndOpensItsAutoLinkAtTheEnd() {
        TestSupport.loadLibrary();
        MovieInfoActivity activity = play("MV0002", USER_ACCESS);
        // A 360 movie plays through the panorama view instead, so no MediaPlayer exists.
        assertNull(service.getMediaPlayer());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.framecontainer).getVisibility());
        // Once the stub's playback ends, the service opens the movie's automatic link, which here
        // is BASE plus "qa".
        idleFor(5000); // panframe.stub.duration
        assertEquals(BrowserActivity.class.getName() + " " + BASE + "qa", nextActivity());
    }

    @Test
    public void aNewPanoramaLoadReleasesTheAssetStillLoading() throws Exception {
        DatabaseHelper db = DatabaseHelper.getInstance(app, null);
        db.openWrite();
        // A one-item AR row of type 9 is written straight to history, so the service can load
        // AR0360 without a marker call.
        new HistoryDataModel(db).insertFormMarker("ar", new JSONObject().put("id", 903).put("target_id", "AR0360")
                .put("title", "AR360").put("artist", "").put("info", "")
                .put("items", new JSONArray().put(new JSONObject().put("id", 913).put("type", 9).put("url", STREAM))), "");
        db.close();
        play("AR0360", "ar"); // the AR url needs no token, so each load makes its asset at once
        service.setMovieIdx(0);
        // Keeps the asset of the first reload before a second reload replaces it while it may
        // still be loading.
        PFAsset loading = service.getPfAsset();
        service.setMovieIdx(0);
        shadowOf(getMainLooper()).idle();
        // After the second load has been processed, play on the old asset must not bring it to
        // PLAYING. The service, meanwhile, plays the new one.
        loading.play(); // a released asset plays no more
        shadowOf(getMainLooper()).idle();
        assertNotEquals(PFAssetStatus.PLAYING, loading.getStatus());
        assertEquals(State.Playing, service.getStatus());
    }

    @Test
    public void mediaButtonsReachTheService() {
        TestSupport.loadLibrary();
        MovieInfoActivity activity = play("MV0001", USER_ACCESS);
        // The notification shows the pause icon while playing and the play icon while paused.
        assertEquals(R.drawable.ic_media_pause, notificationPlayIcon());
        activity.findViewById(R.id.btn_pause).performClick();
        runServiceCommands();
        assertEquals(State.Paused, service.getStatus());
        assertEquals(R.drawable.ic_media_play, notificationPlayIcon());
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(State.Playing, service.getStatus());
        // a state broadcast that carries no state changes nothing
        app.sendBroadcast(new Intent(PlayerService.ACTION_STATE_CHANGED));
        shadowOf(getMainLooper()).idle();
        assertEquals(State.Playing, service.getStatus());
        mediaKey(KeyEvent.KEYCODE_MEDIA_STOP);
        assertEquals(State.Stopped, service.getStatus());
        // Stop releases the player entirely, unlike pause.
        assertNull(service.getMediaPlayer());
    }

    @Test
    public void commandsBeforeAnyMovieAreIgnored() {
        // Each of these commands arrives with no movie loaded, and none may move the service out
        // of Stopped.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY).setComponent(new ComponentName(app, PlayerBroadcastReceiver.class)));
        runServiceCommands();
        mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(State.Stopped, service.getStatus());
    }

    @Test
    public void endOfListRewindsAndPausesUnlessListRepeats() {
        TestSupport.loadLibrary();
        play("MV0001", USER_ACCESS);
        // 21,000 ms runs past the 20,000 ms movie. With the default repeat mode the list ends
        // paused and rewound to 0.
        idleFor(21000);
        assertEquals(State.Paused, service.getStatus());
        assertEquals(0, position());

        // With list repeat on, the same end of list starts the movie over instead of pausing.
        service.setRepeatMode(PlayerService.RepeatMode.List);
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        idleFor(21000);
        TestSupport.idleUntil(() -> service.getStatus() == State.Playing);
    }

    @Test
    public void seeksStayWithinTheMovie() {
        TestSupport.loadLibrary();
        MovieInfoActivity activity = play("MV0001", USER_ACCESS);
        mediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        SeekBar bar = activity.findViewById(R.id.surface_video_seekbar);
        // A user seek to 99,000 ms is clamped to the 20,000 ms duration.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 99000, true);
        runServiceCommands();
        assertEquals(20000, position());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
        runServiceCommands();
        // After a seek to 5000 ms, rewind stops at 0 rather than going below it.
        mediaKey(KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(0, position());
    }
}
