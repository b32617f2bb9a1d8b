/*
 * Holds every SIP stack setting in static fields of a class that is never instantiated, and reads
 * and writes them through static getters and setters. A static initializer at the end of the class
 * calls clear() to load the defaults. Static initializers run in textual order, so that call has
 * to come after the list and map fields are created, or clear() would hit null tables. Listen
 * points live in one list, and the methods that touch it lock the class object. Free-form config
 * parameters are kept as string arrays keyed by name and read back by position, with a
 * caller-supplied default.
 */
package com.oblezo.sip.stack.util;

import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportHostPort;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contain configuration parameters for SIP Stack. It is used by all
 * entities. All data is static and shared.
 */
public final class SipConfiguration {

	/**
	 * Named by the fixed string "SipConfig" rather than by the class. Only the add and remove
	 * listen-point methods log through it, at info level.
	 */
	private final static Logger log = LoggerFactory.getLogger("SipConfig"); //$NON-NLS-1$
	/**
	 * Inclusive upper bound for the port checks in addListenPoint and removeListenPoint. Port 0
	 * also passes those checks.
	 */
	private final static int MAX_PORT = 65535;

	/**
	 * Defaults to 10 through clear(). No setter in this class validates the value.
	 */
	private static int timerThreads;
	/**
	 * Defaults to 2000 through clear().
	 */
	private static int udpQueueMaxSize;
	private static int udpTrafficClass;

	/**
	 * Returns a field declared further down. clear() sets it to 10000, the same default as the TLS
	 * and WS connection timeouts.
	 */
	public static int getTcpConnectionTimeout() {
		return tcpConnectionTimeout;
	}

	public static void setTcpConnectionTimeout(final int connectionTimeout) {
		SipConfiguration.tcpConnectionTimeout = connectionTimeout;
	}

	public static int getTlsConnectionTimeout() {
		return tlsConnectionTimeout;
	}

	public static void setTlsConnectionTimeout(final int connectionTimeout) {
		SipConfiguration.tlsConnectionTimeout = connectionTimeout;
	}

	public static String getTlsVersion() {
		return tlsVersion;
	}

	public static void setTlsVersion(final String tlsVersion) {
		SipConfiguration.tlsVersion = tlsVersion;
	}

	/**
	 * Package-private, so classes in the same package can read it without the getter. clear()
	 * resets it to false.
	 */
	static boolean natTraversalContact;

	public static boolean getNatTraversalContact() {
		return natTraversalContact;
	}

	public static void setNatTraversalContact(final boolean value) {
		SipConfiguration.natTraversalContact = value;
	}

	// Android context, kept as Object
	private static Object androidContext;

	/**
	 * clear() does not reset this field. It stays null until set, and after that it keeps its
	 * value across every clear().
	 */
	public static Object getAndroidContext() {
		return androidContext;
	}

	public static void setAndroidContext(final Object androidContext) {
		SipConfiguration.androidContext = androidContext;
	}

	public static int getTimerThreads() {
		return timerThreads;
	}

	/**
	 * Set number of threads for timer's queue
	 */
	public static void setTimerThreads(final int n) {
		SipConfiguration.timerThreads = n;
	}

	/**
	 * Amount of time after which the there is no incoming or outgoing messages
	 * the connection will be closed
	 */
	private static long tcpKeepAlive;

	public static long getTcpKeepAlive() {
		return tcpKeepAlive;
	}

	public static void setTcpKeepAlive(final long ms) {
		SipConfiguration.tcpKeepAlive = ms;
	}

	/**
	 * Periodically check for connection timeout and if necessary close
	 * connection with interval
	 */
	private static long tcpCleaningInterval;

	public static long getTcpCleaningInterval() {
		return tcpCleaningInterval;
	}

	public static void setTcpCleaningInterval(final long ms) {
		SipConfiguration.tcpCleaningInterval = ms;
	}

	/**
	 * If this flag true, use RFC 5626 CRLF / 0x00 keepalive on TCP socket,
	 * default it's switched ON
	 */
	private static boolean tcpCRLFKeepAlive;
	/**
	 * The ping and pong intervals default to 0 through clear(). They can only be changed together
	 * with the flag, through setTcpCRLFKeepAlive.
	 */
	private static long tcpCRLFKeepAliveSendPingMs;
	private static long tcpCRLFKeepAliveWaitPongMs;

