// Stand-in for the native ACMVE voice engine (libAudioEngineAC.so): Robolectric shadow of AudioEngineAC's natives.
package com.ixlator.android.media;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.ixlator.android.media.auxiliary.AddressAC;
import com.ixlator.android.media.auxiliary.AudioInterruptionWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.AudioRouteChangeWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.AudioRoutesWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.BrokenConnectionParamsAC;
import com.ixlator.android.media.auxiliary.BrokenConnectionWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.CodecAC;
import com.ixlator.android.media.auxiliary.EndOfFileWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.EngineConfigurationParamsAC;
import com.ixlator.android.media.auxiliary.ExternalTransportWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.QoSReportWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.UIModeWrapperCallbackAC;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the native ACMVE voice engine (libAudioEngineAC.so), as a Robolectric shadow of
 * AudioEngineAC's native methods. It is not the product's engine: it makes the up-calls into
 * AudioIF that the engine makes (context, audio init, session, start/stop, the 10 ms audio pump,
 * routes, volume), keeps channels, sends and receives G.711 (PCMU/PCMA) RTP over UDP or through a
 * registered external transport, sends RFC 2833 DTMF, plays raw 32 kHz PCM files and records the
 * microphone, and fires the QoS, broken connection, end of file, route, interruption and UI mode
 * callbacks on its own thread. Natives not written here are no-ops returning 0 under
 * Robolectric's instrumentation. Audio runs at 8 kHz; device favourites are stored with the
 * engine data (VEsetStoredStats) but not applied. Time is counted in
 * periods of its own threads, as Robolectric fixes the clock of instrumented classes.
 */
@Implements(AudioEngineAC.class)
public class ShadowAudioEngineAC {

	private static final String TAG = "ACMVE-standin";
	static final int RATE = 8000;
	static final int FRAME = RATE / 100;
	static final int QOS_PERIOD_MS = 1000;

	static class Channel {
		final int id;
		AddressAC local;
		AddressAC remote;
		CodecAC send;
		DatagramSocket socket;
		ExternalTransportWrapperCallbackAC transport;
		volatile boolean sending, held, muted, qos;
		int brokenTimeoutMs;
		boolean brokenReported;
		volatile boolean rxSinceCheck;
		int idleMs;
		int seq, ts, ssrc;
		short[] txBuf = new short[2 * FRAME];
		int txLen;
		final ConcurrentLinkedQueue<short[]> rx = new ConcurrentLinkedQueue<short[]>();
		int intervalReceived, intervalFirstSeq = -1, intervalLastSeq;

		Channel(int id) {
			this.id = id;
			ssrc = 0x1000 + id;
		}
	}

	static volatile boolean initialized;
	static final Map<Integer, Channel> channels = new ConcurrentHashMap<Integer, Channel>();
	static int nextChannelId;
	static ScheduledExecutorService engine;
	static ScheduledExecutorService pump;
	static ScheduledFuture<?> pumpTask;
	static volatile boolean audioRunning, playAndRecord, interrupted, bluetoothAvailable;
	static int route;
	static volatile BrokenConnectionWrapperCallbackAC brokenCb;
	static volatile QoSReportWrapperCallbackAC qosCb;
	static volatile EndOfFileWrapperCallbackAC eofCb;
	static volatile AudioRouteChangeWrapperCallbackAC routeChangeCb;
	static volatile AudioRoutesWrapperCallbackAC routesCb;
	static volatile AudioInterruptionWrapperCallbackAC interruptionCb;
	static volatile UIModeWrapperCallbackAC uiModeCb;
	static volatile short[] playFile;
	static int playPos, playLoops;
	static volatile OutputStream micRecording;
	static int micRecordingLeftMs;
	static volatile short[] tone;
	static int tonePos;
	/** Device favourites (out rate, in rate, out frames, in frames), kept in the engine's stored data. */
	public static int[] favourites;

