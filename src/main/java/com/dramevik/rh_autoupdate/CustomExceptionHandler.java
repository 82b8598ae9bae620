/*
 * Writes each uncaught throwable to its own log file, with the app name and time followed by the
 * stack trace, and then hands it to the handler that was default at construction. It must be
 * constructed before being installed as the default, or it would hand errors to itself.
 */
package com.dramevik.rh_autoupdate;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
	
	//====================================================
	private String sAppName;
	private String sLogPath;
	private Thread.UncaughtExceptionHandler defaultUEH;
	
	public CustomExceptionHandler(String appName, String logPath) {
		sAppName = appName;
		sLogPath = logPath;
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}
	
	/**
	 * 將錯誤寫入Log檔案，再交給原本的處理者
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		Date theDate = new Date();
		String sTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(theDate);
		// Milliseconds in the name keep two crashes in one second in separate files.
		String sFile = "Error_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(theDate) + ".log";
		try {
			File dir = new File(sLogPath);
			dir.mkdirs();
			PrintWriter pw = new PrintWriter(new File(dir, sFile), "UTF-8");
			pw.println(sAppName);
			pw.println(sTime);
			e.printStackTrace(pw);
			pw.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		if (defaultUEH != null)
			defaultUEH.uncaughtException(t, e);
	}
}
