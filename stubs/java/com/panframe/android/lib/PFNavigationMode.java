package com.panframe.android.lib;

/** Stand-in for the PanFrame view navigation modes. */
public enum PFNavigationMode {
    MOTION, TOUCH
}