	@Resetter
	public static synchronized void reset() {
		stopAudio();
		for (Channel c : channels.values()) {
			closeChannel(c);
		}
		channels.clear();
		if (engine != null) {
			engine.shutdownNow();
		}
		engine = null;
		initialized = false;
		playAndRecord = interrupted = bluetoothAvailable = false;
		route = 0;
		brokenCb = null;
		qosCb = null;
		eofCb = null;
		routeChangeCb = null;
		routesCb = null;
		interruptionCb = null;
		uiModeCb = null;
		playFile = null;
		tone = null;
		micRecording = null;
		favourites = null;
	}

	// ------------------------------------------------------------------ logging and version

	@Implementation
	protected static void nDebugPrint(String s) {
		Log.d(TAG, s);
	}

	@Implementation
	protected static void nInfoPrint(String s) {
		Log.i(TAG, s);
	}

	@Implementation
	protected static void nGeneralPrint(String s, int prio) {
		Log.println(prio, TAG, s);
	}

	@Implementation
	protected static String nGetVersion() {
		return "ACMVE stand-in (G.711)";
	}

	@Implementation
	protected static void setDeviceFavoritesParams(int outRate, int inRate, int outFrames, int inFrames) {
		favourites = new int[] {outRate, inRate, outFrames, inFrames};
	}

	// ------------------------------------------------------------------ engine life cycle

	@Implementation
	protected static int nInit(Context context) {
		return init(context);
	}

	@Implementation
	protected static int nInitExtended(EngineConfigurationParamsAC config, Context context) {
		return init(context);
	}

	static int init(Context context) {
		AudioEngineAC.VEsetContext(context);
		AudioEngineAC.VEgetModel();
		AudioEngineAC.VEgetOSVersion();
		AudioEngineAC.VEgetOSVersionSDK();
		byte[] stored = new byte[16];
		if (AudioEngineAC.VEgetStoredStats(stored.length, stored) == 1) {
			favourites = new int[4];
			ByteBuffer.wrap(stored).asIntBuffer().get(favourites);
		}
		engine = Executors.newSingleThreadScheduledExecutor();
		int bt = AudioEngineAC.deviceSupportBTvalidation() == 0 ? 1 : 0;
		if (AudioIF.audioInitOS(0, RATE, RATE, bt) != 0) {
			engine.shutdown();
			return 3;
		}
		AudioIF.initAudioSessionAndInterruptionOS();
		initialized = true;
		engine.scheduleAtFixedRate(new Runnable() {
			public void run() {
				try {
					monitorChannels();
				} catch (Throwable t) {
					Log.e(TAG, "monitor", t);
				}
			}
		}, QOS_PERIOD_MS, QOS_PERIOD_MS, TimeUnit.MILLISECONDS);
		return 0;
	}

	@Implementation
	protected static int nTerminate() {
		if (!initialized) {
			return 2;
		}
		for (Channel c : channels.values()) {
			closeChannel(c);
		}
		channels.clear();
		stopAudio();
		playAndRecord = interrupted = bluetoothAvailable = false;
		playFile = null;
		tone = null;
		route = 0;
		AudioIF.deInitAudioSessionAndInterruptionOS();
		AudioIF.audioTerminateOS();
		if (favourites != null) {
			ByteBuffer data = ByteBuffer.allocate(16);
			data.asIntBuffer().put(favourites);
			AudioEngineAC.VEsetStoredStats(16, data.array());
		}
		engine.shutdown();
		initialized = false;
		return 0;
	}

	// ------------------------------------------------------------------ channels

	@Implementation
	protected static int nCreateAudioChannel(ACInteger id) {
		if (!initialized) {
			return 2;
		}
		Channel c = new Channel(++nextChannelId);
		channels.put(c.id, c);
		id.setValue(c.id);
		return 0;
	}

	@Implementation
	protected static int nDestroyAudioChannel(int ch) {
		Channel c = channels.remove(ch);
		if (c == null) {
			return 13;
		}
		closeChannel(c);
		return 0;
	}

