/*
 * Drives the app's phone through its real screens and entry points against SIPp or a TCP/TLS
 * registrar on 127.0.0.1. Each test logs in with a login result that points the SIP account at
 * this machine. Shared helpers build that login result, wait on conditions while idling the main
 * looper, pick out the next started screen, and walk a call from the calling screen to the
 * connected screen. setUp picks a free port and resets static SIP settings; tearDown ends calls
 * and stops the engine, the alarm receiver and SIPp. Jobs the app schedules are run by hand
 * through their services' onHandleWork.
 */
package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlator.android.media.ShadowAudioEngineAC;
import com.ixlator.android.media.ShadowAudioIF;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.SIPAlarmReceiver;
import com.oblezo.android.engine.SIPIntentService;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.media.AudioEngineConnection;
import com.oblezo.android.pico.intentservice.ConnectivityService;
import com.oblezo.android.pico.intentservice.DialerService;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.mvutil.network.ShadowNetworkUtils;
import com.oblezo.sip.peer.Sipp;
import com.oblezo.sip.peer.StreamPeer;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.util.SipConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAccountConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BConfigurationVisibility;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSipConfiguration;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * The phone through the app's screens and entry points, against SIPp on 127.0.0.1: after a login
 * (LoginManager.startMainScreen, the login result naming the registrar) the app registers (also over
 * TLS, with the TCP/TLS stand-in), calls from the dial pad, takes calls in, answers a pushed call,
 * takes over a call of the native dialer, ends a call whose audio died, and keeps its registration
 * through the watchdog alarm, network changes and a dropped connection. The voice engine is the
 * stand-in, the device's Wi-Fi address is 127.0.0.1 (ShadowNetworkUtils).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.ixlator.android.media", "com.oblezo.mvutil.network"},
		shadows = {ShadowAudioEngineAC.class, ShadowAudioIF.class, ShadowNetworkUtils.class, ShadowSettingsResources.class})
public class PhoneScreensTest {

	// Typed on the dial pad and given as the pushed call's number.
	private static final String NUMBER = "5551234";

