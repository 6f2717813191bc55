// Stand-in for the VAST/VMAP model: a VAST <Tracking> element.
package com.brightcove.iab.vast;

import com.brightcove.iab.impl.XppBase;

public class Tracking extends XppBase {

    /** The timed tracking events, each with the quarter of the creative at which it is sent. */
    public enum Event {
        START("start", 0),
        FIRST_QUARTILE("firstQuartile", 1),
        MIDPOINT("midpoint", 2),
        THIRD_QUARTILE("thirdQuartile", 3),
        COMPLETE("complete", 4);

        private final String text;
        private final int quarter;

        Event(String text, int quarter) {
            this.text = text;
            this.quarter = quarter;
        }

        public String getText() {
            return text;
        }

        public int getQuarter() {
            return quarter;
        }
    }

    /** Null for an event that is not timed. */
    public Event getEventAsEnum() {
        for (Event event : Event.values()) {
            if (event.text.equals(getAttribute("event"))) {
                return event;
            }
        }
        return null;
    }
}