	/**
	 * Sets the flag and both intervals in one call. There are no separate setters, so a caller
	 * that only wants to change the flag must pass the intervals again.
	 */
	public static void setTcpCRLFKeepAlive(final boolean keepAlive,
			final long sendPingMs, final long waitPongMs) {
		SipConfiguration.tcpCRLFKeepAlive = keepAlive;
		SipConfiguration.tcpCRLFKeepAliveSendPingMs = sendPingMs;
		SipConfiguration.tcpCRLFKeepAliveWaitPongMs = waitPongMs;
	}

	public static boolean getTcpCRLFKeepAlive() {
		return SipConfiguration.tcpCRLFKeepAlive;
	}

	public static long getTcpCRLFKeepAliveSendPingMs() {
		return SipConfiguration.tcpCRLFKeepAliveSendPingMs;
	}

	public static long getTcpCRLFKeepAliveWaitPongMs() {
		return SipConfiguration.tcpCRLFKeepAliveWaitPongMs;
	}

	/**
	 * Key store provider for TLS, default Bouncy Castle: "BC"
	 */
	private static String tlsKeyStoreProvider;

	/**
	 * Defaults to "BC" through clear().
	 */
	public static String getTlsKeyStoreProvider() {
		return tlsKeyStoreProvider;
	}

	public static void setTlsKeyStoreProvider(final String s) {
		SipConfiguration.tlsKeyStoreProvider = s;
	}

	/**
	 * Amount of time after which the there is no incoming or outgoing messages
	 * the connection will be closed
	 */
	private static long tlsKeepAlive;

	public static long getTlsKeepAlive() {
		return tlsKeepAlive;
	}

	/**
	 * Defaults to 300000 through clear().
	 */
	public static void setTlsKeepAlive(final long keepAlive) {
		SipConfiguration.tlsKeepAlive = keepAlive;
	}

	/**
	 * Periodically check for connection timeout and if necessary close
	 * connection with interval
	 */
	private static long tlsCleaningInterval;

	public static long getTlsCleaningInterval() {
		return tlsCleaningInterval;
	}

	public static void setTlsCleaningInterval(final long interval) {
		SipConfiguration.tlsCleaningInterval = interval;
	}

	/**
	 * If this flag true, use RFC 5626 CRLF / 0x00 keepalive on TLS socket,
	 * default it's switched ON
	 */
	private static boolean tlsCRLFKeepAlive;
	private static long tlsCRLFKeepAliveSendPingMs;
	private static long tlsCRLFKeepAliveWaitPongMs;

	/**
	 * Same pattern as setTcpCRLFKeepAlive: the flag and both intervals are always set together.
	 * clear() resets them to true, 0 and 0.
	 */
	public static void setTlsCRLFKeepAlive(final boolean keepAlive,
			final long sendPingMs, final long waitPongMs) {
		SipConfiguration.tlsCRLFKeepAlive = keepAlive;
		SipConfiguration.tlsCRLFKeepAliveSendPingMs = sendPingMs;
		SipConfiguration.tlsCRLFKeepAliveWaitPongMs = waitPongMs;
	}

	public static boolean getTlsCRLFKeepAlive() {
		return SipConfiguration.tlsCRLFKeepAlive;
	}

	public static long getTlsCRLFKeepAliveSendPingMs() {
		return SipConfiguration.tlsCRLFKeepAliveSendPingMs;
	}

	public static long getTlsCRLFKeepAliveWaitPongMs() {
		return SipConfiguration.tlsCRLFKeepAliveWaitPongMs;
	}

	public static int getUdpQueueMaxSize() {
		return udpQueueMaxSize;
	}

	public static void setUdpQueueMaxSize(final int size) {
		SipConfiguration.udpQueueMaxSize = size;
	}

	// TOS byte in the IP header (DSCP is now replacing TOS bits, but it is
	// backward compatible with ToS) - here as integer
	public static int getUdpTrafficClass() {
		return udpTrafficClass;
	}

	/**
	 * clear() sets this to 0x68. No range check is made here.
	 */
	public static void setUdpTrafficClass(final int qos) {
		SipConfiguration.udpTrafficClass = qos;
	}

	/**
	 * TLS Key store: provide 3 settings: file, store password and key password
	 */
	private static String[] tlsKeyStore;

	public static String getTlsKeyStoreFile() {
		// The null check covers the state before any setTlsKeyStore call and after clear(). In
		// that state all three getters return null.
		return tlsKeyStore == null ? null : tlsKeyStore[0];
	}

	public static String getTlsKeyStorePass() {
		return tlsKeyStore == null ? null : tlsKeyStore[1];
	}

	public static String getTlsKeyStoreKeyPass() {
		return tlsKeyStore == null ? null : tlsKeyStore[2];
	}

