package com.oblezo.android.engine.xmpp.contentProvider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.DBProvider;
import com.oblezo.android.pico.ui.ThreadsSyncer;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the basic layout for all tables in the DB every table
 * need to extend it and set all the needed fields.
 */
public abstract class DBBasicTable {

    public String TAG;

    /**
     * The URI that will be used in the query.
     */
    public Uri contentUri;

    /**
     * Table name, the will be the table name in the database.
     */
    public String tableName;

    public String contentType;

    public List<DBColumn> columnList;

    protected ThreadsSyncer syncer;

    /**
     * The abstract setters run from this constructor, before any subclass field initializers or
     * constructor body. Their overrides must not rely on subclass instance fields, which are still
     * at default values here.
     */
    public DBBasicTable() {
        TAG = setTag();
        contentUri = setContentUri();
        tableName = setTableName();
        contentType = setContentType();
        columnList = setColumnList();
        initSyncer(1);
    }

    /**
     * Return the SQL string that will be used at creation of the table in the DB.
     */
    public String createSQL() {
        // The _id column is always written first. Example: columns _id, body (String) and ts
        // (long) on table msgs give "create table if not exists msgs (_id integer primary key
        // autoincrement ,body text,ts long);".
        StringBuilder builder = new StringBuilder();

        builder.append("create table if not exists ");
        builder.append(tableName).append(" (").append("_id").append(" integer primary key autoincrement ");
        for (DBColumn col : columnList) {
            // _id is already declared above, so a listed _id column is skipped to avoid declaring
            // it twice.
            if ("_id".equals(col.columnName)) {
                continue;
            }
            builder.append(",").append(col.columnName).append(" ").append(getColumnType(col.columnType));
        }
        builder.append(");");
        return builder.toString();
    }

    /**
     * Set all the fields in the table.
     */
    public abstract List<DBColumn> setColumnList();

    /**
     * Set name of table
     */
    public abstract String setTableName();

    /**
     * Set the content type
     */
    public abstract String setContentType();

    /**
     * Set the URI that will be used in the query String.
     */
    public abstract Uri setContentUri();

    /**
     * Return the tag text
     */
    public abstract String setTag();

    public void initSyncer(int number) {
        syncer = new ThreadsSyncer(number);
    }

    /**
     * Return the type of the class for creation the of the table.
     *
     * @param classType
     */
    private static String getColumnType(Object classType) {
        // Matched by identity with class literals, so boxed types such as Integer.class get null.
        // StringBuilder appends that null as the text "null".
        if (classType == int.class) {
            return "integer";
        } else if (classType == long.class) {
            return "long";
        } else if (classType == String.class) {
            return "text";
        } else if (classType == byte[].class) {
            return "blob";
        } else if (classType == double.class) {
            return "double";
        } else if (classType == short.class) {
            return "short";
        } else if (classType == float.class) {
            return "float";
        }
        return null;
    }

    public boolean query(DBObject dbObject, List result, String where,
                         String sortBy) {

        return query(dbObject, result, where, null, sortBy);
    }

    /**
     * Search the table with the where string and return TRUE if there something
     * answer OR FALSE if nothing found.
     * <p/>
     * The dbObject actually is one from any object, the reason is that JAVA can't take class or interface as a input to
     * generic pair. This dbObject should be a null (because it's going to be create for every row found) object from one of the
     * dbObject classes. The values that the dbObject hold at this point are a place holder for the class type AND the
     * column name (instead of value like every other dbObject place).
     *
     * @param dbObject      - place holder for the class/column name of the value inside the DB.
     * @param result        - the list that will hold the result.
     * @param where         - the where string can be null.
     * @param selectionArgs - arguments for the where string, can be null.
     * @param sortBy        - holds the name of the column for sorting and can be null.
     * @return true if returned at least one answer OR false if nothing found.
     */
    public boolean query(DBObject dbObject, List result, String where, String[] selectionArgs,
                         String sortBy) {
        // Every operation takes the syncer first and releases it in finally, so the early returns
        // also release it.
        syncer.lock();
        try {
            /** Make sure contentUri will not be null */
            if (contentUri == null) {
                contentUri = setContentUri();
            }

            List<DBObject> list = new ArrayList<DBObject>();

            // If no sort column was chosen, sort by the id
            if (sortBy == null) {
                sortBy = "_id";
            }

            // Getting the ContentResolver
            ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
            String limitedSortBy = sortBy + " LIMIT '0', 100 ";
            // Sorted by sortBy as given, so the number of rows is not capped.
            Cursor cursor = resolver.query(contentUri, null, where, selectionArgs, sortBy);

            if (cursor == null) {
                return false;
            }
            // An empty result closes the cursor and returns false, leaving result untouched.
            if (!cursor.moveToFirst()) {
                cursor.close();
                return false;
            }

            // Looping all the rows
            do {
                // Creating one new object of this place holder object
                DBObject newObject = dbObject.createNewObject();
                createObjectFromCursor(newObject, cursor);
                list.add(newObject);
            } while (cursor.moveToNext());

            // Close the cursor.
            cursor.close();
            // Rows are added to result only after the whole cursor was read, and after any entries
            // already in result.
            result.addAll(list);

            list.clear();
            return true;
        } finally {
            syncer.release();
        }
    }

