/*
 * Builds, parses, serializes and compares the credentials of a SIP Digest Authorization header.
 * Both request constructors copy realm, nonce, opaque and algorithm from a DigestChallenge and
 * pick a qop. When a qop is chosen they also fill nc and cnonce, then compute the response with
 * the MD5 or AKA helper that matches the algorithm. parse fills the same package-private fields
 * from parsed name/value pairs and uses check to reject results missing a required field.
 * generateBody writes the fields back out as a header value, and one static flag shared by every
 * instance decides how qop is quoted.
 */
package com.oblezo.sip.stack.message.auth;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.ParseState;
import com.oblezo.sip.stack.message.SipHeaderWithParam;
import com.oblezo.sip.stack.message.SipRequest;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class DigestCredential extends Credential
{
	/**
	 * Global switch read by generateBody on every instance, so setting it changes how all
	 * credentials serialize, not just ones created afterwards.
	 */
	static boolean useQopWithoutQuotes;

	public static void setUseQopWithoutQuotes(boolean useQopWithoutQuotes)
	{
		DigestCredential.useQopWithoutQuotes = useQopWithoutQuotes;
	}

	public DigestCredential()
	{
		// nothing
	}

	/**
	 * Answers the challenge with a nonce count of 1 and a cnonce from
	 * DigestChallenge.generateRandomString; the other request constructor lets the caller supply
	 * both instead.
	 */
	public DigestCredential(SipRequest request, DigestChallenge challenge,
			String userName, String password) throws SipException
	{
		this.username = userName;
		this.realm = challenge.getRealm();
		this.nonce = challenge.getNonce();
		this.uri = "sip:" + request.getRequestURL().getHost();
		this.opaque = challenge.getOpaque();
		this.algorithm = challenge.getAlgorithm();

		this.qop = null;
		// When the challenge lists both, "auth" wins because it is tested first; with neither,
		// qop, nc and cnonce stay null and the response is computed without them.
		if (challenge.qopContains("auth"))
			this.qop = "auth";
		else if (challenge.qopContains("auth-int"))
			this.qop = "auth-int";
		
		if (this.qop != null)
		{
			this.nc = "00000001";
			this.cnonce = DigestChallenge
					.generateRandomString("Example Corp 2002");
		}

		// A challenge without an algorithm is treated as MD5. The response must be computed after
		// qop, nc and cnonce are set, because they are passed into the hash helpers.
		if (this.algorithm == null || "MD5".equalsIgnoreCase(this.algorithm))
		{
			this.response = DigestChallenge.createResponse(request, realm,
					username, password, this.algorithm, uri, nonce, qop, nc,
					cnonce);
		}
		else if ("AKAv1-MD5".equalsIgnoreCase(this.algorithm))
		{
			this.response = AkaMD5.createResponse(request, realm, username,
					password, 1, uri, nonce, qop, nc, cnonce);
		}
		else if ("AKAv2-MD5".equalsIgnoreCase(this.algorithm))
		{
			this.response = AkaMD5.createResponse(request, realm, username,
					password, 2, uri, nonce, qop, nc, cnonce);
		}
		else
		{
			// Any other algorithm makes construction fail, so a constructed credential always has
			// a response.
			throw new SipException("algorithm " + this.algorithm
					+ " is not supported");
		}

	}
	
	/**
	 * Same flow as the constructor above, but the caller supplies the cnonce and nonce count,
	 * which lets repeated requests against one nonce count upward.
	 */
	public DigestCredential(SipRequest request, DigestChallenge challenge,
			String userName, String password, String cnonce, long nonceCount) throws SipException
	{
		this.username = userName;
		this.realm = challenge.getRealm();
		this.nonce = challenge.getNonce();
		this.uri = "sip:" + request.getRequestURL().getHost();
		this.opaque = challenge.getOpaque();
		this.algorithm = challenge.getAlgorithm();

		this.qop = null;
		if (challenge.qopContains("auth"))
			this.qop = "auth";
		else if (challenge.qopContains("auth-int"))
			this.qop = "auth-int";
		
		if (this.qop != null)
		{
			this.cnonce = cnonce;
			
			// Worked example: nonceCount 26 gives "1a", which is padded to "0000001a". A value
			// needing more than 8 hex digits, including any negative count (16 digits), gets no
			// padding.
			String ncs = Long.toHexString(nonceCount);
			
			StringBuilder ncb = new StringBuilder();
			
			// pad the nonce count to 8 hex digits
			for (int i = 0; i < (8 - ncs.length()); i++)
				ncb.append('0');
			
			ncb.append(ncs);
			
			this.nc = ncb.toString();
		}

		if (this.algorithm == null || "MD5".equalsIgnoreCase(this.algorithm))
		{
			this.response = DigestChallenge.createResponse(request, realm,
					username, password, algorithm, uri, nonce, qop, nc,
					this.cnonce);
		}
		else if ("AKAv1-MD5".equalsIgnoreCase(this.algorithm))
		{
			this.response = AkaMD5.createResponse(request, realm, username,
					password, 1, uri, nonce, qop, nc, this.cnonce);
		}
		else if ("AKAv2-MD5".equalsIgnoreCase(this.algorithm))
		{
			this.response = AkaMD5.createResponse(request, realm, username,
					password, 2, uri, nonce, qop, nc, this.cnonce);
		}
		else
		{
			throw new SipException("algorithm " + this.algorithm
					+ " is not supported");
		}
	}

	public String getUserName()
	{
		return username;
	}

	public void setUserName(String userName) throws SipException
	{
		change();
		this.username = userName;
	}

	public String getRealm()
	{
		return realm;
	}

	public void setRealm(String realm) throws SipException
	{
		change();
		this.realm = realm;
	}

	public String getNonce()
	{
		return nonce;
	}

	public void setNonce(String nonce) throws SipException
	{
		change();
		this.nonce = nonce;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri) throws SipException
	{
		change();
		this.uri = uri;
	}

	public String getResponse()
	{
		return response;
	}

	public void setResponse(String response) throws SipException
	{
		change();
		this.response = response;
	}

	/**
	 * An absent algorithm means MD5 here; equals compares through this method so null and "MD5"
	 * match.
	 */
	public String getAlgorithmWithDefault()
	{
		return algorithm == null ? "MD5" : algorithm;
	}

	public boolean hasAlgorithm()
	{
		return algorithm != null;
	}

	public String getAlgorithm()
	{
		return algorithm;
	}

	public void setAlgorithm(String algorithm) throws SipException
	{
		change();
		this.algorithm = algorithm;
	}

	public String getCnonce()
	{
		return cnonce;
	}

	public void setCnonce(String cNonce) throws SipException
	{
		change();
		this.cnonce = cNonce;
	}

	public String getOpaque()
	{
		return opaque;
	}

	public void setOpaque(String opaque) throws SipException
	{
		change();
		this.opaque = opaque;
	}

	public String getQop()
	{
		return qop;
	}

	public void setQop(String qop) throws SipException
	{
		change();
		this.qop = qop;
	}

	public String getNc()
	{
		return nc;
	}

	public void setNc(String nc) throws SipException
	{
		change();
		this.nc = nc;
	}

	/**
	 * Produces a value such as Digest
	 * username="u",realm="r",nonce="n",response="x",uri="sip:h",algorithm=MD5,qop="auth",nc=00000001,cnonce="c".
	 * The first four fields are always written and the rest only when non-null. algorithm and nc
	 * are never quoted.
	 */
	@Override
	public String generateBody()
	{
		StringBuilder res = new StringBuilder();
		
		res.append("Digest ");
		res.append("username=\"");
		res.append(username);
		res.append('\"');

		res.append(",realm=\"");
		res.append(realm);
		res.append('\"');

		res.append(",nonce=\"");
		res.append(nonce);
		res.append('\"');

		res.append(",response=\"");
		res.append(response);
		res.append('\"');

		if (uri != null)
		{
			res.append(",uri=\"");
			res.append(uri);
			res.append('\"');
		}

		if (algorithm != null)
		{
			res.append(",algorithm=");
			res.append(algorithm);
		}

		if (opaque != null)
		{
			res.append(",opaque=\"");
			res.append(opaque);
			res.append('\"');
		}

		if (qop != null)	
		{
			// Quoting of qop follows the static flag set through setUseQopWithoutQuotes.
			if (useQopWithoutQuotes)
			{
				res.append(",qop=");
				res.append(qop);
			} else
			{
				res.append(",qop=\"");
				res.append(qop);
				res.append('\"');
			}
		}

		if (nc != null)
		{
			res.append(",nc=");
			res.append(nc);
		}

		if (cnonce != null)
		{
			res.append(",cnonce=\"");
			res.append(cnonce);
			res.append('\"');
		}

		
		return res.toString();
	}

	@Override
	public String toString()
	{
		return generateBody();
	}

	/**
	 * Returns null when only spaces remain on the line. Keys are matched case-sensitively, and
	 * unrecognized parameters are ignored.
	 */
	public static Credential parse(ParseState state) throws SipException
	{
		state.skipSpaces();

		if (state.isEOL())
		{
			return null;
		}

		DigestCredential res = new DigestCredential();
		Map<String, String> map = new TreeMap<String, String>();
		SipHeaderWithParam.parseAuthenticationParameters(map, state);

		for (Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator(); iter
				.hasNext();)
		{
			Map.Entry<String, String> entry = iter.next();

			String key = entry.getKey();
			String val = entry.getValue();

			if (key.equals("username"))
				res.username = val;
			else if (key.equals("realm"))
				res.realm = val;
			else if (key.equals("nonce"))
				res.nonce = val;
			else if (key.equals("uri"))
				res.uri = val;
			else if (key.equals("response"))
				res.response = val;
			else if (key.equals("algorithm"))
				res.algorithm = val;
			else if (key.equals("cnonce"))
				res.cnonce = val;
			else if (key.equals("opaque"))
				res.opaque = val;
			else if (key.equals("qop"))
				res.qop = val;
			else if (key.equals("nc"))
				res.nc = val;
		}

		// A parsed credential must carry username, realm, nonce, response and uri; otherwise a
		// SipException is thrown instead of returning.
		res.check();

		return res;
	}

	/**
	 * Called only from parse; the constructors and setters don't run it.
	 */
	void check() throws SipException
	{
		if (username == null)
		{
			throw new SipException("no username");
		}

		if (realm == null)
		{
			throw new SipException("no realm");
		}

		if (nonce == null)
		{
			throw new SipException("no nonce");
		}

		if (response == null)
		{
			throw new SipException("no response");
		}

		if (uri == null)
		{
			throw new SipException("no uri");
		}
	}
	
	/**
	 * Null-safe equality: two nulls are equal, but null and a value are not.
	 */
	private static boolean strEquals(String str1, String str2)
	{
		return str1 != null ? str1.equals(str2) : str2 == null;
	}

	/**
	 * Compares field by field, treating a missing algorithm as equal to an explicit "MD5".
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof DigestCredential))
			return false;
		
		DigestCredential d = (DigestCredential)obj;
		
		if (!strEquals(username, d.username))
			return false;
		
		if (!strEquals(realm, d.realm))
			return false;
		
		if (!strEquals(uri, d.uri))
			return false;
		
		if (!strEquals(response, d.response))
			return false;
		
		if (!getAlgorithmWithDefault().equals(d.getAlgorithmWithDefault()))
			return false;
		
		if (!strEquals(nonce, d.nonce))
			return false;
		
		if (!strEquals(cnonce, d.cnonce))
			return false;
		
		if (!strEquals(qop, d.qop))
			return false;
		
		if (!strEquals(nc, d.nc))
			return false;
		
		if (!strEquals(opaque, d.opaque))
			return false;
			
		return true;
	}
	
	@Override
	public int hashCode()
	{
		return 
			(((((((((username != null ? username.hashCode() : 0 ) * 29 +
					(realm != null ? realm.hashCode() : 0)) * 29 +
					(uri != null ? uri.hashCode() : 0)) * 29 + 
					(response != null ? response.hashCode() : 0)) * 29 +
					(algorithm != null ? algorithm.hashCode() : 0)) * 29 + 
					(nonce != null ? nonce.hashCode() : 0)) * 29 +
					(cnonce != null ? cnonce.hashCode() : 0)) * 29 +
					(qop != null ? qop.hashCode() : 0)) * 29 +
					(nc != null ? nc.hashCode() : 0)) * 29 +
					(opaque != null ? opaque.hashCode() : 0);
					
	}
	
	@Override
	public String getScheme()
	{
		return "Digest";
	}
	
	/**
	 * Package-private so that parse and check can fill and test them directly, bypassing the
	 * setters.
	 */
	String username;
	String realm;
	String nonce;
	String uri;
	String opaque;
	String algorithm;
	String qop;
	String nc;
	String cnonce;
	String response;
}
