/*
 * Runs one SIP account and its calls from static state shared by every caller. setNet binds the
 * SIP user agent to the current network's address; until it has, register and call do nothing and
 * return false or null. register sends REGISTER and reschedules itself at half the granted
 * lifetime on a single daemon timer thread. Outgoing calls (call) and incoming INVITEs
 * (incomingRequest) each create a Session in one insertion-ordered map; answers come back through
 * TransactionUser subclasses and the other side's in-dialog requests through CallDialog. Every end
 * path meets in ended(), which removes the session, stops its media, closes the dialog, logs the
 * call and tells the GUI.
 */
package com.oblezo.android.engine;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.ixlator.android.media.auxiliary.AddressAC;
import com.ixlator.android.media.auxiliary.CodecAC;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.NetConfig;
import com.oblezo.android.media.AudioEngineConnection;
import com.oblezo.android.media.AudioRTPSession;
import com.oblezo.android.media.VideoEngine;
import com.oblezo.android.pico.IncomingCallActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PushCallHandler;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.VideoBaseActivity;
import com.oblezo.android.pico.codec.CodecManager;
import com.oblezo.android.pico.codecs.CodecEntry;
import com.oblezo.android.pico.codecs.CodecUtils;
import com.oblezo.android.pico.data.SipContact;
import com.oblezo.android.pico.emergency.EmergencyVoipManager;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.net.WifiManagmentManager;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.miniphone.Account;
import com.oblezo.mvutil.Log;
import com.oblezo.sdp.SDP;
import com.oblezo.sdp.util.OfferAnswerUtil;
import com.oblezo.sdp.util.RtpProfile;
import com.oblezo.sdp.util.SupportedCodec;
import com.oblezo.sdp.util.UsingCodec;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.SipUserAgent;
import com.oblezo.sip.stack.dialog.AbstractDialog;
import com.oblezo.sip.stack.dialog.DialogId;
import com.oblezo.sip.stack.dialog.DialogManager;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.dialog.DialogSubstate;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.message.auth.ClientAuthenticationCallbacks;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ClientTransactionCallbacks;
import com.oblezo.sip.stack.transaction.ServerInviteTransaction;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.ServerTransactionCallbacks;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCodec;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.AuthPass;
import com.oblezo.sip.stack.util.SipConfiguration;
import com.oblezo.sip.stack.util.SipUtil;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The phone engine as the app sees it: one SIP account on the project's SIP user agent
 * (SipUserAgent, transactions, dialogs, TransportManager), its registration with Digest
 * authentication, and the calls (sessions): outgoing and incoming INVITE with SDP offer/answer
 * (OfferAnswerUtil), CANCEL, BYE, re-INVITE for video and INVITE with Replaces for a pushed call.
 * Each call's audio runs on an AudioRTPSession of the voice engine. Registration and call changes
 * go to the GUI through CallBackHandler.
 */
public class MVPhoneCommands {

	private static final String TAG = "MVPhoneCommands";

	/** registration lifetime asked for, seconds; refreshed at half of the one the registrar grants */
	public static final int REGISTER_EXPIRES = 3600;

	/** the media of the current call broke, as on a network with a SIP ALG */
	public static volatile boolean isSipAlgNetwork = false;
	/** set when the last call ended, cleared when a call starts */
	public static volatile boolean terminatedCallFlag = false;
	public static volatile boolean channelNotActiveFlag = false;

	/** a call, from its first INVITE to its end */
	public static class Session {
		/**
		 * An outgoing call starts CALLING and turns RINGING on a 180 or higher provisional answer;
		 * an incoming one starts RINGING. Only connected() sets CONNECTED and only ended() sets
		 * ENDED.
		 */
		public enum State { CALLING, RINGING, CONNECTED, ENDED }

		/**
		 * Doubles as the SIP Call-ID and as the key in sessions: 16 random characters for an
		 * outgoing call, the received INVITE's Call-ID for an incoming one.
		 */
		public final String id;
		/**
		 * The dialed string (number or sip: URI) for an outgoing call, the user part of the
		 * caller's From URI for an incoming one; it goes to the call log.
		 */
		public final String number;
		public final boolean incoming;
		/**
		 * Written from transaction callbacks and read by the GUI's queries; volatile so those
		 * reads see the latest value without taking the sessions lock.
		 */
		public volatile State state;
		public volatile boolean video;
		/**
		 * Also passed, in seconds, to every SDP build of the call, and used as the call log's
		 * start time when the call never connected.
		 */
		public final long startTime = System.currentTimeMillis();
		/**
		 * Stays 0 until connected(); ended() uses that to tell an answered incoming call (log type
		 * 1) from a missed one (type 3).
		 */
		public long connectTime;

		/**
		 * The INVITE sent (replaced by the resend that carries credentials) or received; CANCEL
		 * copies its headers and response() builds every answer from it.
		 */
		SipRequest invite;
		/**
		 * Where the outgoing INVITE went; CANCEL is sent to the same place so it meets the
		 * INVITE's transaction.
		 */
		TransportInfo inviteTI;
		/**
		 * Set only for an incoming call: 180, 200 and refusals go out on it, and the caller's ACK
		 * is handed to it.
		 */
		ServerInviteTransaction stx;
		CallDialog dialog;
		/**
		 * Request-URI of in-dialog requests: the callee URI at first, then the Contact of the
		 * first 2xx; for an incoming call the caller's Contact, else its From URI.
		 */
		SipURL remoteTarget;
		Route[] routes;
		/**
		 * Outgoing INVITE uses 1; an authenticated resend adopts the rebuilt request's number;
		 * re-INVITE and BYE increment it before building, so each new request gets a higher
		 * number.
		 */
		long localCSeq = 1;
		String localTag;
		String remoteTag;
		From from;
		To to;
		SDP localSdp;
		/**
		 * Post-incremented at every offer or answer built, so each SDP of the call has a higher
		 * version than the last.
		 */
		long sdpVersion = 1;
		/**
		 * 0 until the first offer or answer takes a port from freePort; later offers reuse it and
		 * video goes on rtpPort + 2.
		 */
		int rtpPort;
		AudioRTPSession audio;
		/**
		 * Outgoing: whether video was asked for. Incoming: whether the offer has an m=video line
		 * whose port is not 0.
		 */
		boolean videoOffered;
		/** the call id a pushed call replaced */
		String replaces;

		Session(String id, String number, boolean incoming) {
			this.id = id;
			this.number = number;
			this.incoming = incoming;
			state = incoming ? State.RINGING : State.CALLING;
		}
	}

