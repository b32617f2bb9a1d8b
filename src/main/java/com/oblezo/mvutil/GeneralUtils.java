/*
 * Static helpers for an Android app: SMS length counting, time and date formatting, DTMF tone
 * playback, email-style address checks, raw-resource and serialized-object file storage, HTML
 * built from message lines, a shared partial wake lock and an NTP-based date check. The class is
 * abstract and has no instance fields; its shared state is the static tone generator with its
 * volume and the static wake lock with its counter. setToneGenerator must be called before
 * playTone makes any sound, and acquireRegisterLock is paired with releaseRegisterLock. Serialized
 * objects are saved and loaded by name under the app's database directory.
 */
package com.oblezo.mvutil;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.media.ToneGenerator;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.DateFormat;

import com.oblezo.mvutil.device.DeviceUtils;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.ntp.NtpMessage;
import com.oblezo.mvutil.ntp.SntpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public abstract class GeneralUtils
{
	private final static String TAG = "MVGeneralUtils";
	
	/**
	 * One hour in milliseconds; daysBetween uses it for its rounding hour and its 24-hour divisor.
	 */
	public static final long	ONE_HOUR		= 60 * 60 * 1000;
	/**
	 * Compared against the system locale's country code, so the Hebrew layout is chosen by country
	 * and not by language.
	 */
	public final static String	LANGUAGE_CODE_ISRAEL	= "IL";
	public final static String	VENDOR_SIGN	= "${VENDOR}";
	/**
	 * Placeholder that convertStringArrayToHtml replaces with the app version name.
	 */
	public final static String	VERSION_SIGN	= "${V}";
	/**
	 * Placeholder that convertStringArrayToHtml replaces with the network operator name.
	 */
	public final static String	PROVIDER_SIGN	= "${P}";
	
	
	/***
	 * Check if string is in the ascii range.
	 * 
	 * @param string
	 *            a string to check.
	 * @return true if the string is in the ascii range, false otherwise.
	 */
	public static boolean isAsciiSms(String string)
	{
		// Any char at 0x80 or above means the text cannot be sent in the 7-bit set; an empty
		// string counts as ASCII.
		boolean isAscii = true;
		for (int i = 0; i < string.length(); i++)
		{
			if (string.charAt(i) >= 0x80)
			{
				isAscii = false;
				break;
			}
		}
		
		return isAscii;
	}
	
	/**
	 * updates sms length and number of SMSes needed to send it
	 * 
	 * @param inputSms
	 */
	public static String updateRemainingCharsLabel(String inputSms)
	{
		// Returns "remaining(count)": the characters left in the current message part and how many
		// parts the text needs.
		char[] smsBuffer = inputSms.toCharArray();
		
		boolean unicode = false;
		int smsLength = inputSms.length();
		int smsesNumber = 1;
		int remainingSms = 0;
		// Same 0x80 test as isAsciiSms; one such char switches every threshold below to the
		// Unicode sizes.
		for (int i = 0; i < smsLength; i++)
		{
			if (smsBuffer[i] >= 0x80)
			{
				unicode = true;
				break;
			}
		}
		
		// check which SMS length should be used acording to character set
		if (unicode)
		{
			// SMS size = 70
			if (smsLength <= 70)
			{
				remainingSms = smsLength % 70;
				if (remainingSms == 0)
				{
					if (smsLength / 70 <= 0)
					{
						remainingSms = 70;
					}
				}
				else
				{
					remainingSms = 70 - remainingSms;
				}
			}
			else
				// SMS size = 63
				if (smsLength <= 134)
				{
					remainingSms = (smsLength - 71) % 63;
					if (remainingSms == 0)
					{
						smsesNumber = (smsLength - 71) / 63;
						if (smsesNumber <= 0)
						{
							remainingSms = 63;
						}
					}
					else
					{
						remainingSms = 63 - remainingSms;
					}
					smsesNumber = 2;
				}
				// split SMS to 67 per each one
				else
				{
					// Past 134 chars, r is (length - 135) mod 67 and the part's room is 66: 135
					// chars gives r = 0, so 66 left and 3 parts; 200 chars gives r = 65, so 1
					// left; 202 chars gives r = 0 with one full block, so 66 left and 4 parts.
					remainingSms = (smsLength - 71 - 64) - (((smsLength - 71 - 64) / 67) * 67);
					remainingSms = remainingSms % 66;
					if (remainingSms == 0)
					{
						if (((smsLength - 71 - 64) - (((smsLength - 71 - 64) / 67) * 67)) / 66 <= 0)
						{
							remainingSms = 66;
						}
					}
					else
					{
						remainingSms = 66 - remainingSms;
					}
					// Java division truncates toward zero, so (r - 1) / 66 is 0 when r is 0; the
					// count is 3 plus one per full 67-char block after the first 135.
					smsesNumber = ((((smsLength - 71 - 64) - (((smsLength - 71 - 64) / 67) * 67)) - 1) / 66) + 3 + (smsLength - 71 - 64) / 67;
				}
		}
		else
		{
			// SMS size = 160
			if (smsLength <= 160)
			{
				remainingSms = smsLength % 160;
				if (remainingSms == 0)
				{
					if (smsLength / 160 <= 0)
					{
						remainingSms = 160;
					}
				}
				else
				{
					remainingSms = 160 - remainingSms;
				}
			}
			else
				// SMS size = 145
				if (smsLength <= 306)
				{
					remainingSms = (smsLength - 161) % 145;
					if (remainingSms == 0)
					{
						smsesNumber = (smsLength - 161) / 145;
						if (smsesNumber <= 0)
						{
							remainingSms = 145;
						}
					}
					else
					{
						remainingSms = 145 - remainingSms;
					}
					smsesNumber = 2;
				}
				else
				// split SMS to 152 per each one
				{
					// Past 306 chars, r is (length - 307) mod 153 and the room is 152: 400 chars
					// gives r = 93, so 59 left and 3 parts.
					remainingSms = (smsLength - 161 - 146) - (((smsLength - 161 - 146) / 153) * 153);
					remainingSms = remainingSms % 152;
					if (remainingSms == 0)
					{
						if (((smsLength - 161 - 146) - (((smsLength - 161 - 146) / 153) * 153)) / 152 <= 0)
						{
							remainingSms = 152;
						}
					}
					else
					{
						remainingSms = 152 - remainingSms;
					}
					smsesNumber = ((((smsLength - 161 - 146) - (((smsLength - 161 - 146) / 153) * 153)) - 1) / 152) + 3 + (smsLength - 161 - 146) / 153;
				}
		}
		
		return remainingSms + "(" + smsesNumber + ")";
	}
	
	/***
	 * Converts time represented as a long value to a displayable string.
	 * 
	 * @param timeInMillis
	 *            time in milliseconds.
	 * @return a string represents the time.
	 */
	public static String convertTime(long timeInMillis)
	{
		// Hours are not wrapped at 24: 3 725 000 ms gives "01:02:05", and 90 000 s gives
		// "25:00:00".
		int time = (int) (timeInMillis / 1000);
		int hours = time / 3600;
		int minutes = time / 60 - hours * 60;
		int seconds = time % 60;
		
		StringBuilder strBuff = new StringBuilder();
		if (hours < 10)
		{
			strBuff.append('0');
		}
		strBuff.append(hours);
		strBuff.append(':');
		if (minutes < 10)
		{
			strBuff.append('0');
		}
		strBuff.append(minutes);
		
		strBuff.append(':');
		
		if (seconds < 10)
			strBuff.append('0');
		strBuff.append(seconds);
		return strBuff.toString();
	}
	
	// ///////////////////////////////////
	// //// DTMF utilities region //////
	// ///////////////////////////////////
	
	private static int							toneGeneratorVolume	= 60;
	/**
	 * Shared by every caller; replaced and released by setToneGenerator, read by playTone's worker
	 * threads.
	 */
	private static ToneGenerator				toneGenerator;
	private static final Object					playToneSync	= new Object();
	
	/**
	 * Releases any previous generator before making a new one; vol of -1 keeps the last volume,
	 * which starts at 60. The activity's volume keys are tied to the same stream.
	 */
	public static void setToneGenerator(Activity activity, int vol, int streamType)
	{
		if (toneGenerator != null)
		{
			toneGenerator.stopTone();
			toneGenerator.release();
		}
		
		if (vol != -1)
		{
			toneGeneratorVolume = vol;
		}
		
		toneGenerator = new ToneGenerator(streamType, toneGeneratorVolume);
		activity.setVolumeControlStream(streamType);
	}
	
	/**
	 * Plays for 40 ms.
	 */
	public static void playTone(final int tone)
	{
		playTone(tone, 40);
	}
	
	public static void playTone(final int tone, final int duration)
	{
		// Without a prior setToneGenerator call this returns silently.
		if (toneGenerator == null)
		{
			return;
		}
		
		// The lock covers only thread creation; every call starts its own thread, and errors from
		// startTone are printed there and not thrown.
		synchronized (playToneSync)
		{
			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						toneGenerator.startTone(tone, duration);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	public static int getToneGeneratorVolume()
	{
		return toneGeneratorVolume;
	}
	
	// ///////////////////////////////////
	// //// end ///////////////////////
	// ///////////////////////////////////
	
	public static String getFormatedTime(Context context, Date time)
	{
		// A null or "24" system setting gives 24-hour "HH:mm"; any other value gives 12-hour with
		// an AM/PM marker.
		String timeFormat = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
		if ((timeFormat == null) || timeFormat.equals("24"))
			timeFormat = "HH:mm";
		else
			timeFormat = "hh:mm aa";
		
		return (String) DateFormat.format(timeFormat, time.getTime());
	}
	
	public static String getCurrentTime(Context context)
	{
		String timeFormat = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
		if ((timeFormat == null) || timeFormat.equals("24"))
			timeFormat = "HH:mm";
		else
			timeFormat = "hh:mm aa";
		
		return (String) DateFormat.format(timeFormat, (new Date()).getTime());
	}
	
	public static CharSequence getCurrentDate(Context context, Date time, CharSequence format)
	{
		String formattedDate;
		
		// A null or empty format uses the device's locale date format; a failure there, or an
		// invalid pattern in the other branch, falls back to "dd/MM/yy".
		if (format == null || format.equals(""))
		{
			try
			{
				java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(context);
				formattedDate = df.format(time);
			}
			catch (Exception e)
			{
				SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy");
				return df.format(time);
			}
		}
		else
		{
			try
			{
				SimpleDateFormat df = new SimpleDateFormat(format.toString());
				formattedDate = df.format(time);
			}
			catch (Exception e)
			{
				SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy");
				formattedDate = df.format(time);
			}
		}
		
		return formattedDate;
	}
	
	/**
	 * Fields are not zero-padded: day 5 of month index 2 gives "5.3." followed by the year.
	 */
	public static String getDate(Date time)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(time);
		
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH) + 1; // +1 because first month is 0
		int year = cal.get(Calendar.YEAR);
		
		StringBuilder strBuff = new StringBuilder();
		strBuff.append(day);
		strBuff.append('.');
		strBuff.append(month);
		strBuff.append('.');
		strBuff.append(year);
		return strBuff.toString();
	}
	
	/**
	 * Calendar.HOUR runs 0 to 11; in the PM half a 0 is shown as 12, so 12:05:09 reads "12:05:09
	 * PM", while midnight stays "00:...".
	 */
	public static String getHour(Date time)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(time);
		
		int hour = cal.get(Calendar.HOUR);
		if (hour < 0)
		hour = hour + 12;
		String ampm = " AM";
		if (cal.get(Calendar.AM_PM) != 0)
		{
			ampm = " PM";
			if (hour == 0)
				hour = 12;
		}
		int minutes = cal.get(Calendar.MINUTE);
		int seconds = cal.get(Calendar.SECOND);
		
		StringBuilder strBuff = new StringBuilder();
		if (hour < 10)
		{
			strBuff.append('0');
		}
		strBuff.append(hour);
		strBuff.append(':');
		if (minutes < 10)
		{
			strBuff.append('0');
		}
		strBuff.append(minutes);
		
		strBuff.append(':');
		
		if (seconds < 10)
			strBuff.append('0');
		strBuff.append(seconds);
		
		strBuff.append(ampm);
		
		return strBuff.toString();
	}
	
	public static String getHourInGMT(Date time)
	{
		Calendar cal = Calendar.getInstance();
		// The time zone is set before setTime, so the fields below are read in that zone rather
		// than the device's default.
		cal.setTimeZone(TimeZone.getTimeZone("GMT:00"));
		cal.setTime(time);
		
		int hour = cal.get(Calendar.HOUR);
		if (hour < 0)
		hour = hour + 12;
		String ampm = " AM";
		if (cal.get(Calendar.AM_PM) != 0)
		{
			ampm = " PM";
			if (hour == 0)
				hour = 12;
		}
		int minutes = cal.get(Calendar.MINUTE);
		int seconds = cal.get(Calendar.SECOND);
		
		StringBuilder strBuff = new StringBuilder();
		if (hour < 10)
		{
			strBuff.append('0');
		}
		strBuff.append(hour);
		strBuff.append(':');
		if (minutes < 10)
		{
			strBuff.append('0');
		}
		strBuff.append(minutes);
		
		strBuff.append(':');
		
		if (seconds < 10)
			strBuff.append('0');
		strBuff.append(seconds);
		
		strBuff.append(ampm);
		
		return strBuff.toString();
	}
	
	public static boolean validateJid(String jid)
	{
		return validateEmail(jid);
	}
	
	public static boolean validateSipUri(String sipUri)
	{
		return validateEmail(sipUri);
	}
	
	public static boolean validateEmail(String email)
	{
		String regexp = "^([A-Za-z0-9_\\-\\.])+\\@([A-Za-z0-9_\\-\\.])+\\.([A-Za-z]{2,})";
		return validateUsingRegEx(regexp, email);
	}
	
	/**
	 * Returns true when the whole input matches the pattern; a null input throws from matcher().
	 */
	private static boolean validateUsingRegEx(String regexp, String destToValidate)
	{
		boolean ruleViolated = false;
		java.util.regex.Pattern p = java.util.regex.Pattern.compile(regexp);
		java.util.regex.Matcher m = p.matcher(destToValidate);
		ruleViolated = m.matches();
		
		return ruleViolated;
	}
	
	public static void copyFileFromRawToData(Context context, String fileName, int rawAddress)
	{
		// Copying happens only once: an existing file of that name in the app's private files
		// directory is left as is.
		File filePath = context.getFileStreamPath(fileName);
		
		if (filePath.exists())
		{
			return;
		}
		
		InputStream is = context.getResources().openRawResource(rawAddress);
		FileOutputStream fos = null;
		
		try
		{
			fos = new FileOutputStream(filePath.getAbsolutePath());
		}
		catch (IOException e)
		{
			Log.e(TAG, "cannot open output stream file", e);
			return;
		}
		
		try
		{
			int ch;
			
			// Copies one byte at a time; on a read or write error the partly written file is
			// deleted so the next call copies again.
			while ((ch = is.read()) != -1)
			{
				fos.write(ch);
			}
		}
		catch (IOException e)
		{
			Log.e(TAG, "error during writing file", e);
			filePath.delete();
		}
		finally
		{
			// Both streams are closed whatever happened, and close errors are ignored.
			try
			{
				is.close();
			}
			catch (Throwable t)
			{
			}
			try
			{
				fos.close();
			}
			catch (Throwable t)
			{
			}
		}
	}
	
	public static String convertStringArrayToHtml(Context context, String[] msgBody)
	{
		boolean isHebrew = isIsraelLocalLanguage();
		
		StringBuilder html = new StringBuilder();
		html.append("<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-16le\"><body>");
		// Each entry becomes a right-aligned paragraph when the locale country is IL, otherwise a
		// <br>-wrapped line.
		for (int j = 0; j < msgBody.length; j++)
		{
			if (isHebrew)
			{
				html.append("<p align='right'>");
			}
			else
				html.append("<br>");
			
			// Entries carry markup as "((" and "))", which become "<" and ">" here.
			String line = msgBody[j].replace("((", "<").replace("))", ">");
			html.append(line);
			if (isHebrew)
			{
				html.append("</p>");
			}
			else
				html.append("</br>");
			
		}
		html.append("</body></html>");
		
		// The placeholders are replaced after the whole document is built, so they may appear in
		// any entry.
		String htmlStr = html.toString().replace(VERSION_SIGN, DeviceUtils.getVersionName(context)).replace(PROVIDER_SIGN, NetworkUtils.getNetworkOperatorName(context));
				
		return htmlStr;
	}
	
	/**
	 * Shared partial wake lock; it is created when acquired and dropped when released.
	 */
	private static PowerManager.WakeLock	powerRegisterLock;
	private static int 		registerLockCounter	= 0;
	
	public static synchronized void acquireRegisterLock(Context context)
	{
		// A second acquire while the lock is held does nothing, and the counter goes up only when
		// a new lock is created, so one release frees it.
		if (powerRegisterLock == null)
		{
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			powerRegisterLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "registerLock");
			powerRegisterLock.acquire();
			registerLockCounter++;
			Log.d(TAG, "Acquire register power lock, registerLockCounter = " + registerLockCounter);
		}
	}
	
	public static synchronized void releaseRegisterLock()
	{
		registerLockCounter--;
		// Releases only when a lock exists and the counter has reached zero or below, then resets
		// the counter and drops the lock so the next acquire makes a new one.
		if (powerRegisterLock != null && registerLockCounter <= 0)
		{
			registerLockCounter = 0;
			Log.d(TAG, "registerLockCounter is 0, releasing register lock");
			powerRegisterLock.release();
			powerRegisterLock = null;
		}
	}
	
	/**
	 * Open an InputStream for raw resource from a Context instance represents
	 * an activity or a service class instance
	 * 
	 * @param intentInstance
	 *            instance of the Context
	 * @param fileUri
	 *            String URI
	 * @return InputStream instance
	 */
	public static InputStream openRawResourceInputStream(Object intentInstance, String fileUri) throws IllegalArgumentException
	{
		int resourceId = 0;
		try
		{
			// The URI must be a decimal resource id; anything else becomes an
			// IllegalArgumentException.
			resourceId = Integer.parseInt(fileUri);
		}
		catch (NumberFormatException e)
		{
			throw new IllegalArgumentException("wrong number format:" + fileUri);
		}
		
		return openRawResourceInputStream(intentInstance, resourceId);
	}
	
	/**
	 * Open an InputStream for raw resource from a Context instance represents
	 * an activity or a service class instance
	 * 
	 * @param intentInstance
	 *            instance of the Context
	 * @param resourceId
	 *            resource Id
	 * @return InputStream instance
	 */
	public static InputStream openRawResourceInputStream(Object intentInstance, int resourceId) throws IllegalArgumentException
	{
		// The Object is cast to Context, so any other type throws ClassCastException.
		Context context = (Context) intentInstance;
		return context.getResources().openRawResource(resourceId);
	}
	
	public static boolean isIsraelLocalLanguage()
	{
		String country = Resources.getSystem().getConfiguration().locale.getCountry();
		
		return (country.equals(GeneralUtils.LANGUAGE_CODE_ISRAEL) ? true : false);
	}
	
	/**
	 * Asks the NTP server for the current time and hands the date test to NtpMessage.isBefore,
	 * passing month, year, day in that order; any IOException from the request gives false.
	 */
	public static boolean checkTimeBomb(String ntpServer, int year, int month, int day)
	{
		
		SntpClient client = new SntpClient(ntpServer);
		
		android.util.Log.d(TAG, "NTP server: " + ntpServer);
		
		NtpMessage msg = null;
		try
		{
			msg = client.doRequest();
		}
		catch (IOException e)
		{
			return false;
		}
		return msg.isBefore(month, year, day);
	}
	
	public static long daysBetween(Date startDate, Date endDate)
	{
		// The extra hour lets a span shortened by a daylight-saving change still count: 23 hours
		// gives (23 + 1) / 24 = 1 day; the division truncates toward zero.
		return (endDate.getTime() - startDate.getTime() + GeneralUtils.ONE_HOUR) / (24 * GeneralUtils.ONE_HOUR);
	}
	
	public static long convertGmtToLocalTime(long gmtTime)
	{
		Calendar cal = Calendar.getInstance();
		// Uses the default time zone's offset plus any daylight-saving offset now in force: with a
		// total of +2 h the result is gmtTime - 7 200 000.
		int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		
		return gmtTime - offset;
	}
	
	public static String getAppMarketURL(Context context)
	{
		return "https://market.android.com/details?id=" + context.getPackageName();
	}
	
	/***
	 * Save serializable files to local files
	 * @param activity
	 * @param object
	 * @param PARSED_FILE_NAME
	 */
	public static void saveSerializableObject(Context activity, Object object, String PARSED_FILE_NAME)
	{
		// A null context, object or name only logs and returns.
		if (activity == null || object == null || PARSED_FILE_NAME == null)
		{
			Log.e(TAG, "can't save saveSerializableObject " + PARSED_FILE_NAME);
			return;
		}
		
		Log.d(TAG, PARSED_FILE_NAME + " is online save local file");
		
		String fileName = activity.getDatabasePath(PARSED_FILE_NAME).getPath();
		FileOutputStream fos = null;
		try
		{
			File file = new File(fileName);
			// mkdirs on the full path makes parent directories together with a directory at the
			// file's own name, and delete removes that last one so the file can be created.
			if (!file.exists())
			{
				file.mkdirs();
				file.delete();
			}
			fos = new FileOutputStream(fileName);
		}
		catch (FileNotFoundException e)
		{
			Log.w(TAG, "file not found :" + e);
			return;
		}
		
		ObjectOutputStream out;
		try
		{
			// The object graph must be Serializable; a NotSerializableException is an IOException
			// and is only logged.
			out = new ObjectOutputStream(fos);
			out.writeObject(object);
			out.close();
		}
		catch (IOException e)
		{
			Log.w(TAG, "file not saved :" + e);
		}
		finally
		{
			try
			{
				fos.close();
			}
			catch (IOException e)
			{
			}
		}
	}
	
	/***
	 * reads serializable files from local files
	 * @param activity
	 * @param PARSED_FILE_NAME
	 * @return the read object, or null if it could not be loaded
	 */
	public static Object readSerializableObject(Context activity, String PARSED_FILE_NAME)
    {
		Log.d(TAG, PARSED_FILE_NAME + " is offline use local file");
    	// Any failure, such as a missing file or a stored class that no longer matches, is logged
    	// and gives null.
    	String fileName = activity.getDatabasePath(PARSED_FILE_NAME).getPath();
    	Object readObject = null;

		FileInputStream fileInputStream = null;
		try
		{
			fileInputStream = new FileInputStream(fileName);
			ObjectInputStream oInputStream = new ObjectInputStream(fileInputStream);
			readObject = oInputStream.readObject();
			oInputStream.close();
		}
		catch (Exception e)
		{
			Log.w(TAG, "file not loaded correctly :" + e);
		}
		finally
		{
			if (fileInputStream != null)
			{
				try
				{
					fileInputStream.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		return readObject;
    }
}
