package com.ixlator.android.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.util.Log;

import com.ixlator.android.media.auxiliary.AGCParamsAC;
import com.ixlator.android.media.auxiliary.AJBParamsAC;
import com.ixlator.android.media.auxiliary.AddressAC;
import com.ixlator.android.media.auxiliary.AudioInterruptionWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.AudioRouteChangeWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.AudioRoutesWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.AudioStateChangeWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.BrokenConnectionParamsAC;
import com.ixlator.android.media.auxiliary.BrokenConnectionWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.CodecAC;
import com.ixlator.android.media.auxiliary.DebugRecordingParamsAC;
import com.ixlator.android.media.auxiliary.EndOfFileWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.EngineConfigurationParamsAC;
import com.ixlator.android.media.auxiliary.EnumsAC;
import com.ixlator.android.media.auxiliary.ExternalTransportWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.ICEWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.LogLevelParamsAC;
import com.ixlator.android.media.auxiliary.MLRParamsAC;
import com.ixlator.android.media.auxiliary.NSParamsAC;
import com.ixlator.android.media.auxiliary.NetworkStatisticsAC;
import com.ixlator.android.media.auxiliary.OPUSParamsAC;
import com.ixlator.android.media.auxiliary.QoEReportWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.QoSReportWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.RTAParamsAC;
import com.ixlator.android.media.auxiliary.RecordingParamsAC;
import com.ixlator.android.media.auxiliary.RtcpXrAlertWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.RtcpXrAlertsParamsAC;
import com.ixlator.android.media.auxiliary.RtcpXrReportWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.SILKParamsAC;
import com.ixlator.android.media.auxiliary.SRTPParamsAC;
import com.ixlator.android.media.auxiliary.SocketParamsAC;
import com.ixlator.android.media.auxiliary.TransportAddressAC;
import com.ixlator.android.media.auxiliary.UIModeWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.VoiceEnhancementParamsAC;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An interface class to access to AudioEngineAC's methods
 * 
 * This class encapsulate the methods used to control the AudioEngineAC
 */

public class AudioEngineAC {

	private static final String TAG = "AC_INFO";

	/**
	 * Printed through nGeneralPrint when init or initExtended runs past the already-initialized
	 * check. getVersion asks the native library instead and does not return this text.
	 */
	static String version			= "**** ACMVE - JAR" + "\t\t" + "3.22.4.12" + " ****";

	/**
	 * Shared by VEgetStoredStats and VEsetStoredStats. Both open it in the private files area of
	 * _context, so changing it redirects both reader and writer.
	 */
	public static String AcmveStoredDataFileName = "AcmveStoredDataFile.dat";
	/**
	 * Set only by VEsetContext and cleared by terminate. init and initExtended pass their context
	 * to native code but never assign this field. Methods that call getPackageManager,
	 * getSystemService or openFile* on it require it to be non-null.
	 */
	public static Context _context;

	// Load the AC-Voice-Engine library once
	static {
		Log.d(TAG, "\n\n\nLoading Native Audio Library...");
		try{
			// The class initializer loads the native library before any native method here can be
			// bound.
			System.loadLibrary("AudioEngineAC");
		} catch (Error e) { 
			// Catching Error keeps class initialization from failing when the library is missing.
			// The class then loads, but its first native call throws UnsatisfiedLinkError.
			Log.e(TAG, "Cannot Load Native Library !!!", e );
		}
	}
	/*****************************************************************************************************/

	private static final String model = Build.MODEL;
	/**
	 * Build values are read once at class initialization and do not change for the life of the
	 * process.
	 */
	private static final String OSVersionRelease = Build.VERSION.RELEASE;
	private static final int OSVersionSDK_INT = Build.VERSION.SDK_INT;
	private static final String manufacturer = Build.MANUFACTURER;
	private static final String board = Build.BOARD;	
	private static final String cpu_abi = Build.CPU_ABI;
	private static final String device = Build.DEVICE;
	private static final String product = Build.PRODUCT;

	/**
	 * Guards init and initExtended. It is reset only by a terminate whose native call returns 0.
	 */
	private static boolean voiceEngineInitialized = false;
	private static boolean debugPrintOn			  = false;
	
	/**
	 * Each getter logs its value through the native print before returning it, so the native
	 * library must be loaded for these calls to succeed.
	 */
	static synchronized String VEgetModel() {
		nInfoPrint(new String("Android Device: "+ model +"\n"));
		return model;
	}

	static synchronized String VEgetOSVersion() {
		nInfoPrint(new String("Android Version: "+ OSVersionRelease +"\n"));
		return OSVersionRelease;
	}

	static synchronized int VEgetOSVersionSDK() {
		nInfoPrint(new String("Android API: "+ OSVersionSDK_INT +"\n"));
		return OSVersionSDK_INT;
	}

	static synchronized int deviceSupportBTvalidation() {
		// Build.VERSION.SDK is the API level as a string; parsing it gives the same number as
		// SDK_INT.
		int OSversionIntSDK =   Integer.parseInt(Build.VERSION.SDK);
		// Below API 14 Bluetooth is reported unsupported. 102 is the code ErrorCodeToString maps
		// to the unsupported-OS text, and 0 means supported.
		if (OSversionIntSDK < 14) {
			return 102; // BT error: not supported OS version
		}
		return 0;
	}

	// Reads back the engine data stored by VEsetStoredStats
	static int VEgetStoredStats(int nMaxSizeOfBuf,byte[] dataBuff) {
		// This is the class monitor, the same lock as every static synchronized method here. A
		// read therefore never interleaves with VEsetStoredStats or with any native call. It
		// returns 1 and fills dataBuff only when the stored file yields exactly nMaxSizeOfBuf
		// bytes; otherwise it returns 0.
		synchronized(AudioEngineAC.class) {
			// A temporary buffer keeps dataBuff untouched unless the whole read succeeds. A
			// negative nMaxSizeOfBuf throws NegativeArraySizeException, which is not caught here.
			byte data[] = new byte[nMaxSizeOfBuf];
			boolean retVal=false;
			FileInputStream fromFile = null;
			try {
				// A missing file raises FileNotFoundException, which is an IOException, so a call
				// before any save returns 0.
				fromFile = _context.openFileInput(AcmveStoredDataFileName);
				// Only a single read returning exactly nMaxSizeOfBuf counts as success, and a file
				// shorter than that fails. With nMaxSizeOfBuf 0 the read returns 0, and the call
				// reports success without copying anything.
				if (nMaxSizeOfBuf == fromFile.read(data))	
					retVal = true;

				fromFile.close();
			} catch (IOException e) {
				retVal = false;
				if (fromFile != null) {
					try {
						fromFile.close();
					} catch (IOException closeEx) {
					}
				}
			}

			if (retVal)	{
				// dataBuff must hold at least nMaxSizeOfBuf elements. A shorter array throws
				// ArrayIndexOutOfBoundsException here, after the file has already been read.
				for (int i=0; i<nMaxSizeOfBuf; i++)	
					dataBuff[i] = data[i];

				return 1;
			}
			return 0;
		}
	}
	
	// Stores the engine data in the application's private file
	static synchronized int VEsetStoredStats(int nMaxSizeOfBuf,byte[] dataBuff) {
		// Writes all of dataBuff. VEgetStoredStats accepts the file only when one read returns the
		// full size it asks for, so the stored array must be at least that long.
		FileOutputStream out = null;
		try {
			// MODE_PRIVATE replaces any earlier file, so only the latest save is kept. A null
			// _context throws NullPointerException, which is not caught here.
			out = _context.openFileOutput(AcmveStoredDataFileName, Context.MODE_PRIVATE);
			out.write(dataBuff);
			out.close();
			// Here 1 means saved and 0 means an IOException, the same convention as
			// VEgetStoredStats. The engine API uses 0 for success instead.
			return 1;
		} catch (IOException e) {
			nInfoPrint(new String("Failed to save ACMVE data"));
			if (out != null) {
				try {
					out.close();
				} catch (IOException closeEx) {
				}
			}
		} 
		return 0;
	}

	@SuppressLint("NewApi")
	static synchronized void VEsetContext(Context nativeContext)
	{	
		// The reference is stored even when null; the check after it only logs.
		_context = nativeContext;

		if(_context == null) {
			nInfoPrint(new String("VEsetContext:: Context nativeContext is null"));
			return;
		}
	}
	
	public  static int configureDeviceAudioFavoriteParams(int enable, int forceFixedSampleRateValue) {
		int outputSampleRateToSet;
		int inputSampleRateToSet;
		int inputStreamFramesPerBufferToSet;
		int outputStreamFramesPerBufferToSet;
		// All device queries and the native hand-off run under the class monitor. That is the same
		// lock every static synchronized method here holds, so no other engine call can run
		// between choosing the parameters and handing them to setDeviceFavoritesParams.
		synchronized(AudioEngineAC.class) {
			// enable == 0 returns 0 at once and leaves the device parameters as they were. Any
			// non-zero value runs the configuration.
			if (enable == 0) {
				return 0;
			}

			// A non-zero forced rate skips all capability probing and uses that one rate for both
			// directions. This path never touches _context, so it works before VEsetContext is
			// called.
			if (forceFixedSampleRateValue != 0) {
				// getMinBufferSize reports bytes. With 16-bit mono each frame is 2 bytes, so
				// halving gives frames. For example, 3840 bytes becomes 1920 frames, which is 40
				// ms at 48000 Hz. The error codes are negative and stay non-positive after
				// halving, so the > 0 test rejects them.
				int recBufSize = AudioRecord.getMinBufferSize(forceFixedSampleRateValue, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) / 2;
				if (recBufSize > 0) {
					inputSampleRateToSet = forceFixedSampleRateValue;
					inputStreamFramesPerBufferToSet = recBufSize;
				} else {
					// On a failed recorder probe both input values become -1, so they are always
					// assigned before the checks below read them.
					inputSampleRateToSet = -1;
					inputStreamFramesPerBufferToSet = -1;
				}

				// The output rate starts as the forced value and is overwritten with -1 only if
				// the player probe fails.
				outputSampleRateToSet = forceFixedSampleRateValue;
				// The player size is halved the same way. AudioTrack.getMinBufferSize returns the
				// same negative error codes as the recorder.
				int playBufSize = AudioTrack.getMinBufferSize(forceFixedSampleRateValue, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) / 2;
				if (playBufSize > 0) {
					outputStreamFramesPerBufferToSet = playBufSize;
				} else {
					outputSampleRateToSet = -1;
					outputStreamFramesPerBufferToSet = -1;
				}

				// Any non-positive halved size fails this test, e.g. ERROR_BAD_VALUE (-2) halving to
				// -1 or ERROR (-1) halving to 0.
				// The player has already been probed, so both sides are queried before a recorder
				// failure is reported. If both fail, the recorder message is the one logged.
				if (recBufSize <= 0) {
					String msg = "configureDeviceAudioFavoriteParams:: ERROR - Unsupported forceFixedSampleRate at recorder";
					nDebugPrint(msg);
					return -1;
				}

				if (playBufSize <= 0) {
					String msg = "configureDeviceAudioFavoriteParams:: ERROR - Unsupported forceFixedSampleRate at player";
					nDebugPrint(msg);
					return -1;
				}

				setDeviceFavoritesParams( outputSampleRateToSet, inputSampleRateToSet, outputStreamFramesPerBufferToSet, inputStreamFramesPerBufferToSet);
				return 0;
			}

			// From here on _context must have been set through VEsetContext. A null context throws
			// NullPointerException at this call.
			PackageManager pm =_context.getPackageManager();
			AudioManager am = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
			// In the low-latency branch the input rate stays fixed at 44100 Hz. The probing branch
			// overwrites it with its own result.
			inputSampleRateToSet = 44100;
			// AudioManager.getProperty exists only from API 17, so both conditions are required. A
			// device that reports low latency on an older release goes to the probing branch
			// instead.
			if (pm.hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY) && Build.VERSION.SDK_INT >= 17) { // low latency supported
				// This literal is the value of AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE, the
				// device's native output rate.
				String key = "android.media.property.OUTPUT_SAMPLE_RATE";  
				String tmpStr = am.getProperty(key);
				// A missing property becomes -1. A value that is not a decimal integer makes
				// Integer.parseInt throw NumberFormatException out of this method, and nothing is
				// set.
				outputSampleRateToSet = (tmpStr == null ? -1 : Integer.parseInt(tmpStr));

				// This is the literal value of AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER. The
				// result is already in frames, so unlike the probes it is not halved. For example,
				// 240 frames at 48000 Hz is 5 ms.
				key = "android.media.property.OUTPUT_FRAMES_PER_BUFFER";  
				tmpStr = am.getProperty(key);
				outputStreamFramesPerBufferToSet = (tmpStr == null ? -1 : Integer.parseInt(tmpStr));

				// Input frames are probed at 44100 Hz to match inputSampleRateToSet above, and
				// halved from bytes like the other probes.
				inputStreamFramesPerBufferToSet = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) / 2;
			}
			else {
				// candidate sample rates, the last supported one is used
				int[] sampleRates = {8000, 16000, 32000, 44100, 48000};
				// These -1 values survive only if no rate in the list is supported. The checks
				// after the branch turn that into an error return.
				int playBufSize = -1;
				int recBufSize = -1;
				outputSampleRateToSet = -1;
				inputSampleRateToSet = -1;
				
				// The list is ascending, and each supported rate overwrites the previous pick.
				// Each direction therefore ends on its highest supported rate, and the two
				// directions are chosen independently. If every rate records but 48000 Hz does not
				// play, input gets 48000 and output gets 44100.
				for (int sampleRate : sampleRates) {
					int recBufSizeCandidate = AudioRecord.getMinBufferSize(sampleRate, 
							AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.ENCODING_PCM_16BIT) / 2;
					// Zero and negative results are skipped, so an unsupported rate never replaces
					// a supported one found earlier in the list.
					if (recBufSizeCandidate > 0) {
						inputSampleRateToSet = sampleRate;
						recBufSize = recBufSizeCandidate;
					}

					int playBufSizeCandidate = AudioTrack.getMinBufferSize(sampleRate, 
							AudioFormat.CHANNEL_OUT_MONO,
							AudioFormat.ENCODING_PCM_16BIT) / 2;
					if (playBufSizeCandidate > 0) {
						outputSampleRateToSet = sampleRate;
						playBufSize = playBufSizeCandidate;
					}
				}						
				inputStreamFramesPerBufferToSet = recBufSize;
				outputStreamFramesPerBufferToSet = playBufSize;
			}

