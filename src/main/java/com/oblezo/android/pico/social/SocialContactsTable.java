/*
 * Describes the social contacts table to DBBaseTable and reads rows from it. setColumnList appends
 * seven columns to the base list, and the set* overrides give one name as table name, content
 * type, tag and URI path. Each lookup builds a one-column where clause and lets query fill a fresh
 * SocialContactDB. One shared instance is reached through getInstance. Single-contact lookups
 * return null for a null key or when query reports no match, and the name, number and photo
 * getters pass that null on.
 */
package com.oblezo.android.pico.social;

import android.net.Uri;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's social contacts (SocialContactDB), looked up by chat jid (its user part is the
 * contact's chat user name), social id or phone number.
 */
public class SocialContactsTable extends DBBaseTable {

    public static final String SOCIAL_ID = "SOCIAL_ID";
    public static final String NAME = "NAME";
    public static final String PHONE_NUMBER = "PHONE_NUMBER";
    public static final String XMPP_USERNAME = "XMPP_USERNAME";
    public static final String SIP_USERNAME = "SIP_USERNAME";
    public static final String PHOTO = "PHOTO";
    public static final String PHOTO_TYPE = "PHOTO_TYPE";

    private static SocialContactsTable instance;

    /**
     * Synchronized so two threads calling it at once cannot each create an instance.
     */
    public static synchronized SocialContactsTable getInstance() {
        if (instance == null) {
            instance = new SocialContactsTable();
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to get the table.
     */
    private SocialContactsTable() {
    }

    @Override
    public List<DBColumn> setColumnList() {
        // Starts from the base class's list, so these columns come after whatever columns it
        // defines.
        List<DBColumn> columns = super.setColumnList();
        columns.add(new DBColumn(SOCIAL_ID, null, String.class));
        columns.add(new DBColumn(NAME, null, String.class));
        columns.add(new DBColumn(PHONE_NUMBER, null, String.class));
        columns.add(new DBColumn(XMPP_USERNAME, null, String.class));
        columns.add(new DBColumn(SIP_USERNAME, null, String.class));
        columns.add(new DBColumn(PHOTO, null, byte[].class));
        columns.add(new DBColumn(PHOTO_TYPE, null, String.class));
        return columns;
    }

    @Override
    public String setTableName() {
        return "SocialContactsTable";
    }

    @Override
    public String setContentType() {
        return "SocialContactsTable";
    }

    @Override
    public Uri setContentUri() {
        return getUri("SocialContactsTable");
    }

    @Override
    public String setTag() {
        return "SocialContactsTable";
    }

    private SocialContactDB getContact(String column, String value) {
        // A null key yields no contact, without querying.
        if (value == null) {
            return null;
        }
        SocialContactDB contact = new SocialContactDB();
        // query fills contact in place and reports whether a row matched; on false that object is
        // dropped and null returned.
        return query(contact, getWhereString(new StringBuilder(), false, column, true, value)) ? contact : null;
    }

    public SocialContactDB getContactByJid(String jid) {
        // Only the part before the first '@' is matched: "bob@server" is looked up as "bob", and a
        // jid with no '@' is used whole.
        return getContact(XMPP_USERNAME, jid == null ? null : jid.split("@")[0]);
    }

    public SocialContactDB getContactBysocialId(String socialId) {
        return getContact(SOCIAL_ID, socialId);
    }

    public String getNameByJid(String jid) {
        SocialContactDB contact = getContactByJid(jid);
        return contact == null ? null : contact.getName();
    }

    public String getNameByPhoneNumber(String phoneNumber) {
        SocialContactDB contact = getContact(PHONE_NUMBER, phoneNumber);
        return contact == null ? null : contact.getName();
    }

    public String getPhoneNumberByJid(String jid) {
        SocialContactDB contact = getContactByJid(jid);
        return contact == null ? null : contact.phoneNumber;
    }

    public byte[] getPhotoByJid(String jid) {
        SocialContactDB contact = getContactByJid(jid);
        return contact == null ? null : contact.photo;
    }

    /** Every social contact. */
    public List<SocialContactDB> getContacts() {
        List<SocialContactDB> contacts = new ArrayList<SocialContactDB>();
        query(new SocialContactDB(), contacts, new StringBuilder());
        return contacts;
    }
}
