/*
 * Turns an ad server's JSON reply into a list of AdInfo objects with an ok or failed status, and
 * prunes lists of ads that may not be shown. parse builds the response, and getAds exposes that
 * same mutable list. filterAds removes entries from any list in place, checking in turn each ad's
 * tact, its show count against its impression limit, and its ctype.
 */
package com.sdk.impression;

import android.text.TextUtils;

import com.sdk.ad.SdkManager;
import com.sdk.imp.internal.loader.AdConfig;
import com.sdk.imp.internal.loader.AdInfo;
import com.sdk.imp.internal.loader.AdRecords;
import com.sdk.utils.IntentUtils;
import com.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MarketResponse {

    private List<AdInfo> ads = new ArrayList<>();
    private int resultCode;
    private int status;
    private String message;

    public MarketResponse() {
    }

    /**
     * Copies the other response's ads into this response's own list, so adding to or filtering
     * either list later leaves the other alone; the AdInfo objects themselves are shared.
     */
    public MarketResponse(MarketResponse response) {
        ads.addAll(response.ads);
        resultCode = response.resultCode;
        status = response.status;
        message = response.message;
    }

    /**
     * An empty response returns null and sets error code 106. An exception sets error code 117 but still
     * returns the response, holding any ads parsed before it.
     */
    public static MarketResponse parse(String type, String response, MediaUtil record) {
        MarketResponse marketResponse = null;
        if (TextUtils.isEmpty(response)) {
            MediaUtil.setErrorCode(record, 106);
        } else {
            try {
                marketResponse = new MarketResponse();
                JSONObject jsonObject = new JSONObject(response);
                String msg = jsonObject.optString("msg", "");
                // A missing msg defaults to empty, so only "ok" in any letter case gives status 0
                // and a true isSuccess; ads are parsed either way.
                marketResponse.status = "ok".equalsIgnoreCase(msg) ? 0 : -1;
                JSONArray dataArray = jsonObject.optJSONArray("ads");
                if (dataArray != null) {
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject o = dataArray.optJSONObject(i);
                        if (o != null) {
                            AdInfo adInfo = AdRecords.fromJson(type, o);
                            marketResponse.ads.add(adInfo);
                        }
                    }
                }
            } catch (Exception ex) {
                MediaUtil.setErrorCode(record, 117);
            }
        }
        return marketResponse;
    }

    /**
     * Removes failing ads from adList in place through its iterator; a null entry is always
     * removed, and each check runs only if the earlier ones passed.
     */
    public static void filterAds(List<AdInfo> adList, boolean checkDownloads) {
        new StringBuilder("before filter net has ads number:").append(adList.size());
        Logger.logBeforeFilter();
        Iterator<AdInfo> iterator = adList.iterator();
        while (iterator.hasNext()) {
            AdInfo adInfo = iterator.next();
            boolean ok = adInfo != null;
            if (ok) {
                // check tact
                if (2 == adInfo.getBdt()) {
                    ok = IntentUtils.isAllowedTact(adInfo.getTact(), checkDownloads);
                } else {
                    String tact = adInfo.getTact();
                    ok = IntentUtils.isValidTact(tact) || IntentUtils.isAllowedTact(tact, checkDownloads);
                }
                // check show count
                if (ok) {
                    // With imp -1, or outside the sday to eday window (seconds, scaled by 1000 to
                    // compare with milliseconds), the ad stays only if bdt is 2 or its show count
                    // is 0 or less. Inside the window, its shown count, kept per adid and eday,
                    // must stay below imp: with imp 3, two shows keep the ad and three remove it.
                    if (adInfo.getImp() == -1) {
                        ok = 2 == adInfo.getBdt() || adInfo.getShowCount() <= 0;
                    } else {
                        if (adInfo.getEday() * 1000L >= System.currentTimeMillis() && adInfo.getSday() * 1000L <= System.currentTimeMillis()) {
                            ok = AdConfig.getAdShownCount(adInfo.getAdid(), adInfo.getEday()) < adInfo.getImp();
                        } else {
                            ok = 2 == adInfo.getBdt() || adInfo.getShowCount() <= 0;
                        }
                    }
                }
                // check ctype
                if (ok) {
                    if (adInfo.getCtype() == 1) {
                        if (IntentUtils.isAppInstalled(SdkManager.getContext(), adInfo.getPkg())) {
                            ok = false;
                        }
                    }
                    // Whatever the ctype, an ad whose isCtypeSpecial is false is dropped here.
                    if (ok && !adInfo.isCtypeSpecial()) {
                        ok = false;
                    }
                }
            }
            if (!ok) {
                iterator.remove();
            }
        }

    }

    public int getResultCode() {
        return resultCode;
    }

    public void addAds(List<? extends AdInfo> ads) {
        if (ads != null) {
            this.ads.addAll(ads);
        }
    }

    /**
     * Returns the live list, not a copy, so calling filterAds on it changes this response.
     */
    public List<AdInfo> getAds() {
        return ads;
    }

    public boolean isSuccess() {
        new StringBuilder("MarketResponse:").append(status);
        Logger.logStatus();
        return status == 0;
    }

}
