/*
 * Parses, holds and re-serializes an SDP crypto attribute value of the form "<tag> <suite>
 * <key-params> [session params]". The nested KeyParam does the same for each single
 * "method:key|lifetime|mki" key entry. The string constructor splits on whitespace and hands each
 * ';'-separated key entry to KeyParam's parsing constructor. It then walks the remaining tokens
 * for flags, KDR, WSH, FEC_ORDER and FEC_KEY. toString rebuilds the text in a fixed order and
 * requires tag, suite and at least one key param to be set first. equals compares every field, and
 * key lists are compared in order.
 */
package com.oblezo.sdp.util;

import com.oblezo.mvutil.base64.Base64DecoderStream;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptoAttr {	
    private static final Logger log = LoggerFactory.getLogger("CryptoAttr");
	
	/**
	 * Suite names other than the three listed are parsed to UNKNOWN_SUITE instead of being
	 * rejected.
	 */
	public enum Suite {
		AES_CM_128_HMAC_SHA1_80,
		AES_CM_128_HMAC_SHA1_32,
		F8_128_HMAC_SHA1_80,
		UNKNOWN_SUITE
	}
	
	/**
	 * Parsed from a FEC_ORDER= token by exact enum name after upper-casing, so these two constant
	 * names are the only accepted values.
	 */
	public enum FecOrder {
		FEC_SRTP,
		SRTP_FEC
	}
	
	public static class KeyParam {
		static final String INLINE= "inline";
		
		String method;
		String keySalt;	
		/**
		 * -1 means no lifetime was given; otherwise it is the exponent n of 2^n, so 20 stands for
		 * 1048576 (see getLifetimeValue).
		 */
		int lifetime= -1;
		
		/**
		 * -1 means no MKI; the duplicate check in the parser and the MKI part of toString both
		 * test this value, and mkiLength stays 0 when absent.
		 */
		long mkiValue= -1;
		int mkiLength= 0;
		
		public KeyParam() {}
		
		// <method>:<key salt>[|2^<lifetime>][|<mki>:<mki length>]
		public KeyParam(String keyParam) {
			// Only the first ':' separates the method from the rest, so later colons, such as the
			// MKI separator, stay in the remainder.
			int pos0= keyParam.indexOf(':');
			
			if (pos0 == -1) 
				throw new IllegalArgumentException("keyParam: cannot find ':' in "+keyParam);
			
			method= keyParam.substring(0, pos0);
			
			keyParam= keyParam.substring(pos0+1);
			
			StringTokenizer st= new StringTokenizer(keyParam, "|");
			
			int nTokens= st.countTokens();
			
			// After the method, at most three '|' parts are allowed: the key salt, then a lifetime
			// and an MKI in either order.
			if (nTokens > 3)
				throw new IllegalArgumentException("keyParam: too much tokens ("+nTokens+") in "+keyParam);
			
			// The first part is always the key salt; if nothing follows the ':' this call throws
			// NoSuchElementException.
			keySalt= st.nextToken();
			
			while (st.hasMoreTokens()) {
				String v= st.nextToken();
				
				// A part is classed by content, not position: any "2^" makes it a lifetime,
				// otherwise a ':' makes it an MKI, so "2^20" gives lifetime 20 and "1:4" gives
				// mkiValue 1 and mkiLength 4; anything else is rejected.
				int p0= v.indexOf("2^");
				int p1= v.indexOf(':');
								
				if (p0 != -1) {
					// found lifetime
					if (lifetime != -1)
						throw new IllegalArgumentException("keyParam: lifetime duplicated in "+keyParam);
					
					// The text after "2^" must be a plain int, so "2^x" fails the parse and is
					// rethrown as IllegalArgumentException.
					String svalue= v.substring(p0+2);
				
					try {
						lifetime= Integer.parseInt(svalue);
					} catch (NumberFormatException ex) {
						throw new IllegalArgumentException("keyParam: wrong lifetime in "+keyParam);
					}
					
				} else if (p1 != -1) {					
					if (mkiValue != -1)
						throw new IllegalArgumentException("keyParam: mki value duplicated in "+keyParam);
					
					String vstr= v.substring(0,p1);
					String mkilstr= v.substring(p1+1);
					
					try {
						mkiValue= Long.parseLong(vstr);
					} catch (NumberFormatException ex) {
						throw new IllegalArgumentException("keyParam: wrong mki value in "+keyParam);
					};
					
					try {
						mkiLength= Integer.parseInt(mkilstr);
					} catch (NumberFormatException ex) {
						throw new IllegalArgumentException("keyParam: wrong mki length in "+keyParam);
					};
										
				} else throw new IllegalArgumentException("keyParam: unknown token: "+v+" in "+keyParam); 
			}
		}
		
		public KeyParam(String method, String keySalt) {
			this.method= method;
			this.keySalt= keySalt;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof KeyParam)) return false;

		    log.debug("Compare key params");
			
			KeyParam kp= (KeyParam) obj;
			
			// The method is compared ignoring case through strEquals. The key salt, lifetime and
			// the MKI fields must match exactly.
			if (!strEquals(method, kp.method)) {
			    log.debug("No equals methods");
				return false;
			}
			
			if (keySalt == null ? kp.keySalt != null : !keySalt.equals(kp.keySalt)) {
			    log.debug("No equals salts");
				return false;
			}

			log.debug("salts are equals");
			
			if (lifetime != kp.lifetime) {
			    log.debug("No equals lifetime");
				return false;
			}
			
			if (mkiValue != kp.mkiValue) {
			    log.debug("No equals mkiValue");
				return false;
			} 
			
			if (mkiLength != kp.mkiLength) {
			    log.debug("No equals mki length");
				return false;
			}
			
			log.debug("key params are equals");
			
			return true;		
		}
		
		@Override
		public int hashCode() {
			// Uses only keySalt and lifetime, which equals compares exactly, so equal key params
			// always share a hash; the case-insensitive method is left out, so methods that differ
			// only in case do not hash apart.
			return 31 * (keySalt == null ? 0 : keySalt.hashCode()) + lifetime;
		}
		
		public void setMethod(String method) {
			this.method= method;
		}
		
		public void setKeySalt(String keySalt) {
			this.keySalt= keySalt;
		}
		
		public void setLifetime(int lifetime) {
			this.lifetime= lifetime;
		}
				
		public void setMki(long mki, int mkiLength) {
			this.mkiValue= mki;
			this.mkiLength= mkiLength;
		}
		
		public String getMethod() {
			return method;
		}
		
		public String getKeySalt() {
			return keySalt;
		}
			
		public byte[] getKeySaltBytes() {
			if (keySalt == null) return null;
			// Decodes the key-salt text as base64 into raw bytes and returns null when no key salt
			// is set.
			return Base64DecoderStream.decode(keySalt.getBytes());
		}
		
		public int getLifetime() {
			return lifetime;
		}
		
		/**
		 * Expands the stored exponent: lifetime 31 gives 2147483648, and an absent lifetime yields
		 * 0.
		 */
		public long getLifetimeValue() {
			if (lifetime == -1) return 0;
			return 1L << lifetime;
		}
		
		public long getMkiValue() {
			return mkiValue;
		}
		
		public int getMkiLength() {
			return mkiLength;
		}

		/**
		 * Writes the same grammar the parsing constructor reads, with optional parts only when
		 * set; e.g. method inline, lifetime 20 and MKI 1 with length 4 give
		 * "inline:<key>|2^20|1:4".
		 */
		public String toString() {
			StringBuilder sb= new StringBuilder();
									
			if (method == null)
				throw new IllegalStateException("keyParam - method is not set");
				
			if (keySalt == null)
				throw new IllegalStateException("keyParam - key & salt is not set");
			
			sb.append(method);
			sb.append(':');
			sb.append(keySalt);
			
			if (lifetime != -1) {
				sb.append("|2^");
				sb.append(lifetime);
			}
		
			if (mkiValue != -1) {
				sb.append('|');
				sb.append(mkiValue);
				sb.append(':');
				sb.append(mkiLength);
			}
			
			return sb.toString();
		}
		
		public String toDebug() {
			if (method == null)
				throw new IllegalStateException("keyParam - method is not set");
				
			if (keySalt == null)
				throw new IllegalStateException("keyParam - key & salt is not set");
			
			return "key-param:"+
				" method="+method+
				" key-salt="+keySalt+
				" lifetime="+(lifetime == -1? "not set":Integer.toString(lifetime))+
				" mki="+(mkiValue != -1? " value="+mkiValue+" length="+mkiLength:"not set");
		}		
	}
	
	/**
	 * -1 marks the tag as unset; toString and toDebug throw until a tag is given.
	 */
	private int tag= -1;
	private Suite suite;
	private List<KeyParam> keyParams= new ArrayList<KeyParam>();
	/**
	 * -1 means no KDR; setKdr limits the value to -1..24.
	 */
	private int kdr= -1;
	/**
	 * -1 means no WSH; setWsh rejects any other value below 64.
	 */
	private int wsh= -1;
	private List<KeyParam> fecKeyParams= new ArrayList<KeyParam>();
	
	private boolean unencrypted_srtp;
	private boolean unencrypted_srtcp;
	private boolean unauthenticated_srtp;
	
	private FecOrder fecOrder; 
	
	public CryptoAttr() {
	}
	
	/**
	 * A null key param leaves the key list empty, so toString throws until one is added.
	 */
	public CryptoAttr(int tag, Suite suite, KeyParam kp) {
		setTag(tag);
		setSuite(suite);
		if (kp != null)
			setKeyParam(kp);
	}
	
	public CryptoAttr(String param) {		
		// The default StringTokenizer delimiters split on whitespace, so the key-param list itself
		// must contain no spaces.
		StringTokenizer st= new StringTokenizer(param);
		
		int nTokens= st.countTokens();
		
		if (nTokens < 3)
			throw new IllegalArgumentException("must be at least 3 tokens: <tag> <suite> <key-params>"+", nTokens="+nTokens);

		String stag= st.nextToken();
		
		try {
			tag= Integer.parseInt(stag);
		} catch (NumberFormatException ex) {
			throw new IllegalArgumentException("tag must be integer, not: "+stag);
		}
				
		String ssuite= st.nextToken();
		
		// Suite names are matched ignoring case, and an unrecognised name still succeeds as
		// UNKNOWN_SUITE.
		if ("AES_CM_128_HMAC_SHA1_80".equalsIgnoreCase(ssuite)) {
			suite= Suite.AES_CM_128_HMAC_SHA1_80;
		} else if ("AES_CM_128_HMAC_SHA1_32".equalsIgnoreCase(ssuite)) {
			suite= Suite.AES_CM_128_HMAC_SHA1_32;
		} else if ("F8_128_HMAC_SHA1_80".equalsIgnoreCase(ssuite)) {
			suite= Suite.F8_128_HMAC_SHA1_80;
		} else {
			suite= Suite.UNKNOWN_SUITE;
		}
		
		String sKeyParams= st.nextToken();
		
		// Several key entries may be joined with ';'; each is parsed by KeyParam and kept in input
		// order.
		StringTokenizer kpst= new StringTokenizer(sKeyParams, ";");
		
		while (kpst.hasMoreTokens()) {
			String skp= kpst.nextToken();		
			KeyParam kp= new KeyParam(skp);
			addKeyParam(kp);
		}
		
		// The remaining tokens are session parameters in any order; names and prefixes are matched
		// upper-cased, and tokens that match none are skipped silently.
		while (st.hasMoreTokens()) {
			String v= st.nextToken();
			String up= v.toUpperCase();
			
			if ("UNENCRYPTED_SRTP".equals(up)) {
				unencrypted_srtp= true;
			} else if ("UNENCRYPTED_SRTCP".equals(up)) {
				unencrypted_srtcp= true;	
			} else if ("UNAUTHENTICATED_SRTP".equals(up)) {
				unauthenticated_srtp= true;
			} else if (up.startsWith("KDR=")) {
				// The number is read from the original token and then range-checked by setKdr, so
				// KDR=25 fails there.
				String svalue= v.substring(4);
				int kdr;
				try {
					kdr= Integer.parseInt(svalue);
				} catch (NumberFormatException ex) {
					throw new IllegalArgumentException ("wrong value of KDR=");
				}
				setKdr(kdr);
			} else if (up.startsWith("FEC_ORDER=")) {
				// The enum name comes from the upper-cased token, so FEC_ORDER=srtp_fec is
				// accepted; any lookup failure becomes IllegalArgumentException.
				String typeName= up.substring(10);
				try {
					fecOrder= FecOrder.valueOf(typeName);
				} catch (Throwable ex) {
					throw new IllegalArgumentException ("wrong value of FEC_ORDER");
				}
			} else if (up.startsWith("WSH=")) {
				String svalue= v.substring(4);
				int wsh;
				try {
					wsh= Integer.parseInt(svalue);
				} catch (NumberFormatException ex) {
					throw new IllegalArgumentException ("wrong value of WSH=");
				};
				setWsh(wsh);
			} else if (up.startsWith("FEC_KEY=")) {
				// FEC keys use the same ';'-separated KeyParam syntax as the main key list and are
				// appended to fecKeyParams.
				String svalue= v.substring(8);
				StringTokenizer kps= new StringTokenizer(svalue, ";");
				while (kps.hasMoreTokens()) {
					KeyParam kp= new KeyParam(kps.nextToken());
					addFecKeyParam(kp);
				}
			}
		}
	}
	
	public int getTag() {
		return tag;
	}
	
	public void setTag(int tag) {
		this.tag= tag;
	}
	
	public Suite getSuite() {
		return suite;
	}
	
	public void setSuite(Suite suite) {
		this.suite= suite;
	}
	
	/**
	 * Every field must match; keyParams and fecKeyParams use List.equals, so entry order matters
	 * and each pair is compared with KeyParam.equals.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof CryptoAttr)) return false;
		
	    log.debug("Compare: tag="+tag+"\nwith: tag="+((CryptoAttr) obj).tag);
		
		CryptoAttr ca= (CryptoAttr) obj;

		if (tag != ca.tag) {
		    log.debug("Not equals tags");
			return false;
		}

		log.debug("Tags are equals");
		
		if (suite != ca.suite) {
		    log.debug("Not equals suite");
			return false;
		}

	    log.debug("suite are equals");
		
		if (!keyParams.equals(ca.keyParams)) {
		    log.debug("Not equals key param array");
			return false;
		}

	    log.debug("key params arrays are equals, size="+keyParams.size());

		if (kdr != ca.kdr) {
		    log.debug("Not equals kdr");
			return false;
		}

		if (wsh != ca.wsh) {
		    log.debug("Not equals WSH");
			return false;
		}

		if (unencrypted_srtp != ca.unencrypted_srtp) {
		    log.debug("Not equals unecrypted_srtp");
			return false;
		}

		if (unencrypted_srtcp != ca.unencrypted_srtcp) {
		    log.debug("Not equals unecrypted_srtcp");
			return false;
		}

		if (unauthenticated_srtp != ca.unauthenticated_srtp) {
		    log.debug("Not equals unauthenticated srtp");
			return false;
		}
		
		if (fecOrder != ca.fecOrder) {
		    log.debug("Not equals fec order");
			return false;
		}
		
		if (!fecKeyParams.equals(ca.fecKeyParams)) {
		    log.debug("Not equals fec key param array");
			return false;
		}

	    log.debug("fec key params arrays are equals, size="+fecKeyParams.size());

		return true;
	}
	
	@Override
	public int hashCode() {
		// Built from tag and the key list, both of which equals compares, so equal attributes hash
		// alike; mutating a stored KeyParam changes this value.
		return 31 * tag + keyParams.hashCode();
	}
	
	public void updateKeyAndSalt(String keyAndSalt) {
		// Changes the first key entry in place when one exists, otherwise creates an inline entry
		// and appends it; e.g. on an empty list, calling with "abc" leaves one entry, inline:abc.
		KeyParam kp= keyParams.isEmpty()?new KeyParam(KeyParam.INLINE, null):keyParams.get(0);
		kp.setKeySalt(keyAndSalt);
		if (keyParams.isEmpty()) addKeyParam(kp);
	}
	
	/**
	 * Replaces all existing key entries with this single one.
	 */
	public void setKeyParam(KeyParam kp) {
		keyParams.clear();
		addKeyParam(kp);
	}
	
	public boolean hasKeyParam() {
		return keyParams.size() > 0;
	}
	
	public void addKeyParam(KeyParam kp) {
		keyParams.add(kp);
	}
	
	/**
	 * Returns the live list, so a caller's changes alter this attribute and its equals and
	 * hashCode.
	 */
	public List<KeyParam> getKeyParams() {
		return keyParams;
	}
	
	/**
	 * Throws IndexOutOfBoundsException when no key entry has been added.
	 */
	public KeyParam getKeyParam() {
		return keyParams.get(0);
	}

	public int getKdr() {
		return kdr;
	}
	
	/**
	 * kdr is an exponent: unset (-1) and 0 both give 1, kdr 10 gives 1024, and the allowed maximum
	 * 24 gives 16777216.
	 */
	public long getKdrValue() {
		if (kdr == -1 || kdr == 0) return 1;
		return 1L << kdr;
	}
	
	public void setKdr(int kdr) {
		if (kdr < -1 || kdr > 24)
			throw new IllegalArgumentException("wrong kdr="+kdr);
		this.kdr= kdr;
	}
	
	public int getWsh() {
		return wsh;
	}
	
	public void setWsh(int wsh) {
		if (wsh != -1 && wsh < 64)
			throw new IllegalArgumentException("wsh must be >= 64");
		this.wsh= wsh;
	}

	public boolean getUnencryptedSrtp() {
		return unencrypted_srtp;
	}
	
	public void setUnencryptedSrtp(boolean unencrypted_srtp) {
		this.unencrypted_srtp= unencrypted_srtp;
	}
	
	public boolean getUnencryptedSrtcp() {
		return unencrypted_srtcp;
	}
	
	public void setUnencryptedSrtcp(boolean unencrypted_srtcp) {
		this.unencrypted_srtcp= unencrypted_srtcp;
	}

	public boolean getUnauthenticatedSrtp() {
		return unauthenticated_srtp;
	}
	
	public void setUnauthenticatedSrtp(boolean unauthenticated_srtp) {
		this.unauthenticated_srtp= unauthenticated_srtp;
	}
	
	public FecOrder getFecOrder() {
		return fecOrder;
	}
	
	public void setFecOrder(FecOrder fecOrder) {
		this.fecOrder= fecOrder;
	}
	
	public void addFecKeyParam(KeyParam kp) {
		fecKeyParams.add(kp);
	}
	
	public List<KeyParam> getFecKeyParams() {
		return fecKeyParams;
	}
	
	/**
	 * Emits fields in a fixed order whatever the input order, so parsing then printing may reorder
	 * session params; the mandatory fields are checked first and throw IllegalStateException when
	 * missing.
	 */
	@Override
	public String toString() {
		
		StringBuilder sb= new StringBuilder();
				
		if (tag == -1) 
			throw new IllegalStateException("tag is not set");
		
		sb.append(tag);
		sb.append(' ');
		
		if (suite == null)
			throw new IllegalStateException("suite is not set");
		
		sb.append(suite.name());
		sb.append(' ');
		
		int nKeyParams= keyParams.size();
		
		if (nKeyParams == 0)
			throw new IllegalStateException("key params is not set");
		
		for (int i=0; i<nKeyParams; ++i) {
			if (i != 0) sb.append(';');
			sb.append(keyParams.get(i).toString());
		}
				
		if (kdr != -1) {
			sb.append(" KDR=");
			sb.append(kdr);
		}
		
		if (wsh != -1) {
			sb.append(" WSH=");
			sb.append(wsh);
		}
		
		if (unencrypted_srtp)
			sb.append(" UNENCRYPTED_SRTP");		
			
		if (unencrypted_srtcp)
			sb.append(" UNENCRYPTED_SRTCP");		

		if (unauthenticated_srtp)
			sb.append(" UNAUTHENTICATED_SRTP");		
		
		if (fecOrder != null) {
			sb.append(" FEC_ORDER=");
			sb.append(fecOrder.name());				
		}
		
		int nFecKeyParams= fecKeyParams.size();
		
		if (nFecKeyParams > 0) {
			sb.append(" FEC_KEY=");
			
			for (int i=0; i<nFecKeyParams; ++i) {
				if (i != 0) sb.append(';');
				sb.append(fecKeyParams.get(i).toString());
			}
		}		
		
		return sb.toString();
	}
	
	/**
	 * Uses the same order as toString but with labels, and puts each main key entry on its own
	 * line via KeyParam.toDebug; FEC keys stay in their compact form.
	 */
	public String toDebug() {
		
		StringBuilder sb= new StringBuilder();
				
		if (tag == -1) 
			throw new IllegalStateException("tag is not set");
		
		sb.append("tag=");
		sb.append(tag);
				
		if (suite == null)
			throw new IllegalStateException("suite is not set");
		
		sb.append(" suite=");
		sb.append(suite.name());
		
		int nKeyParams= keyParams.size();
		
		if (nKeyParams == 0)
			throw new IllegalStateException("key params is not set");
		
		for (int i=0; i<nKeyParams; ++i) {
			sb.append("\n"+keyParams.get(i).toDebug());
		}
				
		if (kdr != -1) {
			sb.append(" KDR=");
			sb.append(kdr);
		}
		
		if (wsh != -1) {
			sb.append(" WSH=");
			sb.append(wsh);
		}
		
		if (unencrypted_srtp)
			sb.append(" UNENCRYPTED_SRTP");		
			
		if (unencrypted_srtcp)
			sb.append(" UNENCRYPTED_SRTCP");		

		if (unauthenticated_srtp)
			sb.append(" UNAUTHENTICATED_SRTP");		
		
		if (fecOrder != null) {
			sb.append(" FEC_ORDER=");
			sb.append(fecOrder.name());				
		}
		
		int nFecKeyParams= fecKeyParams.size();
		
		if (nFecKeyParams > 0) {
			sb.append(" FEC_KEY=");
			
			for (int i=0; i<nFecKeyParams; ++i) {
				if (i != 0) sb.append(';');
				sb.append(fecKeyParams.get(i).toString());
			}
		}		
		
		return sb.toString();
	}
	
	/**
	 * Null-tolerant, case-insensitive match: two nulls are equal, and a null against a non-null is
	 * not.
	 */
	static private boolean strEquals(String str1, String str2) {
		if (str1 == null && str2 == null) return true;
		if (str1 == null) return false;
		return str1.equalsIgnoreCase(str2);	
	}
	
	/**
	 * Parses two attributes whose key-salt text differs in one character and prints the result of
	 * equals, which is "not equals" because key salts are compared exactly.
	 */
	public static void main(String []argv) throws Exception {
		String attr1= "2 F8_128_HMAC_SHA1_80 inline:WVNfX19zZW1jdGwgKCkgewkyajA7fQp9CnVubGVz";
		String attr2= "2 F8_128_HMAC_SHA1_80 inline:WVNfX19zZW1jdGwgKCkgewkyMjA7fQp9CnVubGVz";
		
		CryptoAttr ca1= new CryptoAttr(attr1);

		CryptoAttr ca2= new CryptoAttr(attr2);
		
		boolean equal= ca1.equals(ca2);
		
		System.out.println(equal?"equals":"not equals");
	}
}
