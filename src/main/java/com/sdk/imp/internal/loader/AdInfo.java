/*
 * Holds one served ad as a serializable set of fields that AdRecords fills from a server JSON
 * object or a database row and writes back to the "ads" table. Identity rests on the integer adid
 * alone, so equals and hashCode ignore every other field. isCacheValid decides from tact,
 * createTime and pcache whether a cached copy may still be used, and isValid adds the ad_status
 * check on top. The two static extract helpers parse a JSON text held in another field, such as
 * the dlink or tact string, and pull one value out of it.
 */
package com.sdk.imp.internal.loader;

import android.text.TextUtils;

import com.sdk.ad.LoadPolicy;
import com.sdk.utils.IntentUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdInfo implements Serializable {

    private String ad;

    private int height;

    private String title;

    private String desc;

    /**
     * Cache lifetime in minutes, used only when tact is empty; it stays 0 unless set, and a pcache
     * of 0 makes that check false whenever createTime is not in the future.
     */
    private int pcache;


    private String curl;

    private String imp_tack;
    
    private int width;
    

    private String button_txt;
    private long eday;
    private long sday;

    private String downloadNum;

    /**
     * Compared against LoadPolicy.NORMAL.value in isNormal; stays 0 until setAdStatus is called.
     */
    private int ad_status = 0;


    private String durl;

    private String logo;

    private String tact;
    /**
     * Milliseconds on the System.currentTimeMillis scale, since isCacheValid subtracts it from the
     * current time.
     */
    private long createTime;
    /**
     * Stays -1 until set; fromJson sets 0 when the JSON has no style, so -1 remains only on
     * objects built another way.
     */
    private int style = -1;

    private int imp;
    private String pkg;
    private int kind;
    private int bdt;
    /**
     * Raw dlink JSON text as set by fromJson; it has no database column, so an AdInfo read back
     * from a cursor has null here.
     */
    private String json;
    private String wurl;

    private String clk_tack;

    private String bagp;
    private String pos;

    /**
     * Parses json and returns the value under key str as text. It returns null when either
     * argument is empty or json does not parse, and "" when the key is absent. For example, with
     * json {"durl":"a"} the key durl yields "a" and wurl yields "".
     */
    protected static String extractString(String str, String json) {
        if (TextUtils.isEmpty(str) || TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            return jsonObject.optString(str, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same lookup for an int: it returns -1 when either argument is empty, the text does not
     * parse, or the key is missing or not numeric. With {"imp":3}, imp yields 3 and eday yields
     * -1.
     */
    protected static int extractInt(String str, String json) {
        if (TextUtils.isEmpty(str) || TextUtils.isEmpty(json)) {
            return -1;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            return jsonObject.optInt(str, -1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Only pkg is set; adid stays 0, so the result equals every other AdInfo whose adid is still
     * 0.
     */
    public static AdInfo createWithPkg(String pkg) {
        AdInfo adInfo = new AdInfo();
        adInfo.setPkg(pkg);
        return adInfo;
    }

    /**
     * True for any positive count; AdRecords stores this as 1 or 0, so a count of 3 comes back
     * from the database as 1.
     */
    public final boolean isShown() {
        return showCount > 0;
    }

    // Two ads are equal when they share the same ad id
    @Override
    public final boolean equals(Object o) {
        return o instanceof AdInfo && ((AdInfo) o).adid == adid;
    }

    /**
     * Returns adid so that objects equal under equals, which compares only adid, share a hash
     * code.
     */
    @Override
    public final int hashCode() {
        return adid;
    }

    /**
     * A fresh object has ad_status 0, so it counts as normal only when LoadPolicy.NORMAL.value is
     * 0.
     */
    public final boolean isNormal() {
        return ad_status == LoadPolicy.NORMAL.value;
    }

    public final String getBagp() {
        return this.bagp;
    }

    public final void setBagp(String bagp) {
        this.bagp = bagp;
    }

    public final String getButtonTxt() {
        return this.button_txt;
    }

    /**
     * Non-empty text is trimmed, so text of only spaces becomes ""; null or "" is stored
     * unchanged.
     */
    public final void setButtonTxt(String buttonTxt) {
        if (TextUtils.isEmpty(buttonTxt)) {
            this.button_txt = buttonTxt;
        } else {
            this.button_txt = buttonTxt.trim();
        }
    }

    public final String getTact() {
        return this.tact;
    }

    public final void setTact(String tact) {
        this.tact = tact;
    }

    public final String getAd() {
        return this.ad;
    }

    public final void setAd(String ad) {
        this.ad = ad;
    }

    private double rating;

    /**
     * isShown tests this count against zero.
     */
    private int showCount = 0;

    private int ctype;

    /**
     * True for ctype 1, 2, 3 or 4, and false for 0, which is what fromJson sets when ctype is
     * absent.
     */
    public final boolean isCtypeSpecial() {
        return this.ctype == 2 || this.ctype == 4 || this.ctype == 1 || this.ctype == 3;
    }

    public final int getBdt() {
        return this.bdt;
    }

    public final void setBdt(int bdt) {
        this.bdt = bdt;
    }

    public final int getWidth() {
        return this.width;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final String getWurl() {
        return this.wurl;
    }

    public final void setWurl(String wurl) {
        this.wurl = wurl;
    }

    public final int getPcache() {
        return this.pcache;
    }

    public final void setRating(double rating) {
        this.rating = rating;
    }

    public final void setPcache(int pcache) {
        this.pcache = pcache;
    }

    public final void setEday(long eday) {
        this.eday = eday;
    }

    public final void setJson(String json) {
        this.json = json;
    }

    public final String getJson() {
        return this.json;
    }

    public final String getClkTack() {
        return this.clk_tack;
    }

    public final void setClkTack(String clkTack) {
        this.clk_tack = clkTack;
    }

    /**
     * Sole identity key of the object; see equals and hashCode.
     */
    private int adid;

    public final void setImp(int imp) {
        this.imp = imp;
    }

    public final void setSday(long sday) {
        this.sday = sday;
    }

    public final long getEday() {
        return this.eday;
    }

    public final void setImpTack(String impTack) {
        this.imp_tack = impTack;
    }

    public final void setAdStatus(int adStatus) {
        this.ad_status = adStatus;
    }

    public final void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public final long getSday() {
        return this.sday;
    }

    public final void setPos(String str) {
        this.pos = str;
    }

    public final void setCtype(int ctype) {
        this.ctype = ctype;
    }

    public final int getImp() {
        return this.imp;
    }

    public final void setDurl(String durl) {
        this.durl = durl;
    }

    public final void setStyle(int style) {
        this.style = style;
    }

    public final int getAdStatus() {
        return this.ad_status;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setAdid(int adid) {
        this.adid = adid;
    }

    public final void setDesc(String desc) {
        this.desc = desc;
    }

    public final void setShowCount(int showCount) {
        this.showCount = showCount;
    }

    public final String getImpTack() {
        return this.imp_tack;
    }

    public final void setLogo(String logo) {
        this.logo = logo;
    }

    public final void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public final long getCreateTime() {
        return this.createTime;
    }

    public final void setCurl(String curl) {
        this.curl = curl;
    }

    public final String getDurl() {
        return this.durl;
    }

    public final void setDownloadNum(String downloadNum) {
        this.downloadNum = downloadNum;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getDesc() {
        return this.desc;
    }

    public final String getPos() {
        return this.pos;
    }

    public final String getLogo() {
        return this.logo;
    }

    public final String getPkg() {
        return this.pkg;
    }

    public final String getCurl() {
        return this.curl;
    }

    public final String getDownloadNum() {
        return this.downloadNum;
    }

    public final int getKind() {
        return this.kind;
    }

    public final double getRating() {
        return this.rating;
    }

    public final int getCtype() {
        return this.ctype;
    }

    public final int getStyle() {
        return this.style;
    }

    public final boolean isCtype4() {
        return this.ctype == 4;
    }

    public final boolean isCtype1() {
        return this.ctype == 1;
    }

    public final int getAdid() {
        return this.adid;
    }

    // Without a tact value the cache lives for pcache minutes after creation
    public final boolean isCacheValid() {
        if (IntentUtils.isEmpty(this.tact)) {
            // With pcache 60 the window is 60 * 60 * 1000 = 3,600,000 ms, so an ad created at time
            // t passes until just before t + 3,600,000.
            return System.currentTimeMillis() - this.createTime < this.pcache * 60 * 1000;
        } else {
            // Once tact is set, createTime and pcache are ignored and the result is whatever
            // IntentUtils.getBoolean makes of the tact text, with false as its default.
            return IntentUtils.getBoolean(this.tact, false);
        }
    }

    // A served ad may still be shown while its status is normal and its cache time has not run out
    public final boolean isValid() {
        // Both checks must hold; AdRecords.load applies only isCacheValid, not this.
        return isNormal() && isCacheValid();
    }

    public final int getShowCount() {
        return this.showCount;
    }
}
