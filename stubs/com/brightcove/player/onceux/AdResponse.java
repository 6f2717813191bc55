// Stand-in for the ad-data library: the VMAP read and its timeline, or what went wrong.
package com.brightcove.player.onceux;

import android.util.SparseArray;

import com.brightcove.iab.vmap.VMAP;

import java.util.List;

public class AdResponse {

    private VMAP vmapMetadata;
    private SparseArray<List<Trigger>> timeline;
    private String errorUrl;
    private String errorMessage;
    private Throwable errorException;

    public AdResponse(VMAP vmapMetadata, SparseArray<List<Trigger>> timeline) {
        this.vmapMetadata = vmapMetadata;
        this.timeline = timeline;
    }

    public AdResponse(String errorUrl, String errorMessage, Throwable errorException) {
        this.errorUrl = errorUrl;
        this.errorMessage = errorMessage;
        this.errorException = errorException;
    }

    public boolean hasError() {
        return errorMessage != null;
    }

    public VMAP getVmapMetadata() {
        return vmapMetadata;
    }

    /** Triggers keyed by stitched position in milliseconds. */
    public SparseArray<List<Trigger>> getTimeline() {
        return timeline;
    }

    public String getErrorUrl() {
        return errorUrl;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Throwable getErrorException() {
        return errorException;
    }
}
