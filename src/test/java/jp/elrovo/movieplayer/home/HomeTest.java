/*
 * Tests HomeActivity and its tab shell under Robolectric against the local content server. The
 * tests cover signing in, the history sync into SQLite, the list built from that history, taps and
 * long presses that open MovieInfoActivity and ContentDetailActivity, and the handling of
 * downloaded files when the list loads. setUp starts the server and resets the app before each
 * test. Each test then signs in as needed, builds a HomeActivity, and uses waitForList to idle
 * until the list holds the expected number of rows.
 */
package jp.elrovo.movieplayer.home;

import static jp.elrovo.movieplayer.TestSupport.USER_ACCESS;
import static jp.elrovo.movieplayer.TestSupport.USER_SECRET;
import static jp.elrovo.movieplayer.TestSupport.clickOk;
import static jp.elrovo.movieplayer.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.TestSupport;
import jp.elrovo.movieplayer.activity.ArBrowserActivity;
import jp.elrovo.movieplayer.activity.ContentDetailActivity;
import jp.elrovo.movieplayer.activity.HomeActivity;
import jp.elrovo.movieplayer.activity.LoginActivity;
import jp.elrovo.movieplayer.activity.MovieInfoActivity;
import jp.elrovo.movieplayer.activity.OptionActivity;
import jp.elrovo.movieplayer.activity.PhotoHomeActivity;
import jp.elrovo.movieplayer.activity.PlayListActivity;
import jp.elrovo.movieplayer.database.DatabaseHelper;
import jp.elrovo.movieplayer.database.HistoryDataModel;
import jp.elrovo.movieplayer.util.Api;
import jp.elrovo.movieplayer.util.AppInfo;
import jp.elrovo.movieplayer.util.StorageHelper;

