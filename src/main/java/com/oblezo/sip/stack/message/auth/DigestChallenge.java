package com.oblezo.sip.stack.message.auth;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.ParseState;
import com.oblezo.sip.stack.message.SipHeaderWithParam;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipURL;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Challenge for Digest authentication method.
 */
public class DigestChallenge extends Challenge
{
	/* Member variables */

	/** realm name */
	String realm;

	/**
	 * A null field means the parameter is absent; generateBody() omits it.
	 */
	String domain;
	String nonce;
	String opaque;
	String algorithm;

	/** staleness of provided information by User Agent */
	Boolean stale;

	String[] qopOptions;

	/* Constructors */

	public DigestChallenge()
	{
	}

	public DigestChallenge(String realm, String domain, String nonce,
			String algorithm)
	{
		this.realm = realm;
		this.domain = domain;
		this.nonce = nonce;
		this.algorithm = algorithm;
	}

	/**
	 * Domain comes from the request URL, with "sip" as the default scheme, for example
	 * "sip:example.com". The nonce is a fresh random hex string.
	 */
	public DigestChallenge(SipRequest request, String realm)
	{
		this.realm = realm;
		// Predefined domain.
		SipURL url = request.getRequestURL();
		String protocol = (url.hasProtocol()) ? url.getProtocol() : "sip";
		domain = protocol + ":" + url.getHost();
		// caluclate random nonce;
		nonce = generateRandomString("Programmers: Alex Sample, Jordan Sample, Casey Sample");
	}

	/**
	 * Digest response: MD5(HA1:nonce[:nc:cnonce:qop]:HA2). The algorithm name goes straight to
	 * MessageDigest.getInstance(), so a name it does not know yields null. Any failure returns
	 * null.
	 */
	static String createResponse(SipRequest request, String realm,
			String username, String password, String algorithm, String uri,
			String nonce, String qop, String nc, String cnonce)
	{
		if (algorithm == null) algorithm = "MD5";
		try
		{
			// create HA1
			String ha1 = username + ":" + realm + ":" + password;
			String HA1 = HexString.toHex(MessageDigest.getInstance(algorithm)
					.digest(ha1.getBytes()));

			// create HA2
			String a2 = request.getCSeq().getMethod() + ":" + uri;
			MessageDigest md = MessageDigest.getInstance(algorithm);

			md.update(a2.getBytes());
			// For auth-int the body hash is appended; a missing body is hashed as empty.
			if ("auth-int".equalsIgnoreCase(qop))
			{
				byte[] body = request.hasBody() ? request.getBodyAsBytes() : new byte[0];
				md.update((":" + HexString.toHex(MessageDigest.getInstance(algorithm)
						.digest(body))).getBytes());
			}
			String HA2 = HexString.toHex(md.digest());

			// build KD
			StringBuilder result = new StringBuilder();
			result.append(HA1).append(':').append(nonce).append(':');
			if ("auth".equalsIgnoreCase(qop)
					|| "auth-int".equalsIgnoreCase(qop))
			{
				result.append(nc).append(':').append(cnonce).append(':')
						.append(qop).append(':');
			}
			result.append(HA2);

			// get MD of KD
			result = new StringBuilder(HexString.toHex((MessageDigest
					.getInstance(algorithm)).digest(result.toString().getBytes())));

			return result.toString();
		}
		catch (Throwable e)
		{
			return null;
		}
	}

	/* Access methods */

	/**
	 * Get realm name.
	 * 
	 * @return realm name.
	 */
	public String getRealm()
	{
		return this.realm;
	}

	/**
	 * Set realm name.
	 * 
	 * @param realm
	 *            realm name.
	 */
	public void setRealm(String realm) throws SipException
	{
		change();
		this.realm = realm;
	}

	/**
	 * Get all domains protected by this challenge
	 * 
	 * @return List of domains
	 */
	public String getDomain()
	{
		return domain;
	}

	/**
	 * Check if domain field is present.
	 * 
	 * @return true if domain present.
	 */
	public boolean hasDomain()
	{
		return domain != null;
	}

	/**
	 * Sets domains protected by this challenge
	 * 
	 * @param domain
	 *            List of domains
	 */
	public void setDomain(String domain) throws SipException
	{
		change();
		this.domain = domain;
	}

	/**
	 * Get serversided calculated nonce.
	 * 
	 * @return nonce string.
	 */
	public String getNonce()
	{
		return nonce;
	}

	/**
	 * Set serversided calculated nonce.
	 * 
	 * @param nonce
	 *            nonce string.
	 */
	public void setNonce(String nonce) throws SipException
	{
		change();
		this.nonce = nonce;
	}

