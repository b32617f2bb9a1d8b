package com.ixlator.android.cmmsclient.util;

import android.os.Environment;

import com.oblezo.mvutil.base64.AESUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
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

	public enum LogOutput {
		ONLY_NATIVE, ONLY_CUSTOM, NATIVE_AND_CUSTOM, NONE;
	}
	public static final int HIDDEN = 1;
	public static final int VERBOSE = 2;
	public static final int DEBUG = 3;
	public static final int INFO = 4;
	public static final int WARN = 5;
	public static final int ERROR = 6;
	public static final int NONE = 100;
	private static final String TAG_PREFIX = "MV";
	private static final String ENCRYPTION_DELIMITER = "##MV##";

	private static int logLevel = DEBUG;
	private static boolean encrypt = false;
	private static Logger customLogger;
	private static LogOutput logOutput = LogOutput.ONLY_NATIVE;;
	private static FileHandler handler;
	private static String logfile = null;
	private static int maxLogFileSize = 100000;

	/**
	 * Sets the logging level of the log. <br>
	 * The following values are supported: {@link #HIDDEN}, {@link #VERBOSE},
	 * {@link #DEBUG}, {@link #INFO}, {@link #WARN}, {@link #ERROR} and {@link #NONE}.
	 * <p>
	 * @param logLevel the new logging level
	 */
	public static void setLogLevel(int logLevel) {
		switch (logLevel) {
		case HIDDEN:
		case VERBOSE:
		case DEBUG:
		case INFO:
		case WARN:
		case ERROR:
		case NONE:
			Log.logLevel = logLevel;
			break;
		default:
			throw new IllegalArgumentException("Invalid log level passed to setLogLevel: " + logLevel);
		}
	}

	/**
	 * @return the current logging level of the log
	 */
	public static int getLogLevel() {
		return logLevel;
	}

	public static void setEncrypt(boolean encrypt, byte[] key, String encryptionAlg) {
		Log.encrypt = encrypt;
		AESUtil.setKey(key, encryptionAlg);
	}

	public static boolean copyLogFileToSD() {

		return copyLogFile();
	}

	private static boolean copyLogFile() {
		
		boolean bRes = false;
		FileReader in = null;
		FileWriter out = null;
		
		try {
			in = new FileReader(logfile);

			
			File sd = Environment.getExternalStoragePublicDirectory(
			        Environment.DIRECTORY_DOWNLOADS);
			String storePath = sd +"/log.txt";
			File file = new File(storePath);
			try{ file.delete(); } catch(Exception e){}
			out = new FileWriter(file);
			copyEncryptedFile(in, out);

			in.close();
			out.flush();
			out.close();
			
			bRes = true;
			
		} catch (Exception e) {
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
		
		return bRes;
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try { c.close(); } catch (IOException e) {}
		}
	}

	private static void copyEncryptedFile(FileReader in, FileWriter out) throws IOException {
		BufferedReader br = new BufferedReader(in);
		BufferedWriter bw = new BufferedWriter (out);

		String line = br.readLine();
		while (line != null) {
			int ind = line.indexOf(ENCRYPTION_DELIMITER);

			if(ind > 0){

				String encrptedLine = line.substring(ind + ENCRYPTION_DELIMITER.length(), line.length());
				try {
					String decrptedLine = AESUtil.decrypt(encrptedLine);

					line = line.substring(0, ind) + decrptedLine;
				} catch (Exception e) {
				}

			}

			bw.write(line + "\r\n");

			line = br.readLine();
		}
		bw.flush();
		
	}

	public static void setEncrypt(boolean encrypt) {
		Log.encrypt = encrypt;	

	}
	public static boolean isEncrypt() {
		return Log.encrypt;	
	}

	public static void setLogOutput(LogOutput log) {
		Log.logOutput = log;
	}

	/**
	 * @param tag used to identify the source of a log message
	 * @param level the log level to be checked
	 * @return whether a message of the given level would be logged
	 */
	public static boolean isLoggable(String tag, int level) {
		if (level == NONE) {
			return false;
		}
		return (level >= logLevel);
	}

	public static String getStackTraceString(Throwable t) {

		return android.util.Log.getStackTraceString(t);
	}


	/**
	 * Send a {@link #HIDDEN} log message.
	 * @param tag Used to identify the source of a log message
	 * @param msg The message you would like logged
	 */
	public static int h(String tag, String msg) {
		if (logLevel > HIDDEN) {
			return 0;
		}
		tag = TAG_PREFIX + tag;

		if(encrypt){
			msg = encryptMessage(msg);	
		}
		
		switch (logOutput){
		case ONLY_NATIVE: 
			return android.util.Log.v(tag, msg);
		case ONLY_CUSTOM:
			if (customLogger != null) {
				customLogger.info(tag + "\t" + msg);
			}
			return 0;
		case NATIVE_AND_CUSTOM:
			if (customLogger != null) {
				customLogger.info(tag + "\t" + msg);
			}
			return android.util.Log.v(tag, msg);
		case NONE:
			break;
		default:
			break;
		}
		
		return 0;
	}

	/**
	 * Send a {@link #VERBOSE} log message.
	 * @param tag Used to identify the source of a log message
	 * @param msg The message you would like logged
	 */
	public static int v(String tag, String msg) {
		if (logLevel > VERBOSE) {
			return 0;
		}
		tag = TAG_PREFIX + tag;
		if(encrypt){
			msg = encryptMessage(msg);	
		}

		switch (logOutput){
		case ONLY_NATIVE: 
			return android.util.Log.v(tag, msg);
		case ONLY_CUSTOM:
			if (customLogger != null) {
				customLogger.info(tag + "\t" + msg);
			}
			return 0;
		case NATIVE_AND_CUSTOM:
			if (customLogger != null) {
				customLogger.info(tag + "\t" + msg);
			}
			return android.util.Log.v(tag, msg);
		case NONE:
			break;
		default:
			break;
		}

		
		
		return 0;
	}

	/**
	 * Send a {@link #VERBOSE} log message and log the exception.
	 * @param tag Used to identify the source of a log message
	 * @param msg The message you would like logged
	 * @param tr An exception to log
	 */
	public static int v(String tag, String msg, Throwable tr) {
		if (logLevel > VERBOSE) {
			return 0;
		}
		tag = TAG_PREFIX + tag;
		if(encrypt){
			msg = encryptMessage(msg);	
		}

		switch (logOutput){
		case ONLY_NATIVE: 
			return android.util.Log.v(tag, msg, tr);
		case ONLY_CUSTOM:
			if (customLogger != null) {
				customLogger.info(tag + "\t" + msg);
			}
			return 0;
		case NATIVE_AND_CUSTOM:
			if (customLogger != null) {
				customLogger.info(tag + "\t" + msg);
			}
			return android.util.Log.v(tag, msg, tr);
		case NONE:
			break;
		default:
			break;
		}

		return 0;
	}

	/**
	 * Send a {@link #DEBUG} log message.
	 * @param tag Used to identify the source of a log message
	 * @param msg The message you would like logged
	 */
	public static int d(String tag, String msg) {
		if (logLevel > DEBUG) {
			return 0;
		}
		tag = TAG_PREFIX + tag;
		if(encrypt){
			msg = encryptMessage(msg);	
		}
		
		switch (logOutput){
		case ONLY_NATIVE: 
			return android.util.Log.d(tag, msg);
		case ONLY_CUSTOM:
			if (customLogger != null) {
				customLogger.info(tag + "\t" + msg);
			}
			return 0;
		case NATIVE_AND_CUSTOM:
			if (customLogger != null) {
				customLogger.info(tag + "\t" + msg);
			}
			return android.util.Log.d(tag, msg);
		case NONE:
			break;
		default:
			break;
		}

		return 0;
	}

	/**
	 * Send a {@link #DEBUG} log message and log the exception.
	 * @param tag Used to identify the source of a log message
	 * @param msg The message you would like logged
	 * @param tr An exception to log
	 */
	public static int d(String tag, String msg, Throwable tr) {
		if (logLevel > DEBUG) {
			return 0;
		}
		tag = TAG_PREFIX + tag;
		if(encrypt){
			msg = encryptMessage(msg);	
		}

		switch (logOutput){
		case ONLY_NATIVE: 
			return android.util.Log.d(tag, msg, tr);
		case ONLY_CUSTOM:
			if (customLogger != null) {
				customLogger.info(tag + "\t" + msg);
			}
			return 0;
		case NATIVE_AND_CUSTOM:
			if (customLogger != null) {
				customLogger.info(tag + "\t" + msg);
			}
			return android.util.Log.d(tag, msg, tr);
		case NONE:
			break;
		default:
			break;
		}

		return 0;
	}

	/**
	 * Send an {@link #INFO} log message.
	 * @param tag Used to identify the source of a log message
	 * @param msg The message you would like logged
	 */
	public static int i(String tag, String msg) {
		if (logLevel > INFO) {
			return 0;
		}
		tag = TAG_PREFIX + tag;
		if(encrypt){
			msg = encryptMessage(msg);	
		}

		switch (logOutput){
		case ONLY_NATIVE: 
			return android.util.Log.i(tag, msg);
		case ONLY_CUSTOM:
			if (customLogger != null) {
				customLogger.info(tag + "\t" + msg);
			}
			return 0;
		case NATIVE_AND_CUSTOM:
			if (customLogger != null) {
				customLogger.info(tag + "\t" + msg);
			}
			return android.util.Log.i(tag, msg);
		case NONE:
			break;
		default:
			break;
		}

		return 0;
	}

	/**
	 * Send a {@link #INFO} log message and log the exception.
	 * @param tag Used to identify the source of a log message
	 * @param msg The message you would like logged
	 * @param tr An exception to log
	 */
	public static int i(String tag, String msg, Throwable tr) {
		if (logLevel > INFO) {
			return 0;
		}
		tag = TAG_PREFIX + tag;
		if(encrypt){
			msg = encryptMessage(msg);	
		}
		
		switch (logOutput){
		case ONLY_NATIVE: 
			return android.util.Log.i(tag, msg, tr);
		case ONLY_CUSTOM:
			if (customLogger != null) {
				customLogger.info(tag + "\t" + msg);
			}
			return 0;
		case NATIVE_AND_CUSTOM:
			if (customLogger != null) {
				customLogger.info(tag + "\t" + msg);
			}
			return android.util.Log.i(tag, msg, tr);
		case NONE:
			break;
		default:
			break;
		}

		return 0;
	}

	/**
	 * Send a {@link #WARN} log message.
	 * @param tag Used to identify the source of a log message
	 * @param msg The message you would like logged
	 */
	public static int w(String tag, String msg) {
		if (logLevel > WARN) {
			return 0;
		}
		tag = TAG_PREFIX + tag;
		if(encrypt){
			msg = encryptMessage(msg);	
		}

		switch (logOutput){
		case ONLY_NATIVE: 
			return android.util.Log.w(tag, msg);
		case ONLY_CUSTOM:
			if (customLogger != null) {
				customLogger.warning(tag + "\t" + msg);
			}
			return 0;
		case NATIVE_AND_CUSTOM:
			if (customLogger != null) {
				customLogger.warning(tag + "\t" + msg);
			}
			return android.util.Log.w(tag, msg);
		case NONE:
			break;
		default:
			break;
		}

		return 0;
	}

	/**
	 * Send a {@link #WARN} log message and log the exception.
	 * @param tag Used to identify the source of a log message
	 * @param msg The message you would like logged
	 * @param tr An exception to log
	 */
	public static int w(String tag, String msg, Throwable tr) {
		if (logLevel > WARN) {
			return 0;
		}
		tag = TAG_PREFIX + tag;
		if(encrypt){
			msg = encryptMessage(msg);	
		}

		switch (logOutput){
		case ONLY_NATIVE: 
			return android.util.Log.w(tag, msg, tr);
		case ONLY_CUSTOM:
			if (customLogger != null) {
				customLogger.warning(tag + "\t" + msg);
			}
			return 0;
		case NATIVE_AND_CUSTOM:
			if (customLogger != null) {
				customLogger.warning(tag + "\t" + msg);
			}
			return android.util.Log.w(tag, msg, tr);
		case NONE:
			break;
		default:
			break;
		}

		return 0;
	}

	/**
	 * Send an {@link #ERROR} log message.
	 * @param tag Used to identify the source of a log message
	 * @param msg The message you would like logged
	 */
	public static int e(String tag, String msg) {
		if (logLevel > ERROR) {
			return 0;
		}
		tag = TAG_PREFIX + tag;
		if(encrypt){
			msg = encryptMessage(msg);	
		}

		switch (logOutput){
		case ONLY_NATIVE: 
			return android.util.Log.e(tag, msg);
		case ONLY_CUSTOM:
			if (customLogger != null) {
				customLogger.severe(tag + "\t" + msg);
			}
			return 0;
		case NATIVE_AND_CUSTOM:
			if (customLogger != null) {
				customLogger.severe(tag + "\t" + msg);
			}
			return android.util.Log.e(tag, msg);
		case NONE:
			break;
		default:
			break;
		}

		return 0;
	}

	/**
	 * Send a {@link #ERROR} log message and log the exception.
	 * @param tag Used to identify the source of a log message
	 * @param msg The message you would like logged
	 * @param tr An exception to log
	 */
	public static int e(String tag, String msg, Throwable tr) {
		if (logLevel > ERROR) {
			return 0;
		}
		tag = TAG_PREFIX + tag;
		if(encrypt){
			msg = encryptMessage(msg);	
		}

		switch (logOutput){
		case ONLY_NATIVE: 
			return android.util.Log.e(tag, msg, tr);
		case ONLY_CUSTOM:
			if (customLogger != null) {
				customLogger.severe(tag + "\t" + msg);
			}
			return 0;
		case NATIVE_AND_CUSTOM:
			if (customLogger != null) {
				customLogger.severe(tag + "\t" + msg);
			}
			return android.util.Log.e(tag, msg, tr);
		case NONE:
			break;
		default:
			break;
		}

		return 0;
	}

	/**
	 * @param directoryPath where to save the log file. If the given path doesn't exists - a new folders will be created
	 * @param logFileName the file name
	 * @param customLoggerName the logger name
	 */
	public static void initCustomLog(String directoryPath, String logFileName, String customLoggerName) {
		try {
			File openPath = new File(directoryPath);
			if (!openPath.exists()) {
				openPath.mkdirs();
			}

			Logger logger = Logger.getLogger(customLoggerName);
			// remove the old handler so we don't get 2 logs at the same
			// listener.
			Handler[] openhandlers = logger.getHandlers();
			for (int j = 0; j < openhandlers.length; j++) {
				if (openhandlers[j].getClass().getName().equals("java.util.logging.FileHandler")) {
					logger.removeHandler(openhandlers[j]);
					openhandlers[j].flush();
					openhandlers[j].close();
				}
			}
			Logger globalLogger = Logger.getLogger("");
			Handler[] handlers = globalLogger.getHandlers();
			if (handlers.length > 0) {
				globalLogger.removeHandler(handlers[0]);
			}
			logfile = directoryPath + "/" + logFileName;
			handler = new FileHandler(logfile, maxLogFileSize, 1, true);

			handler.setFormatter(new Formatter() {

				@Override
				public String format(LogRecord record) {
					StringBuffer buf = new StringBuffer(1000);

					buf.append(new Date());
					buf.append(' ');
					buf.append(record.getLevel());
					buf.append(' ');
					buf.append(formatMessage(record));
					buf.append("\r\n");

					return buf.toString();
				}
			});


			customLogger = Logger.getLogger(customLoggerName);
			customLogger.addHandler(handler);


		} catch (IOException e) {
		}		
	}
	/**
	 *  Stop and Close the custom logging
	 */
	public static void stopCustomLog(){
		try {
			if(handler != null){
				handler.flush();
				handler.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	private static String encryptMessage(String msg) {
		if(msg != null){
			try {
				msg = AESUtil.encrypt(msg);
				msg = ENCRYPTION_DELIMITER + msg;	
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
				msg = "";
			} catch (IOException e) {
				e.printStackTrace();
				msg = "";
			}
		}
		return msg;
	}
	
	/**
	 * @return the maximum Log File size
	 */
	public static int getMaxLogFileSize() {
		return maxLogFileSize;
	}

	/**
	 * @param maxLogFileSize - set the maximum allowed Log File size  
	 */
	public static void setMaxLogFileSize(int maxLogFileSize) {
		Log.maxLogFileSize = maxLogFileSize;
	}


}
