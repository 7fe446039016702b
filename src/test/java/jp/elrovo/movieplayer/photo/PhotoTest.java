/*
 * Tests PhotoHomeActivity's list and PhotoBookActivity's PDF viewer for a signed-in user against
 * the local server, and DocumentView2 used on its own. setUp starts the server, resets app state,
 * signs in and notes the local file path the book PB0001 is saved to when downloaded, so tests can
 * check whether it exists. tapBook syncs the photo list and taps its row to get the book's intent;
 * open grants storage permission before building the book so it skips the permission step.
 * waitForNewDoc, alert and idleUntil run the main looper until the viewer or a dialog fragment
 * appears. downloaded and setDate read and write the book's history row in the app database, which
 * is how download state is checked and expiry dates are forced.
 */
package jp.elrovo.movieplayer.photo;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static jp.elrovo.movieplayer.TestSupport.USER_ACCESS;
import static jp.elrovo.movieplayer.TestSupport.USER_SECRET;
import static jp.elrovo.movieplayer.TestSupport.clickOk;
import static jp.elrovo.movieplayer.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.controls.DocumentView2;
import com.soldebex.pdf.controls.ThumbnailSlider;
import com.soldebex.pdf.controls.ThumbnailsViewFragment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import contentserver.ContentServer;
import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.TestSupport;
import jp.elrovo.movieplayer.activity.PhotoBookActivity;
import jp.elrovo.movieplayer.activity.PhotoHomeActivity;
import jp.elrovo.movieplayer.database.DatabaseHelper;
import jp.elrovo.movieplayer.database.HistoryDataModel;
import jp.elrovo.movieplayer.util.AppInfo;
import jp.elrovo.movieplayer.util.StorageHelper;

