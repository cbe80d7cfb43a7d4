/*
 * Shows reward video ads on top of the base controller. showAd runs the base show logic first.
 * When the callback is a RewardVideoAdListener, it then registers a broadcast receiver tied to the
 * ad unit, the listener and the main-thread handler, and reports the show. It then starts the ad
 * activity. destroy unregisters that receiver, so the receiver field is the state shared between
 * showing and teardown.
 */
package com.sigmob.sdk.rewardVideoAd;

import android.content.Context;
import android.os.Bundle;

import com.sigmob.sdk.base.common.AdActivity;
import com.sigmob.sdk.base.common.AdHelper;
import com.sigmob.sdk.base.common.BaseAdController;
import com.sigmob.sdk.base.models.BaseAdUnit;

import java.util.Map;

public class RewardVideoAdController extends BaseAdController {

    private RewardVideoAdBroadcastReceiver receiver;

    protected RewardVideoAdController(AdHelper.Callback helperCallback) {
        super(helperCallback);
    }

    @Override
    public void showAd(Context context, BaseAdUnit baseAdUnit, Bundle bundle) {
        super.showAd(context, baseAdUnit, bundle);
        // Only a RewardVideoAdListener callback gets a receiver and the onShown call; any other
        // callback still has the activity started below, but without broadcast handling.
        if (this.helperCallback instanceof RewardVideoAdListener) {
            // Listen for the ad activity's broadcasts before it is started
            receiver = new RewardVideoAdBroadcastReceiver(baseAdUnit, (RewardVideoAdListener) this.helperCallback, mainHandler);
            receiver.register(receiver, context);
            this.helperCallback.onShown(baseAdUnit);
        }
        AdActivity.start(context, AdActivity.class, baseAdUnit, mainHandler, bundle, getActivityExtra());

    }

    @Override
    public void loadAd(Context context, Map<String, Object> serverExtras, BaseAdUnit baseAdUnit) {
        super.loadAd(context, serverExtras, baseAdUnit);
    }

    @Override
    public void destroy() {
        super.destroy();

        // The receiver is still null if showAd was never called or the callback was not a
        // RewardVideoAdListener, so it is skipped then.
        if (receiver != null) {
            receiver.unregister(receiver);
        }

    }


    /**
     * Reward video event callbacks; a callback of this type is what makes showAd register a
     * receiver.
     */
    interface RewardVideoAdListener extends AdHelper.Callback {

        void onAdError(BaseAdUnit baseAdUnit, String message);

        void onAdLoaded(BaseAdUnit baseAdUnit);

        void onAdShown(BaseAdUnit baseAdUnit);

        void onAdRewarded(BaseAdUnit baseAdUnit);

        void onAdClosed(BaseAdUnit baseAdUnit);
    }
}
