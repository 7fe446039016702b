package com.vuforia;

/**
 * Stand-in for the Vuforia tracker manager, which knows only the ObjectTracker type. initTracker
 * hands back the tracker already made when called twice.
 */
public class TrackerManager {
    private static final TrackerManager sInstance = new TrackerManager();
    private ObjectTracker mObjectTracker;

    public static TrackerManager getInstance() {
        return sInstance;
    }

    public synchronized Tracker getTracker(int type) {
        return type == ObjectTracker.getClassType() ? mObjectTracker : null;
    }

    public synchronized Tracker initTracker(int type) {
        if (type != ObjectTracker.getClassType()) {
            return null;
        }
        if (mObjectTracker == null) {
            mObjectTracker = new ObjectTracker();
        }
        return mObjectTracker;
    }

    public synchronized boolean deinitTracker(int type) {
        if (type != ObjectTracker.getClassType() || mObjectTracker == null) {
            return false;
        }
        mObjectTracker.stop();
        mObjectTracker.getTargetFinder().deinit();
        mObjectTracker = null;
        return true;
    }

    /** Targets tracked in the current frame: none unless the object tracker runs. */
    synchronized int trackedCount() {
        return mObjectTracker != null && mObjectTracker.isStarted()
                ? mObjectTracker.getTargetFinder().trackedCount() : 0;
    }
}