/** The photo tab and the photo book viewer against the content server and the PDF SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    /**
     * The first file StorageHelper names for this user's copy of PB0001; it exists only while the
     * book is downloaded.
     */
    private File pdf;

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.resetApp();
        TestSupport.signIn(USER_ACCESS, USER_SECRET);
        pdf = new StorageHelper(AppInfo.getContext()).getPhotoBookFiles(USER_ACCESS, "PB0001").get(0);
    }

    /** Syncs the photo tab and taps its only row, a photo book. */
    private static Intent tapBook() {
        PhotoHomeActivity home = Robolectric.buildActivity(PhotoHomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.list_listview);
        // The list fills after the sync finishes, so the looper runs until exactly one row is
        // shown.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 && list.isShown());
        shadowOf(list).performItemClick(0);
        return shadowOf(home).getNextStartedActivity();
    }

    private static PhotoBookActivity open(Intent intent) {
        shadowOf(AppInfo.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(PhotoBookActivity.class, intent).setup().get();
    }

    private static PDFViewCtrl ctrl(PhotoBookActivity book) {
        return book.findViewById(R.id.pdfviewctrl);
    }

    private static PDFDoc waitForNewDoc(PhotoBookActivity book, PDFDoc old) {
        // Comparing with old makes a reload count only once the viewer holds a different document,
        // not the one it showed before.
        idleUntil(() -> ctrl(book).getDoc() != null && ctrl(book).getDoc() != old && ctrl(book).isShown());
        return ctrl(book).getDoc();
    }

    private static AlertDialog alert(FragmentActivity a, String tag) {
        idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null);
        // Each dialog fragment is found by its tag, and its AlertDialog is returned so the test
        // can read or click it.
        return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static boolean shown(FragmentActivity a, int id) {
        return a.findViewById(id).isShown();
    }

    private static int downloaded() {
        DatabaseHelper db = DatabaseHelper.getInstance(AppInfo.getContext(), null);
        db.openRead();
        Cursor c = new HistoryDataModel(db).findByTargetIdAndAccessKey("PB0001", USER_ACCESS);
        // moveToFirst assumes the history row exists; the downloaded column holds 1 after a
        // download and 0 after a delete in these tests.
        c.moveToFirst();
        return c.getInt(c.getColumnIndex("downloaded"));
    }

    private static void setDate(String column, long millis) {
        DatabaseHelper db = DatabaseHelper.getInstance(AppInfo.getContext(), null);
        db.openWrite();
        ContentValues values = new ContentValues();
        values.put(column, millis);
        // Updates every history row whose target_id is PB0001, whatever its access key.
        db.update(HistoryDataModel.TABLE_NAME, values, "target_id = ?", new String[]{"PB0001"});
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make one tap; running the looper for 500
        // ms then lets handling scheduled after the touch finish before the assertions.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void photoListShowsTheBookWhichOpensOnTap() {
        Intent intent = tapBook();
        assertEquals(PhotoBookActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("PB0001", intent.getStringExtra("photobook_target_id"));
        assertEquals(USER_ACCESS, intent.getStringExtra("access_key"));
        // referer_menu records that the book was opened from the photo tab.
        assertEquals(R.id.tab_photo, intent.getIntExtra("referer_menu", 0));
    }

    @Test
    public void streamedBookAfterStoragePermissionWithThumbnailsFullScreenAndBack() {
        // referer_menu is replaced with 0 before opening; back from the book still starts
        // PhotoHomeActivity, as the end of the test checks.
        Intent intent = tapBook().putExtra("referer_menu", 0);
        PhotoBookActivity book = Robolectric.buildActivity(PhotoBookActivity.class, intent).setup().get();
        // Without the permission granted, the book asks for it first; granting it and answering
        // with request code 1 lets loading continue.
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(book).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(AppInfo.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        book.onRequestPermissionsResult(1, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitForNewDoc(book, null);
        assertEquals("サンプル出演者", ((TextView) book.findViewById(R.id.header_title)).getText().toString());
        assertTrue(shown(book, R.id.header_download));
        // The book is streamed from the server, so no local file is written and the download
        // button is offered.
        assertFalse(pdf.exists());

        ThumbnailSlider slider = book.findViewById(R.id.thumbnailSlider);
        // The slider's first child opens the thumbnails dialog fragment, whose toolbar hides the
        // filter action.
        slider.getChildAt(0).performClick();
        ThumbnailsViewFragment thumbnails = (ThumbnailsViewFragment) book.getSupportFragmentManager().findFragmentByTag("thumbnails_view_dialog");
        Toolbar toolbar = thumbnails.getView().findViewById(R.id.controls_thumbnails_view_toolbar);
        assertEquals(book.getString(R.string.photobook_thumbnails_view), toolbar.getTitle().toString());
        assertFalse(toolbar.getMenu().findItem(R.id.action_filter).isVisible());
        thumbnails.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", ((TextView) slider.getChildAt(1)).getText().toString());

        // Each tap on the viewer toggles full screen: the first hides the slider and both bars,
        // the second brings them all back.
        tap(ctrl(book));
        assertFalse(slider.isShown() || shown(book, R.id.main_title_bar) || shown(book, R.id.main_tab_bar));
        tap(ctrl(book));
        assertTrue(slider.isShown() && shown(book, R.id.main_title_bar) && shown(book, R.id.main_tab_bar));

        book.onClickedBackBtn(null);
        assertEquals(PhotoHomeActivity.class.getName(), shadowOf(book).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadOpensLocalCopyAndDeleteGoesBackToStreaming() {
        PhotoBookActivity book = open(tapBook());
        PDFDoc streamed = waitForNewDoc(book, null);
        book.onClickedDownloadBtn(null);
        // OK on the download question saves the file and sets the history row's downloaded flag.
        clickOk(alert(book, "alert"));
        assertTrue(pdf.exists());
        assertEquals(1, downloaded());
        // the reload opens the local copy at once (a stream would wait for the server)
        assertTrue(ctrl(book).isShown());
        PDFDoc local = ctrl(book).getDoc();
        assertNotSame(streamed, local);
        assertTrue(shown(book, R.id.header_trash) && !shown(book, R.id.header_download));

        // Deleting asks for confirmation, then shows a notice; after both the file is gone, the
        // flag is 0, and the viewer reloads a streamed document.
        book.onClickedDeleteBtn(null);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(book.getString(R.string.msg_delete_download_movie_confirm), shadowOf(confirm).getMessage().toString());
        clickOk(confirm);
        clickOk(alert(book, "alertDialog2"));
        assertFalse(pdf.exists());
        assertEquals(0, downloaded());
        waitForNewDoc(book, local);
        assertTrue(shown(book, R.id.header_download) && !shown(book, R.id.header_trash));
    }

    @Test
    public void expiredBookClosesUnlessALocalCopyPassesThePincodeWindow() throws IOException {
        Intent intent = tapBook();
        // A time of 1000 ms after the epoch is long past, so the pincode window has ended and a
        // streamed book shows the expired error and no viewer.
        setDate(HistoryDataModel.PINCODE_TO_DATE, 1000L);
        PhotoBookActivity book = open(intent);
        AlertDialog expired = alert(book, "errorDialog");
        assertEquals(book.getString(R.string.msg_error_photobook_expired), shadowOf(expired).getMessage().toString());
        assertFalse(ctrl(book).isShown());
        clickOk(expired);
        assertTrue(book.isFinishing());

        // With a local copy in place the same book opens without the expired error.
        pdf.getParentFile().mkdirs();
        Files.copy(ContentServer.DATA.resolve("files/book.pdf"), pdf.toPath());
        book = open(intent);
        assertNotNull(ctrl(book).getDoc());
        assertNull(book.getSupportFragmentManager().findFragmentByTag("errorDialog"));

        // A past PLAY_TO_DATE as well makes even the local copy expire, so no document is opened.
        setDate(HistoryDataModel.PLAY_TO_DATE, 1000L);
        book = open(intent);
        assertEquals(book.getString(R.string.msg_error_photobook_expired), shadowOf(alert(book, "errorDialog")).getMessage().toString());
        assertNull(ctrl(book).getDoc());
    }

    /** DocumentView2 as a caller uses it: a PDF streamed and from a file, then a text file named .pdf. */
    @Test
    public void documentViewOpensItsDocumentAndTellsTheListener() throws IOException {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        File book = File.createTempFile("book", ".pdf");
        // One file is a real PDF copied from the server's data and the other is text with a .pdf
        // name, so both the success and the error callbacks are exercised.
        Files.copy(Paths.get("stubs/server/data/files/book.pdf"), book.toPath(), StandardCopyOption.REPLACE_EXISTING);
        File text = File.createTempFile("notes", ".pdf");
        Files.write(text.toPath(), "not a PDF".getBytes());
        List<String> heard = new ArrayList<>();
        // Used only as the tab host listener; it records the tag of each loaded document, or
        // error.
        DocumentView2 listener = new DocumentView2(host) {
            @Override
            public void onTabDocumentLoaded(String tag) {
                heard.add(tag);
            }

            @Override
            public boolean onOpenDocError() {
                heard.add("error");
                return false;
            }
        };
        Uri[] uris = {Uri.parse("http://127.0.0.1:18080/files/book.pdf"), Uri.fromFile(book), Uri.fromFile(text)};
        for (Uri uri : uris) {
            heard.clear();
            DocumentView2 view = new DocumentView2(host);
            // A fresh id for each view, since the viewer fragment is tagged with the view's id.
            view.setId(View.generateViewId());
            view.setDocumentUri(uri);
            view.setSupportFragmentManager(host.getSupportFragmentManager());
            view.setTabHostListener(listener);
            host.setContentView(view);
            idleUntil(() -> !heard.isEmpty());
            // uris[2] is the text file, the only one expected to fail; the streamed and local PDFs
            // must load.
            boolean opened = uri != uris[2];
            assertEquals(List.of(opened ? uri.toString() : "error"), heard);
            Fragment viewer = host.getSupportFragmentManager().findFragmentByTag(String.valueOf(view.getId()));
            // The viewer fragment's root view is the DocumentView2's first child, and the
            // PDFViewCtrl is that root's first child.
            assertSame(viewer.requireView(), view.getChildAt(0));
            PDFViewCtrl ctrl = (PDFViewCtrl) ((ViewGroup) viewer.requireView()).getChildAt(0);
            assertEquals(opened, ctrl.getDoc() != null);

            ((ViewGroup) view.getParent()).removeView(view);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(host.getSupportFragmentManager().findFragmentByTag(String.valueOf(view.getId())));
            assertEquals(0, view.getChildCount()); // the removed viewer is not kept, nor stacked under a later one
        }
    }
}
