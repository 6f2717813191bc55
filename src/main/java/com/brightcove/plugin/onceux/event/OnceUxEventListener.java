package com.brightcove.plugin.onceux.event;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;

/**
 * Base event listener for the EventListeners involved in processing OnceUx.VMAP timeline events.
 */
public abstract class OnceUxEventListener implements EventListener {

    /**
     * Shared by every subclass and assigned only in the constructor below, although the field is
     * not final.
     */
    protected EventEmitter eventEmitter;

    protected OnceUxEventListener(EventEmitter eventEmitter) {
        this.eventEmitter = eventEmitter;
    }

}
