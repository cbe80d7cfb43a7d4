/*
 * Drives loading through the manager against StubAdServer and checks three things: what the
 * listener is told, what the server receives, and whether a placement reads as ready. The tests
 * cover the three play modes, each kind of request failure, a failed video download, expiry, a
 * deleted video, and which stored ad a query returns. All of them rely on the base class setup,
 * which points the SDK at a fresh server and ad folder for each test.
 */
package com.sigmob.sdk.rewardVideoAd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sigmob.sdk.base.models.BaseAdUnit;
import com.sigmob.sdk.base.models.LoadAdRequest;
import com.sigmob.sdk.common.SDKConfig;
import com.sigmob.sdk.common.models.SigmobError;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.util.Arrays;

public class LoadAdTest extends RewardVideoAdTestBase {

    @Test
    public void loadsPlayModeZeroAdWithItsFiles() throws Exception {
        writeAd("p0", 0);
        LoadAdRequest request = new LoadAdRequest("p0", "user-1");
        loadAndAwait(request);

        // Preload success is reported before load success, and nothing else is reported.
        assertEquals(Arrays.asList("onVideoAdPreLoadSuccess p0", "onVideoAdLoadSuccess p0"), calls);
        assertEquals(1, requests("POST").size());
        String post = requests("POST").get(0);
        // The request body is JSON text. Each field is matched as its exact serialized form, so
        // scene type 0 (NormalRequest) and expired false are both checked.
        for (String field : new String[]{"\"placement_id\":\"p0\"", "\"load_id\":\"" + request.getLoadId() + "\"",
                "\"user_id\":\"user-1\"", "\"request_scene_type\":0", "\"expired\":false"}) {
            assertTrue(post, post.contains(field));
        }
        // Play mode 0 fetches both the video and the end card, one GET each.
        assertEquals(2, requests("GET /video.mp4").size() + requests("GET /endcard.html").size());
        assertTrue(manager.isAdAvailable("p0"));
        // Tracking calls can arrive after the callbacks, so they are polled for.
        waitFor(() -> !requests("GET /track/load?").isEmpty() && !requests("GET /track/load_success").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("sigmob").stream().anyMatch(item -> item.msg.startsWith("point {category=request")));

        // A second load while the ad is ready answers at once, without a request.
        manager.loadAd(new LoadAdRequest("p0", null));
        // Two more calls arrive, the last being load success, and the POST count stays at one.
        waitFor(() -> calls.size() == 4);
        assertEquals("onVideoAdLoadSuccess p0", calls.get(3));
        assertEquals(1, requests("POST").size());
    }

    @Test
    public void playModesOneAndTwoAreReadyWhenStoredWithoutDownload() throws Exception {
        writeAd("p1", 1);
        writeAd("p2", 2);
        loadAndAwait(new LoadAdRequest("p1", null));
        loadAndAwait(new LoadAdRequest("p2", null));

        assertTrue(manager.isAdAvailable("p1") && manager.isAdAvailable("p2"));
        // No video GET shows that modes 1 and 2 become ready without downloading.
        assertTrue(requests("GET /video.mp4").isEmpty());
    }