	public static void setTlsKeyStore(final String file, final String pass,
			final String keyPass) {
		// A new three-element array replaces the old one, so all three values change in a single
		// assignment. Null arguments are stored as given.
		tlsKeyStore = new String[] { file, pass, keyPass };
	}

	private static String tlsKeyStoreFormat;

	public static void setTlsKeyStoreFormat(final String format) {
		tlsKeyStoreFormat = format;
	}

	public static String getTlsKeyStoreFormat() {
		return SipConfiguration.tlsKeyStoreFormat;
	}

	/**
	 * Trusted keystores for TLS (could be several): stored as pairs of file
	 * and password
	 */
	private static String[] tlsTrusted;

	public static void clearTlsTrusted() {
		tlsTrusted = null;
	}

	public static int getTlsTrustedNumber() {
		// Counts pairs, not elements. For example, 6 elements give 3 trusted stores, and a null
		// array gives 0.
		return tlsTrusted == null ? 0 : tlsTrusted.length / 2;
	}

	public static String getTlsTrustedFile(final int n) {
		// Store n's file sits at element 2n. For n = 1 that is element 2.
		return getTlsTrustedElement(n * 2);
	}

	public static String getTlsTrustedPass(final int n) {
		// Store n's password sits at element 2n + 1. For n = 1 that is element 3.
		return getTlsTrustedElement(n * 2 + 1);
	}

	private static String getTlsTrustedElement(final int n) {
		// Indices past the end give null. A negative n yields a negative index, so the array
		// access on the next line throws ArrayIndexOutOfBoundsException.
		if (tlsTrusted == null || n >= tlsTrusted.length) {
			return null;
		}
		return tlsTrusted[n];
	}

	public static void addTlsTrusted(final String file, final String pass) {
		// Grows by copying into an array two slots longer. For example, with 4 elements the new
		// array has 6, and the file and password land at indices 4 and 5. Duplicate pairs are not
		// checked.
		int n = tlsTrusted == null ? 0 : tlsTrusted.length;
		String[] newArray = new String[n + 2];
		if (n != 0) {
			System.arraycopy(tlsTrusted, 0, newArray, 0, n);
		}
		newArray[n++] = file;
		newArray[n++] = pass;
		// The field is only reassigned after the new array is fully filled.
		tlsTrusted = newArray;
	}

	/**
	 * Format of the trusted certificate stores for TLS
	 */
	private static String tlsCertStoreFormat;

	public static void setTlsCertStoreFormat(final String format) {
		tlsCertStoreFormat = format;
	}

	public static String getTlsCertStoreFormat() {
		return tlsCertStoreFormat;
	}

	/**
	 * If this true use Client Authentication on for all servers, default false
	 * - no needed
	 */
	private static boolean tlsNeedClientAuth;

	public static boolean getTlsNeedClientAuth() {
		return SipConfiguration.tlsNeedClientAuth;
	}

	public static void setTlsNeedClientAuth(final boolean flag) {
		SipConfiguration.tlsNeedClientAuth = flag;
	}

	/**
	 * Both connection limits default to 200 through clear().
	 */
	private static int maxTcpConnections;
	private static int maxTlsConnections;

	public static int getMaxTcpConnections() {
		return maxTcpConnections;
	}

	public static void setMaxTcpConnections(final int max) {
		SipConfiguration.maxTcpConnections = max;
	}

	public static int getMaxTlsConnections() {
		return maxTlsConnections;
	}

	public static void setMaxTlsConnections(final int max) {
		SipConfiguration.maxTlsConnections = max;
	}

	/**
	 * Session timers params: support, Session Expires, Min-SE, force use and
	 * refresher side
	 */
	private static boolean stSupported;
	private static int stSE;
	private static int stMinSE;
	private static boolean stClientForceUse;
	private static boolean stServerForceUse;
	private static boolean stClientForceUseMinSE;
	private static boolean stClientUseRefresherUAC;
	private static boolean stServerPreferRefresherUAS;

	public static boolean getStSupported() {
		return stSupported;
	}

	public static void setStSupported(final boolean supported) {
		SipConfiguration.stSupported = supported;
	}

	public static int getStSE() {
		return stSE;
	}

	public static void setStSE(final int SE) {
		SipConfiguration.stSE = SE;
	}

	public static int getStMinSE() {
		return stMinSE;
	}

	public static void setStMinSE(final int minSE) {
		SipConfiguration.stMinSE = minSE;
	}

	public static boolean getStClientForceUse() {
		return stClientForceUse;
	}

	public static void setStClientForceUse(final boolean forced) {
		SipConfiguration.stClientForceUse = forced;
	}

