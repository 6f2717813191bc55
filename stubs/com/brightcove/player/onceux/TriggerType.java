// Stand-in for the ad-data library: what a timeline trigger does, named by the event it starts.
package com.brightcove.player.onceux;

public enum TriggerType {
    START_AD_BREAK("startAdBreak"),
    END_AD_BREAK("endAdBreak"),
    END_DYNAMIC_VIDEO("endDynamicVideo"),
    CLICK_THROUGH_LINEAR("clickThroughLinear"),
    START_COMPANION_AD("startCompanionAd"),
    END_COMPANION_AD("endCompanionAd"),
    SEND_IMPRESSION("sendImpression"),
    SEND_TRACKING_BEACON("sendTrackingBeacon");

    private final String text;

    TriggerType(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
