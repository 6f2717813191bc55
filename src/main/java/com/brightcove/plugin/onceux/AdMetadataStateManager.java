package com.brightcove.plugin.onceux;

import android.content.Context;
import android.util.Log;

import com.brightcove.player.event.Default;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.onceux.FormatType;
import com.brightcove.player.onceux.ProtocolType;
import com.brightcove.plugin.onceux.event.OnceUxEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Manage the availability and use of advertisement metadata.
 *
 */
public class AdMetadataStateManager {

    private static final String TAG = AdMetadataStateManager.class.getSimpleName();

    private Context context;
    private EventEmitter eventEmitter;
    private FormatType format;
    private Event lastSavedPlayEvent;
    private AdMetadataState state;
    private ProtocolType protocol;

    /**
     * Lifecycle of the ad metadata relative to play events. UNKNOWN is never assigned in this
     * class.
     */
    private enum AdMetadataState {
        AVAILABLE,
        PAUSED,
        PLAYING,
        PROCESSING,
        UNAVAILABLE,
        UNKNOWN
    }

    public AdMetadataStateManager(Context context, EventEmitter eventEmitter, ProtocolType protocol,
            FormatType format) {

        this.context = context;
        this.eventEmitter = eventEmitter;
        this.protocol = protocol;
        this.format = format;

        // UNAVAILABLE makes the first play event start ad data processing.
        state = AdMetadataState.UNAVAILABLE;

        registerEventHandlers();
    }

    /**
     * A null URL leaves the state as it was and starts nothing.
     */
    public void processVideo(String adDataUrl) {

        if (adDataUrl != null) {
            state = AdMetadataState.PROCESSING;
            new ProcessAdDataTask(context, eventEmitter, protocol, format).execute(adDataUrl);
        }
    }

    private void registerEventHandlers() {

        // Process the advertisement metadata on the play event.
        eventEmitter.on("play", new PlayEventHandler(context, eventEmitter, protocol, format));

        // Mark the state as AVAILABLE when the ad data has been successfully digested, and
        // emit any play event that was saved.
        eventEmitter.on("adDataReady", new EventListener() {
            @Override
            @Default
            public void processEvent(Event event) {

                state = AdMetadataState.AVAILABLE;

                // Replays the play that came in during PROCESSING. Now that the state is
                // AVAILABLE, the play handler lets it through and moves to PLAYING.
                if (lastSavedPlayEvent != null) {
                    eventEmitter.emit(lastSavedPlayEvent.getType(), lastSavedPlayEvent.properties);
                    lastSavedPlayEvent = null;
                } else {
                    // If no play was held back, playback starts from position 0 anyway once the
                    // data is ready.
                    Map<String, Object> properties = new HashMap<String, Object>();
                    properties.put("playheadPosition", 0);
                    eventEmitter.emit("play", properties);
                }
            }
        });

        // Make a playing state PAUSED; a pause before the ad data is ready leaves the state as is.
        eventEmitter.on("pause", new EventListener() {
            @Override
            public void processEvent(Event event) {

                if (state == AdMetadataState.PLAYING) {
                    state = AdMetadataState.PAUSED;
                }
            }
        });

        // Reset the ad information.
        eventEmitter.on("endDynamicVideo", new EventListener() {
            @Override
            public void processEvent(Event event) {

                // The next play event starts ad data processing again.
                state = AdMetadataState.UNAVAILABLE;
            }
        });

    }

    private class PlayEventHandler extends OnceUxEventListener {

        private Context context;
        private FormatType format;
        private ProtocolType protocol;

        public PlayEventHandler(Context context, EventEmitter eventEmitter, ProtocolType protocol,
                FormatType format) {
            super(eventEmitter);
            this.context = context;
            this.protocol = protocol;
            this.format = format;
        }

        @Override
        public void processEvent(Event event) {

            String adDataUrl = (String) event.properties.get("adDataUrl");
            Log.d(TAG, String.format("Processing a play event while in state: %s, with URL: %s",
                    state.name(), adDataUrl == null ? "none" : adDataUrl));

            switch (state) {

            case AVAILABLE:
            case PAUSED:
            case PLAYING:

                // Whether fresh, resumed or repeated, the video status is now playing.
                state = AdMetadataState.PLAYING;
                break;

            // Only the latest play is kept; earlier ones seen during processing are dropped.
            case PROCESSING:

                // Save the event for later and prevent the player from using it.
                lastSavedPlayEvent = event;
                event.preventDefault();
                break;

            // A play without adDataUrl is still suppressed, but processVideo ignores the null URL,
            // so the state stays UNAVAILABLE.
            case UNAVAILABLE:

                // Prevent the player from using the PLAY event and begin processing the ad data.
                event.preventDefault();
                processVideo(adDataUrl);
                break;

            default:

                // Should not get here.
                Log.wtf(TAG, String.format(
                        "Play event handling is in the unexpected state: %s.  Switching to unavailable.",
                        state));
                state = AdMetadataState.UNAVAILABLE;
                lastSavedPlayEvent = null;
            }

        }

    }

}
