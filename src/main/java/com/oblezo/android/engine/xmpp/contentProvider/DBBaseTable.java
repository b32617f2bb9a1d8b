package com.oblezo.android.engine.xmpp.contentProvider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import com.oblezo.android.pico.DBProvider;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's tables in DBProvider's database: the _id column, the table's Uri, and where
 * clauses built in a StringBuilder. A value given to getWhereString is not written into the SQL:
 * the clause holds a "?" and, after it, the value in a comment that DBProvider binds as the
 * parameter (see DBProvider.selectionArgs).
 */
public abstract class DBBaseTable extends DBBasicTable {

    public DBBaseTable() {
        super();
        DBTables.getInstance().register(this);
    }

    /**
     * The _id column; subclasses add theirs to the returned list.
     */
    @Override
    public List<DBColumn> setColumnList() {
        List<DBColumn> columns = new ArrayList<DBColumn>();
        columns.add(new DBColumn("_id", null, int.class));
        return columns;
    }

    public Uri getUri(String table) {
        return Uri.parse("content://" + DBProvider.AUTHORITY + "/" + table);
    }

    public static String turnStrToEmpty(String str) {
        return str == null ? "" : str;
    }

    /**
     * Appends "[AND ]column = value" (or "!=" when equals is false) to where. Text compares
     * without regard to case: call types are written in lower case and asked for in upper case.
     */
    public StringBuilder getWhereString(StringBuilder where, boolean and, String column, boolean equals, String value) {
        if (and) {
            where.append(" AND ");
        }
        where.append(column);
        if (value == null) {
            where.append(equals ? " IS NULL" : " IS NOT NULL");
            return where;
        }
        where.append(equals ? " = ?" : " != ?").append(" COLLATE NOCASE ");
        return appendArg(where, value);
    }

    /**
     * Appends "[AND ]column holds value" (case as written).
     */
    public StringBuilder getContainsString(StringBuilder where, boolean and, String column, String value) {
        if (and) {
            where.append(" AND ");
        }
        where.append("instr(").append(column).append(", ?) > 0 ");
        return appendArg(where, value);
    }

    /**
     * The value for the "?" just written, for DBProvider to bind.
     */
    private static StringBuilder appendArg(StringBuilder where, String value) {
        return where.append(DBProvider.ARG_START)
                .append(Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE))
                .append(DBProvider.ARG_END);
    }

    public void setGroupBy(StringBuilder where, String column) {
        where.append(" GROUP BY ").append(column);
    }

    public long insert(DBObject dbObject) {
        return insert(dbObject, (String) null);
    }

    /**
     * Updates the rows that answer where (all rows for an empty where); inserts nothing.
     */
    public boolean insert(ContentValues values, StringBuilder where) {
        return insert(values, where.toString(), false);
    }

    public boolean query(DBObject dbObject, StringBuilder where) {
        return query(dbObject, where.toString(), null);
    }

    public boolean query(DBObject dbObject, List result, StringBuilder where) {
        return query(dbObject, result, where, null);
    }

    public boolean query(DBObject dbObject, List result, StringBuilder where, String sortBy) {
        return query(dbObject, result, where.toString(), sortBy);
    }

    /**
     * The caller closes the cursor. projection null gives every column.
     */
    public Cursor queryCursor(StringBuilder where, String sortOrder, String[] projection) {
        return queryCursor(where.toString(), sortOrder, projection);
    }

    public long queryCount(StringBuilder where) {
        return queryCount(where.toString());
    }

    public boolean queryLimit(StringBuilder where, int limit) {
        return queryLimit(where.toString(), limit);
    }

    public boolean deleteDBObject(StringBuilder where) {
        return deleteDBObject(where.toString());
    }
}
