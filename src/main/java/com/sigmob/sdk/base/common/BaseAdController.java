/*
 * loadAd stores the broadcast identifier and reports onLoadStart, then either succeeds at once or,
 * for mode 0, runs a background thread that downloads both files and inserts the unit into the ads
 * table. postLoadResult routes every load outcome to helperCallback on the main looper. show and
 * showAd only log the crid and the scene from setAdScene, and getActivityExtra hands back the
 * stored identifier.
 */
package com.sigmob.sdk.base.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sigmob.logger.SigmobLog;
import com.sigmob.sdk.base.models.BaseAdUnit;
import com.sigmob.sdk.common.db.DbHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Loads one placement's ads and shows them. A play mode 0 ad has its video and end card
 * downloaded and is stored before it counts as loaded; other modes count as loaded at once.
 */
public abstract class BaseAdController {

    protected final AdHelper.Callback helperCallback;
    /**
     * Results posted here reach helperCallback on the main thread, whichever thread produced them.
     */
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long broadcastIdentifier;
    private String adScene;

    public BaseAdController(AdHelper.Callback helperCallback) {
        this.helperCallback = helperCallback;
    }

    public void load(Context context, Map<String, Object> serverExtras, BaseAdUnit adUnit) {
        loadAd(context, serverExtras, adUnit);
    }

    public void loadAd(Context context, Map<String, Object> serverExtras, final BaseAdUnit adUnit) {
        // The extras must hold a Long under this key. Each load overwrites it, so only the latest
        // load's identifier is kept.
        broadcastIdentifier = (Long) serverExtras.get("broadcastIdentifier");
        helperCallback.onLoadStart(adUnit);
        // Ads in non-zero modes stream at show time, so there is nothing to fetch or store.
        if (adUnit.getPlayMode() != 0) {
            helperCallback.onAdLoadSuccess(adUnit);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The video is fetched first, then the end card. A failure in either skips the
                    // insert, and any file already written stays on disk.
                    download(adUnit.getVideo_url(), adUnit.getVideoPath());
                    download(adUnit.getEndcard_url(), adUnit.getEndCardIndexPath());
                } catch (IOException e) {
                    postLoadResult(adUnit, "download failed: " + e);
                    return;
                }
                // The row is written only after both files are in place; the insert and its
                // callback run on this background thread.
                adUnit.insertToDB(new DbHelper.InsertCallback() {
                    @Override
                    public void onSuccess() {
                        postLoadResult(adUnit, null);
                    }

                    @Override
                    public void onFailed(Throwable throwable) {
                        postLoadResult(adUnit, throwable.getMessage());
                    }
                });
            }
        }).start();
    }

    /**
     * A null error means success; any other value becomes the failure message.
     */
    private void postLoadResult(final BaseAdUnit adUnit, final String error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    helperCallback.onAdLoadSuccess(adUnit);
                } else {
                    helperCallback.onAdLoadFailed(adUnit, error);
                }
            }
        });
    }

    private static void download(String url, String path) throws IOException {
        File file = new File(path);
        // Creates <cacheDir>/sigmob/<crid> or its endcard folder when missing; an existing file is
        // truncated by FileOutputStream.
        file.getParentFile().mkdirs();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The body is copied in 8 KB chunks, and the connection is disconnected even when the copy
        // throws.
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            connection.disconnect();
        }
    }

    public void show(Activity activity, BaseAdUnit adUnit, Bundle bundle) {
        showAd(activity, adUnit, bundle);
    }

    public void showAd(Context context, BaseAdUnit adUnit, Bundle bundle) {
        SigmobLog.d("showAd crid " + adUnit.getCrid() + " scene " + adScene);
    }

    public void setAdScene(String adScene) {
        this.adScene = adScene;
    }

    public void cleanup() {
        // destroy is empty here, so cleanup has no effect in this class.
        destroy();
    }

    public void destroy() {
    }

    /**
     * @return the identifier that the ad's activity puts on its broadcasts
     */
    protected long getActivityExtra() {
        return broadcastIdentifier;
    }
}
