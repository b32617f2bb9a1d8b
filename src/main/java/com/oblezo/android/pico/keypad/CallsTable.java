/*
 * Keeps the app's call history in a "CallsTable" content-provider table and can also write entries
 * into the device's native call log. addCall is the main write path: it skips duplicates and
 * push-handled missed calls, inserts the row, caps the history, and then notifies the UI and
 * raises a missed-call notification. The query methods build SQL where clauses with getWhereString
 * and read rows into CallEntry objects. Contact-name updates, new-flag resets and the E.164
 * backfill rewrite existing rows through insert with a where clause.
 */
package com.oblezo.android.pico.keypad;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.PushCallHandler;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

public class CallsTable extends DBBaseTable{
	
	/**
	 * Lazily created by getInstance and shared by every caller.
	 */
	private static CallsTable instance = null;
	public static final String PHONE_NUMBER = "PHONE_NUMBER";
    public static final String PHONE_NUMBER_E164 = "PHONE_NUMBER_E164";
	public static final String CONTACT_NAME = "CONTACT_NAME";
	public static final String START_TIME = "START_TIME";
	public static final String END_TIME = "END_TIME";
	public static final String CALL_TYPE = "CALL_TYPE";
    public static final String IS_NEW = "IS_NEW";
    public static final String CALL_ID = "CALL_ID";
    public static final String CALL_REPLACE_ID = "CALL_REPLACE_ID";
    /**
     * The history cap that addCall passes to queryLimit after each insert.
     */
    private static final int MAX_CALLS_HISTORY = 500;
    /**
     * Set elsewhere to request a one-time recomputation of the E.164 column; syncE164 clears it
     * once the pass is done.
     */
    public static boolean syncE164 = false;



	/**
	 * The instance is created on the first call, and its table name is set at that point.
	 */
	public static CallsTable getInstance() {
		if (instance == null) {
			instance = new CallsTable();
			instance.tableName = "CallsTable";
		}
		return instance;
	}
	
	@Override
	public Uri setContentUri() {
		return getUri("CallsTable");
	}
	
	private CallsTable() {	}

	@Override
	public List<DBColumn> setColumnList() {
		// The base class supplies its own columns first, and the call columns are appended after
		// them.
		List<DBColumn> columnList = super.setColumnList();
		
		DBColumn column = new DBColumn(PHONE_NUMBER, null, String.class);
		columnList.add(column);
		column = new DBColumn(CONTACT_NAME, null, String.class);
		columnList.add(column);
		column = new DBColumn(START_TIME, null, Long.TYPE);
		columnList.add(column);
		column = new DBColumn(END_TIME, null, Long.TYPE);
		columnList.add(column);
		column = new DBColumn(CALL_TYPE, null, String.class);
		columnList.add(column);
        column = new DBColumn(IS_NEW, null, Integer.TYPE);
        columnList.add(column);
        column = new DBColumn(CALL_ID, null, String.class);
        columnList.add(column);
        column = new DBColumn(CALL_REPLACE_ID, null, String.class);
        columnList.add(column);
        column = new DBColumn(PHONE_NUMBER_E164, null, String.class);
        columnList.add(column);

		return columnList;
	}

	@Override
	public String setTableName() {
		return "CallsTable";
	}

	@Override
	public String setContentType() {
		return "CallsTable";
	}

	@Override
	public String setTag() {
		return "CallsTable";
	}

	public void addCall(CallEntry callEntry) {
		Log.d(TAG, "adding call: " + callEntry.callId);
		// A call is dropped when its call id or replace id is already stored, so repeated delivery
		// of the same event adds only one row.
		if (isCallIdExist(callEntry.callId, callEntry.callReplaceId)){
			Log.d(TAG, "CallI Exist");
			return;
		}

        // A missed call whose replace id is known to PushCallHandler is not recorded.
        if ((callEntry.callType == CallEntry.CallType.MISSED) &&
            (PushCallHandler.isContain(callEntry.callReplaceId) == true)) {
            Log.d(TAG, "Ignoring push missed call");
            return;
        }
		insert(callEntry);
        StringBuilder where = new StringBuilder();
		// After each insert the table is trimmed to the MAX_CALLS_HISTORY limit, using an empty
		// where clause.
		queryLimit(where, MAX_CALLS_HISTORY);
        // UI listeners are told about the change only after the insert and the trim are done.
        CallBackHandler.callLogChange();

        if (callEntry.callType == CallEntry.CallType.MISSED)
            NotificationUtils.getInstance().addNotificationMissedCall(callEntry.getContactName(), callEntry.getPhoneNumber());
	}

	private StringBuilder getIdString(String phoneNumber) {
		StringBuilder where = new StringBuilder();
		where = getWhereString(where, false, CallsTable.PHONE_NUMBER, true, phoneNumber);
		return where;
	}