	private Application app;
	private Sipp sipp;
	/** the registrar's and proxy's port and transport (null: UDP), as the login result names them */
	private int port;
	private TransportType transport;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowSystemProperties.override("net.dns1", "127.0.0.1");
		// SIP settings are static: clear drops what an earlier test set. The client retransmission
		// and response timers are then set low; they govern how long the unanswered INVITE in
		// failuresEndTheCallScreenOrShowUnregistered keeps trying.
		SipConfiguration.clear();
		SipConfiguration.setClientFirstRetransmission(100);
		SipConfiguration.setClientMaxRetransmission(400);
		SipConfiguration.setClientResponseTimeout(3000);
		// A fresh free port for each test. loginResult and peer both use it, and the TLS and TCP
		// tests replace it with their registrar's port.
		port = Sipp.freePort();
		// A static flag, reset so that state from an earlier test in the same process does not
		// carry over.
		PhApp.appInit = false;
	}

	@After
	public void tearDown() {
		// This runs even when a test fails midway, so a call, an account or a network left in the
		// static phone state cannot reach the next test.
		MVPhoneCommands.hangupAll();
		MVPhoneCommands.clearAccounts();
		MVPhoneCommands.setNet(null, null, null, null);
		MVPhoneCommands.isSipAlgNetwork = false;
		AudioEngineConnection.stop();
		SIPAlarmReceiver.stop();
		// sipp stays null in tests that use a StreamPeer registrar instead.
		if (sipp != null)
			sipp.stop();
	}

	/** waits up to 15 s for the condition, the main looper run meanwhile */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 150 passes of about 100 ms give the 15 s. The looper is idled before each check because,
		// under Robolectric, work posted to the main thread runs only when the test idles it.
		for (int i = 0; i < 150; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(100);
		}
		throw new AssertionError("condition not met in 15 s");
	}

	private Intent nextScreen(Class<? extends Activity> screen) throws InterruptedException {
		// A one-element array holds the result because the lambda cannot assign a local. Each pass
		// takes one started intent off the queue, so intents for other screens are consumed and
		// dropped until the wanted one comes.
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
				&& screen.getName().equals(started[0].getComponent().getClassName()));
		return started[0];
	}

	private Sipp peer(String scenario) throws Exception {
		// Kept in the field so tearDown stops it. SIPp runs on this test's port, which is where
		// the login result sends the app.
		return sipp = new Sipp(scenario, null, false, port);
	}

	/** a login result naming alice's SIP account at 127.0.0.1:port over the transport (null: UDP) */
	public static BCombinedLoginResultWrapper loginResult(int port, TransportType transport) {
		// The result depends only on the arguments, so the same account can be built for any port
		// or transport.
		BSipConfiguration sc = new BSipConfiguration();
		sc.setSsa("127.0.0.1");
		sc.setSsp(port);
		sc.setUn("alice");
		sc.setAn("alice");
		sc.setAp("secret");
		sc.setDn("127.0.0.1");
		sc.setSst(transport);
		BAccountConfiguration acc = new BAccountConfiguration();
		acc.setSc(sc);
		acc.setFv(new BConfigurationVisibility());
		BCombinedLoginResultWrapper clrw = new BCombinedLoginResultWrapper();
		clrw.setAcc(acc);
		return clrw;
	}

	/**
	 * The step after a successful login: the login result names the SIP account on this machine;
	 * the app starts the phone (PhApp.init: REGISTER) and opens the main tabs.
	 * @return the main screen's intent
	 */
	private Intent loggedIn() {
		LoginManager.setClrw(loginResult(port, transport));
		BaseCmmsLoginActivity.initCMMS();
		// A plain Activity serves as the login screen that startMainScreen is called on; the login
		// result is already set when initCMMS and startMainScreen run.
		Activity login = Robolectric.buildActivity(Activity.class).setup().get();
		LoginManager.startMainScreen(login);
		// The first started activity is taken as the main screen. Registration goes on after this
		// returns, which is why registered() waits for it.
		return shadowOf(app).getNextStartedActivity();
	}

	/** logged in and registered, the registrar's scenario over */
	private Intent registered() throws Exception {
		peer("register_401.xml");
		Intent main = loggedIn();
		// waitFor returns once the app reports the registration. sipp.waitFor then gives SIPp's
		// exit code, 0 when the registrar scenario ran to its end.
		waitFor(MVPhoneCommands::isRegistered);
		assertEquals(0, sipp.waitFor());
		return main;
	}

	private int registrationIcon() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification posted under id 171 carries the registration indicator as its small
		// icon. With none posted the method returns 0, which equals neither indicator drawable.
		android.app.Notification shown = shadowOf(nm).getNotification(171);
		return shown == null ? 0 : shown.getSmallIcon().getResId();
	}

	/** the call screen up to the connected screen, which is returned */
	private ConnectedActivity connected(Intent calling) throws Exception {
		// Creating the calling screen places the call. The connected screen is the next activity
		// started once the peer answers, and its state text must read connected.
		Robolectric.buildActivity(CallingActivity.class, calling).setup();
		ConnectedActivity screen = Robolectric.buildActivity(ConnectedActivity.class, nextScreen(ConnectedActivity.class))
				.setup().get();
		assertEquals(app.getString(R.string.call_state_connected),
				((TextView) screen.findViewById(R.id.call_state)).getText().toString());
		return screen;
	}

	private static CallEntry lastCall() {
		// The first entry is taken as the latest call; an empty log gives null.
		List<CallEntry> calls = CallsTable.getInstance().getCalls(0);
		return calls.isEmpty() ? null : calls.get(0);
	}

	@Test
	public void callFromTheDialPadToTheConnectedScreenHungUpAndLogged() throws Exception {
		// registered() returns the intent login started, so the tab screen is built as the app
		// opened it.
		Activity main = Robolectric.buildActivity(PicoStartTab.class, registered()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.indicator_green, registrationIcon());
		peer("uas_call.xml");
		// The seven keys spell NUMBER, 5551234.
		int[] keys = { R.id.dialpad_key_5, R.id.dialpad_key_5, R.id.dialpad_key_5, R.id.dialpad_key_1, R.id.dialpad_key_2,
				R.id.dialpad_key_3, R.id.dialpad_key_4 };
		for (int key : keys)
			main.findViewById(key).performClick();
		// Once digits are typed, the dial pad shows the add-contact label.
		assertEquals("Add contact", ((TextView) ((ViewGroup) main.findViewById(R.id.add_contact_layout)).getChildAt(0)).getText().toString());
		main.findViewById(R.id.dialpad_call_btn).performClick();
		Intent calling = nextScreen(CallingActivity.class);
		assertEquals(NUMBER, calling.getStringExtra(CallingActivity.NUMBER));

		ConnectedActivity screen = connected(calling);
		screen.findViewById(R.id.call_end).performClick();
		// 0 means the UAS scenario received the BYE sent by the end button and finished.
		assertEquals(0, sipp.waitFor());
		waitFor(screen::isFinishing);
		assertEquals(NUMBER, lastCall().phoneNumber);
		assertEquals(CallEntry.CallType.OUTGOING, lastCall().callType);
	}

	/** the dial pad's call: ringback from the 180 until the answer; a key of the call's DTMF pad sends its RTP event and plays its tone */
	@Test
	public void ringbackUntilAnsweredAndDtmfKeyInTheCall() throws Exception {
		// Bound before SIPp starts. If port + 1 is taken, a new free port is picked; this also
		// moves SIPp's SIP port, since peer uses port.
		DatagramSocket rtp = null;
		while (rtp == null) {
			try { // SIPp's answer names its SIP port + 1 for RTP
				rtp = new DatagramSocket(port + 1, InetAddress.getByName("127.0.0.1"));
			} catch (BindException e) {
				port = Sipp.freePort();
			}
		}
		// ShadowMediaPlayer needs media info for each data source it plays; here any source gets a
		// duration of 4000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(4000, 0)); // the app's ringback.wav
		Activity main = Robolectric.buildActivity(PicoStartTab.class, registered()).setup().get();
		peer("uas_ringback.xml");
		main.findViewById(R.id.dialpad_key_5).performClick();
		main.findViewById(R.id.dialpad_call_btn).performClick();
		Robolectric.buildActivity(CallingActivity.class, nextScreen(CallingActivity.class)).setup();
		// The 180 sent by uas_ringback starts the ringback file. The answer brings up the
		// connected screen, which must stop it.
		waitFor(RingManager::isRinging);
		assertTrue(RingManager.isPlayingAudioFile());
		ConnectedActivity screen = Robolectric.buildActivity(ConnectedActivity.class, nextScreen(ConnectedActivity.class))
				.setup().get();
		assertFalse(RingManager.isRinging());
		assertFalse(RingManager.isPlayingAudioFile());

		screen.findViewById(R.id.call_dtmf_button).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.dial_numbers_layout).getVisibility());
		ArrayList<View> key = new ArrayList<View>();
		screen.findViewById(R.id.dial_numbers_layout).findViewsWithText(key, "#", View.FIND_VIEWS_WITH_TEXT);
		key.get(0).performClick();
		DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
		rtp.setSoTimeout(5000);
		// The socket's 5 s timeout bounds each receive. Up to 250 packets are read, skipping voice
		// packets until one has payload type 101 in the low 7 bits of the second RTP header byte.
		// The buffer starts zeroed, so at least one packet is read.
		for (int packets = 0; packets < 250 && (p.getData()[1] & 0x7f) != 101; packets++)
			rtp.receive(p);
		assertEquals(101, p.getData()[1] & 0x7f);
		// Byte 12 is the first byte after the 12-byte fixed RTP header and holds the event code;
		// 11 is # in RFC 4733's numbering.
		assertEquals(11, p.getData()[12]);
		waitFor(() -> !ShadowToneGenerator.getPlayedTones().isEmpty());
		// The key also plays the local pound tone through ToneGenerator.
		assertEquals(ToneGenerator.TONE_DTMF_P, ShadowToneGenerator.getPlayedTones().get(0).type());
		screen.findViewById(R.id.call_end).performClick();
		assertEquals(0, sipp.waitFor());
		rtp.close();
	}

	private Intent callIn(String scenario) throws Exception {
		registered();
		// Here SIPp is the caller. It sends its INVITE to the app's first UDP listen point, so the
		// app must already be registered and listening.
		sipp = new Sipp(scenario, "127.0.0.1:" + SipConfiguration.getListenPoints(Transport.UDP).get(0).getPort(), false);
		return nextScreen(IncomingCallActivity.class);
	}

	@Test
	public void incomingCallAnsweredOnTheConnectedScreen() throws Exception {
		// A duration of 1000 ms for the ringtone that the incoming screen plays.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0)); // the phone's ringtone
		IncomingCallActivity incoming = Robolectric.buildActivity(IncomingCallActivity.class, callIn("uac_answered.xml"))
				.setup().get();
		// Taken before the answer click, so the logged start time cannot be earlier than this.
		long answered = System.currentTimeMillis();
		assertTrue(RingManager.isPlayingAudioFile());
		incoming.findViewById(R.id.incoming_answer).performClick();
		assertFalse(RingManager.isPlayingAudioFile());
		ConnectedActivity screen = connected(nextScreen(CallingActivity.class));
		screen.findViewById(R.id.call_end).performClick();
		assertEquals(0, sipp.waitFor());
		waitFor(screen::isFinishing);
		assertEquals(CallEntry.CallType.INCOMING, lastCall().callType);
		// the call's duration in the log counts from the answer, not from the INVITE
		assertTrue(lastCall().startTime >= answered);
	}

	/** the push's notification answered (ANSWER_TAG 1) while the app runs: the incoming call is answered at once */
	@Test
	public void pushedCallAnsweredFromItsNotification() throws Exception {
		// The INVITE is already in when the push's answer arrives. Its intent carries the session
		// id that is checked at the end.
		Intent pushed = callIn("uac_answered.xml");
		// Push call parameters with an expiry 60 s from now.
		Prefs.setPushModeCallParams("held-1", NUMBER, "tt1", "ff1", "127.0.0.1", Integer.toString(port), "udp",
				System.currentTimeMillis() + 60000);
		PicoStartTab main = Robolectric.buildActivity(PicoStartTab.class,
				PicoStartTab.getIntentForTabItem(null, null).putExtra("ANSWER_TAG", 1)).setup().get();
		// The tab screen only forwards: it finishes and starts the incoming screen with ANSWER_TAG
		// 1 and the pushed number as callee.
		assertTrue(main.isFinishing());
		Intent answer = nextScreen(IncomingCallActivity.class);
		assertEquals(1, answer.getIntExtra("ANSWER_TAG", -1));
		assertEquals(NUMBER, answer.getStringExtra("callee"));
		Robolectric.buildActivity(IncomingCallActivity.class, answer).setup();
		ConnectedActivity screen = connected(nextScreen(CallingActivity.class));
		// The answer from the push connected the session of the INVITE that arrived first.
		assertEquals(MVPhoneCommands.Session.State.CONNECTED, MVPhoneCommands.getSession(
				pushed.getStringExtra(IncomingCallActivity.SESSION_ID)).state);
		screen.findViewById(R.id.call_end).performClick();
		assertEquals(0, sipp.waitFor());
	}

	/** the push's notification answered while the app was closed: the answer waits for the app's start and the call */
	@Test
	public void pushedCallAnsweredBeforeTheAppWasUp() throws Exception {
		// With the app CLOSED, the answer from the notification starts the splash screen instead
		// of the incoming screen.
		LoginManager.setAppState(LoginManager.AppLoginState.CLOSED);
		Prefs.setPushModeCallParams("held-1", NUMBER, "tt1", "ff1", "127.0.0.1", Integer.toString(port), "udp",
				System.currentTimeMillis() + 60000);
		PicoStartTab closed = Robolectric.buildActivity(PicoStartTab.class,
				PicoStartTab.getIntentForTabItem(null, null).putExtra("ANSWER_TAG", 1)).setup().get();
		assertTrue(closed.isFinishing());
		assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// The call arrives only after that. The incoming screen built from its intent reaches the
		// connected screen with no answer click here.
		Robolectric.buildActivity(IncomingCallActivity.class, callIn("uac_answered.xml")).setup();
		ConnectedActivity screen = connected(nextScreen(CallingActivity.class));
		screen.findViewById(R.id.call_end).performClick();
		assertEquals(0, sipp.waitFor());
	}

	@Test
	public void callOfTheNativeDialerPlacedByTheApp() throws Exception {
		registered();
		peer("uas_call.xml");
		// The native dialer's outgoing-call broadcast. The app keeps the number in
		// PhApp.natvieCallPhoneNumber and schedules job 1003, whose work the test then runs itself
		// through DialerService.
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, NUMBER), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(NUMBER, PhApp.natvieCallPhoneNumber);
		assertNotNull(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1003));
		Robolectric.buildService(DialerService.class).create().get().onHandleWork(new Intent());
		// The dialer work opens the tab screen, and that screen opens the calling screen with the
		// number.
		Robolectric.buildActivity(PicoStartTab.class, nextScreen(PicoStartTab.class)).setup();
		Intent calling = nextScreen(CallingActivity.class);
		assertEquals(NUMBER, calling.getStringExtra(CallingActivity.NUMBER));
		connected(calling);
		// Hung up through the phone commands rather than a screen; SIPp gets the BYE and ends with
		// 0.
		MVPhoneCommands.hangupAll();
		assertEquals(0, sipp.waitFor());
	}

	/** the registrar is down at the start; the watchdog's alarm, armed by the start, registers later */
	@Test
	public void watchdogAlarmRegistersAgain() throws Exception {
		// No SIPp is running yet, so the first registration fails and the indicator goes red.
		loggedIn();
		waitFor(() -> registrationIcon() == R.drawable.indicator_red && !MVPhoneCommands.isRegistered());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertNotNull(alarm);
		peer("register_401.xml");
		// Firing the watchdog alarm by hand schedules job 1000 and arms the alarm again. The job's
		// work, run through SIPIntentService, then registers with the SIPp started just before.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1000));
		assertNotNull(alarms.getNextScheduledAlarm());
		Robolectric.buildService(SIPIntentService.class).create().get().onHandleWork(new Intent());
		waitFor(MVPhoneCommands::isRegistered);
		assertEquals(0, sipp.waitFor());
		assertEquals(R.drawable.indicator_green, registrationIcon());
	}

	/** the network goes and comes back: the app's network callback hands each change to ConnectivityService */
	@Test
	public void networkChangeRebindsAndRegistersAgain() throws Exception {
		registered();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// The first registered network callback is taken as the app's. The test calls it directly,
		// after first setting the active network info that the app's work will read.
		ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		callback.onLost(ShadowNetwork.newInstance(1));
		assertNotNull(jobs.getPendingJob(1001));
		// Cancelled after the check, so that the later check proves onAvailable scheduled job 1001
		// anew. The work is then run by hand.
		jobs.cancel(1001);
		Robolectric.buildService(ConnectivityService.class).create().get().onHandleWork(new Intent());
		// With no active network, the work leaves the phone unregistered and the indicator red.
		assertFalse(MVPhoneCommands.isRegistered());
		assertEquals(R.drawable.indicator_red, registrationIcon());

		peer("register_401.xml");
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		callback.onAvailable(ShadowNetwork.newInstance(2));
		assertNotNull(jobs.getPendingJob(1001));
		Robolectric.buildService(ConnectivityService.class).create().get().onHandleWork(new Intent());
		waitFor(MVPhoneCommands::isRegistered);
		assertEquals(0, sipp.waitFor());
	}

	/** the login result names TLS: the app registers over TLS, the registrar's certificate in the trusted store the settings name */
	@Test
	public void registersOverTls() throws Exception {
		// The trusted store's path and password come from settings strings, overridden here with
		// the registrar's key store.
		ShadowSettingsResources.set(R.string.sip_tls_trusted_store, StreamPeer.keyStore().getPath());
		ShadowSettingsResources.set(R.string.sip_tls_trusted_store_password, StreamPeer.STORE_PASS);
		StreamPeer registrar = new StreamPeer(true);
		// port and transport must be set before loggedIn, because it builds the login result from
		// them.
		port = registrar.port;
		transport = TransportType.TLS;
		loggedIn();
		waitFor(() -> MVPhoneCommands.isRegistered() && registrationIcon() == R.drawable.indicator_green);
		registrar.close();
	}

	/** the registrar drops the TCP connection after each answer: the app shows unregistered, then registers again */
	@Test
	public void droppedConnectionUnregistersAndRegistersAgain() throws Exception {
		List<Boolean> states = new CopyOnWriteArrayList<Boolean>();
		// Records the registration state at each login state change, in order.
		CallBackHandler.registerLoginStateChangedCallback(() -> states.add(MVPhoneCommands.isRegistered()));
		StreamPeer registrar = new StreamPeer(false);
		registrar.closeAfterAnswer = true;
		port = registrar.port;
		transport = TransportType.TCP;
		loggedIn();
		// At least two connections means the app reconnected. The pattern needs registered, then
		// unregistered, then registered again, in that order.
		waitFor(() -> registrar.connections.get() >= 2 && states.toString().matches(".*true.*false.*true.*"));
		registrar.close();
	}

	/** no RTP comes in a call: the engine reports the dead channel, the screen shows the connection error and OK ends the call */
	@Test
	public void deadCallAudioShowsTheConnectionErrorAndEndsTheCall() throws Exception {
		// A broken-connection timeout of 8 s, well within waitFor's 15 s limit.
		ShadowSettingsResources.set(R.string.broken_connection_timeout_seconds, "8");
		registered();
		peer("uas_call.xml");
		// Built straight from an intent that carries the number, skipping the dial pad.
		ConnectedActivity screen = connected(new Intent(app, CallingActivity.class).putExtra(CallingActivity.NUMBER, NUMBER));
		String title = app.getString(R.string.sipalg_connection_error_title);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The error also sets the static SIP ALG flag, which tearDown clears.
		assertTrue(MVPhoneCommands.isSipAlgNetwork);
		// OK ends the call: SIPp receives the BYE and finishes with 0, and the connected screen
		// closes.
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, sipp.waitFor());
		waitFor(screen::isFinishing);
	}

	/** calls and registrations that fail: busy, the peer gone (no answer), a wrong password refused */
	@Test
	public void failuresEndTheCallScreenOrShowUnregistered() throws Exception {
		registered();
		peer("uas_busy.xml");
		// The busy answer ends the call; the calling screen shows ended and finishes.
		CallingActivity busy = Robolectric.buildActivity(CallingActivity.class,
				new Intent(app, CallingActivity.class).putExtra(CallingActivity.NUMBER, NUMBER)).setup().get();
		waitFor(busy::isFinishing);
		assertEquals(app.getString(R.string.call_state_ended), ((TextView) busy.findViewById(R.id.call_state)).getText().toString());
		assertEquals(0, sipp.waitFor());

		// With SIPp stopped nothing answers the INVITE, so the client timers set in setUp decide
		// when the call gives up. The attempt is still logged as outgoing.
		sipp.stop();
		CallingActivity gone = Robolectric.buildActivity(CallingActivity.class,
				new Intent(app, CallingActivity.class).putExtra(CallingActivity.NUMBER, NUMBER)).setup().get();
		waitFor(gone::isFinishing);
		assertFalse(MVPhoneCommands.isActiveCall());
		assertEquals(CallEntry.CallType.OUTGOING, lastCall().callType);

		// This scenario refuses the credentials twice. The app, first marked unregistered, logs in
		// again, fails and shows the red indicator.
		peer("register_401_twice.xml");
		MVPhoneCommands.setRegisteredState(false);
		MVPhoneCommands.reLogin();
		assertEquals(0, sipp.waitFor());
		waitFor(() -> registrationIcon() == R.drawable.indicator_red);
		assertFalse(MVPhoneCommands.isRegistered());
	}
}
