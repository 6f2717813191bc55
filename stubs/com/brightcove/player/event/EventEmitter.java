// Stand-in for the video player library: delivers each emitted event to the listeners of its type.
package com.brightcove.player.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EventEmitter {

    private final Map<String, Map<Integer, EventListener>> listeners =
            new LinkedHashMap<String, Map<Integer, EventListener>>();
    private int lastToken;

    /** Returns the token that off() takes to remove this registration. */
    public int on(String type, EventListener listener) {
        if (!listeners.containsKey(type)) {
            listeners.put(type, new LinkedHashMap<Integer, EventListener>());
        }
        listeners.get(type).put(++lastToken, listener);
        return lastToken;
    }

    public void off(String type, int token) {
        if (listeners.containsKey(type)) {
            listeners.get(type).remove(token);
        }
    }

    public void emit(String type) {
        emit(type, new LinkedHashMap<String, Object>());
    }

    /**
     * Listeners run in the order they registered, over a snapshot taken now; those whose
     * processEvent carries @Default run last, and only when no listener prevented the default.
     */
    public void emit(String type, Map<String, Object> properties) {
        Event event = new Event(type);
        event.properties.putAll(properties);
        List<EventListener> ordinary = new ArrayList<EventListener>();
        List<EventListener> defaults = new ArrayList<EventListener>();
        if (listeners.containsKey(type)) {
            for (EventListener listener : listeners.get(type).values()) {
                (isDefault(listener) ? defaults : ordinary).add(listener);
            }
        }
        for (EventListener listener : ordinary) {
            if (event.isPropagationStopped()) {
                return;
            }
            listener.processEvent(event);
        }
        for (EventListener listener : defaults) {
            if (event.isPropagationStopped() || event.isDefaultPrevented()) {
                return;
            }
            listener.processEvent(event);
        }
    }

    private static boolean isDefault(EventListener listener) {
        try {
            return listener.getClass().getMethod("processEvent", Event.class)
                    .isAnnotationPresent(Default.class);
        } catch (NoSuchMethodException exception) {
            return false;
        }
    }
}
