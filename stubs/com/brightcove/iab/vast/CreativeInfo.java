// Stand-in for the VAST/VMAP model: a VAST <Linear> creative.
package com.brightcove.iab.vast;

import com.brightcove.iab.impl.XppBase;

public class CreativeInfo extends XppBase {

    /** In milliseconds. */
    public int getDuration() {
        XppBase duration = find("Duration");
        return parseTime(duration.getText());
    }
}
