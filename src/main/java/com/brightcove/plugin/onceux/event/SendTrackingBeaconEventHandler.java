/*
 * Listens for SEND_TRACKING_BEACON events and fires the beacon URL they carry. When the
 * VMAP_TRACKING property is a Tracking, its text supplies the URL and its event enum supplies the
 * name used in the debug log, and the URL goes to a new SendTrackerTask. Any other value,
 * including none, only produces an error log with the playhead position.
 */
package com.brightcove.plugin.onceux.event;

import android.util.Log;

import com.brightcove.iab.vast.Tracking;
import com.brightcove.player.event.Default;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.plugin.onceux.SendTrackerTask;

/**
 * Handles SEND_TRACKING_BEACON events by sending a tracking beacon.
 */
public class SendTrackingBeaconEventHandler extends OnceUxEventListener {

    private static final String TAG = SendTrackingBeaconEventHandler.class.getSimpleName();

    public SendTrackingBeaconEventHandler(EventEmitter eventEmitter) {
        super(eventEmitter);
    }

    @Default
    public void processEvent(Event event) {
        Object trackingObject = event.properties.get(OnceUxEventType.VMAP_TRACKING);

        if (trackingObject instanceof Tracking) {
            Tracking beacon = (Tracking) trackingObject;
            String url = beacon.getText();
            // The result of getEventAsEnum() is used without a null check, so this line expects
            // the beacon to resolve to an event; the name serves only the log message.
            String trackingEvent = beacon.getEventAsEnum().getText();
            Log.d(TAG, String.format(
                    "Handling a SEND_TRACKING_BEACON for event '%s' with URL: %s",
                    trackingEvent, url));

            SendTrackerTask task = new SendTrackerTask();
            task.execute(url);
        } else {
            String message = "Invalid VMAP_TRACKING property value found " +
                    "in SEND_TRACKING_EVENT at playheadPosition: %d.";

            Log.e(TAG, String.format(message,
                    event.getIntegerProperty("playheadPosition")));
        }
    }

}
