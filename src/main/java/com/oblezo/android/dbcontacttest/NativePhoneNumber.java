/*
 * Holds one phone entry of a contact: row id, numeric type, number and an optional custom label.
 * The numeric constructors and setPhoneType derive phoneTypeStr from the platform phoneTypes array
 * through NativeContactUtils.getTypeAsString. getPhoneTypeStr prefers the custom label when one is
 * set, and entries built without an id get _id -1. The type constants carry the codes read from
 * the Phone.TYPE column, and NativeContactObjectForAnalysis uses four of them to pick its output
 * columns.
 */
package com.oblezo.android.dbcontacttest;

public class NativePhoneNumber {	
	
	  // phone type values
    public static final int PHONE_TYPE_CUSTOM       = 0;
    public static final int PHONE_TYPE_HOME         = 1;
    public static final int PHONE_TYPE_MOBILE       = 2;
    public static final int PHONE_TYPE_WORK         = 3;
    public static final int PHONE_TYPE_OTHER        = 7;
    public static final int PHONE_TYPE_MAIN         = 12;
	public boolean edited;
	public boolean deleted;
	public final long _id;
	private int phoneType;
	private String phoneTypeStr;
	private String number;
	private String typeStr;
	
	/**
	 * Leaves the type at 0 and both labels null.
	 */
	public NativePhoneNumber(){
		this._id = -1;
	}

	public NativePhoneNumber(int phoneType, String number){
		this.phoneType = phoneType;
		this.phoneTypeStr = NativeContactUtils.getTypeAsString(phoneType, android.R.array.phoneTypes);
		this.number = number;
		this._id = -1;
	}
	
	public NativePhoneNumber(long id, int phoneType, String number, String typeStr){
		this.phoneType = phoneType;
		this.number = number;
		this._id = id;
		this.typeStr = typeStr;
		this.phoneTypeStr = NativeContactUtils.getTypeAsString(phoneType, android.R.array.phoneTypes);

	}

	
	public int getPhoneType() {
		return phoneType;
	}
	public void setPhoneType(int phoneType) {
		this.phoneType = phoneType;
		this.phoneTypeStr = NativeContactUtils.getTypeAsString(phoneType, android.R.array.phoneTypes);
	}
	
	public String getTypeStr() {
		return typeStr;
	}
	
	public String getPhoneTypeStr() {
		if(typeStr != null){
			return typeStr;
		}
		return phoneTypeStr;
	}

	public void setTypeStr(String typeStr) {
		this.typeStr = typeStr;
	}

	/**
	 * A value set here is still hidden by getPhoneTypeStr whenever typeStr is non-null, and
	 * setPhoneType overwrites it.
	 */
	public void setPhoneTypeStr(String phoneTypeStr) {
		this.phoneTypeStr = phoneTypeStr;
	}
	
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("NativePhoneNumberObject [phoneType="+phoneType+", _ID=" + _id +", phoneTypeStr=" + phoneTypeStr + ", number=" + number + "]");
		return sb.toString();
	}
	
}