	@Implementation
	protected static int nSetLocalAddress(int ch, AddressAC a) {
		Channel c = channels.get(ch);
		if (c == null) {
			return 13;
		}
		c.local = a;
		return 0;
	}

	@Implementation
	protected static int nGetLocalAddress(int ch, AddressAC a) {
		Channel c = channels.get(ch);
		if (c == null || c.local == null) {
			return 13;
		}
		a.ip = c.local.ip;
		a.port = c.socket != null ? c.socket.getLocalPort() : c.local.port;
		return 0;
	}

	@Implementation
	protected static int nSetRemoteAddress(int ch, AddressAC a) {
		Channel c = channels.get(ch);
		if (c == null) {
			return 13;
		}
		c.remote = a;
		return 0;
	}

	@Implementation
	protected static int nSetSendAudioCodec(int ch, CodecAC codec) {
		Channel c = channels.get(ch);
		if (c == null) {
			return 13;
		}
		if (codec == null || !("PCMU".equalsIgnoreCase(codec.name) || "PCMA".equalsIgnoreCase(codec.name))) {
			return 12;
		}
		c.send = codec;
		return 0;
	}

	@Implementation
	protected static int nSetRecvAudioCodecList(int ch, CodecAC first) {
		return channels.containsKey(ch) ? 0 : 13;
	}

	@Implementation
	protected static int nStartSendAndReceive(int ch) {
		final Channel c = channels.get(ch);
		if (c == null) {
			return 13;
		}
		if (c.send == null || (c.remote == null && c.transport == null)) {
			return 12;
		}
		if (c.sending) {
			return 15;
		}
		if (c.transport == null) {
			try {
				c.socket = new DatagramSocket(new InetSocketAddress(c.local != null ? c.local.ip : "127.0.0.1",
						c.local != null ? c.local.port : 0));
			} catch (IOException e) {
				return 10;
			}
			Thread t = new Thread(new Runnable() {
				public void run() {
					receiveLoop(c);
				}
			}, "acmve-rx-" + ch);
			t.setDaemon(true);
			t.start();
		}
		c.idleMs = 0;
		c.sending = true;
		return startAudio() == 0 ? 0 : 11;
	}

	@Implementation
	protected static int nStopSendAndReceive(int ch) {
		Channel c = channels.get(ch);
		if (c == null) {
			return 13;
		}
		closeChannel(c);
		if (!playAndRecord && !anySending()) {
			stopAudio();
		}
		return 0;
	}

	@Implementation
	protected static int nStartPlayAndRecord() {
		if (!initialized) {
			return 2;
		}
		playAndRecord = true;
		return startAudio() == 0 ? 0 : 11;
	}

	@Implementation
	protected static int nStopPlayAndRecord() {
		playAndRecord = false;
		stopAudio();
		return 0;
	}

	@Implementation
	protected static int nHoldAudioChannel(int ch, int mode) {
		Channel c = channels.get(ch);
		if (c == null) {
			return 13;
		}
		c.held = mode == 1;
		return 0;
	}

	@Implementation
	protected static int nGetHoldAudioChannelMode(int ch, ACInteger mode) {
		Channel c = channels.get(ch);
		if (c == null) {
			return 13;
		}
		mode.setValue(c.held ? 1 : 0);
		return 0;
	}

	@Implementation
	protected static int nMuteAudio(int ch, boolean mute) {
		Channel c = channels.get(ch);
		if (c == null) {
			return 13;
		}
		c.muted = mute;
		return 0;
	}

	@Implementation
	protected static int nSendTone(int ch, int toneNumber, int volumeLevel) {
		Channel c = channels.get(ch);
		if (c == null || !c.sending) {
			return 13;
		}
		if (toneNumber < 0 || toneNumber > 15) {
			return 9;
		}
		// RFC 2833: three updates of one event, the last with the end bit, on one timestamp.
		for (int i = 1; i <= 3; i++) {
			int duration = i * 160;
			byte[] p = new byte[] {(byte) toneNumber, (byte) ((i == 3 ? 0x80 : 0) | (volumeLevel & 0x3f)),
					(byte) (duration >> 8), (byte) duration};
			sendRtp(c, 101, p, i == 1);
		}
		return 0;
	}