			// Both checks run before setDeviceFavoritesParams, so on failure the native side is
			// not called and -1 is returned.
			if(inputStreamFramesPerBufferToSet == -1) {
				String msg = "configureDeviceAudioFavoriteParams:: ERROR - Unsupported sample rate at recorder";
				nDebugPrint(msg);
				return -1;
			}

			if(outputStreamFramesPerBufferToSet == -1) {
				String msg = "configureDeviceAudioFavoriteParams:: ERROR - Unsupported sample rate at player";
				nDebugPrint(msg);
				return -1;
			}

			// All four arguments are int, so the type system would not catch a swapped pair. The
			// order is output rate, input rate, output frames, input frames.
			setDeviceFavoritesParams( outputSampleRateToSet, inputSampleRateToSet, outputStreamFramesPerBufferToSet, inputStreamFramesPerBufferToSet);
			return 0;
		}
	}


	/*****************************************************************************************************/

	// AudioEngine Debug Functions
	public static native void nInfoPrint	(String string);
	static public native void nDebugPrint	(String string);
	static public native void nGeneralPrint(String string,int prio);

	public static synchronized native int nStartQaSession();
	public static synchronized native int nStopQaSession();
	
	private static synchronized native int nParseDataRecordBinFile(String InputPath,String OutputPath);

	// AudioEngine Functions

	public static synchronized int VEgetHwEcAvailible() {
		// AcousticEchoCanceler, NoiseSuppressor and AutomaticGainControl exist only from API 16.
		// The && short-circuits, so isAvailable is never called on older releases. The result is 1
		// or 0, not an engine status code.
		if ((Build.VERSION.SDK_INT >= 16)
				&& (AcousticEchoCanceler.isAvailable()))	{
			return 1;
		} else	{
			return 0;
		}
	}

	public static synchronized int VEgetHwNsAvailible() {
		// Same API 16 guard as VEgetHwEcAvailible.
		if ((Build.VERSION.SDK_INT >= 16)
				&& (NoiseSuppressor.isAvailable()))	{
			return 1;
		} else	{
			return 0;
		}
	}

	public static synchronized int VEgetHwAgcAvailible() {
		// Same API 16 guard as VEgetHwEcAvailible.
		if ((Build.VERSION.SDK_INT >= 16)
				&& (AutomaticGainControl.isAvailable()))	{
			return 1;
		} else	{
			return 0;
		}
	}
	
	// bit 0 - low latency audio supported, bit 1 - pro audio supported
	public static synchronized int fastPathSupport() {
		// The result is a bit mask from 0 to 3. For example, 3 means both low latency and pro
		// audio are reported, and 1 means low latency only. _context must be non-null.
		int response = 0;
		PackageManager pm = _context.getPackageManager();
		AudioManager am = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
		if (pm.hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY)) {
			response = 1;
		}
		
		// PackageManager.FEATURE_AUDIO_PRO exists only from API 23, so it is queried only above
		// API 22, and older devices never get bit 1.
		if (Build.VERSION.SDK_INT > 22) {
			if (pm.hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO)) {
				response |= 2;
			}
		}
		
		return response;
	}
	
	/*****************************************************************************************************/
	// **************************Voice Engine - Interface**********************************************************//

	/**
	 * Creates the Voice Engine library 
	 * @param context - App context
	 * @return - 0 for success, error otherwise
	 */
	public static int init(Context context)	{
		// Once the flag is set, later calls return 0 without reaching native code until a
		// terminate succeeds.
		if (voiceEngineInitialized == true) {
			nInfoPrint(new String("AC Voice Engine Already Initialized"));
			return 0;
		}

		AudioEngineAC.nGeneralPrint(new String(version), 4);

		int ret = nInit(context);
		if (ret == 0) {
			voiceEngineInitialized = true;
		}
		return ret;
	}
	
	/**
	 * Creates the Voice Engine library 
	 * @param config - engine configuration parameters
	 * @param context - App context

	 * @return - 0 for success, error otherwise
	 */
	public static int initExtended(EngineConfigurationParamsAC config, Context context)	{
		// Shares the flag with init. After either has run, the other returns 0 without applying
		// its arguments, including config.
		if (voiceEngineInitialized == true) {
			nInfoPrint(new String("AC Voice Engine Already Initialized"));
			return 0;
		}

		AudioEngineAC.nGeneralPrint(new String(version), 4);

		int ret = nInitExtended(config, context);
		if (ret == 0) {
			voiceEngineInitialized = true;
		}
		return ret;
	}

	/**
	 * Destroys the Voice Engine library
	 * @return - 0 for success, error otherwise
	 */
	public static synchronized int terminate()	{
		// Holding the class lock keeps other synchronized calls from seeing _context cleared while
		// native teardown runs. _context is cleared even when nTerminate fails, but the init flag
		// is then left set. In that case init keeps returning 0, and VEsetContext must be called
		// again before any method that uses _context.
		int error = nTerminate();  
		_context = null;
		if (error == 0) {
			voiceEngineInitialized = false;
		}

		return error;

	}

	/**
	 * Creates new Audio Channel
	 * @param p_channelId - pointer to Audio Channel Id Object
	 * @return - 0 for success, error otherwise
	 */
	public static synchronized int createAudioChannel(ACInteger p_channelId) {
		// The new channel id comes back through p_channelId. That id, not the return value, is
		// what the per-channel calls take.
		int error = nCreateAudioChannel(p_channelId);
		return error;
	}

	/**
	 * Destroys Audio Channel
	 * @param channelId - Audio Channel Id
	 * @return - 0 for success, error otherwise
	 */
	public static synchronized int destroyAudioChannel(int channelId) {
		int error = nDestroyAudioChannel(channelId);
		return error;
	}

	/**
	 * Set a local socket address of the specified channel 
	 * @param channelId - Audio Channel Id
	 * @param localObject 
	 * @return -0 for success, error otherwise
	 */
	public static int setLocalAddress(int channelId, AddressAC localObject) {
		// This wrapper, like the other unsynchronized ones, still serializes on the class lock
		// through its static synchronized native.
		int error = nSetLocalAddress(channelId, localObject);
		return error;
	}

	/**
	 * Get the local socket address of the specified channel 
	 * @param channelId - Audio Channel Id
	 * @param p_localObject 
	 * @return -0 for success, error otherwise
	 */
	public static int getLocalAddress(int channelId, AddressAC p_localObject) {
		int error = nGetLocalAddress(channelId, p_localObject);
		return error;
	}

	/**
	 * Set a remote socket address of the specified channel 
	 * @param channelId - Audio Channel Id
	 * @param remoteObject 
	 * @return -0 for success, error otherwise
	 */
	public static int setRemoteAddress(int channelId, AddressAC remoteObject) {
		int error = nSetRemoteAddress(channelId, remoteObject);
		return error;
	}
	
	/**
	 * Get the remote socket address of the specified channel 
	 * @param channelId - Audio Channel Id
	 * @param remoteObject 
	 * @return -0 for success, error otherwise
	 */
	public static int getRemoteAddress(int channelId, AddressAC remoteObject) {
		int error = nGetRemoteAddress(channelId, remoteObject);
		return error;
	}

	/**
	 * Enable/Disable sending and receiving of RTCP packets in the specified channel
	 * @param channelId - Audio Channel Id
	 * @param status - Enable/disable RTCP
	 * @return -0 for success, error otherwise
	 */
	public static int enableRTCP(int channelId, int status) {
		int error = nEnableRTCP(channelId, status);
		return error;
	}

	/**
	 * Gets the RTCP mode of specified channel
	 * @param channelId - Audio Channel Id
	 * @param p_mode - Pointer to RtcpModes enum 
	 * @return -0 for success, error otherwise
	 */
	public static int getRTCPMode(int channelId, ACInteger p_mode) {
		int error = nGetRTCPMode(channelId, p_mode);
		return error;
	}
		
	
	
	/**
	 * Gets network statistics of specified channel
	 * @param channelId - Audio Channel Id
	 * @param p_networkStatisticsAC
	 * @return -0 for success, error otherwise
	 */
	public static int getNetworkStatistics(int channelId, NetworkStatisticsAC p_networkStatisticsAC){
		int error = nGetNetworkStatistics(channelId, p_networkStatisticsAC);
		return error;
	}
	
	

	/**
	 * Starts an Audio Channel
	 * @param channelId - Audio Channel Id
	 * @return -0 for success, error otherwise
	 */
	public static int startAudioChannel(int channelId) {
		int error = nStartAudioChannel(channelId);
		return error;
	}

	/**
	 * Stops an Audio Channel
	 * @param channelId - Audio Channel Id
	 * @return -0 for success, error otherwise
	 */
	public static int stopAudioChannel(int channelId) {
		int error = nStopAudioChannel(channelId);
		return error;
	}

	/**
	 * Opens a channel's receiving and transmission parts and starts data exchange
	 * @param channelId - Audio Channel Id
	 * @return -0 for success, error otherwise
	 */
	public static int startSendAndReceive(int channelId) {
		int error = nStartSendAndReceive(channelId);
		return error;
	}
	
	/**
	 * Stops a channel's receiving and transmission parts and stops data exchange
	 * @param channelId - Audio Channel Id
	 * @return -0 for success, error otherwise
	 */
	public static int stopSendAndReceive(int channelId) {
		int retVal = nStopSendAndReceive(channelId);
		return retVal;
	}

	/**
	 * Starts playback and recording
	 * @return -0 for success, error otherwise
	 */
	public static int startPlayAndRecord() {
		int retVal = nStartPlayAndRecord();
		return retVal;
	}

	/**
	 * Stops playback and recording 
	 * @return -0 for success, error otherwise
	 */
	public static int stopPlayAndRecord() {
		int retVal = nStopPlayAndRecord();
		return retVal;
	}

	/**
	 * Starts recording
	 * @return -0 for success, error otherwise
	 */
	public static int startAudioRecording() {
		int retVal = nStartAudioRecording();
		return retVal;
	}

	/**
	 * Stops recording
	 * @return -0 for success, error otherwise
	 */
	public static int stopAudioRecording() {
		int retVal = nStopAudioRecording();
		return retVal;
	}

	/**
	 * Sets the log level
	 * @param p_logLevel - log level template
	 * @return - 0 for success, error otherwise
	 */
	public static int SetLogLevel(LogLevelParamsAC p_logLevel) {
		int error = nSetLogLevel(p_logLevel);
		return error;
	}
	
	/**
	 * Gets the log level
	 * @return - 0 for success, error otherwise
	 */
	public static int GetLogLevel(LogLevelParamsAC p_logLevel) {
		int error = nGetLogLevel(p_logLevel);
		return error;
	}

	/**
	 * Hold/resume channel to/from hold
	 * @param channelId - Audio Channel Id
	 * @param mode - HoldMode.off = resume, HoldMode.on = hold
	 * @return -0 for success, error otherwise
	 */
	public static int holdAudioChannel(int channelId, EnumsAC.HoldMode mode) {
		// getValue converts the enum to the int the native call takes. A null mode throws
		// NullPointerException before any native call; the other enum-taking wrappers behave the
		// same way.
		return nHoldAudioChannel(channelId, mode.getValue());
	}

	/**
	 * Get channel hold status
	 * @param channelId - Audio Channel Id
	 * @param p_mode - HoldMode
	 * @return -0 for success, error otherwise
	 */
	public static int getHoldAudioChannelMode(int channelId, ACInteger p_mode) {
		return nGetHoldAudioChannelMode(channelId, p_mode);
	}

	/**
	 * Set a speech codec list for the receiving direction of a specified channel 
	 * @param channelId - Audio Channel Id
	 * @param firstCodec - template to codec priority
	 * @return -0 for success, error otherwise
	 */
	public static int setRecvAudioCodecList(int channelId, CodecAC firstCodec) {
		int error = nSetRecvAudioCodecList(channelId, firstCodec);
		return error;
	}
	/**
	 * Get a negotiated speech codec for the receiving direction of a specified channel
	 * @param channelId - Audio Channel Id
	 * @param recvCodec - Pointer to CodecAC
	 * @return -0 for success, error otherwise
	 */	
	public static int getRecvAudioCodec(int channelId, CodecAC recvCodec) {
		int error = nGetRecvAudioCodec(channelId, recvCodec);
		return error;
	}

	/**
	 * Sets send audio codec parameters for a specified channel
	 * @param channelId - Audio Channel Id
	 * @param sendCodec - template with codec priority
	 * @return -0 for success, error otherwise
	 */
	public static int setSendAudioCodec(int channelId, CodecAC sendCodec) {
		int error = nSetSendAudioCodec(channelId, sendCodec);
		return error;
	}

	/**
	 * Get currently used speech codec for the transmission direction of the specified channel
	 * @param channelId - Audio Channel Id
	 * @param p_codec - Pointer to CodecAC
	 * @return -0 for success, error otherwise
	 */
	public static int getSendAudioCodec(int channelId, CodecAC p_codec) {
		int error = nGetSendAudioCodec(channelId, p_codec);
		return error;
	}

	/**
	 * Set or un-set codec controls
	 * @param channelId - Audio Channel Id
	 * @param control - template of desired control
	 * @return - 0 for success, error otherwise
	 */
	public static int setCodecControl(int channelId, EnumsAC.CodecControl control) {
		int error = nSetCodecControl(channelId, control.getValue());
		return error;
	}
	/**
	 * Get current codec control
	 * @param channelId - Audio Channel Id
	 * @param control - Pointer to CodecControl - The current active codec control
	 * @return -0 for success, error otherwise
	 */
	public static int getCodecControl(int channelId, ACInteger control) {
		int error = nGetCodecControl(channelId, control);
		return error;
	}


	/**
	 * Set a voice enhancement parameters
	 * @param channelId - Audio Channel Id
	 * @param ptrVoiceEnhancementParams - pointer to VoiceEnhancementParams
	 * @return -0 for success, error otherwise
	 */
	public static int setVoiceEnhancement(int channelId, VoiceEnhancementParamsAC ptrVoiceEnhancementParams) {
		int error = nSetVoiceEnhancement(channelId, ptrVoiceEnhancementParams);
		return error;
	}

	/**
	 * Get a voice enhancement parameters
	 * @param channelId - Audio Channel Id
	 * @param ptrVoiceEnhancementParams - pointer to VoiceEnhancementParams
	 * @return -0 for success, error otherwise
	 */
	public static int getVoiceEnhancement(int channelId, VoiceEnhancementParamsAC ptrVoiceEnhancementParams) {
		int error = nGetVoiceEnhancement(channelId, ptrVoiceEnhancementParams);
		return error;
	}

	/**
	 * Set conference object
	 * @param channelId - Audio Channel Id
	 * @param enable - enable/disable conference 
	 * @param param - pointer to conference parameters
	 * @return -0 for success, error otherwise
	 */
	public static int setConference(int channelId, boolean enable, ConferenceParamsAC param) {
		int error = nSetConference(channelId, enable, param);
		return error;
	}

	/**
	 * Get conference status and parameters
	 * @param channelId - Audio Channel Id
	 * @param p_enable - pointer to Conference enable/disable status
	 * @param param - pointer to Conference parameters
	 * @return -0 for success, error otherwise
	 */
	public static int getConference(int channelId, Boolean p_enable, ConferenceParamsAC param) {
		int error = nGetConference(channelId, p_enable, param);
		return error;
	}
	
	/**
	 * Set broken connection detection
	 * @param channelId - Audio Channel Id
	 * @param enable - enable/disable broken connection detection
	 * @param ptrBrokenConnectionParams - pointer to broken connection parameters 
	 * @return -0 for success, error otherwise
	 */
	public static int setBrokenConnection(int channelId, boolean enable, BrokenConnectionParamsAC ptrBrokenConnectionParams) {
		int error = nSetBrokenConnection(channelId, enable, ptrBrokenConnectionParams);
		return error;
	}

	/**
	 * Get broken connection detection status and parameters
	 * @param channelId - Audio Channel Id
     * @param p_enable - pointer to broken connection enable/disable status 
	 * @param ptrBrokenConnectionParams - pointer to broken connection parameters 
	 * @return -0 for success, error otherwise
	 */
	public static int getBrokenConnection(int channelId, Boolean p_enable, BrokenConnectionParamsAC ptrBrokenConnectionParams){
		int error = nGetBrokenConnection(channelId, p_enable, ptrBrokenConnectionParams);
		return error;
	}
	
	/**
	 * Register to android Broken Connection Listener Interface
	 * @param brokenConnectionWrapperCallback - callback object including onBrokenConnection class
	 * @return -0 for success, error otherwise
	 */
	public static int registerBrokenConnectionWrapperCallback(BrokenConnectionWrapperCallbackAC brokenConnectionWrapperCallback){
		int error = nRegisterBrokenConnectionWrapperCallback(brokenConnectionWrapperCallback);
		return error;
	}
	
	/**
	 * De-register Android Broken Connection Listener Interface
	 * @return - 0 for success, error otherwise
	 */
	public static int removeBrokenConnectionWrapperCallback(){
		int error = nRemoveBrokenConnectionWrapperCallback();
		return error;
	}
	
	/**
	 * Insert a received RTP packet from the external transport
	 * @param channelId - Audio Channel Id
	 * @param length - packet length
	 * @param data - packet data
	 * @return -0 for success, error otherwise
	 */
	public static int ReceivedRTPPacket(int channelId, byte[] data, int length) {
		// The packet size comes from length, not from data.length, so length must stay within the
		// array.
		int error = nReceivedRTPPacket(channelId, data, length);
		return error;
	}
	
	/**
	 * Insert a received RTCP packet from the external transport
	 * @param channelId - Audio Channel Id
	 * @param length - packet length
	 * @param data - packet data
	 * @return -0 for success, error otherwise
	 */
	public static int ReceivedRTCPPacket(int channelId, byte[] data, int length) {
		// Same size rule as ReceivedRTPPacket.
		int error = nReceivedRTCPPacket(channelId, data, length);
		return error;
	}
	
	/**
	 * Register to android external transport Interface
	 * @param channelId - Audio Channel Id
	 * @param externalTransportWrapperCallback - callback object including sendRtpPacket, sendRtcpPacket, setICECandidates and setSDP classes
	 * @return - 0 for success, error otherwise
	 */
	public static int RegisterExternalTransportWrapperCallback(int channelId, ExternalTransportWrapperCallbackAC externalTransportWrapperCallback) {
		int error = nRegisterExternalTransportWrapperCallback(channelId, externalTransportWrapperCallback);
		return error;
	}
	
	/**
	 * De-register  from android external transport Interface
	 * @param channelId - Audio Channel Id
	 * @return  - 0 for success, error otherwise
	 */
	public static int DeRegisterExternalTransportWrapperCallback(int channelId){
		int error = nDeRegisterExternalTransportWrapperCallback(channelId);
		return error;
	}
	
	/**
	 * Start ICE Transaction
	 * @param channelId - Audio Channel Id
	 * @param p_transactionId - returned ID of opened transaction
	 * @param ptrTransportAddress - pointer to desired transport address
	 * @param ptrSocketParams - socket ID and socket Flags
	 * @param isOffer - to initiate offer or not
	 * @return -0 for success, error otherwise
	 */
	public static int setICETransaction(int channelId, ACInteger p_transactionId, TransportAddressAC ptrTransportAddress, SocketParamsAC ptrSocketParams, boolean isOffer) {
		int error = nSetICETransaction(channelId, p_transactionId, ptrTransportAddress, ptrSocketParams, isOffer);
		return error;		
	}
	
	/**
	 * return string message to send over SIP signal
	 * @param channelId - Audio Channel Id
	 * @param transactionId - ID of ICE transaction
	 * @param ptrMessage - pointer to string message
	 * @param length - length of desired message
	 * @return -0 for success, error otherwise
	 */
	public static int sendICEMessage(int channelId, int transactionId, short[] ptrMessage, int length) {
		int error = nSendICEMessage(channelId, transactionId, ptrMessage, length);
		return error;		
	}
	
	/**
	 * Input SDP message related to specified ICE transaction
	 * @param channelId - Audio Channel Id
	 * @param transactionId - ID of ICE transaction
	 * @param sdpMessage - SDP message
	 * @return -0 for success, error otherwise
	 */
	public static int setICECandidate(int channelId, int transactionId, int sdpMessage) {
		int error = nSetICECandidate(channelId, transactionId, sdpMessage);
		return error;		
	}
	
	/**
	 * Close specified ICE transaction
	 * @param channelId - Audio Channel Id
	 * @param transactionId - ID of ICE transaction
	 * @param result - true / false (succeed /failure)
	 * @return -0 for success, error otherwise
	 */
	public static int closeICETransaction(int channelId, int transactionId, boolean result) {
		int error = nCloseICETransaction(channelId, transactionId, result);
		return error;		
	}
	
	
	/**
	 * Register wrapper class into native layer
	 * @param iceCallback - ICE callback object
	 * @return -0 for success, error otherwise
	 */
	public static int registerICEWrapperCallback(ICEWrapperCallbackAC iceCallback) {
		int error = nRegisterICEWrapperCallback( iceCallback);
		return error;		
	}
	/**
	 * Remove wrapper class callback from native layer
	 * @return -0 for success, error otherwise
	 */
	public static int removeICEWrapperCallback() {
		int error = nRemoveICEWrapperCallback();
		return error;		
	}

	/**
	 * Set audio management mode - AUDIO MANAGEMENT BY ACMVE or AUDIO MANAGEMENT BY APPLICATION
	 * @param mode - audio management mode
	 * @return -0 for success, error otherwise
	 */
	public static int setAudioManagementMode(EnumsAC.audioManagementMode mode) {
		return nSetAudioManagementMode( mode.getValue());
	}

	/**
	 * Audio interruption notification 
	 * @param state - Audio interruption state (ON or OFF)
	 * @return -0 for success, error otherwise
	 */
	public static int audioInterruptionNotifier(EnumsAC.audioInterruptionState state) {
		return nAudioInterruptionNotifier( state.getValue());
	}

	/**
	 * Register to android Audio Interruption Listener Interface
	 * @param audioInterruptionWrapperCallback - callback object including  audioInterruptionNotifier class
	 * @return -0 for success, error otherwise
	 */
	public static int registerAudioInterruptionWrapperCallback(AudioInterruptionWrapperCallbackAC audioInterruptionWrapperCallback) {
		return nRegisterAudioInterruptionWrapperCallback( audioInterruptionWrapperCallback);
	}
	
	/**
	 * De-register from android Audio Interruption Listener Interface
	 * @return -0 for success, error otherwise
	 */
	public static int removeAudioInterruptionWrapperCallback(){
		return nRemoveAudioInterruptionWrapperCallback();
	}
	
	/**
	 * Register to android Audio Routes Listener Interface
	 * @param audioRoutesWrapperCallback - callback object including  onAudioRoutes class
	 * @return -0 for success, error otherwise
	 */
	public static int registerAudioRoutesWrapperCallback(AudioRoutesWrapperCallbackAC audioRoutesWrapperCallback) {
		return nRegisterAudioRoutesWrapperCallback( audioRoutesWrapperCallback);
	}
	
	/**
	 * De-register from android Audio Routes Listener Interface
	 * @return -0 for success, error otherwise
	 */
	public static int removeAudioRoutesWrapperCallback() {
		return nRemoveAudioRoutesWrapperCallback();
	}
	
	/**
	 * Register to android Audio State change Listener Interface
	 * @param audioStateChangeWrapperCallback - callback object including  audioStateChangeNotifier class
	 * @return -0 for success, error otherwise
	 */
	public static int registerAudioStateChangeWrapperCallback(AudioStateChangeWrapperCallbackAC audioStateChangeWrapperCallback) {
		return nRegisterAudioStateChangeWrapperCallback( audioStateChangeWrapperCallback);
	}
	
	/**
	 * De-register from android Audio State change Listener Interface
	 * @return -0 for success, error otherwise
	 */
	public static int removeAudioStateChangeWrapperCallback() {
		return nRemoveAudioStateChangeWrapperCallback();
	}
	
	
	/**
	 * The route enum is converted with getValue; null throws before the native call.
	 */
	public static int setAudioRoute(EnumsAC.audioRouteState audioRouteToSet){
		return nSetAudioRoute(audioRouteToSet.getValue());
	}
	
	/**
	 * The current route comes back through ptr_a; the return value is only the status code.
	 */
	public static int getAudioRoute(ACInteger ptr_a) {
		return nGetAudioRoute(ptr_a);
	}
	
	/**
	 * Register to android Audio Route change Listener Interface
	 * @param audioRouteChangeWrapperCallback - callback object including  audioRouteChangeNotifier  class	
	 * @return -0 for success, error otherwise
	 */
	public static int registerAudioRouteChangeWrapperCallback(AudioRouteChangeWrapperCallbackAC audioRouteChangeWrapperCallback) {
		return nRegisterAudioRouteChangeWrapperCallback( audioRouteChangeWrapperCallback);
	}
	
	/**
	 * De-register from android Audio Route Listener Interface
	 * @return -0 for success, error otherwise
	 */
	public static int removeAudioRouteChangeWrapperCallback() {
		return nRemoveAudioRouteChangeWrapperCallback();
	}
	
	/**
	 * Mute/un-mute specified channel
	 * @param channelId - Audio Channel Id
	 * @param mute - true - mute, false - unmute
	 * @return -0 for success, error otherwise
	 */
	public static int muteAudio(int channelId, boolean mute) {
		int error = nMuteAudio(channelId, mute);
		return error;
	}

	/**
	 * Get current audio channel status
	 * @param channelId - Audio Channel Id
	 * @param p_mute - pointer to audio channel status
	 * @return -0 for success, error otherwise
	 */
	public static int getMuteAudioState(int channelId, Boolean p_mute) {
		int error = nGetMuteAudioState(channelId, p_mute);
		return error;
	}

	/**
	 * Set output gain factor
	 * @param gain - gain factor value
	 * @return -0 for success, error otherwise
	 */
	public static int setDigitalVolumeTX(int gain) {
		int error = nSetDigitalVolumeTX(gain);
		return error;
	}

	/**
	 * Get current output gain factor
	 * @param p_gain - pointer to gain factor value
	 * @return -0 for success, error otherwise
	 */
	public static int getDigitalVolumeTX(ACInteger p_gain) {
		int error = nGetDigitalVolumeTX(p_gain);
		return error;
	}

	/**
	 * Set input gain factor
	 * @param gain - gain factor value
	 * @return -0 for success, error otherwise
	 */
	public static int setDigitalVolumeRX(int gain) {
		int error = nSetDigitalVolumeRX(gain);
		return error;
	}

	/**
	 * Get current input gain factor
	 * @param p_gain - pointer to gain factor value
	 * @return -0 for success, error otherwise
	 */
	public static int getDigitalVolumeRX(ACInteger p_gain) {
		int error = nGetDigitalVolumeRX(p_gain);
		return error;
	}

	/**
	 * Set Voice engine mixer analog gain volume
	 * @param vol - analog gain value
	 * @return -0 for success, error otherwise
	 */
	public static int SetAnalogVolumeRX(int vol) {
		int error = nSetAnalogVolumeRX(vol);
		return error;
	}

	/**
	 * Get Voice engine mixer analog gain 
	 * @param p_vol - pointer to analog gain value
	 * @return -0 for success, error otherwise
	 */
	public static int GetAnalogVolumeRX(ACInteger p_vol) {
		int error = nGetAnalogVolumeRX(p_vol);
		return error;
	}
	
	/**
	 * Get Voice engine mixer maximal possible value of analog gain 
	 * @param p_vol - pointer to maximal analog gain value
	 * @return -0 for success, error otherwise
	 */
	public static int GetMaxAnalogVolumeRX(ACInteger p_vol) {
		int error = nGetMaxAnalogVolumeRX(p_vol);
		return error;
	}

	/**
	 * Set Voice engine mixer gain relative to existing value
	 * @param relativeVol - relative value
	 * @return -0 for success, error otherwise
	 */
	public static int SetRelativeVolumeRX(int relativeVol) {
		int error = nSetRelativeVolumeRX(relativeVol);
		return error;
	}

	/**
	 * Get MediaLib version 
	 * @return - AudioEngine version string
	 */
	public static String getVersion() {
		return nGetVersion();
	}

	/**
	 * Set Analog volume API usage flag
	 * @param flag - enable/disable to use Analog volume API
	 * @return -0 for success, error otherwise
	 */
	public static int setAnalogVolumeUIFlag(boolean flag){
		// Writes a static flag on AudioIF directly, without native code or the class lock, and
		// always returns 0.
		AudioIF.flagUseVolumeUI = flag;
		return 0;
	}


	/**
	 * Opens/closes bluetooth device
	 * @param enable -  bluetooth state enable / disable
	 * @return -0 for success, error otherwise
	 */
	public static synchronized int setBluetooth (boolean enable) {
		int error =  nSetBluetooth(enable);
		return error;
	}
	
	/**
	 * get bluetooth activation
	 * @param p_enable -  bluetooth state enable / disable
	 * @return  -0 for success, error otherwise
	 */
	public static int getBluetooth (Boolean p_enable) {
		int error = nGetBluetooth(p_enable);
		return error;
	}
	
	/**
	 * Set loudspeaker mode on/off
	 * @param mode -loudspeaker route state
	 * @return -0 for success, error otherwise
	 */
	public static synchronized int setLoudspeaker(boolean mode) {
		int error =  nSetLoudspeaker(mode);
		return error;
	}
	
	/**
	 * Get loudspeaker mode on/off
	 * @param p_mode -loudspeaker route state
	 * @return -0 for success, error otherwise
	 */
	public static int getLoudspeakerMode(Boolean p_mode) {
		int error =  nGetLoudspeaker(p_mode);
		return error;
	}

	
	/**
	 * Set internal tone feedback, if adapter is capable or not
	 * @param channelId - Audio Channel Id
	 * @param tone - tone state
	 * @return -0 for success, error otherwise
	 */
	public static int setToneFeedback(int channelId, boolean tone) {
		int error = nSetToneFeedback(channelId, tone);
		return error;
	}
	
	/**
	 * Set to send tones also In-band or not
	 * @param channelId - Audio Channel Id
	 * @param mode - DTMF sending mode enum template
	 * @param attenuationDB - attenuation in DB
	 * @return -0 for success, error otherwise
	 */
	public static int setToneSendMode(int channelId, EnumsAC.DtmfMode mode, int attenuationDB) {
		int error = nSetToneSendMode(channelId, mode.getValue(), attenuationDB);
		return error;
	}
	
	/**
	 * Sends dtmf tone including RFC2833
	 * @param channelId - Audio Channel Id
	 * @param toneNumber - desired tone code
	 * @param volumeLevel - desired level in DB
	 * @return -0 for success, error otherwise
	 */
	public static int sendTone(int channelId, int toneNumber, int volumeLevel) {
		int error = nSendTone(channelId, toneNumber, volumeLevel);
		return error;
	}
	
	
	/**
	 * Stops sending dtmf tone including RFC2833
	 * @param channelId - Audio Channel Id
	 * @return -0 for success, error otherwise
	 */
	public static int stopSendTone(int channelId) {
		int error = nStopSendTone( channelId);
		return error;
	}
	
	/**
	 * Play given tone locally
	 * @param toneCode - desired tone
	 * @param toneDurationMS - desired duration in ms
	 * @return -0 for success, error otherwise
	 */
	public static int playTone(int toneCode, int toneDurationMS) {
		int error = nPlayTone(toneCode, toneDurationMS);
		return error;
	}
	
	/**
	 * Stop local tone playout 
	 * @return -0 for success, error otherwise
	 */
	public static int stopPlayTone () {
		int error = nStopPlayTone();
		return error;
	}
	
	/**
	 * Play given file in specific format locally
	 * @param fileName - desired file path
	 * @param fileType - desired file type 
	 * @param mixType - desired file mix-type 
	 * @param loop - number of playing repeats as 0,1,2...
	 * @return -0 for success, error otherwise
	 */
	public static int playFile(String fileName, EnumsAC.FileType fileType, EnumsAC.MixOption mixType, int loop) {
		// getValue of FileType and MixOption supplies the short values the native call takes. A
		// null enum throws before the native call.
		return nPlayFile( fileName, fileType.getValue(), mixType.getValue(), loop);
	}
	
	/**
	 * pause/resume local file play 
	 * @param pause - pause or continue play
	 * @return -0 for success, error otherwise
	 */
	public static int pausePlayFile(boolean pause) {
		return nPausePlayFile( pause);
	}
	
	/**
	 * stop local file play
	 * @return -0 for success, error otherwise
	 */
	public static int stopPlayFile() {
		return nStopPlayFile();
	}
	
	/**
	 * check if local file is in play 
	 * @param res - true if in play, false if not
	 * @return -0 for success, error otherwise
	 */
	public static int isPlayFileActive(Boolean res) {
		return nIsPlayFileActive( res);
	}
	
	/**
	 * send given file in specific format locally
	 * @param channelId - Audio Channel Id
	 * @param fileName - desired file path
	 * @param fileType - desired file type 
	 * @param mixType - desired file mix-type 
	 * @param loop - number of playing repeats as 0,1,2...
	 * @return -0 for success, error otherwise
	 */
	public static int sendFile(int channelId, String fileName, EnumsAC.FileType fileType, EnumsAC.MixOption mixType, int loop) {
		return nSendFile( channelId, fileName, fileType.getValue(), mixType.getValue(), loop);
	}
	
	/**
	 * pause/resume rtp file sending 
	 * @param channelId - Audio Channel Id
	 * @param pause - pause or continue play
	 * @return -0 for success, error otherwise
	 */
	public static int pauseSendFile(int channelId, boolean pause) {

		return nPauseSendFile( channelId, pause);
	}
	
	/**
	 * stop rtp file sending
	 * @param channelId - channel id
	 * @return -0 for success, error otherwise
	 */
	public static int stopSendFile(int channelId) {

		return nStopSendFile( channelId);
	}
	
	/**
	 * check if rtp file is in sending
	 * @param channelId - Audio Channel Id
	 * @param res - true if in play, false if not
	 * @return -0 for success, error otherwise
	 */
	public static int isSendFileActive(int channelId, Boolean res) {
		return nIsSendFileActive( channelId, res);
	}
		
	/**
	 * Register to android end of file Listener Interface
	 * @param endOfFileWrapperCallback - callback object including  onEndOfFile class	
	 * @return -0 for success, error otherwise
	 */
	public static int registerEndOfFileWrapperCallback(EndOfFileWrapperCallbackAC endOfFileWrapperCallback) {
		return nRegisterEndOfFileWrapperCallback( endOfFileWrapperCallback);
	}
	
	/**
	 * De-register from android end of file Listener Interface
	 * @return -0 for success, error otherwise
	 */
	public static int removeEndOfFileWrapperCallback() {
		return nRemoveEndOfFileWrapperCallback();
	}
	
	/**
	 * start debug recording
	 * @param param - object including  all debug recording parameters	
	 * @return -0 for success, error otherwise
	 */
	public static int startDebugRecording(DebugRecordingParamsAC param){
		return nStartDebugRecording( param);
	}

	/**
	 * stop debug recording
	 * @param channelNr - debug recording channel id
	 * @param recType - debug recording type
	 * @return -0 for success, error otherwise
	 */
	public static int stopDebugRecording(int channelNr, int recType){
		return nStopDebugRecording( channelNr, recType);
	}
	
	
	/**
	 * start call recording
	 * @param param - object including  all call recording parameters	
	 * @return -0 for success, error otherwise
	 */
	public static int startRecordingCall(RecordingParamsAC param){
		return nStartRecordingCall( param);
	}

	/**
	 * stop call recording
	 * @return -0 for success, error otherwise
	 */
	public static int stopRecordingCall(){
		return nStopRecordingCall();
	}

	/**
	 * start playout recording
	 * @param filename - full path of recorded file	
	 * @param filetype - format of recorded file
	 * @param linkColor - set recorded file mix type
	 * @param iNumberOfMilliseconds - set recording duration time (in msec)
	 * @return -0 for success, error otherwise
	 */
	public static int startRecordingPlayout(String filename, EnumsAC.FileType filetype, int linkColor, int iNumberOfMilliseconds) {
		// Unlike playFile, the mix type here is a plain int passed as is; only the file type goes
		// through getValue.
		return nStartRecordingPlayout( filename, filetype.getValue(), linkColor, iNumberOfMilliseconds);
	}

	/**
	 * stop playout recording
	 * @return -0 for success, error otherwise
	 */
	public static int stopRecordingPlayout(){
		return nStopRecordingPlayout();
	}

	/**
	 * start microphone recording
	 * @param filename - full path of recorded file	
	 * @param filetype - format of recorded file
	 * @param linkColor - set recorded file mix type
	 * @param iNumberOfMilliseconds - set recording duration time (in msec)
	 * @return -0 for success, error otherwise
	 */
	public static int startRecordingMicrophone(String filename, EnumsAC.FileType filetype, int linkColor, int iNumberOfMilliseconds) {
		return nStartRecordingMicrophone( filename, filetype.getValue(), linkColor, iNumberOfMilliseconds);
	}
	
	/**
	 * stop microphone recording
	 * @return -0 for success, error otherwise
	 */
	public static int stopRecordingMicrophone(){
		return nStopRecordingMicrophone();
	}

	/**
	 * start rx rtp recording 
	 * @param channelId - audio channel ID	
	 * @param rtpDumpFileName - rtp dump file absolute path
	 * @param amrDecoderMode - decoder mode (AMRNetworkMode)
	 * @return -0 for success, error otherwise
	 */
	public static int startRecordingRxRTP(int channelId, String rtpDumpFileName, int amrDecoderMode) {
		return nStartRecordingRxRTP( channelId, rtpDumpFileName, amrDecoderMode);
	}

	/**
	 * stop rx rtp recording
	 * @param channelId - audio channel ID	
	 * @return -0 for success, error otherwise
	 */
	public static int stopRecordingRxRTP(int channelId) {
		return nStopRecordingRxRTP(channelId);
	}

	/**
	 * start tx rtp recording
	 * @param channelId - audio channel ID	
	 * @param rtpDumpFileName - rtp dump file name
	 * @param amrDecoderMode - decoder mode (AMRNetworkMode)
	 * @return -0 for success, error otherwise
	 */
	public static int startRecordingTxRTP(int channelId, String rtpDumpFileName, int amrDecoderMode) {
		return nStartRecordingTxRTP( channelId, rtpDumpFileName, amrDecoderMode);
	}
	
	/**
	 * stop call data recording
	 * @return -0 for success, error otherwise
	 */
	public static int stopRecordingCallData() {
		return nStopRecordingCallData();
	}
	
	/**
	 * start call data recording
	 * @param rtpDumpFileName - rtp dump file name
	 * @param remoteAddress - array of IP address, additional dumps to save
	 * @return -0 for success, error otherwise
	 */
	public static int startRecordingCallData(String rtpDumpFileName, String[] remoteAddress){
		return nStartRecordingCallData(rtpDumpFileName, remoteAddress);
	}
	
	/**
	 * stop tx rtp recording 
	 * @param channelId - audio channel ID	
	 * @return -0 for success, error otherwise
	 */
	public static int stopRecordingTxRTP(int channelId){
		return nStopRecordingTxRTP(channelId);
	}
	
	/**
	 * Set EC parameters  
	 * @param enable - enable/disable ec
	 * @param param - ec parameters
	 * @return -0 for success, error otherwise
	 */
	public static int setEC(boolean enable, ECParamsAC param) {
		return nSetEC(enable , param);
	}
	
	/**
	 * Get EC parameters  
	 * @param p_enable - ec enable/disable status
	 * @param param - tx ec parameters
	 * @return -0 for success, error otherwise
	 */
	public static int getEC(Boolean p_enable, ECParamsAC param) {
		return nGetEC(p_enable, param);
	}
	
	/**
	 * ANC status, not applied - always returns 0
	 * @return - 0
	 */
	public static int getANC(Boolean p_enable, ANCParamsAC param) {
		return 0;
	}
	
	/**
	 * ANC control, not applied - always returns 0
	 * @return - 0
	 */
	public static int setANC(boolean enable, ANCParamsAC param) {
		return 0;
	}
	
	/**
	 * Set Tx NS for ACNLP or not
	 * @param enable - true for enable, false for disable
	 * @return none
	 */
	public static void setTxNSForAcnlp(boolean enable) {
		// A plain static field on AudioIF, not a native setting and separate from setTxNS. No lock
		// is taken.
		AudioIF.enableNoiseSuppression = enable;
	}
	
	/**
	 * Get the status if NS for ACNLP is set or not
	 * @return the status of NS for ACNLP
	 */
	public static boolean getTxNSForAcnlp() {
		return AudioIF.enableNoiseSuppression;
	}
	
	/**
	 * Set TX NS parameters
	 * @param enable - enable/disable ns
	 * @param param - tx ns parameters
	 * @return -0 for success, error otherwise
	 */
	public static int setTxNS(boolean enable, NSParamsAC param) {
		return nSetTxNS(enable , param);
	}
	
	/**
	 * Get TX NS parameters
	 * @param p_enable - pointer to returned ns enable/disable status
	 * @param param - tx ns parameters
	 * @return -0 for success, error otherwise
	 */
	public static int getTxNS(Boolean p_enable, NSParamsAC param) {
		return nGetTxNS(p_enable, param);
	}
	
	// RX NS PARAMS
	/**
	 * Set RX NS parameters
	 * @param enable - enable/disable ns
	 * @param param - rx ns parameters
	 * @param channelId - Audio Channel Id
	 * @return -0 for success, error otherwise
	 */
	public static int setRxNS(boolean enable, NSParamsAC param, int channelId) {
		return nSetRxNS(enable , param, channelId);
	}
	
	/**
	 * Get RX NS parameters
	 * @param p_enable - pointer to returned ns enable/disable status
	 * @param param - rx ns parameters
	 * @param channelId - Audio Channel Id
	 * @return -0 for success, error otherwise
	 */
	public static int getRxNS(Boolean p_enable, NSParamsAC param, int channelId) {
		return nGetRxNS(p_enable, param, channelId);
	}
	
	/**
	 * Adaptive Jitter Buffer configurations
	 * @param channelId - Audio Channel Id
	 * @param enable - enable/disable Adaptive Jitter Buffer processing
	 * @return -0 for success, error otherwise
	 */
	public static int setTxJB(int channelId, boolean enable) {
		return nSetTxJB(channelId, enable);
	}
	
	/**
	 * Adaptive Jitter Buffer configurations
	 * @param channelId - Audio Channel Id
	 * @param p_enable - pointer to returned Adaptive Jitter Buffer status
	 * @return -0 for success, error otherwise
	 */
	public static int getTxJB(int channelId, Boolean p_enable ) {
		return nGetTxJB(channelId, p_enable);
	}	
	
	/**
	 * Set VAD configurations
	 * @param channelId - Audio Channel Id
	 * @param enable - enable/disable VAD processing
	 * @param vadParams - VAD parameters
	 * @return -0 for success, error otherwise
	 */
	public static int setVad(int channelId, boolean enable, VADParamsAC vadParams) {
		return nSetVad(channelId, enable, vadParams);
	}
	
	/**
	 * Get VAD configurations
	 * @param channelId - Audio Channel Id
	 * @param p_enable - pointer to returned VAD status
	 * @param vadParams - VAD parameters
	 * @return -0 for success, error otherwise
	 */
	public static int getVad(int channelId, Boolean p_enable, VADParamsAC vadParams ) {
		return nGetVad(channelId, p_enable, vadParams);
	}
		
	/**
	 * Set RTCPXR configurations
	 * @param channelId - Audio Channel Id - 
	 * @param isXREnabled - enable/disable 
	 * @param isConfEnabled - preferences 
	 * @return -0 for success, error otherwise
	 */
	public static int SetRTCPXR(int channelId, boolean isXREnabled, boolean isConfEnabled) {
		return nSetRTCPXR( channelId, isXREnabled, isConfEnabled);
	}
	
	/**
	 * Set RTCPXR alert configurations
	 * @param channelId - Audio Channel Id - 
	 * @param enable - enable/disable 
	 * @param p_params - alert parameters
	 * @return -0 for success, error otherwise
	 */
	public static int SetRTCPXRAlerts(int channelId, boolean enable, RtcpXrAlertsParamsAC p_params) {
		return nSetRTCPXRAlerts( channelId, enable, p_params);
	}

	/**
	 * Register to android rtcp xr alert Listener Interface
	 * @param rtcpXrAlertWrapperCallback - callback object including onRtcpXrAlert class
	 * @return -0 for success, error otherwise
	 */
	public static int RegisterRtcpXrAlertWrapperCallback(RtcpXrAlertWrapperCallbackAC rtcpXrAlertWrapperCallback) {
		return nRegisterRtcpXrAlertWrapperCallback( rtcpXrAlertWrapperCallback);
	}
	
	/**
	 * Register to android Rtcp XR report Listener Interface
	 * @param rtcpXrReportWrapperCallback - callback object including ReportReady class
	 * @return -0 for success, error otherwise
	 */
	public static int RegisterRtcpXrReportWrapperCallback(RtcpXrReportWrapperCallbackAC rtcpXrReportWrapperCallback) {
		return nRegisterRtcpXrReportWrapperCallback( rtcpXrReportWrapperCallback);
	}
	
	/**
	 * De-register from android rtcp xr alert Listener Interface
	 * @return -0 for success, error otherwise
	 */
	public static int RemoveRtcpXrAlertWrapperCallback() {
		return nRemoveRtcpXrAlertWrapperCallback();
	}
	
	/**
	 * De-register from android Rtcp XR report Listener Interface
	 * @return -0 for success, error otherwise
	 */
	public static int RemoveRtcpXrReportWrapperCallback() {
		return nRemoveRtcpXrReportWrapperCallback();
	}

		
	/**
	 * Set QoS status
	 * @param channelId - Audio Channel Id
	 * @param status - enable/disable QoS 
	 * @return -0 for success, error otherwise
	 */
	public static int setQoSStatus(int channelId, boolean status) {
		return nSetQoSStatus( channelId , status);
	}
	
	/**
	 * Get QoS status
	 * @param channelId - Audio Channel Id
	 * @param p_status - pointer to QoS status
	 * @return -0 for success, error otherwise
	 */
	public static int getQoSStatus(int channelId, Integer p_status) {
		return nGetQoSStatus( channelId , p_status);
	}
	
	/**
	 * Register to android QoS Report Listener Interface
	 * @param qosReportCallback - callback object including onQoSReport class
	 * @return -0 for success, error otherwise
	 */
	public static int RegisterQoSReportWrapperCallback(QoSReportWrapperCallbackAC qosReportCallback) {
		return nRegisterQoSReportWrapperCallback( qosReportCallback);
	}
	
	/**
	 * De-register from android QoS Report Listener Interface
	 * @return -0 for success, error otherwise
	 */
	public static int RemoveQoSReportWrapperCallback() {
		return nRemoveQoSReportWrapperCallback();
	}
	
	/**
	 * Set QoE status
	 * @param channelId - Audio Channel Id
	 * @param status - enable/disable QoE 
	 * @return -0 for success, error otherwise
	 */
	public static int setQoEStatus(int channelId, boolean status) {
		return nSetQoEStatus( channelId , status);
	}
	
	/**
	 * Counterpart of setQoEStatus. The status comes back through val, as with getQoSStatus.
	 */
	public static int getQoEStatus(int channelId, Integer val) {
		return nGetQoEStatus( channelId , val);
	}

	/**
	 * Register to android QoE Report Listener Interface
	 * @param qoeCallback - callback object including onRatingAvailableNotifier class
	 * @return -0 for success, error otherwise
	 */
	public static int RegisterQoEReportWrapperCallback(QoEReportWrapperCallbackAC qoeCallback) {
		return nRegisterQoEReportWrapperCallback( qoeCallback);
	}
	
	/**
	 * De-register from android QoE Report Listener Interface
	 * @return -0 for success, error otherwise
	 */
	public static int RemoveQoEReportWrapperCallback() {
		return nRemoveQoEReportWrapperCallback();
	}
	
	/**
	 * Test RTP Packet Loss
	 * @param channelId - Audio Channel Id
	 * @param enable - enable/disable receiving packet loss test
	 * @param percentage - percentage of receiving packet loss
	 * @param consecutive - length of consecutive packets lost
	 * @return -0 for success, error otherwise
	 */
	public static int testRtpPacketLoss(int channelId, boolean enable, int percentage, int consecutive) {
		return nTestRtpPacketLoss( channelId, enable, percentage, consecutive);
	}
	
	// SRTP interface

	/**
	 * Set TxSRTP related parameters
	 * @param channelId - Audio Channel Id
	 * @param ptrSRTPParams - pointer to struct of SRTPParamsAC
	 * @return -0 for success, error otherwise
	 */
	public static int SetTxSRTP(int channelId, SRTPParamsAC ptrSRTPParams){
		// The key array is read from the params object and passed as its own argument next to it.
		// A null ptrSRTPParams throws NullPointerException here, before the native call.
		return nSetTxSRTP( channelId, ptrSRTPParams, ptrSRTPParams.key);
	}

	/**
	 * Set RxSRTP related parameters
	 * @param channelId - Audio Channel Id
	 * @param ptrSRTPParams - pointer to struct of SRTPParamsAC
	 * @return -0 for success, error otherwise
	 */
	public static int SetRxSRTP(int channelId, SRTPParamsAC ptrSRTPParams){
		// Same key hand-off as SetTxSRTP.
		return nSetRxSRTP( channelId, ptrSRTPParams, ptrSRTPParams.key);
	}

	/**
	 * Stop Tx traffic SRTP
	 * @param channelId - Audio Channel Id
	 * @return -0 for success, error otherwise
	 */
	public static int StopTxSRTP(int channelId){
		return nStopTxSRTP( channelId);
	}

	/**
	 * Stop Rx traffic SRTP
	 * @param channelId - Audio Channel Id
	 * @return -0 for success, error otherwise
	 */
	public static int StopRxSRTP(int channelId){
		return nStopRxSRTP( channelId);
	}

	/**
	 * Set redundancy mode, redundancy level and redundant bitrate
	 * @param channelId - Audio Channel Id
	 * @param ptrMLRParams - pointer to struct of MLRParamsAC
	 * @return -0 for success, error otherwise
	 */
	public static int SetMLRedundancy(int channelId, MLRParamsAC ptrMLRParams){
		return nSetMLRedundancy( channelId, ptrMLRParams);
	}

	/**
	 * Get redundancy mode, redundancy level and redundant bitrate
	 * @param channelId - Audio Channel Id
	 * @param ptrMLRParams - pointer to struct of MLRParamsAC
	 * @return -0 for success, error otherwise
	 */
	public static int GetMLRedundancy(int channelId, MLRParamsAC ptrMLRParams){
		return nGetMLRedundancy( channelId, ptrMLRParams);
	}

	/**
	 * Set new desired RTA (Redundant Time Aware) configuration
	 * @param channelId - Audio Channel Id
	 * @param ptrRTAParams - pointer to struct of RTAParamsAC
	 * @return -0 for success, error otherwise
	 */
	public static int SetRTAConfig(int channelId, RTAParamsAC ptrRTAParams){
		return nSetRTAConfig( channelId, ptrRTAParams);
	}

	/**
	 * Get current RTA (Redundant Time Aware) configuration
	 * @param channelId - Audio Channel Id
	 * @param ptrRTAParams - pointer to struct of RTAParamsAC
	 * @return -0 for success, error otherwise
	 */
	public static int GetRTAConfig(int channelId, RTAParamsAC ptrRTAParams){
		return nGetRTAConfig( channelId, ptrRTAParams);
	}

	/**
	 * Set the SILK encoder configuration
	 * @param channelId - Audio Channel Id
	 * @param silkParams - structure containing silk parameters
	 * @return -0 for success, error otherwise
	 */
	public static int SetSILKConfig(int channelId, SILKParamsAC silkParams){
		return nSetSILKConfig(channelId, silkParams);
	}
	
	
	/**
	 * Get the SILK encoder configuration
	 * @param channelId - Audio Channel Id
	 * @param silkParams - structure containing silk parameters
	 * @return -0 for success, error otherwise
	 */
	public static int GetSILKConfig(int channelId, SILKParamsAC silkParams){
		return nGetSILKConfig(channelId, silkParams);
	}
	
	
	/**
	 * Configures current redundancy level
	 * @param channelId - Audio Channel Id
	 * @param redundancyLevel - desired redundancy level
	 * @return -0 for success, error otherwise
	 */
	public static int SetSILKRedundancyLevel(int channelId, int redundancyLevel) {
		return nSetSILKRedundancyLevel(channelId, redundancyLevel);
	}
	
	
	/**
	 * Get current redundancy level 
	 * @param channelId - Audio Channel Id
	 * @param p_redundancyLevel - pointer to current redundancy level
	 * @return -0 for success, error otherwise
	 */
	public static int GetSILKRedundancyLevel(int channelId, ACInteger p_redundancyLevel) {
		return nGetSILKRedundancyLevel(channelId, p_redundancyLevel);
	}
	
	
	/**
	 * Configures OPUS bit rate, complexity
	 * @param channelId - Audio Channel Id
	 * @param opusParams - structure containing OPUS parameters
	 * @return - 0 for success, error otherwise
	 */
	public static int SetOPUSConfig(int channelId, OPUSParamsAC opusParams) {
		return nSetOPUSConfig(channelId, opusParams);
	}
	
	
	/**
	 * Gets current OPUS bit rate, complexity
	 * @param channelId - Audio Channel Id
	 * @param opusParams - structure containing OPUS parameters
	 * @return - 0 for success, error otherwise
	 */
	public static int GetOPUSConfig(int channelId, OPUSParamsAC opusParams) {
		return nGetOPUSConfig(channelId, opusParams);
	}
	
	
	/**
	 * configures AJB (Adaptive Jitter Buffer)
	 * @param channelId - Audio Channel Id
	 * @param ajbParams - structure containing AJB parameters
	 * @return - 0 for success, error otherwise 
	 */
	public static int setAJB(int channelId, AJBParamsAC ajbParams) {
		return nSetAJB(channelId, ajbParams);
	}
	
	
	/**
	 * Return current AJB (Adaptive Jitter Buffer) params
	 * @param channelId - Audio Channel Id
	 * @param ajbParams - structure containing AJB parameters
	 * @return - 0 for success, error otherwise
	 */
	public static int getAJB(int channelId, AJBParamsAC ajbParams) {
		return nGetAJB(channelId, ajbParams);
	}
		
		
		
	
