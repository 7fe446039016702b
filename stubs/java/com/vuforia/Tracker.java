package com.vuforia;

/** Stand-in for a Vuforia tracker: it only remembers whether it was started. */
public class Tracker {
    private volatile boolean mStarted;

    public boolean start() {
        mStarted = true;
        return true;
    }

    public boolean stop() {
        mStarted = false;
        return true;
    }

    boolean isStarted() {
        return mStarted;
    }
}