	public static boolean getStServerForceUse() {
		return stServerForceUse;
	}

	public static void setStServerForceUse(final boolean forced) {
		SipConfiguration.stServerForceUse = forced;
	}

	public static boolean getStClientForceUseMinSE() {
		return stClientForceUseMinSE;
	}

	public static void setStClientForceUseMinSE(final boolean forced) {
		SipConfiguration.stClientForceUseMinSE = forced;
	}

	public static boolean getStClientUseRefresherUAC() {
		return stClientUseRefresherUAC;
	}

	public static void setStClientUseRefresherUAC(
			final boolean clientRefresherUAC) {
		SipConfiguration.stClientUseRefresherUAC = clientRefresherUAC;
	}

	public static boolean getStServerPreferRefresherUAS() {
		return stServerPreferRefresherUAS;
	}

	public static void setStServerPreferRefresherUAS(
			final boolean serverPreferRefresherUAS) {
		SipConfiguration.stServerPreferRefresherUAS = serverPreferRefresherUAS;
	}

	/**
	 * Incoming connection handling for TCP and TLS
	 */
	private static boolean tcpAcceptIncomingConnection;
	private static boolean tlsAcceptIncomingConnection;

	public static void setTcpAcceptIncomingConnection(final boolean accept) {
		SipConfiguration.tcpAcceptIncomingConnection = accept;
	}

	public static boolean getTcpAcceptIncomingConnection() {
		return tcpAcceptIncomingConnection;
	}

	public static void setTlsAcceptIncomingConnection(final boolean accept) {
		SipConfiguration.tlsAcceptIncomingConnection = accept;
	}

	public static boolean getTlsAcceptIncomingConnection() {
		return tlsAcceptIncomingConnection;
	}

	/**
	 * Switch on/off NIO for TCP connections
	 */
	private static boolean useNio;

	public static void setUseNio(final boolean useNio) {
		SipConfiguration.useNio = useNio;
	}

	public static boolean getUseNio() {
		return useNio;
	}

	/**
	 * Connection timeouts and TLS protocol version
	 */
	private static int tcpConnectionTimeout;
	private static int tlsConnectionTimeout;
	private static String tlsVersion;

	/**
	 * clear() sets the WS connection timeout to 10000 and both WS keep-alive intervals to 0.
	 */
	private static int wsConnectionTimeout;
	private static long wsKeepAliveSendPingMs;
	private static long wsKeepAliveWaitPongMs;

	public static void setWsConnectionTimeout(final int connectionTimeout) {
		SipConfiguration.wsConnectionTimeout = connectionTimeout;
	}

	public static int getWsConnectionTimeout() {
		return wsConnectionTimeout;
	}

	public static long getWsKeepAliveSendPingMs() {
		return wsKeepAliveSendPingMs;
	}

	public static long getWsKeepAliveWaitPongMs() {
		return wsKeepAliveWaitPongMs;
	}

	/**
	 * Set WS keep alive (ws ping/pong settings)
	 */
	public static void setWsKeepAlive(final long wsKeepAliveSendPingMs,
			final long wsKeepAliveWaitPongMs) {

		SipConfiguration.wsKeepAliveSendPingMs = wsKeepAliveSendPingMs;
		SipConfiguration.wsKeepAliveWaitPongMs = wsKeepAliveWaitPongMs;
	}

	/**
	 * Store Listen addresses for all transports
	 */
	private static final List<TransportHostPort> listenPoints = new ArrayList<TransportHostPort>();

	/**
	 * Add listen point, duplicated addresses are not added
	 * 
	 * @return true for successful add, false if already contain address (ip,
	 *       port)
	 */
	public static synchronized boolean addListenPoint(final Transport t,
			final InetAddress localHost, final int port) {

		// Accepts 0 through 65535 inclusive. Values such as -1 or 65536 throw
		// IllegalArgumentException before any object is built.
		if (port < 0 || port > MAX_PORT) {
			throw new IllegalArgumentException("illegal port: " + port);
		}
		if (localHost == null) {
			throw new IllegalArgumentException("host is null");
		}

		// Whether two points count as duplicates depends on TransportHostPort.equals, because
		// List.contains and remove compare with equals.
		final TransportHostPort tHP = new TransportHostPort(t, localHost, port);
		// The point is logged before the duplicate check, so it is also logged when the method
		// returns false.
		log.info("Adding listen point " + tHP); //$NON-NLS-1$

		// The check and the add run under the same class lock. Two concurrent calls with equal
		// points therefore cannot both insert, and the list never holds equal entries.
		if (listenPoints.contains(tHP)) {
			return false;
		}
		listenPoints.add(tHP);
		return true;
	}

