// Stand-in for the video player library: a video view that keeps its path and its playing state
// and decodes and draws no video. Its own default play and pause listeners start and stop playback.
package com.brightcove.player.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.brightcove.player.event.Default;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;

public class BrightcoveVideoView extends FrameLayout {

    private final EventEmitter eventEmitter = new EventEmitter();
    private String videoPath;
    private boolean playing;

    public BrightcoveVideoView(Context context) {
        super(context);
        eventEmitter.on("play", new EventListener() {
            @Override
            @Default
            public void processEvent(Event event) {
                playing = true;
            }
        });
        eventEmitter.on("pause", new EventListener() {
            @Override
            @Default
            public void processEvent(Event event) {
                playing = false;
            }
        });
    }

    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    public void setVideoPath(String path) {
        videoPath = path;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void start() {
        eventEmitter.emit("play");
    }

    public boolean isPlaying() {
        return playing;
    }
}
