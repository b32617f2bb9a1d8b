/*
 * Static helpers that copy headers and body between SIP messages and add or remove single
 * Supported and Require values. Removal rebuilds the header array without the first equal entry
 * and stores it back on the message. Adding first checks for an equal header, so a value is not
 * added twice.
 */
package com.oblezo.sip.stack.message.util;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Require;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.Supported;

import java.lang.reflect.Array;
import java.util.Set;

public abstract class MessageUtils
{
	/**
	 * A null set copies every header of the source; otherwise only names in the set are copied.
	 * All headers of one name are passed to setHeaders together.
	 */
	public static void copyHeaders(SipMessage from, SipMessage to,
			Set<String> headerNames) throws SipException
	{
		for (String name : (Set<String>) from.getHeadersMap().keySet())
			if (headerNames == null || headerNames.contains(name))
				to.setHeaders(from.getHeaders(name));
	}

	/**
	 * Inverse filter: a null set copies everything, otherwise every name not listed.
	 */
	public static void copyHeadersExclude(SipMessage from, SipMessage to,
			Set<String> exceptionHeaderNames) throws SipException
	{
		for (String name : (Set<String>) from.getHeadersMap().keySet())
			if (exceptionHeaderNames == null
					|| !exceptionHeaderNames.contains(name))
				to.setHeaders(from.getHeaders(name));
	}
	
	public static void copyBody(SipMessage from, SipMessage to)
	throws SipException
	{
		if (from.hasBody())
			to.setBody(from.getBodyAsBytes());

		if (from.hasContentType())
			to.setContentType(from.getContentType());
	}
	
	public static boolean hasHeader(SipHeader[] headers, SipHeader header)
	{
		for (int i = 0; i < headers.length; i++)
			if (header.equals(headers[i]))
				return true;
		
		return false;
	}
	
	/**
	 * Removes only the first equal header and returns the input array itself when nothing matches.
	 * The new array keeps the input's runtime component type, so callers can cast it back to
	 * Supported[] or Require[]. Example: with n=4 and a match at 1, index 0 is copied, then
	 * indices 2 and 3 move into 1 and 2.
	 */
	public static SipHeader[] removeHeader(SipHeader[] headers, SipHeader header)
	{
		int indx = -1;
		
		int n = headers.length;
		
		for (int i = 0; i < n; i++)
		{
			if (header.equals(headers[i]))
			{
				indx = i;
				
				break;
			}
		}		
		
		if (indx != -1)
		{
			SipHeader[] dst = (SipHeader[])Array.newInstance(
					headers.getClass().getComponentType(), n - 1);
			
			System.arraycopy(headers, 0, dst, 0, indx);
			System.arraycopy(headers, indx + 1, dst, indx, n - indx - 1);			
			
			return dst;
		}					
		
		return headers;
	}

	
	public static void removeSupported(SipMessage message, String value) throws SipException
	{	   

	    Supported supported = new Supported(value);

	    
	    SipHeader[] arr = removeHeader(
	    		(SipHeader[])message.getSupported(), supported);
	    
	    // The cast holds when getSupported returned a Supported[]-typed array, because
	    // removeHeader preserves that type.
	    message.setSupported((Supported[])arr);	    	   	    	    	    	
	}
	
	public static void setSupported(SipMessage message, String value) throws SipException
	{	   

	    Supported supported = new Supported(value);

	    SipHeader[] sh = (SipHeader[])message.getSupported();
	    
	    // The header's own equals decides the match, so an equal existing value leaves the message
	    // unchanged.
	    if (hasHeader(sh, supported))
	    	return;
	    
	    message.addHeader(supported, false);																						    	   	    	    	    	    	        
	}
	
	public static void removeRequire(SipMessage message, String value) throws SipException
	{	   

	    Require require = new Require(value);

	    
	    SipHeader[] arr = removeHeader(
	    		(SipHeader[])message.getRequires(), require);
	    
	    message.setRequires((Require[])arr);	    	   	    	    	    	
	}
	
	public static void setRequire(SipMessage message, String value) throws SipException
	{	   

	    Require require = new Require(value);

	    SipHeader[] sh = (SipHeader[])message.getRequires();
	    
	    if (hasHeader(sh, require))
	    	return;
	    
	    message.addHeader(require, false);																						    	   	    	    	    	    	        
	}	
}
