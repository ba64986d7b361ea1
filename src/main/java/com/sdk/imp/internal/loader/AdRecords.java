/*
 * Maps AdInfo to and from three forms: ContentValues for insert, a Cursor row, and a server JSON
 * object. It keeps the mapped rows in the "ads" table of ad_records.db, grouped by placement,
 * where a placement id is the part of pos before the first underscore. save replaces a placement's
 * rows with newly served ads, load reads them back in insertion order and keeps only cache-valid
 * ones, and removeExpired deletes the rest. Each public database method is synchronized on the
 * class and goes through open, which shares one SQLiteOpenHelper across calls.
 */
package com.sdk.imp.internal.loader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class AdRecords {
    /**
     * Version handed to the helper when it is built; a value higher than the file on disk triggers
     * onUpgrade, which drops every cached ad. Changing it after the helper exists has no effect
     * until open builds a new one.
     */
    public static int dbVersion = 1;

    /**
     * Only the first six text columns turn null into ""; the others may be stored as NULL. Any
     * exception is swallowed and the values put so far are returned. json and kind have no column
     * and are not saved.
     */
    private static ContentValues toContentValues(AdInfo adInfo) {
        ContentValues contentValues = new ContentValues();

        try {
            contentValues.put("title", nullToEmpty(adInfo.getTitle()));
            contentValues.put("logo", nullToEmpty(adInfo.getLogo()));
            contentValues.put("pkg", nullToEmpty(adInfo.getPkg()));
            contentValues.put("curl", nullToEmpty(adInfo.getCurl()));
            contentValues.put("desc", nullToEmpty(adInfo.getDesc()));
            contentValues.put("download_num", nullToEmpty(adInfo.getDownloadNum()));
            contentValues.put("rating", Double.valueOf(adInfo.getRating()));
            contentValues.put("ctype", adInfo.getCtype());
            contentValues.put("style", adInfo.getStyle());
            contentValues.put("bagp", adInfo.getBagp());
            contentValues.put("button_txt", adInfo.getButtonTxt());
            contentValues.put("ad", adInfo.getAd());
            contentValues.put("tact", adInfo.getTact());
            contentValues.put("durl", adInfo.getDurl());
            contentValues.put("clk_tack", adInfo.getClkTack());
            contentValues.put("imp_tack", adInfo.getImpTack());
            contentValues.put("create_time", Long.valueOf(adInfo.getCreateTime()));
            contentValues.put("pos", adInfo.getPos());
            // The show count shrinks to 1 or 0 here, and fromCursor reads it back into showCount,
            // so 5 shows becomes 1.
            contentValues.put("is_show", Integer.valueOf(adInfo.isShown() ? 1 : 0));
            contentValues.put("adid", Integer.valueOf(adInfo.getAdid()));
            contentValues.put("bdt", Integer.valueOf(adInfo.getBdt()));
            contentValues.put("ad_status", Integer.valueOf(adInfo.getAdStatus()));
            contentValues.put("width", Integer.valueOf(adInfo.getWidth()));
            contentValues.put("height", Integer.valueOf(adInfo.getHeight()));
            contentValues.put("wurl", adInfo.getWurl());
            contentValues.put("eday", Long.valueOf(adInfo.getEday()));
            contentValues.put("sday", Long.valueOf(adInfo.getSday()));
            contentValues.put("imp", adInfo.getImp());
            contentValues.put("pcache", adInfo.getPcache());
        } catch (Exception ex) {
        }

        return contentValues;
    }

    /**
     * Mutates the given AdInfo: its pos becomes the text before the first underscore, so "1001_2"
     * becomes "1001", and a pos with no underscore is kept whole. An empty pos leaves the existing
     * pos as it is.
     */
    public static ContentValues toContentValuesWithPos(AdInfo adInfo, String pos) {
        if (!TextUtils.isEmpty(pos)) {
            adInfo.setPos(pos.split("_")[0]);
        }

        return toContentValues(adInfo);
    }

    /**
     * Reads the row the cursor is on, looking up each column by name, so the cursor must come from
     * a table made by createTable. json and kind have no column and stay at their defaults.
     */
    public static AdInfo fromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        AdInfo adInfo = new AdInfo();
        adInfo.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        adInfo.setLogo(cursor.getString(cursor.getColumnIndex("logo")));
        adInfo.setPkg(cursor.getString(cursor.getColumnIndex("pkg")));
        adInfo.setCurl(cursor.getString(cursor.getColumnIndex("curl")));
        adInfo.setDesc(cursor.getString(cursor.getColumnIndex("desc")));
        adInfo.setDownloadNum(cursor.getString(cursor.getColumnIndex("download_num")));
        adInfo.setRating(cursor.getDouble(cursor.getColumnIndex("rating")));
        adInfo.setCtype(cursor.getInt(cursor.getColumnIndex("ctype")));
        adInfo.setStyle(cursor.getInt(cursor.getColumnIndex("style")));
        adInfo.setBagp(cursor.getString(cursor.getColumnIndex("bagp")));
        adInfo.setButtonTxt(cursor.getString(cursor.getColumnIndex("button_txt")));
        adInfo.setAd(cursor.getString(cursor.getColumnIndex("ad")));
        adInfo.setTact( cursor.getString(cursor.getColumnIndex("tact")));
        adInfo.setDurl(cursor.getString(cursor.getColumnIndex("durl")));
        adInfo.setClkTack(cursor.getString(cursor.getColumnIndex("clk_tack")));
        adInfo.setImpTack(cursor.getString(cursor.getColumnIndex("imp_tack")));
        adInfo.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
        adInfo.setPos(cursor.getString(cursor.getColumnIndex("pos")));
        // is_show holds 0 or 1, so showCount is at most 1 after a reload.
        adInfo.setShowCount(cursor.getInt(cursor.getColumnIndex("is_show")));
        adInfo.setAdid(cursor.getInt(cursor.getColumnIndex("adid")));
        adInfo.setBdt(cursor.getInt(cursor.getColumnIndex("bdt")));
        adInfo.setAdStatus(cursor.getInt(cursor.getColumnIndex("ad_status")));
        adInfo.setWidth(cursor.getInt(cursor.getColumnIndex("width")));
        adInfo.setHeight(cursor.getInt(cursor.getColumnIndex("height")));
        adInfo.setWurl(cursor.getString(cursor.getColumnIndex("wurl")));
        adInfo.setEday(cursor.getInt(cursor.getColumnIndex("eday")));
        adInfo.setSday(cursor.getInt(cursor.getColumnIndex("sday")));
        adInfo.setImp(cursor.getInt(cursor.getColumnIndex("imp")));
        adInfo.setPcache(cursor.getInt(cursor.getColumnIndex("pcache")));

        return adInfo;
    }

    /**
     * Missing keys get defaults: "" for text, 0 for numbers, the current time for create_time and
     * 60 minutes for pcache. A null object gives an AdInfo left at its field defaults, including
     * style -1 and pcache 0.
     */
    public static AdInfo fromJson(String pos, JSONObject jsonObject) {
        AdInfo adInfo = new AdInfo();

        if (jsonObject != null) {
            adInfo.setTitle(jsonObject.optString("title", ""));
            adInfo.setDesc(jsonObject.optString("desc", ""));
            adInfo.setLogo(jsonObject.optString("logo", ""));
            adInfo.setPkg(jsonObject.optString("pkg", ""));
            adInfo.setCurl(jsonObject.optString("curl", ""));
            adInfo.setDownloadNum(jsonObject.optString("download_num", ""));
            adInfo.setRating(jsonObject.optDouble("rating", 0));
            adInfo.setCtype(jsonObject.optInt("ctype", 0));
            adInfo.setStyle(jsonObject.optInt("style", 0));
            adInfo.setBagp(jsonObject.optString("bagp", ""));
            adInfo.setButtonTxt(jsonObject.optString("button_txt", ""));
            adInfo.setAd(jsonObject.optString("ad", ""));
            adInfo.setTact(jsonObject.optString("tact", ""));

            adInfo.setClkTack(jsonObject.optString("clk_tack", ""));
            adInfo.setImpTack(jsonObject.optString("imp_tack", ""));
            adInfo.setCreateTime(jsonObject.optLong("create_time", System.currentTimeMillis()));
            // A non-empty pos argument wins over the object's own pos; pos is cut to its placement
            // prefix only later, in toContentValuesWithPos.
            adInfo.setPos(TextUtils.isEmpty(pos) ? jsonObject.optString("pos") : pos);
            adInfo.setShowCount(jsonObject.optInt("is_show", 0));
            adInfo.setAdid(jsonObject.optInt("adid", 0));
            adInfo.setBdt(jsonObject.optInt("bdt", 0));
            adInfo.setAdStatus(jsonObject.optInt("ad_status", 0));

            adInfo.setWidth(jsonObject.optInt("width"));
            adInfo.setHeight(jsonObject.optInt("height"));
            // dlink holds JSON text from which durl and wurl are read: a dlink of {"durl":"a"}
            // gives durl "a" and wurl "", and a missing dlink gives "" here and null for both.
            adInfo.setJson(jsonObject.optString("dlink", ""));
            adInfo.setDurl(AdInfo.extractString("durl", adInfo.getJson()));
            adInfo.setWurl(AdInfo.extractString("wurl", adInfo.getJson()));

            // eday, sday and imp come from inside the tact text, not from the top level, so these
            // reads must follow setTact; each is -1 when tact is empty or not JSON.
            adInfo.setEday(AdInfo.extractInt("eday", adInfo.getTact()));
            adInfo.setSday(AdInfo.extractInt("sday", adInfo.getTact()));
            adInfo.setImp(AdInfo.extractInt("imp", adInfo.getTact()));
            adInfo.setPcache(jsonObject.optInt("pcache", 60));
        }

        return adInfo;
    }

    private static String nullToEmpty(String str) {
        return str == null ? "" : str;
    }

    /**
     * _id is an INTEGER PRIMARY KEY, so SQLite normally gives each insert a larger id than the
     * rows already there, and load sorts by it to keep insertion order. tableName is pasted into
     * the SQL as is.
     */
    public static void createTable(SQLiteDatabase sQLiteDatabase, String tableName) {
        sQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + "(_id INTEGER PRIMARY KEY,title TEXT,desc TEXT,logo TEXT,pkg TEXT,curl TEXT,download_num TEXT,rating DOUBLE,style INTEGER,ctype INTEGER,bagp TEXT,button_txt TEXT,ad TEXT,tact TEXT,durl TEXT,clk_tack TEXT,imp_tack TEXT,create_time INTEGER,pos TEXT,is_show INTEGER,adid INTEGER,bdt INTEGER,ad_status INTEGER,width INTEGER,height INTEGER,wurl TEXT,pcache INTEGER,eday INTEGER,sday INTEGER,imp INTEGER);");
    }

    private static final String TABLE = "ads";
    private static Database database;
    private static Context databaseContext;

    /**
     * The SQLite file that keeps the ads last served for each placement.
     */
    private static final class Database extends SQLiteOpenHelper {
        Database(Context context) {
            super(context, "ad_records.db", null, dbVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db, TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The upgrade discards all cached rows rather than migrating them.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            createTable(db, TABLE);
        }
    }

    /**
     * Reuses the helper while the application context is unchanged; a different one closes the old
     * helper and builds a new one. getWritableDatabase creates the file, or runs onUpgrade, on
     * first use.
     */
    private static synchronized SQLiteDatabase open(Context context) {
        if (database == null || databaseContext != context.getApplicationContext()) {
            if (database != null) {
                database.close();
            }
            databaseContext = context.getApplicationContext();
            database = new Database(databaseContext);
        }
        return database.getWritableDatabase();
    }

    /**
     * Replaces the placement's cached ads with the ones just served.
     */
    public static synchronized void save(Context context, String pos, List<AdInfo> ads) {
        if (context == null || TextUtils.isEmpty(pos)) {
            return;
        }
        SQLiteDatabase db = open(context);
        db.beginTransaction();
        try {
            // The delete and the inserts share one transaction. If the loop throws, for example
            // because ads is null, endTransaction runs without setTransactionSuccessful, the
            // delete is rolled back and the old rows remain. An empty list clears the placement.
            db.delete(TABLE, "pos = ?", new String[]{pos.split("_")[0]});
            for (AdInfo adInfo : ads) {
                // toContentValuesWithPos also rewrites each AdInfo's pos to the placement prefix,
                // changing the caller's objects.
                db.insert(TABLE, null, toContentValuesWithPos(adInfo, pos));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The placement's cached ads that are still valid, in the order they were served.
     */
    public static synchronized List<AdInfo> load(Context context, String pos) {
        List<AdInfo> ads = new ArrayList<>();
        if (context == null || TextUtils.isEmpty(pos)) {
            return ads;
        }
        // Ordering by _id returns the ads in the order save inserted them.
        Cursor cursor = open(context).query(TABLE, null, "pos = ?", new String[]{pos.split("_")[0]}, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                AdInfo adInfo = fromCursor(cursor);
                // Only the cache-time check is applied, not ad_status, so a row with a status
                // other than normal is still returned. Stale rows are skipped but left in the
                // table.
                if (adInfo.isCacheValid()) {
                    ads.add(adInfo);
                }
            }
        } finally {
            cursor.close();
        }
        return ads;
    }

    /**
     * Deletes the placement's cached ads that are no longer valid.
     */
    public static synchronized void removeExpired(Context context, String pos) {
        if (context == null || TextUtils.isEmpty(pos)) {
            return;
        }
        SQLiteDatabase db = open(context);
        // Each stale row is deleted on its own as it is found, outside any transaction.
        Cursor cursor = db.query(TABLE, null, "pos = ?", new String[]{pos.split("_")[0]}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                if (!fromCursor(cursor).isCacheValid()) {
                    // A full AdInfo is rebuilt only to run isCacheValid, and _id is read as text
                    // to serve as the delete argument.
                    db.delete(TABLE, "_id = ?", new String[]{cursor.getString(cursor.getColumnIndex("_id"))});
                }
            }
        } finally {
            cursor.close();
        }
    }
}
