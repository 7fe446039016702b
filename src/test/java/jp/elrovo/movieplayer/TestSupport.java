package jp.elrovo.movieplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import contentserver.ContentServer;
import jp.elrovo.movieplayer.pref.AuthPreference;

/** Shared by the tests: the content server stand-in in this JVM, sign-in, and waiting on the main looper. */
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
}
