package com.sigmob.sdk.rewardVideoAd;

/**
 * What the app is told about its reward video ads, by placement id.
 */
public interface VideoAdListener {

    /**
     * Load success. For a fresh load the tests see onVideoAdPreLoadSuccess first; a load while an
     * ad is ready gives only this call.
     */
    void onVideoAdLoadSuccess(String placementId);

    void onVideoAdLoadError(int error_code, String message, String placementId);

    void onVideoAdPreLoadSuccess(String placementId);

    /**
     * Sent together with onVideoAdLoadError, with the same code and message, when no ad comes
     * back.
     */
    void onVideoAdPreLoadFail(int error_code, String message, String placementId);

    void onVideoAdPlayStart(String placementId);

    void onVideoAdPlayComplete(String placementId);

    void onVideoAdPlayEnd(String placementId);

    void onVideoAdClicked(String placementId);

    /**
     * @param info says whether the video was watched to the end, and so whether to reward
     */
    void onVideoAdClosed(VideoCloseInfo info, String placementId);

    void onVideoAdPlayError(int error_code, String message, String placementId);
}
