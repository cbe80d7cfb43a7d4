package com.sigmob.sdk.base.common;

import com.sigmob.sdk.base.models.BaseAdUnit;

/**
 * What an ad controller reports about its ad while loading and showing it.
 */
public class AdHelper {

    /**
     * Results from a download arrive on the main looper. onLoadStart runs on the thread that
     * called loadAd.
     */
    public interface Callback {
        void onLoadStart(BaseAdUnit adUnit);

        void onAdLoadSuccess(BaseAdUnit adUnit);

        void onAdLoadFailed(BaseAdUnit adUnit, String message);

        void onShown(BaseAdUnit adUnit);

        void onClicked(BaseAdUnit adUnit);

        void onDismissed(BaseAdUnit adUnit);

        void onVideoComplete(BaseAdUnit adUnit);

        void onVideoPlayStart(BaseAdUnit adUnit);

        void onVideoSkip(BaseAdUnit adUnit);

        void onVideoPlayEnd(BaseAdUnit adUnit);
    }
}
