/*
 * Drives MVPhoneCommands against a SIPp process playing one XML scenario on the loopback address,
 * with the audio engine replaced by the two shadows in @Config. setUp shortens the SIP
 * retransmission timers, starts the engine on loopback and registers two callbacks that record
 * call end causes and registration states. peer() then starts a scenario and points the alice
 * account at its port. Tests wait by polling with the main looper idled and finish by checking
 * that sipp.waitFor() returns 0, SIPp's exit for a passed scenario.
 */
package com.oblezo.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ixlator.android.media.ShadowAudioEngineAC;
import com.ixlator.android.media.ShadowAudioIF;
import com.oblezo.android.infra.NetConfig;
import com.oblezo.android.media.AudioEngineConnection;
import com.oblezo.android.media.VideoEngine;
import com.oblezo.android.pico.CallingActivity;
import com.oblezo.android.pico.IncomingCallActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.PushCallHandler;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.sip.peer.Sipp;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.util.SipConfiguration;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The phone against SIPp on 127.0.0.1: registration (Digest over UDP and TCP, refreshed within the
 * granted expiry, refused), calls out (dial, answered, hang-up; busy, cancelled, peer gone, an
 * answer that can't be used), calls in (answered, declined), video re-INVITE and a pushed call
 * picked up with Replaces. The voice engine is the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixlator.android.media", shadows = {ShadowAudioEngineAC.class, ShadowAudioIF.class})
public class MVPhoneCommandsTest {

	private Application app;
	private Sipp sipp;
	// A copy-on-write list, so the callback can add while the test thread reads. Each entry is the
	// status code a call ended with, e.g. 200 after a normal hang-up, 486 busy, 487 cancelled.
	private final List<Integer> ended = new CopyOnWriteArrayList<Integer>();
	// Counts every login-state notification; a test takes a snapshot before an action and waits
	// for the count to grow.
	private int loginChanges;

	private final CallBackHandler.TerminatedCallCallBack terminated = (response, cause) -> ended.add(cause);
	/** the registration state each time the GUI was told */
	private final List<Boolean> loginStates = new CopyOnWriteArrayList<Boolean>();
	// Records isRegistered() at each notification, so a test can wait for a true anywhere in the
	// sequence even if a later drop, as over TCP, clears the flag again.
	private final CallBackHandler.LoginStateChangedCallback loginState = () -> {
		loginChanges++;
		loginStates.add(MVPhoneCommands.isRegistered());
	};

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		org.robolectric.shadows.ShadowLog.stream = System.out;
		SipConfiguration.clear();
		// Retransmission starts at 100 ms and is capped at 400 ms, with a 3 s response timeout, so
		// lost requests and an absent peer resolve well within waitFor's 15 s limit.
		SipConfiguration.setClientFirstRetransmission(100);
		SipConfiguration.setClientMaxRetransmission(400);
		SipConfiguration.setClientResponseTimeout(3000);
		MVPhoneCommands.start(app);
		MVPhoneCommands.setNet(NetConfig.Type.WIFI, InetAddress.getByName("127.0.0.1"), null, null);
		CallBackHandler.registerTerminatedCallCallBack(terminated);
		CallBackHandler.registerLoginStateChangedCallback(loginState);
	}

	@After
	public void tearDown() {
		// Calls are hung up first, then the account and the network are removed, then the audio
		// connection is stopped. SIPp is stopped last, and only when a test left one running.
		MVPhoneCommands.hangupAll();
		MVPhoneCommands.clearAccounts();
		MVPhoneCommands.setNet(null, null, null, null);
		AudioEngineConnection.stop();
		if (sipp != null)
			sipp.stop();
	}

	// SIPp gets no remote address here, so it is not given a target to call; incoming() passes the
	// phone's address instead. The account alice/secret is then pointed at the port SIPp reports,
	// over TCP or UDP as asked.
	private void peer(String scenario, boolean tcp) throws Exception {
		sipp = new Sipp(scenario, null, tcp);
		MVPhoneCommands.updateAccount("alice", "alice", "secret", "Alice", "127.0.0.1", tcp ? Transport.TCP : Transport.UDP,
				"127.0.0.1", sipp.port);
	}

	// Polls up to 150 times with 100 ms sleeps, about 15 s. Each round first idles the main looper
	// so work posted there, such as callbacks and screen updates, runs before the condition is
	// checked.
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 150; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(100);
		}
		throw new AssertionError("condition not met in 15 s");
	}

	private static MVPhoneCommands.Session.State state(String id) {
		MVPhoneCommands.Session s = MVPhoneCommands.getSession(id);
		// A session the engine no longer holds counts as ENDED, so tests can wait for ENDED across
		// its removal.
		return s == null ? MVPhoneCommands.Session.State.ENDED : s.state;
	}

	private static int localPort() {
		// The port of the first UDP listen point. setNet rebinds it, so comparing it before and
		// after shows a new binding, and incoming() aims SIPp's calls at it.
		return SipConfiguration.getListenPoints(Transport.UDP).get(0).getPort();
	}

	@Test
	public void registersWithDigestOverUdpThenTcp() throws Exception {
		// The same REGISTER scenario runs over UDP, then TCP. setRegisteredState(false) at the end
		// of each pass resets the flag so the TCP pass has to register on its own.
		for (boolean tcp : new boolean[] { false, true }) {
			peer("register_401.xml", tcp);
			loginStates.clear();
			MVPhoneCommands.login();
			// over TCP SIPp's end closes the connection, and the app is no longer registered
			waitFor(() -> loginStates.contains(true));
			assertEquals(0, sipp.waitFor());
			MVPhoneCommands.setRegisteredState(false);
		}
	}

	/** the network goes and comes back on a new binding; the watchdog's work (SIPIntentService) registers again */
	@Test
	public void networkChangeRebindsAndRegistersAgain() throws Exception {
		peer("register_401.xml", false);
		MVPhoneCommands.login();
		waitFor(MVPhoneCommands::isRegistered);
		assertEquals(0, sipp.waitFor());
		int oldPort = localPort();
		int changes = loginChanges;
		// Dropping the network must unregister at once and notify through the login-state
		// callback, which the growth of loginChanges shows.
		MVPhoneCommands.setNet(null, null, null, null);
		assertFalse(MVPhoneCommands.isRegistered());
		assertTrue(loginChanges > changes);
		MVPhoneCommands.setNet(NetConfig.Type.WIFI, InetAddress.getByName("127.0.0.1"), null, null);
		assertTrue(localPort() != oldPort);
		peer("register_401.xml", false);
		// Calls onHandleWork on a freshly created SIPIntentService, so its registration work runs
		// on the test thread against the new SIPp.
		Robolectric.buildService(SIPIntentService.class).create().get().onHandleWork(new Intent());
		waitFor(MVPhoneCommands::isRegistered);
		assertEquals(0, sipp.waitFor());
	}

	/** the registrar grants 4 s of the hour asked for: the REGISTER is refreshed within them */
	@Test
	public void registrationRefreshedWithinTheGrantedExpiry() throws Exception {
		peer("register_expires.xml", false);
		MVPhoneCommands.login();
		waitFor(MVPhoneCommands::isRegistered);
		assertEquals(0, sipp.waitFor());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		peer("register_401_twice.xml", false);
		int changes = loginChanges;
		MVPhoneCommands.login();
		assertEquals(0, sipp.waitFor());
		// The scenario answers 401 twice, so registration never turns true; the test waits on the
		// notification count instead.
		waitFor(() -> loginChanges > changes);
		assertFalse(MVPhoneCommands.isRegistered());
	}

	@Test
	public void callFromTheDialPadAnsweredAndHungUp() throws Exception {
		peer("uas_call.xml", false);
		Activity dialPad = Robolectric.buildActivity(Activity.class).setup().get();
		PicoUtils.startCalling(dialPad, "5551234");
		// startCalling only fires an Intent; the test takes it from the shadow application and
		// builds CallingActivity from it as the system would.
		Intent started = shadowOf(app).getNextStartedActivity();
		ActivityController<CallingActivity> screen = Robolectric.buildActivity(CallingActivity.class, started).setup();
		TextView state = screen.get().findViewById(R.id.call_state);
		// Waits on the text the call screen shows, so the path from call events to the screen's
		// status view is covered too.
		waitFor(() -> app.getString(R.string.call_state_connected).equals(state.getText().toString()));
		assertTrue(MVPhoneCommands.isActiveCall());
		assertTrue(MVPhoneCommands.getActiveVideoChannel() >= 0);
		screen.get().findViewById(R.id.call_end).performClick();
		assertEquals(0, sipp.waitFor());
		assertFalse(MVPhoneCommands.isActiveCall());
		assertEquals(Integer.valueOf(200), ended.get(0));
		assertTrue(MVPhoneCommands.terminatedCallFlag);
	}

	private IncomingCallActivity incoming(String scenario) throws Exception {
		// the first screen of a run loads the app's resources: done before the caller's clock runs
		Robolectric.buildActivity(IncomingCallActivity.class).setup().destroy();
		// SIPp is given the phone's own address and UDP listen port as its target, so the scenario
		// calls the phone.
		sipp = new Sipp(scenario, "127.0.0.1:" + localPort(), false);
		Intent[] started = new Intent[1];
		// The one-element array lets the lambda hand back the captured Intent; polling ends when
		// the engine has started a screen.
		waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertTrue(MVPhoneCommands.isIncomingCall());
		assertEquals(IncomingCallActivity.class.getName(), started[0].getComponent().getClassName());
		IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, started[0]).setup().get();
		assertEquals("5551234", ((TextView) screen.findViewById(R.id.incoming_caller)).getText().toString());
		return screen;
	}

	@Test
	public void incomingCallAnsweredUntilTheCallerHangsUp() throws Exception {
		IncomingCallActivity screen = incoming("uac_call.xml");
		screen.findViewById(R.id.incoming_answer).performClick();
		assertEquals(CallingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Answering starts CallingActivity and leaves the session CONNECTED before the caller's
		// hang-up arrives.
		assertEquals(MVPhoneCommands.Session.State.CONNECTED, MVPhoneCommands.getCurrentSession().state);
		assertEquals(0, sipp.waitFor());
		// The end-of-call callback may arrive only after SIPp has exited, so the test waits for
		// it.
		waitFor(() -> !ended.isEmpty());
		assertFalse(MVPhoneCommands.isActiveCall());
		assertEquals(Integer.valueOf(200), ended.get(0));
	}

	@Test
	public void incomingCallDeclined() throws Exception {
		IncomingCallActivity screen = incoming("uac_declined.xml");
		screen.findViewById(R.id.incoming_decline).performClick();
		assertEquals(0, sipp.waitFor());
		assertFalse(MVPhoneCommands.isActiveCall());
		assertEquals(Integer.valueOf(486), ended.get(0));
	}

	@Test
	public void videoReinviteOfACall() throws Exception {
		peer("uas_reinvite.xml", false);
		List<Boolean> answers = new CopyOnWriteArrayList<Boolean>();
		// Records whether each re-INVITE result succeeded; only the first is asserted.
		CallBackHandler.registerReiniviteCallback((result, isResponse) -> answers.add(result));
		String id = MVPhoneCommands.call("5551234", false);
		waitFor(() -> state(id) == MVPhoneCommands.Session.State.CONNECTED);
		MVPhoneCommands.reinviteWithVideo(MVPhoneCommands.getCurrentSession());
		waitFor(() -> !answers.isEmpty());
		assertTrue(answers.get(0));
		assertTrue(VideoEngine.isVideoStarted());
		MVPhoneCommands.hangup(id);
		assertEquals(0, sipp.waitFor());
		// Hanging up the call must also stop the video started by the re-INVITE.
		assertFalse(VideoEngine.isVideoStarted());
	}

	@Test
	public void pushedCallPickedUpWithReplaces() throws Exception {
		peer("uas_replaces.xml", false);
		String id = MVPhoneCommands.callWithReplace("ff1", "tt1", "held-call-1", "Push", "5551234", false);
		waitFor(() -> state(id) == MVPhoneCommands.Session.State.CONNECTED);
		// Once connected, the held call's id is known to PushCallHandler.
		assertTrue(PushCallHandler.isContain("held-call-1"));
		MVPhoneCommands.hangupAll();
		assertEquals(0, sipp.waitFor());
	}

	/** a 2xx whose answer can't be used (a codec not offered, then no SDP): BYE, and the call ends */
	@Test
	public void unusableAnswerIsHungUp() throws Exception {
		// Two calls in turn, each against a fresh SIPp run of the same scenario; each must end
		// with no active call left.
		for (String number : new String[] { "5551234", "5550000" }) {
			peer("uas_bad_answer.xml", false);
			String id = MVPhoneCommands.call(number, false);
			assertEquals(0, sipp.waitFor());
			waitFor(() -> state(id) == MVPhoneCommands.Session.State.ENDED);
			assertFalse(MVPhoneCommands.isActiveCall());
		}
	}

	/** calls that end before they are answered: busy, cancelled while ringing, no peer */
	@Test
	public void unansweredCallsEnd() throws Exception {
		peer("uas_busy.xml", false);
		String busy = MVPhoneCommands.call("5551234", false);
		waitFor(() -> ended.size() == 1);
		assertEquals(MVPhoneCommands.Session.State.ENDED, state(busy));
		assertEquals(0, sipp.waitFor());
		assertEquals(Integer.valueOf(486), ended.get(0));

		peer("uas_cancel.xml", false);
		String ringing = MVPhoneCommands.call("5551234", false);
		// Hangs up only once the session is RINGING and the engine reports a call in progress, so
		// the request is a CANCEL and the recorded cause is 487.
		waitFor(() -> state(ringing) == MVPhoneCommands.Session.State.RINGING && MVPhoneCommands.isCalling());
		MVPhoneCommands.hangup(ringing);
		assertEquals(0, sipp.waitFor());
		assertEquals(Integer.valueOf(487), ended.get(1));

		// SIPp is stopped and nulled so tearDown does not stop it again; the account then points
		// at a free port where nothing listens.
		sipp.stop();
		sipp = null;
		MVPhoneCommands.updateAccount("alice", "alice", "secret", "Alice", "127.0.0.1", Transport.UDP, "127.0.0.1",
				Sipp.freePort());
		String gone = MVPhoneCommands.call("5551234", false);
		assertNotNull(gone);
		waitFor(() -> ended.size() == 3);
		assertEquals(MVPhoneCommands.Session.State.ENDED, state(gone));
		// An unreachable peer may end the call with 408 or 503; either code is accepted.
		assertTrue(ended.get(2) == 408 || ended.get(2) == 503);
		assertNull(MVPhoneCommands.getActiveSessionID());
	}
}
