/*
 * Connects a native audio engine to Android's recorder, player, audio manager and Bluetooth stack
 * through static state. audioInitOS reads the call state and the Bluetooth headset state, and
 * audioStartOS requests focus, sets the mode and picks a route. audioStartRecorderOS and
 * audioStartPlayerOS create the streams, and audioHandlerOS then moves one 10 ms block per call
 * between them and the caller's buffers. Broadcast receivers registered by
 * initAudioSessionAndInterruptionOS follow phone calls and Bluetooth headset, A2DP and SCO
 * changes, and rewrite the shared route and Bluetooth fields. They report back through the native
 * callbacks; the expected call order is init, start, start streams, handle blocks, stop streams,
 * stop, terminate.
 */
package com.ixlator.android.media;

import android.annotation.SuppressLint;
import android.app.Instrumentation;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is responsible for configuring all the necessary audio settings and the audio interrupt and notification handling.
 * New audio views should be added/handled here.
 *
 */
class AudioIF {

	/**
	 * Brand and model flags are computed once at class load by exact, case-sensitive comparison,
	 * so only the spellings listed on each line match.
	 */
	private static final boolean isSamsung = (Build.BRAND.equals("Samsung") || Build.BRAND.equals("samsung"));
	private static final boolean isVerizon = (Build.BRAND.equals("Verizon") || Build.BRAND.equals("verizon"));
	private static final boolean isEvo = (Build.BRAND.equals("Evo") || Build.BRAND.equals("htc"));
	private static final boolean isMoto = (Build.BRAND.equals("MOTO") || Build.BRAND.equals("MOTOROLA"));
	private static final boolean isMotoDroidx =(Build.MODEL.equals("DROIDX") || Build.BRAND.equals("DROIDx"));
	private static final String model = Build.MODEL;
	/**
	 * The SDK level is parsed from the Build.VERSION.SDK string and gates the features used below:
	 * at least 16 for Bluetooth support and effect queries, 14 for the foreground listener and 8
	 * for focus abandonment.
	 */
	private static final int version = Integer.parseInt(Build.VERSION.SDK);
	/**
	 * Block length in seconds; block sizes are the sample rate times this, truncated to int, for
	 * example 16000 Hz gives 160 samples and 22050 Hz gives 220.
	 */
	private static final double BLOCK_LENGTH = 0.01;


	/**
	 * Passed to the AudioTrack constructor. It starts at 0, which lets the system allocate a
	 * session, and afterwards holds the first player's session id, so later players join that same
	 * session.
	 */
	private static int sessionId = 0;
	/**
	 * Set to 1 only when audioStartOS receives session type 5 and reset to 0 on each start;
	 * setAudioRouteOS refuses to change routes while it is not 1.
	 */
	private static int isVoipSession = 0;

	/* Track params*/
	private static int TRACK_BLOCK_SIZE;
	/**
	 * Both sample rates and the block sizes derived from them are written by audioInitOS and must
	 * be set before either stream is created or serviced.
	 */
	private static int TRACK_AUDIO_SAMPLE_FREQ;

	/* Recorder params*/
	private static int REC_BLOCK_SIZE;
	private static int REC_AUDIO_SAMPLE_FREQ;

	/**
	 * Recorder and player buffers are this multiple of the platform minimum; a reported minimum of
	 * 1280 bytes becomes a 5120-byte buffer.
	 */
	private static final int MIN_BUFF_FACTOR = 4;
	private static final String LG_L5 = "LG-E610";

	/* Audio Manager */
	private static AudioManager mAudioManager = null;

	/* Audio Track and Recorder */
	private static volatile AudioRecord recorder = null;
	/**
	 * Created on the recorder's audio session only when enableNoiseSuppression is set and the SDK
	 * is at least 16.
	 */
	private static volatile NoiseSuppressor noiseSuppressor = null;
	/**
	 * The recorder and player are volatile because audioHandlerOS reads them on the audio thread
	 * while start and stop calls replace them.
	 */
	private static volatile AudioTrack player = null;

	/* Bluetooth Adapter */
	private static BluetoothAdapter mBluetoothAdapter = null;

	/* Telephony Manager */
	private static TelephonyManager mTelephonyManager = null;

	/* Bluetooth Headset */
	private static BluetoothHeadset mBluetoothHeadset = null;

	/* Bluetooth A2dp */
	private static BluetoothA2dp mBluetoothA2dp = null;

	/* audioManagerCurrentEvent */
	private static Intent mAudioManagerEventCurrentValue = null;

	/* Bluetooth Device */
	private static BluetoothDevice device = null;

	/* Audio Started*/
	private static volatile boolean audioStarted = false;

	/* Reset avoidance flag */
	private static volatile boolean avoidReset = false;

	/* Speaker flag */
	public static boolean speakerEnabled = false;

	/* Interruption state */
	static enum InterruptionState{INTERRUPTED, NOT_INTERRUPTED};
	/**
	 * Set from the telephony call state in audioInitOS and initAudioSessionAndInterruptionOS and
	 * updated by the telephony receiver; audioStartOS refuses to start while it is INTERRUPTED.
	 */
	static private InterruptionState interruptionState = InterruptionState.NOT_INTERRUPTED;

	/*Volume handling*/
	public static boolean flagUseVolumeUI = true;

	/* Bluetooth handling parameters */
	private static	int requiredAudioRoute = 0; // 0 = RECEIVER,  1 = SPEAKER, 2 = BLUETOOTH
	/**
	 * The route actually in use; getAudioRouteOS maps receiver, speaker, Bluetooth and undefined
	 * to 0, 1, 2 and 3.
	 */
	static enum audioRouteState{AUDIO_ROUTE_RECEIVER,AUDIO_ROUTE_SPEAKER,AUDIO_ROUTE_BT,AUDIO_ROUTE_UNDEFINED};

	/**
	 * Combines the headset profile state and the A2DP profile state into one of nine values. The
	 * headset and A2DP receivers change it only while mBluetoothState is NOT_AVAILABLE, and some
	 * transitions into a headset-connected value call setBluetoothAvailable.
	 */
	static enum BluetoothDeviceConnectionState{
		HS_disconnected_A2dp_disconnected,
		HS_disconnected_A2dp_connecting,
		HS_disconnected_A2dp_connected,
		HS_connecting_A2dp_disconnected,
		HS_connecting_A2dp_connecting,
		HS_connecting_A2dp_connected,
		HS_connected_A2dp_disconnected,
		HS_connected_A2dp_connecting,
		HS_connected_A2dp_connected};

	/**
	 * Route-level Bluetooth state: NOT_AVAILABLE until a headset connects, AVAILABLE once it does,
	 * CONNECTING after startBluetoothSco, CONNECTED when SCO audio connects. AVAILABLE_PLAYING
	 * marks A2DP playback at session start, and AVAILABLE_POSTGSM marks the first start after a
	 * call.
	 */
	static enum BluetoothState{
		NOT_AVAILABLE,
		AVAILABLE,
		AVAILABLE_POSTGSM,
		AVAILABLE_PLAYING,
		CONNECTING,
		CONNECTED};

	private static BluetoothState mBluetoothState = BluetoothState.NOT_AVAILABLE;
	/**
	 * Set true when a call starts while a session is running; consumed when the call ends or when
	 * headset audio disconnects after the call, which leads to AVAILABLE_POSTGSM.
	 */
	private static boolean wasInterruptedDuringCall = false;
	/**
	 * True after setAudioRouteOS has called startBluetoothSco. The SCO-disconnected handler uses
	 * it to tell a disconnection this class asked for (false) from one it did not (true).
	 */
	private static boolean isBluetoothStarted = false;
	/**
	 * Result of the last focus request. Focus is abandoned only when this equals
	 * AUDIOFOCUS_REQUEST_GRANTED.
	 */
	private static int mAudioFocusState = 0;
	private static boolean isA2dpPlaying = false;
	/**
	 * Starts as "none", takes the device name when a headset becomes available or its audio
	 * connects, and is set to null when the headset disconnects; updateBluetoothNameOS returns it
	 * as is.
	 */
	private static String BluetoothName ="none";
	private static audioRouteState mAudioRoute = audioRouteState.AUDIO_ROUTE_RECEIVER;

	private static BluetoothDeviceConnectionState mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_disconnected_A2dp_disconnected;


	/**
	 * True while headset audio is connected. While it is true, the end of a call does not resume
	 * the session; the headset audio-disconnected event does that instead.
	 */
	private static boolean isBTHSConnected = false;


	/**
	 * Cleared by audioInitOS when the caller disables Bluetooth or the SDK is below 16. It is
	 * private and no line here sets it back to true, so once cleared it stays cleared.
	 */
	private static boolean supportBT = true;
	private static long startTime = 0;
	/**
	 * When true, intent names are collected in intentsList and printed with a full state dump on
	 * headset availability and on SCO connection.
	 */
	private static boolean Debug = false;

	private static ArrayList<String> intentsList = null;
	/**
	 * Cleared by audioInitOS when useAndroidAE is greater than 0. It gates every create, stop and
	 * release of the recorder and player, and audioTerminateOS restores it to true.
	 */
	private static boolean useAndroidAU = true;
	/**
	 * Cached maximum of the voice-call stream; set at init and at VOIP start, and setVolume clamps
	 * to it.
	 */
	private static int maxVolume;

	/**
	 * Controls the one-second touch task started for VOIP sessions; when the task sees this false
	 * it cancels its own timer.
	 */
	private static boolean IsTouchTimerOn = false;
	private static Timer  mTouchTimer;
	private static TimerTask mSendFakeTouchTask;
	private static ForegroundDetectAC.Listener uiModeListener;
	/**
	 * Read only when the recorder starts, so a change takes effect on the next
	 * audioStartRecorderOS.
	 */
	public static boolean enableNoiseSuppression = false;

/**
 * This method is a wrapper for firing events to the OS listeners from the Audio engine.
 * @param inbuf		- input buffer
 * @param inSize	- number of input samples to read
 * @param outbuf	- output buffer
 * @param outSize	- number of output samples to write
 * @return number of directions (player, recorder) that were not serviced
 */	 
	static synchronized int audioHandlerOS(short[] inbuf, short[] inSize, short[] outbuf, short[] outSize)
	{
		// ret counts the directions that were skipped: 0 when both ran, 2 when neither ran. For
		// example, a live player with outSize[0] 160 and no recorder returns 1. A failed read or
		// write still counts as serviced and is only logged.
		int ret;
		int bytesRead = 0;
		int bytesWritten = 0;
		
		// The player runs only when it exists and the caller offers at least one sample.
		if ((player != null) && (outSize[0] > 0))
		{
			bytesWritten = playAudioData(outbuf,outSize);
			if (bytesWritten<0)
			{
				AudioEngineAC.nDebugPrint(new String("***Failed to write tracker samples !!!" + bytesWritten));
			}
			ret = 0;
		}
		else
		{
			ret = 1;
		}
		// The recorder branch is gated by inSize[0] > 0 on input, but getAudioData overwrites
		// inSize[0] with the block size.
		if ((recorder != null) && (inSize[0] > 0))
		{
			bytesRead = getAudioData(inbuf, inSize);
			if (bytesRead < 0 )
			{
				AudioEngineAC.nDebugPrint(new String("***Failed to read recorder samples !!!" + bytesRead));
			}
		}
		else
		{
			ret ++;
		}
		return ret;
	}
/**
 * This method is a wrapper for getAudioData of the Audio engine.
 * @param audiobuf	- input buffer
 * @param size	- number of input samples to read
 * @return number of samples read, error code otherwise
 */	 	
	static int getAudioData(short[] audiobuf, short[] size)
	{
		// Always reads one full recorder block, whatever the caller put in size[0], then reports
		// that block size back through size[0] as a short. At 16000 Hz the read asks for 160
		// samples. The return value counts samples, or is a negative error code.
		int bytesRead = recorder.read(audiobuf, 0, REC_BLOCK_SIZE);		
		size[0] = (short)REC_BLOCK_SIZE;
		
		return bytesRead;
	}
/**
 * This method is a wrapper for playAudioData of the Audio engine.
 * @param audiobuf	- output buffer
 * @param size	- number of output samples to write
 * @return number of samples written, error code otherwise
 */	 
	static int playAudioData(short[] audiobuf, short[] size)
	{
		int bytesWritten = -1;
		
		if (size[0]>0)
		{
			// Writes exactly one player block from the start of the buffer; size[0] only decides
			// whether to write, and -1 is returned when it is zero or negative.
			bytesWritten = player.write(audiobuf,0 ,TRACK_BLOCK_SIZE);
		}
		return bytesWritten;
	}
/**
 * This method is setting the reception thread to high priority.
 */	
	static synchronized void setThreadHighPriorityOS()
	{  
		// The priority applies to the calling thread, so this must run on the thread that will
		// call audioHandlerOS.
		android.os.Process.setThreadPriority(android.os.Process. THREAD_PRIORITY_URGENT_AUDIO);

		AudioEngineAC.nDebugPrint(new String("setThreadHighPriorityOS:: success"));		
	}

/**
 * This method only logs the audio reset request.
 * @return 0
 */	
	static synchronized int audioResetOS()
	{
		// No audio state changes here; the reset request is only logged.
		AudioEngineAC.nDebugPrint(new String("Audio - Reset"));
		return 0;
	}

