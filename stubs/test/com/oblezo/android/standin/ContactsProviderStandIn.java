/*
 * Keeps all tables in an in-memory SQLite database made in onCreate, so a new provider instance
 * starts empty. Queries on data read view_data, whose subqueries take display name, photo id and
 * phone flag from the raw contact's own data rows. Writes pick the table from the Uri's first
 * segment, and any segment but data or groups writes to raw_contacts.
 */
package com.oblezo.android.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.List;

/**
 * Stand-in for the phone's Contacts provider (Robolectric has none), for tests: raw contacts and
 * their data rows in an in-memory SQLite database, read through a view that adds what the platform
 * joins in (contact_id, account, starred, display_name, photo_id, has_phone_number). Serves the
 * Uris the app uses: raw_contacts, data, groups, contacts (starred), contacts/N/photo and
 * phone_lookup/NUMBER (loose match, as the phone's). One raw contact per contact: contact_id is the raw contact's _id. Register
 * it with Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY).
 */
public class ContactsProviderStandIn extends ContentProvider {

    private static final String NAME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
    private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    private static final String PHOTO = ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE;

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                + " starred INTEGER DEFAULT 0)");
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " mimetype TEXT");
        for (int i = 1; i < 15; i++) {
            data.append(", data").append(i);
        }
        db.execSQL(data.append(", data15 BLOB)").toString());
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT)");
        db.execSQL("CREATE VIEW view_data AS SELECT data.*, r._id AS contact_id, r.account_name, r.account_type, r.starred,"
                + " (SELECT n.data1 FROM data n WHERE n.raw_contact_id = r._id AND n.mimetype = '" + NAME + "') AS display_name,"
                + " (SELECT p._id FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = '" + PHOTO + "') AS photo_id,"
                + " EXISTS (SELECT 1 FROM data t WHERE t.raw_contact_id = r._id AND t.mimetype = '" + PHONE + "') AS has_phone_number"
                + " FROM data JOIN raw_contacts r ON data.raw_contact_id = r._id");
        return true;
    }

    private static String table(Uri uri) {
        String first = uri.getPathSegments().get(0);
        return first.equals("data") || first.equals("groups") ? first : "raw_contacts";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.get(0).equals("phone_lookup")) {
            // numbers match as the phone matches them: loosely (a local number matches its international form)
            MatrixCursor found = new MatrixCursor(new String[]{"_id", "display_name"});
            Cursor phones = db.rawQuery("SELECT DISTINCT contact_id, display_name, data1 FROM view_data WHERE mimetype = ?", new String[]{PHONE});
            while (phones.moveToNext()) {
                if (PhoneNumberUtils.compare(phones.getString(2), path.get(1))) {
                    found.addRow(new Object[]{phones.getLong(0), phones.getString(1)});
                }
            }
            phones.close();
            return found;
        }
        if (path.get(0).equals("contacts") && path.size() == 3 && path.get(2).equals("photo")) {
            return db.rawQuery("SELECT data15 FROM data WHERE raw_contact_id = ? AND mimetype = ?", new String[]{path.get(1), PHOTO});
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        if (path.get(0).equals("data")) {
            builder.setTables("view_data");
        } else if (path.get(0).equals("groups")) {
            builder.setTables("groups");
        } else {
            builder.setTables("(SELECT *, _id AS contact_id FROM raw_contacts)");
        }
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every Uri, unlike the platform's Contacts provider, which reports the
        // MIME type of the Uri's rows.
        return null;
    }
}
