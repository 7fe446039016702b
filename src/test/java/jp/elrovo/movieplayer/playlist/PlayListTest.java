/*
 * Exercises the playlist screens: listing, creating, editing, deleting, searching for movies and
 * playing a playlist. setUp signs in every test, and tests that need a signed-out state log out
 * first. Screens are chained by taking each started intent and building the named activity from
 * it; controllers that must come back are paused and stopped first, then restarted. Lists are laid
 * out by hand so their row views exist, and rows are driven through their swipe menus and touch
 * events. Results are read back from PlayListManager, where rows are String arrays whose index 1
 * holds the movie id.
 */
package jp.elrovo.movieplayer.playlist;

import static jp.elrovo.movieplayer.TestSupport.USER_ACCESS;
import static jp.elrovo.movieplayer.TestSupport.USER_SECRET;
import static jp.elrovo.movieplayer.TestSupport.clickOk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.TestSupport;
import jp.elrovo.movieplayer.activity.HomeActivity;
import jp.elrovo.movieplayer.activity.PlayListActivity;
import jp.elrovo.movieplayer.activity.PlayListAddMovieActivity;
import jp.elrovo.movieplayer.activity.PlayListEditActivity;
import jp.elrovo.movieplayer.activity.PlayListPlayerActivity;
import jp.elrovo.movieplayer.util.Api;
import jp.elrovo.movieplayer.util.PlayList;
import jp.elrovo.movieplayer.util.PlayListManager;
import jp.elrovo.movieplayer.util.PlayerService;
import jp.elrovo.movieplayer.util.SearchMovie;
import jp.elrovo.movieplayer.util.StorageHelper;

