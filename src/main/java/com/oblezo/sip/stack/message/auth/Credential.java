/*
 * Credential is the base for the credentials in Authorization and Proxy-Authorization headers. Its
 * static parse skips spaces, returns null at end of line, and hands Digest credentials to
 * DigestCredential; any other scheme throws.
 */
package com.oblezo.sip.stack.message.auth;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.ParseState;

/**
 * Credential header object. Part of both Authorization and Proxy-Authorization
 * header.
 */
public abstract class Credential implements Cloneable
{

	public Credential()
	{
	}

	public abstract String getScheme();

	public void change() throws SipException
	{

	}

	public abstract String generateBody();

	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			throw new InternalError();
		}
	}

	public static Credential parse(ParseState s, String scheme)
			throws SipException
	{
		s.skipSpaces();
		if (s.isEOL()) return null;
		int w = s.indexOfIgnoreCase("Digest");
		// The word counts only where it starts at the current position.
		if (s.pos == w)
		{
			s.pos += "Digest".length();
			w = s.pos;
			s.skipSpaces();
			// Text such as "Digestx" fails here, because the scheme word must be followed by
			// whitespace.
			if (w == s.pos) throw new SipException(
					"Credential: no space after word 'Digest' :" + s);
			return DigestCredential.parse(s);
		}
		else
		{
			// A caller-supplied "Digest" scheme lets parameters be parsed without the leading
			// word.
			if ("Digest".equals(scheme))
			{
				return DigestCredential.parse(s);
			}
			else
			{
				throw new SipException("Credential: wrong scheme :" + s);
			}
		}
	}

}
