/*
 * Keeps the digest challenges from 401/407 responses, one per realm, and uses them to authorize
 * SIP requests. rebuildRequestWithAuthentication first records new or replaceable challenges from
 * a response. It then clones the unauthorized original, drops its Via headers and sets the next
 * CSeq. Finally it calls useLastAuthentications, which replaces all Authorization and
 * Proxy-Authorization headers with credentials built from every saved challenge.
 * enableUpdateAuthentication must be called before a later challenge can replace one already saved
 * for the same realm.
 */
package com.oblezo.sip.stack.util;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Authorization;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.ProxyAuthenticate;
import com.oblezo.sip.stack.message.ProxyAuthorization;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.WWWAuthenticate;
import com.oblezo.sip.stack.message.auth.ClientAuthenticationCallbacks;
import com.oblezo.sip.stack.message.auth.DigestChallenge;
import com.oblezo.sip.stack.message.auth.DigestCredential;
import com.oblezo.sip.stack.message.auth.SecurityTriad;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Save added Authentication/Proxy-Authentication in 401/407 responses(challenges).
 * Throw away request with new added Authorizations/Proxy-Authorizations and rebuild
 * request from original (unauthorized) request changing/adding new Authorizations
 * from saved challenges.     
 */

public class AuthPass 
{
	private static final Logger log = LoggerFactory.getLogger("AuthPass");
	/**
	 * Keyed by realm string, so a www and a proxy challenge with the same realm overwrite each
	 * other; as a naturally ordered TreeMap it rejects a null realm with NullPointerException.
	 */
	Map savedChallenges = new TreeMap();
	
	public boolean isEmpty()
	{
		return savedChallenges.isEmpty();
	}
	
	public void clear()
	{
		savedChallenges.clear();
	}
	
	/**
	 * Marks every saved challenge as replaceable; without this call a second challenge for an
	 * already saved realm is skipped and logged as wrong credentials.
	 */
	public void enableUpdateAuthentication()
	{
		Collection ct = savedChallenges.values();
		Iterator it = ct.iterator();
		while(it.hasNext()) {
			SavedChallenge sch = (SavedChallenge) it.next();
			sch.setUpdateEnabled();
		}
	}
	
	/**
	 * Credentials come from the callbacks for each realm, combined with the saved cnonce and the
	 * nonce count taken from getNextNC on each call; the header type follows isProxy of each saved
	 * challenge.
	 */
	public void useLastAuthentications(SipRequest req, 
					ClientAuthenticationCallbacks callbacks) throws SipException
	{
		if(savedChallenges == null) return;
		if(callbacks == null) return;
		// Existing authorization headers are removed first, so the request ends up with one header
		// per saved realm.
		req.removeAuthorizations();
		req.removeProxyAuthorizations();
		Collection ct = savedChallenges.values();
		Iterator it = ct.iterator();
		while(it.hasNext()) {
			SavedChallenge sch = (SavedChallenge) it.next();
			DigestChallenge dch = sch.getChallenge();
			SecurityTriad st = callbacks.getSecurityTriad(dch.getRealm());
			String cnonce = sch.getCNonce();
			long nc = sch.getNextNC();
			DigestCredential dca = new DigestCredential(req, dch, st.getUserId(), st.getPassword(),
								cnonce, nc);
			if(sch.isProxy()) 
				req.addHeader(new ProxyAuthorization(dca), true);
			else
				req.addHeader(new Authorization(dca), true);
		}
	}
	
