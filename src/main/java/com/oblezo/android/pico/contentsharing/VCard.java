/*
 * Converts a contact card between vCard 3.0 text and the name, phone and e-mail fields of a phone
 * contact. One constructor parses text line by line, the other copies a NativeContactObject, and
 * getVcardStr writes the fields back out as text. Phone and e-mail types go through parallel name
 * and number arrays, whose last entries are the fallback in both directions. An X- type keeps its
 * label in the entry's type string and is written back from that label.
 */
package com.oblezo.android.pico.contentsharing;

import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativeEmail;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact card as sent in a chat (vCard 3.0 text, RFC 2426): name, phone numbers and e-mails
 * with their types. Type names that are no vCard type travel as custom labels (X-...).
 */
public class VCard {

	/**
	 * Paired by index with PHONE_NAMES, so PHONE_TYPE_MAIN is written as "PREF" and
	 * PHONE_TYPE_OTHER as "VOICE".
	 */
	private static final int[] PHONE_TYPES = {NativePhoneNumber.PHONE_TYPE_HOME, NativePhoneNumber.PHONE_TYPE_MOBILE,
			NativePhoneNumber.PHONE_TYPE_WORK, NativePhoneNumber.PHONE_TYPE_MAIN, NativePhoneNumber.PHONE_TYPE_OTHER};
	private static final String[] PHONE_NAMES = {"HOME", "CELL", "WORK", "PREF", "VOICE"};
	// ContactsContract's e-mail types: 1 home, 2 work, 3 other, 4 mobile
	private static final int[] EMAIL_TYPES = {1, 2, 3, 4};
	private static final String[] EMAIL_NAMES = {"HOME", "WORK", "INTERNET", "CELL"};

	private String nameGiven = "";
	private String nameFamily = "";
	private String displayName = "";
	private final List<NativePhoneNumber> phones = new ArrayList<NativePhoneNumber>();
	private final List<NativeEmail> emails = new ArrayList<NativeEmail>();

	/**
	 * Reads a card from its text.
	 */
	public VCard(String vcf) {
		// Line folding is undone before the split, because a line break followed by a space
		// continues the previous line; a long folded value then arrives whole.
		for (String line : vcf.replace("\r\n ", "").replace("\n ", "").split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon < 0) {
				continue;
			}
			String[] params = line.substring(0, colon).split(";");
			String name = params[0].toUpperCase();
			String value = unescape(line.substring(colon + 1));
			String type = null;
			for (int i = 1; i < params.length; i++) {
				String param = params[i];
				// Only the last parameter is kept, with a "TYPE=" prefix dropped.
				// "TEL;TYPE=X-Office:123" gives "X-Office", while "TYPE=cell,voice" stays whole
				// and matches no name.
				type = param.toUpperCase().startsWith("TYPE=") ? param.substring(5) : param;
			}
			if (name.equals("FN")) {
				displayName = value;
			} else if (name.equals("N")) {
				// N is split from the raw value with limit -1 so empty fields stay in place. The
				// first part is the family name and the second the given name, the same order
				// getVcardStr writes.
				String[] parts = line.substring(colon + 1).split(";", -1);
				nameFamily = unescape(parts[0]);
				nameGiven = parts.length > 1 ? unescape(parts[1]) : "";
			} else if (name.equals("TEL")) {
				NativePhoneNumber phone = new NativePhoneNumber(typeOf(type, PHONE_NAMES, PHONE_TYPES), value);
				phone.setTypeStr(label(type));
				phones.add(phone);
			} else if (name.equals("EMAIL")) {
				NativeEmail email = new NativeEmail(typeOf(type, EMAIL_NAMES, EMAIL_TYPES), value);
				email.setTypeStr(label(type));
				emails.add(email);
			}
		}
		// With no FN line the display name is built from the N parts. Given "A" and family "B"
		// give "A B"; with family "" the trim leaves "A".
		if (displayName.equals("")) {
			displayName = (nameGiven + " " + nameFamily).trim();
		}
	}

	/**
	 * The card of a phone contact.
	 */
	public VCard(NativeContactObject contact) {
		nameGiven = empty(contact.getNameGiven());
		nameFamily = empty(contact.getNameFamily());
		displayName = empty(contact.getDisplayName());
		phones.addAll(contact.getPhones());
		emails.addAll(contact.getEmails());
	}

	public String getNameGiven() {
		return nameGiven;
	}

	public String getNameFamily() {
		return nameFamily;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * The getters return the card's own lists, so a caller that changes them changes the card.
	 */
	public List<NativePhoneNumber> getPhones() {
		return phones;
	}

	public List<NativeEmail> getEmails() {
		return emails;
	}

	public String getVcardStr() {
		StringBuilder vcf = new StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\n");
		vcf.append("N:").append(escape(nameFamily)).append(';').append(escape(nameGiven)).append(";;;\r\n");
		vcf.append("FN:").append(escape(displayName)).append("\r\n");
		for (NativePhoneNumber phone : phones) {
			vcf.append("TEL;TYPE=").append(typeName(phone.getTypeStr(), phone.getPhoneType(), PHONE_NAMES, PHONE_TYPES))
					.append(':').append(escape(phone.getNumber())).append("\r\n");
		}
		for (NativeEmail email : emails) {
			vcf.append("EMAIL;TYPE=").append(typeName(email.getTypeStr(), email.getEmailType(), EMAIL_NAMES, EMAIL_TYPES))
					.append(':').append(escape(email.getEmail())).append("\r\n");
		}
		return vcf.append("END:VCARD\r\n").toString();
	}

	/**
	 * Looks up a vCard type name, ignoring case, and returns the number at the same index ("work"
	 * gives PHONE_TYPE_WORK). An unknown X- type gives 0. A null or any other unknown name gives
	 * the last number.
	 */
	private static int typeOf(String type, String[] names, int[] types) {
		for (int i = 0; type != null && i < names.length; i++) {
			if (names[i].equalsIgnoreCase(type)) {
				return types[i];
			}
		}
		return type != null && type.toUpperCase().startsWith("X-") ? 0 : types[types.length - 1];
	}

	/**
	 * The custom label of an X- type, else null.
	 */
	private static String label(String type) {
		return type != null && type.toUpperCase().startsWith("X-") ? type.substring(2) : null;
	}

	/**
	 * Reverse of typeOf. A label wins and is written as X- with everything but letters, digits and
	 * '-' removed, so "My Office" becomes "X-MyOffice". Otherwise it returns the name paired with
	 * the number, or the last name when the number has no pair.
	 */
	private static String typeName(String label, int type, String[] names, int[] types) {
		if (label != null) {
			return "X-" + label.replaceAll("[^A-Za-z0-9-]", "");
		}
		for (int i = 0; i < types.length; i++) {
			if (types[i] == type) {
				return names[i];
			}
		}
		return names[names.length - 1];
	}

	private static String escape(String text) {
		// Backslashes are doubled first, so the backslashes added later for newlines, commas and
		// semicolons are not doubled again; null becomes "".
		return empty(text).replace("\\", "\\\\").replace("\n", "\\n").replace(",", "\\,").replace(";", "\\;");
	}

	private static String unescape(String text) {
		return text.replace("\\n", "\n").replace("\\,", ",").replace("\\;", ";").replace("\\\\", "\\");
	}

	private static String empty(String text) {
		return text == null ? "" : text;
	}
}
