package com.vuforia;

/** Stand-in for a cloud search result: its type and the target id. */
public class TargetSearchResult {
    private final int mType;
    private final String mUniqueTargetId;

    TargetSearchResult(int type, String uniqueTargetId) {
        mType = type;
        mUniqueTargetId = uniqueTargetId;
    }

    public boolean isOfType(int type) {
        return mType == type;
    }

    public String getUniqueTargetId() {
        return mUniqueTargetId;
    }
}