/** The home tab and its shell: history from the content server into SQLite, the list, its taps, the detail screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * A second account; the tests below treat it as holding one movie, MV0002, and not MV0001.
     */
    private static final String OTHER_ACCESS = "ak0other000000000002", OTHER_SECRET = "sk0other00000000000000000000000000000002";

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.resetApp();
    }

    private static Api api() {
        return Api.getInstance(AppInfo.getContext());
    }

    private static HomeActivity home(Intent intent) {
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    private static ListView waitForList(Activity a, int rows) {
        ListView list = a.findViewById(R.id.list_listview);
        // With zero rows the empty view must be the one shown; otherwise the list itself must be
        // shown.
        View shown = rows == 0 ? a.findViewById(android.R.id.empty) : list;
        // All three conditions must hold at once, so a list still filling or a view still hidden
        // keeps the test idling.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows && shown.isShown());
        return list;
    }

    private static String startedClass(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static boolean click(Activity a, int id) {
        // Returns the click's result after Robolectric's own check that the view can be clicked.
        return shadowOf((View) a.findViewById(id)).checkedPerformClick();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void syncStoresHistoryAndListsMoviesWhichOpenOnTap() {
        TestSupport.signIn(USER_ACCESS, USER_SECRET);
        HomeActivity home = home(null);
        ListView list = waitForList(home, 2); // MV0003 is past its play window, PB0001 belongs to the photo tab
        // isUpdateHistory reads false once the sync has run.
        assertFalse(api().isUpdateHistory());
        DatabaseHelper db = DatabaseHelper.getInstance(home, null);
        db.openRead();
        Cursor book = new HistoryDataModel(db).findByTargetIdAndAccessKey("PB0001", USER_ACCESS);
        assertTrue(book.moveToFirst());
        // PB0001 is stored with type 11, the value the marker test below uses for a photo book,
        // even though it is not listed here.
        assertEquals(11, book.getInt(book.getColumnIndex("type")));
        // Position 1 is MV0002, so MV0001 is row 0, which the title, thumbnail and tap checks
        // below use.
        Cursor row = (Cursor) list.getItemAtPosition(1);
        assertEquals("MV0002", row.getString(row.getColumnIndex("target_id")));
        View view = list.getAdapter().getView(0, null, list);
        assertEquals("サンプルムービー", ((TextView) view.findViewById(R.id.row_title)).getText().toString());
        // the row's thumbnail is asked for through the adapter's ImageLoader
        ImageLoader.ImageContainer thumb = (ImageLoader.ImageContainer) view.findViewById(R.id.row_jacket).getTag();
        // endsWith fixes the host, port and path but leaves the scheme open.
        assertTrue(thumb.getRequestUrl().endsWith("://127.0.0.1:18080/thumb/thumb.png"));

        // A tap on row 0 opens MV0001 and records the home tab as referer_menu.
        shadowOf(list).performItemClick(0);
        Intent info = shadowOf(home).getNextStartedActivity();
        assertEquals(MovieInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("MV0001", info.getStringExtra("movie_serial"));
        assertEquals(R.id.tab_home, info.getIntExtra("referer_menu", 0));
    }

    /** Rows a marker stored under "ar" join the signed-in lists: a movie on the home tab, a photo book on the photo tab. */
    @Test
    public void markerRowsJoinOnlyTheTabOfTheirKind() throws Exception {
        TestSupport.signIn(USER_ACCESS, USER_SECRET);
        DatabaseHelper db = DatabaseHelper.getInstance(AppInfo.getContext(), null);
        db.openWrite();
        // One row per type: type 1 gets id 901, item 911 and target AR1; type 11 gets id 911, item
        // 921 and target AR11. Both are stored under the access key "ar".
        for (int type : new int[]{1, 11}) {
            new HistoryDataModel(db).insertFormMarker("ar", new JSONObject().put("id", 900 + type).put("target_id", "AR" + type)
                    .put("title", "AR").put("artist", "").put("info", "")
                    .put("items", new JSONArray().put(new JSONObject().put("id", 910 + type).put("type", type).put("url", "files/book.pdf"))), "");
        }
        db.close();
        waitForList(home(null), 3); // MV0001, MV0002 and the marker's movie
        waitForList(Robolectric.buildActivity(PhotoHomeActivity.class).setup().get(), 2); // PB0001 and the marker's book
    }

    @Test
    public void longPressOpensContentDetailWithScaledThumbnail() {
        TestSupport.signIn(USER_ACCESS, USER_SECRET);
        HomeActivity home = home(null);
        ListView list = waitForList(home, 2);
        // The listener is called directly with a null view; position 0 is MV0001.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        Api.getRequestQueue().stop(); // the thumbnail answers after the first layout, as over a real network
        ContentDetailActivity detail = Robolectric.buildActivity(ContentDetailActivity.class, intent).setup().get();
        Api.getRequestQueue().start();
        assertEquals("サンプルアルバム", ((TextView) detail.findViewById(R.id.header_title)).getText().toString());
        assertEquals("サンプルムービー", ((TextView) detail.findViewById(R.id.content_detail_title)).getText().toString());
        assertEquals("サンプル出演者", ((TextView) detail.findViewById(R.id.content_detail_artist)).getText().toString());
        assertEquals("サンプルムービーの説明です。", ((TextView) detail.findViewById(R.id.content_detail_info)).getText().toString());
        ImageView thumb = detail.findViewById(R.id.content_detail_thumbnail);
        idleUntil(() -> thumb.getMinimumHeight() > 0 && thumb.getHeight() == thumb.getWidth()); // 8x8, scaled to the width
        // A width above 8 shows the image was scaled up rather than drawn at its own size.
        assertTrue(thumb.getWidth() > 8);
    }

    @Test
    public void authFailureLogsOutAndListsNothing() {
        // A wrong secret gets the sync refused; the app must log out and show the empty view with
        // msg_list_empty_home.
        TestSupport.signIn(USER_ACCESS, "wrong-secret");
        HomeActivity home = home(null);
        waitForList(home, 0);
        assertFalse(api().isLogin());
        TextView empty = home.findViewById(android.R.id.empty);
        assertEquals(home.getString(R.string.msg_list_empty_home), empty.getText().toString());
        assertTrue(empty.isShown());
    }

    @Test
    public void downloadWithoutCryptKeyIsSweptOnLoad() throws IOException {
        TestSupport.signIn(OTHER_ACCESS, OTHER_SECRET); // this account holds one movie only
        File movie = new StorageHelper(AppInfo.getContext()).getMovieFiles(OTHER_ACCESS, "MV0002")[0];
        movie.getParentFile().mkdirs();
        // A one-byte file whose history row has no crypt key is removed when the list loads.
        Files.write(movie.toPath(), new byte[]{1});
        HomeActivity home = home(null);
        waitForList(home, 1);
        assertFalse(movie.exists());

        // with a crypt key the download stays
        DatabaseHelper db = DatabaseHelper.getInstance(home, null);
        db.openWrite();
        // After a key is stored and the file is written again, a reload must keep the file.
        new HistoryDataModel(db).updateCrypt("MV0002", OTHER_ACCESS, TestSupport.USER_CRYPT);
        Files.write(movie.toPath(), new byte[]{1});
        home.onClickedHeaderReload(null);
        // header_reload becomes clickable again once the reload is over, which tells the test it
        // can check the file.
        idleUntil(() -> home.findViewById(R.id.header_reload).isClickable());
        assertTrue(movie.exists());
    }

    @Test
    public void legacyDownloadMovesToTheCurrentFolderOnLoad() throws IOException {
        // Registers a mounted storage volume whose folder holds the older Android/data layout used
        // below.
        File volume = new File(AppInfo.getContext().getFilesDir(), "volume");
        shadowOf(AppInfo.getContext().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("v", volume, "v", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
        TestSupport.signIn(OTHER_ACCESS, OTHER_SECRET);
        HomeActivity home = home(null);
        waitForList(home, 1);
        DatabaseHelper db = DatabaseHelper.getInstance(home, null);
        db.openWrite();
        new HistoryDataModel(db).updateCrypt("MV0002", OTHER_ACCESS, TestSupport.USER_CRYPT);
        // The legacy path is the volume's Android/data/<package>/files/movie/<access
        // key>/MV0002.mp4.
        File legacy = new File(volume, "Android/data/jp.elrovo.movieplayer/files/movie/" + OTHER_ACCESS + "/MV0002.mp4");
        legacy.getParentFile().mkdirs();
        Files.write(legacy.toPath(), new byte[]{1});
        home.onClickedHeaderReload(null);
        // Waits until the reload is done and the legacy file is gone, then expects the file at the
        // current getMovieFiles location.
        idleUntil(() -> home.findViewById(R.id.header_reload).isClickable() && !legacy.exists());
        assertTrue(new StorageHelper(home).getMovieFiles(OTHER_ACCESS, "MV0002")[0].exists());
    }

    @Test
    public void loggedOutHomeSendsToLogin() {
        // On a first boot while logged out, Home goes straight to LoginActivity.
        HomeActivity firstBoot = home(new Intent().putExtra("is_boot_time", true));
        assertEquals(LoginActivity.class.getName(), startedClass(firstBoot));

        HomeActivity home = home(null);
        waitForList(home, 0);
        // A reload while logged out asks the user to log in, and OK on that dialog opens
        // LoginActivity.
        home.onClickedHeaderReload(null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.msg_login_haveto), shadowOf(dialog()).getMessage().toString());
        clickOk(dialog());
        assertEquals(LoginActivity.class.getName(), startedClass(home));
    }

    @Test
    public void shellTabsOpenTheirScreensAndDialogsShow() {
        HomeActivity home = home(null);
        assertEquals(home.getString(R.string.tab_home), ((TextView) home.findViewById(R.id.header_title)).getText().toString());
        ImageView current = home.findViewById(R.id.tab_home);
        assertEquals(R.drawable.icon_mymovie_fill, shadowOf(current.getDrawable()).getCreatedFromResId());
        // The current tab shows its filled icon and cannot be clicked.
        assertFalse(current.isClickable());
        // tabs and screens are parallel arrays: tab i must start screens[i].
        int[] tabs = {R.id.tab_photo, R.id.tab_ar, R.id.tab_playlist, R.id.tab_setting};
        Class<?>[] screens = {PhotoHomeActivity.class, ArBrowserActivity.class, PlayListActivity.class, OptionActivity.class};
        for (int i = 0; i < tabs.length; i++) {
            assertTrue(click(home, tabs[i]));
            assertEquals(screens[i].getName(), startedClass(home));
        }
        // Home is finishing after the tab taps.
        assertTrue(home.isFinishing());

        home.onBackPressed();
        assertEquals(home.getString(R.string.msg_app_finish), shadowOf(dialog()).getTitle().toString());
        // With no active network, reload must show msg_error_network instead of syncing.
        shadowOf(home.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        home.onClickedHeaderReload(null);
        assertEquals(home.getString(R.string.msg_error_network), shadowOf(dialog()).getMessage().toString());
    }
}
