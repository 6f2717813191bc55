/*
 * Listens for SEND_IMPRESSION events and fires the impression URL they carry. It reads the
 * VMAP_IMPRESSION property, and when that holds an Impression it logs the impression's id and text
 * and passes the text as the URL to a new SendTrackerTask. Any other value only produces an error
 * log with the event's playhead position.
 */
package com.brightcove.plugin.onceux.event;

import android.util.Log;

import com.brightcove.iab.vast.Impression;
import com.brightcove.player.event.Default;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.plugin.onceux.SendTrackerTask;

/**
 * Handles SEND_IMPRESSION events by sending the Impression.
 */
public class SendImpressionEventHandler extends OnceUxEventListener {

    private static final String TAG = SendImpressionEventHandler.class.getSimpleName();

    public SendImpressionEventHandler(EventEmitter eventEmitter) {
        super(eventEmitter);
    }

    @Default
    public void processEvent(Event event) {
        Object impressionObject = event.properties.get(OnceUxEventType.VMAP_IMPRESSION);

        // The instanceof test also rejects a missing property (null), so such an event is logged
        // as an error rather than causing a ClassCastException.
        if (impressionObject instanceof Impression) {
            Impression impression = (Impression) impressionObject;

            String url = impression.getText();
            String id = impression.getId();
            Log.d(TAG, String.format(
                    "Handling a SEND_IMPRESSION with identifer: '%s' and URL: %s",
                    id, url));

            SendTrackerTask task = new SendTrackerTask();
            task.execute(url);
        } else {
            String message = "Invalid VMAP_IMPRESSION property value found at playheadPosition: %d.";

            Log.e(TAG, String.format(message,
                    event.getIntegerProperty("playheadPosition")));
        }
    }

}
