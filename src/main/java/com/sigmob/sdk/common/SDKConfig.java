package com.sigmob.sdk.common;

/**
 * The SDK's settings: the URL of the ad server that ad requests are sent to.
 */
public class SDKConfig {

    private static final SDKConfig instance = new SDKConfig();
    /**
     * Null until setAdsUrl is called.
     */
    private String adsUrl;

    public static SDKConfig sharedInstance() {
        return instance;
    }

    public String getAdsUrl() {
        return adsUrl;
    }

    public void setAdsUrl(String adsUrl) {
        this.adsUrl = adsUrl;
    }
}
