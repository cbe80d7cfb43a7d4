/*
 * Drives the rewarded-video flow for each placement: loadAd checks the request and calls
 * requestAd, which either reports an already ready ad at once or sends a network request with this
 * object as the listener. Responses register a RewardVideoAdController per placement and mark the
 * ad ready in one of two ways. For play mode 0 that happens after the controller's resource load
 * succeeds; for any other mode it happens after the ad is written to the database. play reads the
 * newest stored ad for the placement and showAd hands it to the controller. Controller callbacks
 * update the playing and completed flags, report tracking points and queue the next request.
 * Status, load-time and expiry maps are keyed by placement id, which the callbacks read back from
 * the ad unit's adslot id. Load and error notices are posted to the main looper.
 */
package com.sigmob.sdk.rewardVideoAd;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sigmob.logger.SigmobLog;
import com.sigmob.sdk.SdkCore;
import com.sigmob.sdk.base.common.AdCacheManager;
import com.sigmob.sdk.base.common.LoadChecker;
import com.sigmob.sdk.base.common.PointReporter;
import com.sigmob.sdk.base.common.TrackingEvent;
import com.sigmob.sdk.base.models.BaseAdUnit;
import com.sigmob.sdk.base.models.LoadAdRequest;
import com.sigmob.sdk.base.models.RewardVideoMacroCommon;
import com.sigmob.sdk.base.network.AdTracker;
import com.sigmob.sdk.base.network.AdsRequest;
import com.sigmob.sdk.common.SDKConfig;
import com.sigmob.sdk.common.SdkContext;
import com.sigmob.sdk.common.db.DbHelper;
import com.sigmob.sdk.common.models.AdStatus;
import com.sigmob.sdk.common.models.SigmobError;
import com.sigmob.sdk.common.mta.PointEntitySigmob;
import com.sigmob.sdk.common.mta.PointEntitySigmobError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * One instance gets both the network request outcomes and the controller playback callbacks, so
 * every map below is shared by both paths.
 */
public class RewardVideoAdManager implements AdsRequest.Listener, RewardVideoAdController.RewardVideoAdListener {

    /**
     * Set true in onShown and false in onDismissed or onAdError; while it is true, play refuses to
     * start another ad.
     */
    private boolean playing = false;
    /**
     * Reset in onShown and set in onVideoComplete, then copied into VideoCloseInfo when the ad is
     * dismissed.
     */
    private boolean completed;
    /**
     * Stored by showAd and reused by onShown or onVideoPlayEnd to send the follow-up request with
     * the last crid and camp id filled in.
     */
    private LoadAdRequest currentRequest;
    /**
     * Counts the requestAd calls that found an ad already ready since the last network send. For
     * example, two ready hits followed by a real request report ready_filters "2", and the count
     * then drops back to 0.
     */
    private int readyFilters;

    /**
     * Status per placement. A missing entry counts as not ready both in showAd and in
     * isAdAvailable.
     */
    private Map<String, AdStatus> adStatuses = new HashMap<String, AdStatus>();


    /**
     * May be null; every notification checks it before calling.
     */
    private VideoAdListener listener;


    //处理一些广告的具体事件回调
    private final Handler mainHandler = new Handler(Looper.getMainLooper());


    /**
     * One controller per placement, created lazily in requestAd or onAdResponse. It is kept in the
     * map after cleanup and reused by later shows.
     */
    private final Map<String, RewardVideoAdController> interstitials =
            new HashMap<String, RewardVideoAdController>();

    /**
     * Wall-clock milliseconds at which each placement became ready. The entry is removed when the
     * ad is shown, so isExpired is false for that placement until it is ready again.
     */
    private Map<String, Long> loadTimes = new HashMap<String, Long>();

    /**
     * Expiry duration taken from the ad unit, compared in isExpired against elapsed milliseconds;
     * a missing entry or 0 means the ad never expires.
     */
    private Map<String, Integer> expiredTimes = new HashMap<String, Integer>();
    // crid -> camp_id of ads from source channel "1000"
    private Map<String, String> campIds = new HashMap<String, String>();


    /**
     * Instantiates a new Reward video ad manager.
     */
    protected RewardVideoAdManager() {

    }



    /**
     * Re-checks every known placement through isAdAvailable, which moves expired or incomplete ads
     * from Ready to None as a side effect. requestAd runs this first, so its Ready test only sees
     * ads that are still valid.
     */
    private void validateAll() {

        synchronized (this) {

            for (final String placementId : adStatuses.keySet()) {
                // The returned boolean is ignored; only the status change made inside the call
                // matters here.
                isAdAvailable(placementId);
            }
        }
    }



