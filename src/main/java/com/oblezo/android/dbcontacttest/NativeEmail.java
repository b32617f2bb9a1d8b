/*
 * Holds one email entry of a contact: row id, numeric type, address and an optional custom label.
 * Both numeric constructors and setType derive emailTypeStr from the platform emailAddressTypes
 * array through NativeContactUtils.getTypeAsString. getEmailTypeStr returns the custom label
 * instead whenever one is set, and entries built without an id get _id -1.
 */
package com.oblezo.android.dbcontacttest;

public class NativeEmail{
	public final long _id;
	private int emailType;
	private String emailTypeStr;
	private String email;
	private String typeStr;
	public boolean edited;
	public boolean deleted;
	
	public NativeEmail(int emailType, String email){
		this.emailType = emailType;
		this.emailTypeStr = NativeContactUtils.getTypeAsString(emailType,android.R.array.emailAddressTypes);
		this.email = email;
		this._id = -1;
	}
	public NativeEmail(long id,int emailType, String email, String typestr){
		this.emailType = emailType;
		this.emailTypeStr = NativeContactUtils.getTypeAsString(emailType,android.R.array.emailAddressTypes);
		this.email = email;
		this._id = id;
		this.typeStr = typestr;
	}
	
    /**
     * Leaves emailTypeStr null, so getEmailTypeStr returns null until setType or setTypeStr is
     * called.
     */
    public NativeEmail() {
		this._id = -1;
	}
	public int getEmailType() {
		return emailType;
	}
	
	public void setType(int emailType) {
		this.emailType = emailType;
		this.emailTypeStr = NativeContactUtils.getTypeAsString(emailType,android.R.array.emailAddressTypes);
	}
	
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
	
	public String getTypeStr() {
		return typeStr;
	}
	
	public void setTypeStr(String typeStr) {
		this.typeStr = typeStr;
	}
	
	public String getEmailTypeStr() {
		if(typeStr != null){
			return typeStr;
		}
		return emailTypeStr;
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("NativeEmailObject [_ID="+_id+", type=" + emailTypeStr + ", email=" + email + "]");
		return sb.toString();
	}
}
