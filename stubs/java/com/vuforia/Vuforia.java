package com.vuforia;

/**
 * Stand-in for the Vuforia SDK entry point, which is not served here. Init always succeeds (the
 * cloud side is answered by TargetFinder); camera frames from CameraDevice go to the one
 * registered callback.
 */
public class Vuforia {
    public interface UpdateCallback {
        /** Called on the camera's frame thread for every frame. */
        void onUpdate(State state);
    }

    private static volatile UpdateCallback sCallback;

    /** Returns the init progress: 100 when done. */
    public static int init() {
        return 100;
    }

    public static void deinit() {
    }

    public static void registerCallback(UpdateCallback callback) {
        sCallback = callback;
    }

    /** The stand-in draws no camera picture, so the GL surface needs no alpha. */
    public static boolean requiresAlpha() {
        return false;
    }

    static void deliverFrame(State state) {
        UpdateCallback callback = sCallback;
        if (callback != null) {
            callback.onUpdate(state);
        }
    }
}
