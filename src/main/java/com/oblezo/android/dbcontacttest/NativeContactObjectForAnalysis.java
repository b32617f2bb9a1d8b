/*
 * Turns a contact into one comma-separated text row whose columns follow headerTSV: the contact
 * id, eleven text fields quoted where needed, then five phone columns. The constructor copies a
 * contact through its getters, so displayName arrives already resolved by getDisplayName, and the
 * phone and email lists are shared with the source. toTSV sorts the phones into five slots by type
 * and emits each slot through PhonetoTSV. Every row and the header end with a trailing comma.
 */
package com.oblezo.android.dbcontacttest;

import java.util.Iterator;

public class NativeContactObjectForAnalysis extends NativeContactObject{
	 	public NativeContactObjectForAnalysis(NativeContactObject contactObject){
	    	// Calling getDisplayName here may also write the fallback or '@'-stripped name back
	    	// into the source contact.
	    	super(contactObject.getContactId(), contactObject.getDisplayName(), contactObject.getNamePrefix(), contactObject.getNameGiven(), contactObject.getNameMiddle(), 
	    	contactObject.getNameFamily(), contactObject.getNameSuffix(), contactObject.getNickName(), contactObject.getCompany(), contactObject.getCompanytitle(),
	    	contactObject.getGroupName(), contactObject.getPhoneticName() , contactObject.getPhones(), contactObject.getEmails());
	    }
	 	
	 	public String toTSV() {
	            	StringBuilder tsvString = new StringBuilder();
	            	tsvString.append(contactId+",");
	            	tsvString.append(quoteCell(displayName)+",");
	            	tsvString.append(quoteCell(namePrefix)+",");
	            	tsvString.append(quoteCell(nameGiven)+",");
	            	tsvString.append(quoteCell(nameMiddle) +",");
	            	tsvString.append(quoteCell(nameFamily)+",");
	            	tsvString.append(quoteCell(nameSuffix)+",");
	            	tsvString.append(quoteCell(nickName)+",");
	            	tsvString.append(quoteCell(company)+",");
	            	tsvString.append(quoteCell(companytitle)+",");
	            	tsvString.append(quoteCell(groupName)+",");
	            	tsvString.append(quoteCell(phoneticName)+",");

 	            	// Requires a non-null phones list.
 	            	Iterator<NativePhoneNumber> itr = phones.iterator();
	            	Integer phoneId;
	            	// slots: Mobile, Work, Home, Other, unknown
	            	NativePhoneNumber phonecell [] =  new NativePhoneNumber[5];

	        		// Each number overwrites its slot, so with two mobile numbers only the later
	        		// one in list order is written.
	        		while (itr.hasNext()) { 
	        			NativePhoneNumber cell = itr.next();
	        			int celltype = cell.getPhoneType();
	        			cell.getPhoneTypeStr();
	        			phoneId = -1;
	        			// Custom (0), main (12) and any other unlisted type all land in slot 4.
	        			switch(celltype){
	        			case NativePhoneNumber.PHONE_TYPE_MOBILE :
	        				phoneId = 0;
	        				break;
	        			case NativePhoneNumber.PHONE_TYPE_WORK:
	        				phoneId = 1;
	        				break;
	        			case NativePhoneNumber.PHONE_TYPE_HOME:
	        				phoneId = 2;
	        				break;
	        			case NativePhoneNumber.PHONE_TYPE_OTHER:
	        				phoneId = 3;
	        				break;
	        			default:
	        				phoneId = 4;
	        				break;
	        			}
	        			phonecell[phoneId]= cell;
	        		} 

	        		// An empty slot gives an empty cell, so every row has exactly five phone
	        		// columns.
	        		for (phoneId = 0; phoneId <phonecell.length ; phoneId ++) {
	        			tsvString.append(PhonetoTSV(phonecell[phoneId])+",");
	        		}	        		 
	            	return tsvString.toString();
	 	}
	 	
	 	/**
	 	 * A null value becomes the text "null". A value containing a comma or double quote is
	 	 * wrapped in quotes with its inner quotes doubled, so Lee "Jr" becomes "Lee ""Jr""".
	 	 */
	 	private static String quoteCell(Object value) {
	 		String s = String.valueOf(value);
	 		if (s.indexOf(',') < 0 && s.indexOf('"') < 0) return s;
	 		return "\"" + s.replace("\"", "\"\"") + "\"";
	 	}

	 	/**
	 	 * The column order must stay in step with toTSV.
	 	 */
	 	public String headerTSV () {
            	StringBuilder headerString =new StringBuilder();

            	headerString.append("contactId,");

            	headerString.append("displayName,");
            	headerString.append("namePrefix,");
            	headerString.append("nameGiven,");
            	headerString.append("nameMiddle,");
            	headerString.append("nameFamily,");
            	headerString.append("nameSuffix,");
            	headerString.append("nickName,");
            	headerString.append("company,");
            	headerString.append("companytitle,");
            	headerString.append("groupName,");
            	headerString.append("phoneticName,");
            
                StringBuilder phoneTSVheader = new StringBuilder();

                phoneTSVheader.append("Mobile,");
                phoneTSVheader.append("Work,");
                phoneTSVheader.append("Home,");
                phoneTSVheader.append("Other,");
               	phoneTSVheader.append("UnKown,");
                   
                   headerString.append(phoneTSVheader);
                   return headerString.toString();
	 	}
	 
	 public String PhonetoTSV (NativePhoneNumber number) {
		 StringBuilder phoneTSVStr = new StringBuilder();

		 if (number == null) return "" ;
		 String phoneNumbers = number.getNumber();
		 // An empty number yields an empty cell, and any other number is wrapped in angle
		 // brackets, so 5551234 becomes <5551234>.
		 if (phoneNumbers.length() > 0) phoneTSVStr.append("<" + phoneNumbers + ">");
		 	else phoneTSVStr.append("");
		 	
		 return phoneTSVStr.toString();
	 } 
}
