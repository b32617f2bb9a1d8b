/*
 * Drives mobile-ffmpeg to re-encode a video into a smaller MP4 and to pull a single-frame
 * thumbnail, with both jobs blocking until ffmpeg returns. Each instance adds itself to the static
 * objects list when constructed and leaves it in remove, which also fires the shared
 * encodingCallBack. isMessageEncoding searches that list by messageId. encode builds an argument
 * list from the input Clip and fixed output settings, runs it, and on success points the attached
 * message at the new file and uploads it. makeThumbnail reports its result through
 * thumbnailCallBack.
 */
package com.oblezo.android.pico.contentsharing;

import android.content.Context;
import android.net.Uri;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CodecVideoUtils
{
	/**
	 * Holds every instance from construction until remove; isMessageEncoding searches it.
	 */
	public static List<CodecVideoUtils> objects	= new ArrayList<CodecVideoUtils>();

	public final String TAG = "CodecVideoUtils";

	public boolean isGroup;
    public long messageId = -1;
    public Uri videoUri;
    public Uri videoThumbnail;
    public String jid;
    public String msg;
	public ThumbnailCallBack thumbnailCallBack;
	/**
	 * Static, so a single listener is shared by all instances and is told each time any instance
	 * calls remove.
	 */
	public static EncodingCallBack encodingCallBack;
	public interface ThumbnailCallBack
	{
		void onCreate(Uri uri);
	}

	public interface EncodingCallBack
	{
		void onFinish();
	}

	public CodecVideoUtils()
	{
		objects.add(this);
	}

	/**
	 * Runs ffmpeg synchronously, so the calling thread is blocked for the whole encode.
	 */
	public void encode(String videoPath, String newVideoPath, int triesRemain)
	{
		// Clears the message fields first, so messageId reads -1 in the checks below unless it is
		// reassigned while ffmpeg runs.
		initXmppParams();
		Context context = AndroidAdapter.getContext();

		Clip inputClip =  new Clip(videoPath);
		context.getCacheDir();

		Clip outputClip = new Clip(newVideoPath);
		// Fixed output: 20 fps, 640x352, H.264 through libx264, an mp4 container, and audio copied
		// without re-encoding.
		outputClip.videoFps = "20";
		outputClip.width = 640;
		outputClip.height = 352;
		outputClip.videoCodec = "libx264";
		outputClip.format = "mp4";
		outputClip.audioCodec = "copy";
		
	    try
	    {
	    	ArrayList<String> cmd = new ArrayList<String>();
	    	// -y makes ffmpeg overwrite an existing output file instead of stopping to ask.
	    	cmd.add("-y");

	    	// These options come before -i, so ffmpeg applies them to the input; each is added
	    	// only when the input Clip has a value for it.
	    	if (inputClip.format != null)
	    	{
	    		cmd.add(FORMAT);
	    		cmd.add(inputClip.format);
	    	}

	        if (inputClip.videoCodec != null)
	        {
	            cmd.add(VIDEOCODEC);
	            cmd.add(inputClip.videoCodec);
	        }

	        if (inputClip.audioCodec != null)
	        {
	            cmd.add(AUDIOCODEC);
	            cmd.add(inputClip.audioCodec);
	        }

	        cmd.add(FILE_INPUT);
	        cmd.add(inputClip.path);
	        
	        if (outputClip.videoBitrate > 0)
	        {
	            cmd.add(BITRATE_VIDEO);
	            // The bitrate is given in kilobits, so a value of 800 becomes "800k".
	            cmd.add(outputClip.videoBitrate + "k");
	        }

	        if(outputClip.width > 0)
	        {
	            cmd.add(SIZE);
	            cmd.add(outputClip.width + "x" + outputClip.height);
	        }

	        if(outputClip.videoFps != null)
	        {
	            cmd.add(FRAMERATE);
	            cmd.add(outputClip.videoFps);
	        }

	        if(outputClip.videoCodec != null)
	        {
	            cmd.add(VIDEOCODEC);
	            cmd.add(outputClip.videoCodec);
	        }

	        // Adds the x264 speed and quality settings: the fastest preset, constant rate factor
	        // 28, tuning for fast decoding and zero latency, and a thread count of 0 so the
	        // encoder chooses.
	        bjornExtra(cmd);
	        
	        cmd.add("-vf");
	        // Scales the frames to 640 pixels wide; the -1 lets ffmpeg derive the height that
	        // keeps the aspect ratio.
	        cmd.add("scale=640:-1");

	        if(outputClip.videoBitStreamFilter != null)
	        {
	            cmd.add(VIDEOBITSTREAMFILTER);
	            cmd.add(outputClip.videoBitStreamFilter);
	        }

	        if (outputClip.videoFilter != null)
	        {
	        	cmd.add("-vf");
	            cmd.add(outputClip.videoFilter);
	        }

	        if(outputClip.audioCodec != null)
	        {
	            cmd.add(AUDIOCODEC);
	            cmd.add(outputClip.audioCodec);
	        }

	        if(outputClip.audioBitStreamFilter != null)
	        {
	            cmd.add(AUDIOBITSTREAMFILTER);
	            cmd.add(outputClip.audioBitStreamFilter);
	        }

	        // ** audio parameters **/
	        if (outputClip.audioChannels > 0)
	        {
	            cmd.add(CHANNELS_AUDIO);
	            cmd.add(outputClip.audioChannels+"");
	        }

	        if(outputClip.audioBitrate > 0)
	        {
	            cmd.add(BITRATE_AUDIO);
	            cmd.add(outputClip.audioBitrate + "k");
	        }

	        if(outputClip.format != null)
	        {
	            cmd.add(FORMAT);
	            cmd.add(outputClip.format);
	        }

	        /** output file path */
	        cmd.add(outputClip.path);

	        boolean isSuccess = execute(cmd);
	        if(isSuccess)
	        {
	        	// If ffmpeg reported success but wrote no file, videoPath keeps the source path,
	        	// so the URI below points at the unconverted video.
	        	if (new File(newVideoPath).exists())
	        	{
	        		Log.d(TAG, "FFmpeg Success Video");
	        		videoPath = newVideoPath;
	        	}
	        	else
	        	{
	        		Log.d(TAG, "Compilation error. FFmpeg failed, no file");
	        	}
	    
	        	videoUri = CSUtils.getUriByFile(context, videoPath, ContentType.VIDEO);
	        	// Only an encode tied to a message updates the stored attachment, uploads the file
	        	// and refreshes the message list for that jid.
	        	if (messageId != -1)
	        	{
	        		XMPPAttachedMessageTable.getInstance().setContent(messageId, videoUri);
	        		CSUtils.setExtraInfo(context, ContentType.VIDEO, messageId, videoUri);
	        		CSHandler.getInstanec().uploadContent(newVideoPath, jid, isGroup, msg, messageId, ContentType.VIDEO);
	        		XMPPAdapter.getInstance().getMessageList().messageListChanged(jid, true);
	        	}
	
	        	// Every outcome, whether success, failure or exception, ends in remove, so the
	        	// registry entry is dropped and the finish callback runs.
	        	remove();
	        }
	        else
	        {
	        	remove();
	        }
	     
	    } catch (Exception e)
	    {
	    	remove();
		}
	}

	private void bjornExtra(ArrayList<String> cmd)
	{
        cmd.add("-preset");
        cmd.add("ultrafast");
        cmd.add("-crf");
        cmd.add("28");
        cmd.add("-tune");
        cmd.add("fastdecode");
        cmd.add("-tune");
        cmd.add("zerolatency");
        cmd.add("-threads");
        cmd.add("0");

	}
	
	
	/**
	 * Drops audio, reads from the start of the video for one second, and writes one 700x700 frame
	 * to imagePath, overwriting any existing file.
	 */
	public void makeThumbnail(String videoUrl,String imagePath,int triesRemain)
	{
		// Reset first, so a run whose output file is missing reports a null URI through the
		// callback.
		videoThumbnail = null;
		Context context = AndroidAdapter.getContext();
		
		try
		{
			ArrayList<String> cmd = new ArrayList<String>();
			cmd.add("-i");
			cmd.add(videoUrl);
			cmd.add("-an");
			cmd.add("-ss");
			cmd.add("00:00:00");
			cmd.add("-t");
			cmd.add("00:00:01");
			cmd.add("-y");
			cmd.add("-s");
			cmd.add("700x700");
			cmd.add("-vframes");
			cmd.add("1");
			cmd.add(imagePath);
			boolean isSuccess = execute(cmd);

			if(isSuccess)
			{
				if (new File(imagePath).exists())
				{
					Log.d(TAG, "FFmpeg Success Thumnail");
					Uri uri = CSUtils.getUriByFile(context, imagePath, ContentType.IMAGE);
					Log.d(TAG, "resizeImageUri");
					videoThumbnail = CSUtils.resizeImageUri(context, uri, false, true, 0);
					Log.d(TAG, "finish()");
				}
				else
				{
					Log.d(TAG, "Compilation error. FFmpeg failed, no file");
				}

				// The callback fires only when ffmpeg returned 0; it is not called after a failure
				// code or an exception.
				if (thumbnailCallBack != null)
				{
					thumbnailCallBack.onCreate(videoThumbnail);
				}
			}
		}
		catch (Throwable e)
		{
			Log.d(TAG, "ERROR: " + e);
		}
	}

	/**
	 * Arguments are joined with single spaces for logging and passed to ffmpeg as an array. Only return code 0 counts
	 * as success.
	 */
	private boolean execute(ArrayList<String> cmd)
	{
		StringBuffer sb = new StringBuffer();
		for(String par : cmd)
		{
			sb.append(par);
			sb.append(' ');
		}

		Log.d(TAG,"CMD: " + sb.toString());

		// FFmpeg.execute blocks until ffmpeg finishes and returns its exit code.
		int rc = FFmpeg.execute(cmd.toArray(new String[cmd.size()]));

		// 0 = success, 255 = cancelled
		if(rc == 0)
		{
			Log.d(TAG,"GOOD:");
			return true;
		}
		else if(rc == 255)
		{
			Log.d(TAG,"CANCEL:");
		}
		else
		{
			Log.d(TAG,"NOT GOOD:");
		}

		return false;
	}

	/**
	 * ffmpeg command-line flags used when building the argument lists above.
	 */
	public static final String VERBOSITY = "-v";
	public static final String FORMAT = "-f";
	public static final String DURATION = "-t";
	public static final String FREQ_AUDIO = "-ar";
	public static final String BITRATE_AUDIO = "-b:a";
	public static final String BITRATE_VIDEO = "-b:v";
	public static final String VIDEOCODEC = "-vcodec";
	public static final String AUDIOCODEC = "-acodec";
	public static final String VIDEOBITSTREAMFILTER = "-vbsf";
	public static final String AUDIOBITSTREAMFILTER = "-absf";
	public static final String CHANNELS_AUDIO = "-ac";
	public static final String FRAMERATE = "-r";
	public static final String SIZE = "-s";
	public static final String FILE_INPUT = "-i";
	public static final String STARTTIME = "-ss";

	/**
	 * Called at the start of encode, so any message fields set before that call are cleared.
	 */
	private void initXmppParams()
	{
		messageId = -1;
		videoUri = null;
		jid = null;
		isGroup = false;
		msg = null;
	}

	
	public  void remove()
	{
		objects.remove(this);

		if (encodingCallBack != null)
		{
			encodingCallBack.onFinish();
		}
	}
	
	/**
	 * Does a linear scan of the registered instances; it reports true while any instance still
	 * holds that messageId.
	 */
	public static boolean isMessageEncoding(long massageId)
	{
		for (CodecVideoUtils objectTmp : objects)
		{
			if (objectTmp.messageId == massageId)
			{
				return true;
			}
		}

		return false;
	}
}
