/*
 * Builds VAST 2.0 documents as strings and runs VastParser over them, waiting for its success or
 * failure callback. The builders are also used by MaterialLoaderTest. The tests expect an inline
 * document's linear, companion and extension data in the model, and a wrapper's chain to be
 * followed with its tracking merged, up to a limit. They also expect unplayable media or a long
 * duration to fail with set codes and kinds, and the media file to be chosen by encoding and then
 * by fit to the screen.
 */
package com.sdk.impression;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.sdk.ad.ErrorCode;
import com.sdk.ad.SdkManager;
import com.sdk.impression.VastEventTracker.TrackingEvent;
import com.sdk.impression.VastModel.MediaFile;
import com.sdk.imp.internal.loader.AdInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class VastParserTest {
    /**
     * parse resets parsed and error, so the wait sees only the current parse's callback; errorKind
     * keeps the callback's third argument.
     */
    private LocalHttp http;
    private VastModel parsed;
    private ErrorCode error;
    private int errorKind;

    /**
     * Wraps a single Ad element, with id a1, in a VAST 2.0 root.
     */
    static String vast(String ad) {
        return "<?xml version=\"1.0\"?><VAST version=\"2.0\"><Ad id=\"a1\">" + ad + "</Ad></VAST>";
    }

    /**
     * Every URL is prefixed with host, duration goes into the Linear Duration, and mediaFile is
     * inserted unchanged, so tests can supply media the parser rejects. The ClickThrough is padded
     * with spaces on purpose.
     */
    static String inline(String host, String duration, String mediaFile) {
        return vast("<InLine><AdSystem>s</AdSystem><AdTitle>Title</AdTitle><Description>Desc</Description>"
                + "<Error>" + host + "/err?c=ERRORCODE</Error><Impression>" + host + "/imp</Impression>"
                + "<Creatives><Creative><Linear><Duration>" + duration + "</Duration><TrackingEvents>"
                + "<Tracking event=\"firstQuartile\">" + host + "/q1</Tracking>"
                + "<Tracking event=\"progress\" offset=\"25%\">" + host + "/p</Tracking></TrackingEvents>"
                + "<VideoClicks><ClickThrough> " + host + "/click </ClickThrough><ClickTracking>" + host + "/ct</ClickTracking></VideoClicks>"
                + "<MediaFiles>" + mediaFile + "</MediaFiles>"
                + "<Icons><Icon><StaticResource>" + host + "/icon.png</StaticResource></Icon></Icons></Linear></Creative>"
                + "<Creative><CompanionAds><Companion width=\"480\" height=\"320\" id=\"c1\">"
                + "<StaticResource creativeType=\"image/png\">" + host + "/end.png</StaticResource>"
                + "<TrackingEvents><Tracking event=\"creativeView\">" + host + "/cv</Tracking></TrackingEvents>"
                + "<CompanionClickTracking>" + host + "/cc</CompanionClickTracking></Companion></CompanionAds></Creative></Creatives>"
                + "<Extensions><Extension><MType>2</MType><DeepLink>app://x</DeepLink><Button name=\"orion\">Install</Button>"
                + "<Rating>4.5</Rating><DownloadNum>1000</DownloadNum></Extension></Extensions></InLine>");
    }

    /**
     * A progressive mp4 media file at host + "/v.mp4" with the given size.
     */
    static String mp4(String host, int width, int height) {
        return "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"" + width + "\" height=\"" + height + "\">"
                + host + "/v.mp4</MediaFile>";
    }

    /**
     * A wrapper that points at tagUrl and adds its own Impression at host + "/wimp".
     */
    static String wrapper(String tagUrl, String host) {
        return vast("<Wrapper><AdSystem>s</AdSystem><VASTAdTagURI>" + tagUrl + "</VASTAdTagURI>"
                + "<Impression>" + host + "/wimp</Impression></Wrapper>");
    }

    @Before
    public void setUp() throws Exception {
        SdkManager.init(RuntimeEnvironment.getApplication(), "test", false, true);
        http = new LocalHttp();
    }

    @After
    public void tearDown() {
        http.stop();
    }

    private void parse(String xml) throws InterruptedException {
        parsed = null;
        error = null;
        VastParser parser = new VastParser();
        AdInfo adInfo = new AdInfo();
        adInfo.setPos("1001");
        parser.setLoader(adInfo);
        // run is called directly on the test thread; the wait below covers callbacks that come
        // from HTTP fetches or from work posted to the main looper.
        new XmlParseTask(parser, xml, new VastParser.ParseCallback() {
            @Override
            public void onFailure(VastModel model, ErrorCode errorCode, int kind) {
                error = errorCode;
                errorKind = kind;
            }

            @Override
            public void onSuccess(VastModel model) {
                parsed = model;
            }
        }).run();
        LocalHttp.await(() -> parsed != null || error != null);
    }

    @Test
    public void inlineVastLandsLinearCompanionAndExtensionInModel() throws Exception {
        String h = "http://127.0.0.1:1";
        parse(inline(h, "00:00:30", mp4(h, 640, 360)));

        assertEquals(h + "/v.mp4", parsed.getVideoUrl(SdkManager.getContext()));
        assertEquals(30000, parsed.getTimestamp());
        // The spaces around the ClickThrough URL are trimmed.
        assertEquals(h + "/click", parsed.getClickThrough());
        assertEquals(h + "/icon.png", parsed.getIconUrl());
        assertEquals("Title", parsed.getAdTitle());
        assertEquals(Arrays.asList(h + "/q1"), parsed.getReportEventUrls().get(TrackingEvent.FIRSTQUARTILE));
        assertEquals(Arrays.asList(h + "/ct"), parsed.getReportEventUrls().get(TrackingEvent.CLICK_TRACKING));
        assertEquals(Arrays.asList(h + "/imp"), parsed.getReportEventUrls().get(TrackingEvent.IMPRESSION));
        // The progress offset is kept as the raw string "25%" and is resolved later against the
        // duration.
        assertEquals("25%", parsed.getTrackingEvents().get(TrackingEvent.PROGRESS).get(0).getOffset());

        VastModel.CompanionAds companion = parsed.getCompanionAds().get(0);
        assertEquals(480, companion.getWidth());
        assertEquals(Arrays.asList(h + "/end.png"), companion.getStaticResources());
        assertEquals(Arrays.asList(h + "/cv"), companion.getReportUrls().get(TrackingEvent.CREATE_VIEW));
        assertEquals(Arrays.asList(h + "/cc"), companion.getReportUrls().get(TrackingEvent.COMPANION_CLICK_TRACKING));

        assertEquals(2, parsed.getSkipOffset());
        assertEquals("Install", parsed.getButtonText());
        assertEquals(4.5, parsed.getDurationSeconds(), 0);
        assertEquals("1000", parsed.getAdId());
        AdInfo ad = new AdInfo();
        // bindAd copies the Extension's DeepLink onto the AdInfo as its durl.
        parsed.bindAd(ad);
        assertEquals("app://x", ad.getDurl());
    }

    @Test
    public void wrapperIsFollowedUpToTheLimit() throws Exception {
        String h = http.url("");
        http.files.put("/inline.xml", inline(h, "00:00:30", mp4(h, 640, 360)));
        parse(wrapper(h + "/inline.xml", h));
        assertEquals(h + "/v.mp4", parsed.getVideoUrl(SdkManager.getContext()));
        // tracking from the wrapper and from the inline document are both kept
        assertEquals(Arrays.asList(h + "/wimp", h + "/imp"), parsed.getReportEventUrls().get(TrackingEvent.IMPRESSION));

        // loop.xml is a wrapper that names itself, so following it never reaches an inline
        // document.
        http.files.put("/loop.xml", wrapper(h + "/loop.xml", h));
        parse(wrapper(h + "/loop.xml", h));
        assertEquals(ErrorCode.WRAPPER_LIMIT_ERROR.getCode(), error.getCode());
        // The first wrapper is passed in directly, so all 6 fetches are hops to loop.xml before
        // the limit error.
        assertEquals(6, http.count("/loop.xml"));
    }

    @Test
    public void noPlayableMediaOrTooLongDurationFails() throws Exception {
        // Clearing the server leaves only this test's five parse-end reports to count.
        AdServer.clear();
        String h = "http://127.0.0.1:1";
        // An flv media file counts as unplayable, giving NO_MEDIA_URL_ERROR with kind 401.
        parse(inline(h, "00:00:30", "<MediaFile type=\"video/x-flv\">" + h + "/v.flv</MediaFile>"));
        assertEquals(ErrorCode.NO_MEDIA_URL_ERROR.getCode(), error.getCode());
        assertEquals(401, errorKind);
        // a file with neither a known suffix nor a type is skipped, not a parse error
        parse(inline(h, "00:00:30", "<MediaFile>" + h + "/v.mp4?s=1</MediaFile>"));
        assertEquals(ErrorCode.NO_MEDIA_URL_ERROR.getCode(), error.getCode());

        // 61 seconds fails with kind 100, while 30.5 seconds below passes, so the limit lies
        // between them.
        parse(inline(h, "00:01:01", mp4(h, 640, 360)));
        assertEquals(ErrorCode.MEDIA_DURATION_ERROR.getCode(), error.getCode());
        assertEquals(100, errorKind);
        parse(inline(h, "00:01:01.500", mp4(h, 640, 360)));
        assertEquals(ErrorCode.MEDIA_DURATION_ERROR.getCode(), error.getCode());
        parse(inline(h, "00:00:30.500", mp4(h, 640, 360)));
        // Unlike MediaUtil.parseOffset, the duration keeps its fraction: 30.5 s becomes 30500 ms.
        assertEquals(30500, parsed.getTimestamp());
        // the parse-end report tells failures (vps=2) from successes (vps=1)
        LocalHttp.await(() -> AdServer.reports().stream().filter(r -> r.contains("event=vast_parse_end")).count() == 5);
        // Two media failures and two duration failures make the 4 reports with vps=2.
        assertEquals(4, AdServer.reports().stream().filter(r -> r.contains("vps=2")).count());
        assertEquals(1, AdServer.reports().stream().filter(r -> r.contains("vps=1")).count());
    }

    /**
     * encode may be null, which the media-choice test uses for files with no stated encoding.
     */
    private static MediaFile media(String url, int width, int height, String encode) {
        MediaFile file = new MediaFile();
        file.setVideoUrl(url);
        file.setVideoWidth(width);
        file.setVideoHeight(height);
        file.setEncode(encode);
        return file;
    }

    @Test
    public void mediaChoicePrefersVp8ThenMp4ThenScreenFit() {
        Context context = RuntimeEnvironment.getApplication();
        VastModel model = new VastModel();
        // vp8 wins even though it is listed after mp4.
        model.setMediaFiles(Arrays.asList(media("mp4", 1, 1, "mp4"), media("vp8", 1, 1, "vp8")));
        assertEquals("vp8", model.getVideoUrl(context));

        model = new VastModel();
        model.setMediaFiles(Arrays.asList(media("other", 1, 1, null), media("mp4", 1, 1, "mp4")));
        assertEquals("mp4", model.getVideoUrl(context));

        // no encoding given: the size closest to the screen (Robolectric's 320x470 dp) wins
        List<MediaFile> files = new ArrayList<>(Arrays.asList(
                media("", 320, 470, null), media("tiny", 32, 47, null), media("fit", 470, 320, null), media("huge", 4700, 3200, null)));
        model = new VastModel();
        model.setMediaFiles(files);
        // "fit" is chosen even though the entry with an empty URL has the screen's exact size. The
        // test then expects that entry to be removed from the very list passed in, leaving 3.
        assertEquals("fit", model.getVideoUrl(context));
        assertEquals(3, files.size());
    }
}