    public boolean queryStrings(String returnColumnName, List<String> result, String where, String sortBy) {
        syncer.lock();
        try {
            /** Make sure contentUri will not be null */
            if (contentUri == null) {
                contentUri = setContentUri();
            }

            // Getting the ContentResolver
            ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
            Cursor cursor = resolver.query(contentUri, null, where, null, sortBy);
            if (cursor == null) {
                return false;
            }
            if (!cursor.moveToFirst()) {
                cursor.close();
                return false;
            }

            // Looping all the rows
            do {
                // Getting the string
                int columnInedx = cursor.getColumnIndex(returnColumnName);
                String objectString = cursor.getString(columnInedx);
                // Put the new string in the list
                result.add(objectString);
            } while (cursor.moveToNext());

            // Close the cursor.
            cursor.close();
            return true;
        } finally {
            syncer.release();
        }
    }

    /**
     * The caller owns the returned cursor and must close it. The syncer is held only while the
     * query runs, not while the cursor is read.
     */
    public Cursor queryCursor(String selection, String sortOrder, String[] selectionArgs) {
        syncer.lock();
        try {
            /** Make sure contentUri will not be null */
            if (contentUri == null) {
                contentUri = setContentUri();
            }

            // Getting the ContentResolver
            ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
            return resolver.query(contentUri, selectionArgs, selection, null, sortOrder);
        } finally {
            syncer.release();
        }
    }

    /**
     * Adds an OR group of _id matches to selection, mutating the caller's builder when one is
     * given. Example: orList [3, 7] with null selection gives " ( _id = '3' OR _id = '7' ) ".
     * orList must not be empty, since the closing parenthesis is only added after the last
     * element.
     */
    public Cursor queryPictures(String columnName, List<String> orList, StringBuilder selection) {
        syncer.lock();
        try {
            /** Make sure contentUri will not be null */
            if (contentUri == null) {
                contentUri = setContentUri();
            }

            if (selection == null) {
                selection = new StringBuilder();
                selection.append(" ( ");
            } else {
                selection.append(" AND (");
            }
            ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
            for (int i = 0; i < orList.size(); i++) {
                selection.append("_id").append(" = '").append(orList.get(i)).append("'");
                // If not the end of the list, put 'OR'
                if (i < (orList.size() - 1)) {
                    selection.append(" OR ");
                } else {
                    selection.append(" ) ");
                }
            }

            // Only _id and columnName are returned, ordered by _id. The caller owns the cursor and
            // must close it.
            final Cursor managedQuery = resolver.query(
                    contentUri,
                    new String[]{"_id", columnName},
                    selection.toString(),
                    null,
                    "_id"
            );
            return managedQuery;
        } finally {
            syncer.release();
        }
    }

