package com.brightcove.plugin.onceux.event;

/**
 * Internal events that trigger OnceUx behavior.
 *
 * @see com.brightcove.player.event.EventType
 */
public final class OnceUxEventType {

    // public events

    /**
     * A signal that the ad data has been retrieved.
     */
    public static final String AD_DATA_READY = "adDataReady";

    /**
     * A signal that an ad data URL could not be found.
     */
    public static final String NO_AD_DATA_URL = "noAdDataUrl";

    /**
     * A signal that an ad break has started.
     * @see #END_AD_BREAK
     */
    public static final String START_AD_BREAK = "startAdBreak";

    /**
     * A signal that an ad break has ended.
     * @see #START_AD_BREAK
     */
    public static final String END_AD_BREAK = "endAdBreak";

    /**
     * A signal that a companion ad has started.
     * @see #END_COMPANION_AD
     */
    public static final String START_COMPANION_AD = "startCompanionAd";

    /**
     * A signal that a companion ad has ended.
     * @see #START_COMPANION_AD
     */
    public static final String END_COMPANION_AD = "endCompanionAd";

    /**
     * A signal that a dynamic video event has ended.
     * @see #START_AD_BREAK
     */
    public static final String END_DYNAMIC_VIDEO = "endDynamicVideo";

    /**
     * A signal that a linear video was clicked.
     */
    public static final String CLICK_THROUGH_LINEAR = "clickThroughLinear";

    // internal events

    /**
     * A signal to send an impression.
     */
    public static final String SEND_IMPRESSION = "sendImpression";

    /**
     * A signal to send a tracking beacon.
     */
    public static final String SEND_TRACKING_BEACON = "sendTrackingBeacon";

    // request event properties getter/setters

    public static final String AD_DATA_URL = "adDataUrl";
    /**
     * Keys into an event's properties map. Changing a string value breaks every emitter and reader
     * that uses the old text.
     */
    public static final String EXECUTED = "executed";
    public static final String PLAYHEAD_DELTA = "playheadDelta";

    // VMAP event properties setters
    public static final String VMAP_AD_BREAK = "vmapAdBreak";
    /**
     * The key string differs from the constant's name. Lookups match on the string, so always use
     * this constant rather than either spelling as a literal.
     */
    public static final String VMAP_VIDEO_CLICKS = "vmapClickEvents";
    public static final String VMAP_COMPANION = "vmapCompanion";
    public static final String VMAP_CREATIVES = "vmapCreatives";
    public static final String VMAP_ERRORS = "vmapErrors";
    /**
     * SendImpressionEventHandler reads this key and acts only when the value is an Impression. Any
     * other value is logged as an error.
     */
    public static final String VMAP_IMPRESSION = "vmapImpression";
    public static final String VMAP_RESPONSE = "vmapResponse";
    public static final String VMAP_TIMELINE = "vmapTimeline";
    /**
     * SendTrackingBeaconEventHandler reads this key and acts only when the value is a Tracking.
     * Any other value is logged as an error.
     */
    public static final String VMAP_TRACKING = "vmapTracking";

}
