package com.panframe.android.lib;

/** Stand-in for the PanFrame asset observer: status changes arrive on the main thread. */
public interface PFAssetObserver {
    void onStatusMessage(PFAsset asset, PFAssetStatus status);
}
