/*
 * send builds the JSON body on the caller's thread, then a new thread POSTs it and reads the whole
 * answer. The response's ad object is stamped with the placement, load id and request id, then
 * wrapped as a BaseAdUnit. Every listener call is posted to the main looper. A non-zero error_code
 * goes to onRequestFailed with the server's message; otherwise onAdResponse gets the unit, which
 * may be null.
 */
package com.sigmob.sdk.base.network;

import android.os.Handler;
import android.os.Looper;

import com.sigmob.sdk.base.models.BaseAdUnit;
import com.sigmob.sdk.base.models.LoadAdRequest;
import com.sigmob.sdk.common.SdkContext;
import com.sigmob.sdk.common.models.SigmobError;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Sends an ad request to the ad server as JSON and hands the answer to its listener on the main
 * looper.
 */
public class AdsRequest {

    public interface Listener {
        void onAdResponse(BaseAdUnit adUnit, LoadAdRequest loadAdRequest);

        void onRequestFailed(int error_code, String message, String request_id, LoadAdRequest loadAdRequest);
    }

    public static void send(final String url, Map<String, String> campIds, List<BaseAdUnit> cachedAds,
                            final LoadAdRequest loadAdRequest, final Listener listener) {
        // All listener calls are posted through this handler, so they run on the main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final JSONObject body = new JSONObject();
        try {
            // cached_ads lists the crid of each passed ad, in list order.
            JSONArray cachedCrids = new JSONArray();
            for (BaseAdUnit adUnit : cachedAds) {
                cachedCrids.put(adUnit.getCrid());
            }
            // org.json removes a key whose value is put as null, so an unset last_crid,
            // last_camp_id or user_id is left out of the body.
            body.put("placement_id", loadAdRequest.getPlacementId())
                    .put("ad_type", loadAdRequest.getAdType())
                    .put("load_id", loadAdRequest.getLoadId())
                    .put("user_id", SdkContext.getUserId())
                    .put("last_crid", loadAdRequest.getLastCrid())
                    .put("last_camp_id", loadAdRequest.getLastCampid())
                    .put("request_scene_type", loadAdRequest.getRequest_scene_type())
                    .put("expired", loadAdRequest.isExpired())
                    .put("camp_ids", new JSONObject(campIds))
                    .put("cached_ads", cachedCrids);
        } catch (Exception e) {
            // A failure while building the body is thrown to the caller before any thread starts,
            // and the listener is never called.
            throw new IllegalArgumentException(e);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    // The body is written as UTF-8 and the stream closed before the response is
                    // read.
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes("UTF-8"));
                    }
                    ByteArrayOutputStream answer = new ByteArrayOutputStream();
                    // getInputStream throws for an HTTP error status, which takes the
                    // network-error path below.
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            answer.write(buffer, 0, n);
                        }
                    }
                    // A body that is not a JSON object throws here, which also takes the
                    // network-error path.
                    final JSONObject response = new JSONObject(answer.toString("UTF-8"));
                    final String request_id = response.optString("request_id");
                    // A missing error_code reads as 0, which counts as success.
                    final int error_code = response.optInt("error_code");
                    JSONObject ad = response.optJSONObject("ad");
                    // put changes the server's ad object and overwrites same-named fields; e.g. a
                    // server ad with "request_id":"x" under a top-level "r1" ends up with "r1".
                    final BaseAdUnit adUnit = ad == null ? null : new BaseAdUnit(ad
                            .put("adslot_id", loadAdRequest.getPlacementId())
                            .put("load_id", loadAdRequest.getLoadId())
                            .put("request_id", request_id).toString());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // error_code is checked first, so a failure is reported even if an ad
                            // came back; success without an ad passes null.
                            if (error_code != 0) {
                                listener.onRequestFailed(error_code, response.optString("error_message"), request_id, loadAdRequest);
                            } else {
                                listener.onAdResponse(adUnit, loadAdRequest);
                            }
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Any exception, whether I/O or JSON, is reported with the network
                            // error code, its message and a null request id.
                            listener.onRequestFailed(SigmobError.ERROR_SIGMOB_NETWORK.getErrorCode(), e.getMessage(), null, loadAdRequest);
                        }
                    });
                }
            }
        }).start();
    }
}
