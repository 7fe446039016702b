package com.panframe.android.lib;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Stand-in for a PanFrame 360 video asset, which decodes nothing. Status changes are posted to the
 * observer on the main thread: LOADED after creation; PLAYING / PAUSED / STOPPED from play /
 * pause / stop; COMPLETE when the playback time reaches the duration. The playback time follows
 * SystemClock.uptimeMillis (the main looper's clock) while playing. The duration is the system
 * property {@code panframe.stub.duration} in seconds (default 5). A released asset reports nothing.
 */
public class PFAsset {
    private final Uri mUri;
    private final float mDuration;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mComplete = this::complete;
    private PFAssetObserver mObserver;
    private volatile PFAssetStatus mStatus = PFAssetStatus.STOPPED;
    // 再生開始時の位置(秒)と開始時刻
    private volatile float mPosition;
    private volatile long mStartedAt;
    private float mVolume = 1.0f;

    PFAsset(Uri uri, PFAssetObserver observer) {
        mUri = uri;
        mObserver = observer;
        mDuration = Float.parseFloat(System.getProperty("panframe.stub.duration", "5"));
        mHandler.post(() -> {
            if (mObserver != null) {
                if (mStatus == PFAssetStatus.STOPPED) {
                    mStatus = PFAssetStatus.LOADED;
                }
                mObserver.onStatusMessage(this, PFAssetStatus.LOADED);
            }
        });
    }

    public synchronized void play() {
        if (mObserver == null || mStatus == PFAssetStatus.PLAYING) {
            return;
        }
        if (mStatus == PFAssetStatus.COMPLETE) {
            mPosition = 0;
        }
        start();
        report(PFAssetStatus.PLAYING);
    }

    public synchronized void pause() {
        if (mStatus != PFAssetStatus.PLAYING) {
            return;
        }
        mPosition = getPlaybackTime();
        mHandler.removeCallbacks(mComplete);
        report(PFAssetStatus.PAUSED);
    }

    public synchronized void stop() {
        if (mObserver == null || mStatus == PFAssetStatus.STOPPED) {
            return;
        }
        mPosition = 0;
        mHandler.removeCallbacks(mComplete);
        report(PFAssetStatus.STOPPED);
    }

    public synchronized void release() {
        mHandler.removeCallbacksAndMessages(null);
        mObserver = null;
    }

    public PFAssetStatus getStatus() {
        return mStatus;
    }

    /** Seeks to sec, kept within 0..duration. */
    public synchronized void setPLaybackTime(float sec) {
        mPosition = Math.max(0, Math.min(sec, mDuration));
        if (mStatus == PFAssetStatus.PLAYING) {
            start();
        }
    }

    public float getPlaybackTime() {
        if (mStatus != PFAssetStatus.PLAYING) {
            return mPosition;
        }
        return Math.min(mDuration, mPosition + (SystemClock.uptimeMillis() - mStartedAt) / 1000f);
    }

    public float getDuration() {
        return mDuration;
    }

    public void setVolume(float volume) {
        mVolume = volume;
    }

    /** Streamed, never downloaded. */
    public int getDownloadProgress() {
        return 0;
    }

    public String getUrl() {
        return String.valueOf(mUri);
    }

    private void start() {
        mStartedAt = SystemClock.uptimeMillis();
        mHandler.removeCallbacks(mComplete);
        mHandler.postDelayed(mComplete, (long) ((mDuration - mPosition) * 1000));
    }

    private synchronized void complete() {
        mPosition = mDuration;
        report(PFAssetStatus.COMPLETE);
    }

    private void report(final PFAssetStatus status) {
        mStatus = status;
        mHandler.post(() -> {
            if (mObserver != null) {
                mObserver.onStatusMessage(this, status);
            }
        });
    }
}
