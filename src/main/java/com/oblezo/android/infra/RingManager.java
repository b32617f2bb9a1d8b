/*
 * Plays call and notification sounds and tracks their state in static fields guarded by the class
 * lock. Incoming-call ringing uses a system Ringtone. Once it stops, a RingtoneDurationTask on a
 * shared Timer measures its length and schedules a RepeatRingtoneTask to replay it after a pause.
 * Call-waiting beeps, outgoing ringback and the message sound are files played through one
 * MediaPlayer by startRingingMP, which replaces any previous player; stopRingingMP releases it.
 * Boolean flags make repeated starts or stops of the same sound no-ops, and ringer-mode queries
 * decide whether ringing and vibration are allowed.
 */
package com.oblezo.android.infra;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

import com.oblezo.mvutil.Log;

import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class RingManager
{
	private static final String TAG = "Ring";

	/**
	 * Polls every 100 ms from the start of playback. Once the ringtone stops, the elapsed time is
	 * taken as its length and a repeat task is scheduled. For example, a 3000 ms ringtone is
	 * replayed 1200 ms after that point, then every 4200 ms (1200 + 3000). This runs on the timer
	 * thread; only the repeat scheduling is done under the class lock.
	 */
	static class RingtoneDurationTask extends TimerTask
	{
		final long startTime = System.currentTimeMillis();
		public RingtoneDurationTask()
		{
		}

		@Override
		public void run()
		{
			try
			{
				// While the ringtone is still playing the task just returns, and the timer runs it
				// again 100 ms later.
				if (ringtone != null && ringtone.isPlaying())
				{
					// nothing to do - continue waiting
					return;
				}
				// it's time to repeat!!
				// first we need to find ringtone duration
				if (ringtone != null)
				{
					long dt = System.currentTimeMillis() - startTime;
					if (dt > MIN_POSSIBLE_RINGTONE_DURATION)
					{
						synchronized (RingManager.class)
						{
							// The task checks that it is still the current one under the same lock
							// that stopIncomingCallRinging holds. This keeps a task cancelled
							// during stop from scheduling repeats afterwards.
							if (ringtoneDurationTask == this)
							{
								repeatRingtoneTask = new RepeatRingtoneTask();
								Log.d(TAG, "ringtone duration is " + dt + " ms");
								timer.scheduleAtFixedRate(repeatRingtoneTask, RINGTONE_PAUSE_MS, RINGTONE_PAUSE_MS + dt);
							}
						}
					}
					else
						Log.d(TAG, "ringtone duration is " + dt + " ms - IS TOO SMALL");
				}
				// Reached in every case once playback has ended: a repeat was scheduled, the
				// ringtone was too short, or ringtone was null. The length is therefore measured
				// at most once per start.
				cancel();
			}
			catch (Throwable e)
			{
				Log.e(TAG, "ringtone play error:", e);
			}
		}
	}

	/**
	 * Replays the current ringtone each time the timer fires; only RingtoneDurationTask schedules
	 * it, and stopIncomingCallRinging cancels it.
	 */
	static class RepeatRingtoneTask extends TimerTask
	{
		public RepeatRingtoneTask()
		{
		}

		@Override
		public void run()
		{
			try
			{
				Log.d(TAG, "ringtone play (in timer task)");
				ringtone.play();
			}
			catch (Throwable e)
			{
				Log.e(TAG, "ringtone play error:", e);
			}
		}
	}

	// Minimum audio file duration below which we won't repeat the audio file
	private static final long MIN_POSSIBLE_RINGTONE_DURATION = 1000;
	
	// Examine and repeat the playing ringtone every 1.2 seconds
	private static final long RINGTONE_PAUSE_MS = 1200;
	
	
	/**
	 * Each start method sets one of these guard flags and returns early if it is already set, and
	 * each stop method clears it, so duplicate starts or stops do nothing.
	 */
	private static boolean isIncomingCallBeeping = false;
	private static boolean isOutgoingCallBeeping = false;
	private static String outgoingCallBeepingUid = null;

	private static Ringtone ringtone = null;
	private static RingtoneDurationTask ringtoneDurationTask = null;
	private static RepeatRingtoneTask repeatRingtoneTask = null;
	private static boolean playingRingtone = false;
	
	/**
	 * One Timer thread serves all duration and repeat tasks; it is created with the class and
	 * never cancelled here.
	 */
	private static final Timer timer = new Timer();

	private static MediaPlayer mediaPlayer = null;
	/**
	 * Set by both the ringtone path and the media-player path. It is cleared by the stop methods,
	 * by the default completion listener, or directly through setPlayAoudioFileState.
	 */
	private static boolean isPlayingAudioFile = false;

	/**
	 * Does nothing when a ringtone is already playing or the ringer is silent or on vibrate. A
	 * null uri selects the default ringtone; if none can be obtained, playingRingtone stays false
	 * so a later call can try again.
	 */
	public static synchronized void startIncomingCallRinging(boolean loopSound, Uri ringtoneUri /* pass null to set a default */)
	{
		// if already playing - don't start new playback
		if(playingRingtone)
		{
			return;
		}
		Context context = AndroidAdapter.getContext();

		if(getDeviceRingState(context) == DeviceRingState.RING_DISABLED)
		{
			return;
		}
		
		// it seems we need to play ringtone
		try
		{	
			if (ringtoneUri == null)
			{
				ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			}	

		    ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
		    
		    if (ringtone == null)
		    {
		    	Log.e(TAG, "cannot get ringtone for " + ringtoneUri);
		    	return;
		    }

			Log.d(TAG, "ringtone play");
	    	// make sure we'll get the signal
	    	AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			// Music is muted and the ringtone routed to the ring stream before play starts; the
			// duration task is then polled every 100 ms starting at once.
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
			ringtone.setStreamType(AudioManager.STREAM_RING);
			ringtone.play();
			ringtoneDurationTask = new RingtoneDurationTask();
			timer.scheduleAtFixedRate(ringtoneDurationTask, 0, 100);
			playingRingtone = true;
			
            
            isPlayingAudioFile = true;               

		}
		catch (Throwable e)
		{
			Log.e(TAG, "Oops", e);
		}
    }
	
	/**
	 * Clears isPlayingAudioFile even when no ringtone is playing. Both timer tasks are cancelled
	 * and their fields cleared under the class lock before the ringtone is stopped.
	 */
	public static synchronized void stopIncomingCallRinging(boolean continuePlayingMusic)
	{
		isPlayingAudioFile = false;
		if(!playingRingtone)
		{
			// nothing to do..
			return;
		}

		Context context = AndroidAdapter.getContext();

		if (ringtoneDurationTask != null)
		{
			ringtoneDurationTask.cancel();
			ringtoneDurationTask = null;
		}
		if (repeatRingtoneTask != null)
		{
			repeatRingtoneTask.cancel();
			repeatRingtoneTask = null;
		}
		ringtone.stop();
    	
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		// When continuePlayingMusic is true, music stays muted and the voice-call stream is
		// unmuted. Otherwise restoreMusic unmutes music again.
		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
		if (continuePlayingMusic == true)
		{
			audioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, false);
		}
		else
		{
			restoreMusic();
		}
	   	playingRingtone = false;
	}

	public static synchronized void startIncomingCallBeeping()
	{
		if (!isIncomingCallBeeping)
		{
			isIncomingCallBeeping = true;
			startRingingMP("wait_call.wav", true);
		}
	}

	public static synchronized void stopIncomingCallBeeping()
	{
		if (isIncomingCallBeeping == true)
		{
			isIncomingCallBeeping = false;
			stopRingingMP();
		}
	}

	/**
	 * Delegates with speaker false, so ringback plays on the voice-call stream at maximum volume.
	 */
	public static synchronized void startOutgoingCallRinging(String uid)
	{
		startOutgoingCallRinging(uid, false);
	}
	
	public static synchronized void startOutgoingCallRinging(String uid, boolean speaker)
	{
		if (!isOutgoingCallBeeping)
		{
			isOutgoingCallBeeping = true;
			// The uid is stored only while ringback plays; stopOutgoingCallRinging clears it
			// without comparing it to its own argument.
			outgoingCallBeepingUid = uid;
			startRingingMP("ringback.wav", true, speaker);
		}
	}

	public static synchronized void stopOutgoingCallRinging(String uid)
	{
		if (isOutgoingCallBeeping == true) 
		{
			isOutgoingCallBeeping = false;
			outgoingCallBeepingUid = null;
			stopRingingMP();
		}
	}

	// ----------------------------------------------------------------------------------------
	public static void stopMusic()
	{
		((AudioManager)AndroidAdapter.getContext().getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_MUSIC, true);
	}

    public static void restoreMusic()
    {
    	Context context = AndroidAdapter.getContext();
    	
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
   		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);

    }
    
    /**
     * Both short overloads pass a null listener, so the four-argument version installs its default
     * listener, which clears isPlayingAudioFile when playback completes.
     */
    public static void startRingingMP(String fileName, boolean loop)
    {
    	startRingingMP(fileName, loop, false, null /* Just set an empty listener */);
    }
    
    public static void startRingingMP(String fileName, boolean loop, final boolean speakerphone)
    {
    	startRingingMP(fileName, loop, speakerphone, null /* Just set an empty listener */);
    }
    
    /**
     * With speakerphone, the ring stream is used at its current volume; otherwise the voice-call
     * stream is raised to maximum. A previous player still held in the field is released here
     * before the new one is created.
     */
    public static synchronized void startRingingMP(String fileName, boolean loop, final boolean speakerphone, MediaPlayer.OnCompletionListener completionListener)
    {
   		Context context = AndroidAdapter.getContext();

   		Log.i(TAG, "Start ringing (3) using media player...");

    	int streamId = speakerphone ? AudioManager.STREAM_RING : AudioManager.STREAM_VOICE_CALL;

        // Now go play the media file. 
		try
		{
	    	AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	    	DeviceRingState mode = getDeviceRingState(context);
			
			int maxVolume = audioManager.getStreamMaxVolume(streamId);
		
			audioManager.setStreamVolume(streamId, speakerphone ? audioManager.getStreamVolume(streamId) : maxVolume, 0);		
			audioManager.setSpeakerphoneOn(speakerphone);
		
			if (mediaPlayer != null)
			{
				mediaPlayer.release();
				mediaPlayer = null;
			}
			mediaPlayer = new MediaPlayer();
	    	mediaPlayer.reset();
	        mediaPlayer.setAudioStreamType(streamId);
	    	String fullPath = fileName;
	    	// Relative names resolve to the app's private files directory through
	    	// getFileStreamPath; paths starting with "/" are used as given.
	    	if (!fileName.startsWith("/"))
	    	{
		    	String absolutePath = context.getFileStreamPath(fileName).getAbsolutePath();
		    	fullPath = absolutePath;
	    	}
            FileInputStream fs = new FileInputStream(fullPath);
            // The data source is given the file descriptor, and the stream is closed in finally
            // whether or not setDataSource throws.
            try
            {
    			mediaPlayer.setDataSource(fs.getFD());
            }
            finally
            {
            	fs.close();
            }
    		mediaPlayer.setLooping(loop);
    		mediaPlayer.prepare();
    		Log.d(TAG, "Starting to play ringtone using media player");
    		mediaPlayer.start();

            isPlayingAudioFile = true;   
            
            
            // A listener passed by the caller replaces the default one, so this class then does
            // not clear isPlayingAudioFile on completion.
            final MediaPlayer.OnCompletionListener onCompletion = completionListener != null ? completionListener : new MediaPlayer.OnCompletionListener()
            {
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					isPlayingAudioFile = false;   

				}
            };
            mediaPlayer.setOnCompletionListener(onCompletion);
		}
		catch (Throwable e)
		{
			// Any failure, including a missing file, is logged, and the player is released and
			// cleared so the next call starts from null.
			Log.e(TAG, "media player error" , e );
			if(mediaPlayer != null)
			{
				mediaPlayer.release();
			}
			mediaPlayer = null;
		}
    }
    
    /**
     * The speaker is reset only when the player was still playing, so a finished non-looping sound
     * is simply released. An IllegalStateException from the player still leads to release and a
     * cleared flag.
     */
    public static synchronized void stopRingingMP()
    {
		try
		{
			if (mediaPlayer != null)
			{
				if (mediaPlayer.isPlaying())
				{
					Log.d(TAG, "Stopping media player");
					mediaPlayer.stop();
					isPlayingAudioFile = false;
					setSpeaker(false);
				}
				Log.d(TAG, "Releasing media player");
	    		mediaPlayer.release();
	    		mediaPlayer = null;
			}
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
			if (mediaPlayer != null)
			{
				mediaPlayer.release();
				mediaPlayer = null;
			}
			isPlayingAudioFile = false;
		}
    }
    
    /**
     * Raises the chosen stream to its maximum volume: the ring stream with the speaker on, the
     * voice-call stream with it off. Exceptions are printed and swallowed.
     */
    public static void setSpeaker(boolean onOff){
		int streamId = onOff ? AudioManager.STREAM_RING : AudioManager.STREAM_VOICE_CALL;
		
		try
		{
	    	AudioManager audioManager = (AudioManager)AndroidAdapter.getContext().getSystemService(Context.AUDIO_SERVICE);
			
			int maxVolume = audioManager.getStreamMaxVolume(streamId);
		
			audioManager.setStreamVolume(streamId, maxVolume, 0);		
			audioManager.setSpeakerphoneOn(onOff);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		}

    public static void startPlayingIncomingMessageSound()
    {
		Context context = AndroidAdapter.getContext();

		// The message sound plays once, without looping, and only in normal ringer mode.
		if (!shouldPlay())
		{
			return;
		}
		try
	    {

			 startRingingMP("toot_toot.wav", false);					

	
		}
		catch (Exception e)
		{
			Log.e(TAG,"Could not play incoming message sound file", e);
		}

    }
    
    private static boolean shouldPlay()
    {
    	 AudioManager audioManager = (AudioManager)AndroidAdapter.getContext().getSystemService(Context.AUDIO_SERVICE);
    	 int mode = audioManager.getRingerMode();
    	 Log.d(TAG, "Audio manager ringer mode is " + mode);
    	 return (mode == AudioManager.RINGER_MODE_NORMAL);
    }
	
    //-------------------------------------------
	public enum DeviceRingState
	{
		RING_ENABLED, RING_DISABLED
	}	
	 
	 /**
	  * Only RINGER_MODE_NORMAL enables ringing; silent, vibrate and any other value disable it.
	  */
	 public static DeviceRingState getDeviceRingState(Context ctx)
	 {
		 AudioManager am = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
		 
		 switch (am.getRingerMode())
		 {
		 case AudioManager.RINGER_MODE_SILENT: return DeviceRingState.RING_DISABLED;
		 case AudioManager.RINGER_MODE_VIBRATE: return DeviceRingState.RING_DISABLED;
		 case AudioManager.RINGER_MODE_NORMAL: return DeviceRingState.RING_ENABLED;
		 default: return DeviceRingState.RING_DISABLED; // catch-all for error cases, as if ringer is disabled
		 }
	}	
	 
	//-------------------------------------------
	public enum DeviceVibrateState
	{
		VIBRATE_ENABLED, VIBRATE_DISABLED
	}
	 
	public static DeviceVibrateState getDeviceVibrateState(Context ctx)
	{
		 AudioManager am = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
		 
		 switch (am.getRingerMode())
		 {
		 case AudioManager.RINGER_MODE_SILENT: return DeviceVibrateState.VIBRATE_DISABLED;
		 case AudioManager.RINGER_MODE_VIBRATE: return DeviceVibrateState.VIBRATE_ENABLED;
		 // In normal mode, vibration depends on the vibrate-when-ringing setting: value 1 enables
		 // it and any other value disables it. If the setting is missing, shouldVibrate for the
		 // ringer decides instead, mapped to 1 or -1.
		 case AudioManager.RINGER_MODE_NORMAL:
		 {
			 int vibrateSetting = -1;
			 try
			 {
				 vibrateSetting = Settings.System.getInt(ctx.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING);
			 }
			 catch (Settings.SettingNotFoundException e)
			 {
				 // got exception? try the deprecated API
				 Log.d("BBB", "oops: " + e.getMessage());
				 vibrateSetting = am.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER) ? 1 : -1;
			 }
			 
			 return (vibrateSetting == 1) ? DeviceVibrateState.VIBRATE_ENABLED : DeviceVibrateState.VIBRATE_DISABLED; // catch-all for error cases, we assume vibration is disabled
		 }
		 default: return DeviceVibrateState.VIBRATE_DISABLED;
		 }
	}
	

	/**
	 * Reports only the outgoing ringback state; neither the incoming ringtone nor incoming beeping
	 * is reflected here.
	 */
	public static boolean isRinging()
	{
		return isOutgoingCallBeeping;
	}

	public static boolean isPlayingAudioFile()
	{
		return isPlayingAudioFile;	
	}
    
	public static void setPlayAoudioFileState( boolean state )
	{
		isPlayingAudioFile = state;	
	}
}