	@Implementation
	protected static int nRegisterExternalTransportWrapperCallback(int ch, ExternalTransportWrapperCallbackAC cb) {
		Channel c = channels.get(ch);
		if (c == null) {
			return 13;
		}
		c.transport = cb;
		return 0;
	}

	@Implementation
	protected static int nDeRegisterExternalTransportWrapperCallback(int ch) {
		Channel c = channels.get(ch);
		if (c == null) {
			return 13;
		}
		c.transport = null;
		return 0;
	}

	@Implementation
	protected static int nReceivedRTPPacket(int ch, byte[] data, int length) {
		Channel c = channels.get(ch);
		if (c == null) {
			return 13;
		}
		onRtp(c, data, length);
		return 0;
	}

	// ------------------------------------------------------------------ call quality

	@Implementation
	protected static int nSetQoSStatus(int ch, boolean status) {
		Channel c = channels.get(ch);
		if (c == null) {
			return 13;
		}
		c.qos = status;
		return 0;
	}

	@Implementation
	protected static int nRegisterQoSReportWrapperCallback(QoSReportWrapperCallbackAC cb) {
		qosCb = cb;
		return 0;
	}

	@Implementation
	protected static int nRemoveQoSReportWrapperCallback() {
		qosCb = null;
		return 0;
	}

	@Implementation
	protected static int nSetBrokenConnection(int ch, boolean enable, BrokenConnectionParamsAC p) {
		Channel c = channels.get(ch);
		if (c == null) {
			return 13;
		}
		if (enable && (p == null || p.timeoutMs <= 0)) {
			return 12;
		}
		c.brokenTimeoutMs = enable ? p.timeoutMs : 0;
		c.brokenReported = false;
		return 0;
	}

	@Implementation
	protected static int nRegisterBrokenConnectionWrapperCallback(BrokenConnectionWrapperCallbackAC cb) {
		brokenCb = cb;
		return 0;
	}

	@Implementation
	protected static int nRemoveBrokenConnectionWrapperCallback() {
		brokenCb = null;
		return 0;
	}

	/** Engine thread: QoS reports every period, broken connection checks. */
	static void monitorChannels() {
		for (Channel c : channels.values()) {
			if (!c.sending) {
				continue;
			}
			c.idleMs = c.rxSinceCheck ? 0 : c.idleMs + QOS_PERIOD_MS;
			c.rxSinceCheck = false;
			if (c.brokenTimeoutMs > 0 && !c.brokenReported && c.idleMs >= c.brokenTimeoutMs) {
				c.brokenReported = true;
				BrokenConnectionWrapperCallbackAC cb = brokenCb;
				if (cb != null) {
					cb.onBrokenConnection(c.id);
				}
			}
			if (c.qos) {
				int status = -1;
				int score = -1;
				synchronized (c) {
					if (c.intervalFirstSeq >= 0) {
						int expected = ((c.intervalLastSeq - c.intervalFirstSeq) & 0xffff) + 1;
						score = Math.min(100, 100 * c.intervalReceived / expected);
						status = score >= 95 ? 4 : score >= 85 ? 3 : score >= 70 ? 2 : score >= 50 ? 1 : 0;
					}
					c.intervalFirstSeq = -1;
					c.intervalReceived = 0;
				}
				QoSReportWrapperCallbackAC cb = qosCb;
				if (cb != null) {
					cb.onQoSReport(c.id, status, score);
				}
			}
		}
	}

	// ------------------------------------------------------------------ files and tones

