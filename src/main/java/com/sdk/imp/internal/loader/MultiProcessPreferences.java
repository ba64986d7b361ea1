/*
 * Exposes a ConfigStore named "market_config" through a ContentProvider so code in any process of
 * the app can read and write the same settings through ContentResolver. A reader sends the key,
 * the value type and the default value as the three path segments of a content URI. query answers
 * with a one-row, one-column cursor that holds the stored value or the default. Writes go through
 * insert, which stores each entry of a ContentValues by its Java type. The static store, matcher
 * and URI are set in onCreate, or by Editor on first use when contentUri is still null in the
 * calling process.
 */
package com.sdk.imp.internal.loader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MatrixCursor.RowBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class MultiProcessPreferences extends ContentProvider {

    /**
     * Built in init from the package name plus a fixed suffix; stays null until init runs.
     */
    public static String authority;
    public static Uri contentUri;
    private static ConfigStore store;
    private static UriMatcher uriMatcher;

    /**
     * Does nothing for a null context. It registers one pattern, three path segments of any text,
     * under a single code that query and insert switch on.
     */
    private static void init(Context context) {
        if (context != null) {
            store = new ConfigStore(context, "market_config");
            authority = context.getPackageName() + ".us.PREFERENCE_AUTHORITY";
            uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            uriMatcher.addURI(authority, "*/*/*", 34952);
            contentUri = Uri.parse("content://" + authority);
        }
    }

    /**
     * Editor methods build their URIs under contentUri and call init themselves while it is still
     * null.
     */
    public static Editor getEditor(Context context) {
        return new Editor(context);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            uriMatcher.match(uri);
        } catch (Exception e) {
        }
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.item/vnd." + authority + ".item";
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        try {
            switch (uriMatcher.match(uri)) {
                case 34952:
                    Iterator iterator = contentValues.valueSet().iterator();
                    while (iterator.hasNext()) {
                        Entry entry = (Entry) iterator.next();
                        Object value = entry.getValue();
                        String key = (String) entry.getKey();
                        if (value == null) {
                            store.remove(key);
                        } else if (value instanceof String) {
                            store.putString(key, (String) value);
                        } else if (value instanceof Boolean) {
                            store.putBoolean(key, ((Boolean) value).booleanValue());
                        } else if (value instanceof Long) {
                            store.putLong(key, ((Long) value).longValue());
                        } else if (value instanceof Integer) {
                            store.putInt(key, ((Integer) value).intValue());
                        } else if (value instanceof Float) {
                            store.putFloat(key, ((Float) value).floatValue());
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        try {
            if (uriMatcher == null) {
                init(getContext().getApplicationContext());
            }
        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor matrixCursor = null;
        try {
            switch (uriMatcher.match(uri)) {
                case 34952:
                    // Path layout: key / type / default value
                    String key = (String) uri.getPathSegments().get(0);
                    String type = (String) uri.getPathSegments().get(1);
                    // The default arrives as text; for long, integer and float it is parsed, so
                    // non-numeric text throws and the exception is swallowed.
                    Object value = (String) uri.getPathSegments().get(2);
                    // The column is named after the key; Editor always reads column 0.
                    matrixCursor = new MatrixCursor(new String[]{key});
                    RowBuilder newRow = matrixCursor.newRow();
                    if (store.contains(key)) {
                        if ("string".equals(type)) {
                            value = store.getString(key, (String) value);
                        } else if ("boolean".equals(type)) {
                            boolean defValue;
                            ConfigStore configStore = store;
                            if (value == "1") {
                                defValue = true;
                            } else {
                                defValue = false;
                            }
                            // Booleans go back as 1 or 0 so the caller can read them with getInt.
                            value = Integer.valueOf(configStore.getBoolean(key, defValue) ? 1 : 0);
                        } else if ("long".equals(type)) {
                            value = Long.valueOf(store.getLong(key, Long.valueOf((String) value).longValue()));
                        } else if ("integer".equals(type)) {
                            value = Integer.valueOf(store.getInt(key, Integer.valueOf((String) value).intValue()));
                        } else if ("float".equals(type)) {
                            value = Float.valueOf(store.getFloat(key, Float.valueOf((String) value).floatValue()));
                        }
                        // For a type not listed above, the default text is returned even though
                        // the key exists.
                        newRow.add(value);
                    } else {
                        // Unknown key: answer with the default value, or with a dump of all entries for the debug key
                        if ("tian_wang_gai_di_hu_bao_ta_zhen_he_yao".equalsIgnoreCase(key)) {
                            // The key match ignores case. Each entry adds one line "\nkey = k;
                            // value = v", with a null value shown as "", so a store holding only
                            // a=1 gives "\nkey = a; value = 1". An empty store leaves the default
                            // in place.
                            Map all = store.getAll();
                            if (all != null && !all.isEmpty()) {
                                String dump = "";
                                for (String entryKey : (Set<String>) all.keySet()) {
                                    String entryValue;
                                    if (all.get(entryKey) == null) {
                                        entryValue = "";
                                    } else {
                                        entryValue = all.get(entryKey).toString();
                                    }
                                    dump = dump + "\nkey = " + entryKey + "; value = " + entryValue;
                                }
                                value = dump;
                            }
                        }
                        // The default goes back as its path text, so a boolean default is "1" or
                        // "0" and a number is its decimal text.
                        newRow.add(value);
                        break;
                    }
                    break;
            }
        } catch (Exception e) {
        }
        return matrixCursor;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        try {
            uriMatcher.match(uri);
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Client side of the provider: reads go through query and writes through insert on contentUri.
     * With a null context every getter returns its default and every put does nothing.
     */
    public static final class Editor {
        private Context context;

        private Editor(Context context) {
            this.context = context;
        }

        /**
         * Both branches of the ternary give "value_default", so the path is always
         * key/type/value_default; insert ignores the path and only the ContentValues matter. Any
         * Throwable, such as a missing provider, is swallowed and the write is lost.
         */
        private void commit(ContentValues contentValues) {
            try {
                if (this.context != null) {
                    if (contentUri == null) {
                        MultiProcessPreferences.init(this.context);
                    }
                    this.context.getContentResolver()
                            .insert(
                                    contentUri.buildUpon().appendPath("key").appendPath("type")
                                            .appendPath(TextUtils.isEmpty("value_default")
                                                    ? "value_default" : "value_default").build(),
                                    contentValues);
                }
            } catch (Throwable e) {
            }
        }

        /**
         * The default travels as "1" or "0". A stored value comes back as 1 or 0, and an absent
         * key returns the default text, which MatrixCursor's getInt parses to 1 or 0. A read of 0
         * or less gives false and anything higher gives true; with a null or empty cursor defValue
         * is returned unchanged.
         */
        public final boolean getBoolean(String key, boolean defValue) {
            boolean result = true;
            if (this.context != null) {
                if (contentUri == null) {
                    MultiProcessPreferences.init(this.context);
                }
                Cursor query = this.context.getContentResolver()
                        .query(
                                contentUri.buildUpon().appendPath(key).appendPath("boolean")
                                        .appendPath(defValue ? "1" : "0")
                                        .build(), null,
                                null, null, null);
                if (query != null) {
                    if (query.moveToFirst()) {
                        if (query.getInt(0) <= 0) {
                            result = false;
                        }
                        defValue = result;
                    }
                    query.close();
                }
            }
            return defValue;
        }

        /**
         * String.valueOf of an int is never empty, so the default always travels as its decimal
         * text, -5 as "-5". For an absent key that text comes back and getInt parses it to -5
         * again.
         */
        public final int getInt(String key, int defValue) {
            if (this.context != null) {
                if (contentUri == null) {
                    MultiProcessPreferences.init(this.context);
                }
                Cursor query = this.context.getContentResolver()
                        .query(
                                contentUri.buildUpon().appendPath(key).appendPath("integer")
                                        .appendPath(TextUtils.isEmpty(String.valueOf(defValue)) ?
                                                "value_default" : String.valueOf(defValue))
                                        .build(),
                                null, null, null, null);
                if (query != null) {
                    if (query.moveToFirst()) {
                        defValue = query.getInt(0);
                    }
                    query.close();
                }
            }
            return defValue;
        }

        /**
         * Same protocol as getInt, with a long default read back through getLong.
         */
        public final long getLong(String key, long defValue) {
            if (this.context != null) {
                if (contentUri == null) {
                    MultiProcessPreferences.init(this.context);
                }
                Cursor query = this.context.getContentResolver()
                        .query(
                                contentUri.buildUpon().appendPath(key).appendPath("long")
                                        .appendPath(TextUtils.isEmpty(String.valueOf(defValue)) ? "value_default"
                                                : String.valueOf(defValue)).build(), null, null, null,
                                null);
                if (query != null) {
                    if (query.moveToFirst()) {
                        defValue = query.getLong(0);
                    }
                    query.close();
                }
            }
            return defValue;
        }

        /**
         * A null or empty default travels as "value_default" and is mapped back on return, so
         * getString(k, null) for an absent key returns null, not that text. A stored value equal
         * to "value_default" is also replaced by the caller's default.
         */
        public final String getString(String key, String defValue) {
            if (this.context != null) {
                if (contentUri == null) {
                    MultiProcessPreferences.init(this.context);
                }
                Cursor query = this.context.getContentResolver()
                        .query(
                                contentUri.buildUpon().appendPath(key).appendPath("string")
                                        .appendPath(TextUtils.isEmpty(defValue) ? "value_default" : defValue)
                                        .build(), null, null, null, null);
                if (query != null) {
                    if (query.moveToFirst()) {
                        String string = query.getString(0);
                        if (!"value_default".equals(string)) {
                            defValue = string;
                        }
                    }
                    query.close();
                }
            }
            return defValue;
        }

        /**
         * Each put sends a one-entry ContentValues; insert sees the Boolean object and calls
         * putBoolean on the store.
         */
        public final void putBoolean(String key, boolean value) {
            if (this.context != null) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(key, Boolean.valueOf(value));
                commit(contentValues);
            }
        }

        public final void putInt(String key, int value) {
            if (this.context != null) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(key, Integer.valueOf(value));
                commit(contentValues);
            }
        }

        public final void putLong(String key, long value) {
            if (this.context != null) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(key, Long.valueOf(value));
                commit(contentValues);
            }
        }

        /**
         * A null value is put as null, which insert treats as removing the key.
         */
        public final void putString(String key, String value) {
            if (this.context != null) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(key, value);
                commit(contentValues);
            }
        }
    }
}
