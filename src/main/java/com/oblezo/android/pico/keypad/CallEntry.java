/*
 * Models one call-log row: a CallEntry is filled either by a constructor from call data or by
 * setValues from a database row, and getValues turns it back into columns for CallsTable. The
 * display name is resolved lazily in getContactName, first from the address book and then from the
 * XMPP identifier, and the result is cached in the field. Because getValues calls getContactName,
 * saving a row also settles its name. The new-call flag is stored only for missed calls that have
 * not been seen.
 */
package com.oblezo.android.pico.keypad;

import android.content.ContentValues;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;

import java.util.List;

public class CallEntry extends DBObject {

	public String phoneNumber;
	private String contactName;
	public long startTime;
    public long endTime;
    public CallType callType;
    private boolean notNew;  //true - call have been seen, false - new call

    public String callId;
    public String callReplaceId;

	/**
	 * ALL matches every type when filtering and has no native call-log counterpart.
	 */
	public enum CallType {
		ALL, INCOMING, OUTGOING, MISSED;
		
		/**
		 * Maps the integer type code to an enum value: 1 gives INCOMING, 2 OUTGOING, 3 MISSED, and
		 * any other value, such as 0, -1 or 4, gives ALL.
		 */
		public static CallType getCallType(int index) {
			switch (index) {
			case 1:
				return CallType.INCOMING;
			case 2:
				return CallType.OUTGOING;
			case 3:
				return CallType.MISSED;
			default:
				return ALL;
				}
			
		}
	}

	public CallEntry(String phoneNumber, long startTime, long endTime, int callType, String displayName, String callId, String callReplaceId) {
		this.phoneNumber = phoneNumber;
		this.contactName = displayName;
		this.startTime = startTime;
		this.endTime = endTime;
		this.callType = CallType.getCallType(callType);
        this.callId = callId;
        this.callReplaceId = callReplaceId;
	}

    /**
     * The name comes from an address-book lookup on the number, and the third argument is stored
     * in endTime.
     */
    public CallEntry(String number, long startDate, long duration, int type, String callId, String callReplaceId) {
        this.phoneNumber = number;
        this.contactName = AddressBookUtils.getNameByPhoneNumber(number);
        this.startTime = startDate;
        this.endTime = duration;
        this.callType = CallType.getCallType(type);
        this.callId = callId;
        this.callReplaceId = callReplaceId;
    }

    /**
     * Unlike the other constructors, this one looks the name up with the extra true argument and
     * records whether the call was already seen.
     */
    public CallEntry(String phoneNumber, long startTime, long endTime, int callType, boolean notNew, String callId, String callReplaceId) {
        this.phoneNumber = phoneNumber;
        this.contactName = AddressBookUtils.getNameByPhoneNumber(phoneNumber, true);
        this.startTime = startTime;
        this.endTime = endTime;
        this.callType = CallType.getCallType(callType);
        this.notNew = notNew;
        this.callId = callId;
        this.callReplaceId = callReplaceId;
    }

    public CallEntry() {
		
	}

	public String getContactName() {
        // A stored name that is empty or equal to the number counts as unresolved, so it is looked
        // up again on every call until a real name is found.
        if (contactName == null || contactName.equals("") || contactName.equals(phoneNumber)) {
            SyncContact contact = AddressBookUtils.getContactsByPhoneNumber(phoneNumber);
            if (contact != null) {
                contactName = contact.displayName;
            } else {
                // With no address-book match, the name is taken from the number treated as an XMPP
                // identifier, and both spellings of "anonymous" are replaced by the localized
                // anonymous label.
                contactName = XMPPAdapter.getInstance().getNameFromJid(phoneNumber);
                if (contactName.equals("anonymous") || contactName.equals("Anonymous")) {
                    contactName = AndroidAdapter.getContext().getString(R.string.contact__name_anonymous);
                }

            }
        }
		// The cached name is passed through getNameFromJid again, so a name that still looks like
		// an identifier is shortened before it is returned.
		return XMPPAdapter.getInstance().getNameFromJid(contactName);
	}

	@Override
	public DBObject createNewObject() {
		return new CallEntry();
	}
	@Override
	public void setValues(List<DBColumn> columnList) {
		for (DBColumn column : columnList) {
			if (column.columnName.equals(CallsTable.PHONE_NUMBER)){
				phoneNumber = (String) column.columnValue;
				// Lowercase "anonymous" read from the database is turned back into the capitalized
				// form.
				if(phoneNumber.equals("anonymous"))
					phoneNumber= "Anonymous";
			}
			else if (column.columnName.equals(CallsTable.CONTACT_NAME)){
				contactName = (String) column.columnValue;
			}
			else if (column.columnName.equals(CallsTable.START_TIME)){
				startTime = (Long) column.columnValue;
			}
			else if (column.columnName.equals(CallsTable.END_TIME)){
				endTime = (Long) column.columnValue;
			}
			else if (column.columnName.equals(CallsTable.CALL_TYPE)){
				// Call types are stored in lowercase by getValues, so they are uppercased to match
				// the enum names; for example "missed" becomes MISSED.
				callType = CallType.valueOf(((String) column.columnValue).toUpperCase());
			} 
			else if (column.columnName.equals("_id")){
				_id = (Integer) column.columnValue;
			}
            else if (column.columnName.equals(CallsTable.CALL_ID)) {
                callId = (String) column.columnValue;
            }

            else if (column.columnName.equals(CallsTable.CALL_REPLACE_ID)) {
                callReplaceId = (String) column.columnValue;
            }
		}
	}

	@Override
	public ContentValues getValues() {
		ContentValues Values = new ContentValues();
		// The number is lowercased before storage, and its E.164 form further down is parsed from
		// the same lowercased text.
		Values.put(CallsTable.PHONE_NUMBER, phoneNumber.toLowerCase());
		Values.put(CallsTable.CONTACT_NAME, DBBaseTable.turnStrToEmpty(getContactName()));
		Values.put(CallsTable.START_TIME, startTime);
		Values.put(CallsTable.END_TIME, endTime);
		Values.put(CallsTable.CALL_TYPE, callType.toString().toLowerCase());
        // IS_NEW is true only for a missed call that has not been seen; a seen missed call or any
        // incoming or outgoing call is stored as false.
        Values.put(CallsTable.IS_NEW, !notNew && callType == CallType.MISSED);
        Values.put(CallsTable.CALL_ID, callId);
        Values.put(CallsTable.CALL_REPLACE_ID, callReplaceId);
        Values.put(CallsTable.PHONE_NUMBER_E164,AddressBookUtils.ParseNumberToE164(phoneNumber.toLowerCase()));

		return Values;
	}

	public long getCount() {
		return CallsTable.getInstance().getCountByPhoneNumber(phoneNumber);
	}
		
	public long getCount(String callType) {
		return CallsTable.getInstance().getCountByPhoneNumber(phoneNumber, callType);
	}
	
	
	public void setContactName(String name){
		this.contactName=name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}
}
