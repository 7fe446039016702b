package com.vuforia;

/** Stand-in for the Vuforia per-frame state: the frame and how many targets are tracked in it. */
public class State {
    private final Frame mFrame;
    private final int mNumTrackableResults;

    State(Frame frame, int numTrackableResults) {
        mFrame = frame;
        mNumTrackableResults = numTrackableResults;
    }

    public Frame getFrame() {
        return mFrame;
    }

    public int getNumTrackableResults() {
        return mNumTrackableResults;
    }
}
