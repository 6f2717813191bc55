package com.brightcove.plugin.onceux;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.brightcove.iab.impl.XppBase;
import com.brightcove.iab.vast.Companion;
import com.brightcove.iab.vast.CreativeInfo;
import com.brightcove.iab.vmap.AdBreak;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.onceux.AdResponse;
import com.brightcove.player.onceux.FormatType;
import com.brightcove.player.onceux.OnceUxLibrary;
import com.brightcove.player.onceux.ProtocolType;
import com.brightcove.player.onceux.Trigger;
import com.brightcove.player.onceux.TriggerType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p> AsyncTask that uses the OnceUxLibrary to fetch and process the ad data off the main thread. </p>
 * <p>
 * <p> When done, it emits an {@code adDataReady} event carrying the VMAP metadata and a timeline
 * of events keyed by progress position, or the error details. </p>
 */
public class ProcessAdDataTask extends AsyncTask<String, Void, AdResponse> {

  /**
   * Used as the log tag for every message this task writes.
   */
  private static final String TAG = ProcessAdDataTask.class.getSimpleName();

  /**
   * The resources that we read from localized "strings.xml" files.
   */
  private Resources resources;

  /**
   * The protocol used together with {@linkplain #format} when requesting the ad data.
   */
  private ProtocolType protocol;

  /**
   * The format used together with {@linkplain #protocol} when requesting the ad data.
   */
  private FormatType format;

  /**
   * The emitter used to emit the {@code adDataReady} and {@code error} events once the
   * ad data have been processed.
   */
  private EventEmitter eventEmitter;

  /**
   * @param context      Context for the app to which we are attaching the plugin.
   * @param eventEmitter EventEmitter to be passed in.
   * @param protocol     ProtocolType to be passed in.
   * @param format       FormatType to be passed in.
   */
  public ProcessAdDataTask(Context context, EventEmitter eventEmitter, ProtocolType protocol, FormatType format) {
    resources = context.getResources();
    this.eventEmitter = eventEmitter;
    this.protocol = protocol;
    this.format = format;
  }

  /**
   * {@inheritDoc}
   * <p>
   * Requests the ad data for the given metadata URL, or the default ad response when
   * no usable URL is given.
   *
   * @param urls The parameters passed in by the caller. We expect a single URL here.
   */
  @Override
  protected AdResponse doInBackground(String... urls) {
    AdResponse response;
    String metadataUrl;

    // Only a single URL is accepted.
    if (urls.length != 1) {
      metadataUrl = null;
    } else {
      metadataUrl = urls[0];
    }
    OnceUxLibrary onceUxLibraryClient = new OnceUxLibrary();
    // A missing, extra or empty URL argument falls back to the library's default ad response
    // instead of a network request.
    if (metadataUrl == null || metadataUrl.isEmpty()) {
      response = onceUxLibraryClient.getAdResponse();
    } else {
      response = onceUxLibraryClient.getAdResponse(protocol, format, metadataUrl);
    }

    return response;
  }

  /**
   * {@inheritDoc}
   *
   * @param response AdResponse from the {@linkplain ProcessAdDataTask#doInBackground(String...)} method.
   */
  @Override
  protected void onPostExecute(AdResponse response) {
    // AsyncTask runs this on the main thread, so both the error and the adDataReady events are
    // emitted there.
    processResponse(response);
  }

  /**
   * Helper function to emit an error condition to the controlling application.
   *
   * @param message {@code String} containing the error message text.
   */
  private void emitError(String message) {
    Map<String, Object> errorProperties = new HashMap<String, Object>();
    errorProperties.put("message", message);
    eventEmitter.emit("error", errorProperties);
  }

