package com.brightcove.plugin.onceux;

import android.util.Log;
import android.util.SparseArray;

import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.plugin.onceux.event.OnceUxEventListener;

import java.util.List;

/**
 * <p>Progress manager class that emits the onceux-type events at the right positions during playback.</p>
 * This class:
 * <ul>
 * <li>Retrieves the map of events built by {@code ProcessAdDataTask.getProgressMap}, delivered with the
 * "adDataReady" event.</li>
 * <li>Registers the {@linkplain ProgressEventHandler} for "progress" events, which emits the events
 * as their positions are reached.</li>
 * <li>Unregisters the handler on the "endDynamicVideo" event.</li>
 * </ul>
 */
public class ProgressManager {

  /**
   * Class identifier text.
   */
  private static final String TAG = ProgressManager.class.getSimpleName();

  /**
   * The Map of onceux- progress events registered on the "adDataReady" event.
   * <p>
   * The Map's keys are progress position values that trigger an action
   * indicated by the value.
   */
  private SparseArray<List<Event>> progressMap;

  /**
   * The next progress position at which events need to fire.
   * <p>
   * The "progress" event callback uses the value in this field to
   * look up the list of events that need to fire.
   */
  private int nextPosition;

  /**
   * The cached value of the previously reported playhead position.
   * <p>
   * It is used to compute the "progress" value as incremental time
   * passes while playback is in progress.
   */
  private int savedPlayheadPosition;

  /**
   * The calculated value that is used to fire {@linkplain #progressMap onceux- events}.
   */
  private int progress;

  /**
   * The cached duration to be used with the {@linkplain #progress} value.
   * <p>
   * It replaces the duration of the "progress" events passing through the handler.
   */
  private int duration;

  /**
   * Event listener registration id.
   */
  private int token;

  /**
   * Looks after the "progress" playhead position events.
   */
  private ProgressEventHandler progressEventHandler;

  /**
   * Creates the progress event handler and the listeners that activate and deactivate it:
   * <ol>
   * <li> An "adDataReady" event listener that registers the progress event handler.
   * <li> An "endDynamicVideo" event listener that unregisters it.
   * </ol>
   * @param eventEmitter The EventEmitter instance.
   */
  public ProgressManager(final EventEmitter eventEmitter) {
    // A single handler instance is registered again on each adDataReady.
    progressEventHandler = new ProgressEventHandler(eventEmitter);
    eventEmitter.on("adDataReady", new EventListener() {
      @Override
      public void processEvent(Event event) {
        Log.d(TAG, "Activating the progress event handler.");
        Object property = event.properties.get("vmapTimeline");
        // Only a response without errors carries a timeline. Otherwise nothing is reset and no
        // progress handler is registered.
        if (property instanceof SparseArray) {
          progressMap = (SparseArray<List<Event>>) property;
          // All tracking state is reset for the new timeline, which starts at its first position.
          nextPosition = progressMap.keyAt(0);
          // Lower than any position, so the first progress event is always handled.
          savedPlayheadPosition = -1;
          progress = 0;
          // The token is kept so that endDynamicVideo can remove this exact registration.
          token = eventEmitter.on("progress", progressEventHandler);
        }
      }
    });

    eventEmitter.on("endDynamicVideo", new EventListener() {
      @Override
      public void processEvent(Event event) {
        Log.d(TAG, "Unregistering the progress event handler.");
        eventEmitter.off("progress", token);
      }
    });
  }

  /**
   * Retrieves head position events from the player, then processes them with the {@linkplain #progress}
   * and {@linkplain #progressMap} variables to fire the onceux- events.
   */
  private class ProgressEventHandler extends OnceUxEventListener {
    final String entryFormat = "At entry, PLAYHEAD_POSITION:VIDEO_DURATION:progress:delta is %d:%d:%d:%d.";
    final String changeFormat = "The OnceUX Plugin is changing duration and playheadPosition to %d/%d.";
    final String bufferingFormat = "Buffering at PLAYHEAD_POSITION:VIDEO_DURATION:progress: %d:%d:%d";
    final String exitFormat = "At exit, PLAYHEAD_POSITION:VIDEO_DURATION:progress:delta is %d:%d:%d:%d.";
    final String processEventsFormat = "Processing %d events for playhead position: %d.  Delta is: %d.";

