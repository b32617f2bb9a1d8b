package com.oblezo.android.pico;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Base64;

import com.oblezo.android.engine.xmpp.contentProvider.DBBasicTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBTables;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's own tables (call log, SMS, synced contacts, chat) in one SQLite database. The table is
 * the first path segment of the Uri; an insert answers with ".../table/rowId". The selection may
 * end with " GROUP BY column" and the sort order with "LIMIT n OFFSET m", as the tables send them.
 */
public class DBProvider extends ContentProvider {

    public static final String AUTHORITY = "com.oblezo.android.pico.dbprovider";

    /** A value bound to the "?" before it travels in the selection as a comment: start, base64, end. */
    public static final String ARG_START = "/*arg:";
    public static final String ARG_END = "*/";

    private static final Pattern ARG = Pattern.compile("/\\*arg:([A-Za-z0-9_=-]*)\\*/");

    private static final String DB_NAME = "pico.db";

    public static DBProvider instance;

    private SQLiteOpenHelper helper;

    private final Set<String> created = new HashSet<String>();

    @Override
    public boolean onCreate() {
        instance = this;
        helper = new SQLiteOpenHelper(getContext(), DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // each table is created on its first use
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    public SQLiteDatabase getDB() {
        return helper.getWritableDatabase();
    }

    /**
     * The table of the Uri, created from its DBBasicTable the first time.
     */
    private synchronized String table(Uri uri) {
        String name = uri.getPathSegments().get(0);
        if (!created.contains(name)) {
            DBBasicTable table = DBTables.getInstance().getTable(name);
            if (table == null) {
                throw new IllegalArgumentException("unknown table " + uri);
            }
            getDB().execSQL(table.createSQL());
            created.add(name);
        }
        return name;
    }

    /**
     * The given arguments, or else the values that DBBaseTable.getWhereString put after each "?".
     */
    static String[] selectionArgs(String selection, String[] selectionArgs) {
        if ((selectionArgs != null && selectionArgs.length > 0) || selection == null) {
            return selectionArgs;
        }
        List<String> args = new ArrayList<String>();
        Matcher matcher = ARG.matcher(selection);
        while (matcher.find()) {
            args.add(new String(Base64.decode(matcher.group(1), Base64.URL_SAFE), StandardCharsets.UTF_8));
        }
        return args.isEmpty() ? selectionArgs : args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return getDB().query(table(uri), projection, selection, selectionArgs(selection, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId = getDB().insert(table(uri), null, values);
        return rowId < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(rowId));
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String table = table(uri);
        SQLiteDatabase db = getDB();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                if (db.insert(table, null, value) >= 0) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return getDB().update(table(uri), values, selection, selectionArgs(selection, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return getDB().delete(table(uri), selection, selectionArgs(selection, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        DBBasicTable table = DBTables.getInstance().getTable(uri.getPathSegments().get(0));
        return table == null ? null : table.contentType;
    }

    /**
     * Deletes the rows of every table in the database.
     */
    public void clearAll() {
        SQLiteDatabase db = getDB();
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT IN ('android_metadata', 'sqlite_sequence')", null);
        List<String> names = new ArrayList<String>();
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        for (String name : names) {
            db.delete("\"" + name + "\"", null, null);
        }
    }
}
