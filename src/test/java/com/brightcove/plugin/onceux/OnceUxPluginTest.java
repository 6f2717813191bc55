/*
 * Tests the plug-in as a host sees it: the events it emits on the video view's emitter, the
 * overlay it adds, its companion slots, its gating of playback and the HTTP requests it makes.
 * setUp starts a loopback HTTP server that serves classpath resources under /vmap and records
 * every request URI. It also attaches a video view with a listener that records every listed event
 * type in order. Each test loads ad data, waits with waitFor until adDataReady is seen, then steps
 * playback with playTo, which moves the shared playhead field forward; the assertions read the
 * recorded events and requests.
 */
package com.brightcove.plugin.onceux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brightcove.iab.vmap.AdBreak;
import com.brightcove.iab.vmap.VMAP;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.onceux.FormatType;
import com.brightcove.player.onceux.ProtocolType;
import com.brightcove.player.view.BrightcoveVideoView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** Each test joins the plug-in as an app does; the ad data and beacons go to a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class OnceUxPluginTest {

    /**
     * Types recorded into events; anything else is invisible to emitted() and types(). progress is
     * included so that playTo can return the last recorded progress event.
     */
    private static final String[] EVENTS = {"registerPlugin", "error", "noAdDataUrl", "adDataReady",
        "play", "progress", "startAdBreak", "endAdBreak", "clickThroughLinear", "startCompanionAd",
        "endCompanionAd", "sendImpression", "sendTrackingBeacon", "endDynamicVideo",
        "hideSeekControls", "showSeekControls"};

    /**
     * Synchronized because the server's handler thread adds to it while the test thread reads it
     * in waitFor conditions and assertions.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Holds events of all listed types in emission order; types() and the exact sequence
     * assertions rely on that order.
     */
    private final List<Event> events = new ArrayList<Event>();
    private HttpServer server;
    private String base;
    private Activity activity;
    private BrightcoveVideoView videoView;
    private OnceUxPlugin plugin;
    /**
     * Next stitched-stream position playTo will emit, in ms. It is 0 at the start of every test
     * because JUnit creates a new instance per test, and it only moves forward unless a test
     * resets it.
     */
    private int playhead;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS choose a free port; backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort();
        // One handler for every path; for example /full.xml is answered from the classpath
        // resource /vmap/full.xml.
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            requests.add(uri);
            String name = exchange.getRequestURI().getPath();
            byte[] body = new byte[0];
            // The lookup uses the path without the query, so /beacon?event=start looks for
            // /vmap/beacon.
            try (InputStream stream = getClass().getResourceAsStream("/vmap" + name)) {
                if (stream != null) {
                    body = stream.readAllBytes();
                }
            }
            // Each BASE in served XML becomes the server address, so the ad data's URLs point back
            // at this server.
            if (name.endsWith(".xml")) {
                body = new String(body, "UTF-8").replace("BASE", base).getBytes("UTF-8");
            }
            // A beacon request counts as found even with an empty body; any other path without a
            // resource, such as /missing.xml, gets a 404.
            boolean found = body.length > 0 || uri.startsWith("/beacon");
            // A length of -1 tells the server that no body follows; for a 200 the exact body
            // length is sent.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(body);
            // Closing the exchange completes the response; until then the client keeps waiting.
            exchange.close();
        });
        server.start();

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        videoView = new BrightcoveVideoView(activity);
        // The video view is the whole content view; overlay() expects the plug-in's overlay to be
        // its first child.
        activity.setContentView(videoView);
        for (final String type : EVENTS) {
            videoView.getEventEmitter().on(type, new EventListener() {
                @Override
                public void processEvent(Event event) {
                    events.add(event);
                }
            });
        }
        // Created after the listeners are attached, so the events it emits before any test step,
        // such as registerPlugin, are recorded.
        plugin = new OnceUxPlugin(activity, videoView, ProtocolType.VMAP, FormatType.XML);
    }

    @After
    public void tearDown() {
        // Stops at once, with no grace period, so each test's server and port are released.
        server.stop(0);
    }

    /**
     * Matches are kept in emission order. The list is empty when there are none, so get(0) on it
     * then throws IndexOutOfBoundsException.
     */
    private List<Event> emitted(String type) {
        List<Event> found = new ArrayList<Event>();
        for (Event event : events) {
            if (event.getType().equals(type)) {
                found.add(event);
            }
        }
        return found;
    }

    /**
     * Polls up to 500 times, idling the main looper before each check so that results posted there
     * are delivered. With 20 ms sleeps that is about ten seconds before it fails with "timed out".
     */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        for (int tries = 0; tries < 500; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private void waitForAdData(final int count) throws Exception {
        // Waits for an exact count, so a second adDataReady from a repeated processVideo is told
        // apart from the first.
        waitFor(() -> emitted("adDataReady").size() == count);
    }

    /**
     * Gives the plug-in an absolute URL on the loopback server and returns once exactly one
     * adDataReady has been seen, so it suits only a test's first load.
     */
    private void load(String file) throws Exception {
        plugin.processVideo(base + "/" + file);
        waitForAdData(1);
    }

    /** Plays as the player does: a progress event every 500 ms of the stitched stream. */
    private Event playTo(int position) {
        // Emits 0, 500, 1000 and so on up to and including position, continuing where the last
        // call stopped; playTo(1000) after playTo(0) emits 500 and 1000. A position already passed
        // emits nothing. At least one progress event must have been recorded, or get(-1) throws.
        for (; playhead <= position; playhead += 500) {
            videoView.getEventEmitter().emit("progress", Collections.<String, Object>singletonMap(
                    "playheadPosition", playhead));
            // Idles after each event so that what the plug-in posts in response runs before the
            // next position.
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<Event> progress = emitted("progress");
        // This need not be the event emitted above: any progress event recorded after it, such as
        // one a listener emits in response, comes last. The timing tests read position and
        // duration from it.
        return progress.get(progress.size() - 1);
    }

    /**
     * Filters by type only and keeps order and duplicates, so the result reads like a log, for
     * example [startAdBreak, sendImpression].
     */
    private String types(String... only) {
        List<String> names = new ArrayList<String>();
        for (Event event : events) {
            if (Arrays.asList(only).contains(event.getType())) {
                names.add(event.getType());
            }
        }
        return names.toString();
    }

    private ViewGroup overlay() {
        // Assumes the plug-in's overlay is the video view's first child, as
        // registersItselfAndAHiddenOverlay checks.
        return (ViewGroup) videoView.getChildAt(0);
    }

    /**
     * Each slot starts out GONE so that a test can see it turn VISIBLE once an image loads into
     * it.
     */
    private ImageView slot() {
        ImageView slot = new ImageView(activity);
        slot.setVisibility(View.GONE);
        plugin.addCompanionSlot(slot);
        return slot;
    }

    @Test
    public void registersItselfAndAHiddenOverlay() {
        // The plug-in is expected to register under the name onceux when it is built, and its
        // overlay to be the only child and INVISIBLE rather than GONE.
        assertEquals("onceux", emitted("registerPlugin").get(0).properties.get("pluginName"));
        assertEquals(1, videoView.getChildCount());
        assertEquals(View.INVISIBLE, overlay().getVisibility());
    }

    @Test
    public void loadsTheAdDataAndPlaysTheStitchedContent() throws Exception {
        load("full.xml");
        Event ready = emitted("adDataReady").get(0);
        assertTrue(ready.properties.get("vmapResponse") instanceof VMAP);
        SparseArray<?> timeline = (SparseArray<?>) ready.properties.get("vmapTimeline");
        StringBuilder positions = new StringBuilder();
        for (int index = 0; index < timeline.size(); index++) {
            List<String> names = new ArrayList<String>();
            for (Object event : (List<?>) timeline.valueAt(index)) {
                names.add(((Event) event).getType());
            }
            positions.append(timeline.keyAt(index)).append(names);
        }
        // Keys are stitched-stream positions in ms, each with the events due there in order. The
        // timeline is a 10 s break at 0 with a beacon every 2500 ms (10000 / 4), then content, a 5
        // s break at 40000, and the end at 75000.
        assertEquals("0[startAdBreak, sendImpression, clickThroughLinear, startCompanionAd, "
                + "startCompanionAd, sendTrackingBeacon]2500[sendTrackingBeacon]"
                + "5000[sendTrackingBeacon]7500[sendTrackingBeacon]10000[endCompanionAd, "
                + "endCompanionAd, sendTrackingBeacon, endAdBreak]40000[startAdBreak, "
                + "clickThroughLinear, startCompanionAd]45000[endCompanionAd, endAdBreak]"
                + "75000[endDynamicVideo]", positions.toString());
        // The player is switched to the stitched stream named in the ad data, and play is emitted
        // exactly once.
        assertEquals(base + "/stitched.m3u8", videoView.getVideoPath());
        assertEquals(1, emitted("play").size());
        assertTrue(videoView.isPlaying());
    }

    @Test
    public void reportsAdDataErrorsAndReleasesPlayback() throws Exception {
        plugin.processVideo(base + "/missing.xml");
        waitForAdData(1);
        // The exact text the test expects both in the error event and in adDataReady's vmapErrors.
        String message = "Could not read the ad data: " + base + "/missing.xml";
        assertEquals(message, emitted("error").get(0).properties.get("message"));
        Event ready = emitted("adDataReady").get(0);
        assertEquals(message, ready.properties.get("vmapErrors"));
        assertNull(ready.properties.get("vmapTimeline"));
        // A failed read still releases playback instead of holding it.
        assertTrue(videoView.isPlaying());

        // An empty URL still leads to an adDataReady, the second in this test, which is why the
        // count is 2.
        plugin.processVideo("");
        waitForAdData(2);
        assertEquals("No ad data URL was given: no exception was given",
                emitted("error").get(1).properties.get("message"));
    }

    @Test
    public void gatesPlayOnTheAdData() throws Exception {
        // With no ad data URL yet, start() is held back and noAdDataUrl is emitted.
        videoView.start();
        assertEquals(1, emitted("noAdDataUrl").size());
        assertFalse(videoView.isPlaying());

        plugin.processVideo(base + "/full.xml");
        // A pause while the ad data is still loading; the start() after it stays blocked until
        // adDataReady arrives.
        videoView.getEventEmitter().emit("pause");
        videoView.start();
        assertFalse(videoView.isPlaying());
        waitForAdData(1);
        assertTrue(videoView.isPlaying());

        videoView.getEventEmitter().emit("pause");
        assertFalse(videoView.isPlaying());
        videoView.start();
        assertTrue(videoView.isPlaying());

        // After endDynamicVideo the next start() reads the ad data again, so the server sees
        // /full.xml twice.
        videoView.getEventEmitter().emit("endDynamicVideo");
        videoView.start();
        waitForAdData(2);
        assertEquals(2, Collections.frequency(requests, "/full.xml"));
    }

    @SuppressWarnings("deprecation")
    @Test
    public void oldEntryPointReadsTheAdDataOnTheFirstPlay() throws Exception {
        // The deprecated two-argument call sets the content path at once. Once the ad data
        // arrives, the path is expected to be the stitched stream and playback to run, without the
        // test calling start().
        plugin.processVideo(base + "/full.xml", "content.mp4");
        assertEquals("content.mp4", videoView.getVideoPath());
        assertFalse(videoView.isPlaying());
        waitForAdData(1);
        assertEquals(base + "/stitched.m3u8", videoView.getVideoPath());
        assertTrue(videoView.isPlaying());
    }

    @Test
    public void emitsTheTimelineAndTheAdAndContentProgress() throws Exception {
        load("full.xml");
        // At stitched position 5000 the first break, which lasts 10000 ms, is playing, so the
        // reported ad position is 5000 of 10000.
        Event ad = playTo(5000);
        assertEquals(5000, ad.getIntegerProperty("playheadPosition"));
        assertEquals(10000, ad.getIntegerProperty("duration"));
        Event content = playTo(20000);
        // Stitched 20000 minus the 10000 ms break gives content position 10000 of 60000.
        assertEquals(10000, content.getIntegerProperty("playheadPosition"));
        assertEquals(60000, content.getIntegerProperty("duration"));
        // 42000 is 2000 ms into the second break, which starts at 40000.
        assertEquals(2000, playTo(42000).getIntegerProperty("playheadPosition"));
        // 50000 minus both breaks (10000 + 5000) gives 35000.
        assertEquals(35000, playTo(50000).getIntegerProperty("playheadPosition"));
        // 75000 minus 15000 gives 60000, the content's full length.
        assertEquals(60000, playTo(75000).getIntegerProperty("playheadPosition"));
        // Past the end of the timeline, the position is expected to pass through unchanged.
        assertEquals(80000, playTo(80000).getIntegerProperty("playheadPosition"));
        // Each timeline event is emitted once, in timeline order, as playback passes its position.
        assertEquals("[startAdBreak, sendImpression, clickThroughLinear, startCompanionAd, "
                + "startCompanionAd, sendTrackingBeacon, sendTrackingBeacon, sendTrackingBeacon, "
                + "sendTrackingBeacon, endCompanionAd, endCompanionAd, sendTrackingBeacon, "
                + "endAdBreak, startAdBreak, clickThroughLinear, startCompanionAd, endCompanionAd, "
                + "endAdBreak, endDynamicVideo]", types("startAdBreak", "endAdBreak",
                "clickThroughLinear", "startCompanionAd", "endCompanionAd", "sendImpression",
                "sendTrackingBeacon", "endDynamicVideo"));
    }

    @Test
    public void hidesAndShowsTheSeekControlsForABreak() throws Exception {
        load("full.xml");
        playTo(0);
        // The hide event carries the break and its 10000 ms duration; the show event only comes
        // when the break ends, and then carries the content's 60000 ms.
        Event hide = emitted("hideSeekControls").get(0);
        assertTrue(hide.properties.get("vmapAdBreak") instanceof AdBreak);
        assertEquals(10000, hide.getIntegerProperty("duration"));
        assertTrue(emitted("showSeekControls").isEmpty());
        playTo(10000);
        assertEquals(60000, emitted("showSeekControls").get(0).getIntegerProperty("duration"));
    }

    @Test
    public void countsDownTheBreakOnTheOverlay() throws Exception {
        load("full.xml");
        TextView countdown = (TextView) overlay().getChildAt(0);
        playTo(0);
        assertEquals(View.VISIBLE, overlay().getVisibility());
        // At 500 ms into the 10 s break, 9.5 s remain and the text shows 9; at 2000 ms, 8 s
        // remain.
        playTo(500);
        assertEquals("Ad: 9 seconds left", countdown.getText().toString());
        playTo(2000);
        assertEquals("Ad: 8 seconds left", countdown.getText().toString());
        playTo(10000);
        assertEquals(View.INVISIBLE, overlay().getVisibility());
    }

    @Test
    public void showsBufferingAndHidesTheBandOfABreakWithoutClickThrough() throws Exception {
        load("full.xml");
        TextView countdown = (TextView) overlay().getChildAt(0);
        playTo(1000);
        // The fifth progress event at 1000 shows the buffering text.
        for (int stalls = 1; stalls < 5; stalls++) {
            // With playhead reset, playTo(1000) emits exactly one more event at 1000, so stalls
            // counts the repeats after the first.
            playhead = 1000;
            playTo(1000);
            assertEquals(stalls == 4, "Buffering…".equals(countdown.getText().toString()));
        }
        // At 40000 the second break begins; the overlay is expected to stay hidden during it.
        playTo(40000);
        assertEquals(View.INVISIBLE, overlay().getVisibility());
    }

    @Test
    public void learnMoreOpensTheClickThroughAndSendsTheClickTracking() throws Exception {
        load("full.xml");
        TextView learnMore = (TextView) overlay().getChildAt(1);
        playTo(0);
        assertEquals("Learn more", learnMore.getText().toString());
        // The click is expected to open the click-through URL with ACTION_VIEW and to send the
        // click-tracking beacon, which arrives later and is polled for.
        learnMore.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(base + "/landing", intent.getDataString());
        waitFor(() -> requests.contains("/beacon?event=click"));

        playTo(40000);
        // In the second break the button has no text, and a click starts no activity.
        assertEquals("", learnMore.getText().toString());
        learnMore.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void showsCompanionsInFreeSlotsAndFreesThemAtTheirEnd() throws Exception {
        final ImageView first = slot();
        final ImageView second = slot();
        load("full.xml");
        playTo(0);
        // Images load in the background, so the test polls until both slots are shown.
        waitFor(() -> first.getVisibility() == View.VISIBLE && second.getVisibility() == View.VISIBLE);
        assertTrue(first.getDrawable() != null && second.getDrawable() != null);
        playTo(10000);
        // Both companions end at 10000, and their slots are expected to go back to GONE.
        assertEquals(View.GONE, first.getVisibility());
        assertEquals(View.GONE, second.getVisibility());
        playTo(40000);
        waitFor(() -> first.getVisibility() == View.VISIBLE || second.getVisibility() == View.VISIBLE);
        // Two images for the first break plus one for the second break's single companion make
        // three fetches of /companion.png.
        assertEquals(3, Collections.frequency(requests, "/companion.png"));
    }

    @Test
    public void sendsTheImpressionAndTrackingBeacons() throws Exception {
        load("full.xml");
        playTo(10000);
        waitFor(() -> requests.contains("/beacon?event=complete"));
        // Expected order: the ad data, the impression, then start and the quartiles at 0, 2500,
        // 5000 and 7500, and complete at 10000. The comparison is exact, so any extra request
        // fails it.
        assertEquals("[/full.xml, /beacon?event=impression, /beacon?event=start, "
                + "/beacon?event=firstQuartile, /beacon?event=midpoint, /beacon?event=thirdQuartile, "
                + "/beacon?event=complete]", requests.toString());
    }

    @Test
    public void logsTrackerFailuresWithoutThrowing() throws Exception {
        // One URL answers with 404 and the other string is not a URL at all; each is expected to
        // log one error under the SendTrackerTask tag rather than throw.
        new SendTrackerTask().execute(base + "/missing.png");
        new SendTrackerTask().execute("no url");
        waitFor(() -> {
            int errors = 0;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SendTrackerTask")) {
                errors += item.type == android.util.Log.ERROR ? 1 : 0;
            }
            return errors == 2;
        });
    }

    @Test
    public void playsAMidrollOnlyTimelineToTheEnd() throws Exception {
        // A timeline with only a mid-roll is expected to reach its single break and
        // endDynamicVideo by 12000.
        load("midroll.xml");
        playTo(12000);
        assertEquals(1, emitted("startAdBreak").size());
        assertEquals(1, emitted("endDynamicVideo").size());
    }
}
