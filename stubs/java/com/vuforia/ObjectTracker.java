package com.vuforia;

/** Stand-in for the Vuforia object tracker: holds the cloud TargetFinder. */
public class ObjectTracker extends Tracker {
    private final TargetFinder mTargetFinder = new TargetFinder();

    public static int getClassType() {
        return 1;
    }

    public TargetFinder getTargetFinder() {
        return mTargetFinder;
    }
}
