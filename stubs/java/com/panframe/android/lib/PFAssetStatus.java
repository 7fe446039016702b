package com.panframe.android.lib;

/** Stand-in for the PanFrame asset states reported to PFAssetObserver. */
public enum PFAssetStatus {
    LOADED, PLAYING, PAUSED, STOPPED, COMPLETE, ERROR, DOWNLOADING, DOWNLOADED, DOWNLOADCANCELLED
}