////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Enable/Disable the Tx AGC module 
	 * @param enable - enable or disable Tx AGC
	 * @param mode - tx agc mode
	 * @return -0 for success, error otherwise
	 */
	public static int setTxAGC(boolean enable, AGCModeAC mode)
	{
		return nSetTxAGC( enable, mode);
	}
	
	
	/**
	 * Gets the status of TxAGC and mode 
	 * @param ptrEnable - status of TxAGC
	 * @param ptrMode - tx agc mode
	 * @return -0 for success, error otherwise
	 */
	public static int getTxAGC(Boolean ptrEnable, AGCModeAC ptrMode){
		return nGetTxAGC( ptrEnable, ptrMode);
	}

	
	/**
	 * apply AGC on incoming media stream
	 * @param channelId - Audio Channel Id
	 * @param enable - enable/disable AGC incoming processing 
	 * @param mode - rx agc mode
	 * @return -0 for success, error otherwise
	 */
	public static int setRxAGC(int channelId, boolean enable, AGCModeAC mode)	{
		return nSetRxAGC( channelId, enable, mode);
	}
	
	
	/**
	 * detect if AGC applied on incoming media stream 
	 * @param channelId - Audio Channel Id
	 * @param ptrEnable - ptr to enable/disable AGC incoming processing 
	 * @param ptrMode - ptr to rx agc mode
	 * @return -0 for success, error otherwise
	 */
	public static int getRxAGC(int channelId, Boolean ptrEnable, AGCModeAC ptrMode)	{
		return nGetRxAGC(channelId, ptrEnable, ptrMode);
	}
	
	/**
	 * set Tx AGC for AGC method
	 * @param TxAGCParams - ptr to Tx AGC parameters
	 * @return -0 for success, error otherwise
	 */
	public static int setTxAGCConfig(AGCParamsAC TxAGCParams)	{
		return nSetTxAGCConfig( TxAGCParams);
	}
	
	/**
	 * get Tx AGC for AGC method
	 * @param TxAGCParams - ptr to Tx AGC parameters
	 * @return -0 for success, error otherwise
	 */
	public static int getTxAGCConfig(AGCParamsAC TxAGCParams)	{
		return nGetTxAGCConfig( TxAGCParams);
	}
		
	/**
	 * set Rx AGC for AGC method
	 * @param channelId - Audio Channel Id
	 * @param RxAGCParams - ptr to Rx AGC parameters
	 * @return -0 for success, error otherwise
	 */
	public static int setRxAGCConfig(int channelId, AGCParamsAC RxAGCParams)	{
		return nSetRxAGCConfig( channelId, RxAGCParams);
	}
	
	
	/**
	 * get Rx AGC for AGC method
	 * @param channelId - Audio Channel Id
	 * @param RxAGCParams - ptr to Rx AGC parameters
	 * @return -0 for success, error otherwise
	 */
	public static int getRxAGCConfig(int channelId, AGCParamsAC RxAGCParams)	{
		return nGetRxAGCConfig(channelId, RxAGCParams);
	}