  /**
   * <p> Turns the triggers created by the OnceUxLibrary into lists of events, keyed by the
   * same progress positions, that the ProgressManager emits as the video plays. </p>
   *
   * @param triggers The triggers keyed by progress position.
   */
  private SparseArray<List<Event>> getProgressMap(SparseArray<List<Trigger>> triggers) {
    SparseArray<List<Event>> progressMap = new SparseArray<List<Event>>();
    //Build up the contents of an entry in the progress map;
    for (int index = 0; index < triggers.size(); index++) {
      List<Event> eventsList = new ArrayList<Event>();
      // The list is stored before it is filled; the map holds the same list, so the events added
      // below still land in it. Every trigger position gets an entry, even when it yields no
      // events.
      progressMap.put(triggers.keyAt(index), eventsList);
      List<Trigger> triggersList = triggers.valueAt(index);
      for (Trigger trigger : triggersList) {
        processTrigger(trigger, eventsList);
      }
    }
    return progressMap;
  }

  private void processResponse(AdResponse response) {
    Map<String, Object> eventProperties = new HashMap<String, Object>();
    // For showing the information given back in AdResponse with logcat info.
    // The logged text starts with this prefix and is then extended with the outcome.
    String response_string = resources.getString(R.string.ad_response_message_text);

    // Checking the response.
    if (!response.hasError()) {
      response_string += resources.getString(R.string.ad_response_no_errors_text);
      Log.d(TAG, response_string);
      eventProperties.put("vmapResponse", response.getVmapMetadata());
      // The timeline is built only for a response without errors, so the vmapTimeline property
      // exists only then.
      eventProperties.put("vmapTimeline", getProgressMap(response.getTimeline()));
    } else {
      // We have an error, log it and pass it on.
      String responseErrorUrl = response.getErrorUrl();
      response_string += resources.getString(R.string.ad_response_errors_text) + responseErrorUrl;
      Log.d(TAG, response_string);

      // The text is replaced here, so the prefix and error URL go only to the log. The emitted
      // message is the error message, then ": ", then the exception message or the no-exception
      // text.
      response_string = response.getErrorMessage();

      Throwable responseErrorException = response.getErrorException();

      if (responseErrorException != null) {
        Log.e(TAG, response_string, responseErrorException);
        response_string += ": " + responseErrorException.getMessage();
      } else {
        Log.e(TAG, response_string);
        response_string += ": " + resources.getString(R.string.ad_response_no_exception_text);
      }

      // The error event goes out first. adDataReady still follows, with vmapErrors and no
      // vmapTimeline, which leaves the ProgressManager progress handler unregistered.
      emitError(response_string);
      eventProperties.put("vmapErrors", response_string);
    }

    Log.d(TAG, "Emitting: Ad data ready to start the video playing.");
    eventEmitter.emit("adDataReady", eventProperties);
  }

  private void processTrigger(Trigger trigger, List<Event> eventArray) {
    // Creating the event using properties from the Trigger.
    TriggerType triggerType = trigger.getType();
    // The event type is the trigger's text. "executed" starts at 0 and ProgressManager sets it to
    // 1 after emitting.
    Event event = new Event(triggerType.getText());
    event.properties.put("executed", 0);
    // The event is added before its properties are filled; later puts on the same object are still
    // seen. The list order follows the trigger order.
    eventArray.add(event);
    switch (triggerType) {
      case START_AD_BREAK:
        setupStartAdBreak(trigger, event);
        break;
      case END_AD_BREAK:
        setupEndAdBreak(trigger, event);
        break;
      case END_DYNAMIC_VIDEO:
        setupEndDynamicVideo(trigger, event);
        break;
      case CLICK_THROUGH_LINEAR:
        setupClickThroughLinear(trigger, event);
        break;
      case START_COMPANION_AD:
      case END_COMPANION_AD:
        // The enum constant name is used only in the log line.
        setupCompanionAd(trigger, event, triggerType.name());
        break;
      case SEND_IMPRESSION:
        setupSendImpression(trigger, event);
        break;
      case SEND_TRACKING_BEACON:
        setupSendTrackingBeacon(trigger, event);
        break;
      // Any other trigger type yields an event carrying only "executed".
      default:
        break;
    }
  }

