/*
 * Lists the kinds of shared content and maps each one to a display title, a file suffix, a storage
 * folder name and a share-type prefix. The static helpers turn strings back into constants,
 * falling back to OTHER or null.
 */
package com.oblezo.android.pico.contentsharing;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;

public enum ContentType
{
	IMAGE,
	AUDIO,
	AUDIO_RECORDING,
	VIDEO,
	VIDEO_RECORDING,
	LOCATION,
	OTHER,
	CROP1,
	CROP2,
	VCARD;
	
	/**
	 * Needs the exact, case-sensitive constant name: "VIDEO" gives VIDEO, but "video", an unknown
	 * name or null all fall into the catch and give OTHER.
	 */
	public static ContentType StringToContentType(String type)
	{
		try
		{
			return ContentType.valueOf(type);
		}
		catch (Throwable e)
		{
			return OTHER;
		}
	}
	
	/**
	 * Gives a constant only when CSUtils.getMimeType returns an exact constant name; any other
	 * value gives OTHER.
	 */
	public static ContentType extToContentType(String ext)
	{
		return StringToContentType(CSUtils.getMimeType(ext));
	}

	/**
	 * VIDEO_RECORDING shares the video title; OTHER, CROP1 and CROP2 get an empty string.
	 */
	public String getBodyStr()
	{
		String str;
		switch (this)
		{
		case IMAGE:
			str = AndroidAdapter.getContext().getString(R.string.image_title);
			break;
		case AUDIO:
			str = AndroidAdapter.getContext().getString(R.string.audio_title);
			break;
		case AUDIO_RECORDING:
			str = AndroidAdapter.getContext().getString(R.string.audio_recording_title);
			break;
		case VIDEO:
			str = AndroidAdapter.getContext().getString(R.string.video_title);
			break;
		case VIDEO_RECORDING:
			str = AndroidAdapter.getContext().getString(R.string.video_title);
			break;
		case LOCATION:
			str = AndroidAdapter.getContext().getString(R.string.location_title);
			break;
		case VCARD:
			str = AndroidAdapter.getContext().getString(R.string.vcard);
			break;
		default:
			str = "";
		}
		return str;
	}
	
	/**
	 * Always adds a leading dot, so types without a suffix, such as LOCATION and OTHER, give "."
	 * alone.
	 */
	public String getSurfix()
	{
		String str;
		switch (this)
		{
		case IMAGE:
		case CROP1:
		case CROP2:
			str = "jpg";
			break;
		case AUDIO:
			str = "mp3";
			break;
		case AUDIO_RECORDING:
			str = "mp4a";
			break;
		case VIDEO:
		case VIDEO_RECORDING:
			str = "mp4";
			break;
		case VCARD:
			str = "vcf";
			break;
		default:
			str = "";
		}
		return "." + str;
	}

	/**
	 * Every constant has its own case, so the default branch is not reached for any current value.
	 */
	public String getFolder()
	{
		String str;
		switch (this)
		{
		case IMAGE:
			str = "images";
			break;
		case AUDIO:
			str = "audio";
			break;
		case AUDIO_RECORDING:
			str = "audio recordings";
			break;
		case VIDEO:
			str = "video";
			break;
		case VIDEO_RECORDING:
			str = "video recordings";
			break;
		case LOCATION:
			str = "location";
			break;
		case OTHER:
			str = "more";
			break;
		case CROP1:
		case CROP2:
			str = "crop";
			break;
		case VCARD:
			str = "vcard";
			break;
		default:
			str = "";
		}
		return str;
	}
	
	/**
	 * Returns null for the seven listed constants and an empty string for CROP1, CROP2 and VCARD.
	 */
	public String getCSType()
	{
		String str = null;
		switch (this)
		{
		case IMAGE:
			break;
		case AUDIO:
			break;
		case AUDIO_RECORDING:
			break;
		case VIDEO:
			break;
		case VIDEO_RECORDING:
			break;
		case LOCATION:
			break;
		case OTHER:
			break;
			default:
				str = "";
		}
		return str;
	}

	/**
	 * Recording types share the prefix of their plain type, so AUDIO_RECORDING gives "audio" and
	 * VIDEO_RECORDING gives "video".
	 */
	public String getShareType()
	{
		String str;
		switch (this)
		{
		case IMAGE:
			str = "image";
			break;
		case AUDIO:
		case AUDIO_RECORDING:
			str = "audio";
			break;
		case VIDEO:
		case VIDEO_RECORDING:
			str = "video";
			break;
		case VCARD:
			str = "vcard";
			break;
		default:
			str = "";
		}
		return str;
	}
	
	/**
	 * Tests prefixes in order: "image/jpeg" gives IMAGE and "video/mp4" gives VIDEO, while
	 * "text/plain" gives null. A null extra throws on startsWith.
	 */
	public static ContentType getContentTypeByShareType(String extra)
	{
		if (extra.startsWith(IMAGE.getShareType()))
			return IMAGE;
		
		if (extra.startsWith(AUDIO.getShareType()))
			return AUDIO;
		
		if (extra.startsWith(VIDEO.getShareType()))
			return VIDEO;
		
		if (extra.startsWith(VCARD.getShareType()))
			return VCARD;
		
		return null;
	}
}
