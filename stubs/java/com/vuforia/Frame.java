package com.vuforia;

/** Stand-in for a Vuforia camera frame (no picture): only its time stamp in seconds. */
public class Frame {
    private final double mTimeStamp;

    Frame(double timeStamp) {
        mTimeStamp = timeStamp;
    }

    public double getTimeStamp() {
        return mTimeStamp;
    }
}
