package com.oblezo.sip.stack.message.auth;

import com.oblezo.mvutil.base64.Base64Utility;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * AKA (MD5 based).
 */
public class AkaMD5
{
	/** Additional field1 */
	static final int AMFLEN = 2;

	/** Random challenge */
	static final int RANDLEN = 16;

	/** Sequence number */
	static final int SQNLEN = 6;

	/** The authentication token */
	static final int AUTNLEN = 16;

	/** The response string */
	static final int RESLEN = 8;

	/** The MAC */
	static final int MACLEN = 8;

	// The following are the Milenage constants.

	/** The key */
	static final int KLEN = 16;

	/** The integrity key */
	static final int IKLEN = 16;

	/** The confidentiality key */
	static final int CKLEN = 16;

	/** The anonymity key */
	static final int AKLEN = 6;

	/** The OP */
	static final int OPLEN = 16;

	/**
	 * Compute Authorization header value for given "Authorization" or
	 * "Proxy-Authenticate" AKA-MD5 challenge: N= RAND || AUTN || server-data
	 * (at least 32 bytes once decoded), R= RES. Server-data is not processed.
	 * 
	 * @param request
	 *            request for authentication
	 * @param realm
	 *            from WWW-Authenticate header ("realm=")
	 * @param username
	 *            user name
	 * @param Kop
	 *            in format K(16 bytes)-OP(16bytes)-AMF(2bytes) in HEX, or with
	 *            a leading "-" where K is given as ASCII string
	 * @param qop
	 *            "qop" (Quality of Protection Directive)
	 */
	static String createResponse(SipRequest request, String realm,
			String username, String Kop, int algorithm, String uri,
			String nonce, String qop, String nc, String cnonce)
			throws SipException
	{
		// A leading "-" means K is plain ASCII rather than hex; OP and AMF are always hex.
		boolean hex = true;
		if (Kop.startsWith("-"))
		{
			hex = false;
			Kop = Kop.substring(1);
		}
		// Exactly three parts are required, for example 32 hex digits of K, 32 of OP and 4 of AMF.
		String[] s = Kop.split("-");
		if (s.length != 3) throw new SipException(
				"Wrong format of password, for AKA must be K-OP-AMF in HEX");
		byte K[];
		if (hex) K = HexString.toBytes(s[0]);
		else
		{
			// get ASCII representation of first 16 bytes
			K = new byte[16];
			// Takes the low byte of at most 16 chars and zero-pads the rest. For example, "secret"
			// gives 6 bytes followed by 10 zeros, so this path always passes the K length check.
			for (int i = 0, len = Math.min(16, s[0].length()); i < len; i++)
				K[i] = (byte) s[0].charAt(i);
		}
		byte OP[] = HexString.toBytes(s[1]);
		byte AMF[] = HexString.toBytes(s[2]);
		if (K.length != KLEN) throw new SipException("wrong length of K "
				+ K.length + " (must be " + KLEN + ")");
		if (OP.length != OPLEN) throw new SipException("wrong length of OP "
				+ OP.length + " (must be " + OPLEN + ")");
		if (AMF.length != AMFLEN) throw new SipException("wrong length of AMF "
				+ AMF.length + " (must be " + AMFLEN + ")");
		return createResponse(request, realm, username, K, OP, AMF, algorithm,
				uri, nonce, qop, nc, cnonce);
	}

