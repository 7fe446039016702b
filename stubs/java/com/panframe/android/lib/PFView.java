package com.panframe.android.lib;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the PanFrame 360 view: a plain View that draws no video. It keeps the asset and
 * navigation mode it is given and supports both modes.
 */
public class PFView {
    private final View mView;
    private PFAsset mAsset;
    private PFNavigationMode mNavigationMode = PFNavigationMode.MOTION;
    private float mRotationOffsetX;

    PFView(Activity activity) {
        mView = new View(activity);
    }

    public View getView() {
        return mView;
    }

    public void displayAsset(PFAsset asset) {
        mAsset = asset;
    }

    public void setNavigationMode(PFNavigationMode mode) {
        mNavigationMode = mode;
    }

    public boolean supportsNavigationMode(PFNavigationMode mode) {
        return true;
    }

    public void setViewRotationOffsetX(float offset) {
        mRotationOffsetX = offset;
    }

    public void handleOrientationChange() {
    }

    public void release() {
        mAsset = null;
    }
}
