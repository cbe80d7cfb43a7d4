/*
 * Shared setup for the reward video tests. Each test gets a temporary ads folder with media files,
 * a StubAdServer serving it, the SDK initialized on the Robolectric application and pointed at
 * that server, and a fresh manager whose listener records each call as a string. Helpers write ad
 * files, filter the server's request log, and poll conditions while running the main looper.
 * Another starts the AdActivity that play asks for. The server is stopped after each test.
 */
package com.sigmob.sdk.rewardVideoAd;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.sigmob.sdk.SdkCore;
import com.sigmob.sdk.base.common.AdActivity;
import com.sigmob.sdk.base.models.LoadAdRequest;
import com.sigmob.sdk.common.SDKConfig;
import com.sigmob.stubs.StubAdServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

/**
 * Starts the stub ad server on an ad folder and the SDK as an app does, and records what the
 * app's listener is told.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RewardVideoAdTestBase {

    /**
     * The folder and its files are deleted after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    protected File ads;
    protected StubAdServer server;
    protected RewardVideoAd manager;
    /**
     * Each entry is the method name followed by its arguments, separated by spaces, e.g.
     * "onVideoAdLoadSuccess p0".
     */
    protected final List<String> calls = new ArrayList<String>();

    @Before
    public void startSdk() throws IOException {
        ads = temp.newFolder("ads");
        writeMedia(ads);
        server = new StubAdServer(ads);
        SdkCore.initialize(RuntimeEnvironment.getApplication());
        SDKConfig.sharedInstance().setAdsUrl(server.url() + "ads");
        // Built directly rather than through sharedInstance, so each test has its own manager.
        manager = new RewardVideoAd();
        manager.setListener(recordingListener(calls));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void writeMedia(File folder) throws IOException {
        Files.write(new File(folder, "video.mp4").toPath(), "video bytes".getBytes("UTF-8"));
        Files.write(new File(folder, "endcard.html").toPath(), "<html>end card</html>".getBytes("UTF-8"));
    }

    /**
     * Puts an ad for the placement into the server's folder; its video is served from video.
     */
    static void writeAd(File folder, String url, String placementId, int playMode, int expiredTime, String video)
            throws IOException, JSONException {
        // The load URL holds the _ADSCENE_ and _VURL_ macros that the play mode 2 test checks
        // after they are replaced.
        JSONObject tracking = new JSONObject()
                .put("load", new JSONArray().put(url + "track/load?scene=_ADSCENE_&video=_VURL_"))
                .put("load_success", new JSONArray().put(url + "track/load_success"))
                .put("load_failure", new JSONArray().put(url + "track/load_failure"));
        // crid-<id> and camp-<id> are what the tests expect back as crid and last_crid.
        JSONObject ad = new JSONObject().put("crid", "crid-" + placementId).put("camp_id", "camp-" + placementId)
                .put("ad_source_channel", "1000").put("ad_type", 1).put("play_mode", playMode)
                .put("video_url", url + video).put("endcard_url", url + "endcard.html")
                .put("expired_time", expiredTime).put("tracking", tracking);
        // Named <placementId>.json, the file the server looks up by the request's placement_id.
        Files.write(new File(folder, placementId + ".json").toPath(), ad.toString().getBytes("UTF-8"));
    }

    protected void writeAd(String placementId, int playMode) throws IOException, JSONException {
        writeAd(ads, server.url(), placementId, playMode, 0, "video.mp4");
    }

    /**
     * @return the requests that the server got so far that start with the prefix
     */
    protected List<String> requests(String prefix) {
        // Matched against request lines such as "GET /track/load?scene=..." or "POST /ads {...}",
        // the POST line ending in its body.
        return server.requests().stream().filter(request -> request.startsWith(prefix)).collect(Collectors.toList());
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked first, so one that already holds returns without sleeping.
        // Between checks the loop sleeps 10 ms and runs the main looper's pending tasks, which
        // delivers callbacks posted to the main thread.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the test.
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected void awaitCall(String prefix) throws Exception {
        // Matches by prefix because some messages end in text that varies.
        waitFor(() -> calls.stream().anyMatch(call -> call.startsWith(prefix)));
    }

    /**
     * Loads the request's placement and waits for one more load success of it.
     */
    protected void loadAndAwait(LoadAdRequest request) throws Exception {
        final String success = "onVideoAdLoadSuccess " + request.getPlacementId();
        // Counting first lets a test wait for a repeat success on a placement that has already
        // loaded once.
        final int before = Collections.frequency(calls, success);
        manager.loadAd(request);
        waitFor(() -> Collections.frequency(calls, success) > before);
    }

    /**
     * Plays the placement's ad from a host Activity and starts the AdActivity that play asked for.
     */
    static AdActivity play(RewardVideoAdManager manager, LoadAdRequest request) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric records the started intent instead of launching it, so the AdActivity is
        // built from that intent here; the result is null when play refused.
        manager.play(request, host);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(host).getNextStartedActivity();
        return started == null ? null : Robolectric.buildActivity(AdActivity.class, started).setup().get();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The app's listener: each call is recorded as its name and arguments, and printed.
     */
    static VideoAdListener recordingListener(final List<String> calls) {
        // A dynamic proxy implementing the listener; returning null suits every method, as each
        // one returns void.
        return (VideoAdListener) Proxy.newProxyInstance(VideoAdListener.class.getClassLoader(),
                new Class<?>[]{VideoAdListener.class}, (proxy, method, args) -> {
                    StringBuilder call = new StringBuilder(method.getName());
                    // args is never null here, because every listener method takes at least one
                    // parameter.
                    for (Object arg : args) {
                        // VideoCloseInfo is recorded as completed=true or completed=false, because
                        // it defines no toString.
                        call.append(' ').append(arg instanceof VideoCloseInfo
                                ? "completed=" + ((VideoCloseInfo) arg).isCompleted() : arg);
                    }
                    calls.add(call.toString());
                    System.out.println("listener: " + call);
                    return null;
                });
    }
}
