/*
 * Builds a translucent strip pinned to the top of the video view that, during an ad break, shows
 * the remaining ad time on the left and a "learn more" link on the right. On "startAdBreak" it
 * shows the strip when the break is click-through, sums the creative durations into countdownTimer
 * and subscribes a ProgressEventHandler to "progress". On "endAdBreak" it hides the strip and
 * unsubscribes using the saved token. Each progress tick subtracts the playhead delta from the
 * countdown and rewrites the label, switching to a buffering message once the playhead stays put
 * for several ticks. A tap on the link fires the click-tracking requests and opens the
 * click-through URL held from the latest "clickThroughLinear" event.
 */
package com.brightcove.plugin.onceux;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brightcove.iab.vast.ClickThrough;
import com.brightcove.iab.vast.ClickTracking;
import com.brightcove.iab.vast.CreativeInfo;
import com.brightcove.iab.vast.VideoClicks;
import com.brightcove.iab.vmap.AdBreak;
import com.brightcove.player.event.Default;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.view.BrightcoveVideoView;

/**
 * UI manager for displaying information during an advertisement break.
 *
 */
public class AdInfoOverlayManager {

    private static final String TAG = AdInfoOverlayManager.class.getSimpleName();

    /**
     * ARGB colour: black at alpha 0x66 of 0xFF, roughly 40% opacity, so the video shows through
     * the strip.
     */
    private static final int BACKGROUND_COLOR_GRAY = 0x66000000;
    /**
     * Raw pixels, since setMargins takes pixels, applied on all four sides of both labels.
     */
    private static final int MARGIN = 10;
    private static final int TEXT_COLOR = 0xffffffff;
    /**
     * Passed to setTextSize(float), which reads it as scaled pixels (sp).
     */
    private static final int TEXT_SIZE = 14;
    private static final float SHADOW_DEPTH = 1.5f;

    /**
     * Divisor that turns the countdown into the whole seconds shown; integer division truncates,
     * so 2999 displays as 2.
     */
    private static final int SECOND = 1000;

    /**
     * Container for both labels, switched between VISIBLE and INVISIBLE by the ad break listeners.
     */
    private View adInfoOverlayView;

    private TextView adInfoTextView;

    /**
     * Remaining ad time, reset to the sum of creative durations at each break start and reduced by
     * every progress delta.
     */
    private int countdownTimer;

    private TextView learnMoreTextView;

    private Resources resources;

    /**
     * Last playhead position seen by the progress handler; -1 at break start so the first tick
     * always counts as movement.
     */
    private int savedPlayheadPosition;

    /**
     * Token returned by eventEmitter.on for the progress listener; off needs it to remove exactly
     * that listener at break end.
     */
    private int token;

    /**
     * Builds the views before subscribing, so the listeners that touch adInfoOverlayView and the
     * labels always find them created.
     */
    public AdInfoOverlayManager(Context context, BrightcoveVideoView videoView, final EventEmitter eventEmitter) {

        resources = context.getResources();

        setupUI(context, videoView);
        registerEventHandlers(eventEmitter);
    }

    public void registerEventHandlers(final EventEmitter eventEmitter) {

        // One handler instance serves every break, so its stallCounter is not reset when a new
        // break starts.
        final ProgressEventHandler handler = new ProgressEventHandler();

        eventEmitter.on("startAdBreak", new EventListener() {

            @Override
            public void processEvent(Event event) {

                // When the property is missing or not an AdBreak, the overlay is left as is, no
                // progress listener is added and countdownTimer keeps its old value, which the log
                // below still prints.
                Object object = event.properties.get("vmapAdBreak");
                if (object instanceof AdBreak) {
                    AdBreak adBreak = (AdBreak) object;
                    // INVISIBLE rather than GONE keeps the strip's layout space reserved.
                    int visibility = adBreak.isClickThrough() ? View.VISIBLE : View.INVISIBLE;
                    adInfoOverlayView.setVisibility(visibility);

                    // Start monitoring playback progress.
                    setToken(eventEmitter.on("progress", handler));

                    // Setup the ticker to count down the advert break duration.
                    countdownTimer = 0;
                    // Example: creatives of 15000 and 30000 give 45000, which the label shows as
                    // 45.
                    for (CreativeInfo info : adBreak.getCreativeInfoList()) {
                        countdownTimer += info.getDuration();
                    }
                    savedPlayheadPosition = -1;
                }

                Log.d(TAG, String.format("Countdown timer initialized to: %s", countdownTimer));
            }

        });

        eventEmitter.on("endAdBreak", new EventListener() {

            @Override
            public void processEvent(Event event) {

                // Hidden on every break end, whether or not the start event carried a valid
                // AdBreak.
                adInfoOverlayView.setVisibility(View.INVISIBLE);

                // Remove the playback progress monitor.
                eventEmitter.off("progress", getToken());
            }

        });

    }

