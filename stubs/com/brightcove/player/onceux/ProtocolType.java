// Stand-in for the ad-data library: the ad-data protocols it reads.
package com.brightcove.player.onceux;

public enum ProtocolType {
    VMAP
}
