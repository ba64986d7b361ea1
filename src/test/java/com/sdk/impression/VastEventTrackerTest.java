/*
 * Checks how VastEventTracker fires VAST tracking URLs served by LocalHttp. setUp gives each named
 * event one URL that carries its name and the DURATION and CONTENTPLAYHEAD macros, and gives the
 * error and complete events URLs with other macros. The tests expect mute to fire once and pause
 * to fire again only after a resume. They expect complete to back-fill the view, start, impression
 * and quartile events at playheads derived from the duration, and progress to fire once past its
 * offset. They also expect an ad served by URL to log its events to AdServer, and
 * MediaUtil.parseOffset to read clock times and percentages.
 */
package com.sdk.impression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.sdk.ad.SdkManager;
import com.sdk.impression.VastEventTracker.TrackingEvent;
import com.sdk.imp.internal.loader.AdInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class VastEventTrackerTest {
    private LocalHttp http;
    private VastModel model;
    private VastEventTracker tracker;

    @Before
    public void setUp() throws Exception {
        SdkManager.init(RuntimeEnvironment.getApplication(), "test", false, true);
        http = new LocalHttp();
        model = new VastModel();
        for (String name : new String[]{"creativeView", "start", "Impression", "firstQuartile", "midpoint",
                "thirdQuartile", "mute", "pause", "resume"}) {
            // The event name in the URL lets count and matching tell requests apart; the tracker
            // fills the braced macros, so MUTE at duration 30 and playhead 1 becomes
            // "/t?e=mute&d=30&p=1".
            String url = http.url("/t?e=" + name + "&d={DURATION}&p={CONTENTPLAYHEAD}");
            model.getReportEventUrls().put(TrackingEvent.fromName(name), new ArrayList<>(Arrays.asList(url)));
        }
        // The error URL uses ERRORCODE without braces; fireErrorUrls fills it, so code 401 becomes
        // "c=401".
        model.getReportEventUrls().put(TrackingEvent.ERROR, new ArrayList<>(Arrays.asList(http.url("/t?e=Error&c=ERRORCODE"))));
        model.getReportEventUrls().put(TrackingEvent.PLAY_COMPLETE, new ArrayList<>(Arrays.asList(
                http.url("/t?e=complete&p={CONTENTPLAYHEAD}&r={CACHEBUSTING}&s={TIMESTAMP}&l={LOCKPKG}"))));
        AdInfo ad = new AdInfo();
        ad.setPos("1001");
        // an ad whose payload is VAST itself is tracked by its URLs only (no SDK event log)
        ad.setAd(Base64.encodeToString("<VAST/>".getBytes(), Base64.NO_WRAP));
        model.bindAd(ad);
        // Every test shares this tracker and model unless it binds a new ad, as the URL-served
        // test does.
        tracker = new VastEventTracker(model);
    }

    @After
    public void tearDown() {
        http.stop();
    }

    /**
     * Waits for at least n requests, then waits 200 ms more so any extra request shows up, and
     * then demands exactly n; the message lists what arrived.
     */
    private void awaitRequests(int n) throws Exception {
        LocalHttp.await(() -> http.requests.size() >= n);
        Thread.sleep(200);
        assertEquals(http.requests.toString(), n, http.requests.size());
    }

    @Test
    public void oneShotEventsFireOnceAndPauseResumeAlternate() throws Exception {
        tracker.trackEvent(TrackingEvent.MUTE, 30, 1);
        tracker.trackEvent(TrackingEvent.MUTE, 30, 2);
        tracker.trackEvent(TrackingEvent.PAUSE, 30, 3);
        tracker.trackEvent(TrackingEvent.PAUSE, 30, 4);
        tracker.trackEvent(TrackingEvent.RESUME, 30, 5);
        tracker.trackEvent(TrackingEvent.PAUSE, 30, 6);
        // The six calls produce 4 requests: one mute, pause at playhead 3, resume at 5 and pause
        // at 6. The second mute and the pause at 4 add nothing.
        awaitRequests(4);
        assertEquals(1, http.count("/t?e=mute"));
        // A set comparison ignores the order in which the requests arrived.
        assertEquals(new HashSet<>(Arrays.asList("/t?e=pause&d=30&p=3", "/t?e=pause&d=30&p=6")),
                new HashSet<>(http.matching("/t?e=pause")));
    }

    @Test
    public void completeBackFillsViewAndQuartilesWithExpandedMacros() throws Exception {
        tracker.setLockPackage("com.lock");
        // Complete at playhead 45 with duration 40 back-fills the quartiles at 40 x 0.25 = 10, 20
        // and 30, with creativeView, start and Impression at 0.
        tracker.trackEvent(TrackingEvent.PLAY_COMPLETE, 40, 45);
        tracker.trackEvent(TrackingEvent.FIRSTQUARTILE, 40, 12);
        VastEventTracker.fireErrorUrls(model, 401);
        // 8 requests means complete, the six back-filled events and the error, so the explicit
        // FIRSTQUARTILE call afterwards sends nothing more.
        awaitRequests(8);
        assertTrue(http.requests.toString(), http.requests.containsAll(Arrays.asList("/t?e=creativeView&d=40&p=0",
                "/t?e=start&d=40&p=0", "/t?e=Impression&d=40&p=0", "/t?e=firstQuartile&d=40&p=10",
                "/t?e=midpoint&d=40&p=20", "/t?e=thirdQuartile&d=40&p=30", "/t?e=Error&c=401")));
        // the playhead is clamped to the duration; cache buster and timestamp are numbers
        String complete = http.matching("/t?e=complete").get(0);
        // The cache buster must be 8 or 9 digits and the timestamp 10 digits.
        assertTrue(complete, complete.matches("/t\\?e=complete&p=40&r=\\d{8,9}&s=\\d{10}&l=com\\.lock"));
    }

    @Test
    public void anAdServedByUrlLogsEachEventAndTheViewWithTheirDetails() throws Exception {
        // Clears the server so only this ad's reports are searched.
        AdServer.clear();
        AdInfo ad = new AdInfo();
        ad.setPos("1002");
        // This payload is a URL rather than VAST, so the test expects every event and the view to
        // be logged to AdServer.
        ad.setAd(Base64.encodeToString("http://127.0.0.1:1/vast.xml".getBytes(), Base64.NO_WRAP));
        model.bindAd(ad);
        VastEventTracker logged = new VastEventTracker(model);
        logged.setLockPackage("com.lock");
        logged.trackEvent(TrackingEvent.MUTE, 30, 1);
        logged.trackViewShown(30);
        LocalHttp.await(() -> AdServer.reports().stream().anyMatch(r -> r.contains("event=view&")));
        LocalHttp.await(() -> AdServer.reports().stream().anyMatch(r -> r.contains("event=vast_play&") && r.contains("playtime=1")));
        // The mute report is the one carrying playtime=1, the playhead it was tracked at.
        String mute = AdServer.reports().stream().filter(r -> r.contains("playtime=1")).findFirst().get();
        assertTrue(mute, mute.contains("&event=8") && mute.contains("duration=30") && mute.contains("lockpkg=com.lock"));
        assertTrue(AdServer.reports().stream().anyMatch(r -> r.contains("event=view&") && r.contains("lockpkg=com.lock")));
    }

    @Test
    public void progressFiresOnceAtItsOffset() throws Exception {
        VastModel.LinearTracking progress = new VastModel.LinearTracking();
        // 25% of the 40000 ms duration puts the progress point at 10000 ms.
        progress.setOffset("25%");
        progress.setTrackingUrl(http.url("/t?e=progress&p={CONTENTPLAYHEAD}"));
        model.getTrackingEvents().put(TrackingEvent.PROGRESS, Arrays.asList(progress));
        tracker.trackProgress(40000, 9000);
        tracker.trackProgress(40000, 10500);
        // 9000 ms is before the offset and 10500 ms is past it, so only that call fires; 20000 ms
        // does not fire again.
        tracker.trackProgress(40000, 20000);
        awaitRequests(1);
        assertEquals("/t?e=progress&p=10500", http.requests.get(0));

        // 1 h 2 min 3 s is 3723 s, and the test expects the .500 fraction to be dropped, giving
        // 3723000.
        assertEquals(3723000, MediaUtil.parseOffset(60000, "01:02:03.500"));
        assertEquals(15000, MediaUtil.parseOffset(60000, "25%"));
        // 150% is held to the full 60000 ms.
        assertEquals(60000, MediaUtil.parseOffset(60000, "150%"));
        // A two-part time and a non-numeric percentage both return -1.
        assertEquals(-1, MediaUtil.parseOffset(60000, "02:03"));
        assertEquals(-1, MediaUtil.parseOffset(60000, "x%"));
    }
}
