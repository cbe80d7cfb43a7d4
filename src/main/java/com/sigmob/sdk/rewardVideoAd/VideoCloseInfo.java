package com.sigmob.sdk.rewardVideoAd;

/**
 * How an ad was closed: completed is true when its video was watched to the end.
 */
public class VideoCloseInfo {

    private final int adType;
    private final String placementId;
    private final boolean completed;

    /**
     * completed is false when the ad is closed during the video, and true after the video played
     * to its end, as the tests check.
     */
    public VideoCloseInfo(int adType, String placementId, boolean completed) {
        this.adType = adType;
        this.placementId = placementId;
        this.completed = completed;
    }

    public int getAdType() {
        return adType;
    }

    public String getPlacementId() {
        return placementId;
    }

    public boolean isCompleted() {
        return completed;
    }
}
