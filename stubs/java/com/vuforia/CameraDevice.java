package com.vuforia;

/**
 * Stand-in for the Vuforia camera, which is not served here. The camera sees no picture: while
 * started, a background thread hands an empty frame (about 30 per second) to the registered
 * Vuforia callback. Focus modes are accepted while the camera runs.
 */
public class CameraDevice {
    public static final class FOCUS_MODE {
        public static final int FOCUS_MODE_NORMAL = 0;
        public static final int FOCUS_MODE_TRIGGERAUTO = 1;
        public static final int FOCUS_MODE_CONTINUOUSAUTO = 2;
    }

    private static final CameraDevice sInstance = new CameraDevice();
    private Thread mFrameThread;

    public static CameraDevice getInstance() {
        return sInstance;
    }

    public synchronized boolean start() {
        if (mFrameThread == null) {
            mFrameThread = new Thread(this::runFrames, "VuforiaCamera");
            mFrameThread.setDaemon(true);
            mFrameThread.start();
        }
        return true;
    }

    public boolean stop() {
        Thread thread;
        synchronized (this) {
            thread = mFrameThread;
            mFrameThread = null;
        }
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    public synchronized boolean setFocusMode(int focusMode) {
        return mFrameThread != null;
    }

    private synchronized boolean isCurrentFrameThread() {
        return mFrameThread == Thread.currentThread();
    }

    private void runFrames() {
        while (isCurrentFrameThread()) {
            // Seconds on a monotonic clock, like a camera timestamp.
            Vuforia.deliverFrame(new State(new Frame(System.nanoTime() / 1e9),
                    TrackerManager.getInstance().trackedCount()));
            try {
                Thread.sleep(33);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
