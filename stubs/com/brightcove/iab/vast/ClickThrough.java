// Stand-in for the VAST/VMAP model: a VAST <ClickThrough> element.
package com.brightcove.iab.vast;

import com.brightcove.iab.impl.XppBase;

public class ClickThrough extends XppBase {
}