    /**
     * Search the table with the where string and return TRUE if there something
     * answer OR FALSE if nothing found.
     *
     * @param dbObject
     * @param where
     * @param sortBy
     * @return true if returned at least one answer OR fasle if nothing found.
     */
    public boolean query(DBObject dbObject, String where, String sortBy) {
        // Only the first matching row is read into dbObject; any further rows are ignored.
        syncer.lock();
        try {
            /** Make sure contentUri will not be null */
            if (contentUri == null) {
                contentUri = setContentUri();
            }

            // Getting the ContentResolver
            final ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
            Cursor cursor = resolver.query(contentUri, null, where, null, sortBy);
            if (cursor == null) {
                return false;
            }
            if (!cursor.moveToFirst()) {
                cursor.close();
                return false;
            }

            createObjectFromCursor(dbObject, cursor);

            // Close the cursor.
            cursor.close();
            return true;
        } finally {
            syncer.release();
        }
    }

    /**
     * This method return how many results this query will get.
     *
     * @param where
     */
    public long queryCount(String where) {
        syncer.lock();
        try {
            /** Make sure contentUri will not be null */
            if (contentUri == null) {
                contentUri = setContentUri();
            }

            long count = 0;
            // Getting the ContentResolver
            final ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
            // count(*) yields a single row with the count in column 0. A null or empty cursor
            // returns 0.
            String[] projection = new String[]{"count(*)"}; // needed only for the COUNT
            Cursor cursor = resolver.query(contentUri, projection, where, null, null);
            if (cursor == null) {
                return count;
            }
            if (!cursor.moveToFirst()) {
                cursor.close();
                return count;
            }

            count = cursor.getLong(0);

            // Close the cursor.
            cursor.close();

            return count;
        } finally {
            syncer.release();
        }
    }

    /**
     * This method remove all the records that are above the given limit
     *
     * @param where
     * @param limit
     */
    public boolean queryLimit(String where, int limit) {
        // Keeps the rows with the highest _id among those matching where. Example: ids 1 to 10 and
        // limit 3 sort as 10,9,8,7,... so OFFSET 3 picks 7, and deleting _id < 7 leaves 7 to 10.
        // That is limit + 1 rows.
        syncer.lock();
        try {
            /** Make sure contentUri will not be null */
            if (contentUri == null) {
                contentUri = setContentUri();
            }

            // Getting the ContentResolver
            final ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();

            /** Select 1 row and offset it with the limit, AKA the first record outside the limit */
            Cursor cursor = resolver.query(contentUri, new String[]{"_id"}, where, null, "_id" + " DESC LIMIT 1 OFFSET " + limit);
            // With limit + 1 or fewer matching rows there is no row at that offset. Nothing is
            // deleted and false is returned.
            if (cursor == null) {
                return false;
            }
            if (!cursor.moveToFirst()) {
                cursor.close();
                return false;
            }

            long id = cursor.getLong(0);
            // Close the cursor.
            cursor.close();

            // where must not be null, since equals is called on it; an empty string means no
            // filter. deleteDBObject locks the syncer again while this method still holds it.
            if (where.equals("")) {
                deleteDBObject("_id" + "<" + id);
            } else {
                deleteDBObject(where + " AND " + "_id" + "<" + id);
            }
            return true;
        } finally {
            syncer.release();
        }
    }

    /**
     * Search the table with the where string and return TRUE if there something
     * answer OR FALSE if nothing found.
     *
     * @param where
     * @return true if returned at least one answer OR fasle if nothing found.
     */
    public boolean ifExistQuery(String where) {
        syncer.lock();
        try {
            /** Make sure contentUri will not be null */
            if (contentUri == null) {
                contentUri = setContentUri();
            }

            // Getting the ContentResolver
            final ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
            // Loads every column of the matching rows only to test whether any row exists.
            Cursor cursor = resolver.query(contentUri, null, where, null, null);
            if (cursor == null) {
                return false;
            }
            if (!cursor.moveToFirst()) {
                cursor.close();
                return false;
            }

            // Close the cursor.
            cursor.close();
            return true;
        } finally {
            syncer.release();
        }
    }