	/**
	 * Get server-specific data, optaque to client.
	 */
	public String getOpaque()
	{
		return opaque;
	}

	/**
	 * has opaque
	 */
	public boolean hasOpaque()
	{
		return opaque != null;
	}

	/**
	 * Set server-specific data, optaque to client.
	 * 
	 * @param opaque
	 *            data that client should return in all replies in challenged
	 *            domain.
	 */
	public void setOpaque(String opaque) throws SipException
	{
		change();
		this.opaque = opaque;
	}

	/**
	 * Check if stale field is present.
	 * 
	 * @return true if stale field present.
	 */
	public boolean hasStale()
	{
		return this.stale != null;
	}

	/**
	 * Get indication of nonce staleness.
	 * 
	 * @return null if stale not present, true if last nonce was stale.
	 */
	public Boolean getStale()
	{
		return this.stale;
	}

	/**
	 * Set indication of nonce staleness.
	 * 
	 * @param stale
	 *            true if last nonce was stale
	 */
	public void setStale(boolean stale) throws SipException
	{
		this.stale = stale;
	}

	/**
	 * Get algorithm.
	 */
	public String getAlgorithmWithDefault()
	{
		// An absent algorithm counts as MD5, so equals() treats absent and "MD5" as the same.
		return (algorithm == null) ? "MD5" : algorithm;
	}

	/**
	 * Get the algorithme
	 */
	public String getAlgorithm()
	{
		return this.algorithm;
	}

	/**
	 * Check that algorithme present.
	 * 
	 * @return true if "algorithm" field present.
	 */
	public boolean hasAlgorithm()
	{
		return this.algorithm != null;
	}

	/**
	 * Set algorithm.
	 * 
	 * @param algorithm
	 *            algorithm name.
	 */
	public void setAlgorithm(String algorithm)
	{
		this.algorithm = algorithm;
	}

	public boolean hasQopOptions()
	{
		return qopOptions != null;
	}

	public String[] getQopOptions()
	{
		return qopOptions;
	}

	public void setQopOptions(String qopOptions[])
	{
		this.qopOptions = qopOptions;
	}

	/**
	 * Exact, case-sensitive match. Parsed options are stored in lowercase, so compare against
	 * lowercase values.
	 */
	public boolean qopContains(String val)
	{
		if (qopOptions == null) return false;
		for (int i = 0; i < qopOptions.length; i++)
			if (qopOptions[i].equals(val)) return true;
		return false;
	}

	/**
	 * Return the string representation of this object.
	 * 
	 * @return the string representation of this header.
	 */
	public String toString()
	{
		return generateBody();
	}

	/* Generators */

	public String generateBody()
	{
		// realm and nonce are always written and print "null" when unset. stale and algorithm are
		// unquoted, and qop is quoted and comma-joined. For example: Digest
		// realm="a",nonce="n",qop="auth,auth-int".
		StringBuilder appendable = new StringBuilder();
		appendable.append("Digest ");
		appendable.append("realm").append('=').append('"').append(realm)
				.append('"');
		appendable.append(",nonce").append('=').append('"').append(nonce)
				.append('"');
		if (hasDomain())
		{
			appendable.append(",domain").append('=').append('"').append(domain)
					.append('"');
		}
		if (hasOpaque())
		{
			appendable.append(",opaque").append('=').append('"').append(opaque)
					.append('"');
		}
		if (hasStale())
		{
			appendable.append(",stale").append('=').append(stale);
		}
		if (algorithm != null)
		{
			appendable.append(",algorithm").append('=').append(algorithm);
		}
		if (hasQopOptions())
		{
			appendable.append(",qop").append('=').append('"');
			for (int i = 0; i < qopOptions.length; i++)
			{
				if (i != 0) appendable.append(",");
				appendable.append(qopOptions[i]);
			}
			appendable.append('"');
		}
		return appendable.toString();
	}

	/* Parses */

	/**
	 * Parse the challenge (Everything but the Response parameter).
	 * 
	 * @param s
	 *            a string containing the challenge to be parsed
	 */
	public static DigestChallenge parse(ParseState s) throws SipException
	{
		s.skipSpaces();
		if (s.isEOL()) return null;
		DigestChallenge d = new DigestChallenge();
		// Parameters are visited in key order, and unknown keys are ignored.
		Map<String, String> parameters = new TreeMap<String, String>();
		// "Authorization" HCOLON
		// Digest ...

		// LWS ...
		SipHeaderWithParam.parseAuthenticationParameters(parameters, s);
		for (Map.Entry<String, String> e : parameters.entrySet())
		{
			String key = e.getKey();
			String value = e.getValue();
			if (key.equals("realm"))
			{
				d.realm = value;
			}
			else if (key.equals("domain"))
			{
				d.domain = value;
			}
			else if (key.equals("nonce"))
			{
				d.nonce = value;
			}
			else if (key.equals("opaque"))
			{
				d.opaque = value;
			}
			else if (key.equals("stale"))
			{
				// stale = (true|false)
				d.stale = Boolean.valueOf(value);
			}
			else if (key.equals("algorithm"))
			{
				d.algorithm = value;
			}
			else if (key.equals("qop"))
			{
				d.qopOptions = parseQopOptions(value);
			}
		}

		return d;
	}

