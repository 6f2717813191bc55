/*
 * Wires the Once UX ad handling onto a BrightcoveVideoView's event emitter. The constructor
 * announces the plugin with "registerPlugin", adds its own listeners, then creates the overlay,
 * progress, ad metadata state and companion managers, all sharing that emitter. A client calls
 * processVideo with the ad data URL. Each "play" event then carries that URL, or is blocked with
 * "noAdDataUrl" when none was set. When "adDataReady" delivers a VMAP response, its content URI
 * becomes the video path, and ad break start and end hide and show the seek controls.
 */
package com.brightcove.plugin.onceux;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.brightcove.iab.vmap.VMAP;
import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.Default;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.onceux.FormatType;
import com.brightcove.player.onceux.ProtocolType;
import com.brightcove.player.view.BrightcoveVideoView;
import com.brightcove.plugin.onceux.event.SendImpressionEventHandler;
import com.brightcove.plugin.onceux.event.SendTrackingBeaconEventHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Plugin for managing ad metadata according to the Once UX specification.
 *
 */
@Emits(events = {
    "error",
    "hideSeekControls",
    "pause",
    "play",
    "registerPlugin",
    "seekTo",
    "showSeekControls",
    "noAdDataUrl",
    "adDataReady",
    "clickThroughLinear",
    "endAdBreak",
    "endCompanionAd",
    "endDynamicVideo",
    "sendImpression",
    "sendTrackingBeacon",
    "startAdBreak",
    "startCompanionAd" })
@ListensFor(events = {
    "completed",
    "pause",
    "play",
    "stop",
    "progress",
    "adDataReady",
    "endAdBreak",
    "endCompanionAd",
    "endDynamicVideo",
    "clickThroughLinear",
    "sendImpression",
    "sendTrackingBeacon",
    "startAdBreak",
    "startCompanionAd" })
public class OnceUxPlugin extends AbstractComponent {

    private static final String TAG = OnceUxPlugin.class.getSimpleName();

    private String adDataUrl;
    private CompanionAdManager companionManager;
    private Context context;
    private AdMetadataStateManager stateManager;
    private BrightcoveVideoView videoView;

    public OnceUxPlugin(Context context, BrightcoveVideoView videoView) {
        // Defaults to VMAP responses in XML.
        this(context, videoView, ProtocolType.VMAP, FormatType.XML);
    }

    public OnceUxPlugin(Context context, BrightcoveVideoView videoView, ProtocolType protocol,
            FormatType format) {

        // Uses the video view's emitter; the inherited eventEmitter field is what every listener
        // and manager here subscribes to.
        super(videoView.getEventEmitter(), OnceUxPlugin.class);

        this.context = context;
        this.videoView = videoView;

        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("pluginName", "onceux");
        eventEmitter.emit("registerPlugin", properties);

        // These listeners are registered before the state manager's play handler, which reads the
        // adDataUrl property the play listener here puts on the event.
        registerEventHandlers(videoView);

        // Always have an overlay for advertisements.
        new AdInfoOverlayManager(context, videoView, eventEmitter);

        // Respond to playback progress monitoring.
        new ProgressManager(eventEmitter);

        // Set up a state machine for determining what can be done with ad data.
        stateManager = new AdMetadataStateManager(context, eventEmitter, protocol, format);

        // Manage Companion Ads.
        companionManager = new CompanionAdManager(context, videoView, eventEmitter);
    }

    /**
     * Assign a CMS content URI.
     * @param adDataUrl URL for resolving ad data.
     * @param contentUrl Advertisement-free content URI.
     *
     * @deprecated Use {@link OnceUxPlugin#processVideo(String)} instead.
     */
    @Deprecated
    public void processVideo(String adDataUrl, String contentUrl) {

        // Only stores the URL; play events carry it to the state manager, which then starts ad
        // data processing.
        this.adDataUrl = adDataUrl;

        videoView.setVideoPath(contentUrl);
        videoView.start();
    }

    /**
     * Assign a CMS content URI.
     * @param adDataUrl URL for resolving ad data.
     */
    public void processVideo(String adDataUrl) {

        this.adDataUrl = adDataUrl;

        // The state manager ignores a null URL and leaves its state unchanged.
        stateManager.processVideo(adDataUrl);
    }

    /**
     * Add a view to hold Companion Ads.
     * @param view location for displaying companion ads.
     */
    public void addCompanionSlot(ImageView view) {
        companionManager.addCompanionSlot(view);
    }

    private void registerEventHandlers(final BrightcoveVideoView videoView) {

        eventEmitter.on("play", new EventListener() {
            @Override
            public void processEvent(Event event) {

                // Both calls are needed: preventDefault keeps the player from starting and
                // stopPropagation keeps later play listeners, including the state manager, from
                // handling the event.
                if (adDataUrl == null) {
                    Log.e(TAG, "Play launched before specifying the ad metadata URI!");
                    event.preventDefault();
                    event.stopPropagation();
                    eventEmitter.emit("noAdDataUrl");
                } else {
                    Log.d(TAG, "Play launched.");
                    event.properties.put("adDataUrl", adDataUrl);
                }
            }
        });

        eventEmitter.on("adDataReady", new EventListener() {
            @Override
            public void processEvent(Event event) {

                Object object = event.properties.get("vmapResponse");
                if (object instanceof VMAP) {
                    VMAP vmap = (VMAP) object;
                    // The content URI comes from the response's extensions and replaces the video
                    // path.
                    String contentUri = vmap.getExtensions().getUnicornOnce().getContenturi();
                    videoView.setVideoPath(contentUri);
                }
            }
        });

        eventEmitter.on("startAdBreak", new EventListener() {

            @Override
            @Default
            public void processEvent(Event event) {

                Log.d(TAG, "Handling a START_AD_BREAK event.");
                // Forwards the break's properties unchanged with the seek-control event.
                eventEmitter.emit("hideSeekControls", event.properties);
            }

        });

        eventEmitter.on("endAdBreak", new EventListener() {

            @Override
            @Default
            public void processEvent(Event event) {

                Log.d(TAG, "Handling an END_AD_BREAK event.");
                eventEmitter.emit("showSeekControls", event.properties);
            }
        });

        // Impression and tracking beacon requests are handled by dedicated listeners that share
        // this emitter.
        eventEmitter.on("sendImpression", new SendImpressionEventHandler(eventEmitter));
        eventEmitter.on("sendTrackingBeacon", new SendTrackingBeaconEventHandler(eventEmitter));
    }

}