/** Playlists: make, edit, delete, search movies for, and play one. */
@RunWith(RobolectricTestRunner.class)
public class PlayListTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Signing in first gives PlayListManager an access key. The tests that need a signed-out
        // state undo it with logout.
        TestSupport.resetApp();
        TestSupport.signIn(USER_ACCESS, USER_SECRET);
    }

    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
        // Consumes the next started intent, checks that it targets cls, and runs it through
        // create, start and resume.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup();
    }

    private static ListView list(Activity a) {
        ListView l = a.findViewById(R.id.list_listview);
        // A ListView creates no child views until it is measured and laid out, so getChildAt would
        // return null without this step. 480 by 2000 px is enough to show every row these tests
        // use.
        l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        l.layout(0, 0, 480, 2000);
        return l;
    }

    /** Taps item index of row pos's open swipe menu. */
    private static void item(ListView l, int pos, int index) {
        ((ViewGroup) ((ViewGroup) l.getChildAt(pos)).getChildAt(1)).getChildAt(index).performClick();
    }

    /** Swipes row pos open and taps its menu item index. */
    private static void menu(Activity a, int pos, int index) {
        ListView l = list(a);
        ((SwipeMenuListView) l).smoothOpenMenu(pos);
        item(l, pos, index);
    }

    private static void touch(View v, int action, float y) {
        // Touch events are sent at x = 10 with zero times and no meta state. Only the action and y
        // matter to the drag.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    /** Visibility of view id in the row the list's adapter draws at pos. */
    private static int shown(ListView l, int pos, int id) {
        // A null convertView makes the adapter build a fresh row, so the result follows the
        // adapter's current data rather than a laid-out child.
        return l.getAdapter().getView(pos, null, l).findViewById(id).getVisibility();
    }

    private static String[] row(String id) {
        // Only index 0, the access key, and index 1, the id, are read back by these tests. The
        // other fields are fixed filler.
        return new String[]{USER_ACCESS, id, id, "", "", "", "1", null, ""};
    }

    private static ArrayList<String[]> rows(String... ids) {
        ArrayList<String[]> l = new ArrayList<>();
        for (String id : ids) l.add(row(id));
        return l;
    }

    private static ArrayList<PlayList> stored() {
        // Returns the saved playlists in stored order; index 0 is the first one added or saved.
        return PlayListManager.getInstance(null, USER_ACCESS).getPlaylists();
    }

    private static String ids(List<String[]> rows) {
        StringBuilder s = new StringBuilder();
        // Joins the ids with single spaces, so rows("C", "B") gives "C B".
        for (String[] r : rows) s.append(r[1]).append(' ');
        return s.toString().trim();
    }

    /** Save on the edit screen, name entered in the dialog. */
    private static void save(Activity edit, String name) {
        edit.findViewById(R.id.header_save).performClick();
        // The name dialog may be posted after the click, so the test waits for it. Its view is the
        // EditText that takes the playlist name.
        TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(name);
        clickOk(d);
    }

    @Test
    public void createPlaylistWithTwoMoviesAndSave() {
        TestSupport.loadLibrary();
        PlayListActivity lists = Robolectric.buildActivity(PlayListActivity.class).setup().get();
        lists.findViewById(R.id.playlist_add_header).performClick();
        ActivityController<PlayListEditActivity> edit = next(lists, PlayListEditActivity.class);
        // The edit screen is stopped before Add Movie is built so it can later be restarted and
        // resumed as a returning screen.
        edit.pause().stop();
        PlayListAddMovieActivity add = next(edit.get(), PlayListAddMovieActivity.class).get();
        ListView rows = list(add);
        // by title_kana with a heading each: ぱ, パノラマムービー, ほ, サンプルムービー (no photo book, none expired)
        assertEquals(4, rows.getCount());
        // Position 3 (MV0001) is tapped before position 1 (MV0002). The save still comes out as
        // "MV0002 MV0001", the order the rows stand in the list.
        rows.performItemClick(null, 3, 3);
        rows.performItemClick(null, 1, 1);
        assertEquals(View.VISIBLE, add.findViewById(R.id.header_add).getVisibility());
        add.findViewById(R.id.header_add).performClick();
        // Adding finishes Add Movie, and the resumed edit screen then shows the two picked rows.
        assertTrue(add.isFinishing());
        edit.restart().resume();
        assertEquals(2, list(edit.get()).getCount());
        save(edit.get(), "お気に入り");
        assertTrue(edit.get().isFinishing());
        assertEquals("お気に入り", stored().get(0).name);
        assertEquals("MV0002 MV0001", ids(stored().get(0).list));
    }

    @Test
    public void editDeletesAndReordersRowsAndSavesThem() {
        PlayListManager.getInstance(app, USER_ACCESS).addPlaylist("旅", rows("A", "B", "C"));
        PlayListActivity lists = Robolectric.buildActivity(PlayListActivity.class).setup().get();
        // Menu item 0 on a playlist row opens the edit screen.
        menu(lists, 0, 0);
        ActivityController<PlayListEditActivity> edit = next(lists, PlayListEditActivity.class);
        ListView l = list(edit.get());
        // A: delete icon, then Delete in the menu it opens; C: dragged by its handle above B
        l.getChildAt(0).findViewById(R.id.playlist_edit_delete).performClick();
        item(l, 0, 0);
        l = list(edit.get());
        // B and C are now children 0 and 1. C's handle is pressed, moved to just below the top of
        // B's row and released, which drops C above B.
        touch(l.getChildAt(1).findViewById(R.id.playlist_edit_handle), MotionEvent.ACTION_DOWN, 5);
        touch(l, MotionEvent.ACTION_MOVE, l.getChildAt(0).getTop() + 5);
        touch(l, MotionEvent.ACTION_UP, 5);
        // A long press opens another screen whose intent marks the playlist tab as where it came
        // from.
        l.getOnItemLongClickListener().onItemLongClick(l, null, 0, 0);
        assertEquals(R.id.tab_playlist, shadowOf(lists).getNextStartedActivity().getIntExtra("referer_menu", 0));
        // a trip to Add Movie and back keeps the edits
        edit.get().onClickedAddMovie(null);
        edit.pause().stop();
        // Backing out of Add Movie without picking anything must leave the deletion and reorder
        // intact, so the save yields "C B".
        next(edit.get(), PlayListAddMovieActivity.class).get().onBackPressed();
        edit.restart().resume();
        save(edit.get(), "旅2");
        assertEquals("旅2", stored().get(0).name);
        assertEquals("C B", ids(stored().get(0).list));
    }

    @Test
    public void deleteIconOpensTheMenuOfARecycledRowToo() {
        PlayListManager.getInstance(app, USER_ACCESS).addPlaylist("旅", rows("A", "B"));
        PlayListActivity lists = Robolectric.buildActivity(PlayListActivity.class).setup().get();
        menu(lists, 0, 0);
        PlayListEditActivity edit = next(lists, PlayListEditActivity.class).get();
        ListView l = list(edit);
        l.getChildAt(0).findViewById(R.id.playlist_edit_delete).performClick();
        // After the deletion, child 0 is the row view A had, now drawing B.
        item(l, 0, 0); // A is deleted; B is drawn in the row view A had
        l = list(edit);
        l.getChildAt(0).findViewById(R.id.playlist_edit_delete).performClick();
        // Child 1 of the row is its swipe menu, and it must open for the reused view too.
        assertEquals(View.VISIBLE, ((ViewGroup) l.getChildAt(0)).getChildAt(1).getVisibility());
    }

    @Test
    public void trashDeletesThatPlaylist() {
        PlayListManager.getInstance(app, USER_ACCESS).addPlaylist("一", rows("A"));
        PlayListManager.getInstance(app, USER_ACCESS).addPlaylist("二", rows("B"));
        PlayListActivity lists = Robolectric.buildActivity(PlayListActivity.class).setup().get();
        // Menu item 1 deletes the playlist in that row, here the first one, "一".
        menu(lists, 0, 1);
        assertEquals(1, list(lists).getCount());
        assertEquals(1, stored().size());
        assertEquals("二", stored().get(0).name);
    }

    @Test
    public void searchFindsMoviesByTitleAndAddsTheCheckedOne() {
        TestSupport.loadLibrary();
        PlayListAddMovieActivity add = Robolectric.buildActivity(PlayListAddMovieActivity.class).setup().get();
        ((SearchView) add.findViewById(R.id.playlist_search_movie)).setQuery("パノラマ", false);
        ListView l = list(add);
        TestSupport.idleUntil(() -> l.getCount() == 1);
        assertEquals("パノラマムービー", ((SearchMovie) l.getItemAtPosition(0)).title);
        l.getOnItemLongClickListener().onItemLongClick(l, null, 0, 0);
        assertEquals(R.id.tab_playlist, shadowOf(add).getNextStartedActivity().getIntExtra("referer_menu", 0));
        // A plain tap checks the row; pressing Add then stores MV0002 as the playlist being
        // edited.
        l.performItemClick(null, 0, 0);
        add.findViewById(R.id.header_add).performClick();
        assertEquals("MV0002", ids(PlayListManager.getInstance(null, USER_ACCESS).getEditPlaylist()));
    }

    @Test
    public void playsThePlaylistThroughToTheNextTrack() {
        TestSupport.loadLibrary();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A 1000 ms duration makes each track end quickly, so a 2-second idle carries playback
        // into the next track.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:18080/files/sample.mp4"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        PlayListManager.getInstance(app, USER_ACCESS).addPlaylist("再生", rows("MV0001", "MV0002"));
        PlayListActivity lists = Robolectric.buildActivity(PlayListActivity.class).setup().get();
        list(lists).performItemClick(null, 0, 0);
        Intent intent = shadowOf(lists).getNextStartedActivity();
        assertEquals(R.id.tab_playlist, intent.getIntExtra("referer_menu", 0));
        // The service is bound before the player screen is built, so the screen's connection finds
        // it.
        PlayerService service = TestSupport.bindPlayerService();
        ActivityController<PlayListPlayerActivity> player = Robolectric.buildActivity(PlayListPlayerActivity.class, intent).setup();
        shadowOf(getMainLooper()).idle();
        assertEquals(null, shadowOf(app).getNextStartedService().getAction()); // the bind
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.ACTION_PLAY, play.getAction());
        // Robolectric records the started service intent without delivering it, so the play
        // command is handed to the bound service by hand.
        service.onStartCommand(play, 0, 1);
        TestSupport.idleUntil(() -> service.getStatus() == PlayerService.State.Playing);
        ListView l = list(player.get());
        assertEquals(View.VISIBLE, shown(l, 0, R.id.playlist_player_play_image));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Once the first track ends, the play marker moves to row 1.
        TestSupport.idleUntil(() -> shown(l, 1, R.id.playlist_player_play_image) == View.VISIBLE);
        Configuration land = new Configuration(player.get().getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        player.configurationChange(land);
        // Turning the player to landscape hides the track list.
        assertEquals(View.GONE, l.getVisibility());
    }

    @Test
    public void playerListsTracksOnceStorageIsGrantedWithDownloadedLabels() throws Exception {
        // An empty file at the path StorageHelper gives for B's movie is enough for B to count as
        // downloaded.
        File f = new StorageHelper(app).getMovieFiles(USER_ACCESS, "B")[0];
        f.getParentFile().mkdirs();
        f.createNewFile();
        PlayList p = new PlayList();
        p.list = rows("A", "B");
        TestSupport.bindPlayerService();
        PlayListPlayerActivity player = Robolectric.buildActivity(PlayListPlayerActivity.class,
                new Intent(app, PlayListPlayerActivity.class).putExtra("PLAYLIST_EXTRA", p)).setup().get();
        ListView l = list(player);
        // No adapter is set until storage is granted.
        assertEquals(null, l.getAdapter());
        // Empty permission and result arrays are treated as an interrupted request: the
        // cannotWriteStorage dialog is shown and storage is asked for again.
        player.onRequestPermissionsResult(1, new String[0], new int[0]); // the request was interrupted
        shadowOf(getMainLooper()).idle();
        assertEquals(app.getString(R.string.cannotWriteStorage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        String[] asked = shadowOf(player).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // Granting with the permission that was actually requested fills the list. Only B, which
        // has a file, shows the downloaded label.
        player.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.INVISIBLE, shown(l, 0, R.id.playlist_player_downloaded));
        assertEquals(View.VISIBLE, shown(l, 1, R.id.playlist_player_downloaded));
    }

    @Test
    public void playlistWhoseTrackLeftTheLibraryStillOpensThePlayer() {
        PlayListManager.getInstance(app, USER_ACCESS).addPlaylist("古い", rows("A"));
        PlayListActivity lists = Robolectric.buildActivity(PlayListActivity.class).setup().get();
        // Row A is not in the library, but tapping the playlist still opens the player.
        list(lists).performItemClick(null, 0, 0);
        assertEquals(PlayListPlayerActivity.class.getName(), shadowOf(lists).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedOutEditScreenSendsHome() {
        Api.getInstance(app).logout();
        PlayListEditActivity edit = Robolectric.buildActivity(PlayListEditActivity.class).setup().get();
        // When signed out, the edit screen shows a dialog whose OK returns to HomeActivity and
        // finishes the screen.
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(HomeActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void playlistTabOpenedSignedOutListsAfterASignIn() {
        Api.getInstance(app).logout();
        ActivityController<PlayListActivity> lists = Robolectric.buildActivity(PlayListActivity.class).setup();
        TestSupport.signIn(USER_ACCESS, USER_SECRET);
        PlayListManager.getInstance(app, USER_ACCESS).addPlaylist("一", rows("A"));
        // The playlists are reloaded as the screen comes back through stop and restart, so the
        // playlist added after sign-in shows up.
        lists.pause().stop().restart().start().resume();
        assertEquals(1, list(lists.get()).getCount());
    }
}
