package com.vuforia;

import java.util.List;

/** Stand-in for a cloud query answer: status (2 = results, 1 = no match, 0 = no query, below 0 = error) and results. */
public class TargetFinderQueryResult {
    private final int mStatus;
    private final TargetSearchResultList mResults;

    TargetFinderQueryResult(int status, List<TargetSearchResult> results) {
        mStatus = status;
        mResults = new TargetSearchResultList(results);
    }

    public int getStatus() {
        return mStatus;
    }

    public TargetSearchResultList getResults() {
        return mResults;
    }
}
