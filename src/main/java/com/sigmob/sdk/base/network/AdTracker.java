/*
 * track reads the event's URLs on the caller's thread, then one new thread requests them in list
 * order. Macros in each URL are replaced just before its request. A failed URL is logged, and the
 * loop moves on to the next.
 */
package com.sigmob.sdk.base.network;

import com.sigmob.logger.SigmobLog;
import com.sigmob.sdk.base.common.TrackingEvent;
import com.sigmob.sdk.base.models.BaseAdUnit;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Fetches an ad's tracking URLs for an event, with its macros replaced, off the main thread.
 */
public class AdTracker {

    public static void track(final BaseAdUnit adUnit, TrackingEvent event) {
        // Read before the thread starts, so the list is fixed at call time.
        final List<String> urls = adUnit.getTrackingUrls(event);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String url : urls) {
                    // E.g. with _ADSCENE_ mapped to "home", ...?s=_ADSCENE_ becomes ...?s=home.
                    String trackingUrl = adUnit.getMacroCommon().macroProcess(url);
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(trackingUrl).openConnection();
                        // getResponseCode sends the GET and waits for the status; the body is
                        // never read.
                        SigmobLog.d("track " + trackingUrl + " " + connection.getResponseCode());
                        connection.disconnect();
                    } catch (Exception e) {
                        // A bad URL or network error affects only this URL; the remaining ones are
                        // still tried.
                        SigmobLog.e("track " + trackingUrl + " failed: " + e.getMessage());
                    }
                }
            }
        }).start();
    }
}
