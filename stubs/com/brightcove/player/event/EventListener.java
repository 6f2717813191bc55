// Stand-in for the video player library: what receives an emitted event.
package com.brightcove.player.event;

public interface EventListener {
    void processEvent(Event event);
}