	@Implementation
	protected static int nPlayFile(String fileName, short fileType, short mixType, int loop) {
		if (!initialized) {
			return 2;
		}
		byte[] raw;
		try {
			InputStream in = new FileInputStream(fileName);
			raw = new byte[in.available()];
			int n = 0;
			while (n < raw.length) {
				n += in.read(raw, n, raw.length - n);
			}
			in.close();
		} catch (IOException e) {
			return 14;
		}
		// 32 kHz 16-bit little-endian mono, taken down to the engine's 8 kHz.
		short[] pcm = new short[raw.length / 8];
		for (int i = 0; i < pcm.length; i++) {
			pcm[i] = (short) ((raw[8 * i] & 0xff) | (raw[8 * i + 1] << 8));
		}
		playPos = 0;
		playLoops = loop;
		playFile = pcm;
		return startAudio() == 0 ? 0 : 11;
	}

	@Implementation
	protected static int nStopPlayFile() {
		playFile = null;
		if (!playAndRecord && !anySending()) {
			stopAudio();
		}
		return 0;
	}

	@Implementation
	protected static int nRegisterEndOfFileWrapperCallback(EndOfFileWrapperCallbackAC cb) {
		eofCb = cb;
		return 0;
	}

	@Implementation
	protected static int nRemoveEndOfFileWrapperCallback() {
		eofCb = null;
		return 0;
	}

	@Implementation
	protected static int nPlayTone(int toneCode, int durationMs) {
		if (!initialized) {
			return 2;
		}
		if (toneCode < 0 || toneCode > 15 || durationMs <= 0) {
			return 12;
		}
		// DTMF pair of the key 0-9, *, #, A-D.
		int[] low = {941, 697, 697, 697, 770, 770, 770, 852, 852, 852, 941, 941, 697, 770, 852, 941};
		int[] high = {1336, 1209, 1336, 1477, 1209, 1336, 1477, 1209, 1336, 1477, 1209, 1477, 1633, 1633, 1633, 1633};
		short[] t = new short[RATE * durationMs / 1000];
		for (int i = 0; i < t.length; i++) {
			t[i] = (short) (8000 * (Math.sin(2 * Math.PI * low[toneCode] * i / RATE)
					+ Math.sin(2 * Math.PI * high[toneCode] * i / RATE)));
		}
		tonePos = 0;
		tone = t;
		return startAudio() == 0 ? 0 : 11;
	}

	@Implementation
	protected static int nStopPlayTone() {
		tone = null;
		return 0;
	}

	@Implementation
	protected static int nStartRecordingMicrophone(String filePath, short fileType, int mixType, int maxDurationMS) {
		if (!initialized) {
			return 2;
		}
		try {
			micRecording = new FileOutputStream(filePath);
		} catch (IOException e) {
			return 16;
		}
		micRecordingLeftMs = maxDurationMS > 0 ? maxDurationMS : Integer.MAX_VALUE;
		return startAudio() == 0 ? 0 : 11;
	}

	@Implementation
	protected static int nStopRecordingMicrophone() {
		OutputStream out = micRecording;
		micRecording = null;
		if (out == null) {
			return 16;
		}
		try {
			out.close();
		} catch (IOException e) {
			return 16;
		}
		return 0;
	}

	// ------------------------------------------------------------------ routes, volume, notifications

	@Implementation
	protected static int nSetAudioRoute(int r) {
		if (r < 0 || r > 2) {
			return 12;
		}
		route = r;
		return AudioIF.setAudioRouteOS(r, 0);
	}

	@Implementation
	protected static int nGetAudioRoute(ACInteger r) {
		r.setValue(audioRunning ? AudioIF.getAudioRouteOS() : route);
		return 0;
	}

	@Implementation
	protected static int nSetLoudspeaker(boolean on) {
		return nSetAudioRoute(on ? 1 : 0);
	}

	@Implementation
	protected static int nSetAnalogVolumeRX(int vol) {
		return AudioIF.setVolume(vol);
	}

	@Implementation
	protected static int nGetAnalogVolumeRX(ACInteger vol) {
		vol.setValue(AudioIF.getVolume());
		return 0;
	}

	@Implementation
	protected static int nGetMaxAnalogVolumeRX(ACInteger vol) {
		vol.setValue(AudioIF.getMaxVolume());
		return 0;
	}

