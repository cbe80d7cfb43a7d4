/*
 * Listens for the ad event broadcast and turns each event for its own ad into a call on the
 * controller's listener. register must come before unregister, because register stores the context
 * that unregister uses. On Android 13 and later the receiver is registered as not exported.
 * Callbacks run on the thread of the handler passed in.
 */
package com.sigmob.sdk.rewardVideoAd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import com.sigmob.sdk.base.common.AdActivity;
import com.sigmob.sdk.base.models.BaseAdUnit;

/**
 * Hands the broadcasts of one ad's AdActivity on to the listener, on the given handler's thread.
 */
public class RewardVideoAdBroadcastReceiver extends BroadcastReceiver {

    private final BaseAdUnit adUnit;
    private final RewardVideoAdController.RewardVideoAdListener listener;
    private final Handler handler;
    private final long broadcastIdentifier;
    private Context context;

    public RewardVideoAdBroadcastReceiver(BaseAdUnit adUnit, RewardVideoAdController.RewardVideoAdListener listener, Handler handler) {
        this.adUnit = adUnit;
        this.listener = listener;
        this.handler = handler;
        // The int hashCode of the request id, widened to long; a broadcast must carry this same
        // value under broadcastIdentifier, so events of other ads are ignored.
        this.broadcastIdentifier = adUnit.getRequest_id().hashCode();
    }

    /**
     * The receiver argument is what gets registered, and it need not be this object; unregister
     * must be given the same one.
     */
    public void register(BroadcastReceiver receiver, Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter(AdActivity.ACTION_AD_EVENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, null, handler, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, null, handler);
        }
    }

    public void unregister(BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the extra reads as 0, which matches only when the request id's hash
        // is 0.
        if (intent.getLongExtra("broadcastIdentifier", 0) != broadcastIdentifier) {
            return;
        }
        // String.valueOf turns a missing event into "null", so the switch cannot throw on null; an
        // event matching no case leads to no call.
        switch (String.valueOf(intent.getStringExtra("event"))) {
            case AdActivity.EVENT_PLAY_START:
                listener.onVideoPlayStart(adUnit);
                break;
            case AdActivity.EVENT_COMPLETE:
                listener.onVideoComplete(adUnit);
                break;
            case AdActivity.EVENT_PLAY_END:
                listener.onVideoPlayEnd(adUnit);
                break;
            case AdActivity.EVENT_SKIP:
                listener.onVideoSkip(adUnit);
                break;
            case AdActivity.EVENT_CLICK:
                listener.onClicked(adUnit);
                break;
            case AdActivity.EVENT_DISMISS:
                listener.onDismissed(adUnit);
                break;
            case AdActivity.EVENT_ERROR:
                listener.onAdError(adUnit, intent.getStringExtra("message"));
                break;
        }
    }
}
