// Stand-in for the video player library: names the events a component listens for.
package com.brightcove.player.event;

public @interface ListensFor {
    String[] events();
}