	/**
	 * Null while there is no network; setNet replaces it, and register and call stop early while
	 * it is null.
	 */
	private static SipUserAgent ua;
	private static Account account;
	private static Account pushAccount;
	/**
	 * Read without the class lock by isRegistered and logout; volatile keeps those reads current.
	 */
	private static volatile boolean registered = false;
	private static InetAddress localIP;
	/**
	 * Created on the first REGISTER and then kept, so refreshes and the unregistration use the
	 * same Call-ID.
	 */
	private static String regCallId;
	/**
	 * Post-incremented per REGISTER; after a challenge it is set past the rebuilt request's number
	 * so the next REGISTER is still higher.
	 */
	private static long regCSeq = 1;
	/**
	 * The pending re-REGISTER; connectionClosed treats a null here as "not in a refresh cycle" and
	 * does nothing.
	 */
	private static ScheduledFuture<?> refresh;
	/**
	 * One-shot: taken and cleared by runLogoutCallback, so it runs either on the unregistration's
	 * answer or at the timeout, whichever comes first.
	 */
	private static Runnable logoutCallback;
	/**
	 * Insertion order makes the last entry the newest call for getCurrentSession; every read and
	 * write is synchronized on the map itself.
	 */
	private static final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
	/**
	 * One thread runs the registration refresh, the logout timeout and connectionClosed one after
	 * another; daemon so it never keeps the process alive.
	 */
	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "MVPhoneTimer");
		t.setDaemon(true);
		return t;
	});

	/**
	 * Replaced as a whole by setAudioCodecs and read at each offer or answer, so a new list
	 * applies from the next negotiation.
	 */
	private static List<SupportedCodec> audioCodecs = defaultCodecs(new String[] { "PCMU", "PCMA" });
	/**
	 * DTMF as RTP events: payload type 101, events 0 to 15, 8000 Hz.
	 */
	private static final List<SupportedCodec> dtmfCodecs = new ArrayList<SupportedCodec>(Arrays.asList(
			new SupportedCodec("telephone-event", 8000, 1, 101, "0-15", false, 20, false, null, null, null)));
	/**
	 * Only VP8 at payload type 96 with the 90000 Hz clock; offered only when video is asked for.
	 */
	private static final List<SupportedCodec> videoCodecs = new ArrayList<SupportedCodec>(Arrays.asList(
			new SupportedCodec("VP8", 90000, 1, 96, null, false, 0, false, null, null, null)));
	/**
	 * Used for offers without a video line; videoProfiles adds the video line for offers that have
	 * one.
	 */
	private static final List<RtpProfile> audioProfiles = Arrays.asList(new RtpProfile("audio", "RTP/AVP"));
	private static final List<RtpProfile> videoProfiles = Arrays.asList(new RtpProfile("audio", "RTP/AVP"),
			new RtpProfile("video", "RTP/AVP"));

	/**
	 * Starts the voice engine in the app's process (once).
	 */
	public static synchronized void start(Context context) {
		// Returns at once when the engine's service is already connected, so repeated calls start
		// it only once.
		if (AudioEngineConnection.getService() != null)
			return;
		// Throwable is caught so a failing engine start never takes the app down; calls then
		// connect without audio, since connected() checks for the service.
		try {
			AudioEngineConnection.start(context);
		} catch (Throwable e) {
			Log.e(TAG, "voice engine not started", e);
		}
	}

	// ---------------------------------------------------------------- network

	/**
	 * (Re)binds the SIP stack to the local address of the network in use, with its DNS servers;
	 * without an address the stack is taken down (no network).
	 */
	public static synchronized void setNet(NetConfig.Type type, InetAddress localIP, InetAddress dns1, InetAddress dns2) {
		// Every network change rebuilds the stack: the old agent is stopped and registration reset
		// before anything is bound anew.
		Log.d(TAG, "setNet " + type + " " + localIP);
		if (ua != null) {
			ua.stop();
			ua = null;
		}
		// Notifies the GUI only when the account was registered; the account must register again
		// on the new address.
		setRegistered(false, 0);
		MVPhoneCommands.localIP = localIP;
		// Listen points of the old address are removed first; with a null address the method
		// returns here, leaving ua null and so refusing registration and calls.
		SipConfiguration.removeAllListenPoints();
		if (localIP == null)
			return;
		try {
			// UDP and TCP share one port; TLS gets a second free port of its own.
			int port = freePort(localIP);
			SipConfiguration.addListenPoint(Transport.UDP, localIP, port);
			SipConfiguration.addListenPoint(Transport.TCP, localIP, port);
			SipConfiguration.addListenPoint(Transport.TLS, localIP, freePort(localIP));
			// TLS as the platform has it; the registrar's certificate is checked against the trusted
			// store the settings name, else against the platform's
			SipConfiguration.setTlsVersion("TLS");
			SipConfiguration.setTlsKeyStoreProvider(null);
			SipConfiguration.setTlsCertStoreFormat(KeyStore.getDefaultType());
			SipConfiguration.clearTlsTrusted();
			Context context = AndroidAdapter.getContext();
			// A trusted store is added only when the resource names one; the password resource
			// goes with it.
			if (context.getString(R.string.sip_tls_trusted_store).length() > 0)
				SipConfiguration.addTlsTrusted(context.getString(R.string.sip_tls_trusted_store),
						context.getString(R.string.sip_tls_trusted_store_password));
			List<String> dns = new ArrayList<String>();
			// Only the DNS servers that are given are kept; with neither, the parameter is set to
			// null rather than an empty array.
			for (InetAddress d : new InetAddress[] { dns1, dns2 })
				if (d != null)
					dns.add(d.getHostAddress());
			SipConfiguration.addParam(SipUserAgent.DNS_SERVERS_PARAM, dns.isEmpty() ? null : dns.toArray(new String[0]));
			// New requests the stack hands up, outside an existing dialog, go to incomingRequest.
			ua = new SipUserAgent(MVPhoneCommands::incomingRequest);
			ua.start();
		} catch (Exception e) {
			// On any failure ua is left null, so login and call behave as without a network.
			Log.e(TAG, "can't bind the SIP stack to " + localIP, e);
			ua = null;
		}
	}

	/** a port free for UDP and TCP on the address */
	private static int freePort(InetAddress address) throws Exception {
		// Asks the system for an ephemeral TCP port on the address, then tries to bind UDP to the
		// same number; when UDP is taken both sockets close and it tries again. Both sockets are
		// closed on return, so the port is found free, not held.
		while (true) {
			try (ServerSocket s = new ServerSocket(0, 1, address)) {
				try (DatagramSocket d = new DatagramSocket(s.getLocalPort(), address)) {
					return s.getLocalPort();
				} catch (java.net.BindException e) {
					// taken for UDP, next
				}
			}
		}
	}

	// ---------------------------------------------------------------- account and registration

	public static synchronized void updateAccount(String user, String userId, String password, String displayName,
			String domain, Transport transport, String proxyIp, int port) throws SipException {
		// && binds tighter than ||: the check is user == null || (proxyIp == null && domain ==
		// null), so either the proxy or the domain is enough.
		if (user == null || proxyIp == null && domain == null)
			throw new SipException("account without user or server");
		// Only stores the account; registration with it starts at the next login.
		account = new Account(user, userId, password, displayName, domain, transport, proxyIp, port);
		Log.d(TAG, "account " + user + " at " + account.getProxyUri());
	}

	/** the account a pushed call is picked up with (the push server's SIP host) */
	public static synchronized void setPushAccount(String user, String userId, String password, String displayName,
			String domain, Transport transport, String proxyIp, int port) throws SipException {
		if (user == null || proxyIp == null && domain == null)
			throw new SipException("push account without user or server");
		pushAccount = new Account(user, userId, password, displayName, domain, transport, proxyIp, port);
	}

	/**
	 * Drops both accounts and the refresh without sending an unregistration.
	 */
	public static synchronized void clearAccounts() {
		account = null;
		pushAccount = null;
		cancelRefresh();
		registered = false;
	}

	public static boolean isAccountSet() {
		return account != null;
	}

	public static void login() {
		login(false);
	}

	/**
	 * Registers the account (REGISTER, answering a Digest challenge once).
	 * @param handover a call is kept while the network changed under it
	 */
	public static void login(boolean handover) {
		Log.d(TAG, "login handover=" + handover);
		register(REGISTER_EXPIRES);
	}

	public static void reLogin() {
		login(false);
	}

	/** unregisters (Expires 0); the logout callback runs when the server answered */
	public static void logout() {
		// The refresh is cancelled first so it can't register again during the logout; when not
		// registered or the REGISTER can't be sent, the state is cleared and the callback runs at
		// once.
		cancelRefresh();
		if (!registered || !register(0)) {
			registered = false;
			runLogoutCallback();
		}
	}

	/**
	 * @param timeout ms after which the callback runs even when the server did not answer
	 */
	public static synchronized void setLogoutCallback(long timeout, final Runnable callback) {
		// Replaces any earlier callback; the timer runs runLogoutCallback after timeout ms, which
		// does nothing if the server's answer already ran it.
		logoutCallback = callback;
		timer.schedule(new Runnable() {
			public void run() {
				runLogoutCallback();
			}
		}, timeout, TimeUnit.MILLISECONDS);
	}

	/**
	 * The callback is taken and cleared under the lock so it runs at most once, and it runs
	 * outside the lock.
	 */
	private static void runLogoutCallback() {
		Runnable r;
		synchronized (MVPhoneCommands.class) {
			r = logoutCallback;
			logoutCallback = null;
		}
		if (r != null)
			r.run();
	}

	public static boolean isRegistered() {
		return registered;
	}

	/**
	 * Sets the flag without telling the GUI, unlike setRegistered.
	 */
	public static void setRegisteredState(boolean state) {
		registered = state;
	}

	/**
	 * The registration state changed (state and SIP status code; 0, 0 when only the GUI is to
	 * read it again): tells the screens.
	 */
	public static void loginStateChanged(int state, int code) {
		// state and code are only logged; CallBackHandler makes the screens read the state again.
		Log.d(TAG, "login state " + state + " code " + code + " registered=" + registered);
		CallBackHandler.loginStateChangedGUI();
	}

	/**
	 * Notifies on a change and on every error code of 300 or more, so for example a 403 while
	 * already unregistered still reaches the GUI.
	 */
	private static void setRegistered(boolean state, int code) {
		boolean changed = registered != state;
		registered = state;
		if (changed || code >= 300)
			loginStateChanged(state ? 1 : 0, code);
	}

	/**
	 * cancel(false) lets a refresh that is already running finish.
	 */
	private static synchronized void cancelRefresh() {
		if (refresh != null) {
			refresh.cancel(false);
			refresh = null;
		}
	}

	/**
	 * The REGISTER is built under the class lock from a snapshot of the account and sent outside
	 * it; returns true once its transaction is created, before any answer.
	 */
	private static boolean register(final int expires) {
		final Account acc;
		final SipRequest r;
		final TransportInfo ti;
		synchronized (MVPhoneCommands.class) {
			acc = account;
			if (acc == null || ua == null) {
				Log.w(TAG, "no account or network to register with");
				return false;
			}
			try {
				if (regCallId == null)
					regCallId = SipUtil.nextRandomString(16);
				// Every REGISTER goes toward the account's proxy, whatever the Request-URI says.
				ti = TransportManager.getTI(new SipURL(acc.getProxyUri()));
				// The address of record serves as both From and To.
				SipURL aor = new SipURL(acc.getUri(acc.user));
				r = new SipRequest();
				r.setMethod("REGISTER");
				r.setRequestURL(new SipURL("sip:" + acc.domain));
				From from = new From(new NameAddress(acc.displayName, aor));
				// A new From tag for each REGISTER; only Call-ID and CSeq carry over between them.
				from.setTag(SipUtil.nextRandomString(8));
				r.setFrom(from);
				r.setTo(new To(new NameAddress(aor)));
				r.setCallId(regCallId);
				r.setCSeq(new CSeq(regCSeq++, "REGISTER"));
				r.setContact(localContact(ti, acc));
				// expires 0 asks for unregistration; registered() treats that case apart.
				r.addHeader(new SipHeader(SipHeader.EXPIRES, Integer.toString(expires)), false);
			} catch (SipException e) {
				Log.e(TAG, "REGISTER not built", e);
				return false;
			}
		}
		// Kept across the resend; when rebuildRequestWithAuthentication returns null the challenge
		// is handled like any other final answer.
		final AuthPass auth = new AuthPass();
		ClientTransactionCallbacks cb = new TransactionUser() {
			public void response(ClientTransaction ctx, SipResponse response, TransportInfo rti) {
				int code = response.getStatusCode();
				// Provisional answers change nothing; only the final one counts.
				if (response.isStatusCode1xx())
					return;
				if (code == 401 || code == 407) {
					try {
						SipRequest again = auth.rebuildRequestWithAuthentication(ctx.getInitialRequest(), 0, response, credentials(acc));
						if (again != null) {
							// Follows the rebuilt request: a resend with CSeq 2 makes the next
							// REGISTER use 3.
							regCSeq = again.getCSeq().getSequenceNumber() + 1;
							// this is passed again so the resend's answer comes back to the same
							// callbacks with the same AuthPass.
							ClientTransaction.create(again, ti, this, true, null);
							return;
						}
					} catch (SipException e) {
						Log.e(TAG, "REGISTER with credentials not sent", e);
					}
				}
				// the Wi-Fi hotspot guard judges the network by the registrar's answer
				if (expires != 0)
					WifiManagmentManager.getInstance().setResponse(0, response);
				registered(expires, code, granted(response, r, expires), ti);
			}

			// Timeouts give 408 and transport errors 503 (TransactionUser); the granted value is
			// only used on success, so expires is passed.
			void failed(int code) {
				if (expires != 0)
					WifiManagmentManager.getInstance().setResponse(0, null);
				registered(expires, code, expires, ti);
			}
		};
		try {
			ClientTransaction.create(r, ti, cb, true, null);
			return true;
		} catch (SipException e) {
			Log.e(TAG, "REGISTER not sent", e);
			// A REGISTER that can't be sent is reported as 503, which tells the GUI through
			// setRegistered.
			registered(expires, 503, expires, ti);
			return false;
		}
	}

	/**
	 * @param granted the lifetime the registrar granted, seconds; refreshed at half of it
	 * @param ti where the REGISTER went: a TCP/TLS connection that closes unregisters the account
	 */
	private static void registered(int expires, int code, int granted, TransportInfo ti) {
		Log.d(TAG, "REGISTER expires=" + expires + " answered " + code);
		// Any answer to an unregistration, success or not, counts as logged out and runs the
		// logout callback.
		if (expires == 0) {
			setRegistered(false, 0);
			runLogoutCallback();
			return;
		}
		boolean ok = code >= 200 && code < 300;
		setRegistered(ok, code);
		if (ok) {
			synchronized (MVPhoneCommands.class) {
				cancelRefresh();
				// Integer seconds: a grant of 3600 refreshes after 1800 s, of 600 after 300 s; a
				// grant of 1 gives 0 and refreshes at once.
				refresh = timer.schedule(new Runnable() {
					public void run() {
						register(REGISTER_EXPIRES);
					}
				}, granted / 2, TimeUnit.SECONDS);
			}
			// Only TCP and TLS have a connection to watch; over UDP the refresh timer alone keeps
			// the registration.
			Transport transport = ti.getCurrentAddressTransport();
			if (transport == Transport.TCP || transport == Transport.TLS) {
				try {
					// false: that connection closed already
					if (!TransportManager.setConnectionClosedCallback(closed -> timer.execute(MVPhoneCommands::connectionClosed), ti))
						timer.execute(MVPhoneCommands::connectionClosed);
				} catch (SipException e) {
					Log.e(TAG, "connection to the registrar not watched", e);
				}
			}
		}
	}

	/** the lifetime the 200 grants (RFC 3261 10.2.4): our Contact's expires, else its Expires, else the one asked for */
	private static int granted(SipResponse response, SipRequest register, int asked) {
		// Example: a 200 with our Contact;expires=600 and Expires: 3600 gives 600; without our
		// Contact's parameter, 3600; with neither, the lifetime asked for.
		try {
			// Our Contact is matched by its URI, so other devices' bindings in the answer are
			// skipped.
			SipURL ours = register.getContact(true).getNameAddress().getAddress();
			for (Contact c : response.getContacts())
				if (c.hasParameter("expires") && ours.equals(c.getNameAddress().getAddress()))
					return Integer.parseInt(c.getParameter("expires"));
			if (response.getExpires() != null)
				return (int) response.getExpires().getExpires();
		} catch (Exception e) {
			Log.e(TAG, "expiry of the registration not read", e);
		}
		return asked;
	}

	/** the registrar's TCP/TLS connection closed while registered (not by a logout or a new network): register again */
	private static void connectionClosed() {
		// Ignored when not registered or no refresh is pending: logout cancels the refresh and
		// setNet clears registration first, so their closes end here.
		synchronized (MVPhoneCommands.class) {
			if (!registered || refresh == null)
				return;
			cancelRefresh();
		}
		Log.w(TAG, "connection to the registrar closed");
		// The GUI sees the loss before the new REGISTER goes out.
		setRegistered(false, 0);
		register(REGISTER_EXPIRES);
	}

	/**
	 * The same user, user id and password answer a challenge of any realm.
	 */
	private static ClientAuthenticationCallbacks credentials(final Account acc) {
		return new ClientAuthenticationCallbacks() {
			public SecurityTriad getSecurityTriad(String realm) {
				return new SecurityTriad(acc.user, acc.userId, acc.password);
			}
		};
	}

	/**
	 * acc may be null (answer() passes the account field, which can be null); then the transport's
	 * contact has no user. With domain-local contacts the address of record replaces it.
	 */
	private static Contact localContact(TransportInfo ti, Account acc) throws SipException {
		String user = acc != null ? acc.user : null;
		Contact c = TransportManager.getLocalContact(ti, user);
		if (acc != null && Account.isDomainLocalContact())
			c = new Contact(new NameAddress(new SipURL(acc.getUri(acc.user))));
		return c;
	}

	/** client transaction user whose timeouts and transport errors end in failed() */
	private static abstract class TransactionUser implements ClientTransactionCallbacks {
		/**
		 * 408 for response and proceeding timeouts, 503 for transport errors.
		 */
		abstract void failed(int code);

		public void responseTimeout(ClientTransaction ctx) {
			failed(408);
		}

		public void proceedingTimeout(ClientTransaction ctx) {
			failed(408);
		}

		public void transportError(ClientTransaction ctx, Throwable e) {
			failed(503);
		}

		/**
		 * Lets every request be sent as built.
		 */
		public boolean preSend(ClientTransaction ctx, SipRequest request, TransportInfo ti) {
			return true;
		}
	}

	// ---------------------------------------------------------------- codecs

	/**
	 * Takes the audio codecs the CMS lists for the current network (Wi-Fi or mobile, else its default
	 * list), as the user enabled them (CodecManager). Throws when the CMS lists none; the caller then
	 * takes the stand-alone list (CodecUtils.setCodecsForStandAlone).
	 */
	public static void setCodecsForCms() {
		// Wi-Fi picks the Wi-Fi list; any other network type picks the mobile list.
		boolean wifi = ConnectionManager.getNetworkType() == ConnectionManager.NetworkType.WIFI_NETWORK;
		List<BCodec> cms = wifi ? CodecManager.getInstance().getCodecsWifi() : CodecManager.getInstance().getCodecs3g();
		// An empty network list falls back to the CMS default list; an empty default list throws.
		if (cms.isEmpty())
			cms = CodecManager.getInstance().getCodecsDefault();
		if (cms.isEmpty())
			throw new IllegalStateException("no audio codecs from the CMS");
		List<CodecEntry> entries = new ArrayList<CodecEntry>();
		for (BCodec codec : cms) {
			CodecEntry entry = new CodecEntry();
			// Each entry is tagged with the network it was chosen for.
			entry.setFromBCodec(codec, wifi ? CodecEntry.NETWORK._WIFI : CodecEntry.NETWORK._3G);
			entries.add(entry);
		}
		setAudioCodecs(entries);
	}

	/** the audio codecs offered and answered, preferred first */
	public static void setAudioCodecs(List<CodecEntry> entries) {
		// Order is kept, so the first entry is offered and answered with first; the field is
		// swapped whole, never edited in place.
		List<SupportedCodec> list = new ArrayList<SupportedCodec>();
		for (CodecEntry entry : entries)
			list.add(CodecUtils.toSupportedCodec(entry));
		audioCodecs = list;
	}

	/**
	 * Names other than PCMU, PCMA and G722 are dropped: {"PCMU", "G729"} gives only PCMU with
	 * payload type 0.
	 */
	private static List<SupportedCodec> defaultCodecs(String[] names) {
		List<SupportedCodec> list = new ArrayList<SupportedCodec>();
		for (String name : names) {
			int pt = "PCMU".equals(name) ? 0 : "PCMA".equals(name) ? 8 : "G722".equals(name) ? 9 : -1;
			if (pt >= 0)
				list.add(new SupportedCodec(name, 8000, 1, pt, null, false, 20, false, null, null, null));
		}
		return list;
	}

	// ---------------------------------------------------------------- sessions

	public static List<String> getSessions() {
		// A copy, so callers can iterate while calls are added or removed; hangupAll depends on
		// that.
		synchronized (sessions) {
			return new ArrayList<String>(sessions.keySet());
		}
	}

	public static Session getSession(String id) {
		synchronized (sessions) {
			return id == null ? null : sessions.get(id);
		}
	}

	/** the connected call, else the newest one; null without calls */
	public static Session getCurrentSession() {
		// The first CONNECTED session in insertion order wins; else the last inserted. Sessions A
		// CALLING, B RINGING give B; A CONNECTED, B RINGING give A.
		synchronized (sessions) {
			Session last = null;
			for (Session s : sessions.values()) {
				if (s.state == Session.State.CONNECTED)
					return s;
				last = s;
			}
			return last;
		}
	}

	public static String getActiveSessionID() {
		Session s = getCurrentSession();
		return s == null ? null : s.id;
	}

	/**
	 * True for a session in any state, ringing included.
	 */
	public static boolean isActiveCall() {
		synchronized (sessions) {
			return !sessions.isEmpty();
		}
	}

	public static boolean isIncomingCall() {
		// An incoming call not yet answered.
		return hasSession(true, Session.State.RINGING);
	}

	public static boolean isCalling() {
		// An outgoing call before it is answered, whether or not it rings yet.
		return hasSession(false, Session.State.CALLING) || hasSession(false, Session.State.RINGING);
	}

	private static boolean hasSession(boolean incoming, Session.State state) {
		synchronized (sessions) {
			for (Session s : sessions.values())
				if (s.incoming == incoming && s.state == state)
					return true;
			return false;
		}
	}

	/** a call of the phone's own (GSM) line is going on */
	public static boolean isInGSMCall() {
		// Without permission to read the phone state, SecurityException is taken as no GSM call.
		TelephonyManager tm = (TelephonyManager) AndroidAdapter.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		try {
			return tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
		} catch (SecurityException e) {
			return false;
		}
	}

	/** the other party of a call */
	public static SipContact getUserName(Session session) {
		return session == null ? null : new SipContact(session.number);
	}

	public static String getUserId(String sessionId) {
		Session s = getSession(sessionId);
		return s == null ? null : s.number;
	}

	/** the channel of the current call's media, -1 without a call */
	public static int getActiveVideoChannel() {
		Session s = getCurrentSession();
		return s == null || s.audio == null ? -1 : s.audio.getChannelId();
	}

	/** sends a DTMF digit (0-9, 10 = *, 11 = #) in the current call, as RTP events of its audio */
	public static void sendDtmf(int digit) {
		// Does nothing without a call or without its audio session.
		Session s = getCurrentSession();
		if (s != null && s.audio != null)
			s.audio.sendDtmf(digit);
	}

	// ---------------------------------------------------------------- outgoing calls

	/**
	 * Calls a number (or a SIP URI) through the account's proxy.
	 * @return the new session's id, or null when there is no account or network
	 */
	public static String call(String number, boolean video) {
		return call(account, number, null, null, video, null);
	}

	/**
	 * Picks up a pushed call: an INVITE with Replaces (RFC 3891) naming the call the push server
	 * holds, through the push account when one is set.
	 */
	public static String callWithReplace(String fromTag, String toTag, String callId, String displayName, String callerId,
			boolean video) {
		PushCallHandler.add(callId);
		// With callId "abc", toTag "t1" and fromTag "f1" the header is
		// "abc;to-tag=t1;from-tag=f1".
		String replaces = callId + ";to-tag=" + toTag + ";from-tag=" + fromTag;
		// callId is also kept on the new session as replaces and written with it to the call log.
		return call(pushAccount != null ? pushAccount : account, callerId, displayName, replaces, video, callId);
	}

	private static String call(Account acc, String number, String displayName, String replaces, boolean video,
			String replacedCallId) {
		// No account or no network (ua null): no session is made and null is returned.
		if (acc == null || ua == null) {
			Log.w(TAG, "no account or network to call with");
			return null;
		}
		try {
			// A number starting with "sip:" is used as is; anything else becomes a URI of the
			// account.
			SipURL target = new SipURL(number.startsWith("sip:") ? number : acc.getUri(number));
			// The INVITE goes to the account's proxy whatever the target is.
			TransportInfo ti = TransportManager.getTI(new SipURL(acc.getProxyUri()));
			// The random id is also the call's Call-ID, set in request().
			Session s = new Session(SipUtil.nextRandomString(16), number, false);
			s.localTag = SipUtil.nextRandomString(8);
			s.from = new From(new NameAddress(acc.displayName, new SipURL(acc.getUri(acc.user))));
			s.from.setTag(s.localTag);
			s.to = new To(new NameAddress(displayName, target));
			s.remoteTarget = target;
			s.videoOffered = video;
			s.replaces = replacedCallId;
			// Built with localCSeq 1, no routes and the account's Contact.
			SipRequest invite = request(s, "INVITE", ti, acc);
			if (replaces != null)
				invite.addHeader(new SipHeader("Replaces", replaces), false);
			// Picks the RTP port for the call on first use.
			s.localSdp = offer(s, video);
			if (EmergencyVoipManager.getInstance().isEmergencyCall())
				setBody(invite, s.localSdp, EmergencyVoipManager.getInstance().getPIDFLO());
			else
				setBody(invite, s.localSdp);
			s.invite = invite;
			s.inviteTI = ti;
			// Added before sending, so the GUI knows the session and an answer arriving at once
			// finds it.
			addSession(s);
			// The transaction's answers go to an InviteUser for the first INVITE of the call.
			ClientTransaction.create(invite, ti, new InviteUser(s, ti, acc, false), true, null);
			return s.id;
		} catch (Exception e) {
			Log.e(TAG, "call not started", e);
			return null;
		}
	}

	/**
	 * CSeq comes from s.localCSeq, which callers raise beforehand; From and To are clones of the
	 * session's, and BYE and ACK get no Contact.
	 */
	private static SipRequest request(Session s, String method, TransportInfo ti, Account acc) throws SipException {
		SipRequest r = new SipRequest();
		r.setMethod(method);
		r.setRequestURL(s.remoteTarget);
		r.setFrom((From) s.from.clone());
		r.setTo((To) s.to.clone());
		r.setCallId(s.id);
		r.setCSeq(new CSeq(s.localCSeq, method));
		if (s.routes != null && s.routes.length > 0)
			r.setRoutes(s.routes);
		if (!method.equals("BYE") && !method.equals("ACK"))
			r.setContact(localContact(ti, acc));
		return r;
	}

	private static void setBody(SipRequest r, SDP sdp) throws SipException {
		r.addHeader(new SipHeader(SipHeader.CONTENT_TYPE, "application/sdp"), false);
		r.setBody(sdp.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** an emergency call's INVITE (RFC 6442): the SDP and the caller's location as PIDF-LO, which Geolocation names */
	private static void setBody(SipRequest r, SDP sdp, String pidf) throws SipException {
		// The INVITE carries a multipart/mixed body: SDP first, then the PIDF-LO; Geolocation
		// points at the second part through its random Content-ID.
		String boundary = SipUtil.nextRandomString(16);
		String cid = SipUtil.nextRandomString(8) + "@" + localIP.getHostAddress();
		r.addHeader(new SipHeader("Geolocation", "<cid:" + cid + ">"), false);
		r.addHeader(new SipHeader("Geolocation-Routing", "yes"), false);
		r.addHeader(new SipHeader(SipHeader.CONTENT_TYPE, "multipart/mixed;boundary=" + boundary), false);
		// Each part starts with "--" plus the boundary and CRLF; the closing delimiter adds "--"
		// after the boundary.
		r.setBody(("--" + boundary + "\r\nContent-Type: application/sdp\r\n\r\n" + sdp + "\r\n--" + boundary
				+ "\r\nContent-Type: application/pidf+xml\r\nContent-ID: <" + cid + ">\r\n\r\n" + pidf + "\r\n--" + boundary
				+ "--\r\n").getBytes(StandardCharsets.UTF_8));
	}

	private static SDP offer(Session s, boolean video) throws Exception {
		// Chosen once per call, so a re-INVITE offers the same port.
		if (s.rtpPort == 0)
			s.rtpPort = freePort(localIP);
		// a video stream offered before stays, with port 0 when turned off (RFC 3264 8.2)
		boolean videoLine = video || s.localSdp != null && s.localSdp.toString().contains("m=video");
		return OfferAnswerUtil.buildOfferSdp(localIP.getHostAddress(), videoLine ? videoProfiles : audioProfiles, audioCodecs, dtmfCodecs, s.rtpPort, null,
				video ? videoCodecs : null, video ? s.rtpPort + 2 : 0, null, s.startTime / 1000, s.sdpVersion++, false);
	}

	/**
	 * Null when the message has no body; the body is read as a single SDP.
	 */
	private static SDP sdpOf(SipMessage m) throws Exception {
		if (!m.hasBody())
			return null;
		SDP sdp = new SDP();
		sdp.read(m.getBodyAsBytes());
		return sdp;
	}

	/** the INVITE (and re-INVITE) of an outgoing call: provisional, final and 2xx answers */
	private static class InviteUser extends TransactionUser {
		final Session s;
		final TransportInfo ti;
		final Account acc;
		/**
		 * The SDP of this transaction, kept so the answer is matched against it even if a later
		 * re-INVITE changes s.localSdp.
		 */
		final SDP offer;
		/**
		 * One AuthPass per transaction user, kept across the resend.
		 */
		final AuthPass auth = new AuthPass();
		final boolean reinvite;
		/**
		 * Each 2xx is ACKed, but only the first is negotiated and starts the call; later ones
		 * (retransmissions or other branches) stop after the ACK.
		 */
		boolean done;

		InviteUser(Session s, TransportInfo ti, Account acc, boolean reinvite) {
			this.s = s;
			this.ti = ti;
			this.acc = acc;
			this.offer = s.localSdp;
			this.reinvite = reinvite;
		}

		boolean isReinvite() {
			return reinvite;
		}

		public void response(ClientTransaction ctx, SipResponse response, TransportInfo rti) {
			int code = response.getStatusCode();
			try {
				if (response.isStatusCode1xx()) {
					// 100 Trying changes nothing; the first 180 or higher provisional answer turns
					// CALLING into RINGING.
					if (code >= 180 && s.state == Session.State.CALLING) {
						s.state = Session.State.RINGING;
						CallBackHandler.callStateChanged(s.id);
					}
					return;
				}
				if (response.isStatusCode2xx()) {
					answered(ctx, response);
					return;
				}
				// acc is null for a re-INVITE built without an account; then a challenge is
				// handled like any failure.
				if ((code == 401 || code == 407) && acc != null) {
					SipRequest again = auth.rebuildRequestWithAuthentication(ctx.getInitialRequest(), 0, response, credentials(acc));
					if (again != null) {
						// Later BYE and re-INVITE count up from the rebuilt CSeq, and CANCEL
						// copies the resent INVITE.
						s.localCSeq = again.getCSeq().getSequenceNumber();
						s.invite = again;
						ClientTransaction.create(again, ti, this, true, null);
						return;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "answer to INVITE not used", e);
				// the 2xx made the dialog: it is ended
				if (response.isStatusCode2xx() && !isReinvite())
					bye(s);
			}
			// Reached by non-2xx final answers, challenges that were not resent and caught
			// exceptions: a re-INVITE is reported as failed, a first INVITE ends the call with
			// that code.
			if (isReinvite())
				CallBackHandler.reinviteResponse(false, true);
			else
				ended(s, response, code);
		}

		void failed(int code) {
			if (isReinvite())
				CallBackHandler.reinviteResponse(false, true);
			else
				ended(s, null, code);
		}

		private void answered(ClientTransaction ctx, SipResponse response) throws Exception {
			// Only the first 2xx fixes the remote tag, To, target, routes and dialog; later ones
			// keep them.
			boolean first = s.remoteTag == null;
			if (first) {
				s.remoteTag = response.getTo().getTag();
				s.to = (To) response.getTo().clone();
				if (response.hasContact())
					s.remoteTarget = response.getContact(true).getNameAddress().getAddress();
				if (response.getRecordRoutes().length > 0)
					s.routes = SipUtil.createRoutes(response.getRecordRoutes(), false);
				s.dialog = new CallDialog(s, new DialogId(response, true));
			}
			// The 2xx ACK carries the CSeq number of the INVITE that was answered, the resend's
			// when there was a challenge.
			sendAck(s, ctx.getInitialRequest().getCSeq().getSequenceNumber());
			// The call was hung up (CANCEL) before this 2xx arrived; the dialog the 2xx made is
			// ended with BYE and closed here, since ended() ran before it existed.
			if (s.state == Session.State.ENDED) {
				// answered after it was cancelled: end it
				bye(s);
				if (s.dialog != null)
					s.dialog.close();
				return;
			}
			if (done)
				return;
			done = true;
			List<UsingCodec> audio = new ArrayList<UsingCodec>(), dtmf = new ArrayList<UsingCodec>(), video = new ArrayList<UsingCodec>();
			SDP answer = sdpOf(response);
			// Fills the audio, DTMF and video lists from the answer matched against this
			// transaction's offer; no body counts as failure.
			boolean ok = answer != null && OfferAnswerUtil.useAnswerSdp(offer, answer, null, audio, dtmf, video);
			// A re-INVITE's answer only switches video; the audio session already running stays as
			// is.
			if (isReinvite()) {
				s.video = ok && !video.isEmpty();
				VideoEngine.setVideoStarted(s.video);
				CallBackHandler.reinviteResponse(s.video, true);
				return;
			}
			// No usable answer: the call is ended with BYE and the 2xx's code.
			if (!ok) {
				bye(s);
				ended(s, response, response.getStatusCode());
				return;
			}
			s.video = !video.isEmpty();
			connected(s, audio);
		}
	}

	/**
	 * The 2xx ACK is sent straight to the dialog's next hop outside any transaction, with its own
	 * new Via.
	 */
	private static void sendAck(Session s, long cseq) throws SipException {
		TransportInfo ti = dialogTI(s);
		SipRequest ack = request(s, "ACK", ti, null);
		ack.setCSeq(new CSeq(cseq, "ACK"));
		ack.setVias(new com.oblezo.sip.stack.message.Via[] { TransportManager.getLocalVia(ti) });
		TransportManager.sendMessage(ack, ti, TransportManager.CREATE);
	}

	/** where in-dialog requests go: the first route, else the remote target */
	private static TransportInfo dialogTI(Session s) throws SipException {
		if (s.routes != null && s.routes.length > 0)
			return TransportManager.getTI(SipUtil.stripRouteToRequestURL(s.routes[0]));
		return TransportManager.getTI(s.remoteTarget);
	}

	// ---------------------------------------------------------------- incoming calls

	private static void incomingRequest(ServerTransaction stx, SipRequest request, TransportInfo ti) {
		try {
			String method = request.getMethod();
			if (method.equals("OPTIONS")) {
				stx.sendResponse(ServerTransaction.createResponse(request, 200, "OK"));
				return;
			}
			if (!method.equals("INVITE")) {
				stx.sendResponse(ServerTransaction.createResponse(request, 405, "Method Not Allowed"));
				return;
			}
			SDP offer = sdpOf(request);
			if (offer == null || !OfferAnswerUtil.checkOffer(offer, false, audioCodecs)) {
				stx.sendResponse(ServerTransaction.createResponse(request, 488, "Not Acceptable Here"));
				return;
			}
			SipURL caller = request.getFrom().getNameAddress().getAddress();
			// The session id is the caller's Call-ID, so outgoing and incoming ids share one key
			// space.
			final Session s = new Session(request.getCallId(), caller.getUserName(), true);
			s.invite = request;
			s.stx = (ServerInviteTransaction) stx;
			s.localTag = SipUtil.nextRandomString(8);
			s.remoteTag = request.getFrom().getTag();
			// The caller's Contact is the target of later requests; without one, its From URI.
			s.remoteTarget = request.hasContact() ? request.getContact(true).getNameAddress().getAddress() : caller;
			if (request.getRecordRoutes().length > 0)
				s.routes = SipUtil.createRoutes(request.getRecordRoutes(), true);
			// Local and remote swap: our From is the INVITE's To with our new tag, our To the
			// INVITE's From with the caller's tag.
			s.from = new From(request.getTo().getNameAddress());
			s.from.setTag(s.localTag);
			s.to = new To(request.getFrom().getNameAddress());
			s.to.setTag(s.remoteTag);
			// Our CSeq count for requests we send in this dialog, apart from the caller's.
			s.localCSeq = 1;
			s.videoOffered = offer.toString().contains("m=video") && !offer.toString().contains("m=video 0 ");
			// A CANCEL ends the session with 487 and a transport error with 503.
			stx.setCallbacks(new ServerTransactionCallbacks() {
				public void incomingCancel(ServerTransaction t, SipMessage cancel, TransportInfo cti) {
					ended(s, null, 487);
				}

				public void transportError(ServerTransaction t, Throwable e) {
					ended(s, null, 503);
				}
			});
			// Added before the 180 so the GUI and the incoming screen find the session.
			addSession(s);
			// The dialog id is taken from a 180 carrying our To tag; response() gives the sent 180
			// the same tag.
			s.dialog = new CallDialog(s, new DialogId(response(s, 180, "Ringing"), false));
			stx.sendResponse(response(s, 180, "Ringing"));
			Context context = AndroidAdapter.getContext();
			// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from the application context.
			Intent intent = new Intent(context, IncomingCallActivity.class);
			intent.putExtra("callee", s.number);
			intent.putExtra("callee_number", s.number);
			intent.putExtra("video_in_sdp", s.videoOffered);
			intent.putExtra(IncomingCallActivity.SESSION_ID, s.id);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, "incoming " + request.getMethod() + " not handled", e);
			try {
				stx.sendResponse(ServerTransaction.createResponse(request, 500, "Server Internal Error"));
			} catch (SipException e2) {
				Log.e(TAG, "no answer sent", e2);
			}
		}
	}

	/**
	 * Every answer of the call carries localTag in To, so the 180, 200 and refusal all belong to
	 * one dialog.
	 */
	private static SipResponse response(Session s, int code, String reason) throws SipException {
		SipResponse r = ServerTransaction.createResponse(s.invite, code, reason);
		To to = (To) r.getTo().clone();
		to.setTag(s.localTag);
		r.setTo(to);
		return r;
	}

	/**
	 * Answers an incoming call (200 with the SDP answer) and starts its audio.
	 * @return false when the call is gone or the offer can't be answered
	 */
	public static boolean answer(String sessionId, boolean video) {
		// Only an incoming call still RINGING can be answered.
		Session s = getSession(sessionId);
		if (s == null || !s.incoming || s.state != Session.State.RINGING)
			return false;
		try {
			SDP offer = sdpOf(s.invite);
			s.rtpPort = freePort(localIP);
			SDP answer = new SDP();
			List<UsingCodec> audio = new ArrayList<UsingCodec>(), dtmf = new ArrayList<UsingCodec>(), vid = new ArrayList<UsingCodec>();
			// The answer uses our audio codecs and, when video is asked for, VP8 on rtpPort + 2;
			// an offer that can't be answered is declined with 488, which also ends the session.
			if (!OfferAnswerUtil.buildAnswerSdp(offer, localIP.getHostAddress(), audioCodecs, dtmfCodecs, s.rtpPort, null, null,
					video ? videoCodecs : null, video ? s.rtpPort + 2 : 0, null, null, s.startTime / 1000, s.sdpVersion++, false,
					answer, null, audio, dtmf, vid)) {
				decline(sessionId, 488);
				return false;
			}
			s.localSdp = answer;
			SipResponse ok = response(s, 200, "OK");
			// Contact from the transport the INVITE came on; account may be null here.
			ok.setContact(localContact(s.stx.getInitialRequestTI(), account));
			ok.addHeader(new SipHeader(SipHeader.CONTENT_TYPE, "application/sdp"), false);
			ok.setBody(answer.toString().getBytes(StandardCharsets.UTF_8));
			s.stx.sendResponse(ok);
			// The dialog moves from OPENING to OPEN once the 200 is sent.
			s.dialog.setState(DialogState.OPEN, DialogSubstate.SEND_OK);
			s.video = !vid.isEmpty();
			connected(s, audio);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "answer not sent", e);
			return false;
		}
	}

	/** refuses an incoming call (e.g. 486 Busy Here, 603 Decline) */
	public static void decline(String sessionId, int code) {
		Session s = getSession(sessionId);
		if (s == null || !s.incoming || s.state != Session.State.RINGING)
			return;
		try {
			// 486 is "Busy Here", 488 "Not Acceptable Here", any other code "Decline": 480 is sent
			// as "480 Decline".
			s.stx.sendResponse(response(s, code, code == 486 ? "Busy Here" : code == 488 ? "Not Acceptable Here" : "Decline"));
		} catch (SipException e) {
			Log.e(TAG, "decline not sent", e);
		}
		// The session ends even when the refusal could not be sent.
		ended(s, null, code);
	}

	// ---------------------------------------------------------------- during and after a call

	private static void connected(Session s, List<UsingCodec> audio) {
		// Runs for both directions once negotiation gives the audio codecs.
		s.state = Session.State.CONNECTED;
		s.connectTime = System.currentTimeMillis();
		// the call screens' video state, from this call's SDP
		VideoBaseActivity.initVideoStateByUser();
		VideoBaseActivity.videoStateByContact = s.video;
		// Without the engine's service or a negotiated audio codec only the state and the GUI
		// change; the call has no audio session.
		if (AudioEngineConnection.getService() != null && !audio.isEmpty()) {
			try {
				List<CodecAC> codecs = new ArrayList<CodecAC>();
				for (UsingCodec u : audio) {
					CodecAC c = new CodecAC();
					c.name = u.getMime();
					c.payloadType = u.getSendPt();
					c.clockRate = u.getClockRate();
					// A codec without a send ptime gets 20 ms.
					c.pTime = u.getSendPTime() > 0 ? u.getSendPTime() : 20;
					codecs.add(c);
				}
				// The first negotiated codec's remote host and port are the RTP destination for
				// the whole codec list.
				UsingCodec first = audio.get(0);
				s.audio = new AudioRTPSession(new AddressAC(localIP.getHostAddress(), s.rtpPort));
				// a channel without RTP for the settings' time is reported (ConnectedActivity: connection error)
				int brokenMs = Integer.parseInt(AndroidAdapter.getContext().getString(R.string.broken_connection_timeout_seconds)) * 1000;
				s.audio.start(new AddressAC(first.getRemoteHost(), first.getRemotePort()), codecs, brokenMs);
			} catch (Throwable e) {
				Log.e(TAG, "audio of " + s.id + " not started", e);
			}
		}
		CallBackHandler.callStateChanged(s.id);
	}

	/** re-INVITE of the current call adding or removing video; the answer goes to the ReiniviteCallbacks */
	public static void videoReinvite(boolean enable) {
		Session s = getCurrentSession();
		if (s != null)
			reinvite(s, enable);
	}

	public static void reinviteWithVideo(Session session) {
		if (session != null)
			reinvite(session, true);
	}

	/**
	 * Only a connected call is re-INVITEd; others are left alone without a report.
	 */
	private static void reinvite(Session s, boolean video) {
		if (s.state != Session.State.CONNECTED)
			return;
		try {
			TransportInfo ti = dialogTI(s);
			// Raised before request() so the re-INVITE has a higher CSeq than anything sent before
			// in the dialog.
			s.localCSeq++;
			SipRequest r = request(s, "INVITE", ti, account);
			s.localSdp = offer(s, video);
			setBody(r, s.localSdp);
			ClientTransaction.create(r, ti, new InviteUser(s, ti, account, true), true, null);
		} catch (Exception e) {
			Log.e(TAG, "re-INVITE not sent", e);
			// A re-INVITE that can't be built or sent is reported as not video, with false as
			// second argument.
			CallBackHandler.reinviteResponse(false, false);
		}
	}

	/**
	 * Ends a call: CANCEL while an outgoing call rings, 603 for an incoming one not answered, else
	 * BYE.
	 */
	public static void hangup(String sessionId) {
		Session s = getSession(sessionId);
		if (s == null)
			return;
		// Three cases: an incoming unanswered call is refused with 603, a connected call gets BYE
		// and ends with 200, an outgoing unanswered call gets CANCEL and ends with 487.
		if (s.incoming && s.state == Session.State.RINGING) {
			decline(sessionId, 603);
		} else if (s.state == Session.State.CONNECTED) {
			bye(s);
			ended(s, null, 200);
		} else {
			// If a 2xx still comes after the CANCEL, answered() finds the session ENDED and sends
			// BYE.
			cancel(s);
			ended(s, null, 487);
		}
	}

	public static void hangupAll() {
		// getSessions returns a copy, so hangup can remove sessions during the loop.
		for (String id : getSessions())
			hangup(id);
	}

	/** CANCEL (RFC 3261 §9.1): the INVITE's Request-URI, Call-ID, From, To, CSeq number and Via */
	private static void cancel(Session s) {
		// Built from the current s.invite, which is the resend after a challenge, so its CSeq
		// number and top Via match the INVITE being cancelled.
		try {
			SipRequest invite = s.invite;
			SipRequest c = new SipRequest();
			c.setMethod("CANCEL");
			c.setRequestURL(invite.getRequestURL());
			c.setFrom(invite.getFrom());
			c.setTo(invite.getTo());
			c.setCallId(invite.getCallId());
			c.setCSeq(new CSeq(invite.getCSeq().getSequenceNumber(), "CANCEL"));
			c.setVias(new com.oblezo.sip.stack.message.Via[] { invite.getVia(true) });
			// Sent directly to the INVITE's transport, without a client transaction.
			TransportManager.sendMessage(c, s.inviteTI, TransportManager.CREATE);
		} catch (Exception e) {
			Log.e(TAG, "CANCEL not sent", e);
		}
	}

	/**
	 * A transaction without callbacks: the BYE's answer and failures are not looked at.
	 */
	private static void bye(Session s) {
		try {
			TransportInfo ti = dialogTI(s);
			s.localCSeq++;
			ClientTransaction.create(request(s, "BYE", ti, null), ti, null, true, null);
		} catch (SipException e) {
			Log.e(TAG, "BYE not sent", e);
		}
	}

	private static void addSession(Session s) {
		// Cleared for every new call, incoming or outgoing.
		terminatedCallFlag = false;
		synchronized (sessions) {
			sessions.put(s.id, s);
		}
		CallBackHandler.callStateChanged(s.id);
	}

	/**
	 * The call ended (cause: the SIP status code that ended it, 200 for a BYE): media stopped,
	 * dialog closed, the screens told.
	 */
	private static void ended(Session s, SipResponse response, int cause) {
		synchronized (sessions) {
			// Makes ended idempotent: a second call for a session already ENDED and removed (e.g.
			// BYE after hangup) returns here.
			if (s.state == Session.State.ENDED && !sessions.containsKey(s.id))
				return;
			s.state = Session.State.ENDED;
			sessions.remove(s.id);
			// Set only when no other call remains.
			terminatedCallFlag = sessions.isEmpty();
		}
		Log.d(TAG, "call " + s.id + " ended: " + cause);
		if (s.audio != null) {
			try {
				s.audio.stop();
			} catch (Throwable e) {
				Log.e(TAG, "audio of " + s.id + " not stopped", e);
			}
			s.audio = null;
		}
		// Video is stopped only for a call that had it negotiated.
		if (s.video)
			VideoEngine.setVideoStarted(false);
		if (s.dialog != null)
			s.dialog.close();
		// Log type 2 for outgoing, 1 for an incoming call that connected, 3 for one that never
		// did; start time is connectTime, else startTime.
		if (PhApp.addCurrentCallToDB)
			CallsTable.getInstance().addCall(new CallEntry(s.number, s.connectTime > 0 ? s.connectTime : s.startTime, System.currentTimeMillis(),
					!s.incoming ? 2 : s.connectTime > 0 ? 1 : 3, "", s.id, s.replaces));
		CallBackHandler.callStateChanged(s.id);
		CallBackHandler.terminatedCall(response, cause);
		// an emergency call that failed is made again over the mobile network
		if (EmergencyVoipManager.getInstance().onEndCall(endReason(response, cause).ordinal()))
			EmergencyVoipManager.getInstance().makeGSMCall();
	}

	/**
	 * How a call ended, as its dialog's close reason (EmergencyVoipManager.onEndCall takes the ordinal): a BYE or
	 * CANCEL of either side (SEND_END_REQUEST stands for both), a decline, or a failure: a final answer, a timeout,
	 * a transport error.
	 */
	private static DialogSubstate endReason(SipResponse response, int cause) {
		// Any final answer gives RECEIVE_NON_OK; otherwise the cause: 200 and 487 give
		// SEND_END_REQUEST, 486 and 603 SEND_NON_OK, 408 RESPONSE_TIMEOUT, every other code (503,
		// 488) TRANSPORT_ERROR.
		if (response != null)
			return DialogSubstate.RECEIVE_NON_OK;
		switch (cause) {
		case 200:
		case 487:
			return DialogSubstate.SEND_END_REQUEST;
		case 486:
		case 603:
			return DialogSubstate.SEND_NON_OK;
		case 408:
			return DialogSubstate.RESPONSE_TIMEOUT;
		default:
			return DialogSubstate.TRANSPORT_ERROR;
		}
	}

	/** the INVITE dialog of a call, either side: ACK, BYE and re-INVITE from the other side */
	private static class CallDialog extends AbstractDialog {
		private final Session s;

		/**
		 * Registered with DialogManager under its id; an id already registered throws, leaving the
		 * call without a dialog.
		 */
		CallDialog(Session s, DialogId id) throws SipException {
			this.s = s;
			dialogId = id;
			remoteTarget = s.remoteTarget;
			if (DialogManager.addDialog(this, id) != null)
				throw new SipException("dialog already exists: " + id);
			// An incoming call's dialog stays OPENING until answer() sets OPEN; an outgoing one is
			// made at the 2xx, already open.
			setState(s.incoming ? DialogState.OPENING : DialogState.OPEN, null);
		}

		@Override
		public void incomingMessage(SipMessage message, TransportInfo ti) throws SipException {
			// Responses are not handled here; only requests from the other side.
			if (!message.isRequest())
				return;
			SipRequest request = (SipRequest) message;
			String method = request.getMethod();
			// An ACK goes to the incoming call's INVITE transaction; for an outgoing call it is
			// dropped.
			if (method.equals("ACK")) {
				if (s.stx != null)
					s.stx.incomingMessage(request, ti);
				return;
			}
			ServerTransaction st = method.equals("INVITE") ? new ServerInviteTransaction(request, ti, null)
					: new ServerTransaction(request, ti, null);
			// A retransmitted request finds its earlier transaction, which answers it again
			// instead of handling it twice.
			Transaction old = TransactionManager.addTransaction(st);
			if (old != null) {
				old.incomingMessage(request, ti);
				return;
			}
			// BYE is answered 200 and ends the call; an INVITE while CONNECTED is a re-INVITE;
			// anything else, an INVITE before connection included, gets 501.
			if (method.equals("BYE")) {
				st.sendResponse(ServerTransaction.createResponse(request, 200, "OK"));
				ended(s, null, 200);
			} else if (method.equals("INVITE") && s.state == Session.State.CONNECTED) {
				reinvited(st, request);
			} else {
				st.sendResponse(ServerTransaction.createResponse(request, 501, "Not Implemented"));
			}
		}

		/** the other side's re-INVITE (hold, video): answered from the same codecs */
		private void reinvited(ServerTransaction st, SipRequest request) throws SipException {
			try {
				SDP answer = new SDP();
				List<UsingCodec> audio = new ArrayList<UsingCodec>(), dtmf = new ArrayList<UsingCodec>(), vid = new ArrayList<UsingCodec>();
				if (!OfferAnswerUtil.buildAnswerSdp(sdpOf(request), localIP.getHostAddress(), audioCodecs, dtmfCodecs, s.rtpPort, null,
						null, videoCodecs, s.rtpPort + 2, null, null, s.startTime / 1000, s.sdpVersion++, false, answer, null,
						audio, dtmf, vid))
					throw new SipException("re-INVITE offer not answerable");
				SipResponse ok = ServerTransaction.createResponse(request, 200, "OK");
				ok.setContact(localContact(ti(st), account));
				ok.addHeader(new SipHeader(SipHeader.CONTENT_TYPE, "application/sdp"), false);
				ok.setBody(answer.toString().getBytes(StandardCharsets.UTF_8));
				st.sendResponse(ok);
				// Video follows the answer; the audio session is left as it was.
				s.video = !vid.isEmpty();
				VideoEngine.setVideoStarted(s.video);
				CallBackHandler.reinviteResponse(s.video, false);
			} catch (Exception e) {
				st.sendResponse(ServerTransaction.createResponse(request, 488, "Not Acceptable Here"));
			}
		}

		private TransportInfo ti(ServerTransaction st) {
			return st.getInitialRequestTI();
		}

		@Override
		public void clean() {
		}

		@Override
		public void close() {
			// Runs once: a dialog already TERMINATED is neither set again nor removed again from
			// DialogManager.
			if (state != DialogState.TERMINATED) {
				setState(DialogState.TERMINATED, DialogSubstate.CALLED_CLOSE);
				DialogManager.removeDialog(this);
			}
		}
	}
}
