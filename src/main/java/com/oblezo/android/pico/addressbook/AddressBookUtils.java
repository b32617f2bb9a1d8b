/*
 * Helpers for phone numbers in the address book. Adding a number opens the platform contact
 * editor: on old platform versions it first inserts a blank person and a mobile phone row, and on
 * newer ones it prefills an insert screen. Name lookup tries withheld-caller labels, then synced
 * contacts, then XMPP mappings (when enabled), then social contacts, and falls back to the number
 * itself. Normalising and checking numbers use libphonenumber with a region chosen from the STO
 * domain ID, then an app resource, then the SIM, and the SIM value is cached in a shared static
 * field.
 */
package com.oblezo.android.pico.addressbook;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.ContactsContract.Intents;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.social.SocialContactsTable;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.device.DeviceUtils;

public class AddressBookUtils
{
    private static final String TAG = "ABU";
    public static final int ADDRESS_BOOK_GET = 1;
    public static final int ADDRESS_BOOK_DELETE = 2;

    public static final String PRIVATE_NUMBER = "-2";
    public static final String UNKNOWN_NUMBER = "-1";
    public static String UNKNOWN = "Unknown";

    private static String SimCountryCode = null;

    /**
     * The caller gets the outcome through its onActivityResult with request code ADDRESS_BOOK_GET,
     * in both branches.
     */
    public static void addContactToContactList(Activity context, String number) {
        // On versions up to 4 as reported by DeviceUtils, the legacy People provider is written
        // directly. A person with an empty name and not starred is created, the number is attached
        // under that person's phones directory, and the editor is then opened on the new row so
        // the user can fill in the name.
        if (DeviceUtils.isCurrentVersionLowerOrEqualTo(4)) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(Contacts.PeopleColumns.NAME, "");
            contentValues.put(Contacts.PeopleColumns.STARRED, 0);

            // A null activity returns here before anything is inserted, so no blank contact is
            // left behind.
            if (context == null) {
                Log.i(TAG, "no application context, application is probably destroyed");
                return;
            }

            Uri contactLocation = context.getContentResolver().insert(Contacts.People.CONTENT_URI, contentValues);
            Uri phoneUri = Uri.withAppendedPath(contactLocation, Contacts.People.Phones.CONTENT_DIRECTORY);
            contentValues.clear();
            contentValues.put(Contacts.Phones.TYPE, Contacts.Phones.TYPE_MOBILE);
            contentValues.put(Contacts.Phones.NUMBER, number);
            context.getContentResolver().insert(phoneUri, contentValues);

            Intent editContactIntent = new Intent(Intent.ACTION_EDIT, Contacts.People.CONTENT_URI);
            editContactIntent.setData(contactLocation);
            context.startActivityForResult(editContactIntent, ADDRESS_BOOK_GET);
        }
        else {
            // On newer versions nothing is written here; the contact exists only if the user saves
            // it in the insert screen.
            Intent intent = new Intent(Intents.Insert.ACTION);
            intent.setType(((NativeContactAdapter)NativeContactAdapter.getInstance()).CONTACT_CONTENT_ITEM_TYPE);
            intent.putExtra(Intents.Insert.NAME, "");
            intent.putExtra(Intents.Insert.PHONE, number);
            context.startActivityForResult(intent, ADDRESS_BOOK_GET);
        }
    }

    /**
     * True for a blank string after trimming, for anything starting with "***", or for a
     * case-insensitive match of one of the listed caller labels. A null argument throws
     * NullPointerException from trim().
     */
    public static boolean isUnknownNumber(String numberStr) {
        return (numberStr.trim().equalsIgnoreCase("") ||
                numberStr.trim().startsWith("***") ||
                numberStr.trim().equalsIgnoreCase("Secrecy invoke") ||
                numberStr.trim().equalsIgnoreCase("Restricted") ||
                numberStr.trim().equalsIgnoreCase("unavailable") ||
                numberStr.trim().equalsIgnoreCase("Anonymous"));
    }

    public static String getNameByPhoneNumber(String numberStr) {
        return getNameByPhoneNumber(numberStr, false);
    }

    /**
     * Withheld numbers give UNKNOWN whatever the flag. Otherwise the first non-null name wins, in
     * the order of the steps below. When nothing matches, the result is "" if
     * returnEmptyIfNotFound is set and the input number if not.
     */
    public static String getNameByPhoneNumber(String numberStr, boolean returnEmptyIfNotFound) {
        if (isUnknownNumber(numberStr))
            return UNKNOWN;

        String name = SyncContactsTable.getInstance().getNameByPhoneNumber(numberStr);

        // The number is first treated as a SIP user name, and the synced contact is looked up by
        // the JID mapped to it. If that finds nothing, a JID is derived from the number by the
        // adapter and the XMPP contact's own name is used.
        if (name == null && PicoUtils.getStringBoolean(R.string.xmpp_enable)) {
            String jid = XMPPContactsTable.getInstance().getJidBySipUserName(numberStr);
            name = SyncContactsTable.getInstance().getNameByJid(jid);
            if (name == null) {
                jid = XMPPAdapter.getInstance().getJidFromName(numberStr);
                XMPPContact contact = XMPPContactsTable.getInstance().getContact(jid);
                if (contact != null)
                    name = contact.getName();
            }
        }

        if (name == null)
            name = SocialContactsTable.getInstance().getNameByPhoneNumber(numberStr);

        if (name == null)
            name = returnEmptyIfNotFound ? "" : numberStr;

        return name;
    }

    /**
     * An exact match on the stored E.164 number is tried first, and the input is not normalised
     * before that lookup. The JID fallback is gated by cmms_enable, not xmpp_enable. Only one JID
     * source is tried: the adapter-derived JID is used only when the SIP user name mapping gives
     * null.
     */
    public static SyncContact getContactsByPhoneNumber(String numberStr) {
        SyncContact contact = getContactByInternationalNumber(numberStr);
        if (contact == null && PicoUtils.getStringBoolean(R.string.cmms_enable)) {
            String jid = XMPPContactsTable.getInstance().getJidBySipUserName(numberStr);
            if (jid != null)
                contact = SyncContactsTable.getInstance().getContactByJid(jid);
            else {
                jid = XMPPAdapter.getInstance().getJidFromName(numberStr);
                if (jid != null)
                    contact = SyncContactsTable.getInstance().getContactByJid(jid);
            }
        }
        return contact;
    }

    private static SyncContact getContactByInternationalNumber(String number) {
        return SyncContactsTable.getInstance().getContactByE164Number(number);
    }

    /**
     * Null or empty input gives "". For any other input the result is either the E.164 form or the
     * input unchanged, never empty.
     */
    public static String ParseNumberToE164(String number) {
        if (number == null || number.equals(""))
            return "";
		
		String countryCode = null;
		String numberToParse = number;
		// A leading "00" becomes "+", so "004420..." is parsed as "+4420..." with a null region,
		// and libphonenumber reads the country from the number. Numbers already starting with "+"
		// also keep a null region.
		if (number.startsWith("00")) // international prefix => use international number
			numberToParse = number.replaceFirst("00", "+");
		else if (!number.startsWith("+")){ // local number => add countryCode
			 // first option : get the name of the country code at sto
            countryCode =  ResourceManager.getInstance().getCurrentSto().getDomainID();
            // Only a two-letter domain ID is accepted as a region; any other length moves on to
            // the next source.
            if (countryCode.length() != 2 ) {
            	// second option : get the name of the country code at apk
            	countryCode = AndroidAdapter.getContext().getString(R.string.default_domain_id);
            	if (countryCode.length() != 2) {
            		// The SIM country ISO is read once and kept in the static SimCountryCode for
            		// every later call from either method.
            		if (SimCountryCode == null) {
            			// third option : get the name of the country code from device (sim card).
            			TelephonyManager mTelePhonyManager = (TelephonyManager) AndroidAdapter.getContext().getSystemService(android.content.Context.TELEPHONY_SERVICE);
            			SimCountryCode = mTelePhonyManager.getSimCountryIso();
            		}
            		countryCode = SimCountryCode;
            	}
            }
			// Reached with null or empty only when the SIM reports no country ISO.
			if (countryCode == null || countryCode.length() == 0) { // if not country code set countryCode to "IL"
	        	countryCode = "IL";
	        }
			// libphonenumber expects upper-case region codes, and the SIM ISO may be lower case.
			countryCode = countryCode.toUpperCase();
        }
	        
        String e164number = "";

        try
        {
        	Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().parse(numberToParse, countryCode);
            // isPossibleNumber only checks that the length is plausible for the region. A parsed
            // number that fails it returns the raw input, not the rewritten "+" form.
            if (PhoneNumberUtil.getInstance().isPossibleNumber(phoneNumber))
                e164number = PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
            else
                e164number = number;
        }
        catch(NumberParseException ex)
        {
            // A parse failure leaves the result empty, and the check below then turns that into
            // the original number.
            Log.e(TAG, "Error: " + ex);
            e164number = "";
        }

        if (e164number == null || e164number.equals(""))
            return number;

        return e164number;
    }

    /**
     * Unlike ParseNumberToE164, a leading "00" is not rewritten, and the region is always
     * resolved, even for "+" numbers, where libphonenumber ignores it. The result is true only for
     * a parse that passes the possible-length check, not full validation.
     */
    public static boolean isValidateNumber(String number){
    	boolean b;
		String countryCode = null;
		
        // first option : get the name of the country code at sto
        countryCode =  ResourceManager.getInstance().getCurrentSto().getDomainID();
        if (countryCode.length() != 2 ) {
        	// second option : get the name of the country code at apk
        	countryCode = AndroidAdapter.getContext().getString(R.string.default_domain_id);
        	if (countryCode.length() != 2) {
        		if (SimCountryCode == null) {
        			// third option : get the name of the country code from device (sim card).
        			TelephonyManager mTelePhonyManager = (TelephonyManager) AndroidAdapter.getContext().getSystemService(android.content.Context.TELEPHONY_SERVICE);
        			SimCountryCode = mTelePhonyManager.getSimCountryIso();
        		}
        		countryCode = SimCountryCode;
        	}
        }
		if (countryCode == null || countryCode.length() == 0) { // if not country code set countryCode to "IL"
        	countryCode = "IL";
        }
		countryCode = countryCode.toUpperCase();

		try
        {
        	Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().parse(number, countryCode);
            if (PhoneNumberUtil.getInstance().isPossibleNumber(phoneNumber))
            	b = true;
            else
            	b = false;
        }
        catch(NumberParseException ex)
        {
            // Any parse failure counts as invalid rather than being rethrown.
            b = false;
        }
        
		return b;
	}
}
