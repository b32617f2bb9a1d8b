/*
 * Static helpers that join and split user@domain style strings, map empty text to null, and strip
 * a separator out of text.
 */
package com.oblezo.mvutil;

import java.util.regex.Pattern;

public class StringUtils {
	/**
	 * Returns local alone when domain is empty and local@domain when both are set. It returns ""
	 * whenever local is empty, so ("", "host") gives "".
	 */
	public static String makeUri(String local, String domain) {
		if (local==null) local="";
		if (domain==null) domain="";
		if (!local.equals("") && domain.equals("") ) return local ;
		if (!local.equals("") && !domain.equals("") ) return local + "@" + domain;
		return "";
	}
	
	/**
	 * Returns the text before the first @, so "user@host@x" gives "user"; input with no @ comes
	 * back whole.
	 */
	public static String getFirstFromUri(String uri)
	{
		if (uri==null) return "";
		String[] acctInfStrings = uri.split("@");
		if (acctInfStrings.length>1) return acctInfStrings[0];
		return uri;
	}
	/**
	 * Returns the part between the first and second @, or "" when there is none. "user@" splits
	 * into a single part, so it also gives "".
	 */
	public static String getSecondFromUri(String uri)
	{
		if (uri==null) return "";
		String[] acctInfStrings = uri.split("@");
		if (acctInfStrings.length>1) return acctInfStrings[1];
		return "";
	}
	
	public static String checkEmptyString(String s)
	{
		if (s == null)
			return null;
		if (s.equals(""))
			return null;
		
		return s;
	}
	
	/**
	 * Removes every occurrence of splitChar, which Pattern.quote makes literal, so ("1.2.3", ".")
	 * gives "123". A null str throws.
	 */
	public static String splitAndUnitByChar(String str, String splitChar) {
		String res;
		String[] strings = str.split(Pattern.quote(splitChar));
		
		res = strings.length > 0 ? strings[0] : "";
		for (int i = 1; i < strings.length; i++) {
			res += strings[i];
		}
		
		return res;
	}
}