    @Test
    public void requestErrorsReachTheListener() throws Exception {
        // An empty placement id is refused before any request; the trailing null in the expected
        // text is the placementId argument.
        manager.loadAd(new LoadAdRequest("", null));
        awaitCall("onVideoAdLoadError " + SigmobError.ERROR_SIGMOB_REQUEST.getErrorCode() + " placementId is null null");

        SDKConfig.sharedInstance().setAdsUrl(null);
        manager.loadAd(new LoadAdRequest("nourl", null));
        awaitCall("onVideoAdLoadError " + SigmobError.ERROR_SIGMOB_REQUEST.getErrorCode() + " server url is null nourl");

        // Binding port 0 picks a free port; closing the socket leaves nothing listening there, so
        // the request cannot connect.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        SDKConfig.sharedInstance().setAdsUrl("http://localhost:" + closedPort + "/ads");
        manager.loadAd(new LoadAdRequest("down", null));
        // Only the code is matched, because the network message is not fixed.
        awaitCall("onVideoAdLoadError " + SigmobError.ERROR_SIGMOB_NETWORK.getErrorCode());

        SDKConfig.sharedInstance().setAdsUrl(server.url() + "ads");
        // The server answers an invalid ad file with error_code 500, and that code reaches the
        // listener unchanged.
        try (PrintWriter broken = new PrintWriter(new File(ads, "broken.json"))) {
            broken.print("{not json");
        }
        manager.loadAd(new LoadAdRequest("broken", null));
        awaitCall("onVideoAdLoadError 500 bad ad file");

        int lose = SigmobError.ERROR_SIGMOB_INFORMATION_LOSE.getErrorCode();
        // There is no empty.json, so the server answers with no ad; the preload failure and the
        // load error both carry the information-lose code.
        manager.loadAd(new LoadAdRequest("empty", null));
        awaitCall("onVideoAdLoadError " + lose + " ad is null empty");
        assertTrue(calls.contains("onVideoAdPreLoadFail " + lose + " ad is null empty"));
        assertFalse(manager.isAdAvailable("empty"));
    }

    @Test
    public void videoDownloadFailureLeavesThePlacementToLoadAgain() throws Exception {
        // The video URL names a file missing from the folder, so the server answers the download
        // with 404.
        writeAd(ads, server.url(), "p404", 0, 0, "missing.mp4");
        manager.loadAd(new LoadAdRequest("p404", null));
        awaitCall("onVideoAdLoadError " + SigmobError.ERROR_SIGMOB_FILE_DOWNLOAD.getErrorCode() + " download failed");
        waitFor(() -> !requests("GET /track/load_failure").isEmpty());
        assertFalse(manager.isAdAvailable("p404"));

        // The placement is not left stuck: a second load sends a second request.
        manager.loadAd(new LoadAdRequest("p404", null));
        waitFor(() -> requests("POST").size() == 2);
    }

    @Test
    public void readyCheckDropsExpiredAdsAndAdsWithoutVideo() throws Exception {
        // With expired_time 1000 the ad is ready at first and no longer ready after a 1100 ms
        // sleep.
        writeAd(ads, server.url(), "short", 0, 1000, "video.mp4");
        loadAndAwait(new LoadAdRequest("short", null));
        assertTrue(manager.isAdAvailable("short"));
        Thread.sleep(1100);
        assertFalse(manager.isAdAvailable("short"));
        loadAndAwait(new LoadAdRequest("short", null));
        // The reload after expiry is the second POST, and it is marked expired true.
        assertTrue(requests("POST").get(1).contains("\"expired\":true"));

        writeAd("p0", 0);
        loadAndAwait(new LoadAdRequest("p0", null));
        assertTrue(manager.isAdAvailable("p0"));
        // Deleting the stored video makes the ad unready; the next load is the fourth POST (short,
        // short, p0, p0).
        assertTrue(new File(manager.queryAdUnit("p0").getVideoPath()).delete());
        assertFalse(manager.isAdAvailable("p0"));
        manager.loadAd(new LoadAdRequest("p0", null));
        waitFor(() -> requests("POST").size() == 4);
    }

    @Test
    public void queryGivesTheNewestStoredAd() throws Exception {
        // Before any load, the query finds nothing.
        assertNull(manager.queryAdUnit("p1"));
        writeAd(ads, server.url(), "p1", 1, 100, "video.mp4");
        loadAndAwait(new LoadAdRequest("p1", null));
        final BaseAdUnit first = manager.queryAdUnit("p1");
        assertEquals("crid-p1", first.getCrid());
        assertEquals(1, first.getPlayMode());
        assertFalse(first.getRequest_id().isEmpty());

        // Once the first ad has expired, the next load stores a second one for the placement.
        Thread.sleep(200);
        manager.loadAd(new LoadAdRequest("p1", null));
        // Polled until the stored ad's request id differs from the first one, which shows that the
        // newest ad is returned.
        waitFor(() -> !manager.queryAdUnit("p1").getRequest_id().equals(first.getRequest_id()));
        assertEquals(2, requests("POST").size());
    }
}