	/**
	 * Parse a list of Qop Values.
	 */
	public static String[] parseQopOptions(String qopOptions)
			throws SipException
	{
		// qop-options#
		// qop-options = "qop" EQUAL DQUOTE qop-value
		// *("," qop-value) DQUOTE
		// qop-value = "auth" / "auth-int" / token

		ArrayList<String> options = new ArrayList<String>();
		// Both comma and space split the list, and tokens are lowercased. For example, "Auth,
		// auth-int" gives [auth, auth-int], and an empty value gives an empty array rather than
		// null.
		StringTokenizer st = new StringTokenizer(qopOptions, ", ");
		while (st.hasMoreTokens())
			options.add(st.nextToken().toLowerCase());
		String[] result = new String[options.size()];
		options.toArray(result);
		return result;

	}

	/* Unique nonce */

	static int incrementValue;

	private static final SecureRandom RANDOM = new SecureRandom();

	public static String generateRandomString(String seed)
	{
		// Mixes the counter, the seed and the current time with 16 random bytes. The MD5 output
		// gives 32 hex chars.
		String rndString = incrementValue++ + seed + System.currentTimeMillis();
		byte[] rndBytes = null;
		byte[] randomPart = new byte[16];
		RANDOM.nextBytes(randomPart);
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(randomPart);
			md.update(rndString.getBytes());
			rndBytes = md.digest();
		}
		catch (NoSuchAlgorithmException ex)
		{
		}
		return HexString.toHex(rndBytes);
	}

	/**
	 * Null-safe: two nulls are equal, and a null never equals a non-null value.
	 */
	private static boolean strEquals(String s1, String s2)
	{
		if (s1 != null) return s1.equals(s2);
		else return s2 == null;
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof DigestChallenge)) return false;
		DigestChallenge that = (DigestChallenge) obj;
		if (!strEquals(realm, that.realm)) return false;
		if (!strEquals(domain, that.domain)) return false;
		if (!strEquals(nonce, that.nonce)) return false;
		if (!strEquals(opaque, that.opaque)) return false;
		if (!getAlgorithmWithDefault().equals(that.getAlgorithmWithDefault()))
			return false;
		if (stale != null ? !stale.equals(that.stale) : that.stale != null)
			return false;
		// qop lists must match element by element in the same order; the same set in another order
		// is not equal.
		if (qopOptions != null)
		{
			if (that.qopOptions != null
					&& qopOptions.length == that.qopOptions.length)
			{
				for (int i = 0; i < qopOptions.length; i++)
				{
					if (!qopOptions[i].equals(that.qopOptions[i])) return false;
				}
			}
			else return false;
		}
		else if (that.qopOptions != null) return false;
		return true;

	}

	/**
	 * Order-sensitive, consistent with the element-by-element comparison in equals().
	 */
	private int qopOptionsHash()
	{
		int result = 0;
		if (qopOptions != null)
		{
			for (int i = 0; i < qopOptions.length; i++)
			{
				result = 29 * result
						+ (qopOptions[i] != null ? qopOptions[i].hashCode()
								: 0);
			}
		}
		return result;
	}

	public int hashCode()
	{
		int hash = (realm != null ? realm.hashCode() : 0);
		hash = hash * 29 + (domain != null ? domain.hashCode() : 0);
		hash = hash * 29 + (nonce != null ? nonce.hashCode() : 0);
		hash = hash * 29 + (opaque != null ? opaque.hashCode() : 0);
		hash = hash * 29 + (stale != null ? stale.hashCode() : 0);
		hash = hash * 29 + getAlgorithmWithDefault().hashCode();
		hash = hash * 29 + qopOptionsHash();
		return hash;
	}

	/**
	 * Clone of DigestChallenge
	 */
	public Object clone()
	{
		DigestChallenge c = (DigestChallenge) super.clone();
		// Copies the array so that changes to one instance's qop list do not reach the other.
		if (qopOptions != null) c.qopOptions = (String[]) qopOptions.clone();
		return c;
	}

	public String getScheme()
	{
		return "Digest";
	}

}
