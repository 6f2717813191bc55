// Stand-in for the VAST/VMAP model: the VMAP's <Extensions>.
package com.brightcove.iab.vmap;

import com.brightcove.iab.impl.XppBase;

public class Extensions extends XppBase {

    public UnicornOnce getUnicornOnce() {
        return find("unicornOnce");
    }
}
