/*
 * Launched through start, which packs the ad unit, the caller's options and the broadcast
 * identifier into an Intent and posts the launch to the given handler. onCreate stacks a
 * VideoView, a hidden WebView end card and a Close button in one frame. The video starts once
 * prepared. Either natural completion or a first Close press runs endVideo, which swaps the video
 * for the end card. The videoEnded flag is the one piece of state that decides whether Close skips
 * or dismisses, and each step goes out as a package-local broadcast tagged with
 * broadcastIdentifier.
 */
package com.sigmob.sdk.base.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.sigmob.sdk.base.models.BaseAdUnit;

/**
 * Plays an ad's video, then shows its end card, and tells the SDK what happens by broadcasts that
 * carry the ad's identifier.
 */
public class AdActivity extends Activity {

    /**
     * Action of every broadcast sent here; a receiver filters on it, then reads the "event" extra,
     * one of the EVENT_ values below, and the "message" extra.
     */
    public static final String ACTION_AD_EVENT = "com.sigmob.sdk.AD_EVENT";
    public static final String EVENT_PLAY_START = "play_start";
    public static final String EVENT_COMPLETE = "complete";
    public static final String EVENT_PLAY_END = "play_end";
    public static final String EVENT_SKIP = "skip";
    public static final String EVENT_CLICK = "click";
    public static final String EVENT_DISMISS = "dismiss";
    public static final String EVENT_ERROR = "error";

    private BaseAdUnit adUnit;
    /**
     * Copied from the launching Intent and put on every broadcast so receivers can match events to
     * their show; 0 when the extra is absent.
     */
    private long broadcastIdentifier;
    private VideoView videoView;
    private WebView endCard;
    private Button close;
    /**
     * False while the video plays, so Close means skip; set by endVideo, after which Close means
     * dismiss.
     */
    private boolean videoEnded;

    public static void start(final Context context, Class<? extends Activity> activityClass, BaseAdUnit adUnit,
                             Handler handler, Bundle options, long broadcastIdentifier) {
        // The options extras go in first, so "adUnit" and "broadcastIdentifier" overwrite any
        // same-named keys in options.
        final Intent intent = new Intent(context, activityClass)
                .putExtras(options)
                .putExtra("adUnit", adUnit)
                .putExtra("broadcastIdentifier", broadcastIdentifier);
        // A non-Activity context such as the application context needs FLAG_ACTIVITY_NEW_TASK to
        // start an activity; an Activity context joins its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The launch runs later on the handler's thread, not inside this call.
        handler.post(new Runnable() {
            @Override
            public void run() {
                context.startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // BaseAdUnit keeps its parsed JSON transient, so after this deserialization its getters
        // parse the JSON string again.
        adUnit = (BaseAdUnit) intent.getSerializableExtra("adUnit");
        broadcastIdentifier = intent.getLongExtra("broadcastIdentifier", 0);
        // These flags come from the options bundle passed to start; when a key is missing the
        // default is false and the flag is not added.
        if (intent.getBooleanExtra("enablekeepon", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (intent.getBooleanExtra("enablescreenlockdisplayad", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        // Shared by the video and the end card, this listener broadcasts a click on finger-up. It
        // returns false so the view still handles the touch itself.
        View.OnTouchListener click = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    broadcast(EVENT_CLICK, null);
                }
                return false;
            }
        };
        videoView = new VideoView(this);
        videoView.setOnTouchListener(click);
        // Playback and the play_start broadcast wait for preparation, not for setVideoPath.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                videoView.start();
                broadcast(EVENT_PLAY_START, null);
            }
        });
        // Complete is broadcast before endVideo, so receivers see complete, then play_end.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                broadcast(EVENT_COMPLETE, null);
                endVideo();
            }
        });
        // Returning true marks the error handled, so VideoView neither shows its own dialog nor
        // calls the completion listener. The show then ends with an error broadcast and no
        // dismiss.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                broadcast(EVENT_ERROR, "video cannot play: " + what + "/" + extra);
                finish();
                return true;
            }
        });
        // Mode 0 plays the file BaseAdController downloaded, e.g. <cacheDir>/sigmob/<crid>/video;
        // any other mode streams video_url.
        videoView.setVideoPath(adUnit.getPlayMode() == 0 ? adUnit.getVideoPath() : adUnit.getVideo_url());

        endCard = new WebView(this);
        endCard.getSettings().setAllowFileAccess(true);
        endCard.setOnTouchListener(click);
        endCard.setVisibility(View.GONE);

        close = new Button(this);
        close.setText("Close");
        // A skipped show broadcasts skip, play_end and later dismiss; a completed one broadcasts
        // complete, play_end, dismiss.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (videoEnded) {
                    broadcast(EVENT_DISMISS, null);
                    finish();
                } else {
                    broadcast(EVENT_SKIP, null);
                    endVideo();
                }
            }
        });

        FrameLayout layout = new FrameLayout(this);
        // -1 is MATCH_PARENT and -2 WRAP_CONTENT; views added later draw on top, so Close sits
        // over the end card, which sits over the video.
        layout.addView(videoView, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        layout.addView(endCard, new FrameLayout.LayoutParams(-1, -1));
        layout.addView(close, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        setContentView(layout);
    }

    /**
     * Back does what Close does, so that every show ends with a dismiss or an error.
     */
    @Override
    public void onBackPressed() {
        // super is never called, so Back by itself never finishes the activity while the video
        // plays.
        close.performClick();
    }

    /**
     * Ends the video, whether it completed or was skipped, and shows the end card.
     */
    private void endVideo() {
        // Set first so that any later Close press dismisses.
        videoEnded = true;
        videoView.stopPlayback();
        videoView.setVisibility(View.GONE);
        endCard.setVisibility(View.VISIBLE);
        endCard.loadUrl(adUnit.getPlayMode() == 0 ? "file://" + adUnit.getEndCardIndexPath() : adUnit.getEndcard_url());
        broadcast(EVENT_PLAY_END, null);
    }

    private void broadcast(String event, String message) {
        // setPackage limits delivery to receivers inside this app; message is null except for
        // error.
        sendBroadcast(new Intent(ACTION_AD_EVENT)
                .setPackage(getPackageName())
                .putExtra("broadcastIdentifier", broadcastIdentifier)
                .putExtra("event", event)
                .putExtra("message", message));
    }
}