    /**
     * Posted to the main thread; an error code of 0 is dropped and never reaches the listener.
     */
    private void notifyPlayError(final int error_code, final String message, final String placementId) {

        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {

                if (listener != null && error_code != 0) {
                    listener.onVideoAdPlayError(error_code, message, placementId);
                }
            }
        });
    }



    /**
     * Tags the error point with the server request id rather than a load id, so it can be matched
     * to the failed HTTP request.
     */
    private void reportServerError(final int ad_type, final String placement_id, final String request_id, int error_code, String message) {

        PointReporter.reportError("server_error", error_code, message, null, new PointReporter.Decorator() {


            @Override
            public void decorate(Object e) {
                // Fields are filled only when the reporter builds an error entity; any other
                // entity type passes through undecorated.
                if (e instanceof PointEntitySigmobError) {

                    ((PointEntitySigmobError) e).setRequest_id(request_id);
                    ((PointEntitySigmobError) e).setPlacement_id(placement_id);
                    ((PointEntitySigmobError) e).setAdtype(String.valueOf(ad_type));
                }
            }
        });

    }

    /**
     * Report load event.
     *
     * @param adUnit       the ad unit
     * @param eventType    the event type
     * @param ad_type      the ad type
     * @param placement_id the placement id
     * @param load_id      the load id
     * @param error_code   the error code
     * @param message      the message
     */
    private void reportLoadEvent(BaseAdUnit adUnit, final String eventType, final int ad_type, final String placement_id, final String load_id, final int error_code, final String message) {


        // Unlike reportServerError, this tags the load id and may carry the ad unit, so download
        // and play failures can be tied to a particular ad.
        PointReporter.reportError(eventType, error_code, message, adUnit, new PointReporter.Decorator() {

            @Override
            public void decorate(Object e) {
                if (e instanceof PointEntitySigmobError) {
                    ((PointEntitySigmobError) e).setLoad_id(load_id);
                    ((PointEntitySigmobError) e).setPlacement_id(placement_id);
                    ((PointEntitySigmobError) e).setAdtype(String.valueOf(ad_type));
                }
            }
        });

    }


    /**
     * Report ad event.
     *
     * @param status       the status
     * @param eventType    the event type
     * @param ad_type      the ad type
     * @param adUnit       the ad unit
     * @param placement_id the placement id
     * @param load_id      the load id
     */
    private void reportAdEvent(final String status, final String eventType, final int ad_type, BaseAdUnit adUnit, final String placement_id, final String load_id) {
        PointReporter.reportEvent(eventType, status, adUnit, new PointReporter.Decorator() {

            @Override
            public void decorate(Object e) {

                // Only PointEntitySigmob instances get the placement, ad type and load id; a null
                // status is passed straight to the reporter.
                if (e instanceof PointEntitySigmob) {

                    ((PointEntitySigmob) e).setPlacement_id(placement_id);
                    ((PointEntitySigmob) e).setAdtype(String.valueOf(ad_type));
                    ((PointEntitySigmob) e).setLoad_id(load_id);
                }
            }
        });
    }

    /**
     * Same as reportAdEvent plus the request id; used for a failed response, where no ad unit
     * exists yet.
     */
    private void reportAdEventWithRequest(final String status, final String eventType, final int ad_type, BaseAdUnit adUnit, final String placement_id, final String load_id, final String request_id) {
        PointReporter.reportEvent(eventType, status, adUnit, new PointReporter.Decorator() {

            @Override
            public void decorate(Object e) {

                if (e instanceof PointEntitySigmob) {

                    ((PointEntitySigmob) e).setPlacement_id(placement_id);
                    ((PointEntitySigmob) e).setAdtype(String.valueOf(ad_type));
                    ((PointEntitySigmob) e).setLoad_id(load_id);
                    ((PointEntitySigmob) e).setRequest_id(request_id);
                }
            }
        });
    }



    /**
     * Report request event.
     *
     * @param status        the status
     * @param eventType     the event type
     * @param ad_type       the ad type
     * @param placement_id  the placement id
     * @param load_id       the load id
     * @param ready_filters the ready filters
     */
    private void reportRequestEvent(final String status, final String eventType, final int ad_type, final  String placement_id, final String load_id, final String ready_filters) {


        // No ad unit is attached because the request has not been answered yet.
        PointReporter.reportEvent(eventType, status, null, new PointReporter.Decorator() {

            @Override
            public void decorate(Object e) {

                // ready_filters carries the readyFilters count as it was when the request was
                // sent.
                if (e instanceof PointEntitySigmob) {

                    ((PointEntitySigmob) e).setPlacement_id(placement_id);
                    ((PointEntitySigmob) e).setAdtype(String.valueOf(ad_type));
                    ((PointEntitySigmob) e).setLoad_id(load_id);
                    ((PointEntitySigmob) e).setReady_filters(ready_filters);
                }
            }
        });
    }

    /**
     * Posted to the main thread; unlike notifyPlayError, every error code is forwarded, including
     * 0.
     */
    private void notifyPreLoadFail(final int error_code, final String message, final String placementId) {

        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoAdPreLoadFail(error_code, message, placementId);
                }
            }
        });
    }



    /**
     * Chooses between an instant result for a still-valid ready ad and a network request. Every
     * failure path sets the status back to None before notifying, so a later load can retry.
     */
    private void requestAd(final LoadAdRequest loadAdRequest) {

        String placementId = loadAdRequest.getPlacementId();


        // Must run before the status test below, or an expired ad or one with missing files would
        // still be reported as loaded.
        validateAll();
        if (adStatuses.get(placementId) == AdStatus.AdStatusReady) {
            readyFilters++;

            // Ensures showAd finds a controller even when this placement became ready without a
            // response in this path.
            if (interstitials.get(placementId) == null) {
                RewardVideoAdController interstitial = new RewardVideoAdController(this);
                interstitials.put(placementId, interstitial);
            }
            // Both callbacks are posted without any network traffic, so the listener sees preload
            // success and load success for the ad already stored.
            notifyPreLoadSuccess(placementId);
            notifyLoadResult(0, null, placementId);

        } else {
            // Marked Loading before the URL lookup; the two branches below turn it back to None if
            // no URL is available.
            adStatuses.put(placementId, AdStatus.AdStatusLoading);

            String serverUrl = null;
            try {
                // A throwing config lookup is reported the same way as a null URL, with
                // ERROR_SIGMOB_REQUEST.
                serverUrl = SDKConfig.sharedInstance().getAdsUrl();
            } catch (Throwable throwable) {
                SigmobLog.e(throwable.getMessage());
                adStatuses.put(placementId, AdStatus.AdStatusNone);
                notifyLoadResult(SigmobError.ERROR_SIGMOB_REQUEST.getErrorCode(), throwable.getMessage(), placementId);
                return;
            }

            if (serverUrl == null) {
                adStatuses.put(placementId, AdStatus.AdStatusNone);
                notifyLoadResult(SigmobError.ERROR_SIGMOB_REQUEST.getErrorCode(), "server url is null", placementId);

            } else {
                // "init" only when neither a last crid nor a last camp id is set. onShown and
                // onVideoPlayEnd set both before calling again, so those follow-up requests count
                // as "play".
                final String loader_type = loadAdRequest.getLastCrid() == null && loadAdRequest.getLastCampid() == null ? "init" : "play";
                final String ready_filters = String.valueOf(readyFilters);
                SigmobLog.e("adsRequest ready_filters: " + readyFilters);

                reportRequestEvent(loader_type, "request", loadAdRequest.getAdType(), placementId, loadAdRequest.getLoadId(), ready_filters);


                if (loader_type.equals("init")) {
                    // Scene type follows loader_type: the normal request for "init" and the
                    // auto-next preload for "play".
                    loadAdRequest.setRequest_scene_type(RequestSceneType.NormalRequest.getValue());
                } else {
                    loadAdRequest.setRequest_scene_type(RequestSceneType.AutoNextPreload.getValue());
                }

                // Reflects the ad stored from an earlier load. After a show, its times have been
                // removed, so the flag is false.
                loadAdRequest.setExpired(isExpired(placementId));
                // The camp-id map and the cached ads go out with the request; the response comes
                // back through onRequestFailed or onAdResponse on this object.
                AdsRequest.send(serverUrl, campIds, AdCacheManager.getInstance().getCachedAds(), loadAdRequest, this);

                // Reset only after a real send, so the instant-ready branch keeps adding to the
                // count for the next request.
                readyFilters = 0;
                SigmobLog.d("adsRequest loadAdRequest = [" + loadAdRequest + "], placementId = [" + placementId + "]");

            }


        }
    }

    /**
     * A code of 0 means success; any other value goes to onVideoAdLoadError with the message and
     * placement.
     */
    private void notifyLoadResult(final int error_code, final String message, final String placementId) {

        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    if (error_code != 0)
                        listener.onVideoAdLoadError(error_code, message, placementId);
                    else
                        listener.onVideoAdLoadSuccess(placementId);
                }
            }
        });
    }

    /**
     * Example: a load time of 1000 and an expiry of 300000 make the ad expired once
     * currentTimeMillis passes 301000. No load time, no expiry, or an expiry of 0 yields false.
     */
    private boolean isExpired(String placementId) {
        boolean result = false;
        Long loadTime = loadTimes.get(placementId);

        if (loadTime != null) {
            Integer expireTime = expiredTimes.get(placementId);
            if (expireTime != null && expireTime != 0) {
                // The difference is in milliseconds, so the stored expiry is treated as
                // milliseconds as well.
                result = System.currentTimeMillis() - loadTime > expireTime;
            }
        }
        return result;
    }

    /**
     * Posted to the main thread like the other notices, so it reaches the listener after the
     * calling method has returned.
     */
    private void notifyPreLoadSuccess(final String placementId) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoAdPreLoadSuccess(placementId);
                }
            }
        });
    }


    /**
     * Only play mode 0 needs local files: both the video and the end-card index must exist. Any
     * other mode counts as ready. A throw, including from a null ad unit, counts as not ready.
     */
    private boolean isResourceReady(BaseAdUnit adUnit) {

        boolean result = true;

        try {

            if (adUnit.getPlayMode() == 0) {
                boolean videoExist = adUnit.isVideoExist();
                boolean endCardExist = adUnit.isEndCardIndexExist();

                if (!videoExist)
                    SigmobLog.e("video file not ready");

                if (!endCardExist)
                    SigmobLog.e("endIndex file not ready");

                result = endCardExist && videoExist;
            }


        } catch (Throwable ex) {

            result = false;
        }


        return result;
    }


    /**
     * Query ad unit base ad unit.
     *
     * @param placementId the placement id
     * @return the base ad unit
     */
    public BaseAdUnit queryAdUnit(String placementId) {

        // Newest row of the "ads" table for this slot, by create_time descending; play and
        // isAdAvailable both read the ad through this lookup.
        return AdCacheManager.query("ads", "adslot_id=?", new String[]{placementId}, "create_time DESC");
    }

    @Override
    public void onRequestFailed(int error_code, String message, String request_id, LoadAdRequest loadAdRequest) {


        // Reset first, so the placement can be loaded again whichever error branch follows.
        adStatuses.put(loadAdRequest.getPlacementId(), AdStatus.AdStatusNone);

        // Failed "respond" point with status "0"; the request id links it to the server call,
        // since there is no ad unit.
        reportAdEventWithRequest("0", "respond", loadAdRequest.getAdType(), null, loadAdRequest.getPlacementId(), loadAdRequest.getLoadId(), request_id);

        // Network failures get a "network" load point only. Every other code also gets a
        // server_error point plus a "request" load point.
        if (error_code == SigmobError.ERROR_SIGMOB_NETWORK.getErrorCode()) {

            reportLoadEvent(null, "network", loadAdRequest.getAdType(), loadAdRequest.getPlacementId(), loadAdRequest.getLoadId(), error_code, message);
        } else {
            reportServerError(loadAdRequest.getAdType(), loadAdRequest.getPlacementId(), request_id, error_code, message);
            reportLoadEvent(null, "request", loadAdRequest.getAdType(), loadAdRequest.getPlacementId(), loadAdRequest.getLoadId(), error_code, message);
        }


        // The listener receives both the preload-fail and the load-error callback for the same
        // failure.
        notifyPreLoadFail(error_code, message, loadAdRequest.getPlacementId());
        notifyLoadResult(error_code, message, loadAdRequest.getPlacementId());
    }

    @Override
    public void onLoadStart(BaseAdUnit adUnit) {
        // Load-start point and AD_LOAD tracking are sent before the controller begins fetching the
        // ad's resources.
        reportAdEvent(null, "loadstart", adUnit.getAd_type(), adUnit, adUnit.getAdslot_id(), adUnit.getLoad_id());
        AdTracker.track(adUnit, TrackingEvent.AD_LOAD);
    }

    @Override
    public void onAdResponse(BaseAdUnit adUnit, LoadAdRequest loadAdRequest) {


        // Defaults to the request's type and is replaced by the ad's own type once an ad exists,
        // so the catch block reports the better value.
        int ad_type = loadAdRequest.getAdType();
        try {

            notifyPreLoadSuccess(loadAdRequest.getPlacementId());

            // Makes sure a controller exists before the ad is handed to it below.
            RewardVideoAdController interstitial = interstitials.get(loadAdRequest.getPlacementId());
            if (interstitial == null) {
                interstitial = new RewardVideoAdController(this);
                interstitials.put(loadAdRequest.getPlacementId(), interstitial);

            }

            if (adUnit != null) {

                // Ads from channel "1000" are tracked as crid to camp id and registered with the
                // cache manager. onShown, onAdError, onAdLoadFailed and isAdAvailable remove them
                // again.
                if (adUnit.getAd_source_channel().equalsIgnoreCase("1000")) {
                    campIds.put(adUnit.getCrid(), adUnit.getCamp_id());
                    AdCacheManager.getInstance().addAd(adUnit);
                }

                ad_type = adUnit.getAd_type();

                reportAdEvent("1", "respond", ad_type, adUnit, adUnit.getAdslot_id(), adUnit.getLoad_id());


                // Any mode other than 0 becomes ready once the database insert succeeds. Mode 0
                // waits for onAdLoadSuccess from the controller instead.
                if (adUnit.getPlayMode() != 0) {
                    adUnit.insertToDB(new DbHelper.InsertCallback() {
                        @Override
                        public void onSuccess() {

                            // The expiry and load time are stored together with Ready, so
                            // isExpired can judge this ad from now on.
                            expiredTimes.put(adUnit.getAdslot_id(), adUnit.getAdExpiredTime());
                            loadTimes.put(adUnit.getAdslot_id(), System.currentTimeMillis());
                            adStatuses.put(adUnit.getAdslot_id(), AdStatus.AdStatusReady);
                            notifyLoadResult(0, null, adUnit.getAdslot_id());
                        }

                        @Override
                        public void onFailed(Throwable throwable) {
                            // A failed insert leaves the placement not ready and reports
                            // ERROR_SIGMOB_AD_DB_INSERT with the throwable's message.
                            adStatuses.put(adUnit.getAdslot_id(), AdStatus.AdStatusNone);
                            notifyLoadResult(SigmobError.ERROR_SIGMOB_AD_DB_INSERT.getErrorCode(), throwable.getMessage(), adUnit.getAdslot_id());
                        }
                    });
                }

                HashMap<String, Object> infos;

                // Mode 2 defers the controller load to showAd. So mode 0 only loads here, mode 2
                // only inserts, and any other mode does both.
                if (adUnit.getPlayMode() != 2) {

                    infos = new HashMap<String, Object>();
                    infos.put("AD_UNIT_KEY", adUnit);
                    // The request id's hashCode, widened to long, is used as the broadcast
                    // identifier.
                    infos.put("broadcastIdentifier", (long) adUnit.getRequest_id().hashCode());
                    interstitial.load(SdkContext.getInstance().getContext(), infos, adUnit);
                }


            } else {
                // An empty response gives a preload fail, a failed "respond" point and a load
                // error, all with ERROR_SIGMOB_INFORMATION_LOSE.
                adStatuses.put(loadAdRequest.getPlacementId(), AdStatus.AdStatusNone);
                notifyPreLoadFail(SigmobError.ERROR_SIGMOB_INFORMATION_LOSE.getErrorCode(), "ad is null", loadAdRequest.getPlacementId());
                reportAdEvent("0", "respond", ad_type, adUnit, loadAdRequest.getPlacementId(), loadAdRequest.getLoadId());
                notifyLoadResult(SigmobError.ERROR_SIGMOB_INFORMATION_LOSE.getErrorCode(), "ad is null", loadAdRequest.getPlacementId());
            }


        } catch (Throwable throwable) {

            // Any throwable while handling the response resets the status and reports a load
            // error, so the placement does not stay in Loading.
            SigmobLog.e(throwable.getMessage());

            adStatuses.put(loadAdRequest.getPlacementId(), AdStatus.AdStatusNone);
            reportAdEvent("0", "respond", ad_type, adUnit, loadAdRequest.getPlacementId(), loadAdRequest.getLoadId());
            notifyLoadResult(SigmobError.ERROR_SIGMOB_INFORMATION_LOSE.getErrorCode(), throwable.getMessage(), loadAdRequest.getPlacementId());
        }
    }

    /**
     * Reports the download failure whatever the mode, but only mode 0 changes status and notifies.
     * Other modes rely on the database path for their readiness.
     */
    @Override
    public void onAdLoadFailed(final BaseAdUnit adUnit, final String message) {
        SigmobLog.d("onInterstitialFailed() called with: errorCode = [" + message + "]");


        reportLoadEvent(adUnit, "load", adUnit.getAd_type(), adUnit.getAdslot_id(), adUnit.getLoad_id(), SigmobError.ERROR_SIGMOB_FILE_DOWNLOAD.getErrorCode(), message);
        reportAdEvent("0", "loadend", adUnit.getAd_type(), adUnit, adUnit.getAdslot_id(), adUnit.getLoad_id());
        AdTracker.track(adUnit, TrackingEvent.AD_LOAD_FAILURE);
        if (adUnit != null && adUnit.getPlayMode() == 0) {

            notifyLoadResult(SigmobError.ERROR_SIGMOB_FILE_DOWNLOAD.getErrorCode(), message, adUnit.getAdslot_id());
            // Only channel "1000" ads were registered, so only they are removed from the camp-id
            // map and the cache manager.
            if (adUnit.getAd_source_channel().equalsIgnoreCase("1000")) {
                campIds.remove(adUnit.getCrid());
                AdCacheManager.getInstance().removeAd(adUnit);
            }

            adStatuses.put(adUnit.getAdslot_id(), AdStatus.AdStatusNone);

        }

    }

    /**
     * Entry point for loading. A null request or an empty placement id fails at once, with a null
     * placement in the callback.
     */
    void loadAd(final LoadAdRequest loadAdRequest) {

        if (loadAdRequest == null || TextUtils.isEmpty(loadAdRequest.getPlacementId())) {
            SigmobLog.e("loadAd error loadAdRequest or placementId is null");
            notifyLoadResult(SigmobError.ERROR_SIGMOB_REQUEST.getErrorCode(), "placementId is null", null);

        } else {


            try {
                // The environment check runs only when SdkCore has an instance. Exceptions thrown
                // by the check are printed and loading goes on.
                if (SdkCore.instance != null) {
                    SigmobError error = LoadChecker.checkLoad(SdkCore.instance.getContext());
                    if (error != null) {
                        SigmobLog.e("check loadAd error " + error.toString());
                        // A failed check is committed as a "load" error point before the listener
                        // hears about it.
                        PointEntitySigmobError.SigmobError("load", error.getErrorCode(), error.getMessage()).commit();
                        notifyLoadResult(error.getErrorCode(), error.getMessage(), loadAdRequest.getPlacementId());
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // A user id on the request updates the global SdkContext before the request is built.
            if (loadAdRequest.getUserId() != null) {
                SdkContext.setUserId(loadAdRequest.getUserId());
            }
            requestAd(loadAdRequest);
        }

    }


    /**
     * Play.
     *
     * @param loadAdRequest the load ad request
     * @param activity      the activity
     */
    public void play(final LoadAdRequest loadAdRequest, final Activity activity) {


        // Refuses a second show while one is active; the caller gets a play error and an error
        // point is recorded.
        if (playing) {
            notifyPlayError(SigmobError.ERROR_SIGMOB_AD_PLAY_CHECK_FAIL.getErrorCode(), "ad is playing", loadAdRequest.getPlacementId());
            PointReporter.reportError("play", SigmobError.ERROR_SIGMOB_AD_PLAY_CHECK_FAIL.getErrorCode(), "current is Playing ", null, new PointReporter.Decorator() {

                @Override
                public void decorate(Object e) {
                    if (e instanceof PointEntitySigmobError) {
                        ((PointEntitySigmobError) e).setAdtype(String.valueOf(loadAdRequest.getAdType()));
                        ((PointEntitySigmobError) e).setPlacement_id(loadAdRequest.getPlacementId());
                        ((PointEntitySigmobError) e).setLoad_id(loadAdRequest.getLoadId());
                    }
                }
            });
            return;
        }


        // The newest stored ad for the placement. Its load id is replaced with this play request's
        // load id, so later events link to this call.
        BaseAdUnit adResponse = queryAdUnit(loadAdRequest.getPlacementId());
        if (adResponse != null) {
            adResponse.setLoad_id(loadAdRequest.getLoadId());
            showAd(loadAdRequest, activity, adResponse);
        } else {
            // With no stored ad, the error point is sent with a null ad unit, so only the
            // decorator's fields describe it.
            notifyPlayError(SigmobError.ERROR_SIGMOB_AD_PLAY_CHECK_FAIL.getErrorCode(), "not ready adUnit", loadAdRequest.getPlacementId());
            PointReporter.reportError("play", SigmobError.ERROR_SIGMOB_AD_PLAY_CHECK_FAIL.getErrorCode(), "adunit is null", adResponse, new PointReporter.Decorator() {

                @Override
                public void decorate(Object e) {
                    if (e instanceof PointEntitySigmobError) {
                        ((PointEntitySigmobError) e).setAdtype(String.valueOf(loadAdRequest.getAdType()));
                        ((PointEntitySigmobError) e).setPlacement_id(loadAdRequest.getPlacementId());
                        ((PointEntitySigmobError) e).setLoad_id(loadAdRequest.getLoadId());
                    }
                }
            });
        }
    }

    /**
     * Shows only if a controller exists and the status is exactly Ready. Expiry is not re-checked
     * here; it is only recorded in the askready point.
     */
    private void showAd(final LoadAdRequest loadAdRequest, Activity activity, BaseAdUnit adResponse) {


        final AdStatus adStatus = adStatuses.get(loadAdRequest.getPlacementId());

        RewardVideoAdController interstitial = interstitials.get(loadAdRequest.getPlacementId());


        if (interstitial == null) {
            notifyPlayError(SigmobError.ERROR_SIGMOB_AD_PLAY_CHECK_FAIL.getErrorCode(), "interstitial object is null", loadAdRequest.getPlacementId());
            PointReporter.reportError("play", SigmobError.ERROR_SIGMOB_AD_PLAY_CHECK_FAIL.getErrorCode(), "interstitial class is null", adResponse);
        } else if (adStatus != AdStatus.AdStatusReady) {
            notifyPlayError(SigmobError.ERROR_SIGMOB_AD_PLAY_CHECK_FAIL.getErrorCode(), "adstatus is not ready", loadAdRequest.getPlacementId());
            PointReporter.reportError("play", SigmobError.ERROR_SIGMOB_AD_PLAY_CHECK_FAIL.getErrorCode(), "adstatus is not ready", adResponse);
        } else {

            // The askready point carries option "expired" as "1" or "0" and sub-category "1".
            PointReporter.reportEvent("askready", "1", adResponse, new PointReporter.Decorator() {
                @Override
                public void decorate(Object e) {
                    if (e instanceof PointEntitySigmob) {
                        HashMap<String, String> extDatas = new HashMap<String, String>();
                        extDatas.put("expired", isExpired(loadAdRequest.getPlacementId()) ? "1" : "0");
                        ((PointEntitySigmob) e).setOptions(extDatas);
                        ((PointEntitySigmob) e).setSub_category("1");
                    }
                }
            });

            String adScene = loadAdRequest.getAdScene();

            RewardVideoMacroCommon adMacroCommon = adResponse.getMacroCommon();
            // The instanceof test is also false for null, so ads without macro data skip the
            // substitutions.
            if (adMacroCommon instanceof RewardVideoMacroCommon) {

                if (!TextUtils.isEmpty(adScene)) {
                    // The ad scene is added as a macro only when the request has a non-empty one.
                    adMacroCommon.addMarcoKey("_ADSCENE_", adScene);
                }

                if (!TextUtils.isEmpty(adResponse.getVideo_url())) {
                    // _VMD5_ holds the MD5 of the local video file and _VURL_ holds the remote
                    // video URL encoded as UTF-8. An encoding failure only skips _VURL_.
                    String videoMD5 = AdCacheManager.getInstance().getFileMd5(adResponse.getVideoPath());
                    adMacroCommon.addMarcoKey("_VMD5_", videoMD5);
                    try {
                        String videoUrl = URLEncoder.encode(adResponse.getVideo_url(), "UTF-8");
                        adMacroCommon.addMarcoKey("_VURL_", videoUrl);
                    } catch (UnsupportedEncodingException e) {
                        SigmobLog.e(e.getMessage());
                    }
                }
            }


            HashMap<String, Object> infos;
            // Mode 2 ads were never loaded in onAdResponse, so the controller loads them here just
            // before showing.
            if (adResponse.getPlayMode() == 2) {
                infos = new HashMap<String, Object>();
                infos.put("AD_UNIT_KEY", adResponse);
                infos.put("broadcastIdentifier", (long) adResponse.getRequest_id().hashCode());
                interstitial.load(SdkContext.getInstance().getContext(), infos, adResponse);
            }
            // Stored before show, so onShown and onVideoPlayEnd can build the follow-up request
            // from it.
            currentRequest = loadAdRequest;
            interstitial.setAdScene(adScene);

            Bundle ext = new Bundle();

            // Keep-on and screen-lock display flags from the request are passed to the controller
            // in the Bundle.
            ext.putBoolean("enablekeepon", loadAdRequest.isEnable_keep_on());
            ext.putBoolean("enablescreenlockdisplayad", loadAdRequest.isEnable_screen_lock_displayad());
            if (!TextUtils.isEmpty(adScene)) {
                ext.putString("ad_scene", adScene);
            }


            interstitial.show(activity, adResponse, ext);
            // Cleared after the show call, so an expiry check for this placement returns false
            // until a new ad is ready.
            loadTimes.remove(loadAdRequest.getPlacementId());
            expiredTimes.remove(loadAdRequest.getPlacementId());

        }
    }


    /**
     * Sets listener.
     *
     * @param listener the listener
     */
    public void setListener(VideoAdListener listener) {
        // Replaces any earlier listener; passing null silences every notice, since each one checks
        // for null.
        this.listener = listener;
    }


    /**
     * Runs when the controller has loaded the ad's resources. Tracking and the loadend point are
     * sent in every mode, but only mode 0 becomes Ready here.
     */
    @Override
    public void onAdLoadSuccess(final BaseAdUnit adUnit) {
        SigmobLog.d("onInterstitialLoaded() called");
        AdTracker.track(adUnit, TrackingEvent.AD_LOAD_SUCCESS);
        reportAdEvent("1", "loadend", adUnit.getAd_type(), adUnit, adUnit.getAdslot_id(), adUnit.getLoad_id());

        if (adUnit.getPlayMode() == 0) {


            // Same bookkeeping as the insert callback in onAdResponse, which handles readiness for
            // the other modes.
            expiredTimes.put(adUnit.getAdslot_id(), adUnit.getAdExpiredTime());
            loadTimes.put(adUnit.getAdslot_id(), System.currentTimeMillis());
            adStatuses.put(adUnit.getAdslot_id(), AdStatus.AdStatusReady);
            notifyLoadResult(0, null, adUnit.getAdslot_id());

        }

    }

    /**
     * Playback failed. The ad is removed from the database so play cannot pick it again, and the
     * play error is reported.
     */
    @Override
    public void onAdError(final BaseAdUnit adUnit, final String message) {

        if (adUnit != null && adUnit.getAd_source_channel().equalsIgnoreCase("1000")) {
            campIds.remove(adUnit.getCrid());
            AdCacheManager.getInstance().removeAd(adUnit);
        }
        if (adUnit != null) {

            AdCacheManager.deleteAdUnit(adUnit);

            notifyPlayError(SigmobError.ERROR_SIGMOB_AD_PLAY.getErrorCode(), message, adUnit.getAdslot_id());
            reportLoadEvent(adUnit, "play", adUnit.getAd_type(), adUnit.getAdslot_id(), adUnit.getLoad_id(), SigmobError.ERROR_SIGMOB_AD_PLAY.getErrorCode(), message);
        }
        // Cleared even when the ad unit is null, so play is not blocked afterwards.
        playing = false;
        SigmobLog.d("onVideoPlayFail() called");
    }

    /**
     * Returns true only for a Ready placement whose ad has not expired and whose files are
     * present. Otherwise a Ready status drops to None and the ad leaves the cache and camp-id map.
     */
    boolean isAdAvailable(String placementId) {

        boolean result = false;

        if (TextUtils.isEmpty(placementId)) {
            result = false;
        } else {

            AdStatus adStatus = adStatuses.get(placementId);
            if (adStatus != null && adStatus == AdStatus.AdStatusReady) {
                // When the lookup returns nothing, isResourceReady's throw path yields false, so
                // the placement is demoted.
                BaseAdUnit adUnit = queryAdUnit(placementId);
                if (isExpired(placementId) || !isResourceReady(adUnit)) {

                    if (adUnit != null) {
                        AdCacheManager.getInstance().removeAd(adUnit);
                        campIds.remove(adUnit.getCrid());
                    }
                    if (adStatus == AdStatus.AdStatusReady) {
                        adStatuses.put(placementId, AdStatus.AdStatusNone);
                    }
                } else {
                    result = true;
                }
            }
        }

        return result;
    }


    /**
     * Marks the start of a show. The status becomes Playing, so the next requestAd will not treat
     * this ad as ready and will fetch a new one.
     */
    @Override
    public void onShown(BaseAdUnit adUnit) {

        SigmobLog.d("onInterstitialShown() called");

        completed = false;
        playing = true;
        if (adUnit != null) {
            if (adUnit.getAd_source_channel().equalsIgnoreCase("1000")) {
                campIds.remove(adUnit.getCrid());
                AdCacheManager.getInstance().removeAd(adUnit);
            }
            reportAdEvent(null, "vopen", adUnit.getAd_type(), adUnit, adUnit.getAdslot_id(), adUnit.getLoad_id());
            adStatuses.put(adUnit.getAdslot_id(), AdStatus.AdStatusPlaying);

            // Mode 0 queues the next request as soon as the ad is shown; the other modes wait for
            // onVideoPlayEnd.
            if (adUnit.getPlayMode() == 0) {
                //发下一个请求
                currentRequest.setLastCampid(adUnit.getCamp_id());
                // Setting both last ids makes requestAd label the follow-up "play" and use the
                // auto-next preload scene.
                currentRequest.setLastCrid(adUnit.getCrid());

                // Posted to the main handler, so the request runs after this callback has
                // returned.
                this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        requestAd(currentRequest);
                    }
                });
            }
        }
    }


    @Override
    public void onAdLoaded(BaseAdUnit adUnit) {
        // Delegates to onAdLoadSuccess; the two callbacks behave the same.
        onAdLoadSuccess(adUnit);
    }

    @Override
    public void onAdShown(BaseAdUnit adUnit) {
        // Delegates to onShown, which sets the flags and may queue the next request.
        onShown(adUnit);
    }

    @Override
    public void onAdRewarded(BaseAdUnit adUnit) {
        // A reward is handled as a completed video, so the close info reports completion.
        onVideoComplete(adUnit);
    }

    @Override
    public void onAdClosed(BaseAdUnit adUnit) {
        // Delegates to onDismissed, which clears playing and notifies the close.
        onDismissed(adUnit);
    }

    @Override
    public void onClicked(BaseAdUnit adUnit) {
        // Unlike the load notices, the click goes straight to the listener on the calling thread,
        // without the main handler.
        SigmobLog.d("onInterstitialClicked() called");
        if (listener != null && adUnit != null) {
            listener.onVideoAdClicked(adUnit.getAdslot_id());
        }
    }

    @Override
    public void onDismissed(BaseAdUnit adUnit) {
        // Clears playing first, so a new play call is accepted even if the ad unit is null.
        SigmobLog.d("onInterstitialDismissed() called");
        playing = false;
        if (adUnit != null) {
            RewardVideoAdController interstitial = interstitials.get(adUnit.getAdslot_id());
            if (interstitial != null) {
                // The controller is cleaned up but stays in the map for the next show.
                interstitial.cleanup();
            }
            if (listener != null) {

                // The close info carries the completed flag set by onVideoComplete since the last
                // onShown.
                VideoCloseInfo videoCloseInfo = new VideoCloseInfo(adUnit.getAd_type(), adUnit.getAdslot_id(), completed);
                listener.onVideoAdClosed(videoCloseInfo, adUnit.getAdslot_id());

            }
        }
    }

    @Override
    public void onVideoComplete(final BaseAdUnit adUnit) {
        SigmobLog.d("onVideoComplete() called");
        // Read by onDismissed when it builds the close info.
        completed = true;

        if (listener != null && adUnit != null) {
            listener.onVideoAdPlayComplete(adUnit.getAdslot_id());
        }
    }

    @Override
    public void onVideoPlayStart(final BaseAdUnit adUnit) {
        // Forwarded directly to the listener, not posted through the main handler.
        if (listener != null && adUnit != null) {
            listener.onVideoAdPlayStart(adUnit.getAdslot_id());
        }
    }


    @Override
    public void onVideoSkip(BaseAdUnit adUnit) {

        // A skip is only logged; completed keeps its value, so the close info reflects whether a
        // reward came first.
        SigmobLog.d("onVideoSkip() called");
    }

    @Override
    public void onVideoPlayEnd(BaseAdUnit adUnit) {

        // The listener is told the play ended before the follow-up request is queued.
        if (listener != null) {
            listener.onVideoAdPlayEnd(adUnit.getAdslot_id());
        }
        // For modes other than 0 the next request is queued here instead of in onShown, with the
        // same last-id setup and Playing status.
        if (adUnit.getPlayMode() != 0) {
            //发下一个请求
            currentRequest.setLastCampid(adUnit.getCamp_id());
            currentRequest.setLastCrid(adUnit.getCrid());
            adStatuses.put(adUnit.getAdslot_id(), AdStatus.AdStatusPlaying);


            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    requestAd(currentRequest);
                }
            });
        }
    }
}