    private void setupUI(Context context, BrightcoveVideoView videoView) {
        // Full width, content height, pinned to the top of the video view.
        final FrameLayout.LayoutParams frameLayoutParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);

        // Card view for ad info overlay.
        RelativeLayout adInfoContainerView = new RelativeLayout(context) {
            // Ignores the params it is given and always applies frameLayoutParams, so later layout
            // changes cannot move or resize the strip.
            @Override
            public void setLayoutParams(ViewGroup.LayoutParams params) {
                super.setLayoutParams(frameLayoutParams);
            }};
        adInfoContainerView.setVisibility(View.INVISIBLE);
        adInfoContainerView.setBackgroundColor(BACKGROUND_COLOR_GRAY);
        // Added as a child of the video view so it draws over the video.
        videoView.addView(adInfoContainerView, frameLayoutParams);
        adInfoOverlayView = adInfoContainerView;

        RelativeLayout.LayoutParams layoutParams = null;

        // Ad info overlay text view.
        TextView textView = new TextView(context);
        // Both labels are full width and vertically centred in the same RelativeLayout, so they
        // overlap; left versus right gravity keeps the countdown and the link at opposite ends.
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.setMargins(MARGIN, MARGIN, MARGIN, MARGIN);
        textView.setTextColor(TEXT_COLOR);
        textView.setTextSize(TEXT_SIZE);
        adInfoContainerView.addView(textView, layoutParams);
        textView.setGravity(Gravity.LEFT);
        // Shadow of radius 1.5, offset one pixel left and one down, in light gray.
        textView.setShadowLayer(SHADOW_DEPTH, -1, 1, Color.LTGRAY);
        adInfoTextView = textView;

