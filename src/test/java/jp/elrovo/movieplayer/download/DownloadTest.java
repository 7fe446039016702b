package jp.elrovo.movieplayer.download;

import static jp.elrovo.movieplayer.TestSupport.USER_ACCESS;
import static jp.elrovo.movieplayer.TestSupport.USER_CRYPT;
import static jp.elrovo.movieplayer.TestSupport.clickOk;
import static jp.elrovo.movieplayer.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.database.Cursor;
import android.hardware.Sensor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.TestSupport;
import jp.elrovo.movieplayer.activity.MovieInfoActivity;
import jp.elrovo.movieplayer.database.DatabaseHelper;
import jp.elrovo.movieplayer.database.HistoryDataModel;
import jp.elrovo.movieplayer.util.PlayerService;
import jp.elrovo.movieplayer.util.StorageHelper;
import jp.elrovo.movieplayer.util.Utils;

/** A movie downloaded into an encrypted file, played through the local decrypting server, and deleted. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String MOVIE = "MV0001";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read from the server's data folder, relative to the working directory; downloaded and served
     * bytes are compared against it.
     */
    private final byte[] sample = read(new File("stubs/server/data/files/sample.mp4"));
    private PlayerService service;
    private MovieInfoActivity activity;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        // Granted up front so that no permission prompt stands between a tap on download and the
        // download itself.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestSupport.loadLibrary();
        service = TestSupport.bindPlayerService();
        // Every data source reports a 1000 ms duration and no preparation delay, so the shadow
        // player can reach Playing.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Opens the movie's screen as Home does; the service gets the activity's ACTION_PLAY as from the system. */
    private void open() {
        Utils.startMovieInfoActivity(app, MOVIE, USER_ACCESS, R.id.tab_home);
        // The started intent is taken from the application's shadow, because Utils was called with
        // the application context.
        activity = Robolectric.buildActivity(MovieInfoActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Hands the activity's queued service commands to the service, then waits for either
        // Playing or Error; Error is the outcome when the account's stream is refused.
        TestSupport.runServiceCommands(service);
        idleUntil(() -> service.getStatus() == PlayerService.State.Playing || service.getStatus() == PlayerService.State.Error);
    }

    /**
     * The user pauses before tapping download. (Left playing, the download's own pause notice can reach the
     * screen after the token's answer from this fast local server, and its hideProgress takes the download's
     * dialog down.)
     */
    private void pause() {
        click(R.id.btn_pause);
        // The pause click queues a service command, and it is run here before download is tapped.
        TestSupport.runServiceCommands(service);
    }

    @Test
    public void downloadThenPlayFromLocalServer() throws Exception {
        open();
        pause();
        click(R.id.header_download);
        // The "alert" fragment shows msg_download_movie once the download has finished.
        AlertDialog done = dialog("alert");
        assertEquals(app.getString(R.string.msg_download_movie), shadowOf(done).getMessage());
        File file = movieFile();
        // The file has the same length as the sample but different bytes: it is stored encrypted
        // with a length-preserving stream cipher.
        assertEquals(sample.length, file.length());
        assertFalse(Arrays.equals(sample, read(file)));
        assertTrue(downloaded());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header_trash).getVisibility());

        clickOk(done);
        idleUntil(() -> service.getStatus() == PlayerService.State.Playing);
        String url = playingUrl();
        assertTrue(url.startsWith("http://127.0.0.1:"));
        assertEquals(DataSource.toDataSource(url), shadowOf(service.getMediaPlayer()).getDataSource());
        // A plain GET returns the whole sample decrypted, with status 200. Range bytes=37-89 is
        // inclusive, so it returns 53 bytes, copyOfRange 37 to 90, with status 206.
        assertArrayEquals(sample, get(url, null));
        assertArrayEquals(Arrays.copyOfRange(sample, 37, 90), get(url, "bytes=37-89"));
    }

    @Test
    public void deleteRemovesTheFileAndReplaysByStream() throws Exception {
        // With the encrypted file and key already in place, open plays from the local server at
        // once.
        place(sample);
        open();
        assertTrue(playingUrl().startsWith("http://127.0.0.1:"));
        click(R.id.header_trash);
        // The first OK confirms the delete; the second fragment, alertDialog2, reports it.
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        AlertDialog deleted = dialog("alertDialog2");
        assertEquals(app.getString(R.string.msg_delete_download_movie), shadowOf(deleted).getMessage());
        assertNull(new StorageHelper(app).getExistsMovieFile(USER_ACCESS, MOVIE));
        assertFalse(downloaded());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header_download).getVisibility());

        clickOk(deleted);
        idleUntil(() -> service.getStatus() == PlayerService.State.Playing);
        // After the delete, playback goes back to the content server's URL for the same file.
        assertEquals(app.getString(R.string.server_url) + "files/sample.mp4", playingUrl());
    }

    /** AES/CTR from any byte: counter + offset/16 (with carry past block 255), across the server's read buffer. */
    @Test
    public void localServerDecryptsFromAnOffsetAndOnlyTheNewestRuns() throws Exception {
        // 70000 random bytes from seed 1. Range 4090-4200 starts in block 255 (4090/16 = 255,
        // offset 10) and ends in block 262, so the counter carries. 65530- starts at block 4095,
        // offset 10. -5 means the last 5 bytes, 69995 to 69999.
        byte[] plain = new byte[70_000];
        new Random(1).nextBytes(plain);
        place(plain);
        open();
        String url = playingUrl();
        assertArrayEquals(Arrays.copyOfRange(plain, 4090, 4201), get(url, "bytes=4090-4200"));
        assertArrayEquals(Arrays.copyOfRange(plain, 65_530, 70_000), get(url, "bytes=65530-"));
        assertArrayEquals(Arrays.copyOfRange(plain, 69_995, 70_000), get(url, "bytes=-5"));

        // Switching to movie 0 gives the service a new URL, and a request to the old URL must then
        // fail with IOException.
        service.setMovieIdx(0);
        idleUntil(() -> service.getStatus() == PlayerService.State.Playing);
        assertNotEquals(url, playingUrl());
        assertThrows(IOException.class, () -> get(url, null));
    }

    @Test
    public void backCancelsARunningDownloadAndStays() {
        // Holding AsyncTask runnables instead of running them keeps the download waiting at 0%
        // while Back is pressed.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        open();
        pause();
        click(R.id.header_download);
        // Waits for both the queued task and the progress fragment before reading its percent
        // text.
        idleUntil(() -> !held.isEmpty() && progress() != null);
        TextView percent = progress().getDialog().findViewById(R.id.percentText);
        assertEquals(app.getString(R.string.format_percent, 0), percent.getText().toString());

        // Both down and up are sent, as a real key press delivers them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The held tasks run only now, after the cancel, and the main looper then delivers their
        // results.
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        // The screen stays open, the progress dialog is gone, download can be tapped again, and
        // neither the .tmp file nor the downloaded flag is left.
        assertFalse(activity.isFinishing());
        assertNull(progress());
        assertTrue(activity.findViewById(R.id.header_download).isEnabled());
        assertFalse(new File(movieFile().getParentFile(), MOVIE + ".tmp").exists());
        assertFalse(downloaded());
    }

    @Test
    public void folderAndTokenErrorsAreShown() throws Exception {
        TestSupport.signIn("ak0other000000000002", "sk0other00000000000000000000000000000002"); // holds no MV0001
        open();
        clickOk(dialog("errorDialog")); // the stream's refusal
        // The movie folder's grandparent is created as a plain file, so making the folder fails;
        // that failure must show msg_error_mkdir_failed.
        File blocker = movieFile().getParentFile().getParentFile();
        blocker.getParentFile().mkdirs();
        blocker.createNewFile();
        click(R.id.header_download);
        AlertDialog error = dialog("errorDialog");
        assertEquals(app.getString(R.string.msg_error_mkdir_failed), shadowOf(error).getMessage());
        clickOk(error);

        // With the blocker gone the folder can be made, but this account is refused. The test
        // waits until download is enabled again, then checks the server's message and that no file
        // was kept.
        blocker.delete();
        click(R.id.header_download);
        idleUntil(() -> activity.findViewById(R.id.header_download).isEnabled());
        assertEquals("このコンテンツは購入されていません。", shadowOf(dialog("errorDialog")).getMessage());
        assertNull(new StorageHelper(app).getExistsMovieFile(USER_ACCESS, MOVIE));

        // No download is left pending: the screen follows the device's tilt again.
        int before = activity.getRequestedOrientation();
        // A reading of 9.8 along the y axis is an upright device, and the requested orientation
        // must now differ from before.
        activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{0, 9.8f, 0}).build());
        assertNotEquals(before, activity.getRequestedOrientation());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** The button's listener runs from the dialog's handler. */
    private DialogFragment progress() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("progress");
    }

    private AlertDialog dialog(String tag) {
        // Idles until a fragment with the tag exists; the tag picks the dialog, such as "alert",
        // "alertDialog2" or "errorDialog".
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private String playingUrl() {
        // The service's mUrl field, read by reflection, is what these tests treat as the URL being
        // played.
        return ReflectionHelpers.getField(service, "mUrl");
    }

    private File movieFile() {
        // The first entry of getMovieFiles is the path the tests write, read and check.
        return new StorageHelper(app).getMovieFiles(USER_ACCESS, MOVIE)[0];
    }

    /** Leaves the file and key a finished download leaves: the account's AES/CTR encryption, as the server sends it. */
    private void place(byte[] plain) throws Exception {
        // CTR with an all-zero IV and the account's hex key; NoPadding keeps the encrypted length
        // equal to the plain length.
        Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(USER_CRYPT), "AES"), new IvParameterSpec(new byte[16]));
        movieFile().getParentFile().mkdirs();
        Files.write(movieFile().toPath(), c.doFinal(plain));
        DatabaseHelper db = DatabaseHelper.getInstance(app, null);
        db.openWrite();
        // Both the key and the downloaded flag are stored, the two things a finished download
        // records.
        new HistoryDataModel(db).updateCrypt(MOVIE, USER_ACCESS, USER_CRYPT);
        new HistoryDataModel(db).updateDownloaded(MOVIE, USER_ACCESS, true);
        db.close();
    }

    private boolean downloaded() {
        DatabaseHelper db = DatabaseHelper.getInstance(app, null);
        db.openRead();
        try (Cursor c = new HistoryDataModel(db).findByTargetIdAndAccessKey(MOVIE, USER_ACCESS)) {
            // Assumes the row exists: moveToFirst's result is not checked, so a missing row fails
            // in getInt.
            c.moveToFirst();
            return c.getInt(c.getColumnIndex(HistoryDataModel.DOWNLOADED)) == 1;
        } finally {
            db.close();
        }
    }

    private static byte[] read(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            // An IOException becomes an AssertionError, so the field initializer that calls this
            // needs no throws clause.
            throw new AssertionError(e);
        }
    }

    private static byte[] get(String url, String range) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) c.setRequestProperty("Range", range);
        // A ranged request must answer 206 and a plain one 200; if the connection is refused,
        // getResponseCode throws IOException.
        assertEquals(range == null ? 200 : 206, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
