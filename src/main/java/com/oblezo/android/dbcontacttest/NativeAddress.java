package com.oblezo.android.dbcontacttest;

/**
 * A postal address of a phone contact, as NativeEmail is an e-mail: _id is -1 for an address not
 * read from a provider row; edited and deleted mark what an edit must write.
 */
public class NativeAddress {
	public final long _id;
	private int addressType;
	private String addressTypeStr;
	private String fullAddress;
	private String typeStr;
	public boolean edited;
	public boolean deleted;

	public NativeAddress(int addressType, String fullAddress) {
		this(-1, addressType, fullAddress, null);
	}

	public NativeAddress(long id, int addressType, String fullAddress, String typeStr) {
		this._id = id;
		this.fullAddress = fullAddress;
		this.typeStr = typeStr;
		setAddressType(addressType);
	}

	public int getAddressType() {
		return addressType;
	}

	public void setAddressType(int addressType) {
		this.addressType = addressType;
		this.addressTypeStr = NativeContactUtils.getTypeAsString(addressType, android.R.array.postalAddressTypes);
	}

	public String getFullAddress() {
		return fullAddress;
	}

	public void setFullAddress(String fullAddress) {
		this.fullAddress = fullAddress;
	}

	public String getTypeStr() {
		return typeStr;
	}

	public void setTypeStr(String typeStr) {
		this.typeStr = typeStr;
	}

	/**
	 * A custom label wins over the name looked up from the type code.
	 */
	public String getAddressTypeStr() {
		if (typeStr != null) {
			return typeStr;
		}
		return addressTypeStr;
	}
}