    /**
     * Create new object from a cursor, after query()
     *
     * @param dbObject
     * @param cursor
     */
    private void createObjectFromCursor(DBObject dbObject, Cursor cursor) {
        // The column list is looked up by contentUri in DBTables, not taken from columnList. Each
        // DBColumn's columnValue is overwritten before setValues sees it. A column whose type
        // matches none of the branches keeps whatever columnValue it already had.
        List<DBColumn> rowColumns = DBTables.getInstance().getColumns(contentUri);

        for (DBColumn col : rowColumns) {
            if (col.columnType == int.class) {
                // Every listed column must be in the cursor: getColumnIndex returns -1 for a
                // missing name, and reading index -1 throws.
                col.columnValue = cursor.getInt(cursor.getColumnIndex(col.columnName));
            } else if (col.columnType == long.class) {
                col.columnValue = cursor.getLong(cursor.getColumnIndex(col.columnName));
            } else if (col.columnType == String.class) {
                col.columnValue = cursor.getString(cursor.getColumnIndex(col.columnName));
            } else if (col.columnType == byte[].class) {
                col.columnValue = cursor.getBlob(cursor.getColumnIndex(col.columnName));
            } else if (col.columnType == double.class) {
                col.columnValue = cursor.getDouble(cursor.getColumnIndex(col.columnName));
            } else if (col.columnType == short.class) {
                col.columnValue = cursor.getShort(cursor.getColumnIndex(col.columnName));
            } else if (col.columnType == float.class) {
                col.columnValue = cursor.getFloat(cursor.getColumnIndex(col.columnName));
            }
        }
        dbObject.setValues(rowColumns);
    }

    /**
     * Insert new dbObject, if the where clause is not null will perform the DBObject fields in all the
     * rows that answer to the where.
     *
     * @param dbObject
     * @return the id of the inserted row, or -1 if nothing was inserted
     */
    public long insert(DBObject dbObject, String where) {
        syncer.lock();
        long id = -1;
        try {
            /** Make sure contentUri will not be null */
            if (contentUri == null) {
                contentUri = setContentUri();
            }

            // Getting the ContentResolver
            final ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();

            // If there is no where clause, insert a new row
            if (where == null) {
                id = insert(resolver, dbObject);
            } else {
                // Perform update on all the rows that answer the where clause
                int rows = resolver.update(contentUri, dbObject.getValues(), where, null);
                // If no rows were updated, insert the object
                if (rows == 0) {
                    id = insert(resolver, dbObject);
                }
            }
        } catch (Throwable ex) {
            id = -1;
        }
        // The catch takes every Throwable, so this release is always reached.
        syncer.release();
        return id;
    }

    /**
     * Insert the DbObject into the table
     *
     * @param resolver
     * @param dbObject
     */
    private long insert(ContentResolver resolver, DBObject dbObject) {
        // Called from the public insert while the syncer is already locked, so the lock is taken a
        // second time here.
        syncer.lock();
        long id = -1;
        try {
            Uri insertedObject = resolver.insert(contentUri, dbObject.getValues());
            String index = insertedObject.getPathSegments().get(1);
            try {
                id = Long.parseLong(index);

            } catch (Exception ex) {
                Log.e(TAG, "", ex);
            }
            /** update the id of the inserted object */
            dbObject._id = id;
        } catch (Throwable ex) {
            // ignored, -1 is returned
        } finally {
            syncer.release();
        }
        return id;
    }

    /**
     * This method will perform insert to list of dbObjects all in one query, the dbObjects must
     * be at the same type of table as the query.
     *
     * @param list
     */
    @SuppressWarnings("unchecked")
    public void insert(List list) {
        // contentUri is not re-read here, so it must already have been set. Every item must be a
        // DBObject. The values array is built before bulkInsert, so a wrong item means nothing is
        // inserted.
        syncer.lock();
        try {
            final ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();

            final ContentValues[] values = new ContentValues[list.size()];

            int counter = 0;
            for (Object object : list) {
                DBObject dbObject = (DBObject) object;
                values[counter] = dbObject.getValues();
                counter++;
            }

            int count = resolver.bulkInsert(contentUri, values);
            Log.d(TAG, "inserted rows: " + count);
        } catch (Throwable ex) {
            // ignored
        } finally {
            syncer.release();
        }
    }

