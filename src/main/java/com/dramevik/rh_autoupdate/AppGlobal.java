/*
 * Holds the crash log folder path, computed once when the class is loaded, and a cache trim that
 * empties the app's cache directory while keeping the directory itself.
 */
package com.dramevik.rh_autoupdate;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class AppGlobal {
	
	//====================================================
	//Crash log folder.....
	//====================================================
	public static String mLogPath = Environment.getExternalStorageDirectory().getPath() + "/RH_AutoUpdate/Log/";
	
	/**
	 * 刪除App快取資料夾內的檔案
	 * @param context
	 */
	public static void trimCache(Context context) {
		File dir = context.getCacheDir();
		if (dir != null && dir.isDirectory()) {
			for (File f : dir.listFiles()) {
				deleteDir(f);
			}
		}
	}
	
	/**
	 * Children go first because File.delete fails on a non-empty directory.
	 */
	private static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			for (File f : dir.listFiles()) {
				deleteDir(f);
			}
		}
		return dir.delete();
	}
}
