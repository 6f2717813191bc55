// Stand-in for the VAST/VMAP model: a VAST <StaticResource> element.
package com.brightcove.iab.vast;

import com.brightcove.iab.impl.XppBase;

public class StaticResource extends XppBase {
}
