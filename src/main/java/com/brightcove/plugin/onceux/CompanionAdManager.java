/*
 * Keeps registered ImageView slots, each mapped to the companion it currently shows or to null
 * when free. On "startCompanionAd" the first free slot found receives the event's companion, and a
 * LoadImageTask loads its static resource URI into the view. On "endCompanionAd" the slot holding
 * that same companion object is freed and hidden. Slots must be added through addCompanionSlot
 * before companions arrive; with no free slot a start event is only logged.
 */
package com.brightcove.plugin.onceux;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.brightcove.iab.vast.Companion;
import com.brightcove.player.display.tasks.LoadImageTask;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.view.BrightcoveVideoView;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Manager for displaying Companion Ads.
 *
 */
public class CompanionAdManager {

    private static final String TAG = CompanionAdManager.class.getSimpleName();

    /**
     * HashMap keys have no defined order, so which free slot a new companion lands in is
     * unspecified.
     */
    private Map<ImageView, Companion> viewMap;

    public CompanionAdManager(Context context, BrightcoveVideoView videoView, EventEmitter eventEmitter) {

        viewMap = new HashMap<ImageView, Companion>();

        registerEventHandlers(eventEmitter);
    }

    /**
     * Add a location for companion ads.
     * @param view a UI slot for viewing an ad.
     */
    public void addCompanionSlot(ImageView view) {
        // Adding a view already present frees it by mapping it back to null.
        viewMap.put(view, null);
    }

    private Companion getCompanion(Event event) {

        Companion companion = null;

        Object object = event.properties.get("vmapCompanion");
        if (object instanceof Companion) {
            companion = (Companion) object;
        }

        return companion;
    }

    /**
     * Only the static resource is considered; without one this returns null and the task receives
     * a null URI.
     */
    private URI getCreativeUri(Companion companion) {

        URI uri = null;

        // Look for a STATIC resource.
        if (companion.getStaticResource() != null) {
            uri = companion.getStaticResource().getTextAsUri();
        }

        return uri;
    }

    private boolean load(ImageView imageView, Companion companion, EventEmitter eventEmitter) {

        boolean success = false;

        try {
            // Load the companion ad image.
            LoadImageTask task = new LoadImageTask(imageView, eventEmitter);
            // Only exceptions thrown while creating or starting the task reach the catch below;
            // the slot is marked taken once execute returns.
            task.execute(getCreativeUri(companion));
            // The slot holds this companion until its end frees it.
            viewMap.put(imageView, companion);
            success = true;
        } catch (Exception exception) {
            // There is more information in the exception, but effectively the companion ad could
            // not be included.  Ignore it and keep playing back the video.
            final String template =
                    "Could not put the companion ad with id '%s' into the slot with id '%s'.";
            Log.d(TAG, String.format(template, companion.getId(), imageView.getId()));
        }

        return success;
    }

    private void registerEventHandlers(final EventEmitter eventEmitter) {

        // Display a Companion Ad.
        eventEmitter.on("startCompanionAd", new EventListener() {
            @Override
            public void processEvent(Event event) {

                boolean success = false;

                // The loop breaks at the first free slot even when the event has no companion, so
                // one event fills at most one slot.
                for (ImageView imageView : viewMap.keySet()) {
                    if (viewMap.get(imageView) == null) {
                        Companion companion = getCompanion(event);
                        if (companion != null) {
                            success = load(imageView, companion, eventEmitter);
                        }
                        break;
                    }
                }

                if (!success) {
                    Log.w(TAG, "Either no suitable companion ad was found or there is no " +
                            "place to put it.  Ignoring.");
                }
            }
        });

        // Stop displaying a Companion Ad.
        eventEmitter.on("endCompanionAd", new EventListener() {
            @Override
            public void processEvent(Event event) {

                Companion companion = getCompanion(event);
                if (companion != null) {
                    for (ImageView imageView : viewMap.keySet()) {
                        // Compares by identity: the end event must carry the same Companion
                        // instance as the start event, or no slot is freed.
                        if (viewMap.get(imageView) == companion) {
                            viewMap.put(imageView, null);
                            // GONE collapses the slot so it takes no layout space until it is
                            // reused.
                            imageView.setVisibility(View.GONE);
                            break;
                        }
                    }
                } else {
                    Log.w(TAG, "No companion exists!  Ignoring.");
                }
            }
        });

    }

}
