// Stand-in for the unserved fr.maxcom library: allow(Context) grants the library to that app;
// LocalSingleHttpServer refuses to work until it has been called. No key is made or checked.
package fr.maxcom.libmedia;

import android.content.Context;

public final class Licensing {
    private static volatile String sAllowedPackage;

    private Licensing() {
    }

    public static void allow(Context context) {
        sAllowedPackage = context.getPackageName();
    }

    /** The package allow was called for, or null when it never was. */
    public static String getAllowedPackage() {
        return sAllowedPackage;
    }
}