  private void setupEndAdBreak(Trigger trigger, Event event) {
    // Make the video player visible again.
    event.properties.put("visibility", View.VISIBLE);
    // ProgressManager copies these two values into its own progress and duration when it emits
    // endAdBreak.
    event.properties.put("playheadPosition", trigger.getProgressPosition());
    event.properties.put("duration", trigger.getProgressLength());
    String infoMessage = "An EMD_AD_BREAK event has been set up with playheadPosition, duration values: %d, %d.";
    Log.d(TAG, String.format(infoMessage, event.properties.get("playheadPosition"),
        event.properties.get("duration")));
  }

  private void setupEndDynamicVideo(Trigger trigger, Event event) {
    // Both the playhead position and the duration are set to the stitched position.
    event.properties.put("playheadPosition", trigger.getStitchedPosition());
    // The duration is the same value as the playhead position.
    event.properties.put("duration", trigger.getStitchedPosition());
    String infoMessage = "An END_DYNAMIC_VIDEO event has been set up with playheadPosition, duration values: %d, %d.";
    Log.d(TAG, String.format(infoMessage, event.properties.get("playheadPosition"),
        event.properties.get("duration")));
  }

  private void setupClickThroughLinear(Trigger trigger, Event event) {
    event.properties.put("vmapClickEvents", trigger.getBinding());
    Log.d(TAG, "Set up a CLICK_THROUGH_LINEAR event.");
  }

  private String getCompanionId(Event event) {
    // Used when the binding is not a Companion or has no id.
    String companionIdString = "<unknown>";
    Object binding = event.properties.get("vmapCompanion");
    if (binding instanceof Companion) {
      Companion companion = (Companion) binding;
      String companionId = companion.getId();
      if (companionId != null) {
        companionIdString = companionId;
      }
    }
    return companionIdString;
  }

  private void setupCompanionAd(Trigger trigger, Event event, String companionEventType) {
    // getCompanionId reads the binding back from the event, so it must be stored first.
    event.properties.put("vmapCompanion", trigger.getBinding());
    String infoMessage = "A %s event has been set for a Companion Ad with id '%s'.";
    Log.d(TAG, String.format(infoMessage, companionEventType, getCompanionId(event)));
  }

  private void setupSendImpression(Trigger trigger, Event event) {
    event.properties.put("vmapImpression", trigger.getBinding());
    Log.d(TAG, "Set up a SEND_IMPRESSION event.");
  }

  private void setupSendTrackingBeacon(Trigger trigger, Event event) {
    event.properties.put("vmapTracking", trigger.getBinding());
    Log.d(TAG, "Set up a SEND_TRACKING_BEACON event.");
  }

  private void setupStartAdBreak(Trigger trigger, Event event) {
    XppBase xppBinding = trigger.getBinding();
    // A binding of another kind is only logged. The event then has no position, duration or
    // creatives, and the log below prints null for both.
    if (xppBinding instanceof AdBreak) {
      AdBreak adBreak = (AdBreak) xppBinding;
      event.properties.put("vmapAdBreak", adBreak);
      event.properties.put("vmapCreatives", adBreak.getCreativeInfoList());
      // Paired with the VISIBLE value that setupEndAdBreak sets.
      event.properties.put("visibility", View.INVISIBLE);
      // The break starts at 0; ProgressManager takes this as its new progress value.
      event.properties.put("playheadPosition", 0);
      // The ad break lasts as long as all its creatives together.
      int duration = 0;
      for (CreativeInfo creativeInfo : adBreak.getCreativeInfoList()) {
        // For example, creatives of 15000 and 30000 give 45000; an empty list gives 0.
        duration += creativeInfo.getDuration();
      }
      event.properties.put("duration", duration);
    } else {
      Log.wtf(TAG, String.format("Broken <AdBreak> data binding found for binding: %s.", xppBinding));
    }
    String infoMessage = "A START_AD_BREAK event has been set up with playheadPosition, duration values: %d, %d.";
    Log.d(TAG, String.format(infoMessage, event.properties.get("playheadPosition"),
        event.properties.get("duration")));
  }
}