	public SipRequest rebuildRequestWithAuthentication(SipRequest original, long cseqnum,
			SipResponse resp, ClientAuthenticationCallbacks callbacks) throws SipException
	{
		if (callbacks == null) {
			log.debug("ClientAuthenticationCallbacks is null, can't rebuild request with authentication");
			return null;
		}
		WWWAuthenticate[] wswh = resp.getWWWAuthenticates();
		ProxyAuthenticate[] pswh = resp.getProxyAuthenticates();
		// ucount counts the challenges saved or replaced; realms for which the callbacks give no
		// credentials, and saved realms not enabled for update, are skipped.
		int ucount = 0;
		for(int i=0; i<wswh.length; i++) {
			DigestChallenge dch = (DigestChallenge) wswh[i].getChallenge();
			String realm = dch.getRealm();
			SavedChallenge sch = (SavedChallenge) savedChallenges.get(realm);
			// no replace authentication for ordinary request
			if(sch != null && !sch.isUpdateEnabled()) {
				if (log.isDebugEnabled()) {
					log.debug("wrong userId/password for realm: " + realm);
				}
				continue; 
			}
			if(callbacks.getSecurityTriad(realm) != null) {
				ucount++;
				if (log.isDebugEnabled()) {
					log.debug("" + (sch == null ? "added" : "updated") + " challenge for realm:"+realm);
				}
				// A recorded challenge starts with a fresh cnonce and nonce count 0, replacing any
				// earlier entry for the realm.
				String cnonce = DigestChallenge.generateRandomString("Example Systems 2002");
				long l = 0;
				sch = new SavedChallenge(false, dch, cnonce, l);
				savedChallenges.put(realm, sch);
				continue;
			}
			if (log.isDebugEnabled()) {
				log.debug("unknown realm: " + realm);
			}
		}
		for(int i=0; i<pswh.length; i++) {
			DigestChallenge dch = (DigestChallenge) pswh[i].getChallenge();
			String realm = dch.getRealm();
			SavedChallenge sch = (SavedChallenge) savedChallenges.get(realm);
			if(sch != null && !sch.isUpdateEnabled()) {
				if (log.isDebugEnabled()) {
					log.debug("wrong password for realm: " + realm);
				}
				continue; // no replace authentication for ordinary request
			}
			if(callbacks.getSecurityTriad(realm) != null) {
				ucount++;
				if (log.isDebugEnabled()) {
					log.debug(""+ (sch == null ? "added" : "updated") + " proxy challenge for realm:"+realm);
				}
				String cnonce = DigestChallenge.generateRandomString("Example Systems 2002");
				long l = 0;
				sch = new SavedChallenge(true, dch, cnonce, l);
				savedChallenges.put(realm, sch);
				continue;
			}
			if (log.isDebugEnabled()) {
				log.debug("unknown realm: " + realm);
			}
		}
		// Returns null when no challenge was saved or replaced, for example when a second 401
		// repeats a realm whose saved challenge was not enabled for update.
		if(ucount == 0) {
			log.debug("no updated challenges, can't rebuild request with authentication");
			return null;
		}
		SipRequest req = (SipRequest) original.clone();
		// Vias are removed from the clone; its CSeq becomes cseqnum, or the original number plus
		// one when cseqnum is 0, so an original CSeq 5 INVITE gives 6 INVITE.
		req.removeVias();
		CSeq cs = original.getCSeq();
		long nseq = cseqnum == 0 ? cs.getSequenceNumber() + 1 : cseqnum;
		req.setCSeq(new CSeq(nseq, cs.getMethod()));
		// Applies all saved challenges, not only the ones recorded from this response.
		useLastAuthentications(req, callbacks);
		return req;
	}

	/*
	 * print debug info
	 */
	
	public String toString()
	{
		// Prints one line per saved realm, in the map's sorted realm order.
		StringBuffer sb = new StringBuffer("AuthPass ");
		Set set = savedChallenges.entrySet();
		for (Iterator i = set.iterator(); i.hasNext();) {
			Map.Entry me = (Map.Entry)i.next();
			String realm = (String)me.getKey();
			SavedChallenge sch = (SavedChallenge)me.getValue();
			sb.append(realm);
			sb.append(' ');
			sb.append(sch);
			sb.append('\n');
		}
		return sb.toString();
	}

}
