/*
 * Runs the plug-in end to end under Robolectric the way a host app would, and prints what happens
 * instead of asserting anything. It builds a video view and a companion image slot, attaches a
 * printing listener per event type, and hands the ad data URL to the plug-in. It then sends
 * progress events as a player would and reports overlay text changes. Control alternates between
 * the test thread, which sleeps and emits, and the main looper, which idle() drains so that work
 * posted there runs.
 */
package com.brightcove.plugin.onceux;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.view.BrightcoveVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Collections;

/**
 * The host's part, as an app plays a video with the plug-in: run with
 * {@code mvn -q test -Dtest=OnceUxExample [-Dad.data.url=URL]}. It prints the plug-in's log, each
 * event that the plug-in emits and the overlay's text as it changes.
 */
@RunWith(RobolectricTestRunner.class)
public class OnceUxExample {

    /**
     * Event types that get a printing listener; any other type the plug-in emits goes unseen here.
     * Only "error" also prints the event's message property.
     */
    private static final String[] EVENTS = {"error", "noAdDataUrl", "adDataReady", "play",
        "startAdBreak", "endAdBreak", "clickThroughLinear", "startCompanionAd", "endCompanionAd",
        "sendImpression", "sendTrackingBeacon", "endDynamicVideo", "hideSeekControls",
        "showSeekControls"};

    /**
     * Set by the listener on the first endDynamicVideo and never cleared; the progress loop in
     * play() stops once it is true.
     */
    private boolean ended;

    @Test
    public void play() throws Exception {
        // Sends Android log output, including the plug-in's own log lines, to standard out.
        ShadowLog.stream = System.out;
        // Without -Dad.data.url this is the local VMAP file as a file: URI, resolved against the
        // working directory, so the run must start in the project root.
        String url = System.getProperty("ad.data.url",
                new File("src/test/example/vmap.xml").toURI().toString());

        // setup() takes the activity through create, start and resume, so views can be attached to
        // it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout content = new LinearLayout(activity);
        BrightcoveVideoView videoView = new BrightcoveVideoView(activity);
        ImageView companionSlot = new ImageView(activity);
        content.addView(videoView);
        content.addView(companionSlot);
        activity.setContentView(content);

        EventEmitter eventEmitter = videoView.getEventEmitter();
        for (final String type : EVENTS) {
            eventEmitter.on(type, new EventListener() {
                @Override
                public void processEvent(Event event) {
                    System.out.println("EVENT " + type + (type.equals("error") ? ": "
                            + event.properties.get("message") : ""));
                    ended |= type.equals("endDynamicVideo");
                }
            });
        }

        OnceUxPlugin plugin = new OnceUxPlugin(activity, videoView);
        plugin.addCompanionSlot(companionSlot);
        plugin.processVideo(url);
        // Relies on the plug-in having made its overlay the video view's first child, with the
        // countdown text as the overlay's first child; otherwise a cast here fails.
        TextView countdown = (TextView) ((ViewGroup) videoView.getChildAt(0)).getChildAt(0);

        // The ad data is read on a background thread, then reported on the main looper.
        for (int tries = 0; tries < 500 && !videoView.isPlaying(); tries++) {
            // Up to 500 rounds of 20 ms each, so at least ten seconds, for the plug-in to start
            // playback.
            idle(20);
        }
        // The player's progress: every 500 ms of the stitched stream, up to an hour.
        String shown = "";
        // Positions run 0, 500, 1000 and so on. The loop stops at the first of: playback stopped,
        // endDynamicVideo seen, or 3600000 ms, which is 7200 events.
        for (int position = 0; videoView.isPlaying() && !ended && position < 3600000; position += 500) {
            // Only playheadPosition is set, as the player's own progress events would carry it.
            eventEmitter.emit("progress", Collections.<String, Object>singletonMap(
                    "playheadPosition", position));
            // Lets whatever the progress event posted to the main looper run before the overlay
            // text is read.
            idle(10);
            // Prints only on a change, so a countdown value held across several events prints
            // once.
            if (!shown.equals(countdown.getText().toString())) {
                shown = countdown.getText().toString();
                System.out.println("OVERLAY " + shown);
            }
        }
        // Let the last beacons and images finish.
        idle(500);
        // True only if the companion image had loaded into the slot by this point.
        System.out.println("COMPANION SLOT shows an image: " + (companionSlot.getDrawable() != null));
    }

    /**
     * Sleeps first so background work can post its result, then runs everything queued on the main
     * looper; idling before the sleep would miss what arrives during it.
     */
    private static void idle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
