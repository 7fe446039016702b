package com.panframe.android.lib;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

/** Stand-in for the PanFrame 360 video SDK entry point, which is not served here. */
public class PFObjectFactory {
    public static PFView view(Activity activity) {
        return new PFView(activity);
    }

    /** The asset reports LOADED to the observer on the main thread. */
    public static PFAsset assetFromUri(Context context, Uri uri, PFAssetObserver observer) {
        return new PFAsset(uri, observer);
    }
}