	@Implementation
	protected static int nRegisterAudioRouteChangeWrapperCallback(AudioRouteChangeWrapperCallbackAC cb) {
		routeChangeCb = cb;
		return 0;
	}

	@Implementation
	protected static int nRemoveAudioRouteChangeWrapperCallback() {
		routeChangeCb = null;
		return 0;
	}

	@Implementation
	protected static int nRegisterAudioRoutesWrapperCallback(AudioRoutesWrapperCallbackAC cb) {
		routesCb = cb;
		return 0;
	}

	@Implementation
	protected static int nRemoveAudioRoutesWrapperCallback() {
		routesCb = null;
		return 0;
	}

	@Implementation
	protected static int nRegisterAudioInterruptionWrapperCallback(AudioInterruptionWrapperCallbackAC cb) {
		interruptionCb = cb;
		return 0;
	}

	@Implementation
	protected static int nRemoveAudioInterruptionWrapperCallback() {
		interruptionCb = null;
		return 0;
	}

	@Implementation
	protected static int nRegisterUIModeWrapperCallback(UIModeWrapperCallbackAC cb) {
		uiModeCb = cb;
		return 0;
	}

	@Implementation
	protected static int nRemoveUIModeWrapperCallback() {
		uiModeCb = null;
		return 0;
	}

	/** AudioIF's notifications, relayed on the engine thread (see ShadowAudioIF). */
	static void notify(final Runnable r) {
		ScheduledExecutorService e = engine;
		if (e != null && !e.isShutdown()) {
			e.execute(r);
		}
	}

	static void routeChanged(final int r) {
		notify(new Runnable() {
			public void run() {
				AudioRouteChangeWrapperCallbackAC cb = routeChangeCb;
				if (cb != null) {
					cb.audioRouteChangeNotifier(r);
				}
			}
		});
	}

	/** Told on a change of the Bluetooth route's availability only. */
	static void bluetooth(final int available) {
		notify(new Runnable() {
			public void run() {
				if (bluetoothAvailable == (available == 1)) {
					return;
				}
				bluetoothAvailable = available == 1;
				AudioRoutesWrapperCallbackAC cb = routesCb;
				if (cb != null) {
					cb.onAudioRoutes(available == 1, available == 1 ? AudioIF.updateBluetoothNameOS() : null);
				}
			}
		});
	}

	/** 0: a GSM call took the audio, 1: it is free again. */
	static void interruption(final int val) {
		notify(new Runnable() {
			public void run() {
				synchronized (AudioEngineAC.class) {
					if (interrupted == (val == 0)) {
						return;
					}
					if (val == 0) {
						interrupted = true;
						if (audioRunning) {
							stopAudio();
						}
					} else {
						interrupted = false;
						if (playAndRecord || anySending()) {
							startAudio();
						}
					}
				}
				AudioInterruptionWrapperCallbackAC cb = interruptionCb;
				if (cb != null) {
					cb.audioInterruptionNotifier(val == 0 ? 1 : 0);
				}
			}
		});
	}

	static void uiMode(final int val) {
		notify(new Runnable() {
			public void run() {
				UIModeWrapperCallbackAC cb = uiModeCb;
				if (cb != null) {
					cb.uiModeNotifier(val);
				}
			}
		});
	}

	// ------------------------------------------------------------------ device audio

	static synchronized int startAudio() {
		if (audioRunning) {
			return 0;
		}
		if (interrupted) {
			return -1;
		}
		if (AudioIF.audioStartOS(route, 5, 1) != 0) {
			return -1;
		}
		AudioIF.audioStartRecorderOS();
		AudioIF.audioStartPlayerOS(AudioManager.STREAM_VOICE_CALL);
		audioRunning = true;
		pump = Executors.newSingleThreadScheduledExecutor();
		pump.execute(new Runnable() {
			public void run() {
				AudioIF.setThreadHighPriorityOS();
			}
		});
		pumpTask = pump.scheduleAtFixedRate(new Runnable() {
			final short[] in = new short[FRAME];
			final short[] out = new short[FRAME];

			public void run() {
				try {
					pumpOnce(in, out);
				} catch (Throwable t) {
					Log.e(TAG, "audio pump", t);
				}
			}
		}, 0, 10, TimeUnit.MILLISECONDS);
		return 0;
	}

