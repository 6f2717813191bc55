// Stand-in for the video player library: marks a listener's processEvent that runs after all others,
// and only when no listener prevented the default.
package com.brightcove.player.event;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Default {
}
