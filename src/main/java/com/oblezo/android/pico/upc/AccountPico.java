/*
 * Holds the Google-type accounts found on the device and one selected or newly built Account. Call
 * setAccounts first so that setAccount, getLength and getItem have a list to read. getName,
 * getType and getAccount report whichever account was chosen or created last.
 */
package com.oblezo.android.pico.upc;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class AccountPico {
	private Account[] accounts;
	private Context context;
	private Account account;
	
	public AccountPico(Context context) {
		this.context = context;
	}
	
	public void setAccounts() {
		AccountManager manager = AccountManager.get(context);
		accounts = manager.getAccountsByType("com.google");
	}
	
	public void setAccount(int index) {
		// Throws if setAccounts has not run yet or if index is outside 0 to getLength()-1.
		account = accounts[index];
	}
	
	public void createAccount(String name, String type) {
		// If either argument is null, the previous account stays as it was.
		if(name != null && type != null)
			account = new Account(name, type);
	}
	
	public String getName() {
		if(account == null) return null;
		return account.name;
	}
	
	public String getType() {
		if(account == null) return null;
		return account.type;
	}
	
	public int getLength() {
		// Returns -1 when setAccounts has not run, which is distinct from 0 when no accounts were
		// found.
		if(accounts == null) return -1;
		return accounts.length;
	}
	
	public String getItem(int offset) {
		if(accounts == null) return null;
		return accounts[offset].name;
	}
	
	public Account getAccount() {
		return this.account;
	}
}