    /**
     * @param eventEmitter The EventEmitter instance.
     */
    public ProgressEventHandler(EventEmitter eventEmitter) {
      super(eventEmitter);
    }

    /**
     * Processes position and duration data from the player, and replaces them with the
     * plugin's own progress and duration values.
     *
     * If there's a sequence of onceux-%s events that need to be fired then they are
     * pulled from the map by the value of {@linkplain #nextPosition} field and then executed.
     *
     * @param event     A "progress" event.
     */
    @Override
    public void processEvent(Event event) {
      int playheadPosition = event.getIntegerProperty("playheadPosition");
      int videoDuration = event.getIntegerProperty("duration");
      // For example, saved 5000 and reported 5250 give a delta of 250. On the first event the
      // saved value is -1, so a playhead of 0 gives 1.
      int delta = playheadPosition - savedPlayheadPosition;
      event.properties.put("playheadDelta", delta);

      Log.d(TAG, String.format(entryFormat, playheadPosition, videoDuration, progress, delta));

      /*
      * Only a playhead that moved forward is processed; anything else is
      * treated as buffering.
      */
      if (playheadPosition > savedPlayheadPosition) {
        // Progress advances by the playhead delta, not the absolute playhead. After an ad break
        // resets it to the break's position, it counts on from there.
        progress += delta;
        savedPlayheadPosition = playheadPosition;

        if (playheadPosition >= nextPosition) {
          // Fire the events due at this position.
          processOnceUxEvents(playheadPosition);
          // SparseArray keys are sorted ascending, so the next index holds the next trigger
          // position. With keys 0, 30000 and 60000, 0 is followed by 30000.
          int index = progressMap.indexOfKey(nextPosition) + 1;
          if (index < progressMap.size()) {
            nextPosition = progressMap.keyAt(index);
          } else {
            // No more trigger positions.
            nextPosition = Integer.MAX_VALUE;
          }
        }
        Log.d(TAG, String.format(changeFormat, duration, progress));
        // The player's values are overwritten. Duration stays 0 until a startAdBreak or endAdBreak
        // event has been processed.
        event.properties.put("duration", duration);
        event.properties.put("playheadPosition", progress);
      } else {
        // When the playhead stays put or moves back, progress and the saved position are unchanged
        // and the event keeps the player's values.
        Log.d(TAG, String.format(bufferingFormat, playheadPosition, videoDuration, progress));
      }
      // Read the values back after any changes.
      playheadPosition = event.getIntegerProperty("playheadPosition");
      videoDuration = event.getIntegerProperty("duration");
      Log.d(TAG, String.format(exitFormat, playheadPosition, videoDuration, progress, delta));
    }

    /**
     * Emits each onceux- event registered for {@linkplain #nextPosition}, in order, and marks it as executed.
     * <p/>
     * For {@code startAdBreak} and {@code endAdBreak} events, the {@link #duration} and {@link #progress}
     * values are taken from the event's properties.
     *
     * @param progressPosition The current playback position of the player.
     */
    private void processOnceUxEvents(int progressPosition) {
      List<Event> events = progressMap.get(nextPosition);
      int howMany = events.size();
      // This is how far the playhead has passed the trigger position. It is only logged.
      int delta = progressPosition - nextPosition;

      Log.d(TAG, String.format(processEventsFormat, howMany, progressPosition, delta));
      for (Event event : events) {
        Log.d(TAG, String.format("Emitting event of type: %s.", event.getType()));
        // "executed" is set to 1 only after emit returns.
        eventEmitter.emit(event.getType(), event.properties);
        event.properties.put("executed", 1);
        if (event.getType().equals("startAdBreak") ||
                event.getType().equals("endAdBreak")) {
          // Cache the duration and progress value of the ad break.
          duration = event.getIntegerProperty("duration");
          progress = event.getIntegerProperty("playheadPosition");
        }
      }
    }
  }
}