	/**
	 * Remove listen point
	 * 
	 * @return true for successful remove, false if do not contain address (ip,
	 *       port)
	 */
	public static synchronized boolean removeListenPoint(final Transport t,
			final InetAddress localHost, final int port) {

		if (port < 0 || port > MAX_PORT) {
			throw new IllegalArgumentException("illegal port:" + port);
		}
		if (localHost == null) {
			throw new IllegalArgumentException("host is null");
		}

		final TransportHostPort tHP = new TransportHostPort(t, localHost, port);
		log.info("remove listen point " + tHP); //$NON-NLS-1$

		// List.remove drops the first equal element and reports whether one was found. Because
		// addListenPoint rejects duplicates, at most one match exists.
		return listenPoints.remove(tHP);
	}

	/**
	 * Remove all listen points for transport
	 * 
	 * @return true if any listen point was removed
	 */
	public static boolean removeListenPoints(final Transport t) {
		boolean ret;
		synchronized (SipConfiguration.class) {
			// The size is recorded before the scan so removal can be detected by comparing sizes
			// afterwards.
			final int size = listenPoints.size();
			for (Iterator<TransportHostPort> iter = SipConfiguration.listenPoints
					.iterator(); iter.hasNext();) {
				final TransportHostPort hp = iter.next();
				// The transport is compared by reference with ==, not with equals.
				if (hp.getTransport() == t)
					iter.remove();
			}
			// For example, 4 points of which 2 are TCP leave a size of 2 after removing TCP, so
			// the method returns true. If nothing matched, it returns false.
			ret = (size != listenPoints.size());
		}

		return ret;
	}

	/**
	 * Remove all listen points for all transports
	 */
	public static synchronized void removeAllListenPoints() {
		listenPoints.clear();
	}

	/**
	 * Return listen points for transport
	 */
	public static List<TransportHostPort> getListenPoints(final Transport t) {
		List<TransportHostPort> ret;
		// a new list is created on each call
		synchronized (SipConfiguration.class) {
			final List<TransportHostPort> list = new ArrayList<TransportHostPort>();
			for (Iterator<TransportHostPort> iter = SipConfiguration.listenPoints
					.iterator(); iter.hasNext();) {
				final TransportHostPort hp = iter.next();
				if (hp.getTransport() == t)
					list.add(hp);
			}
			// The caller gets a read-only snapshot. Later adds and removes do not show up in it,
			// and trying to modify it throws UnsupportedOperationException.
			ret = Collections.unmodifiableList(list);
		}

		return ret;
	}

	/**
	 * Return listen points for all transports
	 */
	public static synchronized List<TransportHostPort> getListenPoints() {
		// Copies first, then wraps. The result is a fixed snapshot of all listen points in
		// insertion order.
		return Collections.unmodifiableList(new ArrayList<TransportHostPort>(listenPoints));
	}

	/*
	 * UDP inspection
	 */
	static int minUdpParsers;
	static int maxUdpParsers;
	static int udpInspection;

	public static int getMinUdpParsers() {
		return minUdpParsers;
	}

	public static int getMaxUdpParsers() {
		return maxUdpParsers;
	}

	public static int getUdpInspection() {
		return udpInspection;
	}

	public static void setMinUdpParsers(final int min) {
		SipConfiguration.minUdpParsers = min;
	}

	public static void setMaxUdpParsers(final int max) {
		SipConfiguration.maxUdpParsers = max;
	}

	public static void setUdpInspection(final int inspection) {
		SipConfiguration.udpInspection = inspection;
	}

	/**
	 * Check that via received value should match to the source IP address of
	 * the message
	 */
	private static boolean viaReceivedCheck;

	public static boolean getViaReceivedCheck() {
		return viaReceivedCheck;
	}

	public static void setViaReceivedCheck(final boolean check) {
		SipConfiguration.viaReceivedCheck = check;
	}

	/**
	 * Check that via rport value should match to the source port of the message
	 */
	static boolean viaRPortCheck;

	public static boolean getViaRPortCheck() {
		return viaRPortCheck;
	}

	public static void setViaRPortCheck(final boolean check) {
		SipConfiguration.viaRPortCheck = check;
	}

	/**
	 * Force insert of rport parameter without value into Via (RFC 3581)
	 */
	static boolean forceRPort;

	public static boolean getForceRPort() {
		return forceRPort;
	}

	public static void setForceRPort(final boolean rport) {
		SipConfiguration.forceRPort = rport;
	}

	/*
	 * Tables of info for accepting server transactions and server requests
	 */
	private static final List<String[]> transactionServerTable = new ArrayList<String[]>();