	/**
	 * This method is used to perform audio track and recorder initialization, to set the audio parameters,
	 * to set audio listeners and to validate audio state.
	 * @param useAndroidAE		- disables the Android audio components if greater than 0
	 * @param recSampleFreq	- Recorder sampling frequency
	 * @param trackSampleFreq	- Player sampling frequency
	 * @param bluetoothFlag	- 0 disables bluetooth support
	 * @return 0 if success, error code otherwise
	 */	   
	static synchronized int audioInitOS(int useAndroidAE, int recSampleFreq, int trackSampleFreq, int bluetoothFlag)
	{	
		// Bluetooth support relies on profile APIs used below, so it is turned off for SDK levels
		// below 16 as well as when the caller passes 0.
		if((bluetoothFlag == 0) || (version < 16))
		{
			supportBT = false;
		}
		if(useAndroidAE > 0)
			useAndroidAU = false;

		// Rates and block sizes are stored before the context check, so they change even if init
		// fails afterwards.
		TRACK_AUDIO_SAMPLE_FREQ = trackSampleFreq;
		REC_AUDIO_SAMPLE_FREQ = recSampleFreq;
		TRACK_BLOCK_SIZE = (int)((double)TRACK_AUDIO_SAMPLE_FREQ * AudioIF.BLOCK_LENGTH);
		REC_BLOCK_SIZE   =  (int)((double)REC_AUDIO_SAMPLE_FREQ * AudioIF.BLOCK_LENGTH);

		// utilities
		if(AudioEngineAC._context == null) {
			// Without a context no manager can be fetched, so init fails with -1 before any
			// manager field changes.
			AudioEngineAC.nDebugPrint(new String("ERROR - audioInitOS:: Context Not Available"));
			return -1;
		}

		//AudioManager
		mAudioManager = (AudioManager) AudioEngineAC._context.getSystemService(Context.AUDIO_SERVICE);

		if(mAudioManager == null) {
			AudioEngineAC.nDebugPrint(new String("ERROR - audioInitOS:: Audio Manager Not Initialized"));
			return -1;
		}

		//TelephonyManager
		mTelephonyManager = (TelephonyManager)AudioEngineAC._context.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager is only logged; the call-state check below dereferences it
		// directly.
		if(mTelephonyManager == null) {
			AudioEngineAC.nDebugPrint(new String("ERROR - audioInitOS:: Telephony Manager Not Initialized"));
		}
		//Check call state
		if((mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) ||
				(mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK)) {
			// A ringing or off-hook phone marks audio as interrupted, so audioStartOS will return
			// -1 until the telephony receiver sees the call end.
			interruptionState = InterruptionState.INTERRUPTED;
		}
		else if(mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
			interruptionState = InterruptionState.NOT_INTERRUPTED;
		}

		//Sets the audio to normal mode. Used at the start of the session
		mAudioManager.setMode(AudioManager.MODE_NORMAL);

		// Bluetooth Adapter
		if (mBluetoothAdapter == null && supportBT)
		{
			// A runtime failure leaves the adapter null, which makes isBluetoothAvailable return
			// false and the state NOT_AVAILABLE.
			try 
			{
				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			}				
			catch ( RuntimeException e)
			{
				AudioEngineAC.nDebugPrint(new String("ERROR - audioInitOS:: Can't get default bluetooth adapter"));
			}
		}

		//Setup Bluetooth initial state
		isBluetoothStarted = false;
		// Every init restarts from no SCO started, no A2DP playback and both profiles
		// disconnected, whatever earlier sessions left behind.
		isA2dpPlaying = false;
		mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_disconnected_A2dp_disconnected;

		// Each init notifies the native side exactly once through BluetoothListenerOS: 1 only when
		// SCO is usable off-call and a headset profile is connected, 0 in every other branch.
		if(supportBT)
		{
			if(mAudioManager.isBluetoothScoAvailableOffCall()) 
			{
				if(isBluetoothAvailable()) {
					mBluetoothState = BluetoothState.AVAILABLE;
					AudioEngineAC.nDebugPrint(new String("Bluetooth State: AVAILABLE "));
					BluetoothListenerOS(1);
				}
				else {
					mBluetoothState = BluetoothState.NOT_AVAILABLE;
					AudioEngineAC.nDebugPrint(new String("Bluetooth State: NOT_AVAILABLE "));
					BluetoothListenerOS(0);
				}
			}
			else
			{
				mBluetoothState = BluetoothState.NOT_AVAILABLE;
				AudioEngineAC.nDebugPrint(new String("Bluetooth State: NOT_AVAILABLE "));
				AudioEngineAC.nDebugPrint(new String("isBluetoothScoAvailableOffCall:" + mAudioManager.isBluetoothScoAvailableOffCall()));
				BluetoothListenerOS(0);
			}
		}
		else
		{
			mBluetoothState = BluetoothState.NOT_AVAILABLE;
			AudioEngineAC.nDebugPrint(new String("Bluetooth State: NOT_AVAILABLE version < 16"));
			BluetoothListenerOS(0);
		}

		// The intent log exists only in debug mode; any code that appends to it checks Debug
		// first.
		if(Debug)
			intentsList = new ArrayList<String>();

		// The voice-call stream maximum is cached so setVolume can clamp without another query.
		maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

		// Releases streams left from an earlier session so a repeated init starts without live
		// objects. The noise suppressor is released here but its field is not cleared.
		if (useAndroidAU)
		{
			//Release previous audio components
			if ((noiseSuppressor != null) )
			{
				noiseSuppressor.release();
			}

			// Recorder
			if (recorder != null)
			{
				recorder.release();
				recorder = null;
			}

			//Audio Player
			if(player != null)
			{
				player.release();
				player = null;
			}

		}

		// A foreground listener is added on every init, replacing any earlier one, and
		// audioTerminateOS removes the one stored in uiModeListener. The native side gets 1 on
		// foreground and 0 on background.
		if(version >= 14){
			// Lifecycle callbacks are only registered on SDK 14 and above; below that the native
			// side gets no foreground or background events.
			if (uiModeListener != null)
				ForegroundDetectAC.get(AudioEngineAC._context).removeListener(uiModeListener);
			uiModeListener  = new ForegroundDetectAC.Listener() {
				@Override
				public void onBecameForeground() {
					uiModeDetectOS(1);
				}

				@Override
				public void onBecameBackground(){
					uiModeDetectOS(0);
				}
			};

			ForegroundDetectAC.get(AudioEngineAC._context).addListener(uiModeListener);
		}
		
		
		// Effect availability is only logged; the noise suppressor is created later, in
		// audioStartRecorderOS.
		if (version >= 16)
		{
			AudioEngineAC.nDebugPrint(new String("Device implements acoutic echo canceler: "+ AcousticEchoCanceler.isAvailable()));
			AudioEngineAC.nDebugPrint(new String("Device implements automatic gain control: "+ AutomaticGainControl.isAvailable()));
			AudioEngineAC.nDebugPrint(new String("Device implements noise suppresion: "+ NoiseSuppressor.isAvailable()));
		}
		
		// audioStartOS refuses to start while this is true, so init clears it to allow a new
		// start.
		audioStarted = false;

		AudioEngineAC.nDebugPrint(new String("Audio Initialized"));

		return 0;    
	}

/**
 * This method is used release audio manager, telephony manager and bluetooth adapter.
 * @return Boolean (0) status indication
 */		 	
	static synchronized int audioTerminateOS()
	{
		// Removes the foreground listener, stops a running session, releases the streams and
		// clears every manager reference. Any later call that uses mAudioManager needs audioInitOS
		// first.
		if(version >= 14){
			ForegroundDetectAC.get(AudioEngineAC._context).removeListener(uiModeListener);
		}
		if (audioStarted)
		{
			// audioStopOS still needs mAudioManager to reset the route, focus and mode, so it must
			// run before the managers are nulled below.
			audioStopOS();

			AudioEngineAC.nDebugPrint(new String("deinit:: audioStarted == true"));
		}

		audioStarted = false;

		//Free the audio components
		if (useAndroidAU)
		{
			// Same release order as in audioInitOS: suppressor, recorder, then player, with the
			// stream fields set to null.
			if ((noiseSuppressor != null) )
			{
				noiseSuppressor.release();
			}

			// Recorder
			if (recorder != null)
			{
				recorder.release();
				recorder = null;
			}

			//Audio Player
			if(player != null)
			{
				player.release();
				player = null;
			}
		}
		// Restored to the default so the next audioInitOS decides again from its own argument.
		useAndroidAU = true;
		mBluetoothHeadset = null;
		mBluetoothA2dp = null;
		mAudioManager = null;
		mTelephonyManager = null;
		mBluetoothAdapter = null;

		AudioEngineAC.nDebugPrint(new String("Audio Released"));
		return 0;
	}

/**
 * This method is used to configure audio session type, set audio mode, set audio listeners and to validate audio state.
 * @param route	- determinant audio route i.e. earphone or speaker
 * @param sessionType - determines the audio session type normal mode or VOIP
 * @param focusType - determines the audio focus type required for this session
 * @return 0 if success, error code otherwise
 */		 
	@SuppressLint("NewApi")
	static int audioStartOS(int route, int sessionType, int focusType)
	{
		// Locks the class explicitly, which is the same monitor that the synchronized static
		// methods use.
		synchronized ( AudioIF.class ) {

			int requestCount = 0;
			// Transient gain is the default; the focusType check below replaces it.
			int AudioGainType = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
			isVoipSession = 0;

			//Verify that no GSM call is ongoing
			if(interruptionState == InterruptionState.INTERRUPTED)
			{
				// An ongoing or ringing call blocks the start, and the session stays stopped.
				AudioEngineAC.nDebugPrint(new String("audioStopOS: audio is interrupted"));
				return -1;
			}

			//Verify that audio is not already started.
			if (audioStarted)
			{
				// A second start without a stop in between fails, so audioStarted always matches
				// one focus and mode setup.
				AudioEngineAC.nDebugPrint(new String("***Failed: Audio already started !!!"));
				return -1;
			}

			//Bluetooth Handling
			if (isA2dpPlaying && (mBluetoothState == BluetoothState.AVAILABLE))
			{		
				// With A2DP already playing to an available headset, the state becomes
				// AVAILABLE_PLAYING. setAudioRouteOS then does not start SCO; the A2DP receiver
				// retries the Bluetooth route once playback stops.
				if (mAudioManager.isBluetoothA2dpOn())
				{
					mBluetoothState = BluetoothState.AVAILABLE_PLAYING;
					AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - State: AVAILABLE --> AVAILABLE_PLAYING"));
				}
			}

			//Audio Focus request
			if(focusType == 1)
				AudioGainType = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
			else
				AudioGainType = AudioManager.AUDIOFOCUS_GAIN;

			// Focus type 1 asks for transient gain, any other value for full gain. The state is
			// primed to failed so the loop below runs at least once.
			mAudioFocusState = AudioManager.AUDIOFOCUS_REQUEST_FAILED;

			AudioEngineAC.nDebugPrint(new String("Request Audio Focus"));
			// Retries immediately, with no delay, up to 2000 times and stops at the first grant; a
			// grant on the third try leaves requestCount at 3. No focus-change listener is given,
			// so later focus losses are not reported to this class.
			while((mAudioFocusState !=  AudioManager.AUDIOFOCUS_REQUEST_GRANTED) && (requestCount  < 2000))
			{
				mAudioFocusState = mAudioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioGainType);

				requestCount++;  
			}


			// A failed request is only logged and the session still starts. audioStopOS then skips
			// abandoning focus because the state is not GRANTED.
			if (mAudioFocusState == AudioManager.AUDIOFOCUS_REQUEST_FAILED)
			{
				AudioEngineAC.nDebugPrint(new String("AudioManager.AUDIOFOCUS_REQUEST_FAILED"));
			} 
			else if (mAudioFocusState == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			{
				AudioEngineAC.nDebugPrint(new String("AudioManager.AUDIOFOCUS_REQUEST_GRANTED"));
			}
			AudioEngineAC.nDebugPrint(new String("Number of AF Requests = " + requestCount ));

			//Session type 5 is VOIP - sets the audio to communication mode
			if(sessionType == 5) {

				// Session type 5 switches to communication mode, marks the session as VOIP and
				// enables the route logic and touch timer below. Every other type stays in normal
				// mode.
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

				isVoipSession = 1;

				// Refreshed after the mode change so later clamps use the current voice-call
				// maximum.
				maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

				//Touch injector
				mTouchTimer = new Timer();
				// Each VOIP start creates a new Timer. Its task injects a pointer-down event at
				// (-100, -100) through Instrumentation every second. Injection errors are logged
				// and swallowed so the timer thread keeps running, and the task cancels the timer
				// once IsTouchTimerOn is false.
				mSendFakeTouchTask = new TimerTask() {

					@Override
					public void run() {

						if(IsTouchTimerOn)
						{
							try
							{
								Instrumentation instrumentation = new Instrumentation();
								long sysTime = SystemClock.uptimeMillis();
								MotionEvent touchEvent = MotionEvent.obtain(sysTime, sysTime,MotionEvent.ACTION_DOWN, -100.0f, -100.0f, 0);
								instrumentation.sendPointerSync(touchEvent);
							}
							catch(Exception e) {
								Log.d("AC_DEBUG", "ERROR::Touch Exception" );
							}
						}
						else
						{
							mTouchTimer.cancel();
							mTouchTimer.purge();
						}

					}
				};

				// First run after 1000 ms, then every 1000 ms; the flag is set right after, well
				// before the first run reads it.
				mTouchTimer.schedule(mSendFakeTouchTask, 1000L, 1000L);
				IsTouchTimerOn = true;

			}
			else
			{
				// Non-VOIP sessions get normal mode. They never reach setAudioRouteOS here, so
				// requiredAudioRoute keeps its previous value.
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
			}

			//Default audio route
			mAudioRoute = audioRouteState.AUDIO_ROUTE_RECEIVER;

			//Audio Started
			audioStarted = true;

			// Only VOIP sessions pick a route. Any Bluetooth state from AVAILABLE to CONNECTED
			// forces route 2 whatever the caller asked for, and without Bluetooth a request for 2
			// falls back to the receiver.
			if(isVoipSession == 1)
			{
				switch (mBluetoothState)
				{
				case AVAILABLE:
					requiredAudioRoute = 2;
					break;
				case AVAILABLE_PLAYING:
					requiredAudioRoute = 2;
					break;
				case CONNECTING:
					requiredAudioRoute = 2;
					break;
				case CONNECTED:
					requiredAudioRoute = 2;
					break;
				case NOT_AVAILABLE:
					// For example, route 2 with no headset becomes 0, while route 1 stays 1.
					requiredAudioRoute = (route == 2)?0:route;
					break;
				// The first start after a call always uses the receiver and moves the state back
				// to AVAILABLE, so the next start chooses Bluetooth again.
				case AVAILABLE_POSTGSM:
					requiredAudioRoute = 0; 
					mBluetoothState = BluetoothState.AVAILABLE;
					break;
				default:
					requiredAudioRoute = (route == 2)?0:route;
				break;
				}

				// Mode 1 tells setAudioRouteOS not to reset SetFakeMicMode to 0 on the receiver or
				// speaker path.
				setAudioRouteOS(requiredAudioRoute,1);

			}

			return 0;
		}
	}

/**
 * This method is used to create, initialize, set audio buffer size and to start the audio recorder.
 * @return 0 if success, error code otherwise
 */	  
	static synchronized int audioStartRecorderOS()
	{
		if (useAndroidAU)
		{            
			// The platform returns a negative error code when the rate or format is unsupported;
			// that is checked before any recorder is built.
			int minRecordBufferSize =  AudioRecord.getMinBufferSize(REC_AUDIO_SAMPLE_FREQ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

			AudioEngineAC.nDebugPrint(new String("audioStartRecorderOS::AudioRecord buffer Size = " + minRecordBufferSize));

			if (minRecordBufferSize < 0)
			{
				AudioEngineAC.nDebugPrint(new String("audioStartRecorderOS::Failed to get min recorder buffer size"));
				return -1;
			}

			try 
			{    
				// The buffer is the minimum byte size times MIN_BUFF_FACTOR, from the mono
				// microphone at 16-bit PCM.
				recorder = new AudioRecord(AudioSource.MIC,
						REC_AUDIO_SAMPLE_FREQ, 
						AudioFormat.CHANNEL_IN_MONO, 
						AudioFormat.ENCODING_PCM_16BIT, 
						minRecordBufferSize * MIN_BUFF_FACTOR);

				// 1 is AudioRecord.STATE_INITIALIZED. A recorder that failed to initialize is
				// released and cleared so audioHandlerOS skips it.
				if (recorder.getState() != 1)
				{
					AudioEngineAC.nDebugPrint(new String("audioStartRecorderOS::Failed to initialize audio input"));
					recorder.release();
					recorder = null;
					return -1;
				}		

				AudioEngineAC.nDebugPrint(new String("audioStartRecorderOS::Audio Recorder intialized"));				
			}
			catch (IllegalArgumentException e) 
			{
				AudioEngineAC.nDebugPrint(new String("audioStartRecorderOS::Failed to initialize audio record interface"));
				return -1;
			}

			try {
				// Noise suppression is optional: any exception is logged, and recording goes ahead
				// without it.
				if (enableNoiseSuppression && Build.VERSION.SDK_INT >= 16) {
					noiseSuppressor = NoiseSuppressor.create( recorder.getAudioSessionId() );
					AudioEngineAC.nDebugPrint( "NoiseSuppressor created" );
					AudioEngineAC.nDebugPrint("NoiseSuppressor.isAvailable() " + NoiseSuppressor.isAvailable());
				}
			}
			catch (Exception e) {
				AudioEngineAC.nDebugPrint(new String("audioStartRecorderOS::Failed to create noise suppressor - continuing without..."));    	
			}

			// An IllegalStateException from startRecording returns -1; the constructed recorder
			// stays in the field.
			try
			{
				AudioEngineAC.nDebugPrint(new String("audioStartRecorderOS::Start Recorder"));
				recorder.startRecording();
			}
			catch (IllegalStateException e)
			{
				AudioEngineAC.nDebugPrint(new String("audioStartRecorderOS::Failed to start audio interface"));
				return -1;
			}	

			return 0;
		}
		else
		{
			AudioEngineAC.nDebugPrint(new String("audioStartRecorderOS::Failed - useAndroidAU is not set"));
			return -1;
		}
	}

/**
 * This method is used to create, initialize, set audio buffer size and to start the audio player.
 * @param streamType define which audio stream to choose for the audio session i.e. VOIP or tone-notification
 * @return 0 if success, error code otherwise
 */	  
	static synchronized int audioStartPlayerOS(int streamType)
	{
		// With useAndroidAU cleared, no player is created and the call fails.
		if(useAndroidAU)
		{			
			try
			{
				//Audio play buffer initialization
				int minPlayBufferSize =  AudioTrack.getMinBufferSize(TRACK_AUDIO_SAMPLE_FREQ,
						AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT);

				if (minPlayBufferSize < 0)
				{
					AudioEngineAC.nDebugPrint(new String("audioStartPlayerOS::Failed to get min tracker buffer size"));
					return -1;
				}

				// The stream type comes from the caller and the buffer is four times the minimum.
				// sessionId is 0 only for the first player; later players reuse the stored
				// session.
				player = new AudioTrack(streamType, 
						TRACK_AUDIO_SAMPLE_FREQ, 
						AudioFormat.CHANNEL_OUT_MONO, 
						AudioFormat.ENCODING_PCM_16BIT, 
						minPlayBufferSize  * MIN_BUFF_FACTOR,
						AudioTrack.MODE_STREAM, sessionId);
				// Stores the session id so later players attach to the same session.
				sessionId = player.getAudioSessionId();
				// Sets the playback rate to the same rate the track was built with.
				player.setPlaybackRate(TRACK_AUDIO_SAMPLE_FREQ);

				// 1 is AudioTrack.STATE_INITIALIZED; on failure the track is released and the
				// field cleared so audioHandlerOS counts the player as unserviced.
				if(player.getState() != 1)
				{
					AudioEngineAC.nDebugPrint(new String("audioStartPlayerOS::Failed to initialize audio output"));
					player.release();
					player = null;
					return -1;
				}
				else
				{
					AudioEngineAC.nDebugPrint(new String("audioStartPlayerOS::Audio Player intialized"));
				}
			}
			catch (IllegalArgumentException e) 
			{
				AudioEngineAC.nDebugPrint(new String("audioStartPlayerOS::Failed to initialize audio track interface"));
				return -1;
			}

			try
			{
				AudioEngineAC.nDebugPrint(new String("audioStartPlayerOS::Start Player"));

				// Flushing before play discards anything queued in the track before the first
				// block is written.
				player.flush();
				player.play();
			}
			catch (IllegalStateException e)
			{
				AudioEngineAC.nDebugPrint(new String("audioStartPlayerOS::Failed to start audio interface"));
				return -1;
			}	

			return 0;
		}
		else
		{
			AudioEngineAC.nDebugPrint(new String("audioStartPlayerOS::Failed - useAndroidAU is not set"));
			return -1;
		}
	}
/**
 * This method is used to stop recording.
 * @return 0 if success, error code otherwise
 */					
	static synchronized int audioStopRecorderOS()
	{
		// Needs audioStarted, so recorders must be stopped before audioStopOS; after it this
		// returns -1, and the recorder is released only by a later init or terminate.
		if (audioStarted && useAndroidAU)
		{
			// The suppressor is released first, while its recorder session is still live.
			if (noiseSuppressor != null)
			{
				AudioEngineAC.nDebugPrint(new String("audioStopRecordingOS::Stopping noise suppressor"));
				noiseSuppressor.release();
			}

			// If stop throws, the method returns -1 without releasing the recorder.
			try
			{
				AudioEngineAC.nDebugPrint(new String("audioStopRecordingOS::Stopping Recorder"));

				if (recorder != null)
					recorder.stop();
			}
			catch (IllegalStateException e)
			{
				AudioEngineAC.nDebugPrint(new String("audioStopRecordingOS::Failed to stop recorder"));
				return -1;
			}	

			if (recorder != null)
			{
				recorder.release();
			}
			// Clearing the field makes audioHandlerOS count the recorder direction as skipped from
			// now on.
			recorder = null;
			AudioEngineAC.nDebugPrint(new String("audioStopPlayerOS::Recorder stopped and released"));

			return 0;
		}
		else
		{
			AudioEngineAC.nDebugPrint(new String("audioStopRecordingOS::Failed to stop Recorder - audio didnt start or useAndroidAU is not set"));
			return -1;
		}
	}

	/**
	 * This method is used to stop and release the audio player.
	 * @return 0 if success, error code otherwise
	 */			   
	static synchronized int audioStopPlayerOS()
	{
		// Same precondition as audioStopRecorderOS: the player must be stopped while the session
		// is still started.
		if (audioStarted && useAndroidAU)
		{
			try
			{
				AudioEngineAC.nDebugPrint(new String("audioStopPlayerOS::Stoping Player"));

				// pause followed by flush drops any samples still queued instead of letting them
				// play out.
				if (player != null)
				{
					player.pause();
					player.flush();
				}
			}
			catch (IllegalStateException e)
			{
				AudioEngineAC.nDebugPrint(new String("audioStopPlayerOS::Failed to stop Player"));
				return -1;
			}	

			if (player != null)
			{
				player.release();
			}
			// Clearing the field makes audioHandlerOS skip the player direction.
			player = null;
			AudioEngineAC.nDebugPrint(new String("audioStopPlayerOS::Player stopped and released"));
			return 0;
		}
		else
		{
			AudioEngineAC.nDebugPrint(new String("audioStopPlayerOS::Failed to stop Player - audio didnt start or useAndroidAU is not set"));
			return -1;
		}
	}

/**
 * This method is used to stop the audio session and to release the audio focus.
 * @return 0 if success, error code otherwise
 */							   
	static synchronized int audioStopOS()
	{
		if(audioStarted)
		{
			// Route 0 with mode 1 returns the route to the receiver and stops SCO if it was
			// started; for non-VOIP sessions setAudioRouteOS returns -1 and changes nothing.
			setAudioRouteOS(0,1);

			// Focus is abandoned only if it was actually granted at start.
			if(mAudioFocusState == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			{						
				AudioEngineAC.nDebugPrint(new String("Abandon Audio Focus"));
				mAudioManager.abandonAudioFocus(null);
			}
		}

		// The task also cancels the timer itself once it sees the flag false, but cancelling here
		// stops it right away.
		if(IsTouchTimerOn)
		{
			mTouchTimer.cancel();
			mTouchTimer.purge();
			IsTouchTimerOn = false;
		}

		// The mode is reset and audioStarted cleared even when no session was running, so this
		// needs mAudioManager from audioInitOS.
		mAudioManager.setMode(AudioManager.MODE_NORMAL);
		audioStarted = false;

		AudioEngineAC.nDebugPrint(new String("Audio Stopped"));

		return 0;
	}
			   
/**
 * This method is used to get Maximum volume.
 * @return Return Maximum volume
 */			   
	static int getMaxVolume()
	{
		// Returns the cached value, not a fresh query; it reflects the last init or VOIP start.
		return maxVolume;
	}
			   
/**
 * This method is used to get current volume.
 * @return Return Current volume
 */				   
	static int getVolume()
	{
		// Queries the live voice-call volume each time; needs mAudioManager from audioInitOS.
		return mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
	}
			   
/**
 * This method is used to set new volume.
 * @param newVolume New volume value
 * @return Return 0
 */					   
	static int setVolume(int newVolume)
	{
		// Only the upper bound is clamped: with a maximum of 5, a request for 7 sets 5, while a
		// negative value is passed through unchanged.
		if (newVolume > maxVolume)
			newVolume = maxVolume;

		AudioEngineAC.nDebugPrint(new String("New Volume: " + Integer.toString(newVolume)));

		// FLAG_VIBRATE is passed as the only flag, so no volume UI flag is requested.
		mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, newVolume, AudioManager.FLAG_VIBRATE);
		return 0;		    	
	}
			   
/**
 * This method does not change the volume.
 * @param volume New volume value
 * @return 0
 */						   
	static int audioSetVolumeOS(int volume)
	{
		// Takes the class lock and returns 0 without touching the volume.
		synchronized ( AudioIF.class ) {	
			return 0;
		}
	}
			
/**
 * This method is for local volume call.
 * @return Return current volume
 */		
	static synchronized int audioGetVolumeOS()
	{
		// IllegalStateException maps to -1; other failures propagate to the caller.
		try
		{
			return mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		}
		catch(IllegalStateException e)
		{
			AudioEngineAC.nDebugPrint(new String("\nGetVolume - error\n"));
			return -1;
		}
	}
			
/**
 * This method is for local maximum volume call.
 * @return Return current Max volume
 */				
	static synchronized int audioGetMaxVolumeOS()
	{
		// Same error mapping as audioGetVolumeOS, but the maximum is queried live instead of read
		// from the cache.
		try
		{
			return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		}
		catch(IllegalStateException e)
		{
			AudioEngineAC.nDebugPrint(new String("\nGetVolume - error\n"));
			return -1;
		}
	}
			
	/**
	 * This method does not change the bluetooth route.
	 * @return 0
	 */
	static int audioSetBluetoothOS(int onOff)
	{
		// No-op: Bluetooth routing goes through setAudioRouteOS with route 2.
		synchronized ( AudioIF.class ) {	
			return 0;
		}
	}

	/**
	 * This method does not change the loudspeaker state.
	 * @return 0
	 */	   
	static int audioSetLoudspeakerOS(int en)
	{
		// No-op: the speaker is switched through setAudioRouteOS with route 1.
		synchronized ( AudioIF.class ) {
			return 0;    
		}
	}

	static synchronized int audioIsLoudspeakerOS()
	{
		// Reports the platform speakerphone flag as 1 or 0, whatever route this class believes it
		// set.
		if(mAudioManager.isSpeakerphoneOn())
			return 1;
		else
			return 0;         
	}	

	/**
	 * This function sets the required audio route.
	 * @param route required route: 0 = receiver, 1 = speaker, 2 = bluetooth
	 * @param mode 0 resets the fake mic mode before changing the speaker state
	 * @return 0 if success, -1 otherwise
	 */
	public static synchronized int setAudioRouteOS(int route, int mode)
	{
		// The requested route is stored before the VOIP check, so even a refused call updates the
		// route that the SCO-disconnect and A2DP handlers apply later.
		requiredAudioRoute = route;
		AudioEngineAC.nDebugPrint(new String("\nsetAudioRouteOS: requiredAudioRoute = " + requiredAudioRoute));
		boolean AudioSPK = false;

		// Outside a VOIP session the route is never changed and -1 is returned.
		if (isVoipSession != 1)
		{
			return -1;
		}

		switch(requiredAudioRoute)
		{
		case 2:  //Bluetooth
			AudioEngineAC.nDebugPrint(new String("BluetoothState=" + mBluetoothState));

			// For Bluetooth, states already on or heading to SCO only log. AVAILABLE starts SCO
			// once, guarded by isBluetoothStarted, and moves to CONNECTING. NOT_AVAILABLE fails
			// with -1. mAudioRoute becomes Bluetooth only when the SCO-connected broadcast
			// arrives.
			switch(mBluetoothState)
			{
			case CONNECTING:
			case CONNECTED:
			case AVAILABLE_PLAYING:
			case AVAILABLE_POSTGSM:
				AudioEngineAC.nDebugPrint(new String("setAudioRouteOS - AUDIO_ROUTE_BT"));
				break;
			case AVAILABLE:
				//Set Bluetooth On
				if (!isBluetoothStarted)
				{
					isBluetoothStarted = true;
					AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - Start Bluetooth SCO"));
					if (isA2dpPlaying)
					{
						AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - SCO started while A2dp is Playing!"));
					}
					// SetFakeMicMode is set to 1 before SCO starts, whatever the previous mode
					// was.
					SetFakeMicMode(1);//ensure that fake mic is always on when moving to  BT
					mAudioManager.startBluetoothSco();
					AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - State: AVAILABLE --> CONNECTING"));
					mBluetoothState = BluetoothState.CONNECTING;
				}
				AudioEngineAC.nDebugPrint(new String("setAudioRouteOS - AUDIO_ROUTE_BT"));
				break;
			default:
				AudioEngineAC.nDebugPrint(new String("Failed: setAudioRouteOS - AUDIO_ROUTE_BT"));
				return -1;
			}
			break;
		case 1:  //Speaker
		case 0:  //Earpiece
			// Route 1 turns the speaker on and route 0 turns it off.
			AudioSPK = (requiredAudioRoute == 1);

			// Leaving Bluetooth: the flag is cleared and SCO stopped if it is on. No speaker
			// change or route notification happens here; the SCO-disconnected handler applies
			// requiredAudioRoute once isBluetoothStarted is false.
			if (isBluetoothStarted)
			{
				isBluetoothStarted = false;

				if (mAudioManager.isBluetoothScoOn())
				{
					AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - Stop Bluetooth SCO"));
					SetFakeMicMode(1);
					mAudioManager.stopBluetoothSco();
				}
			}
			else
			{
				// Inside this class mode 0 is passed only with route 2, which never reaches this
				// branch.
				if (mode == 0)
				{
					SetFakeMicMode(0);
				}

				//Set Speaker On/Off
				mAudioManager.setSpeakerphoneOn(AudioSPK);

				AudioEngineAC.nDebugPrint(new String("setAudioRouteOS: " + requiredAudioRoute));
				// The route field and the native notification are updated together, with 1 for
				// speaker and 0 for receiver.
				if (AudioSPK) 									
				{
					mAudioRoute = audioRouteState.AUDIO_ROUTE_SPEAKER;

					AudioRouteChangeOS(1);
				}
				else
				{
					mAudioRoute = audioRouteState.AUDIO_ROUTE_RECEIVER;

					AudioRouteChangeOS(0);
				}
			}
			break;

		// An unknown route only logs and still returns 0, with requiredAudioRoute already
		// overwritten.
		default:  //Unknown
			AudioEngineAC.nDebugPrint(new String("setAudioRouteOS - AUDIO_ROUTE_UNDEFINED"));
			break;
		}
		return 0;
	}


	/**
	 * This function get the actual audio interface
	 * @returns 0/1/2/3 is Reciver/LoudSpeaker/BlueTooth/UnKnown
	 */
	static synchronized int getAudioRouteOS()
	{
		// Reads only the stored route field, not the platform's current routing.
		if (mAudioRoute == audioRouteState.AUDIO_ROUTE_BT)
		{
			AudioEngineAC.nDebugPrint(new String("getAudioRouteOS - AUDIO_ROUTE_BT"));
			return 2;
		}
		else if (mAudioRoute == audioRouteState.AUDIO_ROUTE_SPEAKER)
		{
			AudioEngineAC.nDebugPrint(new String("getAudioRouteOS - AUDIO_ROUTE_SPEAKER"));
			return 1;
		}
		else if (mAudioRoute == audioRouteState.AUDIO_ROUTE_RECEIVER)
		{
			AudioEngineAC.nDebugPrint(new String("getAudioRouteOS - AUDIO_ROUTE_RECEIVER"));
			return 0;
		}
		else
		{
			AudioEngineAC.nDebugPrint(new String("getAudioRouteOS - AUDIO_ROUTE_UNDEFINED"));
			return 3;
		}	
	}

	/**
	 * Unsynchronized read of the volatile start flag.
	 */
	static boolean isAudioActive(){
		return audioStarted;
	}
					

/**
 * These methods are native methods which will perform the actual mode change.
 */		
	public static native void AudioRouteChangeOS(int route);
	/**
	 * SetFakeMicMode is called here with 0, 1 or 2, and AudioRouteChangeOS with the same 0/1/2
	 * route codes that getAudioRouteOS returns.
	 */
	public static native int SetFakeMicMode(int mode);
	/**
	 * Called with 1 when a headset becomes available or its name changes, and with 0 when
	 * Bluetooth is unavailable or lost.
	 */
	public static native void BluetoothListenerOS(int val);
	/**
	 * Called with 0 when a call interrupts audio and with 1 when audio may resume.
	 */
	public static native void InterruptionListenerOS(int val);
	/**
	 * Called with 1 on foreground and 0 on background by the listener installed in audioInitOS.
	 */
	public static native void uiModeDetectOS(int val);
	

	/**
	 * This method checks the bluetooth profile states.
	 * @return true if a bluetooth headset is connected
	 */
	static boolean isBluetoothAvailable(){

		// Only the headset profile decides the result; the A2DP and health profile states are
		// queried just for the log.
		int headset = 0;
		boolean headsetConnected = false;

		// A null adapter, from Bluetooth being disabled by audioInitOS or unobtainable, means no
		// headset.
		if (mBluetoothAdapter==null)
		{
			return false;
		}

		headset = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);

		if(headset == BluetoothProfile.STATE_CONNECTED){
			AudioEngineAC.nDebugPrint(new String("BluetoothA2dpState: BluetoothProfile.STATE_CONNECTED "));
		} else if (headset == BluetoothProfile.STATE_CONNECTING){
			AudioEngineAC.nDebugPrint(new String("BluetoothA2dpState: BluetoothProfile.STATE_CONNECTING "));
		} else {
			AudioEngineAC.nDebugPrint(new String("BluetoothA2dpState: BluetoothProfile.STATE_DISCONNECTED "));
		}

		// Only STATE_CONNECTED counts; a headset still connecting returns false.
		headset = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);

