package com.sigmob.sdk.rewardVideoAd;

import com.sigmob.sdk.base.models.LoadAdRequest;

/**
 * The app's entry to reward video ads: the one shared manager, with loading and the ready check
 * open to the app.
 */
public class RewardVideoAd extends RewardVideoAdManager {

    /**
     * Set lazily by sharedInstance(); the package-private constructor still lets tests build their
     * own managers.
     */
    private static RewardVideoAd instance;

    RewardVideoAd() {
    }

    /**
     * synchronized, so two first callers on different threads cannot each create an instance.
     */
    public static synchronized RewardVideoAd sharedInstance() {
        if (instance == null) {
            instance = new RewardVideoAd();
        }
        return instance;
    }

    @Override
    public void loadAd(LoadAdRequest loadAdRequest) {
        super.loadAd(loadAdRequest);
    }

    @Override
    public boolean isAdAvailable(String placementId) {
        return super.isAdAvailable(placementId);
    }
}
