// Stand-in for the VAST/VMAP model: a VMAP <AdBreak>.
package com.brightcove.iab.vmap;

import com.brightcove.iab.impl.XppBase;
import com.brightcove.iab.vast.CreativeInfo;
import com.brightcove.iab.vast.VideoClicks;

import java.util.List;

public class AdBreak extends XppBase {

    /** One per linear creative of the break. */
    public List<CreativeInfo> getCreativeInfoList() {
        return findAll("Linear");
    }

    /** True when a linear creative of the break has a ClickThrough. */
    public boolean isClickThrough() {
        for (CreativeInfo creativeInfo : getCreativeInfoList()) {
            VideoClicks videoClicks = creativeInfo.find("VideoClicks");
            if (videoClicks != null && videoClicks.getClickThrough() != null) {
                return true;
            }
        }
        return false;
    }
}
