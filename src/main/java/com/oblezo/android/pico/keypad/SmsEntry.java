/*
 * Models one SMS row for SmsTable: the constructor builds it from message data and resolves the
 * contact name from the address book, setValues fills it from database columns, and getValues
 * writes it back. Read state is stored inverted as IS_NEW, and booleans are converted to and from
 * the integer column values.
 */
package com.oblezo.android.pico.keypad;

import android.content.ContentValues;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.pico.addressbook.AddressBookUtils;

import java.util.List;

public class SmsEntry extends DBObject {
	
	public String phoneNumber;

	private String contactName;
	public boolean outgoing;
    private boolean read;
	public String message;
	public long createTime;
    public SmsTable.SmsStatus status;

	public SmsEntry(String phoneNumber, long createTime, boolean outgoing, boolean read,
			String message) {
        this.phoneNumber = phoneNumber;
        contactName = AddressBookUtils.getNameByPhoneNumber(phoneNumber);

        this.outgoing = outgoing;
		this.read = read;
		this.message = message;
		this.createTime = createTime;
	}
	
	public SmsEntry() {
		
	}
	
	@Override
	public DBObject createNewObject() {
		return new SmsEntry();
	}

	/**
	 * Falls back to the phone number when no name is stored.
	 */
	public String getContactName () {
		if (contactName != null && !contactName.equals(""))
			return contactName;
		else
            return phoneNumber;
	}
	
	@Override
	public void setValues(List<DBColumn> columnList) {
		for (DBColumn column : columnList) {
			if (column.columnName.equals("PHONE_NUMBER")) {
				phoneNumber = (String) column.columnValue;
				if (phoneNumber.equals("anonymous"))
					phoneNumber = "Anonymous";
				}
			else if (column.columnName.equals("CONTACT_NAME")) {
				contactName = (String) column.columnValue;
			}
			else if (column.columnName.equals("MESSAGE")) {
				message = (String) column.columnValue;
			}
			else if (column.columnName.equals("START_TIME")) {
				createTime = (Long) column.columnValue;
			}
			else if (column.columnName.equals("OUTCOMING")) {
				// The integer column is converted back to a boolean, so a stored 1 means an
				// outgoing message.
				outgoing = intToBoolean((Integer) column.columnValue);
			}
			else if (column.columnName.equals("IS_NEW")) {
				// IS_NEW is the inverse of read, so a stored 1 means the message has not been
				// read.
				read = !intToBoolean((Integer) column.columnValue);
			}
            else if (column.columnName.equals("STATUS"))
                status = SmsTable.SmsStatus.valueOf((String) column.columnValue);
			else if (column.columnName.equals("_id"))
				_id = (Integer) column.columnValue;
		}
	}
	
	@Override
	public ContentValues getValues() {
		ContentValues Values = new ContentValues();
		Values.put("PHONE_NUMBER", phoneNumber);
		Values.put("CONTACT_NAME", DBBaseTable.turnStrToEmpty(contactName));
		Values.put("MESSAGE", message);
		Values.put("START_TIME", createTime);
		Values.put("OUTCOMING", outgoing);
		Values.put("IS_NEW", !read);
        // STATUS is written as the sending value on every save, whatever the status field holds.
        Values.put("STATUS", SmsTable.SmsStatus.sending.toString());
		return Values;
	}

}
