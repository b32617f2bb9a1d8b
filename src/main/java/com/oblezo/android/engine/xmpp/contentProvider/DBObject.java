package com.oblezo.android.engine.xmpp.contentProvider;

import android.content.ContentValues;

import java.util.List;

/**
 * All the objects that need to be insert to the DB need to
 * extend this class so it will have the basic DB fields that needed
 * every DB raw
 */
public abstract class DBObject {


    /**
     * Set by DBBasicTable after an insert, or -1 when the returned row id could not be parsed.
     */
    public long _id;


    public abstract ContentValues getValues();

    /**
     * Get the values from the cursor or any other data structure
     * and put them in the instance variables of the class.
     *
     * @param rowColumns
     */
    public abstract void setValues(List<DBColumn> rowColumns);

    /**
     * New class inherit from this one so "this" will be this new object
     */
    public abstract DBObject createNewObject();


    /**
     * Convert 0 to false and the rest is true.
     *
     * @param boolVal
     */
    public boolean intToBoolean(int boolVal) {
        // Any nonzero value, such as -1 or 2, gives true.
        return (boolVal != 0);
    }

    /**
     * value must be the boxed type matching the column. For example, an Integer for a long column
     * fails the cast with ClassCastException, not UnsupportedDBClassException. A null column type
     * and an unlisted type are reported with different messages.
     */
    public void put(ContentValues cv, DBColumn col, Object value) throws UnsupportedDBClassException {
        if (col.columnType == int.class) {
            cv.put(col.columnName, (Integer) value);
        } else if (col.columnType == long.class) {
            cv.put(col.columnName, (Long) value);
        } else if (col.columnType == String.class) {
            cv.put(col.columnName, (String) value);
        } else if (col.columnType == byte[].class) {
            cv.put(col.columnName, (byte[]) value);

        } else if (col.columnType == double.class) {
            cv.put(col.columnName, (Double) value);

        } else if (col.columnType == short.class) {
            cv.put(col.columnName, (Short) value);

        } else if (col.columnType == float.class) {
            cv.put(col.columnName, (Float) value);

        } else if (col.columnType == null) {
            throw new UnsupportedDBClassException("The class type is not set");
        } else {
            throw new UnsupportedDBClassException("This class type is not supported: " + col.columnType.getName());
        }
    }

    /**
     * Thrown when a column's class type is not set or is not one of the types
     * that can be put into the DB.
     */
    @SuppressWarnings("serial")
    public class UnsupportedDBClassException extends Exception {
        public UnsupportedDBClassException(String string) {
            super(string);
        }

        public UnsupportedDBClassException(String string, Throwable throwable) {
            super(string, throwable);
        }
    }
}
