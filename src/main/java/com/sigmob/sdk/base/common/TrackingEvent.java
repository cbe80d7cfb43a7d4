package com.sigmob.sdk.base.common;

/**
 * The events whose tracking URLs an ad carries, by their name in the ad's "tracking" object.
 */
public enum TrackingEvent {
    /**
     * Each name must match a key in the ad's "tracking" object, or the event has no URLs.
     */
    AD_LOAD("load"),
    AD_LOAD_SUCCESS("load_success"),
    AD_LOAD_FAILURE("load_failure");

    private final String name;

    TrackingEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
