// Stand-in for the VAST/VMAP model: a VAST <Companion> element.
package com.brightcove.iab.vast;

import com.brightcove.iab.impl.XppBase;

public class Companion extends XppBase {

    public StaticResource getStaticResource() {
        return find("StaticResource");
    }
}