	static synchronized void stopAudio() {
		if (!audioRunning) {
			return;
		}
		audioRunning = false;
		pump.shutdownNow();
		try {
			pump.awaitTermination(1, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		AudioIF.audioStopRecorderOS();
		AudioIF.audioStopPlayerOS();
		AudioIF.audioStopOS();
	}

	static void pumpOnce(short[] in, short[] out) {
		java.util.Arrays.fill(out, (short) 0);
		for (Channel c : channels.values()) {
			short[] f = c.rx.poll();
			if (f != null && !c.held) {
				for (int i = 0; i < FRAME; i++) {
					out[i] += f[i];
				}
			}
		}
		short[] t = tone;
		if (t != null) {
			for (int i = 0; i < FRAME && tonePos < t.length; i++) {
				out[i] += t[tonePos++];
			}
			if (tonePos >= t.length) {
				tone = null;
			}
		}
		short[] p = playFile;
		if (p != null) {
			for (int i = 0; i < FRAME; i++) {
				if (playPos >= p.length) {
					if (playLoops-- > 0) {
						playPos = 0;
					} else {
						break;
					}
				}
				out[i] = p[playPos++];
			}
			if (playPos >= p.length && playLoops <= 0) {
				playFile = null;
				notify(new Runnable() {
					public void run() {
						EndOfFileWrapperCallbackAC cb = eofCb;
						if (cb != null) {
							cb.onEndOfFile(-1);
						}
					}
				});
			}
		}
		short[] inSize = {(short) FRAME};
		short[] outSize = {(short) FRAME};
		AudioIF.audioHandlerOS(in, inSize, out, outSize);

		OutputStream rec = micRecording;
		if (rec != null) {
			byte[] b = new byte[FRAME * 8];
			for (int i = 0; i < FRAME; i++) {
				for (int k = 0; k < 4; k++) {
					b[8 * i + 2 * k] = (byte) in[i];
					b[8 * i + 2 * k + 1] = (byte) (in[i] >> 8);
				}
			}
			try {
				rec.write(b);
			} catch (IOException e) {
				micRecording = null;
			}
			micRecordingLeftMs -= 10;
			if (micRecordingLeftMs <= 0) {
				nStopRecordingMicrophone();
			}
		}

		for (Channel c : channels.values()) {
			if (!c.sending || c.held || interrupted) {
				continue;
			}
			System.arraycopy(in, 0, c.txBuf, c.txLen, FRAME);
			c.txLen += FRAME;
			int samples = c.send.pTime > 0 ? RATE * c.send.pTime / 1000 : 2 * FRAME;
			if (c.txLen >= Math.min(samples, c.txBuf.length)) {
				boolean alaw = "PCMA".equalsIgnoreCase(c.send.name);
				byte[] payload = new byte[c.txLen];
				for (int i = 0; i < c.txLen; i++) {
					short s = c.muted ? 0 : c.txBuf[i];
					payload[i] = alaw ? G711.linearToAlaw(s) : G711.linearToUlaw(s);
				}
				sendRtp(c, c.send.payloadType, payload, false);
				c.ts += c.txLen;
				c.txLen = 0;
			}
		}
	}

	// ------------------------------------------------------------------ RTP

	static void sendRtp(Channel c, int pt, byte[] payload, boolean marker) {
		byte[] p = new byte[12 + payload.length];
		p[0] = (byte) 0x80;
		p[1] = (byte) ((marker ? 0x80 : 0) | (pt & 0x7f));
		p[2] = (byte) (c.seq >> 8);
		p[3] = (byte) c.seq;
		c.seq = (c.seq + 1) & 0xffff;
		for (int i = 0; i < 4; i++) {
			p[4 + i] = (byte) (c.ts >> (24 - 8 * i));
			p[8 + i] = (byte) (c.ssrc >> (24 - 8 * i));
		}
		System.arraycopy(payload, 0, p, 12, payload.length);
		ExternalTransportWrapperCallbackAC t = c.transport;
		try {
			if (t != null) {
				t.sendRtpPacket(c.id, p, p.length);
			} else if (c.socket != null && c.remote != null) {
				c.socket.send(new DatagramPacket(p, p.length, InetAddress.getByName(c.remote.ip), c.remote.port));
			}
		} catch (IOException e) {
			Log.w(TAG, "RTP send: " + e);
		}
	}

	static void receiveLoop(Channel c) {
		byte[] buf = new byte[1500];
		DatagramSocket s = c.socket;
		while (s != null && !s.isClosed()) {
			DatagramPacket dp = new DatagramPacket(buf, buf.length);
			try {
				s.receive(dp);
			} catch (IOException e) {
				return;
			}
			onRtp(c, dp.getData(), dp.getLength());
		}
	}

	static void onRtp(Channel c, byte[] data, int length) {
		if (length < 12 || (data[0] & 0xc0) != 0x80) {
			return;
		}
		c.rxSinceCheck = true;
		c.brokenReported = false;
		int pt = data[1] & 0x7f;
		int seq = ((data[2] & 0xff) << 8) | (data[3] & 0xff);
		synchronized (c) {
			if (c.intervalFirstSeq < 0) {
				c.intervalFirstSeq = seq;
			}
			c.intervalLastSeq = seq;
			c.intervalReceived++;
		}
		if (pt != 0 && pt != 8) {
			return;
		}
		for (int off = 12; off + FRAME <= length; off += FRAME) {
			short[] f = new short[FRAME];
			for (int i = 0; i < FRAME; i++) {
				f[i] = pt == 8 ? G711.alawToLinear(data[off + i]) : G711.ulawToLinear(data[off + i]);
			}
			c.rx.add(f);
		}
	}

	static boolean anySending() {
		for (Channel c : channels.values()) {
			if (c.sending) {
				return true;
			}
		}
		return false;
	}

	static void closeChannel(Channel c) {
		c.sending = false;
		if (c.socket != null) {
			c.socket.close();
			c.socket = null;
		}
		c.rx.clear();
	}

	/** G.711 companding (ITU-T G.711, segment form). */
	static class G711 {
		static byte linearToUlaw(short s) {
			int sample = s;
			int sign = (sample >> 8) & 0x80;
			if (sign != 0) {
				sample = -sample;
			}
			if (sample > 32635) {
				sample = 32635;
			}
			sample += 0x84;
			int exponent = 7;
			for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; exponent--, mask >>= 1) {
			}
			int mantissa = (sample >> (exponent + 3)) & 0x0f;
			return (byte) ~(sign | (exponent << 4) | mantissa);
		}

		static short ulawToLinear(byte b) {
			int u = ~b & 0xff;
			int t = ((u & 0x0f) << 3) + 0x84;
			t <<= (u & 0x70) >> 4;
			return (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
		}

		static byte linearToAlaw(short s) {
			int pcm = s;
			int sign = pcm < 0 ? 0x80 : 0;
			if (sign != 0) {
				pcm = -pcm;
			}
			if (pcm > 32767) {
				pcm = 32767;
			}
			int exponent = 7;
			for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; exponent--, mask >>= 1) {
			}
			int mantissa = (pcm >> (exponent == 0 ? 4 : exponent + 3)) & 0x0f;
			return (byte) ((sign | (exponent << 4) | mantissa) ^ 0xd5);
		}

		static short alawToLinear(byte b) {
			int a = (b ^ 0x55) & 0xff;
			int t = (a & 0x0f) << 4;
			int seg = (a & 0x70) >> 4;
			if (seg == 0) {
				t += 8;
			} else {
				t += 0x108;
				t <<= seg - 1;
			}
			return (short) ((a & 0x80) != 0 ? t : -t);
		}
	}
}
