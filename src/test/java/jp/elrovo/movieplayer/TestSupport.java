package jp.elrovo.movieplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import contentserver.ContentServer;
import jp.elrovo.movieplayer.database.DatabaseHelper;
import jp.elrovo.movieplayer.pref.AuthPreference;
import jp.elrovo.movieplayer.util.Api;
import jp.elrovo.movieplayer.util.PlayListManager;
import jp.elrovo.movieplayer.util.PlayerService;
import jp.elrovo.movieplayer.util.ReviewInfo;

/**
 * Shared by the tests: the content server stand-in in this JVM, sign-in, the user's library, the bound
 * PlayerService, the app's singletons reset, and waiting on the main looper.
 */
public final class TestSupport {
    /** Accounts of stubs/server/data/catalogue.json. */
    public static final String USER_ACCESS = "ak0user0000000000001", USER_SECRET = "sk0user000000000000000000000000000000001";
    public static final String USER_CRYPT = "00112233445566778899aabbccddeeff";

    private TestSupport() {
    }

    /** Starts the content server on the port that server_url names, once per JVM. */
    public static void startServer() {
        try {
            ContentServer.start(ContentServer.PORT);
        } catch (BindException alreadyRunning) {
            // started by an earlier test in this JVM
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Stores the keys the server's sign-in redirect hands the app. */
    public static void signIn(String accessKey, String secretKey) {
        AuthPreference pref = new AuthPreference();
        pref.setAccessKey(accessKey);
        pref.setSecretKey(secretKey);
    }

    /** Runs the main looper until the condition holds (Volley and worker threads answer through it). */
    public static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Presses the dialog's OK (positive) button and runs what it posted. */
    public static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts the app's statics that outlive a test in this JVM back to a fresh process's state. */
    public static void resetApp() {
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "INSTANCE", null); // else it keeps the first test's DB file
        ReflectionHelpers.setStaticField(ReviewInfo.class, "mInstance", null);
        PlayListManager.initPlayListManager();
        Api.getInstance(RuntimeEnvironment.getApplication()).setIsUpdateHistory(true);
    }

    /** Signs in as the user and stores their library (history3) from the content server, as the home screen does. */
    public static void loadLibrary() {
        startServer();
        signIn(USER_ACCESS, USER_SECRET);
        Application app = RuntimeEnvironment.getApplication();
        Library library = new Library(app);
        Api api = Api.getInstance(app);
        api.setCallbacks(library);
        api.history();
        idleUntil(() -> library.done);
    }

    private static final class Library extends ContextWrapper implements Api.HistoryCallbacks, Api.ResponseErrorCallbacks {
        boolean done;
        Library(Context base) { super(base); }
        public void callbackHistorySuccess() { done = true; }
        public void callbackHistoryError() { throw new AssertionError("history"); }
        public void callbackResponseError(String api, int type, int status) { throw new AssertionError(api + " " + status); }
    }

    /** The real PlayerService, created and bound for the app's bindService as the host would bind it. */
    public static PlayerService bindPlayerService() {
        Application app = RuntimeEnvironment.getApplication();
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.onBind(null));
        return service;
    }

    /** Hands the service the intents the app started it with, as the system would (Robolectric lists bind intents too). */
    public static void runServiceCommands(PlayerService service) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getAction() != null) {
                service.onStartCommand(i, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
