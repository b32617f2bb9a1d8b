package com.oblezo.android.pico.contentsharing;

import android.webkit.MimeTypeMap;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.Log;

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
	 * valueOf needs the exact constant name. Unknown names and null both yield OTHER.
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
	 * Yields a specific type only when getMimeType returns a constant's exact name; anything else
	 * gives OTHER.
	 */
	public static ContentType extToContentType(String ext)
	{
		return StringToContentType(getMimeType(ext));
	}

	/**
	 * OTHER, CROP1 and CROP2 give an empty string.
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
			str = AndroidAdapter.getContext().getString(R.string.audio_recording_title);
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
	 * The dot is always added, so LOCATION and OTHER give ".".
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
	 * Null for the listed types; CROP1, CROP2 and VCARD get "".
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
	 * Prefix match, so "image/jpeg" gives IMAGE. Recordings map back to AUDIO or VIDEO. Unmatched
	 * input gives null. Types with an empty share type are never tested, since "" would match
	 * everything.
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

	private static final String TAG = "ContentType";

    // url = file path or whatever suitable URL you want.
    public static String getMimeType(String url) {
        String type = null;
        // The extension is whatever follows the last dot anywhere in the string, including dots in
        // directory names. With no dot, the result is "OTHER".
        if (url.lastIndexOf(".") != -1) {
            String extension = url.substring(url.lastIndexOf(".") + 1);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
            if (type == null) {  // mime extraction didn't work -- use the fallback table
                type = getMimeTypeFallback(extension);
            }
        }
        String retType = "OTHER";
        if (type != null) {
            retType = type.split("/")[0].toUpperCase();

        }
        Log.d(TAG, "mimetype: " + retType);
        return retType;
    }


    private static String getMimeTypeFallback(String extension) {
        if(extension.equalsIgnoreCase("mp3"))
            return "audio/mpeg";

        // These two entries make getMimeType return "AUDIO_RECORDING" instead of "AUDIO".
        if(extension.equalsIgnoreCase("aac"))
            return "AUDIO_RECORDING/aac";

        if(extension.equalsIgnoreCase("mp4a"))
            return "AUDIO_RECORDING/mp4a";

        if(extension.equalsIgnoreCase("wav"))
            return "audio/wav";

        if(extension.equalsIgnoreCase("ogg"))
            return "audio/ogg";

        if(extension.equalsIgnoreCase("mid"))
            return "audio/midi";

        if(extension.equalsIgnoreCase("midi"))
            return "audio/midi";

        if(extension.equalsIgnoreCase("wma"))
            return "audio/x-ms-wma";
        // ============ VIDEO FILES ==============
        if(extension.equalsIgnoreCase("mp4"))
            return "video/mp4";

        if(extension.equalsIgnoreCase("mov"))
            return "video/mp4";

        if(extension.equalsIgnoreCase("avi"))
            return "video/x-msvideo";

        if(extension.equalsIgnoreCase("wmv"))
            return "video/x-ms-wmv";

        // ============ IMAGE FILES ==============
        if(extension.equalsIgnoreCase("png"))
            return "image/png";

        if(extension.equalsIgnoreCase("jpg"))
            return "image/jpeg";

        if(extension.equalsIgnoreCase("jpe"))
            return "image/jpeg";

        if(extension.equalsIgnoreCase("jpeg"))
            return "image/jpeg";

        if(extension.equalsIgnoreCase("gif"))
            return "image/gif";

        // ============ TEXT FILES ==============
        if(extension.equalsIgnoreCase("xml"))
            return "text/xml"; //XML document

        if(extension.equalsIgnoreCase("txt"))
            return "text/plain";

        if(extension.equalsIgnoreCase("cfg"))
            return "text/plain";

        if(extension.equalsIgnoreCase("csv"))
            return "text/plain";

        if(extension.equalsIgnoreCase("conf"))
            return "text/plain";

        if(extension.equalsIgnoreCase("rc"))
            return "text/plain";

        if(extension.equalsIgnoreCase("htm"))
            return "text/html";

        if(extension.equalsIgnoreCase("html"))
            return "text/html";

        // ============ BINARY FILES ==============
        if(extension.equalsIgnoreCase("pdf"))
            return "application/pdf"; //PDF file

        if(extension.equalsIgnoreCase("apk"))
            return "application/vnd.android.package-archive"; // Android installable

        return "*/*";
    }
}
