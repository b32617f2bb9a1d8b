/*
 * Routes tagged log messages by severity to Android's logcat, to a java.util.logging file logger,
 * to both or to neither, after filtering them against one static minimum level. Every level method
 * prefixes the tag with MV, can replace the message with a delimiter plus its AES-encrypted form,
 * and then switches on the output mode, passing back logcat's return value or 0. The file logger
 * exists only after initCustomLog, which also records the file path. copyLogFileToSD later reads
 * that file back and writes a copy to the public Downloads folder, with each marked line
 * decrypted. All settings are static and shared by every caller.
 */
package com.oblezo.mvutil;

import android.os.Environment;

import com.oblezo.mvutil.base64.AESUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class Log {
	/**
	 * Chooses the destination in each level method's switch; NONE makes those methods return 0
	 * without writing anything.
	 */
	public enum LogOutput {
		ONLY_NATIVE,
		ONLY_CUSTOM, 
		NATIVE_AND_CUSTOM,
		NONE
	};

	/**
	 * Severities in ascending order. A call is written only when its own level is at least
	 * logLevel, so raising logLevel silences the lower levels and NONE (100) silences every one.
	 */
	public static final int HIDDEN = 1;
	public static final int VERBOSE = 2;
	public static final int DEBUG = 3;
	public static final int INFO = 4;
	public static final int WARN = 5;
	public static final int ERROR = 6;
	public static final int NONE = 100;

	/**
	 * Minimum level that passes. It is DEBUG by default, so v and h return 0 until it is lowered.
	 */
	private static int logLevel = DEBUG;
	private static LogOutput logOutput = LogOutput.ONLY_NATIVE;
	/**
	 * Full path of the file that the custom handler writes. It stays null until initCustomLog
	 * runs, so a copy attempted before then fails and returns false.
	 */
	private static String logfile = null;

	private static final String TAG_PREFIX = "MV";
	private static FileHandler handler;
	private static Logger customLogger;
	/**
	 * When true, every message passed to the level methods is encrypted before it reaches either
	 * destination.
	 */
	private static boolean encrypt;
	/**
	 * Read only when initCustomLog creates the FileHandler, so a change takes effect at the next
	 * init.
	 */
	private static int maxLogFileSize = 100000;  // unit of measure is BYTES
	
	public static void setLogLevel(int logLevel) {
		// Rejects any value outside the seven constants, so logLevel always holds one of them.
		switch (logLevel) {
		case ERROR:
		case WARN:
		case INFO:
		case DEBUG:
		case VERBOSE:
		case HIDDEN:
		case NONE:
			break;
		default:
			throw new IllegalArgumentException(
					"Invalid log level passed to setLogLevel: " + logLevel);
		}
		Log.logLevel = logLevel;
	}

	public static int getLogLevel() {
		return logLevel;
	}

	/**
	 * Turns encryption on or off and hands the key and IV to AESUtil, which both encryptMessage
	 * and copyEncryptedFile use.
	 */
	public static void setEncrypt(boolean encrypt, byte[] keyBytes, String ivBytesString){
		Log.encrypt = encrypt;
		AESUtil.setKey(keyBytes, ivBytesString);
	}

	public static boolean copyLogFileToSD(){
		return copyLogFile();

	}

	/**
	 * Returns true only when the whole copy succeeds. Any exception, including the one caused by a
	 * null logfile before initCustomLog, is swallowed and yields false.
	 */
	private static boolean copyLogFile() {		
		boolean res = false;

		FileReader srcFile = null;
		FileWriter newFile = null;
		try {
			srcFile = new FileReader(logfile);

			final String dstFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/log.txt";

			File targetFile = new File(dstFile);
			try{
				// Removes any existing log.txt first so that the copy replaces it.
				targetFile.delete();
			} catch (Exception e){
				// do nothing
			}

			newFile = new FileWriter(targetFile);
			copyEncryptedFile(srcFile, newFile);
			srcFile.close();
			newFile.flush();
			newFile.close();
			res = true;
		} catch (Exception e) {

		} finally {
			// These closes cover the paths where an exception skipped the closes above.
			try { if (srcFile != null) srcFile.close(); } catch (IOException e) { }
			try { if (newFile != null) newFile.close(); } catch (IOException e) { }
		}
		return res;

	}

	/**
	 * Copies the file line by line with CRLF endings. Each line that holds the delimiter becomes
	 * the text before it plus the decryption of the text after it; for example "date INFO
	 * MVNet\t##MV##XYZ" becomes "date INFO MVNet\t" followed by AESUtil.decrypt("XYZ").
	 */
	private static void copyEncryptedFile(FileReader srcFile, FileWriter newFile) throws IOException {
		BufferedReader reader = new BufferedReader(srcFile);

		BufferedWriter writer = new BufferedWriter(newFile);
		String line = reader.readLine();
		while(line != null){

			// search for each tag location like ##MV##
			int index = line.indexOf(ENCRYPTION_DELIMITER);
			// Needs at least one character before the delimiter, and the file formatter's date,
			// level and prefixed tag always supply it.
			if (index > 0){
				int decryptStartIndex = index + ENCRYPTION_DELIMITER.length();							
				String encryptedString = line.substring(decryptStartIndex, line.length());
				try {
					String decrypted = AESUtil.decrypt(encryptedString);
					line = line.substring(0, index) + decrypted;
				} catch (Exception e) {
					// do nothing, if we cannot decrypt we will just leave the line as is
				}
			}

			writer.write(line + "\r\n");
			line = reader.readLine();

		}
		writer.flush();
	}

	/**
	 * Toggles encryption only and leaves the key that AESUtil already holds.
	 */
	public static void setEncrypt(boolean encrypt){
		Log.encrypt = encrypt;
	}

	public static boolean isEncrypt(){
		return Log.encrypt;
	}

	/**
	 * Default it will only output to android log. Set this to ONLY_NATIVE / ONLY_CUSTOM / NATIVE_AND_CUSTOM to choose where log messages go, can be set to NONE to stop it.
	 * @param output options, ONLY_NATIVE, ONLY_CUSTOM, NATIVE_AND_CUSTOM, NONE
	 */
	public static void setLogOutput(LogOutput output){
		logOutput = output;
	}

	/**
	 * Uses the same test as the level methods. With logLevel INFO (4), WARN (5) gives true and
	 * DEBUG (3) gives false; level NONE is never loggable.
	 */
	public static boolean isLoggable(String tag, int level) {
		if (level == NONE)
			return false;
		else
			return level >= logLevel;
	}

	public static String getStackTraceString(Throwable tr) {
		return android.util.Log.getStackTraceString(tr);
	}
	
	/**
	 * Level HIDDEN (1) passes only when logLevel is HIDDEN itself, and it goes to logcat at
	 * verbose priority.
	 */
	public static int h(String tag, String msg) {
		if (logLevel > HIDDEN) {
			return 0;
		}
		// Only the message is encrypted; the prefixed tag stays readable in both destinations.
		tag = TAG_PREFIX + tag;

		if (encrypt){
			msg = encryptMessage(msg);
		}
		
		// Returns logcat's result in the native modes and 0 otherwise. In a custom mode without
		// initCustomLog, the file write is skipped silently.
		switch (logOutput)
		{
		case NATIVE_AND_CUSTOM:
			if (customLogger!=null)
				Log.customLogger.info(tag + "\t" + msg);
			return android.util.Log.v(tag, msg);

		case ONLY_CUSTOM:
			if (customLogger!=null)
				Log.customLogger.info(tag + "\t" + msg);
			return 0;


		case ONLY_NATIVE:
			return android.util.Log.v(tag, msg);


		case NONE:
			return 0;
		}
		return 0;
	}

	/**
	 * Same flow as h, gated at VERBOSE. The remaining level methods repeat it with their own
	 * threshold and logcat priority.
	 */
	public static int v(String tag, String msg) {
		if (logLevel > VERBOSE) {
			return 0;
		}
		tag = TAG_PREFIX + tag;
		
		if (encrypt){
			msg = encryptMessage(msg);
		}
		switch (logOutput)
		{
		case NATIVE_AND_CUSTOM:
			if (customLogger!=null)
				Log.customLogger.info(tag + "\t" + msg);
			return android.util.Log.v(tag, msg);

		case ONLY_CUSTOM:
			if (customLogger!=null)
				Log.customLogger.info(tag + "\t" + msg);
			return 0;


		case ONLY_NATIVE:
			return android.util.Log.v(tag, msg);


		case NONE:
			return 0;
		}
		return 0;
	}
	
	/**
	 * The Throwable goes only to logcat; the file line gets just the tag and the message.
	 */
	public static int v(String tag, String msg, Throwable tr) {
		if (logLevel > VERBOSE) {
			return 0;
		}
		tag = TAG_PREFIX + tag;
		
		if (encrypt){
			msg = encryptMessage(msg);
		}
		switch (logOutput)
		{
		case NATIVE_AND_CUSTOM:
			if (customLogger!=null)
				Log.customLogger.info(tag + "\t" + msg);
			return android.util.Log.v(tag, msg, tr);

		case ONLY_CUSTOM:
			if (customLogger!=null)
				Log.customLogger.info(tag + "\t" + msg);
			return 0;


		case ONLY_NATIVE:
			return android.util.Log.v(tag, msg, tr);


		case NONE:
			return 0;
		}
		return 0;
	}

	public static int d(String tag, String msg) {
		if (logLevel > DEBUG) {
			return 0;
		}
		tag = TAG_PREFIX + tag;
		
		if (encrypt){
			msg = encryptMessage(msg);
		}
		switch (logOutput)
		{
		case NATIVE_AND_CUSTOM:
			if (customLogger!=null)
				Log.customLogger.info(tag + "\t" + msg);
			return android.util.Log.d(tag, msg);

		case ONLY_CUSTOM:
			if (customLogger!=null)
				Log.customLogger.info(tag + "\t" + msg);
			return 0;


		case ONLY_NATIVE:
			return android.util.Log.d(tag, msg);


		case NONE:
			return 0;
		}
		return 0;
	}


	public static int d(String tag, String msg, Throwable tr) {
		if (logLevel > DEBUG) {
			return 0;
		}
		tag = TAG_PREFIX + tag;
		
		if (encrypt){
			msg = encryptMessage(msg);
		}
		switch (logOutput)
		{
		case NATIVE_AND_CUSTOM:
			if (customLogger!=null)
				Log.customLogger.info(tag + "\t" + msg);
			return android.util.Log.d(tag, msg, tr);

		case ONLY_CUSTOM:
			if (customLogger!=null)
				Log.customLogger.info(tag + "\t" + msg);
			return 0;


		case ONLY_NATIVE:
			return android.util.Log.d(tag, msg, tr);


		case NONE:
			return 0;
		}
		return 0;
	}
	public static int i(String tag, String msg) {
		if (logLevel > INFO) {
			return 0;
		}
		tag = TAG_PREFIX + tag;
		
		if (encrypt){
			msg = encryptMessage(msg);
		}
		switch (logOutput)
		{
		case NATIVE_AND_CUSTOM:
			if (customLogger!=null)
				Log.customLogger.info(tag + "\t" + msg);
			return android.util.Log.i(tag, msg);

		case ONLY_CUSTOM:
			if (customLogger!=null)
				Log.customLogger.info(tag + "\t" + msg);
			return 0;


		case ONLY_NATIVE:
			return android.util.Log.i(tag, msg);


		case NONE:
			return 0;
		}
		return 0;

	}
	public static int i(String tag, String msg, Throwable tr) {
		if (logLevel > INFO) {
			return 0;
		}
		tag = TAG_PREFIX + tag;
		
		if (encrypt){
			msg = encryptMessage(msg);
		}
		switch (logOutput)
		{
		case NATIVE_AND_CUSTOM:
			if (customLogger!=null)
				Log.customLogger.info(tag + "\t" + msg);
			return android.util.Log.i(tag, msg, tr);

		case ONLY_CUSTOM:
			if (customLogger!=null)
				Log.customLogger.info(tag + "\t" + msg);
			return 0;


		case ONLY_NATIVE:
			return android.util.Log.i(tag, msg, tr);


		case NONE:
			return 0;
		}
		return 0;
	}
	/**
	 * Written to the file at WARNING, where v, d and i use INFO and e uses SEVERE.
	 */
	public static int w(String tag, String msg) {
		if (logLevel > WARN) {
			return 0;
		}
		tag = TAG_PREFIX + tag;
		
		if (encrypt){
			msg = encryptMessage(msg);
		}
		switch (logOutput)
		{
		case NATIVE_AND_CUSTOM:
			if (customLogger!=null)
				Log.customLogger.warning(tag + "\t" + msg);
			return android.util.Log.w(tag, msg);

		case ONLY_CUSTOM:
			if (customLogger!=null)
				Log.customLogger.warning(tag + "\t" + msg);
			return 0;


		case ONLY_NATIVE:
			return android.util.Log.w(tag, msg);


		case NONE:
			return 0;
		}
		return 0;
	}
	public static int w(String tag, String msg, Throwable tr) {
		if (logLevel > WARN) {
			return 0;
		}
		tag = TAG_PREFIX + tag;
		
		if (encrypt){
			msg = encryptMessage(msg);
		}
		switch (logOutput)
		{
		case NATIVE_AND_CUSTOM:
			if (customLogger!=null)
				Log.customLogger.warning(tag + "\t" + msg);
			return android.util.Log.w(tag, msg, tr);

		case ONLY_CUSTOM:
			if (customLogger!=null)
				Log.customLogger.warning(tag + "\t" + msg);
			return 0;


		case ONLY_NATIVE:
			return android.util.Log.w(tag, msg, tr);


		case NONE:
			return 0;
		}
		return 0;
	}
	public static int e(String tag, String msg) {
		if (logLevel > ERROR) {
			return 0;
		}
		tag = TAG_PREFIX + tag;
		
		if (encrypt){
			msg = encryptMessage(msg);
		}
		switch (logOutput)
		{
		case NATIVE_AND_CUSTOM:
			if (customLogger!=null)
				Log.customLogger.severe(tag + "\t" + msg);
			return android.util.Log.e(tag, msg);

		case ONLY_CUSTOM:
			if (customLogger!=null)
				Log.customLogger.severe(tag + "\t" + msg);
			return 0;


		case ONLY_NATIVE:
			return android.util.Log.e(tag, msg);


		case NONE:
			return 0;
		}
		return 0;
	}
	public static int e(String tag, String msg, Throwable tr) {
		if (logLevel > ERROR) {
			return 0;
		}

		tag = TAG_PREFIX + tag;
		
		if (encrypt){
			msg = encryptMessage(msg);
		}
		switch (logOutput)
		{
		case NATIVE_AND_CUSTOM:
			if (customLogger!=null)
				Log.customLogger.severe(tag + "\t" + msg);
			return android.util.Log.e(tag, msg, tr);

		case ONLY_CUSTOM:
			if (customLogger!=null)
				Log.customLogger.severe(tag + "\t" + msg);
			return 0;


		case ONLY_NATIVE:
			return android.util.Log.e(tag, msg, tr);


		case NONE:
			return 0;
		}
		return 0;
	}

	/**
	 * Creates the directory if needed and detaches and closes any FileHandler already on the named
	 * logger, so a repeated call does not write twice. It then removes the root logger's first
	 * handler and attaches a new appending FileHandler at path/filename. Only IOException is
	 * caught and reported to logcat; in that case customLogger keeps its previous value.
	 */
	public static void initCustomLog(String path, String filename, String loggerName)
	{
		try {
			File dirFile = new File(path);
		    if (!dirFile.exists()) { 
		        // try to mkdirs, 
		        dirFile.mkdirs();
		    }   


			Logger globalLogger = Logger.getLogger(loggerName);
			Handler[] handlers = globalLogger.getHandlers();
			for (int i = 0; i < handlers.length; i++) {
				if (handlers[i].getClass().getName().equals("java.util.logging.FileHandler"))
				{
					globalLogger.removeHandler(handlers[i]);
					handlers[i].flush();
					handlers[i].close();
				}
			}

			// Records sent to the named logger also reach the root logger's handlers by default;
			// only the first of those is detached here.
			Logger rootLogger = Logger.getLogger("");
			Handler[] rootHandlers = rootLogger.getHandlers();

			if(rootHandlers.length > 0){
				rootLogger.removeHandler(rootHandlers[0]);
			}


			logfile = path + "/" + filename;
			// Keeps one generation with a limit of maxLogFileSize bytes, so when the file reaches
			// the limit it starts over instead of rotating to a second file. The true argument
			// makes it append to an existing file when opened.
			handler  = new FileHandler(logfile,maxLogFileSize,1,true) ;
			// Each record becomes one line: the date when it is formatted, the level name, then
			// the message, which the log methods build as tag, tab and text.
			handler.setFormatter(new	Formatter() {
				@Override
				public String format(LogRecord record) {
					return new StringBuffer(1000).append(new Date()).append(' ').append(record.getLevel()).append(' ')
							.append( this.formatMessage(record)).append("\r\n").toString();
				}
			}); 
			// Same instance as globalLogger, because Logger.getLogger returns one logger per name.
			customLogger = Logger.getLogger(loggerName);
			customLogger.addHandler(handler);  
		} catch (IOException e) {
			android.util.Log.e(TAG_PREFIX, "Could not open custom log file", e);
		}


	}
	
	
	/**
	 * Call this when all the logging is complete for the app or for the app session, will indicate the log is stopped
	 */
	public static void stopCustomLog()
			
	{
		// Flushes buffered records and releases the file; it does nothing if initCustomLog never
		// created a handler.
		try {
			if (handler!=null){
				handler.flush();
				handler.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Marks where the ciphertext starts in a message; copyEncryptedFile searches for the same
	 * string to decrypt it.
	 */
	private static final String ENCRYPTION_DELIMITER = "##MV##";

	/**
	 * Returns the delimiter plus AESUtil's output, or the original text if encryption throws; null
	 * stays null.
	 */
	private static String encryptMessage(String msg) {
		if (msg != null){
			try {
				String encrypted = AESUtil.encrypt(msg);
				msg = ENCRYPTION_DELIMITER + encrypted;
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return msg;
	}

	public static int getMaxLogFileSize() {
		return maxLogFileSize;
	}

	/**
	 * Set max log file size value, set it BEFORE calling init, in BYTES, 1000 for 1K, 100000 , in BYTES
	 * @param maxLogFileSize
	 */
	public static void setMaxLogFileSize(int maxLogFileSize) {
		// Only stores the value; an existing handler keeps the limit it was built with.
		Log.maxLogFileSize = maxLogFileSize;
	}



}