	public List<CallEntry> getCalls(int typeIndex) {
		List<CallEntry> calls = new ArrayList<CallEntry>();
		// Sorted by END_TIME with the newest first, and grouped by PHONE_NUMBER so that each
		// number gives one row.
		String sort = END_TIME + " DESC ";
		StringBuilder where = new StringBuilder();
		CallEntry.CallType callType = CallEntry.CallType.getCallType(typeIndex);
		
		// A specific type filters with an equality on CALL_TYPE, while ALL builds the clause with
		// the fourth argument false against the value ALL.
		if (callType != CallEntry.CallType.ALL) {
			getWhereString(where, false, CALL_TYPE, true, callType.toString());
		} else
			getWhereString(where, false, CALL_TYPE, false, CallEntry.CallType.ALL.toString());
		setGroupBy(where, PHONE_NUMBER);	
		query(new CallEntry(), calls, where, sort);
		return calls;
	}

	public List<CallEntry> getCallsByPhoneNumber(String phoneNumber) {
		List<CallEntry> calls = new ArrayList<CallEntry>();
		StringBuilder where = new StringBuilder();
		getWhereString(where, false, CallsTable.PHONE_NUMBER, true, phoneNumber);
		String sort = END_TIME + " DESC ";
		query(new CallEntry(), calls, where, sort);
		return calls;
	}

	/**
	 * Check if the call-id is already exist in the calls list
	 *
     */
	public boolean isCallIdExist(String id, String replaceId) {
        // Runs only when at least one id is non-empty. Only non-empty ids are matched, and a
        // match on either column counts.
        if ((id != null && id.isEmpty() == false) || (replaceId != null && replaceId.isEmpty() == false))
        {
            StringBuilder where = new StringBuilder();
            // single quotes are doubled so the ids stay inside their SQL literals
            if (id != null && id.isEmpty() == false)
                where.append(CallsTable.CALL_ID + "=" + "'" + id.replace("'", "''") + "'");
            if (replaceId != null && replaceId.isEmpty() == false)
                where.append((where.length() > 0 ? " OR " : "")
                        + CallsTable.CALL_REPLACE_ID + "=" + "'" + replaceId.replace("'", "''") + "'");

            CallEntry entry = new CallEntry();
            query(entry, where);
            // The entry starts with a null number, so a non-null number after the query means a
            // matching row was loaded into it.
            return entry.getPhoneNumber() != null;
        }
		return false;
	}

	public void editContactName(String newName, String phoneNumberN) {
		StringBuilder where = new StringBuilder();
		// Rows are matched by the E.164 form of the number, so stored rows whose numbers normalize
		// to the same value are all renamed.
		getWhereString(where, false, CallsTable.PHONE_NUMBER_E164, true, AddressBookUtils.ParseNumberToE164(phoneNumberN));

		ContentValues contactValues = new ContentValues();
		contactValues.put(CallsTable.CONTACT_NAME, newName);
		insert(contactValues, where);
        CallBackHandler.callLogChange();
	}
	/**
	 * Blanks the name on every row with exactly this name; CallEntry.getContactName treats an
	 * empty name as unresolved and looks it up again.
	 */
	public void removeContactName(String contactName) {
		StringBuilder where = new StringBuilder();
		getWhereString(where, false, CallsTable.CONTACT_NAME, true, contactName);

		ContentValues contactValues = new ContentValues();
		contactValues.put(CallsTable.CONTACT_NAME,"");
		insert(contactValues, where);
        CallBackHandler.callLogChange();
	}

    public void resetReadMissedCalls() {
        // The where clause is left empty, so no condition limits which rows get IS_NEW set to
        // false.
        StringBuilder where = new StringBuilder();

        ContentValues contactValues = new ContentValues();
        contactValues.put(CallsTable.IS_NEW,false);
        insert(contactValues, where);
    }

    public int getMissedCallsCount() {
        // Sums the IS_NEW column over the table and returns 0 when the cursor is null or has no
        // row.
        String[] projection = new String[]{"sum(" + CallsTable.IS_NEW + ")"};
        int count = 0;

        Cursor c = queryCursor(new StringBuilder(), null, projection);
        if (c != null) {
            if (c.moveToFirst() == true)
                count = c.getInt((0));
            c.close();
        }
        return count;
    }

    /**
     * A null number leaves out the number filter, and a type code that maps to ALL leaves out the
     * type filter; for example, removeCalls(null, 3) deletes only missed calls, and
     * removeCalls(null, 0) builds an empty where clause.
     */
    public void removeCalls(String phoneNumber, int typeIndex) {
		StringBuilder where = new StringBuilder();
		boolean and = false;
		if (phoneNumber != null){
			where = getIdString(phoneNumber);
			and = true;
		}
		CallEntry.CallType callType = CallEntry.CallType.getCallType(typeIndex);
		if (callType != CallEntry.CallType.ALL)
			getWhereString(where, and, CALL_TYPE, true, callType.toString());
		deleteDBObject(where);
	}

