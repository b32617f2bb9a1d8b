package com.oblezo.android.pico.social;

import android.content.ContentValues;

import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;

import java.util.List;

/**
 * A contact from the user's social networks as the app keeps it in SocialContactsTable: its
 * social id, name, phone number, chat and SIP user names, and photo; the photo type tells whether
 * the photo is the social one or that of the phone contact with the same number ("NATIVE").
 */
public class SocialContactDB extends DBObject {

    public String socialId;
    public String name;
    public String phoneNumber;
    public String xmppUsername;
    public String sipUsername;
    public byte[] photo;
    public String photoType;

    public String getName() {
        return name;
    }

    @Override
    public ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put(SocialContactsTable.SOCIAL_ID, socialId);
        values.put(SocialContactsTable.NAME, name);
        values.put(SocialContactsTable.PHONE_NUMBER, phoneNumber);
        values.put(SocialContactsTable.XMPP_USERNAME, xmppUsername);
        values.put(SocialContactsTable.SIP_USERNAME, sipUsername);
        values.put(SocialContactsTable.PHOTO, photo);
        values.put(SocialContactsTable.PHOTO_TYPE, photoType);
        return values;
    }

    @Override
    public void setValues(List<DBColumn> columns) {
        for (DBColumn column : columns) {
            String columnName = column.columnName;
            Object value = column.columnValue;
            if (columnName.equals("_id")) {
                _id = (Integer) value;
            } else if (columnName.equals(SocialContactsTable.SOCIAL_ID)) {
                socialId = (String) value;
            } else if (columnName.equals(SocialContactsTable.NAME)) {
                name = (String) value;
            } else if (columnName.equals(SocialContactsTable.PHONE_NUMBER)) {
                phoneNumber = (String) value;
            } else if (columnName.equals(SocialContactsTable.XMPP_USERNAME)) {
                xmppUsername = (String) value;
            } else if (columnName.equals(SocialContactsTable.SIP_USERNAME)) {
                sipUsername = (String) value;
            } else if (columnName.equals(SocialContactsTable.PHOTO)) {
                photo = (byte[]) value;
            } else if (columnName.equals(SocialContactsTable.PHOTO_TYPE)) {
                photoType = (String) value;
            }
        }
    }

    @Override
    public DBObject createNewObject() {
        return new SocialContactDB();
    }
}