	private static final List<String[]> requestServerTable = new ArrayList<String[]>();

	public static int getTransactionServerNumber() {
		return transactionServerTable.size();
	}

	public static String[] getTransactionServer(final int n) {
		return transactionServerTable.get(n);
	}

	public static void addTransactionServer(final String[] info) {
		transactionServerTable.add(info);
	}

	public static int getRequestServerNumber() {
		return requestServerTable.size();
	}

	public static String[] getRequestServer(final int n) {
		return requestServerTable.get(n);
	}

	public static void addRequestServer(final String[] info) {
		requestServerTable.add(info);
	}

	/*
	 * SIP timers used by SIP Stack, values in msecs
	 */
	private static int serverLiveWithoutSendAnswer;
	private static int serverLiveAfterCompleted;
	private static int serverAckTimeout;
	private static int serverLiveAfterConfirmed;
	private static int serverFirstRetransmission;
	private static int serverMaxRetransmission;
	private static int clientResponseTimeout;
	private static int clientResponseTimeoutAfterTrying;
	private static int clientResponseTimeoutAfterRinging;
	private static int clientLiveAfterCompleted;
	private static int clientInviteLiveAfterCompleted;
	private static int clientFirstRetransmission;
	private static int clientMaxRetransmission;

	// 5 minutes
	public static int getServerLiveWithoutSendAnswer() {
		return serverLiveWithoutSendAnswer;
	}

	public static void setServerLiveWithoutSendAnswer(int value) {
		serverLiveWithoutSendAnswer = value;
	}

	// 64*T1
	public static int getServerLiveAfterCompleted() {
		return serverLiveAfterCompleted;
	}

	public static void setServerLiveAfterCompleted(int value) {
		serverLiveAfterCompleted = value;
	}

	// 64*T1
	public static int getServerAckTimeout() {
		return serverAckTimeout;
	}

	public static void setServerAckTimeout(int value) {
		serverAckTimeout = value;
	}

	// 10 sec
	public static int getServerLiveAfterConfirmed() {
		return serverLiveAfterConfirmed;
	}

	public static void setServerLiveAfterConfirmed(int value) {
		serverLiveAfterConfirmed = value;
	}

	// 500 msecs (T1)
	public static int getServerFirstRetransmission() {
		return serverFirstRetransmission;
	}

	public static void setServerFirstRetransmission(int value) {
		serverFirstRetransmission = value;
	}

	// 4000 msecs (T2)
	public static int getServerMaxRetransmission() {
		return serverMaxRetransmission;
	}

	public static void setServerMaxRetransmission(int value) {
		serverMaxRetransmission = value;
	}

	// 64 * T1
	public static int getClientResponseTimeout() {
		return clientResponseTimeout;
	}

	public static void setClientResponseTimeout(int value) {
		clientResponseTimeout = value;
	}

	// 50 sec
	public static int getClientResponseTimeoutAfterTrying() {
		return clientResponseTimeoutAfterTrying;
	}

	public static void setClientResponseTimeoutAfterTrying(int value) {
		clientResponseTimeoutAfterTrying = value;
	}

	// 120 sec
	public static int getClientResponseTimeoutAfterRinging() {
		return clientResponseTimeoutAfterRinging;
	}

	public static void setClientResponseTimeoutAfterRinging(int value) {
		clientResponseTimeoutAfterRinging = value;
	}

	// 10 sec
	public static int getClientLiveAfterCompleted() {
		return clientLiveAfterCompleted;
	}

	public static void setClientLiveAfterCompleted(int value) {
		clientLiveAfterCompleted = value;
	}

	// 64 * T1
	public static int getClientInviteLiveAfterCompleted() {
		return clientInviteLiveAfterCompleted;
	}

	public static void setClientInviteLiveAfterCompleted(int value) {
		clientInviteLiveAfterCompleted = value;
	}

	// 500 msecs (T1)
	public static int getClientFirstRetransmission() {
		return clientFirstRetransmission;
	}

	public static void setClientFirstRetransmission(int value) {
		clientFirstRetransmission = value;
	}

	// 4000 msecs (T2)
	public static int getClientMaxRetransmission() {
		return clientMaxRetransmission;
	}

	public static void setClientMaxRetransmission(int value) {
		clientMaxRetransmission = value;
	}

	/**
	 * If this flag on, always use field Content-Length
	 */
	private static boolean useAlwaysContentLength;

	/**
	 * Defaults to false through clear().
	 */
	public static boolean getUseAlwaysContentLength() {
		return useAlwaysContentLength;
	}

