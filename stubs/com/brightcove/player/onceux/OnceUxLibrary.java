// Stand-in for the ad-data library: reads a VMAP document from a URL (http: or file:) and builds
// its stitched timeline: a stitched position is the content position plus the ad time before it.
package com.brightcove.player.onceux;

import android.util.SparseArray;
import android.util.Xml;

import com.brightcove.iab.impl.XppBase;
import com.brightcove.iab.vast.Companion;
import com.brightcove.iab.vast.CreativeInfo;
import com.brightcove.iab.vast.Impression;
import com.brightcove.iab.vast.Tracking;
import com.brightcove.iab.vmap.AdBreak;
import com.brightcove.iab.vmap.VMAP;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OnceUxLibrary {

    /** The answer when no ad data URL is given. */
    public AdResponse getAdResponse() {
        return new AdResponse(null, "No ad data URL was given", null);
    }

    public AdResponse getAdResponse(ProtocolType protocol, FormatType format, String url) {
        try (InputStream stream = new URL(url).openStream()) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(stream, null);
            parser.nextTag();
            VMAP vmap = (VMAP) XppBase.read(parser);
            return new AdResponse(vmap, getTimeline(vmap));
        } catch (Exception exception) {
            return new AdResponse(url, "Could not read the ad data", exception);
        }
    }

    private SparseArray<List<Trigger>> getTimeline(VMAP vmap) {
        SparseArray<List<Trigger>> timeline = new SparseArray<List<Trigger>>();
        final int contentDuration = vmap.getExtensions().getUnicornOnce().getContentDuration();
        List<AdBreak> adBreaks = vmap.findAll("AdBreak");
        Collections.sort(adBreaks, new Comparator<AdBreak>() {
            @Override
            public int compare(AdBreak first, AdBreak second) {
                return getOffset(first, contentDuration) - getOffset(second, contentDuration);
            }
        });
        int adTime = 0;
        for (AdBreak adBreak : adBreaks) {
            int offset = getOffset(adBreak, contentDuration);
            int position = offset + adTime;
            add(timeline, TriggerType.START_AD_BREAK, adBreak, position, offset, contentDuration);
            for (XppBase ad : adBreak.findAll("Ad")) {
                for (CreativeInfo creative : ad.<CreativeInfo>findAll("Linear")) {
                    int duration = creative.getDuration();
                    for (Impression impression : ad.<Impression>findAll("Impression")) {
                        add(timeline, TriggerType.SEND_IMPRESSION, impression, position, offset,
                                contentDuration);
                    }
                    add(timeline, TriggerType.CLICK_THROUGH_LINEAR, creative.find("VideoClicks"),
                            position, offset, contentDuration);
                    for (Companion companion : ad.<Companion>findAll("Companion")) {
                        add(timeline, TriggerType.START_COMPANION_AD, companion, position, offset,
                                contentDuration);
                        add(timeline, TriggerType.END_COMPANION_AD, companion, position + duration,
                                offset, contentDuration);
                    }
                    // Only the timed tracking events; each at its quarter of the creative.
                    for (Tracking tracking : creative.<Tracking>findAll("Tracking")) {
                        if (tracking.getEventAsEnum() != null) {
                            int quarter = tracking.getEventAsEnum().getQuarter();
                            add(timeline, TriggerType.SEND_TRACKING_BEACON, tracking,
                                    position + duration * quarter / 4, offset, contentDuration);
                        }
                    }
                    position += duration;
                    adTime += duration;
                }
            }
            add(timeline, TriggerType.END_AD_BREAK, adBreak, position, offset, contentDuration);
        }
        int end = contentDuration + adTime;
        add(timeline, TriggerType.END_DYNAMIC_VIDEO, vmap, end, contentDuration, contentDuration);
        return timeline;
    }

    /** The break's content position: timeOffset "start", "end" or a time. */
    private static int getOffset(AdBreak adBreak, int contentDuration) {
        String timeOffset = adBreak.getAttribute("timeOffset");
        if ("start".equals(timeOffset)) {
            return 0;
        }
        return "end".equals(timeOffset) ? contentDuration : XppBase.parseTime(timeOffset);
    }

    /** Triggers at one position keep the order in which they were added. */
    private static void add(SparseArray<List<Trigger>> timeline, TriggerType type, XppBase binding,
            int stitchedPosition, int progressPosition, int progressLength) {
        List<Trigger> triggers = timeline.get(stitchedPosition);
        if (triggers == null) {
            triggers = new ArrayList<Trigger>();
            timeline.put(stitchedPosition, triggers);
        }
        triggers.add(new Trigger(type, binding, stitchedPosition, progressPosition, progressLength));
    }
}