////////////////////////////////////////////////////////////////////////////////////////////////////


	
//////////////////////////WRAPPER START ///////////////////////////////

	/**
	 * Register Audio callback
	 * @param audioCallback - AC audio callback
	 * @return -0 for success, error otherwise
	 */
	public static int RegisterAudioCallback(AudioCallbackAC audioCallback)
	{
		return nRegisterAudioCallback( audioCallback);
	}

	/**
	 * remove Audio callback 
	 * @return -0 for success, error otherwise
	 */
	public static int RemoveAudioCallback()
	{
		return nRemoveAudioCallback();
	}

	/**
	 * Set Audio callback for a specific channel 
	 * @param channelId - Audio Channel Id
	 * @param enable - enable/disable callback
	 * @return -0 for success, error otherwise
	 */
	public static int SetAudioCallbackStatus(int channelId, boolean enable)
	{
		return nSetAudioCallbackStatus( channelId, enable);
	}
	
	/**
	 * Register Encryption callbacks 
	 * @param encryptionCallbackAC - tx,rx,IsEncryptionEnabled callbacks 
	 * @return -0 for success, error otherwise
	 */
	public static int RegisterEncryptionCallbacks(EncryptionCallbacksAC encryptionCallbackAC)
	{
		return nRegisterEncryptionCallbacks( encryptionCallbackAC);
	}
	
	/**
	 * DeRegister Encryption callbacks 
	 * @return -0 for success, error otherwise
	 */
	public static int RemoveEncryptionCallbacks()
	{
		return nRemoveEncryptionCallbacks();
	}
	
	/**
	 * Set Encryption callbacks status
	 * @param channelId - Audio Channel Id
	 * @param enable - true for enable, false for disable
	 * @return -0 for success, error otherwise
	 */
	public static int SetEncryptionCallbacksStatus(int channelId, boolean enable)
	{
		return nSetEncryptionCallbacksStatus( channelId, enable);
	}
	
	/**
	 * Check if specific qaRecorder is initialized
	 * @param channel - channel number
	 * @param qaRecorderId - qaRecorder ID
	 * @return - true if initialized, false if not
	 */
	public static boolean isQaRecordingInitialized(int channel, int qaRecorderId)
	{
		return nIsQaRecordingInitialized( channel, qaRecorderId);

	}
	
	/**
	 * Prepare QA recording
	 * @param channel - channel number
	 * @param qaRecorderId - qaRecorder ID
	 * @param outputFile - wav file path
	 * @return -0 for success, error otherwise
	 */
	public static int prepareQaRecording(int channel, int qaRecorderId, String outputFile)
	{
		return nPrepareQaRecording( channel, qaRecorderId, outputFile);
	}
	
	/**
	 * Start QA recording
	 * @param channel - channel number
	 * @param qaRecorderId - qaRecorder ID
	 * @return -0 for success, error otherwise
	 */
	public static int startQaRecording(int channel, int qaRecorderId)
	{
		return nStartQaRecording( channel, qaRecorderId);
	}
	
	/**
	 * Stop QA recording 
	 * @param channel - channel number
	 * @param qaRecorderId - qaRecorder ID
	 * @return -0 for success, error otherwise
	 */
	public static int stopQaRecording(int channel, int qaRecorderId)
	{
		return nStopQaRecording( channel, qaRecorderId);
	}
	
	
	/**
	 * nSetGainControl is itself public, so callers can reach the native call with or without this
	 * wrapper.
	 */
	public static int setGainControl(int gainControlLevel)
	{
		return nSetGainControl( gainControlLevel);

	}
	
	/**
	 * nSetPredefinedGain is itself public, so callers can reach the native call with or without
	 * this wrapper.
	 */
	public static int setPredefinedGain(int gainValue)
	{
		return nSetPredefinedGain( gainValue);

	}
	
	/**
	 * Configure AJB mode to advanced
	 * @param channelId - Audio Channel Id
	 * @param isAdvancedAJBModeOn - if advanced AJB must switch to Advanced mode
	 * @return -0 for success, error otherwise
	 */
	public static int setAdvancedJBEnable(int channelId, boolean isAdvancedAJBModeOn)
	{
		return nSetAdvancedJBEnable( channelId, isAdvancedAJBModeOn);
	}
	
	/**
	 * Hands the given context to native code only; _context is not changed.
	 */
	public static int UnitTest(Context context)
	{
		return nUnitTest( context);
	}
	
	/**
	 * Register to android UIModeWrapper callback
	 * @param callbackAC - AC callback
	 * @return -0 for success, error otherwise
	 */
	public static int RegisterUIModeWrapperCallback(UIModeWrapperCallbackAC callbackAC){
		return nRegisterUIModeWrapperCallback( callbackAC);
	}
		
	/**
	 * De-Register to android UIModeWrapper callback
	 * @return -0 for success, error otherwise
	 */
	public static int RemoveUIModeWrapperCallback(){
		return nRemoveUIModeWrapperCallback();
	}

	/**
	 * Public entry to the private native parser; both paths are passed through unchanged.
	 */
	public static int ParseDataRecordBinFile(String InputPath, String OutputPath)
	{
		return nParseDataRecordBinFile( InputPath, OutputPath);
	}

	
