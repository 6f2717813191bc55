// Stand-in for the VAST/VMAP model: one XML element read with Android's XmlPullParser (name, attributes,
// text and children). The typed classes extend it; the element's name picks the class.
package com.brightcove.iab.impl;

import com.brightcove.iab.vast.ClickThrough;
import com.brightcove.iab.vast.ClickTracking;
import com.brightcove.iab.vast.Companion;
import com.brightcove.iab.vast.CreativeInfo;
import com.brightcove.iab.vast.Impression;
import com.brightcove.iab.vast.StaticResource;
import com.brightcove.iab.vast.Tracking;
import com.brightcove.iab.vast.VideoClicks;
import com.brightcove.iab.vmap.AdBreak;
import com.brightcove.iab.vmap.Extensions;
import com.brightcove.iab.vmap.UnicornOnce;
import com.brightcove.iab.vmap.VMAP;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XppBase {

    private final Map<String, String> attributes = new HashMap<String, String>();
    private final List<XppBase> children = new ArrayList<XppBase>();
    private String name;
    private String text;

    /** Reads the element at the parser's START_TAG, with all that it holds. */
    public static XppBase read(XmlPullParser parser) throws XmlPullParserException, IOException {
        XppBase element = create(parser.getName());
        element.name = parser.getName();
        for (int index = 0; index < parser.getAttributeCount(); index++) {
            element.attributes.put(parser.getAttributeName(index), parser.getAttributeValue(index));
        }
        StringBuilder text = new StringBuilder();
        for (int type = parser.next(); type != XmlPullParser.END_TAG; type = parser.next()) {
            if (type == XmlPullParser.START_TAG) {
                element.children.add(read(parser));
            } else if (type == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        element.text = text.toString().trim();
        return element;
    }

    private static XppBase create(String name) {
        switch (name) {
            case "VMAP": return new VMAP();
            case "AdBreak": return new AdBreak();
            case "Extensions": return new Extensions();
            case "unicornOnce": return new UnicornOnce();
            case "Linear": return new CreativeInfo();
            case "VideoClicks": return new VideoClicks();
            case "ClickThrough": return new ClickThrough();
            case "ClickTracking": return new ClickTracking();
            case "Impression": return new Impression();
            case "Tracking": return new Tracking();
            case "Companion": return new Companion();
            case "StaticResource": return new StaticResource();
            default: return new XppBase();
        }
    }

    /** HH:MM:SS or HH:MM:SS.mmm in milliseconds. */
    public static int parseTime(String time) {
        String[] parts = time.trim().split(":");
        return (Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60) * 1000
                + (int) Math.round(Double.parseDouble(parts[2]) * 1000);
    }

    /** The elements of that name below this one, the nearer levels first, each level in order. */
    @SuppressWarnings("unchecked")
    public <T extends XppBase> List<T> findAll(String name) {
        List<T> found = new ArrayList<T>();
        List<XppBase> level = children;
        while (!level.isEmpty()) {
            List<XppBase> next = new ArrayList<XppBase>();
            for (XppBase element : level) {
                if (element.name.equals(name)) {
                    found.add((T) element);
                }
                next.addAll(element.children);
            }
            level = next;
        }
        return found;
    }

    /** The first of findAll(name), or null. */
    public <T extends XppBase> T find(String name) {
        List<T> found = findAll(name);
        return found.isEmpty() ? null : found.get(0);
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public String getId() {
        return getAttribute("id");
    }

    public String getText() {
        return text;
    }

    /** Null when the text is empty or no URI. */
    public URI getTextAsUri() {
        try {
            return text.isEmpty() ? null : new URI(text);
        } catch (URISyntaxException exception) {
            return null;
        }
    }
}
