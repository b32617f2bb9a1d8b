package com.oblezo.android.engine.xmpp.contentProvider;

/**
 * One column of a table: its name, its Java type (which gives the SQL type) and, after a query,
 * the value read from the row.
 */
public class DBColumn {

    public String columnName;

    public Object columnValue;

    public Class<?> columnType;

    public DBColumn(String columnName, Object columnValue, Class<?> columnType) {
        this.columnName = columnName;
        this.columnValue = columnValue;
        this.columnType = columnType;
    }
}
