package com.oblezo.android.engine.xmpp.contentProvider;

import android.net.Uri;

import com.oblezo.android.pico.DBProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tables of the app's database, by name. Every DBBaseTable registers here when it is made;
 * DBProvider creates a table from its createSQL() the first time its Uri is used.
 */
public class DBTables {

    private static DBTables instance;

    private final Map<String, DBBasicTable> tables = new LinkedHashMap<String, DBBasicTable>();

    public static synchronized DBTables getInstance() {
        if (instance == null) {
            instance = new DBTables();
        }
        return instance;
    }

    private DBTables() {
    }

    public synchronized void register(DBBasicTable table) {
        tables.put(table.tableName, table);
    }

    public synchronized DBBasicTable getTable(String tableName) {
        return tables.get(tableName);
    }

    /**
     * A new list of the columns of the table behind contentUri (segment 0 of the path), to be
     * filled with the values of one row.
     */
    public List<DBColumn> getColumns(Uri contentUri) {
        List<DBColumn> columns = new ArrayList<DBColumn>();
        DBBasicTable table = getTable(contentUri.getPathSegments().get(0));
        if (table != null) {
            for (DBColumn column : table.columnList) {
                columns.add(new DBColumn(column.columnName, null, column.columnType));
            }
        }
        return columns;
    }

    /**
     * Deletes the rows of every table of the database (another user logged in).
     */
    public void clear() {
        if (DBProvider.instance != null) {
            DBProvider.instance.clearAll();
        }
    }
}
