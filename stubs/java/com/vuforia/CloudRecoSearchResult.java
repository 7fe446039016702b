package com.vuforia;

/** Stand-in for a cloud recognition result: a search result with a tracking rating. */
public class CloudRecoSearchResult extends TargetSearchResult {
    private final short mTrackingRating;

    CloudRecoSearchResult(String uniqueTargetId, short trackingRating) {
        super(getClassType(), uniqueTargetId);
        mTrackingRating = trackingRating;
    }

    public static int getClassType() {
        return 1;
    }

    public short getTrackingRating() {
        return mTrackingRating;
    }
}
