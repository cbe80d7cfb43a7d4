/*
 * Placement and user id are fixed at construction, and each instance draws its own random load id.
 * The other fields are settable and default to null, 0 or false. AdsRequest copies these values
 * into the request JSON and also stamps the load id onto the returned ad unit, which ties later
 * reports back to this request.
 */
package com.sigmob.sdk.base.models;

import java.util.UUID;

/**
 * An app's request for a placement's ad, also used for the follow-up request after a show.
 */
public class LoadAdRequest {

    private final String placementId;
    private final String userId;
    /**
     * A new UUID for each instance, so a follow-up request carries a load id different from the
     * first one.
     */
    private final String loadId = UUID.randomUUID().toString();
    /**
     * There is no setter, so every request is sent with ad_type 1.
     */
    private int adType = 1;
    private String adScene;
    /**
     * Sent as last_crid and last_camp_id; while they are null, the JSON put drops those keys from
     * the body.
     */
    private String lastCrid;
    private String lastCampid;
    /**
     * Sent as request_scene_type; it stays 0 unless set.
     */
    private int request_scene_type;
    private boolean expired;
    private boolean enable_keep_on;
    private boolean enable_screen_lock_displayad;

    public LoadAdRequest(String placementId, String userId) {
        this.placementId = placementId;
        this.userId = userId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getUserId() {
        return userId;
    }

    public String getLoadId() {
        return loadId;
    }

    public int getAdType() {
        return adType;
    }

    public String getAdScene() {
        return adScene;
    }

    public void setAdScene(String adScene) {
        this.adScene = adScene;
    }

    public String getLastCrid() {
        return lastCrid;
    }

    public void setLastCrid(String lastCrid) {
        this.lastCrid = lastCrid;
    }

    public String getLastCampid() {
        return lastCampid;
    }

    public void setLastCampid(String lastCampid) {
        this.lastCampid = lastCampid;
    }

    public int getRequest_scene_type() {
        return request_scene_type;
    }

    public void setRequest_scene_type(int request_scene_type) {
        this.request_scene_type = request_scene_type;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public boolean isEnable_keep_on() {
        return enable_keep_on;
    }

    public void setEnable_keep_on(boolean enable_keep_on) {
        this.enable_keep_on = enable_keep_on;
    }

    public boolean isEnable_screen_lock_displayad() {
        return enable_screen_lock_displayad;
    }

    public void setEnable_screen_lock_displayad(boolean enable_screen_lock_displayad) {
        this.enable_screen_lock_displayad = enable_screen_lock_displayad;
    }
}
