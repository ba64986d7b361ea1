/*
 * Turns a VAST ad response into a VastModel and reports the result. parseOrLoad starts the chain:
 * inline XML goes to parseVastData, and anything else is fetched by loadUrl, whose response body
 * is parsed on a background executor. parseVastData runs parseXml, a single pull-parser pass that
 * fills the model and hands tags in the inline-ad state to parseLinearElement. A wrapper with an
 * ad tag URL is fetched and parsed again on the same model until its wrapper count exceeds 5.
 * Results go through reportParseEnd, which logs vast_parse_end and posts the callback to the main
 * thread, so setLoader must be called first.
 */
package com.sdk.impression;

import android.text.TextUtils;

import com.sdk.ad.ErrorCode;
import com.sdk.ad.SdkManager;
import com.sdk.impression.VastModel.CompanionAds;
import com.sdk.impression.VastModel.LinearTracking;
import com.sdk.impression.VastModel.MediaFile;
import com.sdk.impression.VastEventTracker.TrackingEvent;
import com.sdk.imp.internal.AdEventReporter;
import com.sdk.imp.internal.loader.AdInfo;
import com.sdk.utils.BackgroundExecutor;
import com.sdk.utils.HttpClient;
import com.sdk.utils.HttpClient.HttpCallback;
import com.sdk.utils.Logger;
import com.sdk.utils.MainThreadHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class VastParser {
    public static String logTag = "BrandFeedItemAd";
    /**
     * Failure recorded by parseXml or parseLinearElement. parseVastData passes it to
     * reportParseEnd when parseXml returns null, and reportParseEnd overwrites it with the code it
     * receives.
     */
    private ErrorCode error;
    /**
     * Supplies the package and position attached to reported events. reportParseStart and
     * reportParseEnd dereference it, so it must be set before either runs.
     */
    private AdInfo loader;

    /**
     * Receives the outcome on the main thread. The int in onFailure is the status the caller
     * chose: 301 for no data or an HTTP error, 302 for too many wrappers, 100 for a parse
     * exception, 401 for no media URL.
     */
    public interface ParseCallback {
        void onFailure(VastModel model, ErrorCode errorCode, int i);

        void onSuccess(VastModel model);
    }

    /**
     * Appends url to this event's list in the model-wide report map and creates the list on first
     * use. Duplicate URLs are kept.
     */
    private static void addTrackingUrl(VastModel vastModel, TrackingEvent trackingEvent, String url) {
        List list = (List) vastModel.getReportEventUrls().get(trackingEvent);
        if (list == null) {
            list = new ArrayList();
            vastModel.getReportEventUrls().put(trackingEvent, list);
        }
        list.add(url);
    }

    /**
     * Success needs both a null error code and a non-null model. On failure, a null code is
     * replaced by UNKNOWN_ERROR; for example, an HTTP onError with a null code reaches the
     * callback as UNKNOWN_ERROR.
     */
    final void reportParseEnd(final VastModel vastModel, ErrorCode errorCode, final int i, final ParseCallback parseCallback) {
        this.error = errorCode;
        boolean valid = errorCode == null && vastModel != null;
        final boolean success = valid;
        errorCode = !success ? this.error == null ? ErrorCode.UNKNOWN_ERROR : this.error : null;
        final ErrorCode reportedError = errorCode;
        StringBuilder stringBuilder = new StringBuilder("vast:to report xml parse end:,result: ");
        stringBuilder.append(success);
        stringBuilder.append(",pkg:");
        stringBuilder.append(this.loader.getPkg());
        Logger.d();
        HashMap hashMap = new HashMap();
        // "vps" is "1" on success and "2" on failure.
        hashMap.put("vps", success ? "1" : "2");
        AdEventReporter.reportEvent("vast_parse_end", this.loader, this.loader.getPos(), hashMap);
        if (parseCallback != null) {
            // The callback always runs on the main thread, even when parsing ended on a background
            // thread; the final locals above carry the result into the Runnable.
            MainThreadHelper.postToMainThread(new Runnable() {
                public final void run() {
                    if (success) {
                        String tag = VastParser.logTag;
                        Logger.d();
                        parseCallback.onSuccess(vastModel);
                        return;
                    }
                    String tag = VastParser.logTag;
                    StringBuilder stringBuilder = new StringBuilder("vast:xml parse fail ,error:");
                    stringBuilder.append(reportedError.getCode());
                    stringBuilder.append(reportedError.getMessage());
                    Logger.d();
                    parseCallback.onFailure(vastModel, reportedError, i);
                }
            });
        }
    }

    /**
     * Makes one pass with XmlPullParser and changes the model passed in (or a new one if null)
     * instead of building a tree. A START_TAG is routed by flags set by earlier tags: isInlineAd
     * goes to parseLinearElement, then isFirstQuartileReached to companion handling, then isVpaid
     * to extension values, and otherwise top-level tags are read while isLinear is false. Elements
     * read with nextText leave the parser on their closing tag, so the END_TAG branch never sees
     * those closings. Returns null when an element is rejected or an exception is thrown.
     */
    private VastModel parseXml(VastModel vastModel, String xml) {
        try {
            XmlPullParser newPullParser = XmlPullParserFactory.newInstance().newPullParser();
            newPullParser.setInput(new StringReader(xml));
            for (int eventType = newPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = newPullParser.next()) {
                String name;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        if (vastModel == null) {
                            vastModel = new VastModel();
                        }
                        // Resets only the wrapper flag, so a model reused for a fetched wrapper
                        // target starts as non-wrapper but keeps its wrapper count and other
                        // fields.
                        vastModel.setWrapper(false);
                        break;
                    case XmlPullParser.START_TAG:
                        if (vastModel == null) {
                            break;
                        }
                        // valid becomes false only when parseLinearElement rejects an element.
                        boolean valid = newPullParser != null;
                        if (valid) {
                            name = newPullParser.getName();
                            if (vastModel.isInlineAd()) {
                                valid = parseLinearElement(vastModel, newPullParser, name);
                            } else if (vastModel.isFirstQuartileReached()) {
                                // Each Companion is inserted at index 0, so the list runs newest
                                // first, and the StaticResource and tracking tags that follow
                                // attach to get(0), the companion opened last. Width or height
                                // that is not all digits is left unset.
                                if ("Companion".equals(name)) {
                                    List<CompanionAds> companionAdsList = vastModel.getCompanionAds();
                                    if (companionAdsList == null) {
                                        companionAdsList = new ArrayList<>();
                                    }
                                    // CompanionAds is an inner class and needs an enclosing
                                    // VastModel; a new one is used here, not vastModel.
                                    CompanionAds companionAds = new VastModel().new CompanionAds();
                                    String width = newPullParser.getAttributeValue(null, "width");
                                    String height = newPullParser.getAttributeValue(null, "height");
                                    String id = newPullParser.getAttributeValue(null, "id");
                                    if (!TextUtils.isEmpty(width) && width.matches("[0-9]+")) {
                                        companionAds.setWidth(Integer.parseInt(width));
                                    }
                                    if (!TextUtils.isEmpty(height) && height.matches("[0-9]+")) {
                                        companionAds.setHeight(Integer.parseInt(height));
                                    }
                                    if (!TextUtils.isEmpty(id)) {
                                        companionAds.setId(id);
                                    }
                                    companionAdsList.add(0, companionAds);
                                    vastModel.setCompanionAds(companionAdsList);
                                } else if ("StaticResource".equals(name)) {
                                    List<CompanionAds> companionAdsList = vastModel.getCompanionAds();
                                    if (companionAdsList != null && companionAdsList.size() > 0) {
                                        List<String> staticResources = companionAdsList.get(0).getStaticResources();
                                        staticResources = staticResources == null ? new ArrayList<String>() : staticResources;
                                        // An empty resource is dropped. Resources are also stored
                                        // newest first, and a StaticResource that comes before any
                                        // Companion is skipped without reading its text.
                                        String resource = newPullParser.nextText();
                                        if (!TextUtils.isEmpty(resource)) {
                                            staticResources.add(0, resource);
                                            companionAdsList.get(0).setStaticResources(staticResources);
                                        }
                                    }
                                } else if ("Tracking".equals(name) || "CompanionClickTracking".equals(name)) {
                                    // Tracking takes its event name from the event attribute,
                                    // while CompanionClickTracking uses the tag name itself. The
                                    // URL text is consumed even when no companion exists yet, and
                                    // is then discarded.
                                    String eventName = "Tracking".equals(name) ? newPullParser.getAttributeValue(null, "event") : "CompanionClickTracking".equals(name) ? name : null;
                                    String url = newPullParser.nextText();
                                    TrackingEvent event = TrackingEvent.fromName(eventName);
                                    List<CompanionAds> companionAdsList = vastModel.getCompanionAds();
                                    if (companionAdsList != null && companionAdsList.size() > 0) {
                                        List list = (List) companionAdsList.get(0).getReportUrls().get(event);
                                        if (list == null) {
                                            list = new ArrayList();
                                            companionAdsList.get(0).getReportUrls().put(event, list);
                                        }
                                        list.add(url);
                                    }
                                }
                            } else if (vastModel.isVpaid()) {
                                // Each value is stored as raw text with no validation. A Button
                                // with any name other than "orion" is passed over without reading
                                // its text.
                                if ("MType".equals(name)) {
                                    vastModel.setSkipOffset(newPullParser.nextText());
                                } else if ("DeepLink".equals(name)) {
                                    vastModel.setAdParameters(newPullParser.nextText());
                                } else if ("Button".equals(name)) {
                                    if ("orion".equals(newPullParser.getAttributeValue(null, "name"))) {
                                        vastModel.setButtonText(newPullParser.nextText());
                                    }
                                } else if ("Rating".equals(name)) {
                                    vastModel.setDurationSeconds(newPullParser.nextText());
                                } else if ("DownloadNum".equals(name)) {
                                    vastModel.setAdId(newPullParser.nextText());
                                }
                            } else if (!vastModel.isLinear()) {
                                // Each Wrapper tag marks the model as a wrapper and raises the
                                // count that parseVastData compares with 5. The count carries
                                // across fetched documents because the same model is reused.
                                if ("Wrapper".equals(name)) {
                                    vastModel.setWrapper(true);
                                    vastModel.setWrapperFrequency(vastModel.getWrapperFrequency() + 1);
                                } else if ("VASTAdTagURI".equals(name)) {
                                    // The URL is trimmed; an empty one leaves any URL stored
                                    // earlier unchanged.
                                    String adTagUrl = newPullParser.nextText();
                                    if (!TextUtils.isEmpty(adTagUrl)) {
                                        vastModel.setVastAdTagUrl(adTagUrl.trim());
                                    }
                                } else if ("Ad".equals(name)) {
                                    vastModel.setId(newPullParser.getAttributeValue(null, "id"));
                                } else if ("AdTitle".equals(name)) {
                                    vastModel.setAdTitle(newPullParser.nextText());
                                } else if ("Description".equals(name)) {
                                    vastModel.setDescription(newPullParser.nextText());
                                } else if ("Button".equals(name)) {
                                    newPullParser.getAttributeValue(null, "name");
                                } else {
                                    String nextText;
                                    // Error and Impression URLs go to the model-wide report map
                                    // under TrackingEvent.fromName of the tag name.
                                    if ("Error".equals(name)) {
                                        TrackingEvent event = TrackingEvent.fromName(name);
                                        nextText = newPullParser.nextText();
                                        addTrackingUrl(vastModel, event, nextText);
                                    } else if ("Impression".equals(name)) {
                                        TrackingEvent event = TrackingEvent.fromName(name);
                                        nextText = newPullParser.nextText();
                                        addTrackingUrl(vastModel, event, nextText);
                                    } else if ("Linear".equals(name)) {
                                        // Linear, CompanionAds, NonLinearAds and Extensions only
                                        // set section flags; their closing tags clear them. While
                                        // isLinear is set, this top-level branch is skipped.
                                        vastModel.setLinear(true);
                                    } else if ("CompanionAds".equals(name)) {
                                        vastModel.setHasCompanionAds(true);
                                    } else if ("NonLinearAds".equals(name)) {
                                        vastModel.setHasNonLinearAds(true);
                                    } else if ("Extensions".equals(name)) {
                                        vastModel.setHasExtensions(true);
                                    }
                                }
                            }
                        }
                        // A rejected element drops the model; the rest of the document is then ignored.
                        if (!valid) {
                            vastModel = null;
                        }
                        break;
                    // While both isInlineAd and isSkippable hold, every closing tag clears
                    // playable and section flags stay as they are. Otherwise, closing a section
                    // tag resets that section's flag.
                    case XmlPullParser.END_TAG:
                        if (vastModel != null) {
                            name = newPullParser.getName();
                            if (vastModel.isInlineAd() && vastModel.isSkippable()) {
                                vastModel.setPlayable(false);
                            } else if ("Linear".equals(name)) {
                                vastModel.setLinear(false);
                            } else if ("CompanionAds".equals(name)) {
                                vastModel.setHasCompanionAds(false);
                            } else if ("NonLinearAds".equals(name)) {
                                vastModel.setHasNonLinearAds(false);
                            } else if ("Extensions".equals(name)) {
                                vastModel.setHasExtensions(false);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            return vastModel;
        } catch (Exception e) {
            // error holds EXCEPTION_ERROR with the cause, and null is returned even though the
            // passed model may already be partly filled.
            StringBuilder stringBuilder = new StringBuilder("vast:xml parse failed :");
            stringBuilder.append(xml);
            Logger.d();
            this.error = ErrorCode.EXCEPTION_ERROR.withException(e);
            return null;
        }
    }

    /**
     * Handles one START_TAG in the inline-ad state and returns false only to reject the document:
     * for a null model, or for a Duration above 60000 ms, which also sets error to
     * MEDIA_DURATION_ERROR. Icon sets playable. While isSkippable holds, only StaticResource is
     * read, as the icon URL; otherwise tracking, click, media and duration tags are read.
     */
    private boolean parseLinearElement(VastModel vastModel, XmlPullParser xmlPullParser, String str) throws IOException, XmlPullParserException {
        if ("Icon".equals(str)) {
            vastModel.setPlayable(true);
        } else if (vastModel.isSkippable()) {
            if ("StaticResource".equals(str)) {
                vastModel.setIconUrl(xmlPullParser.nextText());
            }
        } else if ("Tracking".equals(str)) {
            if (vastModel == null) {
                return false;
            }
            str = xmlPullParser.getAttributeValue(null, "event");
            String offset = xmlPullParser.getAttributeValue(null, "offset");
            String nextText = xmlPullParser.nextText();
            // Tracking needs both an event name and URL text, or it is skipped while the element
            // is still accepted. Each kept entry goes to the per-event LinearTracking list, with
            // its offset, and also to the plain report-URL map.
            if (!(TextUtils.isEmpty(str) || TextUtils.isEmpty(nextText))) {
                LinearTracking linearTracking = new LinearTracking();
                linearTracking.setEvent(str);
                linearTracking.setOffset(offset);
                linearTracking.setTrackingUrl(nextText);
                TrackingEvent event = TrackingEvent.fromName(str);
                List list = (List) vastModel.getTrackingEvents().get(event);
                if (list == null) {
                    list = new ArrayList();
                    vastModel.getTrackingEvents().put(event, list);
                }
                list.add(linearTracking);
                addTrackingUrl(vastModel, TrackingEvent.fromName(str), nextText);
            }
            return true;
        } else if ("ClickThrough".equals(str)) {
            str = xmlPullParser.nextText();
            if (!TextUtils.isEmpty(str)) {
                vastModel.setClickThrough(str.trim());
            }
        } else if ("ClickTracking".equals(str)) {
            // ClickTracking text is stored as read, without trimming or an empty check.
            addTrackingUrl(vastModel, TrackingEvent.fromName(str), xmlPullParser.nextText());
        } else if ("MediaFile".equals(str)) {
            List<MediaFile> mediaFiles = vastModel.getMediaFiles();
            if (mediaFiles == null) {
                mediaFiles = new ArrayList<>();
            }
            String delivery = xmlPullParser.getAttributeValue(null, "delivery");
            String type = xmlPullParser.getAttributeValue(null, "type");
            String bitrate = xmlPullParser.getAttributeValue(null, "bitrate");
            String width = xmlPullParser.getAttributeValue(null, "width");
            String height = xmlPullParser.getAttributeValue(null, "height");
            String id = xmlPullParser.getAttributeValue(null, "id");
            String scalable = xmlPullParser.getAttributeValue(null, "scalable");
            String encode = xmlPullParser.getAttributeValue(null, "encode");
            String maintainAspectRatio = xmlPullParser.getAttributeValue(null, "maintainAspectRatio");
            String url = xmlPullParser.nextText();
            MediaFile mediaFile = null;
            if (!TextUtils.isEmpty(url)) {
                String videoType = url.substring(url.lastIndexOf(".") + 1);
                if (!TextUtils.isEmpty(videoType) || !TextUtils.isEmpty(type)) {
                    // Fall back to the MIME type when the URL has no supported extension
                    boolean supported = true;
                    if (!"mp4".equals(videoType.trim()) && !"3gp".equals(videoType.trim()) && !"webm".equals(videoType.trim())) {
                        if (TextUtils.isEmpty(type)) {
                            supported = false;
                        } else if (type.contains("mp4")) {
                            videoType = "mp4";
                        } else if (type.contains("3gp")) {
                            videoType = "3gp";
                        } else if (type.contains("webm")) {
                            videoType = "webm";
                        } else {
                            supported = false;
                        }
                    }
                    if (supported) {
                        mediaFile = new MediaFile();
                        int videoWidth = 0;
                        int videoHeight = 0;
                        // Bitrate, width or height that is absent or not all digits stays unset;
                        // width and height stay 0 for the orientation test.
                        if (!TextUtils.isEmpty(bitrate)) {
                            if (bitrate.matches("[0-9]+")) {
                                mediaFile.setBitrate(Integer.parseInt(bitrate));
                            }
                        }
                        if (!TextUtils.isEmpty(width)) {
                            if (width.matches("[0-9]+")) {
                                videoWidth = Integer.parseInt(width);
                                mediaFile.setVideoWidth(videoWidth);
                            }
                        }
                        if (!TextUtils.isEmpty(height)) {
                            if (height.matches("[0-9]+")) {
                                videoHeight = Integer.parseInt(height);
                                mediaFile.setVideoHeight(videoHeight);
                            }
                        }
                        mediaFile.setScalable("true".equals(scalable));
                        mediaFile.setMaintainAspectRatio("true".equals(maintainAspectRatio));
                        mediaFile.setDelivery(delivery);
                        mediaFile.setId(id);
                        mediaFile.markReady();
                        mediaFile.setVideoType(videoType);
                        mediaFile.setVideoUrl(url.trim());
                        mediaFile.setEncode(encode);
                        // Landscape only when width is strictly greater than height, so a square
                        // file or one with no size (0 by 0) is not landscape.
                        mediaFile.setLandscape(videoWidth > videoHeight);
                    }
                }
            }
            // An unsupported type or an empty URL adds no entry, yet setMediaFiles still stores
            // the list, which may be new and empty.
            if (mediaFile != null) {
                mediaFiles.add(mediaFile);
            }
            vastModel.setMediaFiles(mediaFiles);
        } else if ("Duration".equals(str)) {
            try {
                DateFormat simpleDateFormat;
                str = xmlPullParser.nextText();
                // Eight characters means "HH:mm:ss"; anything else is read as "HH:mm:ss.SSS".
                // Parsing in UTC makes getTime() equal the duration in milliseconds.
                if (str.length() == 8) {
                    simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
                } else {
                    simpleDateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
                }
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date parse = simpleDateFormat.parse(str);
                // Durations up to 60000 ms are stored as the timestamp. "00:01:00" (60000) passes,
                // while "00:01:01" (61000) rejects the whole document. Unparseable text is dropped
                // by the empty catch, and the element is still accepted.
                if (parse.getTime() <= 60000) {
                    vastModel.setTimestamp(parse.getTime());
                } else {
                    this.error = ErrorCode.MEDIA_DURATION_ERROR;
                    return false;
                }
            } catch (Exception unused) {
            }
        }
        return true;
    }

    /**
     * vastModel must be non-null. The checks run in order: empty input (301), wrapper count above
     * 5 (302), then parsing. A parsed wrapper with an ad tag URL starts another fetch; any other
     * result is final and succeeds only if the model gives a video URL for the SDK context.
     */
    final void parseVastData(VastModel vastModel, String str, ParseCallback parseCallback) {
        if (TextUtils.isEmpty(str)) {
            reportParseEnd(vastModel, ErrorCode.XML_NO_AD_DATA_ERROR, 301, parseCallback);
        } else if (vastModel.getWrapperFrequency() > 5) {
            reportParseEnd(vastModel, ErrorCode.WRAPPER_LIMIT_ERROR, 302, parseCallback);
        } else {
            VastModel parsedModel = parseXml(vastModel, str);
            if (parsedModel == null) {
                // The input model is passed so that onFailure still receives it. this.error may be
                // null here, and reportParseEnd turns that into UNKNOWN_ERROR.
                reportParseEnd(vastModel, this.error, 100, parseCallback);
                return;
            }
            str = parsedModel.getVastAdTagUrl();
            if (!parsedModel.isWrapper() || TextUtils.isEmpty(str)) {
                boolean hasVideoUrl = !TextUtils.isEmpty(parsedModel.getVideoUrl(SdkManager.getContext()));
                if (hasVideoUrl) {
                    reportParseEnd(parsedModel, null, 0, parseCallback);
                } else {
                    reportParseEnd(parsedModel, ErrorCode.NO_MEDIA_URL_ERROR, 401, parseCallback);
                }
            } else {
                loadUrl(parsedModel, str, parseCallback);
            }
        }
    }

    /**
     * Requests the URL through HttpClient. An HTTP error is reported as 301 with the client's
     * code. A response body is read into a string and parsed on BackgroundExecutor by re-entering
     * parseVastData, so the empty-body and wrapper-limit checks apply again.
     */
    private void loadUrl(final VastModel vastModel, String str, final ParseCallback parseCallback) {
        HttpClient.request(str, new HttpCallback() {
            @Override
            public final void onError(int i, ErrorCode errorCode) {
                VastParser.this.reportParseEnd(vastModel, errorCode, 301, parseCallback);
            }

            @Override
            public final void onResponse(int i, InputStream inputStream, String encoding, int length) {
                // The body is read before the hand-off, so only the string reaches the background
                // task.
                final String body = HttpClient.readString(inputStream, encoding);
                BackgroundExecutor.execute(new Runnable() {
                    public final void run() {
                        VastParser.this.parseVastData(vastModel, body, parseCallback);
                    }
                });
            }
        });
    }

    // Inline VAST XML is parsed directly; anything else is treated as a URL to load it from.
    static void parseOrLoad(VastParser vastParser, String xml, ParseCallback callback) {
        // A new model per call records the original input, XML or URL, through setVastTag.
        VastModel vastModel = new VastModel();
        vastModel.setVastTag(xml);
        boolean isVastContent = MediaUtil.isVastContent(xml);
        StringBuilder stringBuilder = new StringBuilder("vast:xml to parse, and is xml data:");
        stringBuilder.append(String.valueOf(isVastContent));
        Logger.d();
        try {
            if (isVastContent) {
                vastParser.parseVastData(vastModel, xml, callback);
            } else {
                vastParser.loadUrl(vastModel, xml, callback);
            }
        } catch (Exception e) {
            StringBuilder stringBuilder2 = new StringBuilder("vast:xml parse failed :");
            stringBuilder2.append(e.getMessage());
            Logger.d();
            vastParser.reportParseEnd(vastModel, ErrorCode.EXCEPTION_ERROR.withException(e), 100, callback);
        }
    }

    /**
     * Logs vast_parse_start for the loader; setLoader must have been called.
     */
    public final void reportParseStart() {
        StringBuilder stringBuilder = new StringBuilder("vast:to report xml parse start,pkg:");
        stringBuilder.append(this.loader.getPkg());
        Logger.d();
        AdEventReporter.reportEvent("vast_parse_start", this.loader, this.loader.getPos());
    }

    public final void setLoader(AdInfo adInfo) {
        this.loader = adInfo;
    }
}