	public static void setUseAlwaysContentLength(final boolean use) {
		SipConfiguration.useAlwaysContentLength = use;
	}

	/**
	 * Max-Forwards value, RFC 3261 uses mostly 70 value
	 */
	private static int maxForwards;

	/**
	 * Defaults to 70 through clear(). setMaxForwards stores any int without a range check.
	 */
	public static int getMaxForwards() {
		return maxForwards;
	}

	public static void setMaxForwards(final int max) {
		SipConfiguration.maxForwards = max;
	}

	/**
	 * Store parameters from config
	 */
	private static final Map<String, String[]> parametersTable = new TreeMap<String, String[]>();

	public static Map getParametersMap() {
		// Returns a read-only view of the live map, not a copy, so later addParam calls show
		// through it. The raw Map type leaves callers to cast the values to String[].
		return Collections.unmodifiableMap(SipConfiguration.parametersTable);
	}

	public static String[] getParam(final String param) {
		// Returns the stored array itself, so changing its elements changes the configured value.
		// A missing key gives null.
		return SipConfiguration.parametersTable.get(param);
	}

	/**
	 * Joins the elements with single spaces. For example, {"a","b","c"} gives "a b c", an empty
	 * array gives "", and a missing key gives null.
	 */
	public static String getAllStrParam(final String param) {
		String[] p = getParam(param);
		if (p == null) {
			return null;
		}

		StringBuffer all = new StringBuffer();
		for (int i = 0; i < p.length; ++i) {
			if (i > 0) {
				all.append(' ');
			}
			all.append(p[i]);
		}

		return all.toString();
	}

	public static String getStrParam(final String param,
			final String defaultValue) {
		// Reads position 0.
		return getStrParam(param, 0, defaultValue);
	}

	public static String getStrParam(final String param, final int position,
			final String defaultValue) {

		// A negative position throws. A position past the end gives the default instead: for a
		// two-element array, position 2 returns defaultValue.
		if (position < 0) {
			throw new IllegalArgumentException("position can't be negative");
		}

		String[] arr = SipConfiguration.parametersTable.get(param);
		if (arr == null || position >= arr.length) {
			return defaultValue;
		}
		// If the stored array itself holds null at this position, null is returned rather than the
		// default.
		return arr[position];
	}

	public static int getIntParam(final String param, final int defaultValue) {
		return getIntParam(param, 0, defaultValue);
	}

	public static int getIntParam(final String param, final int position,
			final int defaultValue) {

		if (position < 0) {
			throw new IllegalArgumentException("position can't be negative");
		}

		// Any value Integer.parseInt rejects falls back to the default without any error. Examples
		// are "abc", " 5" with its leading space, and a null element.
		int value = defaultValue;
		String[] arr = SipConfiguration.parametersTable.get(param);
		if (arr != null && position < arr.length) {
			try {
				value = Integer.parseInt(arr[position]);
			} catch (final NumberFormatException ignore) {
			}
		}

		return value;
	}

	public static void addParam(final String param, final String[] value) {
		// Replaces any earlier array under the same key. The array is stored by reference, without
		// copying.
		SipConfiguration.parametersTable.put(param, value);
	}

