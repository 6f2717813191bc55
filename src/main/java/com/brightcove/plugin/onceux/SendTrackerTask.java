/*
 * Opens a connection to the first given URL on a background thread and reads only its response
 * code. Any failure becomes an error text that onPostExecute logs, and a null result means the
 * beacon answered 200 or no URL was given.
 */
package com.brightcove.plugin.onceux;

import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Sends a tracking beacon request in the background.
 */
public class SendTrackerTask extends AsyncTask<String, Void, String> {

  private static final String TAG = SendTrackerTask.class.getSimpleName();

  /**
   * {@inheritDoc}
   *
   * @param beaconUrl URL for the beacon data to be sent to the server
   */
  @Override
  protected String doInBackground(String... beaconUrl) {
    String errorString = null;
    try {
      Log.d(TAG, String.format("Tracker request is: %s.", beaconUrl.length > 0 ? beaconUrl[0] : null));
      // An empty argument list leaves url null, so nothing is sent and null is returned; an
      // unparsable first string lands in the MalformedURLException handler.
      URL url = beaconUrl.length > 0 ? new URL(beaconUrl[0]) : null;
      if (url != null) {
        HttpURLConnection urlConnection = null;
        try {
          urlConnection = (HttpURLConnection) url.openConnection();
          // Asking for the response code sends the request; any status other than 200, including
          // other 2xx codes, is reported as an error.
          int responseCode = urlConnection.getResponseCode();
          if (responseCode != HttpURLConnection.HTTP_OK) {
            String responseMessage = urlConnection.getResponseMessage();
            errorString = String.format(Locale.US,
                "Unexpected response code returned from the beacon: %d, with message: %s.",
                responseCode, responseMessage);
          }
        } catch (Exception e) {
          // Connection and I/O failures are turned into the error text rather than thrown.
          errorString = String.format("Failed to send the tracking beacon.  Cause: %s.", e);
        } finally {
          if (urlConnection != null) {
            // Releases the connection whether the request succeeded or failed.
            urlConnection.disconnect();
          }
        }
      }
    } catch (MalformedURLException exc) {
      if (beaconUrl.length == 0) {
        errorString = String.format("No URL input was provided (null).  Failed with: %s",
            exc.getMessage());
      } else {
        errorString = String.format("The input URL is malformed: %s.  Failed with: %s",
            beaconUrl[0], exc.getMessage());
      }
    }
    return errorString;
  }

  /**
   * Logs the error, if any.
   *
   * @param errorString Error string.
   */
  @Override
  protected void onPostExecute(String errorString) {
    if (errorString != null) {
      Log.e(TAG, String.format("Tracker request failed with: %s.", errorString));
    }
  }
}
