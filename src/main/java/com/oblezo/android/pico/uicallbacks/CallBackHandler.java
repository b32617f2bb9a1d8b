/*
 * Holds one static list per kind of callback, each with register and unregister methods, and for
 * most kinds a static method that calls every registered callback in turn, on the caller's thread,
 * with the arguments unchanged. Registration lasts until unregistered, so a screen stays
 * referenced and called until it unregisters. The lists are CopyOnWriteArrayList: registering,
 * unregistering and dispatching may run on different threads, and each dispatch walks a snapshot,
 * so a callback added or removed meanwhile is affected only from the next event.
 */
package com.oblezo.android.pico.uicallbacks;

import com.oblezo.sip.stack.message.SipResponse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registry of GUI callbacks: screens register while they show, the phone engine and the data
 * layer tell them of changes (registration state, call state, ended calls, call log, network,
 * re-INVITE answers).
 */
public class CallBackHandler {

	public interface CallLogsChangeCallBack {
		void callLogChange();
	}

	public interface ConnectivityChangeCallback {
		void onConnectivityChange(boolean isConnected);
	}

	public interface RecentCallListAction {
		void recentCallListEcexuteAction(boolean isScrolling);
	}

	public interface ReiniviteCallback {
		void reinviteResponse(boolean capabilityExchangeResult, boolean isResponse);
	}

	public interface TerminatedCallCallBack {
		void terminatedCall(SipResponse sipResponse, int cause);
	}

	public interface LoginStateChangedCallback {
		void loginStateChanged();
	}

	public interface CallStateChangedCallback {
		void callStateChanged(String sessionId);
	}

	public interface PelephoneInChangedCallback {
		void pelephoneInChanged(boolean enabled);
	}

	/**
	 * Each write to these lists copies the array, while dispatches iterate without locking and
	 * without ConcurrentModificationException.
	 */
	private static final List<CallLogsChangeCallBack> callLogs = new CopyOnWriteArrayList<CallLogsChangeCallBack>();
	private static final List<ConnectivityChangeCallback> connectivity = new CopyOnWriteArrayList<ConnectivityChangeCallback>();
	private static final List<RecentCallListAction> recentActions = new CopyOnWriteArrayList<RecentCallListAction>();
	private static final List<ReiniviteCallback> reinvites = new CopyOnWriteArrayList<ReiniviteCallback>();
	private static final List<TerminatedCallCallBack> terminated = new CopyOnWriteArrayList<TerminatedCallCallBack>();
	private static final List<LoginStateChangedCallback> loginStates = new CopyOnWriteArrayList<LoginStateChangedCallback>();
	private static final List<CallStateChangedCallback> callStates = new CopyOnWriteArrayList<CallStateChangedCallback>();
	private static final List<PelephoneInChangedCallback> pelephoneIn = new CopyOnWriteArrayList<PelephoneInChangedCallback>();

	public static void registerCallLogsChangeCallBack(CallLogsChangeCallBack cb) {
		// No duplicate check: a callback registered twice is called twice per event, and one
		// unregister removes only one of its copies.
		callLogs.add(cb);
	}

	public static void unregisterCallLogsChangeCallBack(CallLogsChangeCallBack cb) {
		// Removing a callback that is not registered does nothing.
		callLogs.remove(cb);
	}

	public static void callLogChange() {
		// A callback that throws ends the loop, so the callbacks after it miss this event and the
		// exception reaches the caller.
		for (CallLogsChangeCallBack cb : callLogs)
			cb.callLogChange();
	}

	public static void registerConnectivityChangeCallback(ConnectivityChangeCallback cb) {
		connectivity.add(cb);
	}

	public static void unregisterConnectivityChangeCallback(ConnectivityChangeCallback cb) {
		connectivity.remove(cb);
	}

	/**
	 * isConnected is handed to each callback as given.
	 */
	public static void connectivityChange(boolean isConnected) {
		for (ConnectivityChangeCallback cb : connectivity)
			cb.onConnectivityChange(isConnected);
	}

	public static void registerRecentCallListActionCallback(RecentCallListAction cb) {
		recentActions.add(cb);
	}

	public static void unregisterRecentCallListActionCallback(RecentCallListAction cb) {
		recentActions.remove(cb);
	}

	public static void registerReiniviteCallback(ReiniviteCallback cb) {
		reinvites.add(cb);
	}

	public static void unregisterReiniviteCallback(ReiniviteCallback cb) {
		reinvites.remove(cb);
	}

	/**
	 * Both flags go to every callback unchanged; this class gives them no meaning of its own.
	 */
	public static void reinviteResponse(boolean capabilityExchangeResult, boolean isResponse) {
		for (ReiniviteCallback cb : reinvites)
			cb.reinviteResponse(capabilityExchangeResult, isResponse);
	}

	public static void registerTerminatedCallCallBack(TerminatedCallCallBack cb) {
		terminated.add(cb);
	}

	public static void unregisterTerminatedCallCallBack(TerminatedCallCallBack cb) {
		terminated.remove(cb);
	}

	/**
	 * sipResponse and cause go to every callback as given; this class checks neither.
	 */
	public static void terminatedCall(SipResponse sipResponse, int cause) {
		for (TerminatedCallCallBack cb : terminated)
			cb.terminatedCall(sipResponse, cause);
	}

	public static void registerLoginStateChangedCallback(LoginStateChangedCallback cb) {
		loginStates.add(cb);
	}

	public static void unregisterLoginStateChangedCallback(LoginStateChangedCallback cb) {
		loginStates.remove(cb);
	}

	/** the registration state changed: the screens showing it read MVPhoneCommands.isRegistered() again */
	public static void loginStateChangedGUI() {
		for (LoginStateChangedCallback cb : loginStates)
			cb.loginStateChanged();
	}

	public static void registerCallStateChangedCallback(CallStateChangedCallback cb) {
		callStates.add(cb);
	}

	public static void unregisterCallStateChangedCallback(CallStateChangedCallback cb) {
		callStates.remove(cb);
	}

	/**
	 * The sessionId lets each callback tell which call changed, since every callback hears of
	 * every call's change.
	 */
	public static void callStateChanged(String sessionId) {
		for (CallStateChangedCallback cb : callStates)
			cb.callStateChanged(sessionId);
	}

	public static void registerPelephoneInChangedCallback(PelephoneInChangedCallback cb) {
		pelephoneIn.add(cb);
	}

	public static void unregisterPelephoneInChangedCallback(PelephoneInChangedCallback cb) {
		pelephoneIn.remove(cb);
	}

	/** the "Pelephone in" state (Prefs2.PF.PELEPHONE_IN_ENABLED) changed */
	public static void pelephoneInChanged(boolean enabled) {
		// The new value is passed along, so callbacks need not read it from the preference.
		for (PelephoneInChangedCallback cb : pelephoneIn)
			cb.pelephoneInChanged(enabled);
	}
}
