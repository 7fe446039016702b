package com.vuforia;

/** Stand-in for a tracked target: named by its cloud target id. */
public class Trackable {
    private final String mName;

    Trackable(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
