// Stand-in for the VAST/VMAP model: a VAST <ClickTracking> element.
package com.brightcove.iab.vast;

import com.brightcove.iab.impl.XppBase;

public class ClickTracking extends XppBase {
}