//////////////////////////WRAPPER END ///////////////////////////////

	/*****************************************************************************************************/
	// Signed integer operations 
	private static synchronized native int nSetIntegerValue		(Integer value,int val);
	private static synchronized native int nSetShortValue		(Short valuetoSet,short val); 
	private static synchronized native int nSetBooleanValue		(Boolean boolValue,boolean curr);

	// **************************Voice Engine - Bridge**********************************************************//
	/*****************************************************************************************************/
	// General Funcations:
	private static synchronized native int nInit			(Context context);
	/**
	 * Every native entry in this class is static synchronized, so all of them share the
	 * AudioEngineAC.class monitor and at most one runs at a time. A Java method that already holds
	 * the lock re-enters it without blocking.
	 */
	private static synchronized native int nInitExtended	(EngineConfigurationParamsAC config, Context context);
	private static synchronized native int nTerminate		();

	private static synchronized native String nGetVersion	();
	public  static synchronized native int nGetVeStatistics();
	private static synchronized native int nStartAudioChannel	(int channelId);
	private static synchronized native int nStopAudioChannel	(int channelId);

	private static synchronized native int nStartSendAndReceive	(int channelId);
	private static synchronized native int nStopSendAndReceive	(int channelId);
	private static synchronized native int nStartPlayAndRecord	();
	private static synchronized native int nStopPlayAndRecord	();
	private static synchronized native int nStartAudioRecording	();
	private static synchronized native int nStopAudioRecording	();
	/*****************************************************************************************************/
	private static synchronized native int nSetLogLevel	(LogLevelParamsAC logLevel);
	private static synchronized native int nGetLogLevel	(LogLevelParamsAC logLevel);
	
	private static synchronized native int nSetLocalAddress			(int channelId,AddressAC localObject);	
	private static synchronized native int nGetLocalAddress			(int channelId,AddressAC localObject);	
	private static synchronized native int nEnableRTCP				(int channelId,int status);
	private static synchronized native int nGetRTCPMode				(int channelId, ACInteger p_mode);

	private static synchronized native int nHoldAudioChannel		(int channelId, int mode );
	private static synchronized native int nGetHoldAudioChannelMode	(int channelId, ACInteger p_mode );

	private static synchronized native int nSetRemoteAddress		(int channelId,AddressAC remoteObject);
	private static synchronized native int nGetRemoteAddress		(int channelId,AddressAC remoteObject);
	
	private static synchronized native int nGetNetworkStatistics		(int channelId,NetworkStatisticsAC statistics);
	
  	/*****************************************************************************************************/

	// Codec Functions:

	private static synchronized native int nSetRecvAudioCodecList		(int channelId, CodecAC firstCodec);
	private static synchronized native int nGetRecvAudioCodec		(int channelId, CodecAC recvCodec);
    

	private static synchronized native int nSetSendAudioCodec		(int channelId, CodecAC sendCodec);
	private static synchronized native int nGetSendAudioCodec		(int channelId, CodecAC p_codec);

	private static synchronized native int nSetCodecControl			(int channelId, int control);
	private static synchronized native int nGetCodecControl			(int channelId, ACInteger control);

	private static synchronized native int nSetVoiceEnhancement		(int channelId, VoiceEnhancementParamsAC dest);
	private static synchronized native int nGetVoiceEnhancement		(int channelId, VoiceEnhancementParamsAC out);

	private static synchronized native int nSetConference			(int channelId,boolean conf,ConferenceParamsAC conferenceParams );
	private static synchronized native int nGetConference			(int channelId,Boolean value,ConferenceParamsAC conferenceParams );

	private static synchronized native int nSetBrokenConnection					(int channelId,boolean enable,BrokenConnectionParamsAC dest_begrokenconnParams );
	private static synchronized native int nGetBrokenConnection					(int channelId,Boolean value,BrokenConnectionParamsAC dest_begrokenconnParams );
	private static synchronized native int nRegisterBrokenConnectionWrapperCallback (BrokenConnectionWrapperCallbackAC brokenConnectionWrapperCallback);
	private static synchronized native int nRemoveBrokenConnectionWrapperCallback  ();
	
	private static synchronized native int nReceivedRTPPacket				(int channelId, byte[] dataInnaArray, int length);
	private static synchronized native int nReceivedRTCPPacket				(int channelId, byte[] dataInnaArray, int length);
	private static synchronized native int nRegisterExternalTransportWrapperCallback (int channelId, ExternalTransportWrapperCallbackAC externalTransportWrapperCallback);
	private static synchronized native int nDeRegisterExternalTransportWrapperCallback (int channelId);
	private static synchronized native int nSetICETransaction				(int channelId, ACInteger transactionId, TransportAddressAC transportAddress,SocketParamsAC socketParams,boolean isOffer);
	private static synchronized native int nSendICEMessage					(int channelId, int transactionId, short [] ptrMessage,int length);
	private static synchronized native int nSetICECandidate					(int channelId, int transactionId,int sdpMessage);
	private static synchronized native int nCloseICETransaction				(int channelId, int transactionId,boolean result);
	private static synchronized native int nRegisterICEWrapperCallback		(ICEWrapperCallbackAC callbackAC);
	private static synchronized native int nRemoveICEWrapperCallback		();
	
	/*****************************************************************************************************/
	// Channels Functions:

	// Muting and playback
	private static synchronized native int nCreateAudioChannel	(ACInteger p_channelId);
	private static synchronized native int nDestroyAudioChannel	(int channelId);

	private static synchronized native int nMuteAudio			(int channelId, boolean mute);   //Channel Level muting
	private static synchronized native int nGetMuteAudioState	(int channelId, Boolean p_mute);

	// Internal Tone Generation
	private static synchronized native int nSetToneFeedback	    (int channelId, boolean enable);
	private static synchronized native int nSetToneSendMode		(int channelId, int mode, int attenuationDB);
	private static synchronized native int nSendTone			(int channelId, int toneNumber, int volumeLevel);
	private static synchronized native int nStopSendTone		(int channelId);
	private static synchronized native int nPlayTone			(int toneCode, int toneDurationMS);
	private static synchronized native int nStopPlayTone		();
	private static synchronized native int nPlayFile			(String fileName, short fileType, short mixType, int loop);
	private static synchronized native int nPausePlayFile		(boolean pause);
	private static synchronized native int nStopPlayFile		();
	private static synchronized native int nIsPlayFileActive	(Boolean play);
	private static synchronized native int nSendFile			(int channelId, String fileName, short fileType, short mixType, int loop);
	private static synchronized native int nPauseSendFile		(int channelId, boolean pause);
	private static synchronized native int nStopSendFile		(int channelId);
	private static synchronized native int nIsSendFileActive	(int channelId, Boolean play);
	private static synchronized native int nRegisterEndOfFileWrapperCallback (EndOfFileWrapperCallbackAC endOfFileWrapperCallback);
	private static synchronized native int nRemoveEndOfFileWrapperCallback   ();

	private static synchronized native int nSetDigitalVolumeTX	(int gain);
	private static synchronized native int nGetDigitalVolumeTX	(ACInteger p_gain);
	private static synchronized native int nSetDigitalVolumeRX	(int gain);
	private static synchronized native int nGetDigitalVolumeRX	(ACInteger p_gain);

	private static synchronized native int nSetAnalogVolumeRX			(int vol);
	private static synchronized native int nGetAnalogVolumeRX			(ACInteger p_vol);
	private static synchronized native int nGetMaxAnalogVolumeRX		(ACInteger p_vol);
	private static synchronized native int nSetRelativeVolumeRX			(int relativeVol);

	private static synchronized native int nSetLoudspeaker		(boolean localIP);
	private static synchronized native int nGetLoudspeaker		(Boolean localIP);
	private static synchronized native int nSetBluetooth		(boolean bt);
	private static synchronized native int nGetBluetooth		(Boolean set);
	
	private static synchronized native int nStartDebugRecording (DebugRecordingParamsAC params);
	private static synchronized native int nStopDebugRecording  (int channelNr, int recordingType);
	
	private static synchronized native int nStartRecordingCall  (RecordingParamsAC params);
	private static synchronized native int nStopRecordingCall   ();

	private static synchronized native int nStartRecordingPlayout  (String filePath, short fileType, int mixType, int maxDurationMS);
	private static synchronized native int nStopRecordingPlayout   ();
	
	private static synchronized native int nStartRecordingMicrophone  (String filePath, short fileType, int mixType, int maxDurationMS);
	private static synchronized native int nStopRecordingMicrophone   ();
	
	private static synchronized native int nStartRecordingRxRTP  (int channelNr, String filePath, int amrDecoderMode);
	private static synchronized native int nStopRecordingRxRTP   (int channelNr);
	
	private static synchronized native int nStartRecordingTxRTP  (int channelNr, String filePath, int amrDecoderMode);
	private static synchronized native int nStopRecordingTxRTP   (int channelNr);
	
	private static synchronized native int nStopRecordingCallData    ();

	private static synchronized native int nStartRecordingCallData  (String filename, String[] remoteAddress);
	
	private static synchronized native int nSetEC			(boolean status, ECParamsAC params );
	private static synchronized native int nGetEC			(Boolean status,ECParamsAC params );
	
	private static synchronized native int nSetTxNS			(boolean status, NSParamsAC params );
	private static synchronized native int nGetTxNS			(Boolean status,NSParamsAC params );
	
	private static synchronized native int nSetRxNS			(boolean status, NSParamsAC params , int channelId);
	private static synchronized native int nGetRxNS			(Boolean status,NSParamsAC params,int channelId );
	
	
	private static synchronized native int nSetTxJB			(int channelId, boolean status);
	private static synchronized native int nGetTxJB			(int channelId, Boolean status);
	
	private static synchronized native int nSetVad			(int channelId, boolean status, VADParamsAC params );
	private static synchronized native int nGetVad			(int channelId, Boolean status,VADParamsAC params );
	
	private static synchronized native int nSetRTCPXR		(int channelId, boolean isSRC , boolean isConf);
	
	private static synchronized native int nSetRTCPXRAlerts		(int channelId, boolean status , RtcpXrAlertsParamsAC rtcpXrAlertParamsStruct);	
	private static synchronized native int nRegisterRtcpXrAlertWrapperCallback	(RtcpXrAlertWrapperCallbackAC rtcpXrAlertWrapperCallback);	
	private static synchronized native int nRegisterRtcpXrReportWrapperCallback	(RtcpXrReportWrapperCallbackAC rtcpXrReportWrapperCallback);	
	private static synchronized native int nRemoveRtcpXrAlertWrapperCallback	();
	private static synchronized native int nRemoveRtcpXrReportWrapperCallback	();
    
	
	private static synchronized native int nSetQoSStatus				(int channelId, boolean status);
	private static synchronized native int nGetQoSStatus				(int channelId, Integer val);
	private static synchronized native int nRegisterQoSReportWrapperCallback	(QoSReportWrapperCallbackAC qosReportCallback);
	private static synchronized native int nRemoveQoSReportWrapperCallback		();
	private static synchronized native int nSetQoEStatus						(int channelId, boolean status);
	private static synchronized native int nGetQoEStatus						(int channelId, Integer val);
	private static synchronized native int nRegisterQoEReportWrapperCallback	(QoEReportWrapperCallbackAC qoeCallback);
	private static synchronized native int nRemoveQoEReportWrapperCallback		();
	
	private static synchronized native int nTestRtpPacketLoss	(int channelId, boolean packetLoss, int percentage, int consecutive);
	
	/*****************************************************************************************************/
	
	private static synchronized native int nSetTxAGC				(boolean status, AGCModeAC mode);
	private static synchronized native int nGetTxAGC				(Boolean Status, AGCModeAC Mode);
	private static synchronized native int nSetRxAGC				(int channelId, boolean status, AGCModeAC mode);
	private static synchronized native int nGetRxAGC				(int channelId, Boolean Status, AGCModeAC Mode);
	private static synchronized native int nSetTxAGCConfig			(AGCParamsAC Config);
	private static synchronized native int nGetTxAGCConfig			(AGCParamsAC Config);
	private static synchronized native int nSetRxAGCConfig			(int channelId, AGCParamsAC Config);
	private static synchronized native int nGetRxAGCConfig			(int channelId, AGCParamsAC Config);
	private static synchronized native int nRegisterAudioCallback		(AudioCallbackAC callback);	
	private static synchronized native int nRemoveAudioCallback			();	
	private static synchronized native int nSetAudioCallbackStatus		(int channelId, boolean status);	
	
	private static synchronized native int nRegisterEncryptionCallbacks			(EncryptionCallbacksAC callbacks);	
	private static synchronized native int nRemoveEncryptionCallbacks			();	
	private static synchronized native int nSetEncryptionCallbacksStatus		(int channelId, boolean status);	
	
	private static synchronized native boolean nIsQaRecordingInitialized	(int channel, int qaRecorderId);
	private static synchronized native int nPrepareQaRecording				(int channel, int qaRecorderId, String outputFile);
	private static synchronized native int nStartQaRecording				(int channel, int qaRecorderId);
	private static synchronized native int nStopQaRecording					(int channel, int qaRecorderId);
	
	
	/*****************************************************************************************************/
	private static synchronized native int nSetMLRedundancy		(int channelId, MLRParamsAC redParams);
	private static synchronized native int nGetMLRedundancy		(int channelId, MLRParamsAC redParams);	
	
	
	private static synchronized native int nSetRTAConfig				(int channelId, RTAParamsAC rtaParams);
	private static synchronized native int nGetRTAConfig				(int channelId, RTAParamsAC rtaParams);
	
	private static synchronized native int nSetSILKConfig				(int channelId, SILKParamsAC silkParams);
	private static synchronized native int nGetSILKConfig				(int channelId, SILKParamsAC silkParams);
	
	private static synchronized native int nSetSILKRedundancyLevel		(int channelId, int level);
	private static synchronized native int nGetSILKRedundancyLevel		(int channelId, ACInteger redundancyLevel);
	
	private static synchronized native int nSetOPUSConfig				(int channelId, OPUSParamsAC opusParams);
	private static synchronized native int nGetOPUSConfig				(int channelId, OPUSParamsAC opusParams);
	
	private static synchronized native int nSetTxSRTP					(int channelId, SRTPParamsAC srtp, char[] ptrKey);
	private static synchronized native int nSetRxSRTP					(int channelId, SRTPParamsAC srtp, char[] ptrKey);
	private static synchronized native int nStopTxSRTP					(int channelId);
	private static synchronized native int nStopRxSRTP					(int channelId);
	
	private static synchronized native int nSetAJB						(int channelId, AJBParamsAC ajbParams);
	private static synchronized native int nGetAJB						(int channelId, AJBParamsAC ajbParams);
	
	private static synchronized native int nSetANC						(boolean status, ANCParamsAC params);
	private static synchronized native int nGetANC						(Boolean status, ANCParamsAC params);
	/*****************************************************************************************************/
	/*****************************************************************************************************/
	private static synchronized native int nSetAudioManagementMode				(int audioManagementMode);
	private static synchronized native int nAudioInterruptionNotifier	 		(int audioInterruptionState);
	private static synchronized native int nRegisterAudioInterruptionWrapperCallback (AudioInterruptionWrapperCallbackAC audioInterruptionWrapperCallback);
	private static synchronized native int nRemoveAudioInterruptionWrapperCallback	 ();
	private static synchronized native int nRegisterAudioRoutesWrapperCallback	     (AudioRoutesWrapperCallbackAC audioRoutesWrapperCallback);
	private static synchronized native int nRemoveAudioRoutesWrapperCallback			 ();
	private static synchronized native int nRegisterAudioStateChangeWrapperCallback   (AudioStateChangeWrapperCallbackAC audioStateChangeWrapperCallback);
	private static synchronized native int nRemoveAudioStateChangeWrapperCallback	 ();
	private static synchronized native int nSetAudioRoute		                         (int audioRouteToSet);
	private static synchronized native int nGetAudioRoute		                         (ACInteger ptr_a);
	private static synchronized native int nRegisterAudioRouteChangeWrapperCallback	 (AudioRouteChangeWrapperCallbackAC audioRouteChangeWrapperCallback);
	private static synchronized native int nRemoveAudioRouteChangeWrapperCallback	 ();
	/*****************************************************************************************************/	

	// **************************Audio Engine - Bridge**********************************************************//

	private static synchronized native int nWriteGainCtrlData	(byte[] data);
	public static synchronized native  int nSetGainControl    (int gainControlLevel);
	public static synchronized native int nSetPredefinedGain  (int gainValue);
	private static synchronized native int nSetAdvancedJBEnable (int channelId, boolean isAdvancedAJBModeOn);
	
	
	private static synchronized native int nRegisterUIModeWrapperCallback 	(UIModeWrapperCallbackAC callbackAC);
	private static synchronized native int nRemoveUIModeWrapperCallback 	();
	
	private static synchronized native int nUnitTest 						(Context _context); 


	// Voice Engine Functions

	public static synchronized native void nVoiceEngineCall		(short[] inBuffer,short[] outBuffer);

	/**
	 * Audio data calls take the same class lock as every control call. A control call in progress
	 * delays reads and writes, and the reverse.
	 */
	public static synchronized native void nWrite		(int channelID, int len, short[] buffer);
	public static synchronized native void nRead			(int channelID, short[] buffer);
	/**
	 * Output comes before input for both the rate and the frame count.
	 * configureDeviceAudioFavoriteParams is the only caller in this class, and it calls this only
	 * after both frame counts passed their -1 checks.
	 */
	private static synchronized native void setDeviceFavoritesParams  (int outputSampleRate, int inputSampleRate, int outputStreamFramesPerBuffer, int inputStreamFramesPerBuffer	);

	/*****************************************************************************************************/
	// Error to String 
	public static String ErrorCodeToString(int value) {

		String EST = "";
		// Maps engine status codes to text: -3 to 16 as listed, plus 101 and 102 for Bluetooth.
		// Every path assigns non-empty text, and any unlisted code reads as Unknown Error. The 1/0
		// results of VEgetStoredStats, VEsetStoredStats and the VEgetHw*Availible checks are not
		// engine codes, and 1 from them would read as an allocation error here.
		switch (value) {
		case -1:
			EST = "JNI Error";
			break;
		case -3:
			EST = "Another API Is In Process";
			break;
		case 1:
			EST = "Voice Engine Allocation Error";
			break;
		case 2:
			EST = "Voice Engine Not Initialized";
			break;
		case 3:
			EST = "Initialization Error";
			break;
		case 4:
			EST = "Channel Creation Error";
			break;
		case 5:
			EST = "Destroy Channel Error";
			break;
		case 6:
			EST = "No Channel Available";
			break;
		case 7:
			EST = "Channel Start Error";	
			break;
		case 8:
			EST = "Channel Stop Error";	
			break;
		case 9:
			EST = "Voice Engine Dtmf Error";
			break;
		case 10:
			EST = "Voice Engine Socket Error";
			break;
		case 11:
			EST = "Start Audio Error";
			break;
		case 12:
			EST = "Invalid Parameters";
			break;
		case 13:
			EST = "No Channel Created";
			break;
		case 14:
			EST = "Playback Manager Error";
			break;
		case 15:
			EST = "Channel Is Started";
			break;
		case 16:
			EST = "Record Mananager Error";
			break;
		case 0:
			EST = "No Error";
			break;
		case -2:
			EST = "Audio Error";
			break;
		case 101:
			EST = "BT error: not supported device";
			break;
		// 102 is the value deviceSupportBTvalidation returns for releases below API 14.
		case 102:
			EST = "BT error: not supported OS version";
			break;
		default: 
			EST = "Unknown Error";
			break;
		}

		return EST;
	}	
	/*****************************************************************************************************/
}
