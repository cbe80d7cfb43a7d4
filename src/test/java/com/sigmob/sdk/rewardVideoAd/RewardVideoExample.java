package com.sigmob.sdk.rewardVideoAd;

import static com.sigmob.sdk.rewardVideoAd.RewardVideoAdTestBase.find;
import static com.sigmob.sdk.rewardVideoAd.RewardVideoAdTestBase.play;
import static com.sigmob.sdk.rewardVideoAd.RewardVideoAdTestBase.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.VideoView;

import com.sigmob.sdk.SdkCore;
import com.sigmob.sdk.base.common.AdActivity;
import com.sigmob.sdk.base.models.LoadAdRequest;
import com.sigmob.sdk.common.SDKConfig;
import com.sigmob.stubs.StubAdServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

/**
 * The example: an app loads and plays a reward video ad from the stub ad server, and a viewer
 * watches it to the end and closes it. Each listener call is printed. Run it with
 * mvn -B test -Dtest=RewardVideoExample
 */
@RunWith(RobolectricTestRunner.class)
public class RewardVideoExample {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void loadAndPlayAnAd() throws Exception {
        // The ad server: one play mode 0 ad for placement "demo", with its video and end card.
        File ads = temp.newFolder("ads");
        // The server starts on a free loopback port before any ad is written, because writeAd
        // needs its url.
        StubAdServer server = new StubAdServer(ads);
        RewardVideoAdTestBase.writeMedia(ads);
        RewardVideoAdTestBase.writeAd(ads, server.url(), "demo", 0, 0, "video.mp4");

        // The app's part.
        SdkCore.initialize(RuntimeEnvironment.getApplication());
        SDKConfig.sharedInstance().setAdsUrl(server.url() + "ads");
        // Unlike the tests, the example uses the shared instance, as an app would.
        final RewardVideoAd rewardVideoAd = RewardVideoAd.sharedInstance();
        rewardVideoAd.setListener(RewardVideoAdTestBase.recordingListener(new ArrayList<String>()));
        LoadAdRequest request = new LoadAdRequest("demo", "user-1");
        request.setAdScene("level_end");
        rewardVideoAd.loadAd(request);
        // Waits on the ready check because the listener's list is not kept here.
        waitFor(() -> rewardVideoAd.isAdAvailable("demo"));
        // play returns null when the ad is refused, and the lines below would then throw.
        AdActivity activity = play(rewardVideoAd, request);

        // The viewer's part: the video starts and plays to its end, then Close is pressed.
        VideoView video = find(activity.getWindow().getDecorView(), VideoView.class);
        // Prepared, then completion, so the close below reports completed=true.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        find(activity.getWindow().getDecorView(), Button.class).performClick();
        // Lets the work posted by the close reach the listener before the server stops.
        shadowOf(Looper.getMainLooper()).idle();
        // Stopped here because this class has no @After.
        server.stop();
    }
}
