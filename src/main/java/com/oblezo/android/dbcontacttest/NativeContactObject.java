/*
 * Represents one device contact as assembled from contact data rows: ids, name parts, company,
 * group, account, website and lists of phone numbers, emails and postal addresses. Most members
 * are plain accessors. getDisplayName derives a fallback name from the first phone or email,
 * getPhoto loads the photo bytes on demand through NativeContactAdapter using photoId, and
 * compareTo orders contacts by contactId alone. With the no-argument constructor the three lists
 * start as empty ArrayLists, which NativeContactUtils relies on when it appends data rows through
 * the getters.
 */
package com.oblezo.android.dbcontacttest;

import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;

import java.util.ArrayList;
import java.util.List;

public class NativeContactObject implements java.lang.Comparable<NativeContactObject>{
	
	protected long contactId;
	private long rawId;
    protected long photoId;
	protected boolean favorite;
	protected String displayName;
	protected String namePrefix;
	protected String nameGiven;
	protected String nameMiddle;
	protected String nameFamily;
	protected String nameSuffix;
	protected String nickName;
	protected String company;
	protected String companytitle;
	protected String groupName;
	protected String phoneticName;
	private String accountName;
	private String accountType;
    private String web;
    /**
     * The getters hand out these lists directly, so a caller that adds to a returned list changes
     * this contact.
     */
    protected List<NativePhoneNumber> phones = new ArrayList<NativePhoneNumber>();
    protected List<NativeEmail> emails = new ArrayList<NativeEmail>();
    /**
     * The full constructor never sets addresses, so an object built that way keeps this empty
     * list.
     */
    private List<NativeAddress> addresses = new ArrayList<NativeAddress>();
    private byte[] photo;

    public boolean nameEdited;
    public boolean photoRemoved;

    public NativeContactObject(){	
    }
    
    /**
     * The lists are stored by reference, not copied. rawId, photoId, favorite, the account fields,
     * web and addresses keep their defaults here.
     */
    public NativeContactObject(long contactId, String displayName, String namePrefix, String nameGiven, String nameMiddle, 
    		String nameFamily, String nameSuffix, String nickName, String company, String companytitle,
    		String groupName, String phoneticName, List<NativePhoneNumber> phones, List<NativeEmail> emails){
    	this.contactId = contactId;
    	this.displayName = displayName;
    	this.namePrefix = namePrefix;
    	this.nameGiven = nameGiven;
    	this.nameMiddle = nameMiddle;
    	this.nameFamily = nameFamily;
    	this.nameSuffix = nameSuffix;
    	this.nickName = nickName;
    	this.company = company;
    	this.companytitle = companytitle;
    	this.groupName = groupName;
    	this.phoneticName = phoneticName;
    	this.phones = phones;
    	this.emails = emails;
    }
	
	/**
	 * The fetched bytes are cached only when non-null, so a contact without a photo queries the
	 * adapter again on every call. photoId is 0 unless setPhotoId was called.
	 */
	public byte[] getPhoto() {
		if (photo == null) {
			photo = NativeContactAdapter.getInstance().getPhotobyId(photoId);
		}
		return photo;
	}

    public boolean hasPhones() {
        return phones != null && phones.size() > 0;
    }

	public long getContactId() {
		return contactId;
	}
	
    public long getRawId() {
        return rawId;
    }

    public void setRawId(long rawId) {
        this.rawId = rawId;
    }

    public void setContactId(long contactId) {
		this.contactId = contactId;
	}
	
	public void setPhotoId(long photoId) {
		this.photoId = photoId;
	}
	
	public long getPhotoId() {
		return photoId;
	}
	
	public boolean getFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public String getDisplayName() {
		// A null, empty or literal "null null" name is replaced by the first phone number, else
		// the first email, else "Unknown", and the result is written back to displayName. Example:
		// with no name, no phones and the email "ann@mail", the stripping below gives "annmail".
		if (displayName == null || displayName.equals("")|| displayName.equals("null null")) {
			if (!this.getPhones().isEmpty()) {
				displayName = this.getPhones().get(0).getNumber();
			}
			else if (!this.getEmails().isEmpty()) {
				displayName = this.getEmails().get(0).getEmail();
			}
			else {
				displayName = "Unknown";
			}
		}
        // Guards against a null first phone number or email. Every '@' is removed and the stripped
        // value replaces the stored field, so later reads and toString see it without '@'.
        if (displayName != null)
		    displayName = displayName.replace("@", "");
		return displayName;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getNamePrefix() {
		return namePrefix;
	}
	
	public void setNamePrefix(String namePrefix) {
		this.namePrefix = namePrefix;
	}
	
	public String getNameGiven() {
		return nameGiven;
	}
	
	public void setNameGiven(String nameGiven) {
		this.nameGiven = nameGiven;
	}
	
	public String getNameMiddle() {
		return nameMiddle;
	}
	
	public void setNameMiddle(String nameMiddle) {
		this.nameMiddle = nameMiddle;
	}

	public String getNameFamily() {
		return nameFamily;
	}
	
	public void setNameFamily(String nameFamily) {
		this.nameFamily = nameFamily;
	}

	public String getNameSuffix() {
		return nameSuffix;
	}
	
	public void setNameSuffix(String nameSuffix) {
		this.nameSuffix = nameSuffix;
	}
	
	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getCompany() {
		return company;
	}
	
	public void setCompany(String company) {
		this.company = company;
	}
	
	public String getCompanytitle() {
		return companytitle;
	}

	public void setCompanytitle(String companytitle) {
		this.companytitle = companytitle;
	}
	
	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getPhoneticName() {
		return phoneticName;
	}

	public void setPhoneticName(String phoneticName) {
		this.phoneticName = phoneticName;
	}

	public List<NativePhoneNumber> getPhones() {
		return phones;
	}
	
	public void setPhones(List<NativePhoneNumber> phones) {
		this.phones = phones;
	}
	
	public List<NativeEmail> getEmails() {
		return emails;
	}

	public void setEmails(List<NativeEmail> emails) {
		this.emails = emails;
	}
	
	public List<NativeAddress> getAddresses() {
		return addresses;
	}

	public void setAddresses(List<NativeAddress> addresses) {
		this.addresses = addresses;
	}
	
	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public String getWeb() {
		return web;
	}

	public void setWeb(String web) {
		this.web = web;
	}
	
	/**
	 * Addresses, web and the photo bytes are left out of this text.
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder();
	     sb.append("NativeContactObject [contactId=" + contactId + ", rawId=" + rawId + ", photoId=" + photoId  +
	                ", favorite=" + favorite + ", displayName=" + displayName + 
	                ", namePrefix=" + namePrefix + ", nameGiven=" + nameGiven + ", nameMiddle="
	                + nameMiddle + ", nameFamily=" + nameFamily + ", nameSuffix=" + nameSuffix + ", nickName="
	                + nickName + ", company=" + company + ", companytitle=" + companytitle + ", groupName="
	                + groupName + ", phoneticName=" + phoneticName + ", accountName=" + accountName +
	                ", accountType=" + accountType + ", phones=" + phones + ", emails=" + emails + "]");
	     return sb.toString();   
	}

    /**
     * Equal contactIds give 0, and otherwise the sign follows numeric order, so 5 against 9 gives
     * -1. Names never take part, so two objects for the same contact compare equal.
     */
    @Override
    public int compareTo(NativeContactObject another) {

        if(this ==another || contactId == another.contactId)
            if (contactId == another.contactId)
                return 0;
        if (contactId < another.contactId)
            return -1;

        else return 1;
    }

}
