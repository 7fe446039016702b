package com.vuforia;

import java.util.List;

/** Stand-in for the list of cloud search results. */
public class TargetSearchResultList {
    private final List<TargetSearchResult> mResults;

    TargetSearchResultList(List<TargetSearchResult> results) {
        mResults = results;
    }

    public boolean empty() {
        return mResults.isEmpty();
    }

    public TargetSearchResult at(int index) {
        return mResults.get(index);
    }
}
