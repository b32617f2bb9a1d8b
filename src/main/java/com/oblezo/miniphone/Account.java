package com.oblezo.miniphone;

import com.oblezo.sip.stack.transport.Transport;

/**
 * A SIP account of the phone engine: the user, its credentials, its domain and the proxy (registrar)
 * that requests go to. With the domain as local contact, the Contact names the account's domain
 * instead of the local address (the proxy reaches the phone over the registered flow).
 */
public class Account {

	private static boolean domainLocalContact = false;

	public final String user;
	public final String userId;
	public final String password;
	public final String displayName;
	public final String domain;
	public final Transport transport;
	public final String proxyIp;
	public final int proxyPort;

	public Account(String user, String userId, String password, String displayName, String domain,
			Transport transport, String proxyIp, int proxyPort) {
		this.user = user;
		this.userId = userId == null || userId.length() == 0 ? user : userId;
		this.password = password;
		this.displayName = displayName;
		this.domain = domain == null || domain.length() == 0 ? proxyIp : domain;
		this.transport = transport == null ? Transport.UDP : transport;
		this.proxyIp = proxyIp == null || proxyIp.length() == 0 ? this.domain : proxyIp;
		this.proxyPort = proxyPort;
	}

	public static void setDomainLocalContact(boolean useDomain) {
		domainLocalContact = useDomain;
	}

	public static boolean isDomainLocalContact() {
		return domainLocalContact;
	}

	/** the proxy's URI, with the account's transport */
	public String getProxyUri() {
		return "sip:" + proxyIp + (proxyPort > 0 ? ":" + proxyPort : "")
				+ (transport == Transport.UDP ? "" : ";transport=" + transport.name().toLowerCase());
	}

	/** the URI of a user (a number) in the account's domain */
	public String getUri(String number) {
		return "sip:" + number + "@" + domain;
	}
}