	/**
	 * Nonce layout: RAND(16) | SQN xor AK(6) | AMF(2) | MAC(8). Any bytes beyond these 32 are
	 * ignored.
	 */
	static String createResponse(SipRequest request, String realm,
			String username, byte K[], byte OP[], byte[] AMF_from_password,
			int algorithm, String uri, String nonce, String qop, String nc,
			String cnonce) throws SipException
	{
		if (K == null || OP == null || AMF_from_password == null)
			throw new SipException("not defined K/OP/AMF");
		if (nonce == null) throw new SipException("nonce is null");
		byte[] nonceb;
		try
		{
			// Only the decoded bytes feed the AKA checks; the digest below uses the nonce text
			// exactly as received.
			nonceb = Base64Utility.decode(nonce.getBytes());
		}
		catch (IOException ex)
		{
			throw new SipException("base-64 decode", ex);
		}

		// 16 + 6 + 2 + 8 = 32 bytes minimum.
		if (nonceb.length < RANDLEN + SQNLEN + AMFLEN + MACLEN) throw new SipException(
				"Aka nonce is too short, length=" + nonceb.length
						+ " (must be at least "
						+ (RANDLEN + SQNLEN + AMFLEN + MACLEN) + ")");
		// extract AMF, SQN, RND from nonce received.
		byte[] RND = new byte[RANDLEN];
		byte[] Xk_SQNi = new byte[SQNLEN];
		byte[] AMF_from_nonce = new byte[AMFLEN];
		byte[] MACi = new byte[MACLEN];
		System.arraycopy(nonceb, 0, RND, 0, RANDLEN);
		System.arraycopy(nonceb, RANDLEN, Xk_SQNi, 0, SQNLEN);
		System.arraycopy(nonceb, RANDLEN + SQNLEN, AMF_from_nonce, 0, AMFLEN);
		System.arraycopy(nonceb, RANDLEN + SQNLEN + AMFLEN, MACi, 0, MACLEN);
		// Rejects the challenge on an AMF mismatch before any cipher work is done.
		if (!Arrays.equals(AMF_from_nonce, AMF_from_password)) throw new SipException(
				"wrong AMF in nonce");

		Rijndael32Bit cipher = new Rijndael32Bit();
		byte[] RES, CK, IK, MAC, AK, OPc;
		try
		{
			// The cipher must be keyed with K first; OPc is then needed by every f-function.
			cipher.init(K);
			// compute OPc
			OPc = Milenage.computeOpC(cipher, OP);
			// compute all needed values
			RES = Milenage.f2(cipher, RND, OPc);
			CK = Milenage.f3(cipher, RND, OPc);
			IK = Milenage.f4(cipher, RND, OPc);
			AK = Milenage.f5(cipher, RND, OPc);
		}
		catch (InvalidKeyException e)
		{
			throw new SipException("invalid key", e);
		}

		// Extract SQN
		byte SQN[] = new byte[SQNLEN];
		// The SQN is recovered by XOR with AK from f5, so AK must be computed before the MAC can
		// be checked.
		for (int i = 0; i < SQNLEN; i++)
			SQN[i] = (byte) (Xk_SQNi[i] ^ AK[i]);
		// validate MAC
		try
		{
			MAC = Milenage.f1(cipher, RND, OPc, SQN, AMF_from_password);
		}
		catch (InvalidKeyException e)
		{
			throw new SipException("invalid key", e);
		}
		// A mismatch means the nonce was not produced with this K/OP/AMF, and no response is
		// built.
		if (!Arrays.equals(MAC, MACi)) throw new SipException(
				"Authentication nonce is wrong");

		// prepare result
		switch (algorithm)
		{
		// Version 1 uses the raw RES bytes as the digest password.
		case 1:
			return createMD5Response(request, realm, username, RES, uri, nonce,
					qop, nc, cnonce);

		// Version 2 uses as the password the Base64 of HMAC-MD5, keyed with RES || IK || CK, over
		// a fixed label.
		case 2:
			// create authorization hash
			// RES + IK + CK
			byte[] key = new byte[RES.length + IK.length + CK.length];
			System.arraycopy(RES, 0, key, 0, RES.length);
			System.arraycopy(IK, 0, key, RES.length, IK.length);
			System.arraycopy(CK, 0, key, RES.length + IK.length, CK.length);
			try
			{
				RES = Base64Utility.encode(getHMacMD5(key,
						"http-digest-akav2-password".getBytes()));
			}
			catch (Throwable e)
			{
				throw new SipException("error Base64 HMAC-MD5", e);
			}
			return createMD5Response(request, realm, username, RES, uri, nonce,
					qop, nc, cnonce);

		default:
			throw new SipException("unknown AKA version");
		}
	}

	/**
	 * Digest response with RES in the password slot of HA1. Returns null on any failure, so
	 * callers must check for it.
	 */
	static String createMD5Response(SipRequest request, String realm,
			String username, byte[] RES, String uri, String nonce, String qop,
			String nc, String cnonce)
	{
		try
		{
			// create HA1
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(username.getBytes());
			baos.write(':');
			baos.write(realm.getBytes());
			baos.write(':');
			baos.write(RES);
			String HA1 = HexString.toHex(MessageDigest.getInstance("MD5")
					.digest(baos.toByteArray()));

			// create HA2
			String A2 = request.getCSeq().getMethod() + ":" + uri;
			MessageDigest md = MessageDigest.getInstance("MD5");

			md.update(A2.getBytes());
			// For auth-int the body hash is appended; a missing body is hashed as empty.
			if ("auth-int".equalsIgnoreCase(qop))
			{
				byte[] body = request.hasBody() ? request.getBodyAsBytes() : new byte[0];
				md.update((":" + HexString.toHex(MessageDigest.getInstance("MD5")
						.digest(body))).getBytes());
			}
			String HA2 = HexString.toHex(md.digest());

			// build KD
			StringBuilder result = new StringBuilder();
			result.append(HA1).append(':').append(nonce).append(':');
			// Without auth or auth-int as qop, the short form HA1:nonce:HA2 is used.
			if ("auth".equalsIgnoreCase(qop)
					|| "auth-int".equalsIgnoreCase(qop))
			{
				result.append(nc).append(':').append(cnonce).append(':')
						.append(qop).append(':');
			}
			result.append(HA2);

			// get MD of KD
			result = new StringBuilder(HexString.toHex((MessageDigest
					.getInstance("MD5")).digest(result.toString().getBytes())));

			return result.toString();
		}
		catch (Throwable e)
		{
			return null;
		}
	}

	private static byte[] getHMacMD5(byte[] k, byte[] v)
			throws NoSuchAlgorithmException, InvalidKeyException
	{

		SecretKeySpec keySpec = new SecretKeySpec(k, 0, k.length, "HMacMD5");
		Mac hmacMD5 = Mac.getInstance("HmacMD5");
		hmacMD5.init(keySpec);
		hmacMD5.update(v);
		return hmacMD5.doFinal();
	}

}
