// Stand-in for the unserved PDF SDK: resource lookup helpers.
package com.soldebex.pdf.utils;

import android.content.Context;

public class Utils {
    /** The id of the drawable with this name, 0 when there is none. */
    public static int getResourceDrawable(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
