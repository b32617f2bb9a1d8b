package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.Expires;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.RecordRoute;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.SubscriptionState;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.message.auth.ClientAuthenticationCallbacks;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ClientTransactionCallbacks;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.ServerTransactionCallbacks;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.transport.ListenPoint;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.AuthPass;
import com.oblezo.sip.stack.util.SipTimer;
import com.oblezo.sip.stack.util.SipUtil;

import java.util.HashSet;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Non-INVITE dialog (SUBSCRIBE / NOTIFY), opened either as client or as
 * server.
 */

public class NIDialog extends AbstractDialog implements
		ClientTransactionCallbacks, ServerTransactionCallbacks {
	private static final Logger log = LoggerFactory.getLogger("NIDialog");

	/** CSeq used when the request has none */
	private static int DEFAULT_LOCAL_CSEQ = 100;
	/**
	 * Methods whose Contact may update the remote target.
	 */
	private static HashSet<String> targetRefresh = new HashSet<String>();

	long expiresAbsoluteTime;

	DialogTimeoutJob timeoutJob;
	Transaction initialTransaction;; // for server it is set and kept,
										// for client it is set only within
										// time to create SipUserAgent and
										// startClientDialog

	boolean isOpenAsClient; // true when this side sent the initial request
	Transaction lastTransaction; // used to resend SUBSCRIBE on resubscribe

	NIDialogCallbacks callbacks;
	NIDialogPreSendCallback preSendCallback;
	ClientAuthenticationCallbacks clientAuthenticationCallback;

	boolean remoteTargetRefreshDisabled = false;
	boolean workWithDialogTableEnabled = true;

	protected NIDialog() {
		super();
	}

	/**
	 * Support for SUBSCRIBE requests
	 * 
	 * @return 75% for expires, at least 10
	 */
	private static int getResubscribeDelay(int expires) {
		// Example: expires 3600 gives 2700 seconds; expires 8 gives 6, which is raised to the
		// 10-second floor.
		int seconds = (int) ((double) expires * 0.75);
		if (seconds < 10)
			seconds = 10;
		return seconds;
	}

	/**
	 * Indicate that this side received the initial request of the dialog.
	 * 
	 * @return true for server dialog
	 */
	public boolean isOpenAsServer() {
		return !isOpenAsClient;
	}

	/**
	 * Indicate that this side sent the initial request of the dialog.
	 * 
	 * @return true for client dialog
	 */
	public boolean isOpenAsClient() {
		return isOpenAsClient;
	}

	private DialogId getOpeningDialogId() {
		// Any failure yields null; toString uses this before the full dialog id exists.
		try {
			if (initialTransaction == null)
				return null;
			return new DialogId(initialTransaction.getInitialRequest(),
					isOpenAsServer());
		} catch (Throwable e) {
		}
		return null;
	}

	long remoteCSeq = -1;
	long localCSeq = -1;

	/** remote From or To name address */
	NameAddress remoteNA = null;

	/** From or To parameters without the tag */
	Map<String, String> remoteParams = null;

	NameAddress localNA = null;
	Map<String, String> localParams = null;
	Route[] routeSet = null;
	AuthPass authPass = new AuthPass();

	static {
		targetRefresh.add("SUBSCRIBE");
		targetRefresh.add("NOTIFY");
	}

	/**
	 * Returns the remote parameters for the dialog.
	 * 
	 * @return the remoteParams for the dialog
	 */
	public Map<String, String> getRemoteParams() {
		return remoteParams;
	}

	public Map<String, String> getLocalParams() {
		return localParams;
	}

	public void setRemoteParams(Map<String, String> params) {
		// The "tag" entry is removed from the map passed in, not from a copy.
		remoteParams = params;
		if (remoteParams != null) {
			remoteParams.remove("tag");
		}
	}

	public void setLocalParams(Map<String, String> params) {
		localParams = params;
		if (localParams != null) {
			localParams.remove("tag");
		}
	}

	public String toString() {
		return toString(false);
	}

	public String toString(boolean withRemoteTarget) {
		StringBuffer sb = new StringBuffer();
		sb
				.append(isOpenAsClient() ? "SubscribeClient dialog: "
						: "SubscribeServer dialog: ");
		sb.append(dialogId != null ? dialogId : getOpeningDialogId());
		sb.append(" [").append(getState().name()).append(
				isIdsEmpty() ? ' ' : '*').append(' ').append(switchStateReason)
				.append("]");
		if (withRemoteTarget)
			sb.append(" remote target=").append(remoteTarget);
		return sb.toString();
	}

	/**
	 * Check terminated request. A SUBSCRIBE with expires=0 terminates the
	 * dialog, as does a NOTIFY with header Subscription-State: terminated
	 * 
	 * @param request
	 *            (SUBSCRIBE or NOTIFY)
	 * @return true if terminated
	 */
	public static boolean isTerminatedRequest(SipRequest request) {
		String reqMethod = request.getMethod();

		if (reqMethod.equals("SUBSCRIBE")) {
			return isTerminatedSubscribe(request);
		} else if (reqMethod.equals("NOTIFY")) {
			return isTerminatedNotify(request);
		}
		return false;
	}

	public static int getExpires(SipMessage msg) {
		try {
			// A missing Expires is treated as one hour; any failure while reading it is treated as
			// 60 seconds.
			Expires expires = msg.getExpires();
			if (expires == null) {
				log.warn("no expires in " + msg.toShortString(false)
						+ " use 1 hour");
				return 3600;
			}
			return (int)expires.getExpires();
		} catch (Throwable e) {
			log.error("getExpires exception", e);
			return 60;
		}
	}

	/**
	 * Support for SUBSCRIBE requests
	 * 
	 * @return true if terminated
	 */
	public static boolean isTerminatedSubscribe(SipRequest msg) {
		return getExpires(msg) == 0;
	}

	public static boolean isTerminatedNotify(SipRequest request) {
		// A parse failure counts as terminated, but a missing Subscription-State does not.
		try {
			SubscriptionState state = request.getSubscriptionState();
			if (state == null) {
				log.warn("NOTIFY without Subscription-State");
				return false;
			}
			return state.getValue().equalsIgnoreCase("terminated");
		} catch (Throwable e) {
			log.error("isTerminatedNotify", e);
			return true;
		}
	}

	/**
	 * Indicates whether the remote target refresh is disabled.
	 * 
	 * @return returns true if remote target refresh is disabled
	 */
	public boolean getRemoteTargetRefreshDisabled() {
		return remoteTargetRefreshDisabled;
	}

	/**
	 * When disabled, the remote target of an open dialog is not updated from
	 * the Contact of incoming requests and 2xx responses.
	 * 
	 * @param remoteTargetRefreshDisabled
	 *            true, if remote target refresh will be disabled
	 */
	public void setRemoteTargetRefreshDisabled(
			boolean remoteTargetRefreshDisabled) {
		this.remoteTargetRefreshDisabled = remoteTargetRefreshDisabled;
	}

	/**
	 * Indicates whether the dialog is added to and removed from the dialog
	 * table.
	 * 
	 * @return true by default
	 */
	public boolean getWorkWithDialogTableEnabled() {
		return workWithDialogTableEnabled;
	}

	/**
	 * Set up a dialog table update mode. By default, dialog is attached to
	 * the dialog table.
	 * 
	 * @param workWithDialogTableEnabled
	 *            true, by default, if dialog will be saved in dialog table
	 */
	public void setWorkWithDialogTableEnabled(
			boolean workWithDialogTableEnabled) {
		this.workWithDialogTableEnabled = workWithDialogTableEnabled;
	}

	public void responseTimeout(ClientTransaction ctx) {
		// The dialog closes only if the callback returns true.
		if (callbacks.responseTimeout(this, ctx))
			doClose(DialogSubstate.RESPONSE_TIMEOUT);
	}

	public void proceedingTimeout(ClientTransaction ctx) {
		// A proceeding timeout is handled like a response timeout.
		responseTimeout(ctx);
	}

	public void transportError(ClientTransaction ctx, Throwable e) {
		if (callbacks.transportError(this, ctx))
			doClose(DialogSubstate.TRANSPORT_ERROR);
	}

	public void response(ClientTransaction ctx, SipResponse response,
			TransportInfo ti) {
		/* ignoring provisional responses */
		if (response.isStatusCode1xx())
			return;
		String method;
		try {
			method = response.getCSeq().getMethod();
		} catch (SipException e) {
			log.error("cannot get response method", e);
			method = null;
		}

		boolean isSubscribe = "SUBSCRIBE".equals(method);
		boolean terminated = true;
		if (state == DialogState.OPENING) {
			if (response.isStatusCode2xx()) {
				terminated = false;
				setState(DialogState.OPEN, DialogSubstate.RECEIVE_OK);
				updateRemoteTarget(response);
				try {
					RecordRoute[] recordRoutes = response.getRecordRoutes();
					if (recordRoutes.length == 0)
						routeSet = null;
					else
						routeSet = SipUtil.createRoutes(recordRoutes, false);
					// The dialog is entered into the table only after the 2xx gives it a full id.
					// Non-2xx responses never add it.
					dialogId = new DialogId(response, true);
					if (workWithDialogTableEnabled)
						DialogManager.addDialog(this, dialogId);

					if (isSubscribe) {
						int expires = getExpires(response);
						// An Expires of 0 in a 2xx to SUBSCRIBE still ends the dialog.
						if (expires > 0) {
							/* resubscribe at 3/4 of the expiry time */
							startTimeoutJob(getResubscribeDelay(expires) * 1000,
									expires);
						} else
							terminated = true;
					}
				} catch (SipException e) {
					log.error("setClientDialogEnv", e);
				}
			} else {
				int statusCode = response.getStatusCode();
				if ((statusCode == 401 || statusCode == 407)
						&& clientAuthenticationCallback != null) {
					try {
						SipRequest req = ctx.getInitialRequest();
						SipRequest newRequest = authPass
								.rebuildRequestWithAuthentication(req, 0,
										response, getClientAuthenticationCallbacks());
						// When no new request can be built, or building it throws, terminated is
						// still true and the dialog closes after the callback.
						if (newRequest != null) {
							localCSeq = newRequest.getCSeq().getSequenceNumber();
							initialTransaction = lastTransaction = ClientTransaction
									.create(newRequest, ti, this, false, ctx
											.getUserData());
							startClientTransaction((ClientTransaction) initialTransaction);
							// The challenge is retried with credentials without telling the
							// application. The new transaction replaces the initial one, so its
							// response comes back here while the state is still OPENING.
							return;
						}
					} catch (SipException e) {
						log
								.error(
										"Can't start client transaction with Authorization",
										e);
					}
				}
				if (log.isDebugEnabled())
					log.debug("dialog terminated incoming initial response:"
							+ response.getStatusCode());
			}
		} else if (state == DialogState.OPEN) {
			int statusCode = response.getStatusCode();
			if (response.isStatusCode2xx()) {
				terminated = false;
				if (!remoteTargetRefreshDisabled)
					updateRemoteTarget(response);
				if (isSubscribe) {
					int expires = getExpires(response);
					if (expires > 0) {
						/* resubscribe at 3/4 of the expiry time */
						startTimeoutJob(getResubscribeDelay(expires) * 1000,
								expires);
					} else
						terminated = true;
				}
			} else if ((statusCode == 401 || statusCode == 407)
					&& clientAuthenticationCallback != null) {
				try {
					SipRequest req = ctx.getInitialRequest();
					SipRequest newRequest = authPass
							.rebuildRequestWithAuthentication(req, 0,
									response, getClientAuthenticationCallbacks());
					if (newRequest != null) {
						localCSeq = newRequest.getCSeq().getSequenceNumber();
						lastTransaction = ClientTransaction.create(newRequest,
								ti, this, true, ctx.getUserData());
						return;
					}
				} catch (SipException e) {
					log.error("Can't start client transaction with Authorization",
							e);
				}
			} else if (isTerminatedCode(response.getStatusCode())) {
				if (log.isDebugEnabled())
					log.debug("dialog terminated incoming response:"
							+ response.getStatusCode());
			} else
				terminated = false;
		} else { // other dialog states
			log.debug("response " + response.toShortString(false)
					+ " ignored in state " + state);
			return;
		}
		// The callback runs before doClose, so the application gets every final response,
		// including the one that ends the dialog.
		callbacks.incomingResponse(this, ctx, response, ti);
		if (terminated)
			doClose(DialogSubstate.RECEIVE_NON_OK);
	}

	public boolean preSend(ClientTransaction ctx, SipRequest request,
			TransportInfo ti) {
		NIDialogPreSendCallback callback = preSendCallback;
		if (callback != null)
			return callback.preSend(this, ctx, request, ti);
		else
			return true;
	}

	private static boolean isTargetRefresh(String method) {
		return targetRefresh.contains(method);
	}

	/**
	 * Codes below 300 never end the dialog. For 401/407 the result depends only on whether a
	 * client authentication callback is set on this dialog, and this applies to sent responses as
	 * well as received ones.
	 */
	private boolean isTerminatedCode(int statusCode) {
		if (statusCode < 300)
			return false;
		if (statusCode == 401 || statusCode == 407)
			return clientAuthenticationCallback != null;

		return true;
	}

	private void updateRemoteTarget(SipMessage msg) {
		try {
			// Only SUBSCRIBE and NOTIFY, judged by the CSeq method, may change the remote target.
			// A message without a Contact leaves it unchanged.
			if (!isTargetRefresh(msg.getCSeq().getMethod()))
				return;
			final Contact contact = msg.getContact(true);
			if (contact == null)
				return;
			setRemoteTarget(contact.getNameAddress().getAddress());
		} catch (SipException e) {
			log.error("cannot update remote target", e);
		}
	}

	public void incomingCancel(ServerTransaction ctx, SipMessage request,
			TransportInfo ti) {
		log.warn("incoming CANCEL is ignored");
	}

	public void transportError(ServerTransaction ctx, Throwable e) {
		// The application is told only while the dialog is live, but the dialog is always closed.
		if (state == DialogState.OPENING || state == DialogState.OPEN)
			callbacks.transportError(this, ctx);
		doClose(DialogSubstate.TRANSPORT_ERROR);
	}

	public void clean() {
		stopTimeoutJob();
	}

	public void incomingMessage(SipMessage message, TransportInfo inTi)
			throws SipException {
		if (message.isResponse()) {
			// responses are not expected within this dialog
			log.error("NIDialog incoming within dialog response (ignored): \n"
					+ message);
			return;
		}

		SipRequest req = (SipRequest) message;

		ServerTransaction transaction = new ServerTransaction(req, inTi, null);
		Transaction old = TransactionManager.addTransaction(transaction);

		// A request that matches an existing transaction goes to that transaction only. It does
		// not reach the callbacks and does not update remoteCSeq.
		if (old != null) {
			old.incomingMessage(req, inTi);
			return;
		}

		long CSeq = req.getCSeq().getSequenceNumber();
		// requests within the dialog are expected in ascending CSeq order
		if (CSeq != remoteCSeq + 1 && remoteCSeq != -1)
			log.warn("wrong incoming message CSeq=" + CSeq + " previous CSeq="
					+ remoteCSeq);

		// The CSeq order check only logs a warning and then adopts the incoming value; the first
		// request is never flagged while remoteCSeq is still -1. For example, previous 5 and
		// incoming 7 logs a warning, and 7 becomes the value the next request is compared against.
		remoteCSeq = CSeq;
		// CSeq checking ends

		if (!remoteTargetRefreshDisabled)
			updateRemoteTarget(req);

		// The application sees the request before the dialog closes. A response sent from inside
		// this callback still finds the dialog open, because sendResponse throws once the state is
		// TERMINATED.
		callbacks.incomingRequest(this, transaction, req, inTi);

		// terminating requests close the dialog
		if (isTerminatedRequest(req)) {
			if (log.isDebugEnabled())
				log.debug("dialog terminated: incoming terminated request" + req);
			doClose(DialogSubstate.RECEIVE_END_REQUEST);
		}
	}

	public void close() {
		doClose(DialogSubstate.CALLED_CLOSE);
	}

	void doClose(DialogSubstate substate) {
		// The flag is set before the state check, so only the first call does any work, even if
		// the dialog was already TERMINATED.
		if (closeCalled)
			return;
		closeCalled = true;
		if (state == DialogState.TERMINATED)
			return;
		setState(DialogState.TERMINATED, substate);
		log.debug("NIDialog terminated " + substate.name());
		// When the dialog is not in the table, the timer is stopped here directly.
		if (workWithDialogTableEnabled)
			DialogManager.removeDialog(this);
		else {
			this.clean();
		}
	}

	/**
	 * Create and start DialogTimeoutJob. In case of server - timeout of dialog expiration. In case of 
	 * client - timeout of resend refresh in SUBSCRIBE.
	 * 
	 * @param delay
	 *            delay in millisec. before execution
	 * @param expires
	 *            expiry time in sec.
	 */
	public void startTimeoutJob(int delay, int expires) {
		// Only one timer job is pending at a time. The expiry is kept in milliseconds, e.g.
		// expires 3600 gives now + 3,600,000.
		stopTimeoutJob();
		timeoutJob = new DialogTimeoutJob(this);
		expiresAbsoluteTime = System.currentTimeMillis() + 1000 * expires;
		SipTimer.insert(timeoutJob, delay);
	}


	public int getTimeUntilExpires() {
		
		
		if (expiresAbsoluteTime == 0 ){  // or already expired
			return 0;
		}
		
		// Truncates to whole seconds, e.g. 2,500 ms left gives 2.
		long millisecondsToGo = expiresAbsoluteTime-System.currentTimeMillis();
		
		if( millisecondsToGo <=0 ) {
			return 0;
		}
		
		return (int) (millisecondsToGo/1000); // convert to second
		
	}

	public void stopTimeoutJob() {
		DialogTimeoutJob job = timeoutJob;
		if (job == null)
			return;

		SipTimer.remove(job);
		timeoutJob = null;
	}

	public void timeoutCallback() {
		if (isOpenAsClient) {
			// SUBSCRIBE resubscribe
			log.debug("send resubscribe");
			try {
				// The CSeq removed here only matters while localCSeq is -1, when the resend then
				// gets DEFAULT_LOCAL_CSEQ. Otherwise fillClientTransactionRequest uses localCSeq +
				// 1. Authorization headers in the clone keep cached credentials from being added.
				SipRequest request = (SipRequest) lastTransaction
						.getInitialRequest().clone();
				// will create new CSeq
				request.removeHeaders("CSeq");
				createClientTransaction(request, true, lastTransaction
						.getUserData());
			} catch (Throwable e) {
				log.error("cannot resend subscribe", e);
			}
		} else {
			// subscription expired on server
			log.error("NIDialog.timeoutCallback - dialog expired.");
			
			// Cleared before the callback so getTimeUntilExpires returns 0 inside it. The dialog
			// closes only if the callback returns true.
			expiresAbsoluteTime = 0; // no longer expiring
			if (callbacks.resubscribeTimeout(this)) { // notify for dialog term
				doClose(DialogSubstate.EXPIRED);
			}
		}
	}

	public void transportError(Throwable e) {
		log
				.error("NIDialog.transportError entry - currently did not used.");
	}

	public Transaction getInitialTransaction() {
		return initialTransaction;
	}

	public void setInitialTransaction(Transaction initialTransaction) {
		this.initialTransaction = initialTransaction;
	}

	public void setOpenAsClient(boolean isOpenAsClient) {
		this.isOpenAsClient = isOpenAsClient;
	}

	public void setLocalCSeq(long cseq) {
		localCSeq = cseq;
	}

	public long getLocalCSeq() {
		return localCSeq;
	}

	public void setRemoteCSeq(long cseq) {
		remoteCSeq = cseq;
	}

	public long getRemoteCSeq() {
		return remoteCSeq;
	}

	public void setLocalNA(NameAddress na) {
		localNA = na;
	}

	public NameAddress getLocalNA() {
		return localNA;
	}

	public void setRemoteNA(NameAddress na) {
		remoteNA = na;
	}

	public NameAddress getRemoteNA() {
		return remoteNA;
	}

	public Route[] getRouteSet() {
		return routeSet;
	}

	/**
	 * Sets the route set for this dialog (influenced by Record-Route).
	 * The array is kept as given.
	 * 
	 * @param rs
	 *            the route set
	 */
	public void setRouteSet(Route[] rs) {
		routeSet = rs;
	}

	public void setDialogId(DialogId dialogId) {
		this.dialogId = dialogId;
	}

	public static NIDialog createDialog() {
		return new NIDialog();
	}

	public void startClientDialog() throws SipException {
		// Allowed only once, from CREATED, on a client dialog that already has its initial
		// transaction.
		if (state != DialogState.CREATED)
			throw new SipException("Illegal dialog state:" + state.name()
					+ " for startClientDialog()");
		if (initialTransaction == null)
			throw new SipException("initial client transaction is null");

		if (!isOpenAsClient)
			throw new SipException("called startClientDialog for server dialog");
		setState(DialogState.OPENING, DialogSubstate.INIT);
		startClientTransaction((ClientTransaction) initialTransaction);
	}

	public NIDialog fillClientDialog(SipRequest request, TransportInfo ti,
			NIDialogCallbacks callbacks, Object userData, boolean start)
			throws SipException {
		setUserData(userData);
		String msg = ti.checkCurrentAddress();
		// A non-null message from checkCurrentAddress is an error, and it aborts before any
		// transaction is created.
		if (msg != null)
			throw new SipException(msg);
		TransportInfo tinfo = (outboundProxy != null) ? outboundProxy : ti;
		// initial remote target is the request URL
		remoteTarget = request.getRequestURL();
		initialTransaction = lastTransaction = ClientTransaction.create(
				request, tinfo, this, false, null);
		setCallbacks(callbacks);
		if (callbacks instanceof NIDialogPreSendCallback)
			setPreSendCallback((NIDialogPreSendCallback) callbacks);
		// Taken from the initial request so the first request within the dialog uses the next
		// number.
		localCSeq = request.getCSeq().getSequenceNumber();
		localNA = request.getFrom().getNameAddress();
		remoteNA = request.getTo().getNameAddress();

		isOpenAsClient = true;
		// With start false the caller must call startClientDialog later; until then
		// initialTransaction holds the unsent request.
		if (start)
			startClientDialog();
		return this;
	}

	public static NIDialog createClientDialog(SipRequest request,
			TransportInfo ti, NIDialogCallbacks callbacks, Object userData,
			boolean start) throws SipException {
		return createDialog().fillClientDialog(request, ti, callbacks,
				userData, start);
	}

	public NIDialog fillServerDialog(ServerTransaction initialTransaction,
			NIDialogCallbacks callbacks, Object userData) throws SipException {
		this.initialTransaction = initialTransaction;
		isOpenAsClient = false; // opened by an incoming request

		setUserData(userData);
		setCallbacks(callbacks);
		if (callbacks instanceof NIDialogPreSendCallback)
			setPreSendCallback((NIDialogPreSendCallback) callbacks);
		initialTransaction.setCallbacks(this);

		SipRequest request = initialTransaction.getInitialRequest();
		// Later requests from the peer are checked against this CSeq.
		remoteCSeq = request.getCSeq().getSequenceNumber();
		remoteNA = request.getFrom().getNameAddress();
		localNA = request.getTo().getNameAddress();

		TransportInfo inti = initialTransaction.getInitialRequestTI();
		Transport tr = inti.getCurrentAddressTransport();
		ListenPoint lp = inti.getCurrentAddressListenPoint();
		// Fails before any dialog id is built or any state is set.
		if (lp == null)
			throw new SipException("fillServerDialog: " + tr.name()
					+ " listenPoint isn't set in server transaction ");

		// Without a Contact, the From URI serves as the remote target.
		if (request.getContact(true) != null) {
			updateRemoteTarget(request);
		} else {
			log.warn("incoming request don't have Contact ! (used header From)"
					+ request);
			setRemoteTarget(request.getFrom().getNameAddress().getAddress());
		}
		dialogId = new DialogId(request,true, false); // create
														// dialogId
		setState(DialogState.OPENING, DialogSubstate.INIT);
		return this;
	}

	public static NIDialog createServerDialog(
			ServerTransaction initialTransaction, NIDialogCallbacks callbacks,
			Object userData) throws SipException {
		return createDialog().fillServerDialog(initialTransaction, callbacks,
				userData);
	}

	public void setCallbacks(NIDialogCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	public void setPreSendCallback(NIDialogPreSendCallback preSendcallback) {
		preSendCallback = preSendcallback;
	}

	public void setDialogStateChangedCallback(
			DialogStateChangedCallback dialogStateChangedCallback) {
		super.dialogStateChangedCallback = dialogStateChangedCallback;
	}

	/**
	 * Default callbacks for authentication, used for all requests of this
	 * dialog.
	 * 
	 * @param callback
	 *            method implemented for returning the password or other
	 *            parameters
	 */
	public void setClientAuthenticationCallbacks(
			ClientAuthenticationCallbacks callback) {
		this.clientAuthenticationCallback = callback;
	}

	/**
	 * Returns the default callback for authentication
	 * 
	 * @return the callback for authentication or null
	 */
	public ClientAuthenticationCallbacks getClientAuthenticationCallbacks() {
		return clientAuthenticationCallback;
	}

	/**
	 * Create and optionally start a client transaction within the dialog. The
	 * request is filled by fillClientTransactionRequest using the route set
	 * and the remote target; it is sent to the outbound proxy when one is
	 * set, otherwise to the next hop.
	 * 
	 * @param request
	 *            request is rebuilt by method fillClientTransactionRequest
	 * @param start
	 *            if true - transaction will start immediately, needed for
	 *            dialog.preSend() demarcation possibility
	 * @param userData
	 *            data, associated with transaction, it's possible get by get
	 *            UserData() method
	 */
	public ClientTransaction createClientTransaction(SipRequest request,
			boolean start, Object userData) throws SipException {
		TransportInfo ti = fillClientTransactionRequest(request);
		// Cached credentials are added only to requests that carry no Authorization or
		// Proxy-Authorization header of their own.
		if (!request.hasAuthorization() && !request.hasProxyAuthorization())
			authPass.useLastAuthentications(request,
					clientAuthenticationCallback);
		lastTransaction = ClientTransaction.create(request, ti, this, false,
				userData);
		if (start)
			startClientTransaction((ClientTransaction) lastTransaction);
		return (ClientTransaction) lastTransaction;
	}

	public void startClientTransaction(ClientTransaction transaction) throws SipException {
		transaction.startInitialRequestTransmission();
		
		SipRequest request = transaction.getInitialRequest();
		// Sending SUBSCRIBE with expires=0 or a terminated NOTIFY closes the dialog at once. Later
		// responses then hit the "other dialog states" branch of response() and are ignored.
		if (isTerminatedRequest(request)) {
			if (log.isDebugEnabled())
				log.debug("dialog terminated: outgoing terminated request"
						+ request);
			doClose(DialogSubstate.SEND_END_REQUEST);
		}
	}

	public TransportInfo fillClientTransactionRequest(SipRequest request)
			throws SipException {
		String method = request.getMethod();
		if (method == null) {
			throw new SipException(
					"Please set method for the request");
		}
		// Requests can be sent only while OPENING or OPEN, and only after a dialog id exists,
		// since its tags and Call-ID are copied into the request.
		if (state != DialogState.OPEN && state != DialogState.OPENING) {
			throw new SipException("Can't fill client transaction request within dialog in state:" + state.name());
		}
		request.unlock();
		From from = new From(localNA);
		To to = new To(remoteNA);
		if (dialogId == null) {
			throw new SipException("dialogId is not set");
		}
		if (dialogId.hasLocalTag()) {
			from.setTag(dialogId.getLocalTag());
		}
		if (dialogId.hasRemoteTag()) {
			to.setTag(dialogId.getRemoteTag());
		}
		request.setFrom(from);
		request.setTo(to);
		// Each request sent within the dialog takes the next number, e.g. localCSeq 5 gives CSeq
		// 6. The request's own CSeq is used only when none was recorded yet, and 100 when it has
		// none either.
		if (localCSeq != -1)
			localCSeq++;
		else {
			CSeq cseq = request.getCSeq();
			if (cseq != null)
				localCSeq = cseq.getSequenceNumber();
			else
				localCSeq = DEFAULT_LOCAL_CSEQ;
		}
		request.setCSeq(new CSeq(localCSeq, method));
		// Set Call-ID
		request.setCallId(getDialogId().getCallId());
		
		SipURL nextHop;
		// Without a route set the request goes straight to the remote target.
		if (routeSet == null) {
			if (remoteTarget == null) {
				throw new SipException("fillClientTransactionRequest: remoteTarget is null");
			}
			/* use remoteTarget */
			request.setRequestURL(remoteTarget);
			nextHop = remoteTarget;
		} else if (routeSet[0].getNameAddress().getAddress().hasParameter("lr")) {
			/* loose routing */
			request.setRequestURL(remoteTarget);
			request.setRoutes(routeSet);
			nextHop = routeSet[0].getNameAddress().getAddress();
		} else {
			/* strict routing */
			/* add Route header fields */
			nextHop = SipUtil.stripRouteToRequestURL(routeSet[0]);
			request.setRequestURL(nextHop);
			request.removeRoutes();
			for (int i = 1; i < routeSet.length; i++) {
				request.addHeader(routeSet[i], false);
			}
			/* last route header field is dialog remote target */
			Route route = new Route();
			route.setNameAddress(new NameAddress(remoteTarget));
			request.addHeader(route, false);
		}
		
		TransportInfo ti;
		// An outbound proxy overrides the next hop computed above.
		if (outboundProxy == null) {
			ti = TransportManager.getTI(nextHop);
		} else {
			ti = outboundProxy;
		}
		if (!request.hasContact()) {
			setLocalContact(request, ti.getCurrentAddressListenPoint(), true);
		}
		return ti;
	}

	public void setLocalContact(SipMessage msg, ListenPoint lp, boolean isFrom)
			throws SipException {
		if (lp == null) {
			throw new SipException("ListenPoint did not set");
		}
		// A configured local target takes precedence. Otherwise the Contact is built from the user
		// name of From when sending requests and of To when sending responses.
		Contact contact = getLocalTarget(lp.isIPv6());
		if (contact == null) {
			NameAddress localNA = isFrom ? msg.getFrom().getNameAddress() : msg
					.getTo().getNameAddress();
			contact = TransportManager.getLocalContact(lp, localNA.getAddress()
					.getUserName());
		}
		msg.unlock();
		msg.setContact(contact);
	}

	public void sendResponse(ServerTransaction ctx, SipResponse response)
			throws SipException {
		if (state == DialogState.OPENING) {
			if (log.isDebugEnabled()) {
				log.debug(this.toString() + " send response "
						+ response.getStatusCode() + " in state OPENING");
			}
			sendResponseInOpeningState(ctx, response);
		} else if (state == DialogState.OPEN) {
			if (log.isDebugEnabled()) {
				log.debug(this.toString() + " send response "
						+ response.getStatusCode() + " in state OPEN");
			}
			sendNormalResponse(ctx, response);
		} else {
			log.error(this.toString() + " send response "
					+ response.getStatusCode() + "- ignored, dialog in wrong state: " + state.name());
			throw new SipException("try to send response "
					+ response.getStatusCode() + " wrong dialog state:"
					+ state.name());
		}

		// Closing happens after the response has been sent. A 2xx to SUBSCRIBE arms the server
		// expiry for the full Expires value, not 3/4 of it; an Expires of 0 schedules the job with
		// no delay.
		if (isTerminatedCode(response.getStatusCode())) {
			doClose(DialogSubstate.SEND_NON_OK);
		} else {
			// start subscription expiry job
			if (response.getCSeq().getMethod().equals("SUBSCRIBE")
					&& response.isStatusCode2xx()) {
				int expires = getExpires(response);
				startTimeoutJob(expires * 1000, expires);
			}
		}
	}

	private void sendResponseInOpeningState(ServerTransaction ctx,
			SipResponse response) throws SipException {

		if (response.isStatusCode2xx()) {
			// The full dialog id is built from this response, so it needs the local To tag.
			if(!response.getTo().hasTag())
				throw new SipException("response must to have to-tag");
			RecordRoute[] recordRoutes =ctx.getInitialRequest().getRecordRoutes();
			// Record-Route of the initial request is copied into the 2xx and also becomes this
			// side's route set.
			if (recordRoutes.length > 0) {
                // Create routes from record routes
				response.unlock();
				response.setRecordRoutes(recordRoutes);
				routeSet =  SipUtil.createRoutes(recordRoutes, true);
			} else
				routeSet = null;
			// set contact
			if (!response.hasContact())
				setLocalContact(response, ctx.getInitialRequestTI()
						.getCurrentAddressListenPoint(), false);
			
			dialogId = new DialogId(response, false); // create full
															// dialogId
			if (this.workWithDialogTableEnabled) {
				// A non-null result means an entry already exists for this id; the send is
				// refused.
				if (DialogManager.addDialog(this, dialogId) != null)
					throw new SipException(
							"setServerDialogEnv: can't add dialog, it's already added:"
									+ this);
			}
			// The state becomes OPEN before the response is sent.
			setState(DialogState.OPEN, DialogSubstate.SEND_OK);
		}

		sendNormalResponse(ctx, response);

	}

	private void sendNormalResponse(ServerTransaction ctx, SipResponse response)
			throws SipException {
		if (log.isDebugEnabled()) {
			log.debug(ctx.toString() + "send normal response"
					+ response.getStatusCode());
		}
		if (!response.hasContact())
			setLocalContact(response, ctx.getInitialRequestTI()
					.getCurrentAddressListenPoint(), false);
		ctx.sendResponse(response);
	}
}