	/**
	 * Clear to default
	 */
	public static void clear() {
		// Resets every field except androidContext and forceRPort, and empties the listen-point
		// list and all three tables. The static initializer calls it once when the class loads.
		SipConfiguration.timerThreads = 10;
		SipConfiguration.udpQueueMaxSize = 2000;
		SipConfiguration.udpTrafficClass = 0x68; // AF31
		// 5 * 60 * 1000 = 300000.
		SipConfiguration.serverLiveWithoutSendAnswer = 5 * 60 * 1000;
		// 64 * 500 = 32000, the same value used for serverAckTimeout, clientResponseTimeout and
		// clientInviteLiveAfterCompleted.
		SipConfiguration.serverLiveAfterCompleted = 64 * 500;
		SipConfiguration.serverAckTimeout = 64 * 500;
		SipConfiguration.serverLiveAfterConfirmed = 10 * 1000;
		SipConfiguration.serverFirstRetransmission = 500;
		SipConfiguration.serverMaxRetransmission = 4 * 1000;
		SipConfiguration.clientResponseTimeout = 64 * 500;
		// 100 * 500 = 50000.
		SipConfiguration.clientResponseTimeoutAfterTrying = 100 * 500;
		// 240 * 500 = 120000.
		SipConfiguration.clientResponseTimeoutAfterRinging = 240 * 500;
		SipConfiguration.clientLiveAfterCompleted = 10 * 1000;
		SipConfiguration.clientInviteLiveAfterCompleted = 64 * 500;
		SipConfiguration.clientFirstRetransmission = 500;
		SipConfiguration.clientMaxRetransmission = 4 * 1000;
		SipConfiguration.useAlwaysContentLength = false;
		SipConfiguration.maxForwards = 70;
		SipConfiguration.minUdpParsers = 5;
		SipConfiguration.maxUdpParsers = 100;
		SipConfiguration.udpInspection = 60 * 1000;
		SipConfiguration.viaReceivedCheck = true;
		SipConfiguration.viaRPortCheck = false;
		SipConfiguration.tlsKeyStore = null;
		SipConfiguration.tlsTrusted = null;
		SipConfiguration.tlsKeyStoreFormat = "BKS"; //$NON-NLS-1$
		SipConfiguration.tlsCertStoreFormat = "BKS"; //$NON-NLS-1$
		SipConfiguration.tlsKeyStoreProvider = "BC"; //$NON-NLS-1$
		SipConfiguration.maxTcpConnections = 200;
		SipConfiguration.maxTlsConnections = 200;
		SipConfiguration.tcpKeepAlive = 5 * 60000; // 5 minutes
		SipConfiguration.tlsKeepAlive = 5 * 60000; // 5 minutes
		SipConfiguration.tcpCleaningInterval = 60000; // 1 minute
		SipConfiguration.tlsCleaningInterval = 60000; // 1 minute
		SipConfiguration.tlsNeedClientAuth = false;
		SipConfiguration.stSupported = false;
		SipConfiguration.stSE = 600;
		SipConfiguration.stMinSE = 60;
		SipConfiguration.stClientForceUse = false;
		SipConfiguration.stServerForceUse = false;
		SipConfiguration.stClientForceUseMinSE = false;
		SipConfiguration.stClientUseRefresherUAC = true;
		SipConfiguration.stServerPreferRefresherUAS = false;
		SipConfiguration.tcpCRLFKeepAlive = true;
		SipConfiguration.tcpCRLFKeepAliveSendPingMs = 0;
		SipConfiguration.tcpCRLFKeepAliveWaitPongMs = 0;
		SipConfiguration.tlsCRLFKeepAlive = true;
		SipConfiguration.tlsCRLFKeepAliveSendPingMs = 0;
		SipConfiguration.tlsCRLFKeepAliveWaitPongMs = 0;
		// Unlike the listen-point methods, this clears the list without taking the class lock.
		SipConfiguration.listenPoints.clear();
		SipConfiguration.transactionServerTable.clear();
		SipConfiguration.requestServerTable.clear();
		SipConfiguration.parametersTable.clear();
		SipConfiguration.natTraversalContact = false;
		SipConfiguration.tcpAcceptIncomingConnection = true;
		SipConfiguration.tlsAcceptIncomingConnection = true;
		SipConfiguration.tlsVersion = "TLS";
		SipConfiguration.tcpConnectionTimeout = 10000;
		SipConfiguration.tlsConnectionTimeout = 10000;
		SipConfiguration.useNio = false;
		SipConfiguration.wsConnectionTimeout = 10000;
		SipConfiguration.wsKeepAliveSendPingMs = 0L;
		SipConfiguration.wsKeepAliveWaitPongMs = 0L;
	}

	/**
	 * Builds one line per transport for UDP, TCP, TLS, WS and WSS. Each line comes from a separate
	 * getListenPoints call, so each call takes the lock on its own.
	 */
	public static String toShortString() {
		final StringBuffer sb = new StringBuffer();
		sb.append(" SIP transport:\n"); //$NON-NLS-1$
		// The unmodifiable wrapper's toString delegates to the copied list, which prints as "[a,
		// b]", or "[]" when the transport has no points.
		sb.append("UDP ").append(getListenPoints(Transport.UDP)).append('\n'); //$NON-NLS-1$
		sb.append("TCP ").append(getListenPoints(Transport.TCP)).append('\n'); //$NON-NLS-1$
		sb.append("TLS ").append(getListenPoints(Transport.TLS)).append('\n'); //$NON-NLS-1$
		sb.append("WS ").append(getListenPoints(Transport.WS)).append('\n'); //$NON-NLS-1$
		sb.append("WSS ").append(getListenPoints(Transport.WSS)).append('\n'); //$NON-NLS-1$
		return sb.toString();
	}

	// set defaults; placed after the tables so they are already created
	static {
		// Placed last so that all the final list and map fields are already created when clear()
		// empties them.
		clear();
	}

	// no need objects, all info static
	private SipConfiguration() {
	}
}
