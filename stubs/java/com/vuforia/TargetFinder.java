package com.vuforia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Vuforia cloud recognition, which is not served here. There is no cloud service:
 * the keys given to startInit are passed on to no one, and what the service would answer is set
 * by the run through system properties.
 * <ul>
 * <li>{@code vuforia.stub.initState}: the init state after waitUntilInitFinished (default 2 =
 * success; -1 no network, -2 service not available).</li>
 * <li>{@code vuforia.stub.target}: the cloud target id the camera is pointed at (unset = none).
 * While recognition runs, updateQueryResults answers status 2 with that one target (tracking
 * rating 5) unless it is tracked already, else 1 (no new match); 0 while recognition is stopped.</li>
 * <li>{@code vuforia.stub.queryStatus}: a negative query error code (-1..-8) answered instead
 * while recognition runs (unset = none).</li>
 * </ul>
 */
public class TargetFinder {
    private int mInitState = 0;
    private boolean mRecognizing;
    private final Map<String, Trackable> mTracked = new HashMap<>();

    public synchronized boolean startInit(String accessKey, String secretKey) {
        mInitState = 1;
        return true;
    }

    public synchronized void waitUntilInitFinished() {
        mInitState = Integer.getInteger("vuforia.stub.initState", 2);
    }

    public synchronized int getInitState() {
        return mInitState;
    }

    public synchronized boolean startRecognition() {
        mRecognizing = mInitState == 2;
        return mRecognizing;
    }

    public synchronized boolean stop() {
        mRecognizing = false;
        return true;
    }

    public synchronized TargetFinderQueryResult updateQueryResults() {
        List<TargetSearchResult> results = Collections.emptyList();
        if (!mRecognizing) {
            return new TargetFinderQueryResult(0, results);
        }
        Integer error = Integer.getInteger("vuforia.stub.queryStatus");
        if (error != null && error < 0) {
            return new TargetFinderQueryResult(error, results);
        }
        String target = System.getProperty("vuforia.stub.target");
        if (target == null || target.isEmpty() || mTracked.containsKey(target)) {
            return new TargetFinderQueryResult(1, results);
        }
        results = new ArrayList<>();
        results.add(new CloudRecoSearchResult(target, (short) 5));
        return new TargetFinderQueryResult(2, results);
    }

    /** Tracks the result's target; the same target gives the same Trackable again. */
    public synchronized Trackable enableTracking(TargetSearchResult result) {
        String id = result.getUniqueTargetId();
        Trackable trackable = mTracked.get(id);
        if (trackable == null) {
            trackable = new Trackable(id);
            mTracked.put(id, trackable);
        }
        return trackable;
    }

    public synchronized void clearTrackables() {
        mTracked.clear();
    }

    public synchronized boolean deinit() {
        mRecognizing = false;
        mTracked.clear();
        mInitState = 0;
        return true;
    }

    /** Tracked targets the camera still sees (the one that vuforia.stub.target names). */
    synchronized int trackedCount() {
        return mTracked.containsKey(System.getProperty("vuforia.stub.target", "")) ? 1 : 0;
    }
}
