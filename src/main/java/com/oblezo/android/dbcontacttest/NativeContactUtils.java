/*
 * Reads the device's contacts from the ContactsContract data table and assembles them into
 * NativeContactObject instances. getContactList runs one query whose rows each carry a single data
 * item, ordered by contact id. It dispatches each row on its MIME type and merges it into one
 * object per contact, held in a map keyed by contact id. Group titles are loaded first by
 * getGroupList so that group membership rows can be named. The whole build runs under a lock on
 * the class and stores its result in the static contactObjects field, while the remaining helpers
 * convert between numeric types and labels, log raw cursor contents or map the starred flag.
 */
package com.oblezo.android.dbcontacttest;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Log;

import com.oblezo.android.infra.AndroidAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeContactUtils {
	private static final String TAG = "ContactUtils";

	/**
	 * Replaced by a fresh list on each query that returns rows. The returned list is this same
	 * object, so each caller holds the list from its own call.
	 */
	private static List<NativeContactObject> contactObjects = new ArrayList<NativeContactObject>();
	
	/**
	 * Passes withPhonesOnly false, so a contact without phone numbers is still found. Returns null
	 * when the query yields no rows.
	 */
	public static NativeContactObject getContactById(long id) {
		List<NativeContactObject> list = getContactList(false, id);		
		if (list.isEmpty()) {
			return null;
		}
		return list.get(0);
	}

	public static List<NativeContactObject> getContactList(boolean withPhonesOnly) {
		// An id of -1 means no contact id filter.
		return getContactList(withPhonesOnly, -1);
	}
	
	private static List<NativeContactObject> getContactList(boolean withPhonesOnly, long id) {
        // Serializes whole builds, including the swap of contactObjects.
        synchronized(NativeContactUtils.class){
        Log.d(TAG, "NativeContactObject Start time sec: "+new Date().getSeconds() + " Start time milisec: "+ new Date().getTime());

		HashMap<Long,NativeContactObject> map = new HashMap<Long, NativeContactObject>();
		HashMap<String,String> groups = getGroupList();
        String selectionString = "";
        // With an id, the selection restricts rows to that contact and withPhonesOnly is not put
        // into the query. Without one, API 14 and later filter on HAS_PHONE_NUMBER. Otherwise the
        // selection stays empty and only the loop over the map below filters.
        if (id >= 0 ) {
            selectionString ="contact_id==" + id;
        } else {
            if (Build.VERSION.SDK_INT >= 14 )
                selectionString = withPhonesOnly ? ContactsContract.Contacts.HAS_PHONE_NUMBER + "!=0" : "";
        }
		Cursor cursor = null;
		try {
			// Sorted ascending by contact id, so all rows of one contact come together.
			cursor = AndroidAdapter.getContext().getContentResolver().query(
					ContactsContract.Data.CONTENT_URI, 
					new String[]{ 
							ContactsContract.Data.CONTACT_ID, 
							ContactsContract.Contacts.DISPLAY_NAME, 
							ContactsContract.CommonDataKinds.Phone.NUMBER, 
							ContactsContract.CommonDataKinds.Phone.TYPE, 
							ContactsContract.CommonDataKinds.Phone.LABEL, 
							ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, 
                            ContactsContract.CommonDataKinds.StructuredName.PREFIX,
							ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, 
							ContactsContract.CommonDataKinds.StructuredName.SUFFIX, 
							ContactsContract.CommonDataKinds.StructuredName._ID,
                            ContactsContract.Data.MIMETYPE,
							ContactsContract.RawContacts.ACCOUNT_TYPE,
							ContactsContract.RawContacts.ACCOUNT_NAME, 
							ContactsContract.Data.STARRED,
                            ContactsContract.Data.RAW_CONTACT_ID,
                            ContactsContract.CommonDataKinds.Photo.PHOTO_ID
							},
					selectionString, null, ContactsContract.Data.CONTACT_ID + " ASC");

	        if (cursor != null) {
		        // When there are no rows, a new empty list is returned and contactObjects is left
		        // unchanged. A null cursor skips the loop and yields an empty list that does
		        // replace contactObjects.
		        if(cursor.moveToFirst()) {
	        		Log.d(TAG, "list size: "+cursor.getCount());
	        		do {	     
		        		long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
		        		// Looks up the object for this contact. A new one is registered by the put
		        		// at the end of the row.
		        		NativeContactObject theContact = map.get(contactId);
                        if (theContact == null) {
                        	theContact = new NativeContactObject();
                            theContact.setContactId(contactId);
                        }
                        
                        String mimetype = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
                        
                		// Each email row appends one entry to the contact's list, so the list
                		// order follows the row order.
                		if (mimetype.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                    		long _ID = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
        					String emailAddress = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
        					int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
        		        	String typestr = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
        					List<NativeEmail> emails = theContact.getEmails();
        					NativeEmail email = new NativeEmail(_ID,type, emailAddress, typestr);
        					emails.add(email);
        					theContact.setEmails(emails);
                    	}else if (mimetype.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                    		long _ID = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
        					String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        		        	String typeStr = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
        					List<NativePhoneNumber> phones = theContact.getPhones();
                            int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            NativePhoneNumber phone =  new NativePhoneNumber(_ID,type, number, typeStr);
        					phones.add(phone);
        					theContact.setPhones(phones);
                    	}
                        else if (mimetype.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) { // Name
                    		// Name rows also carry the account, raw contact id and starred flag.
                    		// When a contact has several name rows, the last one read wins.
                    		theContact.setDisplayName((cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME))));
                    		theContact.setNameFamily(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)));
                    		theContact.setNameGiven(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)));
                    		theContact.setNameMiddle(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME)));
                    		theContact.setNamePrefix(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX)));
                    		theContact.setNameSuffix(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX)));
                    		String accountType= cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
        					String accountName= cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
        					long rawId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
        					boolean favorite = intToBoolean(cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.STARRED)));
        					theContact.setRawId(rawId);
        					theContact.setAccountName(accountName);
                            theContact.setAccountType(accountType);
                    		theContact.setFavorite(favorite);
                        }
                        else if (mimetype.equals(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)) { // GroupId
                        	// Looks up the group row id as a string, matching getGroupList's keys.
                        	// An unknown id sets null, and with several memberships the last one
                        	// wins.
                        	String groupId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID));
                        	theContact.setGroupName(groups.get(groupId));
                    	}
                    	else if (mimetype.equals(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)) { // Nickname
                    		theContact.setNickName(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME)));
                    	}
                        else if (mimetype.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) { // Organization
                            String company = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                            String title = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                            theContact.setCompany(company);
                            theContact.setCompanytitle(title);
                    	} 
                        else if (mimetype.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) { // Photo
                        	theContact.setPhotoId(cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO_ID)));
                    	} 
                        else if (mimetype.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) { // addresses
                    		// Each postal row appends one NativeAddress to the contact's address
                    		// list.
                    		long _ID = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
        					int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
        					String address = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        		        	String typeStr = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                            NativeAddress adr = new NativeAddress(_ID, type, address, typeStr);
        					List<NativeAddress> lst = theContact.getAddresses();
        					lst.add(adr);
        					theContact.setAddresses(lst);
        					
                    	} 
                        else if (mimetype.equals(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)) { //Web
                        	// Only one website is kept, so a later row replaces an earlier one.
                        	String web = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.DATA));
                        	theContact.setWeb(web);
                    	} 
                        
                        // Putting on every row is harmless for contacts already in the map, since
                        // the same object is stored again.
                        map.put(contactId, theContact);
                	} while(cursor.moveToNext());
                    	
		    	} else {
		    		return new ArrayList<NativeContactObject>();
		    	}
		     }
			// Follows HashMap iteration order, so the result is not sorted by contact id even
			// though the query was.
			contactObjects= new ArrayList<NativeContactObject>();
			for (Map.Entry<Long, NativeContactObject> entry : map.entrySet()) {
				// Filters again in memory, which covers requests by id and devices below API 14,
				// where the query has no phone condition.
				if (withPhonesOnly) {
					if (entry.getValue() != null) {
						List<NativePhoneNumber> phonesList = entry.getValue().getPhones();
						if (phonesList != null && phonesList.size() > 0)
							contactObjects.add(entry.getValue());
					}
				} else {
				contactObjects.add(entry.getValue());
			}
		   }
		Log.d(TAG, "saved size: "+contactObjects.size());

		Log.d(TAG, "NativeContactObject end time sec: "+new Date().getSeconds() + " end time milisec: "+ new Date().getTime());

		return contactObjects;
		} finally {
			// Runs on every exit, including the early empty return.
			if(cursor != null) { cursor.close(); }
		} 
	}
	}


    /**
     * Maps each group's _ID, as text, to its title. A null cursor yields an empty map.
     */
    public static HashMap<String,String> getGroupList() {
        Log.d(TAG, "getGroupList Start time: "+new Date().getSeconds());

        HashMap<String, String> groupList = new HashMap<String,String>();
        ContentResolver cr = AndroidAdapter.getContext().getContentResolver();
        Cursor cursor = cr.query(ContactsContract.Groups.CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            Log.d(TAG, "list size: "+cursor.getCount());
            while (cursor.moveToNext()) {
                groupList.put(cursor.getString(cursor.getColumnIndex(ContactsContract.Groups._ID)),
                        cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE)));
            }
            cursor.close();
        }
        Log.d(TAG, "getGroupList end time: "+new Date().getSeconds());

        return groupList;
    }
	
	/**
	 * Types index the array from 1, and any index outside it falls back to the first entry.
	 * Example: type 2 gives types[1], while type 0 throws on types[-1] and gives types[0].
	 */
	public static String getTypeAsString(int type, int emailAddressTypes) {
		String[] types = AndroidAdapter.getContext().getResources().getStringArray(emailAddressTypes);
		try {
			return types[type - 1];
		} catch (Exception e) {
			return types[0];
		}
	}	
	
	/**
	 * Returns the zero-based index of the first exact match. No match, or a null type, also gives
	 * 0, the same as a match on the first entry.
	 */
	public static int getTypeAsInt(String type, int emailAddressTypes) {
		String[] types = AndroidAdapter.getContext().getResources().getStringArray(emailAddressTypes);
		int counter = 0;
		try {
			for (String s : types) {
				if (s.equals(type)) {
					return counter;
				}
				counter++;
			}
		} catch (Exception e) { }
		return 0;
	}	
	private static void printCursorHeader(Cursor cursor) {
		StringBuilder str = new StringBuilder();
		// The fixed leading marker lines the header up with printCursorRow, which puts the MIME
		// type before each row.
		str.append(","+"MIMETYPE, *");
        for (int HeaderCounter=0;HeaderCounter<cursor.getColumnCount();HeaderCounter++){
            String columnName =  cursor.getColumnName(HeaderCounter);
            str.append(","+columnName);
        }
		Log.d(TAG, "headers value: "+str);
	}	

	private static void printCursorRow(Cursor cursor) {
		String mimetype = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
		StringBuilder str = new StringBuilder();
		str.append(","+mimetype);
        for (int HeaderCounter=0;HeaderCounter<cursor.getColumnCount();HeaderCounter++){
        	// Columns that cannot be read as strings are skipped, so later values shift left
        	// against the header.
        	try {
                String columnvalue =  cursor.getString(HeaderCounter);
                str.append(","+columnvalue);
        	} catch (Exception e) {
        	}

        }
		Log.d(TAG, "row value: "+str);
	}	

    /**
     * Any nonzero starred value counts as favorite.
     */
    private static boolean intToBoolean(int value) {
		return value != 0;
	}
	

}
