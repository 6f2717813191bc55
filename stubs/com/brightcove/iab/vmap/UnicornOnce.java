// Stand-in for the VAST/VMAP model: the <unicornOnce> extension, naming the stitched stream and
// the content's own duration.
package com.brightcove.iab.vmap;

import com.brightcove.iab.impl.XppBase;

public class UnicornOnce extends XppBase {

    public String getContenturi() {
        XppBase contentUri = find("contenturi");
        return contentUri.getText();
    }

    /** In milliseconds. */
    public int getContentDuration() {
        XppBase contentDuration = find("contentduration");
        return parseTime(contentDuration.getText());
    }
}
