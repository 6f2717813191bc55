// Stand-in for the VAST/VMAP model: a VAST <Impression> element.
package com.brightcove.iab.vast;

import com.brightcove.iab.impl.XppBase;

public class Impression extends XppBase {
}