	public void removeCall(CallEntry callEntry) {
		StringBuilder where = new StringBuilder();
		getWhereString(where, false, "_id", true, String.valueOf(callEntry._id));
		deleteDBObject(where);
	}

	/**
	 * Returns the number of the outgoing call with the latest START_TIME, or null when no outgoing
	 * call is found.
	 */
	public String getLastCallPhoneNumber() {
		StringBuilder where = new StringBuilder();
		getWhereString(where, false, CALL_TYPE, true, CallEntry.CallType.OUTGOING.toString());
		String sort = START_TIME + " DESC " ;
		String columns[] = { PHONE_NUMBER };
		String findPhoneNumber = null;
		Cursor cs = queryCursor(where, sort, columns);
		if (cs != null) {
			if (cs.moveToFirst())
				findPhoneNumber = cs.getString(cs.getColumnIndex(PHONE_NUMBER));
			cs.close();
		}
		return findPhoneNumber;
	}

	public long getCountByPhoneNumber(String phoneNumber) {
		return queryCount(getIdString(phoneNumber));
	}
	
	public long getCountByPhoneNumber(String phoneNumber, String callType) {
		StringBuilder where = getIdString(phoneNumber);
		where = getWhereString(where, true, CALL_TYPE, true, callType.toString());
		return queryCount(where);
	}

	/**
	 * Returns "" for null; otherwise it removes every # and *, so "*123#" becomes "123".
	 */
	private String cleanPhoneNumber(String phoneNumber) {
		if (phoneNumber == null)
			return "";
		else
			phoneNumber = phoneNumber.replace("#", "");
			phoneNumber = phoneNumber.replace("*", "");
			return phoneNumber;
	}

    /**
     * Writes into the device's native call log, not into this table. The duration is given in
     * milliseconds and stored in seconds, so 65000 becomes 65, and fromPhoneNumber is placed in
     * the cached-name column.
     */
    public static void insertPlaceholderCall(String fromPhoneNumber, String toPhoneNumber, long duration, CallEntry.CallType callType) {
        ContentValues cv = new ContentValues();
        cv.put(android.provider.CallLog.Calls.NUMBER, toPhoneNumber);
        cv.put(android.provider.CallLog.Calls.DATE, System.currentTimeMillis());
        cv.put(android.provider.CallLog.Calls.DURATION, duration / 1000);
        cv.put(android.provider.CallLog.Calls.TYPE, getNativeCallType(callType));
        cv.put(android.provider.CallLog.Calls.NEW, 1);
        cv.put(android.provider.CallLog.Calls.CACHED_NAME, fromPhoneNumber);
        cv.put(android.provider.CallLog.Calls.CACHED_NUMBER_TYPE, 0);
        cv.put(android.provider.CallLog.Calls.CACHED_NUMBER_LABEL, "");
        AndroidAdapter.getContext().getContentResolver().insert(android.provider.CallLog.Calls.CONTENT_URI, cv);
    }

    /**
     * ALL has no native type and maps to -1.
     */
    private static int getNativeCallType(CallEntry.CallType callType) {
        int ret = -1;
        switch (callType) {
            case INCOMING:
                ret = android.provider.CallLog.Calls.INCOMING_TYPE;
                break;
            case OUTGOING:
                ret = android.provider.CallLog.Calls.OUTGOING_TYPE;
                break;
            case MISSED:
                ret = android.provider.CallLog.Calls.MISSED_TYPE;
                break;
            case ALL:
                ret = -1;
                break;
            default:
                break;
        }

        return ret;
    }

    public void syncE164()
    {
        // Synchronized on the instance so that only one pass runs at a time; a caller that was
        // waiting sees the flag already cleared and returns.
        synchronized (this) {
            if (syncE164 == false)
                return;

            List<CallEntry> calls = new ArrayList<CallEntry>();
            StringBuilder where = new StringBuilder();
            query(new CallEntry(), calls, where);
            Log.d(TAG, "snycE164: " + calls.size());
            for (CallEntry call : calls) {
                where = new StringBuilder();
                // Every row that shares this number is updated, so a number that appears in
                // several rows is rewritten once for each of them.
                getWhereString(where, false, CallsTable.PHONE_NUMBER, true, call.phoneNumber);

                ContentValues cv = new ContentValues();
                String E164 = AddressBookUtils.ParseNumberToE164(call.phoneNumber);
                Log.d(TAG, "fix E164: " + call.phoneNumber + " = " + E164);
                cv.put(CallsTable.PHONE_NUMBER_E164,E164);
                insert(cv, where);
            }

            syncE164 = false;
        }
    }
}