		if(headset == BluetoothProfile.STATE_CONNECTED){
			AudioEngineAC.nDebugPrint(new String("BluetoothHeadsetState: BluetoothProfile.STATE_CONNECTED "));
			headsetConnected = true;
		} else if (headset == BluetoothProfile.STATE_CONNECTING){
			AudioEngineAC.nDebugPrint(new String("BluetoothHeadsetState: BluetoothProfile.STATE_CONNECTING "));
		} else {
			AudioEngineAC.nDebugPrint(new String("BluetoothHeadsetState: BluetoothProfile.STATE_DISCONNECTED "));
		}
		headset = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);

		if(headset == BluetoothProfile.STATE_CONNECTED){
			AudioEngineAC.nDebugPrint(new String("audioInitOS: BluetoothHealthState: BluetoothProfile.STATE_CONNECTED "));
		} else if (headset == BluetoothProfile.STATE_CONNECTING){
			AudioEngineAC.nDebugPrint(new String("audioInitOS: BluetoothHealthState: BluetoothProfile.STATE_CONNECTING "));
		} else {
			AudioEngineAC.nDebugPrint(new String("audioInitOS: BluetoothHealthState: BluetoothProfile.STATE_DISCONNECTED "));
		}

		return headsetConnected;
	}

	/**
	 * This method marks bluetooth as available.
	 * @param dev bluetooth device whose name is stored
	 */	   
	static void setBluetoothAvailable(BluetoothDevice dev){

		// In debug mode the collected intent sequence is printed and cleared before the dump, so
		// each list covers one availability episode.
		if (Debug) {
			printIntentsList();
			intentsList.clear();
			printDump();
		}

		// Stores the device name for updateBluetoothNameOS, then marks Bluetooth available and
		// tells the native side.
		BluetoothName = dev.getName();
		AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - State: NOT_AVAILABLE --> AVAILABLE "));

		mBluetoothState = BluetoothState.AVAILABLE;
		BluetoothListenerOS(1);
	}
					
	/**
	 * Abandons focus only if it was granted, without touching the mode, route or start flag as
	 * audioStopOS does.
	 */
	static void abandonAudioFocus(){
		if(version >= 8)
		{
			if(mAudioFocusState == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			{						
				AudioEngineAC.nDebugPrint(new String("Abandon Audio Focus"));
				mAudioManager.abandonAudioFocus(null);
			}
		}	
	}

	/**
	 * Debug-only dump of audio and Bluetooth state. It reads the sticky SCO intent captured during
	 * receiver registration, and the device lines appear only once a receiver has stored a device.
	 */
	@SuppressLint("NewApi")
	private static void printDump(){

		BluetoothClass Class = null;

		// Without an adapter the profile queries below cannot run, so nothing is printed.
		if(mBluetoothAdapter == null)
		{
			return;
		}

		AudioEngineAC.nDebugPrint(new String("\n\n************** Audio Dump ****************"));
		//Audio Route state
		AudioEngineAC.nDebugPrint(new String("Audio Route state:\n"));
		AudioEngineAC.nDebugPrint(new String("AudioManager.isBluetoothScoOn = "+mAudioManager.isBluetoothScoOn()));	    		

		AudioEngineAC.nDebugPrint(new String("AudioManager.isSpkearphoneOn = "+mAudioManager.isSpeakerphoneOn()));

		AudioEngineAC.nDebugPrint(new String("AudioManager Extra SCO current state: "
				+mAudioManagerEventCurrentValue.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,-1)));
		AudioEngineAC.nDebugPrint(new String("AudioManager Extra SCO previous state: "
				+mAudioManagerEventCurrentValue.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE,-1)));

		//Audio Config
		AudioEngineAC.nDebugPrint(new String("\nAudio Configurations:\n"));
		AudioEngineAC.nDebugPrint(new String("AudioManager.isMicrophoneMute: "+mAudioManager.isMicrophoneMute()));
		AudioEngineAC.nDebugPrint(new String("AudioManager.getMode: "+mAudioManager.getMode()));
		AudioEngineAC.nDebugPrint(new String("AudioManager.getStreamVolume(STREAM_VOICE_CALL): "+mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)));

		//Device
		if (device != null)
		{
			Class = device.getBluetoothClass();
			AudioEngineAC.nDebugPrint(new String("\nBluetooth Device: \n"));
			AudioEngineAC.nDebugPrint(new String("Device Name: "+ BluetoothName));
			AudioEngineAC.nDebugPrint(new String("Device Address: "+device.getAddress()));
			AudioEngineAC.nDebugPrint(new String("Device Bond state: "+device.getBondState()));
			AudioEngineAC.nDebugPrint(new String("BluetoothClass.getDeviceClass: "+Class.getDeviceClass()));
		}

		//A2dp profile
		AudioEngineAC.nDebugPrint(new String("\nBluetooth A2dp state:\n"));
		AudioEngineAC.nDebugPrint(new String("AudioManager.isBluetoothA2dpOn : "+mAudioManager.isBluetoothA2dpOn()));

		AudioEngineAC.nDebugPrint(new String("A2dp connection state : " + mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP)));

		if (mBluetoothA2dp != null)
		{
			if (device != null)
			{
				AudioEngineAC.nDebugPrint(new String("BluetoothA2dp.getConnectionState: " 
						+mBluetoothA2dp.getConnectionState(device)));
				AudioEngineAC.nDebugPrint(new String("BluetoothA2dp.isA2dpPlaying: " 
						+mBluetoothA2dp.isA2dpPlaying(device)));
			}
		}

		//Headset profile
		AudioEngineAC.nDebugPrint(new String("\nBluetooth Headset state:\n"));
		AudioEngineAC.nDebugPrint(new String("Headset Connection state : " + mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)));
		if (mBluetoothHeadset != null)
		{
			if (device != null)
			{
				AudioEngineAC.nDebugPrint(new String("BluetoothHeadset.getConnectionState: " 
						+mBluetoothHeadset.getConnectionState(device)));
				AudioEngineAC.nDebugPrint(new String("BluetoothHeadset.isAudioConnected: " 
						+mBluetoothHeadset.isAudioConnected(device)));	
			}
		}							

		//Other
		AudioEngineAC.nDebugPrint(new String("\nOther:\n"));
		AudioEngineAC.nDebugPrint(new String("Health Connection state : " + mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH)));

		AudioEngineAC.nDebugPrint(new String("\n**************************************************\n"));
	}



	/**
	 * Prints the debug intent names in arrival order; only called when Debug is set, which is also
	 * when the list exists.
	 */
	private static void printIntentsList(){
		int n = intentsList.size();	    	
		AudioEngineAC.nDebugPrint(new String("\n*************** Intents Sequence ****************\n"));
		for (int i=0; i<n; i++) {
			AudioEngineAC.nDebugPrint((String)intentsList.get(i));
		}
		AudioEngineAC.nDebugPrint(new String("**********************************************\n"));
	}

	/**
	 * Registers every broadcast receiver and reports the initial call state. It must follow
	 * audioInitOS, because it reads supportBT and mTelephonyManager, which that method sets.
	 */
	public static synchronized int initAudioSessionAndInterruptionOS()
	{
		AudioEngineAC.nDebugPrint(new String("initAudioSessionAndInterruptionOS:: START"));

		// utilities
		if(AudioEngineAC._context == null) {
			AudioEngineAC.nDebugPrint(new String("ERROR - initAudioSessionAndInterruptionOS:: Context Not Available"));
			return -1;
		}

		IntentFilter intentFilter = null;

		//Intent Telephony Event Interceptor
		intentFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		// The telephony receiver is registered whatever the Bluetooth settings are.
		AudioEngineAC._context.registerReceiver(mTelephonyEventInterceptor, intentFilter);

		// Each action gets its own registerReceiver call on the same receiver instance; this adds
		// filters, and the single unregisterReceiver per receiver in
		// deInitAudioSessionAndInterruptionOS removes them all.
		if(version >= 16 && supportBT)
		{
			//Intent BluetoothDevice Event Interceptor
			//Intent action - Bluetooth device connected to Android device.
			intentFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
			AudioEngineAC._context.registerReceiver(mBluetoothDeviceEventInterceptor, intentFilter);
			//Intent action - Bluetooth device disconnected from Android device.
			intentFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			AudioEngineAC._context.registerReceiver(mBluetoothDeviceEventInterceptor, intentFilter);
			//Intent action - Bluetooth device disconnection requested to Android device.
			intentFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
			AudioEngineAC._context.registerReceiver(mBluetoothDeviceEventInterceptor, intentFilter);
			//Intent action - Indicates the bond state of a remote device
			intentFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			AudioEngineAC._context.registerReceiver(mBluetoothDeviceEventInterceptor, intentFilter);
			//Intent action - Indicates the Bluetooth class of a remote device
			intentFilter = new IntentFilter(BluetoothDevice.ACTION_CLASS_CHANGED);
			AudioEngineAC._context.registerReceiver(mBluetoothDeviceEventInterceptor, intentFilter);
			//Intent action - A Bluetooth device was found during discovery
			intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			AudioEngineAC._context.registerReceiver(mBluetoothDeviceEventInterceptor, intentFilter);
			//Intent action - Indicates the friendly name of a remote device
			intentFilter = new IntentFilter (BluetoothDevice.ACTION_NAME_CHANGED);
			AudioEngineAC._context.registerReceiver(mBluetoothDeviceEventInterceptor, intentFilter);
			//Intent action - Indicates the UUIDs of a remote device
			intentFilter = new IntentFilter (BluetoothDevice.ACTION_UUID);
			AudioEngineAC._context.registerReceiver(mBluetoothDeviceEventInterceptor, intentFilter);

			//Intent BluetoothAdapter Event Interceptor
			//Intent action - Indicates that the connection state of a local Bluetooth adapter to a remote device has changed
			intentFilter = new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
			// registerReceiver returns the last sticky broadcast for the filter, or null; here it
			// is used only to log the current adapter connection state.
			Intent connectionStateEventCurrentValue = AudioEngineAC._context.registerReceiver(mBluetoothAdapterEventInterceptor, intentFilter);

			int connectionStateExtraCurrentValue = 0;

			// No sticky intent leaves the state at 0, which is logged as disconnected.
			if(connectionStateEventCurrentValue == null){
				connectionStateExtraCurrentValue = 0;
			}
			else{
				connectionStateExtraCurrentValue = connectionStateEventCurrentValue.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE,0);
			}

			if(connectionStateExtraCurrentValue == BluetoothAdapter.STATE_CONNECTED){
				AudioEngineAC.nDebugPrint(new String("initAudioSessionAndInterruptionOS:: current state = BluetoothAdapter.STATE_CONNECTED"));
			}
			else if (connectionStateExtraCurrentValue == BluetoothAdapter.STATE_CONNECTING) {
				AudioEngineAC.nDebugPrint(new String("initAudioSessionAndInterruptionOS:: current state = BluetoothAdapter.STATE_CONNECTING" ));
			}
			else if (connectionStateExtraCurrentValue == BluetoothAdapter.STATE_DISCONNECTED) {
				AudioEngineAC.nDebugPrint(new String("initAudioSessionAndInterruptionOS:: current state = BluetoothAdapter.STATE_DISCONNECTED" ));
			}
			else if (connectionStateExtraCurrentValue == BluetoothAdapter.STATE_DISCONNECTING) {
				AudioEngineAC.nDebugPrint(new String("initAudioSessionAndInterruptionOS:: current state = BluetoothAdapter.STATE_DISCONNECTING" ));
			}
			else {
				AudioEngineAC.nDebugPrint(new String("initAudioSessionAndInterruptionOS:: BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED current state unknown"));
			}

			//Intent action - Indicates that the Bluetooth adapter has finished the device discovery process
			intentFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			AudioEngineAC._context.registerReceiver(mBluetoothAdapterEventInterceptor, intentFilter);
			//Intent action - Indicates that the Bluetooth adapter has started the remote device discovery process.
			intentFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			AudioEngineAC._context.registerReceiver(mBluetoothAdapterEventInterceptor, intentFilter);
			//Intent action - Indicates the friendly name of the local Bluetooth adapter has changed
			intentFilter = new IntentFilter(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);
			AudioEngineAC._context.registerReceiver(mBluetoothAdapterEventInterceptor, intentFilter);
			//Intent action - Activity Action: Show a system activity that allows the user to turn on discoverable mode
			intentFilter = new IntentFilter(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			AudioEngineAC._context.registerReceiver(mBluetoothAdapterEventInterceptor, intentFilter);
			//Intent action - Activity Action: Show a system activity that allows the user to turn on Bluetooth.
			intentFilter = new IntentFilter(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			AudioEngineAC._context.registerReceiver(mBluetoothAdapterEventInterceptor, intentFilter);
			//Intent action - Indicates the Bluetooth scan mode of the local Bluetooth adapter has changed
			intentFilter = new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
			AudioEngineAC._context.registerReceiver(mBluetoothAdapterEventInterceptor, intentFilter);
			//Intent action - Indicates the state of the local Bluetooth adapter has been changed
			intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			AudioEngineAC._context.registerReceiver(mBluetoothAdapterEventInterceptor, intentFilter); 

			//Intent BluetoothHeadset Event Interceptor
			//Intent action - Indicates that an audio connection state of a bluetooth headset has changed
			intentFilter = new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
			AudioEngineAC._context.registerReceiver(mBluetoothHeadsetEventInterceptor, intentFilter);
			//Intent action - Indicates that a connection state of a bluetooth headset has changed
			intentFilter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
			AudioEngineAC._context.registerReceiver(mBluetoothHeadsetEventInterceptor, intentFilter);
			//Intent action - Intent used to broadcast a vendor-specific headset event
			intentFilter = new IntentFilter(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
			AudioEngineAC._context.registerReceiver(mBluetoothHeadsetEventInterceptor, intentFilter);

			//Intent BluetoothA2dp Event Interceptor
			//Intent action - Indicates that a audio tranmission state of a bluetooth A2DP has changed
			intentFilter = new IntentFilter(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
			AudioEngineAC._context.registerReceiver(mBluetoothA2dpEventInterceptor, intentFilter);
			//Intent action - Indicates that a connection state of a bluetooth A2DP has changed
			intentFilter = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
			AudioEngineAC._context.registerReceiver(mBluetoothA2dpEventInterceptor, intentFilter);

			//Intent AudioManager Event Interceptor
			//Intent action - Indicates a change in the audio transmission to or from a Bluetooth device.
			intentFilter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
			//Returns the current sticky value of the event (null if none)
			mAudioManagerEventCurrentValue = AudioEngineAC._context.registerReceiver(mAudioManagerEventInterceptor, intentFilter);
			//Intent action - Intent indicates that the audio is going to route 
			//from a Bluetooth of headset to the local device
			intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			AudioEngineAC._context.registerReceiver(mAudioManagerEventInterceptor, intentFilter); 
			//Intent action - Broadcast Action: A headset has been plugged in or unplugged.
			intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
			AudioEngineAC._context.registerReceiver(mAudioManagerEventInterceptor, intentFilter);

			// The sticky SCO intent is kept in mAudioManagerEventCurrentValue for printDump; here
			// its state, default 0, is only logged.
			int audioManagerExtraCurrentValue = 0;

			if(mAudioManagerEventCurrentValue == null){
				audioManagerExtraCurrentValue = 0;
			}
			else{
				audioManagerExtraCurrentValue = mAudioManagerEventCurrentValue.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, 0);
			}

			if (audioManagerExtraCurrentValue == AudioManager.SCO_AUDIO_STATE_CONNECTED){
				AudioEngineAC.nDebugPrint(new String("initAudioSessionAndInterruptionOS:: current state = AudioManager.SCO_AUDIO_STATE_CONNECTED" ));
			}
			else if (audioManagerExtraCurrentValue == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
				AudioEngineAC.nDebugPrint(new String("initAudioSessionAndInterruptionOS:: current state = AudioManager.SCO_AUDIO_STATE_CONNECTING" ));
			}
			else if (audioManagerExtraCurrentValue == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
				AudioEngineAC.nDebugPrint(new String("initAudioSessionAndInterruptionOS:: current state = AudioManager.SCO_AUDIO_STATE_DISCONNECTED" ));
			}
			else {
				AudioEngineAC.nDebugPrint(new String("initAudioSessionAndInterruptionOS:: AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED current state unknown" ));
			}

		}

		//Check call state
		if((mTelephonyManager.getCallState()== TelephonyManager.CALL_STATE_RINGING) || 
				(mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK)){	
			// The native side gets the call state at once: 0 for ringing or off-hook, 1 for idle.
			interruptionState = InterruptionState.INTERRUPTED;
			InterruptionListenerOS(0);
		}
		else if(mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE){
			interruptionState = InterruptionState.NOT_INTERRUPTED;
			InterruptionListenerOS(1);
		}	 


		AudioEngineAC.nDebugPrint(new String("initAudioSessionAndInterruptionOS:: END"));

		return 0;
	}
	    
	/**
	 * Unregisters the telephony receiver and the Bluetooth receivers, under the same SDK and
	 * supportBT conditions used to register them.
	 */
	public static synchronized int deInitAudioSessionAndInterruptionOS(){

		AudioEngineAC.nDebugPrint(new String("deinitAudioSessionAndInterruptionOS:: start"));

		if(mTelephonyEventInterceptor != null)
			AudioEngineAC._context.unregisterReceiver(mTelephonyEventInterceptor);

		if(mBluetoothDeviceEventInterceptor != null && version >= 16 && supportBT)
			AudioEngineAC._context.unregisterReceiver(mBluetoothDeviceEventInterceptor);

		if(mBluetoothAdapterEventInterceptor != null && version >= 16 && supportBT)
			AudioEngineAC._context.unregisterReceiver(mBluetoothAdapterEventInterceptor);

		if(mBluetoothHeadsetEventInterceptor != null && version >= 16 && supportBT)
			AudioEngineAC._context.unregisterReceiver(mBluetoothHeadsetEventInterceptor);

		if(mAudioManagerEventInterceptor != null && version >= 16 && supportBT)
			AudioEngineAC._context.unregisterReceiver(mAudioManagerEventInterceptor);

		if(mBluetoothA2dpEventInterceptor != null && version >= 16 && supportBT)
			AudioEngineAC._context.unregisterReceiver(mBluetoothA2dpEventInterceptor);

		return 0;
	}

	// Intercepting interruptions
	private static BroadcastReceiver mTelephonyEventInterceptor = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Phone-state broadcasts without a state string are ignored.
			String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			if (stateStr == null)
			{
				return;
			}

			AudioEngineAC.nDebugPrint(new String("\nTelephonyEventInterceptor: state = " + stateStr));

			//Pre-alerting state - call is ringing or active call
			if(TelephonyManager.EXTRA_STATE_RINGING.equals(stateStr)
					|| TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateStr))
			{

				// The first ringing or off-hook event notifies the native side and records whether
				// a session was running. Later events in the same call, such as ringing then
				// off-hook, find INTERRUPTED and do not notify again.
				if((interruptionState == InterruptionState.NOT_INTERRUPTED) && (audioStarted == true))
				{
					AudioEngineAC.nDebugPrint(new String("wasInterruptedDuringCall = " + wasInterruptedDuringCall));
					wasInterruptedDuringCall = true;
					InterruptionListenerOS(0);
				}
				else if((interruptionState == InterruptionState.NOT_INTERRUPTED) && (audioStarted == false))
				{
					AudioEngineAC.nDebugPrint(new String("wasInterruptedDuringCall = " + wasInterruptedDuringCall));
					wasInterruptedDuringCall = false;
					InterruptionListenerOS(0);
				}

				interruptionState = InterruptionState.INTERRUPTED;

			}
			else if(TelephonyManager.EXTRA_STATE_IDLE.equals(stateStr))	
			{
				// At the end of a call, with headset audio connected, the resume waits for the
				// headset audio-disconnected event; otherwise the native side is told 1 here.
				interruptionState = InterruptionState.NOT_INTERRUPTED;

				//With a connected headset the audio disconnection event resumes the session
				if (!isBTHSConnected)
				{
					if (wasInterruptedDuringCall == true)
					{
						// After a call that interrupted a session, an available headset moves to
						// AVAILABLE_POSTGSM so the next start uses the receiver; without a
						// headset, wasInterruptedDuringCall stays set.
						if (mBluetoothState!= BluetoothState.NOT_AVAILABLE)
						{
							wasInterruptedDuringCall = false;
							AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - State: AVAILABLE --> AVAILABLE_POSTGSM"));
							mBluetoothState = BluetoothState.AVAILABLE_POSTGSM;
						}
					}
					InterruptionListenerOS(1);
				}
			}

		}
	};

	//handling Bluetooth state according to Bluetooth device Action event setup
	private static BroadcastReceiver mBluetoothDeviceEventInterceptor = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent){	

			// Device-level events only feed the log and the debug list; none of them changes any
			// state field.
			String action = intent.getAction();

			if (action == null)
			{
				return;
			}
			else if (BluetoothDevice.ACTION_ACL_CONNECTED.equalsIgnoreCase(action)){

				if (Debug) intentsList.add("DEVICE_CONNECTED");
				AudioEngineAC.nDebugPrint(new String("\nBluetoothDevice.ACTION_ACL_CONNECTED"));

			}
			else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(action)){

				if (Debug) intentsList.add("DEVICE_DISCONNECTED");
				AudioEngineAC.nDebugPrint(new String("\nBluetoothDevice.ACTION_ACL_DISCONNECTED"));

			}
			else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equalsIgnoreCase(action)){

				AudioEngineAC.nDebugPrint(new String("\nBluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED"));
			}
			//The remaining device actions are ignored
			else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equalsIgnoreCase(action)){
			}
			else if (BluetoothDevice.ACTION_CLASS_CHANGED.equalsIgnoreCase(action)){
			}
			else if (BluetoothDevice.ACTION_FOUND.equalsIgnoreCase(action)){
			}
			else if (BluetoothDevice.ACTION_NAME_CHANGED.equalsIgnoreCase(action)){
			}
			else if (BluetoothDevice.ACTION_UUID.equalsIgnoreCase(action)){
			}
		}
	};

	//handling Bluetooth state according to Bluetooth adapter Action event setup
	private static BroadcastReceiver mBluetoothAdapterEventInterceptor = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent){	    			

			String action = intent.getAction();
			Bundle bundle = intent.getExtras(); 

			// Broadcasts without an action or extras are dropped before any branch runs.
			if ((action == null) || (bundle == null))
			{
				return;
			}
			else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equalsIgnoreCase(action)){

				AudioEngineAC.nDebugPrint(new String("\nBluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED"));

				// Only the connection-state action reads extras and stores the reported device for
				// printDump; every other adapter action is just logged.
				int connectionState = bundle.getInt(BluetoothAdapter.EXTRA_CONNECTION_STATE);

				//Device extra
				device = bundle.getParcelable(BluetoothDevice.EXTRA_DEVICE);

				if(connectionState == BluetoothAdapter.STATE_CONNECTED){

					if (Debug) intentsList.add("ADAPTER_CONNECTED");
					AudioEngineAC.nDebugPrint(new String("BluetoothAdapter.STATE_CONNECTED"));

				}
				else if(connectionState == BluetoothAdapter.STATE_DISCONNECTED){

					if (Debug) intentsList.add("ADAPTER_DISCONNECTED");
					AudioEngineAC.nDebugPrint(new String("BluetoothAdapter.STATE_DISCONNECTED"));

				}
				else if (connectionState == BluetoothAdapter.STATE_CONNECTING){

					if (Debug) intentsList.add("ADAPTER_CONNECTING");
					AudioEngineAC.nDebugPrint(new String("BluetoothAdapter.STATE_CONNECTING"));

				}
				else if (connectionState == BluetoothAdapter.STATE_DISCONNECTING){

					if (Debug) intentsList.add("ADAPTER_DISCONNECTING");
					AudioEngineAC.nDebugPrint(new String("BluetoothAdapter.STATE_DISCONNECTING"));
				}
			}
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equalsIgnoreCase(action)){
				AudioEngineAC.nDebugPrint(new String("BluetoothAdapter.ACTION_DISCOVERY_FINISHED"));
			}
			else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equalsIgnoreCase(action)){
				AudioEngineAC.nDebugPrint(new String("BluetoothAdapter.ACTION_DISCOVERY_STARTED"));
			}
			else if (BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED.equalsIgnoreCase(action)){
				AudioEngineAC.nDebugPrint(new String("BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED"));
			}
			else if (BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE.equalsIgnoreCase(action)){
				AudioEngineAC.nDebugPrint(new String("BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE"));
			}
			else if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equalsIgnoreCase(action)){
				AudioEngineAC.nDebugPrint(new String("BluetoothAdapter.ACTION_REQUEST_ENABLE"));
			}
			else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equalsIgnoreCase(action)){
				AudioEngineAC.nDebugPrint(new String("BluetoothAdapter.ACTION_SCAN_MODE_CHANGED"));
			}
			else if (BluetoothAdapter.ACTION_STATE_CHANGED.equalsIgnoreCase(action)){
				AudioEngineAC.nDebugPrint(new String("BluetoothAdapter.ACTION_STATE_CHANGED"));
			}
			else{
				AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceEventInterceptor:: unknown action!!!"));
			}

		}
	};

	//handling Bluetooth state according to Bluetooth headset Action event setup
	private static BroadcastReceiver mBluetoothHeadsetEventInterceptor = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent){	    			

			String action = intent.getAction();
			Bundle bundle = intent.getExtras(); 

			if ((action == null) || (bundle == null))
			{
				return;
			}
			// Handles headset audio and connection changes; each branch stores the reported device
			// in the shared device field.
			if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equalsIgnoreCase(action))
			{    					
				AudioEngineAC.nDebugPrint(new String("\nBluetoothHeadset.ACTION_AUDIO_STATE_CHANGED"));

				int audioState = bundle.getInt(BluetoothHeadset.EXTRA_STATE);					    					

				//Device extra
				device = bundle.getParcelable(BluetoothDevice.EXTRA_DEVICE);

				//Bluetooth headset transmission state is STATE_AUDIO_CONNECTED
				if (audioState == BluetoothHeadset.STATE_AUDIO_CONNECTED)
				{
					if (Debug) { intentsList.add("HS_AUDIO_CONNECTED"); }	
					AudioEngineAC.nDebugPrint(new String("BluetoothHeadset.STATE_AUDIO_CONNECTED"));

					// Headset audio up marks the headset as connected for the telephony receiver.
					// The native side is notified only when the device name differs, ignoring
					// case, from the stored one; the initial "none" makes the first connection
					// notify.
					isBTHSConnected = true;

					if (BluetoothName.equalsIgnoreCase(device.getName()) == false)
					{
						BluetoothName = device.getName();
						BluetoothListenerOS(1);
					}
				}

				// This is a separate if, so the CONNECTING else-branch below is tested only when
				// the state is not DISCONNECTED.
				if (audioState == BluetoothHeadset.STATE_AUDIO_DISCONNECTED)
				{							
					if (Debug) { intentsList.add("HS_AUDIO_DISCONNECTED"); }
					AudioEngineAC.nDebugPrint(new String("BluetoothHeadset.STATE_AUDIO_DISCONNECTED"));

					isBTHSConnected = false;

					//GSM handling
					if (interruptionState == InterruptionState.NOT_INTERRUPTED)
					{
						// After a call ends, headset audio dropping is where a deferred resume
						// happens: AVAILABLE_POSTGSM is set and the native side is told 1.
						if (wasInterruptedDuringCall == true)
						{
							wasInterruptedDuringCall = false;
							mBluetoothState = BluetoothState.AVAILABLE_POSTGSM;
							AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - State: AVAILABLE --> AVAILABLE_POSTGSM"));
							InterruptionListenerOS(1);
						}
					}

				}
				else if (audioState == BluetoothHeadset.STATE_AUDIO_CONNECTING)
				{
					if (Debug) { intentsList.add("HS_AUDIO_CONNECTING"); }									
					AudioEngineAC.nDebugPrint(new String("BluetoothHeadset.STATE_AUDIO_CONNECTING"));
				}

			}
			else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equalsIgnoreCase(action))
			{
				AudioEngineAC.nDebugPrint(new String("\nBluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED"));

				int headsetConnectionState = bundle.getInt(BluetoothProfile.EXTRA_STATE);									    				

				//Device extra
				device = bundle.getParcelable(BluetoothDevice.EXTRA_DEVICE);

				//current state = BluetoothHeadset.STATE_CONNECTED
				if(headsetConnectionState == BluetoothHeadset.STATE_CONNECTED)
				{					    									
					if (Debug) { intentsList.add("HS_CONNECTED");};
					AudioEngineAC.nDebugPrint(new String("BluetoothHeadset.STATE_CONNECTED"));

					// Combined states are tracked only until Bluetooth becomes available. A
					// headset connecting makes it available at once unless A2DP is still
					// connecting; for example HS_disconnected_A2dp_connecting becomes
					// HS_connected_A2dp_connecting and waits for the A2DP outcome.
					if (mBluetoothState == BluetoothState.NOT_AVAILABLE){

						AudioEngineAC.nDebugPrint(new String("***** Bluetooth handling -  Device State ****** ")); 
						AudioEngineAC.nDebugPrint(new String("OLD = " + mBluetoothDeviceConnectionState)); 

						//Complexity for 2 connections
						switch(mBluetoothDeviceConnectionState){

						case HS_disconnected_A2dp_connected:
							mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_connected;
							setBluetoothAvailable(device);		
							break;	
						case HS_connecting_A2dp_connected:
							mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_connected;
							setBluetoothAvailable(device);			  												
							break;	
						case HS_disconnected_A2dp_disconnected:
							mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_disconnected;
							setBluetoothAvailable(device);		
							break;	
						case HS_connecting_A2dp_disconnected:
							mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_disconnected;
							setBluetoothAvailable(device);				  													
							break;	
						case HS_disconnected_A2dp_connecting:
							mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_connecting;
							break;	
						case HS_connecting_A2dp_connecting:
							mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_connecting;		
							break;

						// Already in a headset-connected state, a second connect is logged and
						// leaves the state as it was.
						case HS_connected_A2dp_connecting:
						case HS_connected_A2dp_disconnected:
						case HS_connected_A2dp_connected:
							AudioEngineAC.nDebugPrint(new String("State Transition Error !"));
							break;
						default:
							break;   													
						}		//case

						AudioEngineAC.nDebugPrint(new String("NEW = " + mBluetoothDeviceConnectionState + "\n")); 
					} //state

				}
				//current state = BluetoothHeadset.STATE_DISCONNECTED
				else if(headsetConnectionState == BluetoothHeadset.STATE_DISCONNECTED)
				{				
					if (Debug) { intentsList.add("HS_DISCONNECTED"); }
					AudioEngineAC.nDebugPrint(new String("BluetoothHeadset.STATE_DISCONNECTED"));

					// A headset disconnect takes every available or connecting state to
					// NOT_AVAILABLE with a 0 notification. The combined state is then reset to
					// both disconnected, including the A2DP half, and the name is cleared.
					switch(mBluetoothState){

					case NOT_AVAILABLE:
						//Nothing to do here
						break;

					case AVAILABLE:
					case AVAILABLE_PLAYING:
					case AVAILABLE_POSTGSM:
						BluetoothName = null;
						mBluetoothState = BluetoothState.NOT_AVAILABLE;
						AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - State: AVAILABLE --> NOT_AVAILABLE"));
						BluetoothListenerOS(0);
						break;

					case CONNECTING:
						BluetoothName = null;
						mBluetoothState = BluetoothState.NOT_AVAILABLE;
						AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - State: CONNECTING --> NOT_AVAILABLE"));
						BluetoothListenerOS(0);
						break;

					case CONNECTED:
						BluetoothName = null;
						mBluetoothState = BluetoothState.NOT_AVAILABLE;
						AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - State: CONNECTED --> NOT_AVAILABLE"));
						BluetoothListenerOS(0);
						break;

					default:
						break;
					} //case

					mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_disconnected_A2dp_disconnected;
					BluetoothName = null;
				}

				else if(headsetConnectionState == BluetoothHeadset.STATE_CONNECTING)
				{			
					if (Debug) { intentsList.add("HS_CONNECTING"); }
					AudioEngineAC.nDebugPrint(new String("BluetoothHeadset.STATE_CONNECTING"));

					// Headset connecting moves the headset half to connecting; coming from a
					// connected half, the move is made and also logged as an error.
					if (mBluetoothState == BluetoothState.NOT_AVAILABLE){

						AudioEngineAC.nDebugPrint(new String("******* Bluetooth Handling - Device State ******** ")); 
						AudioEngineAC.nDebugPrint(new String("OLD = " + mBluetoothDeviceConnectionState));

						switch(mBluetoothDeviceConnectionState){
						case HS_disconnected_A2dp_connected:
							mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_connected;	
							break;	
						case HS_connecting_A2dp_connected:
						case HS_connecting_A2dp_disconnected:
						case HS_connecting_A2dp_connecting:
							AudioEngineAC.nDebugPrint(new String("State Transition Error !"));
							break;	
						case HS_disconnected_A2dp_disconnected:
							mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_disconnected;	
							break;	
						case HS_disconnected_A2dp_connecting:
							mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_connecting;		
							break;
						case HS_connected_A2dp_connecting:
							mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_connecting;	
							AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceConnectionState - State Transition Error"));
							break;
						case HS_connected_A2dp_disconnected:
							mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_disconnected;	
							AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceConnectionState - State Transition Error"));
							break;	
						case HS_connected_A2dp_connected:
							mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_connected;	
							AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceConnectionState - State Transition Error"));
							break;

						default:
							break;   													
						}		//case

						AudioEngineAC.nDebugPrint(new String("NEW = " + mBluetoothDeviceConnectionState + "\n")); 

					} //state
				}
				else if(headsetConnectionState == BluetoothHeadset.STATE_DISCONNECTING)
				{				
					if (Debug) { intentsList.add("HS_DISCONNECTING"); }
					AudioEngineAC.nDebugPrint(new String("BluetoothHeadsetSTATE_DISCONNECTING"));
				}

			}
			else if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equalsIgnoreCase(action))
			{					    					
				AudioEngineAC.nDebugPrint(new String("BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT"));					    					
			}
			else
			{
				AudioEngineAC.nDebugPrint(new String("mBluetoothHeadsetEventInterceptor:: unknown action!!!"));
			}

		}

	};

	//handling Bluetooth state according to Audio manager Action event setup
	private static BroadcastReceiver mAudioManagerEventInterceptor = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent){

			String action = intent.getAction();
			Bundle bundle = intent.getExtras();
			int currentScoState = 0;

			// Broadcasts without an action or extras are dropped.
			if ((action == null) || (bundle == null))
			{
				return;
			}

			// The SCO state is read for every action but used only for SCO updates; a missing
			// extra reads as 0.
			currentScoState = bundle.getInt(AudioManager.EXTRA_SCO_AUDIO_STATE);

			if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equalsIgnoreCase(action))
			{			
				AudioEngineAC.nDebugPrint(new String("\nAudioManager.ACTION_SCO_AUDIO_STATE_UPDATED"));

				if (currentScoState == AudioManager.SCO_AUDIO_STATE_CONNECTED)
				{
					AudioEngineAC.nDebugPrint(new String("AudioManager.SCO_AUDIO_STATE_CONNECTED"));

					// On SCO audio connect, fake mic mode 2 is set before any state check, even
					// when this class did not start SCO.
					SetFakeMicMode(2);

					//Bluetooth handling
					if (Debug) {

						printDump();
						if (intentsList != null){
							intentsList.add("AM_AUDIO_CONNECTED");
						}

					}

					// SCO coming up from AVAILABLE or CONNECTING marks Bluetooth CONNECTED, and
					// during a session switches the route to Bluetooth and notifies the native
					// side with 2.
					if (mBluetoothState == BluetoothState.AVAILABLE
							|| mBluetoothState == BluetoothState.CONNECTING)
					{
						AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - State: --> CONNECTED"));

						mBluetoothState = BluetoothState.CONNECTED;

						if (audioStarted)
						{
							mAudioRoute = audioRouteState.AUDIO_ROUTE_BT;

							//Notify the OS listener for audio change
							AudioRouteChangeOS(2);
						}
					}
				}
				else if (currentScoState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED)
				{
					AudioEngineAC.nDebugPrint(new String("AudioManager.SCO_AUDIO_STATE_DISCONNECTED"));

					if (Debug && (intentsList != null)){
						intentsList.add("AM_AUDIO_DISCONNECTED");
					}

					// SCO going down drops a connected or connecting Bluetooth state back to
					// AVAILABLE.
					if (mBluetoothState == BluetoothState.CONNECTED || 
							mBluetoothState == BluetoothState.CONNECTING)
					{
						AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - State: CONN --> AVAILABLE"));
						mBluetoothState = BluetoothState.AVAILABLE;
					}

					// When this class stopped SCO, or never started it, the stored route is
					// applied: 1 turns the speaker on, 0 turns it off, and 2 changes nothing. Each
					// case sets fake mic mode 2 and notifies the native side.
					if (!isBluetoothStarted)
					{
						//Expected Bluetooth disconnection, route handled according to last route
						AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - Expected BT disconnection, AR change"));

						//Set Speakerphone on
						if (requiredAudioRoute == 1)
						{
							AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - set Speaker on"));			    			
							mAudioManager.setSpeakerphoneOn(true);
							SetFakeMicMode(2);			        		

							mAudioRoute = audioRouteState.AUDIO_ROUTE_SPEAKER;

							//Notify the OS listener for audio change
							AudioRouteChangeOS(1);				        
						}
						//Set Speakerphone off
						else if(requiredAudioRoute == 0)
						{
							AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - set Speaker off"));
							mAudioManager.setSpeakerphoneOn(false);
							SetFakeMicMode(2);

							mAudioRoute = audioRouteState.AUDIO_ROUTE_RECEIVER;

							//Notify the OS listener for audio change
							AudioRouteChangeOS(0);           			
						}
					}
					else if (audioStarted)
					{
						//Unexpected Bluetooth disconnection - device is off or connection failure
						//close Bluetooth SCO connection
						AudioEngineAC.nDebugPrint(new String("\nBluetooth Handling - Unexpected BT disconnection, device is off or connection failure"));
						AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - Stop Bluetooth SCO"));
						// SCO started by this class dropped during a session: the flag is cleared
						// and SCO stopped, but the route and speaker are left as they are here.
						isBluetoothStarted = false;					    					
						mAudioManager.stopBluetoothSco();
					}
				}
				else if (currentScoState == AudioManager.SCO_AUDIO_STATE_CONNECTING)
				{
					if (Debug) { intentsList.add("AM_AUDIO_CONNECTING");	}
					AudioEngineAC.nDebugPrint(new String("AudioManager.SCO_AUDIO_STATE_CONNECTING"));

				}
				else if (currentScoState == AudioManager.SCO_AUDIO_STATE_ERROR)
				{
					AudioEngineAC.nDebugPrint(new String("@@@@@@@@ AudioManager.SCO_AUDIO_STATE_ERROR"));
				}					    	
			}
			else if(AudioManager.ACTION_AUDIO_BECOMING_NOISY.equalsIgnoreCase(action))
			{
				AudioEngineAC.nDebugPrint(new String("AudioManager.ACTION_AUDIO_BECOMING_NOISY"));
			}
			else if(Intent.ACTION_HEADSET_PLUG.equalsIgnoreCase(action))
			{
				AudioEngineAC.nDebugPrint(new String("Intent.ACTION_HEADSET_PLUG"));
			}
			else
			{
				AudioEngineAC.nDebugPrint(new String("mAudioManagerEventInterceptor:: unknown action!!!"));
			}

		}
	};

	//handling Bluetooth A2dp event setup
	private static BroadcastReceiver mBluetoothA2dpEventInterceptor = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent){

			String action = intent.getAction();
			Bundle bundle = intent.getExtras();

			// Broadcasts without an action or extras are dropped.
			if ((action == null) || (bundle == null))
			{
				return;
			}

			if (BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED.equalsIgnoreCase(action)){

				AudioEngineAC.nDebugPrint(new String("\nBluetoothA2dp.ACTION_PLAYING_STATE_CHANGED"));
				int connectionState = bundle.getInt(BluetoothProfile.EXTRA_STATE);

				// Playback state is recorded for audioStartOS, which uses it to choose
				// AVAILABLE_PLAYING.
				if(connectionState == BluetoothA2dp.STATE_PLAYING){
					isA2dpPlaying = true;
					AudioEngineAC.nDebugPrint(new String("BluetoothA2dp.STATE_PLAYING"));     				
				}
				if(connectionState == BluetoothA2dp.STATE_NOT_PLAYING){
					isA2dpPlaying = false;
					AudioEngineAC.nDebugPrint(new String("BluetoothA2dp.STATE_NOT_PLAYING"));
					// When A2DP stops while the state is AVAILABLE_PLAYING, the state returns to
					// AVAILABLE. If Bluetooth is still the wanted route, setAudioRouteOS(2, 0) now
					// takes its AVAILABLE branch and starts SCO.
					if (mBluetoothState == BluetoothState.AVAILABLE_PLAYING){
						mBluetoothState = BluetoothState.AVAILABLE;
						AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - State: AVAILABLE_PLAYING  --> AVAILABLE"));

						if (requiredAudioRoute == 2){
							AudioEngineAC.nDebugPrint(new String("Bluetooth Handling - Calling setAudioRouteOS(2)"));
							setAudioRouteOS(2,0);
						}

					}
				}

			}
			else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equalsIgnoreCase(action)){

				AudioEngineAC.nDebugPrint(new String("\nBluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED"));
				// The connection state is read from the profile extra and the device is stored for
				// the transitions below.
				int connectionState = bundle.getInt(BluetoothProfile.EXTRA_STATE);

				//Device extra
				device = bundle.getParcelable(BluetoothDevice.EXTRA_DEVICE);

				if(connectionState == BluetoothA2dp.STATE_CONNECTED){

					if (Debug) intentsList.add("A2DP_CONNECTED");
					AudioEngineAC.nDebugPrint(new String("BluetoothA2dp.STATE_CONNECTED")); 

					// A2DP connecting or connected updates only the A2DP half until Bluetooth is
					// available. With the headset already connected, reaching both connected calls
					// setBluetoothAvailable, which completes the wait started in the headset
					// handler.
					if (mBluetoothState == BluetoothState.NOT_AVAILABLE){

						AudioEngineAC.nDebugPrint(new String("******* Device Connection State ******** ")); 
						AudioEngineAC.nDebugPrint(new String("OLD = " + mBluetoothDeviceConnectionState)); 

						//Complexity for 2 connections
						switch(mBluetoothDeviceConnectionState){

						case HS_disconnected_A2dp_disconnected:
						case HS_disconnected_A2dp_connecting:
							mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_disconnected_A2dp_connected;
							break;	
						case HS_connecting_A2dp_disconnected:
						case HS_connecting_A2dp_connecting:
							mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_connected;		
							break;

						case HS_connected_A2dp_connecting:
						case HS_connected_A2dp_disconnected:
							mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_connected;
							setBluetoothAvailable(device);	
							break;

						// Duplicate A2DP connects are logged and leave the state unchanged.
						case HS_disconnected_A2dp_connected:
						case HS_connecting_A2dp_connected:
						case HS_connected_A2dp_connected:
							AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceConnectionState - State Transition Error"));
							break;
						default:
							break;    				
						}

						AudioEngineAC.nDebugPrint(new String("NEW = " + mBluetoothDeviceConnectionState + "\n")); 
					}
				}

				//current state = BluetoothA2dp.STATE_CONNECTING 
				else if (connectionState == BluetoothA2dp.STATE_CONNECTING){

					if (Debug) {intentsList.add("A2DP_CONNECTING");}
					AudioEngineAC.nDebugPrint(new String("BluetoothA2dp.STATE_CONNECTING"));

					if (mBluetoothState == BluetoothState.NOT_AVAILABLE){

						AudioEngineAC.nDebugPrint(new String("******* Bluetooth Handling - Device State ******** ")); 
						AudioEngineAC.nDebugPrint(new String("OLD = " + mBluetoothDeviceConnectionState));

						// A2DP connecting moves the A2DP half to connecting; coming from connected
						// it is also logged as an error, and from connecting it is logged and left
						// as is.
						switch(mBluetoothDeviceConnectionState){
						case HS_disconnected_A2dp_connected:
							mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_disconnected_A2dp_connecting;	
							AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceConnectionState - State Transition Error"));
							break;	
						case HS_connecting_A2dp_connected:
							mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_connecting;	
							AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceConnectionState - State Transition Error"));
							break;	
						case HS_disconnected_A2dp_disconnected:
							mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_disconnected_A2dp_connecting;	
							break;	
						case HS_connecting_A2dp_disconnected:
							mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_connecting;		
							break;
						case HS_connected_A2dp_connecting:
						case HS_disconnected_A2dp_connecting:
						case HS_connecting_A2dp_connecting:
							AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceConnectionState - State Transition Error"));
							break;
						case HS_connected_A2dp_disconnected:
							mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_connecting;	
							break;	
						case HS_connected_A2dp_connected:
							mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_connecting;	
							AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceConnectionState - State Transition Error"));
							break;	
						default:
							break;   													
						}		//case

						AudioEngineAC.nDebugPrint(new String("NEW = " + mBluetoothDeviceConnectionState + "\n")); 
					}  //state
				}

				//current state = BluetoothA2dp.STATE_DISCONNECTED
				else if(connectionState == BluetoothA2dp.STATE_DISCONNECTED){

					if(Debug){ intentsList.add("A2DP_DISCONNECTED");}
					AudioEngineAC.nDebugPrint(new String("BluetoothA2dp.STATE_DISCONNECTED"));

					// A2DP disconnecting settles the A2DP half. With the headset connected, the
					// state becomes HS_connected_A2dp_disconnected and Bluetooth is made available
					// for the headset alone.
					if (mBluetoothState == BluetoothState.NOT_AVAILABLE){
						AudioEngineAC.nDebugPrint(new String("******* Bluetooth Handling - Device State ******** "));
						AudioEngineAC.nDebugPrint(new String("OLD = " + mBluetoothDeviceConnectionState));

						switch(mBluetoothDeviceConnectionState){
						case HS_disconnected_A2dp_connected:
						case HS_disconnected_A2dp_connecting:
							mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_disconnected_A2dp_disconnected;
							break;		  							
						case HS_connecting_A2dp_connected:
						case HS_connecting_A2dp_connecting:
							mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connecting_A2dp_disconnected;		
							break;

						case HS_disconnected_A2dp_disconnected:
						case HS_connecting_A2dp_disconnected:
						case HS_connected_A2dp_disconnected:
							AudioEngineAC.nDebugPrint(new String("mBluetoothDeviceConnectionState - State Transition Error"));
							break;
						case HS_connected_A2dp_connecting:
						case HS_connected_A2dp_connected:
							mBluetoothDeviceConnectionState = BluetoothDeviceConnectionState.HS_connected_A2dp_disconnected;
							setBluetoothAvailable(device);		
							break;
						default:
							break;      				
						}

						AudioEngineAC.nDebugPrint(new String("NEW = " + mBluetoothDeviceConnectionState + "\n")); 
					}
				}

				//current state = BluetoothA2dp.STATE_DISCONNECTING
				else if (connectionState == BluetoothA2dp.STATE_DISCONNECTING){

					// A2DP disconnecting is only logged; the disconnected event above makes the
					// state change.
					if (Debug) { intentsList.add("A2DP_DISCONNECTING"); }
					AudioEngineAC.nDebugPrint(new String("BluetoothA2dp.STATE_DISCONNECTING"));
				}

			}

		}

	};

	  
	/**
	 * Returns the stored headset name: "none" before any headset was seen, null after a headset
	 * disconnect, otherwise the last device name recorded.
	 */
	static String updateBluetoothNameOS()
	{
		return BluetoothName;
	}
}
