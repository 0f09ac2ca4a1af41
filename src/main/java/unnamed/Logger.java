/*
 * Static logging helper that sends each message to Android's log at the given level. When the file
 * switch is on and external storage is mounted, it also appends a timestamped line to a file in
 * logDirectory. getInstance only stores the application context and package manager in static
 * fields. getChannel and verifyChannel read those fields, so getInstance must run first.
 * verifyChannel compares a manifest meta-data value with a fixed string and caches the outcome for
 * isChannelMatched.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Logger {

	private static Context appContext;
	private static PackageManager packageManager;

	/**
	 * Both switches default to true, so every call logs to logcat and also to the file when
	 * storage is mounted.
	 */
	private static Boolean debugEnabled   = Boolean.valueOf(true);
	private static Boolean fileLogEnabled = Boolean.valueOf(true);
	private static Boolean channelMatched = Boolean.valueOf(false);

	private static int loggingCount = 0;
	public static String fileName = "optimizer.txt";
	public static String logDirectory = "/sdcard/";
	public static String tempFileName = "optimizer_TEMP.txt";
	private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	
	private static Logger instance = null;

	private Logger(Context ctx) {
		// The application context is kept instead of ctx, so the static field does not hold on to
		// an activity.
		appContext = ctx.getApplicationContext();
		packageManager = ctx.getPackageManager();
	}

	public static Logger getInstance(Context ctx) {
		if (instance == null) {
			instance = new Logger(ctx);
		}
		return instance;
	}

	public static void logError(String tag, String text) {
		writeLog(tag, text, 'e');
	}
	public static void logDebug(String tag, String text) {
		writeLog(tag, text, 'd');
	}
	public static void logInfo(String tag, String text) {
		writeLog(tag, text, 'i');
	}

	private static void writeLog(String tag, String msg, char level) {

		if (debugEnabled) {
			if ('i' == level) {
				Log.i(tag, msg);
			} else if ('e' == level) {
				Log.e(tag, msg);
			} else if ('w' == level) {
				Log.w(tag, msg);
			} else if ('d' == level) {
				Log.d(tag, msg);
			} else {
				// Any level other than i, e, w or d falls back to verbose.
				Log.v(tag, msg);
			}
			boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

			if (fileLogEnabled && sdCardExist) {

				String text = String.valueOf(level);
				Date nowtime = new Date();
				// Each line holds the yyyy-MM-dd HH:mm:ss time, the level letter, the tag and the
				// message, separated by single spaces.
				String needWriteMessage = dateTimeFormat.format(nowtime) + " " + text + " " + tag + " " + msg;
				File file = new File(logDirectory, fileName);

				try {
					// The file is opened in append mode and closed after every line, so each call
					// reopens it.
					FileWriter filerWriter = new FileWriter(file, true);
					BufferedWriter bufWriter = new BufferedWriter(filerWriter);
					bufWriter.write(needWriteMessage);
					bufWriter.newLine();
					bufWriter.close();
					filerWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static String getChannel() {
		ApplicationInfo info = null;
		try {
			info = packageManager.getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String channel = info.metaData.getString("lenovo:channel");
		System.out.println("examplecorp:channel :" + channel);
		// A missing meta-data key gives an empty string, and verifyChannel then compares that
		// empty value.
		if (channel == null) {
			channel = "";
		}
		return channel;
	}

	public static void verifyChannel() {
		channelMatched = getChannel().equals("YH10001") ? true : false;
	}

	public static boolean isChannelMatched() {
		return channelMatched;
	}
}
