package com.sigmob.sdk.common;

import android.content.Context;

import com.sigmob.sdk.SdkCore;

/**
 * The SDK's shared state: the app context that SdkCore got and the user id sent with each ad
 * request.
 */
public class SdkContext {

    private static final SdkContext instance = new SdkContext();
    /**
     * Static and shared by all requests. While null, user_id is left out of the request body.
     */
    private static String userId;

    public static SdkContext getInstance() {
        return instance;
    }

    public Context getContext() {
        // Needs SdkCore.initialize to have run.
        return SdkCore.instance.getContext();
    }

    public static void setUserId(String userId) {
        SdkContext.userId = userId;
    }

    public static String getUserId() {
        return userId;
    }
}
