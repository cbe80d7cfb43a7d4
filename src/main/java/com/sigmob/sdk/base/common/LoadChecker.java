package com.sigmob.sdk.base.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sigmob.sdk.common.models.SigmobError;

/**
 * Checks, before an ad request, that the device can load an ad.
 */
public class LoadChecker {

    public static SigmobError checkLoad(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // Null means the device may load. No active network, or one not yet connected, gives the
        // network error.
        return network != null && network.isConnected() ? null : SigmobError.ERROR_SIGMOB_NETWORK;
    }
}
