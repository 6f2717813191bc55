// Stand-in for the video player library: names the events a component emits.
package com.brightcove.player.event;

public @interface Emits {
    String[] events();
}
