// Stand-in for the VAST/VMAP model: the <VMAP> document.
package com.brightcove.iab.vmap;

import com.brightcove.iab.impl.XppBase;

public class VMAP extends XppBase {

    public Extensions getExtensions() {
        return find("Extensions");
    }
}
