package com.oblezo.sip.stack.message.auth;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.ParseState;

/**
 * Challenge header object. Part of both WWW-Authenticate and Proxy-Authenticate
 * header.
 */
public abstract class Challenge implements Cloneable
{

	/**
	 * Realm of authentication.
	 */
	abstract public String getRealm();

	/**
	 * Schena of authentication, as "Digest", "Aka" etc
	 */
	abstract public String getScheme();

	/**
	 * Hook for subclasses; here it accepts every change.
	 */
	public void change() throws SipException
	{

	}

	/**
	 * Generate body of header.
	 */
	abstract public String generateBody();

	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			// Cannot happen, since this class implements Cloneable.
			throw new InternalError();
		}
	}

	/**
	 * Parse the challenge header.
	 * 
	 * @param s
	 *            the parse state to read from.
	 * @param scheme
	 *            the scheme for the header. Used only for overriding default
	 *            scheme during parsing.
	 * 
	 * @return The parsed challenge.
	 */
	public static Challenge parse(ParseState s, String scheme)
			throws SipException
	{
		// Returns null on an empty value. A leading "Digest" is matched case-insensitively only at
		// the current position. Without it, the text is parsed as Digest only when scheme says
		// "Digest".
		s.skipSpaces();
		if (s.isEOL()) return null;
		int w = s.indexOfIgnoreCase("Digest");
		if (s.pos == w)
		{
			s.pos += "Digest".length();
			w = s.pos;
			s.skipSpaces();
			// At least one blank must follow the word, so "Digestrealm=..." is rejected.
			if (w == s.pos) throw new SipException(
					"Challenge: no space after word 'Digest' :" + s);
			return DigestChallenge.parse(s);
		}
		else
		{
			if ("Digest".equals(scheme))
			{
				return DigestChallenge.parse(s);
			}
			else
			{
				throw new SipException("Challenge: wrong challenge scheme :"
						+ s);
			}
		}
	}

}
