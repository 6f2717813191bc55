// Stand-in for the video player library: a component that works through an event emitter.
package com.brightcove.player.event;

public abstract class AbstractComponent {

    protected EventEmitter eventEmitter;

    public AbstractComponent(EventEmitter eventEmitter, Class<?> componentClass) {
        this.eventEmitter = eventEmitter;
    }
}