    /**
     * Insert the ContentValues. If the where clause is not null, the values are used to update all the
     * rows that answer to the where, and if none was updated and putIfEmpty is set, they are inserted.
     *
     * @return true if inserted after no row was updated, false otherwise
     */
    @SuppressWarnings("unchecked")
    public boolean insert(ContentValues cValues, String where, boolean putIfEmpty) {
        // With a null where, the values are always inserted yet false is returned. true comes only
        // from the insert that follows an update matching no row with putIfEmpty set.
        syncer.lock();
        boolean inserted = false;
        try {
            /** Make sure contentUri will not be null */
            if (contentUri == null) {
                contentUri = setContentUri();
            }

            // Getting the ContentResolver
            final ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();

            // If there is no where clause, insert a new row
            if (where == null) {
                Uri insertedObject = resolver.insert(contentUri, cValues);
                String index = insertedObject.getPathSegments().get(1);
                try {
                    long id = Long.parseLong(index);

                } catch (Exception ex) {
                    Log.e(TAG, "", ex);
                }
            } else {
                // Perform update on all the rows that answer the where clause
                int rows = resolver.update(contentUri, cValues, where, null);
                // If no rows were updated, insert the object
                if (rows == 0) {
                    if (putIfEmpty) {
                        resolver.insert(contentUri, cValues);
                        inserted = true;
                    }
                }
            }
        } catch (Throwable ex) {
            // ignored
        } finally {
            syncer.release();
        }
        return inserted;
    }


    /**
     * Delete all rows that answer the where clause.
     *
     * @param where
     * @return true if at least one row was deleted
     */
    public boolean deleteDBObject(String where) {
        syncer.lock();
        try {
            /** Make sure contentUri will not be null */
            if (contentUri == null) {
                contentUri = setContentUri();
            }

            final ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();

            int rowsDies = resolver.delete(contentUri, where, null);
            // true only when at least one row was deleted.
            return (rowsDies > 0);
        } finally {
            syncer.release();
        }
    }

    /**
     * Perform SQL join with an sql query and return the raw cursor with the join result
     *
     * @param selectExpression - contain the expression that you would like to select
     * @param joinTable        - the table you would like to join this table to
     * @param onEpression      - sql expressino of the join ON
     * @param whereClause      - the where expression
     * @param orderBy          - the order of expression
     * @return Raw cursor with the result data
     */
    public Cursor join(String selectExpression, String joinTable, String onEpression, String whereClause, String orderBy) {
        // Runs raw SQL on the database directly, not through the content resolver. Example:
        // ("a.x", "t2", "t1.id = t2.id", null, null) on table t1 gives "SELECT a.x FROM t1 LEFT
        // JOIN t2 ON t1.id = t2.id". The caller must close the cursor.
        syncer.lock();
        try {
            if (selectExpression == null) {
                selectExpression = "*";
            }

            String where = "";
            String order = "";

            if (orderBy != null) {
                order = " ORDER BY " + orderBy;
            }

            if (whereClause != null) {
                where = " WHERE " + whereClause;
            }

            String joinQuery = "SELECT " + selectExpression + " FROM " + tableName + " LEFT JOIN " + joinTable + " ON " + onEpression + where + order;
            return getDB().rawQuery(joinQuery, null);
        } finally {
            syncer.release();
        }
    }

    private SQLiteDatabase getDB() {
        return DBProvider.instance.getDB();
    }

    /**
     * This method will clear a table in the DB.
     */
    public void clearAll() {
        syncer.lock();
        try {
            if (contentUri == null) {
                contentUri = setContentUri();
            }
            //Deletes all records in table to save space
            AndroidAdapter.getContext().getContentResolver().delete(contentUri, null, null);
        } finally {
            syncer.release();
        }
    }

    /**
     * This is a method for dubugging
     */
    public void printDB() {
        // Reads without taking the syncer.
        Cursor cursor = AndroidAdapter.getContext().getContentResolver().query(contentUri, null, null, null, "_id");
        printCursor(cursor);
    }

    /**
     * cursor must not be null. Reading restarts at the first row, and the cursor is closed at the
     * end, so it cannot be used afterwards.
     */
    public static void printCursor(Cursor cursor) {
        Log.d("aaa", "============================================================================================");
        cursor.moveToFirst();
        int rowCount = 0;

        while (!cursor.isAfterLast()) {
            String s = "";
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                try {
                    s += cursor.getColumnName(i) + "= " + cursor.getString(i) + ", ";
                } catch (Throwable ex) {
                    // skip columns that can't be read as a string
                }
            }
            Log.d("aaa", "Row (" + rowCount + ") " + s);
            cursor.moveToNext();
            rowCount++;
        }
        cursor.close();
    }
}