        // Learn more text view.
        textView = new TextView(context);
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.setMargins(MARGIN, MARGIN, MARGIN, MARGIN);
        textView.setTextColor(TEXT_COLOR);
        textView.setTextSize(TEXT_SIZE);
        adInfoContainerView.addView(textView, layoutParams);
        textView.setGravity(Gravity.RIGHT);
        textView.setShadowLayer(SHADOW_DEPTH, -1, 1, Color.LTGRAY);
        // Because this label spans the full width and is added last, it lies above the countdown
        // label and takes taps anywhere on the strip. Its handler subscribes to the video view's
        // own emitter.
        textView.setOnClickListener(new LearnMoreClickHandler(context, videoView.getEventEmitter()));
        learnMoreTextView = textView;

    }

    public int getToken() {
        return token;
    }

    public void setToken(int token) {
        this.token = token;
    }

    /**
     * Handles click events on the "Learn more" prompt.  If applicable, conveys the click event to
     * external handlers.
     *
     */
    private class LearnMoreClickHandler implements View.OnClickListener {
        /**
         * Shadows the outer TAG so log lines name this inner class.
         */
        private final String TAG = LearnMoreClickHandler.class.getSimpleName();

        /**
         * Stays null when the context is not an Activity.
         */
        private Activity activity;
        private VideoClicks videoClicks;

        public LearnMoreClickHandler(Context context, EventEmitter eventEmitter) {

            activity = null;
            if (context instanceof Activity) {
                activity = (Activity) context;
            }

            registerClickThroughListener(eventEmitter);
        }

        @Override
        public void onClick(View v) {

            // Acts only when the latest "clickThroughLinear" event gave a click-through whose text
            // parses as a URI; otherwise a tap does nothing.
            if (videoClicks != null &&
                videoClicks.getClickThrough() != null &&
                videoClicks.getClickThrough().getTextAsUri() != null) {

                // Schedule the click tracker request.
                for (final ClickTracking clickTracking : videoClicks.getClickTrackingList()) {
                    // One task per tracking URL, started before the browser intent.
                    SendTrackerTask task = new SendTrackerTask();
                    task.execute(clickTracking.getText());
                }

                // Assume that there is only one click destination.  Try to send an Intent to open
                // a browser window to the URL.
                final ClickThrough clickThrough = videoClicks.getClickThrough();
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickThrough.getText()));
                    // A null activity or a URI no installed app can open throws here; the catch
                    // logs it and playback carries on.
                    activity.startActivity(intent);
                } catch (final Exception exception) {
                    final String identifier = clickThrough.getId();
                    final String url = clickThrough.getText();
                    final String template =
                            "Could not start the browser on URL: %s, for <ClickThrough> with identifier '%s'.";
                    Log.e(TAG, String.format(template, url, identifier), exception);
                }
            }
        }

        private void registerClickThroughListener(EventEmitter eventEmitter) {

            // Each event clears the stored clicks and the label first, so an invalid event leaves
            // no link from a previous ad.
            eventEmitter.on("clickThroughLinear", new EventListener() {

                @Override
                @Default
                public void processEvent(Event event) {

                    Log.d(TAG, "Handling a CLICK_THROUGH_LINEAR event.");

                    videoClicks = null;
                    learnMoreTextView.setText("");

                    Object object = event.properties.get("vmapClickEvents");
                    if (object instanceof VideoClicks) {
                        videoClicks = (VideoClicks) object;
                        ClickThrough clickThrough = videoClicks.getClickThrough();
                        // The label text appears only when the click-through URI parses, matching
                        // the check in onClick.
                        if (clickThrough != null && clickThrough.getTextAsUri() != null) {
                            // We have something to do.
                            learnMoreTextView.setText(R.string.learn_more_text);
                        }
                    } else {
                        Log.e(TAG, "Handled an invalid CLICK_THROUGH_LINEAR event: " +
                                "no valid VMAP_VIDEO_CLICKS property value was found.");
                    }

                }
            });
        }

    }

    /**
     * Handle progress events.
     *
     */
    private class ProgressEventHandler implements EventListener {
        /**
         * Consecutive ticks at an unchanged position before the buffering message replaces the
         * countdown.
         */
        private static final int STALL_LIMIT = 4;

        private int stallCounter;

        @Override
        public void processEvent(Event event) {

            int position = event.getIntegerProperty("playheadPosition");
            Log.d(TAG, String.format("Processing tick event at %d/%d.", position, countdownTimer));

            // Example: ticks at 5000 five times in a row: the first is movement from -1, and the
            // next four raise stallCounter to 4, so buffering text shows.
            if (position == savedPlayheadPosition) {
                stallCounter++;
            } else {
                stallCounter = 0;
                savedPlayheadPosition = position;

                int positionDelta = event.getIntegerProperty("playheadDelta");
                // A negative delta is logged and not subtracted, though the new position is still
                // saved.
                if (positionDelta > -1) {
                    countdownTimer -= positionDelta;
                } else {
                    Log.e(TAG,
                            "Invalid playhead delta detected trying to countdown the ad break timer.");
                }
            }

            if (stallCounter >= STALL_LIMIT) {
                adInfoTextView.setText(R.string.ad_buffering_text);
            } else {
                // The resource string must hold a format placeholder that receives the whole
                // seconds left.
                String template = resources.getString(R.string.ad_info_text);
                adInfoTextView.setText(String.format(template, countdownTimer / SECOND));
            }
        }

    }

}
