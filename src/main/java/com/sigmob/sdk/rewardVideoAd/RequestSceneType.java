package com.sigmob.sdk.rewardVideoAd;

/**
 * Why an ad request is sent: the app's load, or the follow-up after a show.
 */
public enum RequestSceneType {
    /**
     * getValue() is the request_scene_type the ad request carries: 0 or 1.
     */
    NormalRequest(0),
    AutoNextPreload(1);

    private final int value;

    RequestSceneType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
