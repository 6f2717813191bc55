// Stand-in for the VAST/VMAP model: a VAST <VideoClicks> element.
package com.brightcove.iab.vast;

import com.brightcove.iab.impl.XppBase;

import java.util.List;

public class VideoClicks extends XppBase {

    public ClickThrough getClickThrough() {
        return find("ClickThrough");
    }

    public List<ClickTracking> getClickTrackingList() {
        return findAll("ClickTracking");
    }
}
