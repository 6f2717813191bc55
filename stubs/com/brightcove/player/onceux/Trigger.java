// Stand-in for the ad-data library: one timeline entry, bound to the element it acts on.
package com.brightcove.player.onceux;

import com.brightcove.iab.impl.XppBase;

public class Trigger {

    private final TriggerType type;
    private final XppBase binding;
    private final int stitchedPosition;
    private final int progressPosition;
    private final int progressLength;

    /**
     * @param stitchedPosition where it fires in the stitched stream, in milliseconds
     * @param progressPosition the content position of its ad break
     * @param progressLength the content's own duration
     */
    public Trigger(TriggerType type, XppBase binding, int stitchedPosition, int progressPosition,
            int progressLength) {
        this.type = type;
        this.binding = binding;
        this.stitchedPosition = stitchedPosition;
        this.progressPosition = progressPosition;
        this.progressLength = progressLength;
    }

    public TriggerType getType() {
        return type;
    }

    public XppBase getBinding() {
        return binding;
    }

    public int getStitchedPosition() {
        return stitchedPosition;
    }

    public int getProgressPosition() {
        return progressPosition;
    }

    public int getProgressLength() {
        return progressLength;
    }
}
