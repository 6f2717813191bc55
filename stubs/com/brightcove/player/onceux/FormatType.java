// Stand-in for the ad-data library: the ad-data formats it reads.
package com.brightcove.player.onceux;

public enum FormatType {
    XML
}
