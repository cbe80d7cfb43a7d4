/*
 * Holds the raw JSON string. Getters read through ad(), so a missing field gives 0 from optInt or
 * "" from optString. The file paths come from the app cache dir and the crid. insertToDB writes
 * the same JSON as one row of the ads table. Only json, load_id and macroCommon survive
 * serialization.
 */
package com.sigmob.sdk.base.models;

import android.content.ContentValues;
import android.database.SQLException;

import com.sigmob.sdk.SdkCore;
import com.sigmob.sdk.base.common.TrackingEvent;
import com.sigmob.sdk.common.SdkContext;
import com.sigmob.sdk.common.db.DbHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One ad as the server sent it, with the placement, load and request ids that AdsRequest added.
 * It is stored in the ads table as that JSON, and its files are kept in a folder of its own.
 */
public class BaseAdUnit implements Serializable {

    private final String json;
    /**
     * Not serialized, so it is null after the unit crosses an Intent until ad() rebuilds it.
     */
    private transient JSONObject ad;
    private String load_id;
    /**
     * Serialized with the unit, so macros added before it is passed in an Intent travel with it.
     */
    private final RewardVideoMacroCommon macroCommon = new RewardVideoMacroCommon();

    public BaseAdUnit(String json) throws JSONException {
        this.ad = new JSONObject(json);
        this.json = json;
        // Read once here; setLoad_id changes only this field, while the stored JSON keeps the
        // original value.
        this.load_id = ad.optString("load_id");
    }

    private JSONObject ad() {
        // Parsed again after the unit was passed on in an Intent; the JSON was valid when built.
        if (ad == null) {
            try {
                ad = new JSONObject(json);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return ad;
    }

    public int getAd_type() {
        return ad().optInt("ad_type");
    }

    public String getAdslot_id() {
        return ad().optString("adslot_id");
    }

    public String getLoad_id() {
        return load_id;
    }

    public void setLoad_id(String load_id) {
        this.load_id = load_id;
    }

    public int getPlayMode() {
        // A missing play_mode reads as 0, which BaseAdController treats as download-and-store.
        return ad().optInt("play_mode");
    }

    public String getAd_source_channel() {
        return ad().optString("ad_source_channel");
    }

    public String getCrid() {
        return ad().optString("crid");
    }

    public String getCamp_id() {
        return ad().optString("camp_id");
    }

    public String getRequest_id() {
        return ad().optString("request_id");
    }

    /**
     * @return the time in milliseconds for which the ad stays valid once loaded, 0 for no limit
     */
    public int getAdExpiredTime() {
        return ad().optInt("expired_time");
    }

    public String getVideo_url() {
        return ad().optString("video_url");
    }

    public String getEndcard_url() {
        return ad().optString("endcard_url");
    }

    public List<String> getTrackingUrls(TrackingEvent event) {
        List<String> urls = new ArrayList<String>();
        JSONObject tracking = ad().optJSONObject("tracking");
        // A missing tracking object or event array gives an empty list, never null; e.g.
        // {"tracking":{"load":["u1","u2"]}} yields [u1, u2] for AD_LOAD and [] for
        // AD_LOAD_SUCCESS.
        JSONArray list = tracking == null ? null : tracking.optJSONArray(event.getName());
        for (int i = 0; list != null && i < list.length(); i++) {
            urls.add(list.optString(i));
        }
        return urls;
    }

    private File getFileDir() {
        // The folder is keyed only by crid, so two units with the same crid share one set of
        // files.
        return new File(SdkContext.getInstance().getContext().getCacheDir(), "sigmob/" + getCrid());
    }

    public String getVideoPath() {
        // For crid "c1" this is <cacheDir>/sigmob/c1/video.
        return new File(getFileDir(), "video").getPath();
    }

    public String getEndCardIndexPath() {
        return new File(getFileDir(), "endcard/index.html").getPath();
    }

    public boolean isVideoExist() {
        return new File(getVideoPath()).exists();
    }

    public boolean isEndCardIndexExist() {
        return new File(getEndCardIndexPath()).exists();
    }

    public RewardVideoMacroCommon getMacroCommon() {
        return macroCommon;
    }

    public void insertToDB(DbHelper.InsertCallback callback) {
        ContentValues values = new ContentValues();
        values.put("adslot_id", getAdslot_id());
        values.put("request_id", getRequest_id());
        // Epoch milliseconds at insert time.
        values.put("create_time", System.currentTimeMillis());
        values.put("ad", json);
        try {
            // insertOrThrow raises SQLException on failure, which goes to onFailed; the callback
            // runs on the calling thread before this method returns.
            SdkCore.instance.getDbHelper().getWritableDatabase().insertOrThrow("ads", null, values);
        } catch (SQLException e) {
            callback.onFailed(e);
            return;
        }
        // Kept outside the try, so an exception thrown inside onSuccess is never reported as
        // onFailed.
        callback.onSuccess();
    }
}
