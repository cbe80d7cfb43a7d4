/*
 * Plays loaded ads through a host Activity and the AdActivity that play starts. The tests drive
 * the video view's listeners and the close button by hand, then check the listener calls in order.
 * They cover a full watch with its follow-up request, closing before the end after a click, play
 * mode 2 streaming with tracking macros, and refusals to play.
 */
package com.sigmob.sdk.rewardVideoAd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.VideoView;

import com.sigmob.sdk.base.common.AdActivity;
import com.sigmob.sdk.base.models.LoadAdRequest;
import com.sigmob.sdk.common.models.SigmobError;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class PlayAdTest extends RewardVideoAdTestBase {

    /**
     * Finds the first VideoView in the activity's view tree and returns its Robolectric shadow,
     * which exposes the listeners the activity set on it.
     */
    private static ShadowVideoView video(AdActivity activity) {
        return shadowOf(find(activity.getWindow().getDecorView(), VideoView.class));
    }

    /**
     * Clicks the first Button found, then runs the pending main looper work so the resulting
     * broadcasts are delivered before the test checks calls.
     */
    private static void close(AdActivity activity) {
        find(activity.getWindow().getDecorView(), Button.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * @return what the listener was told of playing, without the loads that run beside it
     */
    private List<String> playCalls() {
        // Drops every recorded call whose text contains "Load", such as preload or load success
        // and error, because follow-up loads run beside playback.
        return calls.stream().filter(call -> !call.contains("Load")).collect(Collectors.toList());
    }

    @Test
    public void playsReadyAdToTheEndAndLoadsTheNext() throws Exception {
        writeAd("p0", 0);
        LoadAdRequest request = new LoadAdRequest("p0", null);
        loadAndAwait(request);
        String firstRequestId = manager.queryAdUnit("p0").getRequest_id();
        AdActivity activity = play(manager, request);
        // Play mode 0 plays the downloaded local file, the same path the stored ad unit reports.
        assertEquals(manager.queryAdUnit("p0").getVideoPath(), video(activity).getVideoPath());
        // onPrepared then onCompletion drive the video's start and its end.
        video(activity).getOnPreparedListener().onPrepared(null);
        video(activity).getOnCompletionListener().onCompletion(null);
        close(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("onVideoAdPlayStart p0", "onVideoAdPlayComplete p0", "onVideoAdPlayEnd p0",
                "onVideoAdClosed completed=true p0"), playCalls());

        // The follow-up request went out at show, and its ad is the placement's next ready ad.
        waitFor(() -> Collections.frequency(calls, "onVideoAdLoadSuccess p0") == 2);
        // The second POST is the follow-up request; it carries the shown ad's crid and campaign
        // id, with scene type AutoNextPreload, which is 1.
        String followUp = requests("POST").get(1);
        for (String field : new String[]{"\"last_crid\":\"crid-p0\"", "\"last_camp_id\":\"camp-p0\"",
                "\"request_scene_type\":" + RequestSceneType.AutoNextPreload.getValue()}) {
            assertTrue(followUp, followUp.contains(field));
        }
        assertTrue(manager.isAdAvailable("p0"));
        // A new request id shows that the ready ad is the follow-up's ad, not the one just shown.
        assertNotEquals(firstRequestId, manager.queryAdUnit("p0").getRequest_id());
    }

    @Test
    public void closeDuringTheVideoIsNotCompletedAndTapsAreClicks() throws Exception {
        writeAd("p1", 1);
        LoadAdRequest request = new LoadAdRequest("p1", null);
        loadAndAwait(request);

        AdActivity activity = play(manager, request);
        video(activity).getOnPreparedListener().onPrepared(null);
        // Another ad's broadcast is not this ad's click.
        activity.sendBroadcast(new Intent(AdActivity.ACTION_AD_EVENT).setPackage(activity.getPackageName())
                .putExtra("broadcastIdentifier", 1L).putExtra("event", AdActivity.EVENT_CLICK));
        // An ACTION_UP touch on the video view is reported as a click.
        find(activity.getWindow().getDecorView(), VideoView.class)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Close is pressed twice. Together the two presses give play end, then a close with
        // completed false, since onCompletion was never called.
        close(activity);
        close(activity);
        assertEquals(Arrays.asList("onVideoAdPlayStart p1", "onVideoAdClicked p1", "onVideoAdPlayEnd p1",
                "onVideoAdClosed completed=false p1"), playCalls());
    }

    @Test
    public void playModeTwoLoadsAtShowWithSceneMacrosAndReloadsAtPlayEnd() throws Exception {
        writeAd("p2", 2);
        LoadAdRequest request = new LoadAdRequest("p2", null);
        // The scene fills the _ADSCENE_ macro in the load tracking URL.
        request.setAdScene("level_end");
        loadAndAwait(request);
        // No load tracking is sent at load time in mode 2; it is sent at show, with the scene and
        // the URL-encoded video URL put in.
        assertTrue(requests("GET /track/load").isEmpty());

        AdActivity activity = play(manager, request);
        String video = URLEncoder.encode(server.url() + "video.mp4", "UTF-8");
        waitFor(() -> !requests("GET /track/load?scene=level_end&video=" + video).isEmpty());
        // Mode 2 streams from the server URL rather than a local file.
        assertEquals(server.url() + "video.mp4", video(activity).getVideoPath());
        // Still one POST: in mode 2 the follow-up request waits for play end, then becomes the
        // second POST, carrying last_crid.
        assertEquals(1, requests("POST").size());

        video(activity).getOnCompletionListener().onCompletion(null);
        waitFor(() -> requests("POST").size() == 2);
        assertTrue(requests("POST").get(1).contains("\"last_crid\":\"crid-p2\""));
    }

    @Test
    public void refusesToPlayWhilePlayingUnloadedOrAfterAVideoError() throws Exception {
        int checkFail = SigmobError.ERROR_SIGMOB_AD_PLAY_CHECK_FAIL.getErrorCode();
        // A never-loaded placement starts no activity, so play gives null, and a check-fail error
        // names it.
        assertNull(play(manager, new LoadAdRequest("never", null)));
        assertTrue(calls.contains("onVideoAdPlayError " + checkFail + " not ready adUnit never"));

        writeAd("p1", 1);
        LoadAdRequest request = new LoadAdRequest("p1", null);
        loadAndAwait(request);
        AdActivity activity = play(manager, request);
        // A second play while the first is playing is refused with the same check-fail code.
        assertNull(play(manager, request));
        assertTrue(calls.contains("onVideoAdPlayError " + checkFail + " ad is playing p1"));

        // onError with what 1 and extra 0 is reported as a play error with "1/0", finishes the
        // activity and removes the stored ad unit.
        video(activity).getOnErrorListener().onError(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(calls.contains("onVideoAdPlayError " + SigmobError.ERROR_SIGMOB_AD_PLAY.getErrorCode()
                + " video cannot play: 1/0 p1"));
        assertNull(manager.queryAdUnit("p1"));
        // Cleared so the exact list can be checked: after the error the placement needs a new load
        // before it can play.
        calls.clear();
        play(manager, request);
        assertEquals(Arrays.asList("onVideoAdPlayError " + checkFail + " not ready adUnit p1"), calls);
    }
}
