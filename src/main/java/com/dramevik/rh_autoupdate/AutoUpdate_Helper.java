/*
 * Keeps self-update state in static fields shared by all callers: settings in mData, saved as a
 * properties file, plus the owning activity and the last error. GetFTPFile fetches the APK over
 * FTP into a fixed local file, CheckAPK parses it, and FTP_Update runs both and then starts the
 * install. Failures in loading, download, check and update return false with the reason in
 * mErrorMsg, and aOwner must be set before CheckAPK or FTP_Update.
 */
package com.dramevik.rh_autoupdate;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.HashMap;
import java.util.Properties;
import java.util.zip.ZipFile;

public class AutoUpdate_Helper {
	
	//====================================================
	public static Activity aOwner = null;
	/**
	 * All values are strings; GetFTPFile reads FTPIP, FTPPort, FTPUser, FTPPass, FTPDIR, FTPAPK,
	 * FTPTimeOut and FTPPassive.
	 */
	public static HashMap<String, String> mData = new HashMap<String, String>();
	public static boolean bFTP = false;
	/**
	 * Not cleared on success; only CleanAllData empties it.
	 */
	public static String mErrorMsg = "";
	
	//====================================================
	//Files.....
	//====================================================
	// Worked out at each use: the external storage folder may change while the process lives.
	private static File GetDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), "RH_AutoUpdate");
		dir.mkdirs();
		return dir;
	}
	
	private static File GetINIFile() {
		return new File(GetDir(), "AutoUpdate.ini");
	}
	
	private static File GetAPKFile() {
		return new File(GetDir(), "AutoUpdate.apk");
	}
	
	//====================================================
	//Settings.....
	//====================================================
	public static boolean GetINI() {
		// Cleared first so a missing or unreadable file leaves no earlier settings behind.
		mData.clear();
		bFTP = false;
		try {
			InputStream in = new FileInputStream(GetINIFile());
			Properties p = new Properties();
			p.load(in);
			in.close();
			for (String sKey : p.stringPropertyNames()) {
				mData.put(sKey, p.getProperty(sKey));
			}
		} catch (Exception e) {
			mErrorMsg = e.toString();
			return false;
		}
		// Only the FTPIP key decides this; other keys may still be missing.
		bFTP = mData.containsKey("FTPIP");
		return true;
	}
	
	public static void SaveParams() {
		try {
			Properties p = new Properties();
			p.putAll(mData);
			OutputStream out = new FileOutputStream(GetINIFile());
			p.store(out, "RH AutoUpdate");
			out.close();
		} catch (Exception e) {
			mErrorMsg = e.toString();
		}
	}
	
	public static void CleanAllData() {
		mData.clear();
		bFTP = false;
		mErrorMsg = "";
		GetINIFile().delete();
		GetAPKFile().delete();
	}
	
	//====================================================
	//FTP.....
	//====================================================
	public static boolean GetFTPFile() {
		FTPClient ftp = new FTPClient();
		try {
			// Milliseconds, used for both connect and data timeouts: "2500" gives 2.5 seconds. A
			// missing or non-numeric value throws here and lands in the catch.
			int iTimeOut = Integer.parseInt(mData.get("FTPTimeOut"));
			ftp.setConnectTimeout(iTimeOut);
			ftp.setDataTimeout(Duration.ofMillis(iTimeOut));
			ftp.connect(mData.get("FTPIP"), Integer.parseInt(mData.get("FTPPort")));
			if (!ftp.login(mData.get("FTPUser"), mData.get("FTPPass"))) {
				mErrorMsg = ftp.getReplyString();
				return false;
			}
			// Only the exact value "Y" turns on passive mode; any other value, or none, stays
			// active.
			if ("Y".equals(mData.get("FTPPassive")))
				ftp.enterLocalPassiveMode();
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			
			OutputStream out = new FileOutputStream(GetAPKFile());
			// Plain concatenation, so FTPDIR needs its trailing slash: "/FTP/TEST/" + "app.apk"
			// gives "/FTP/TEST/app.apk".
			boolean bOK = ftp.retrieveFile(mData.get("FTPDIR") + mData.get("FTPAPK"), out);
			out.close();
			if (!bOK)
				mErrorMsg = ftp.getReplyString();
			return bOK;
		} catch (Exception e) {
			mErrorMsg = e.toString();
			return false;
		} finally {
			// Runs on every exit, including the early return after a refused login; its own errors
			// are dropped.
			try {
				ftp.disconnect();
			} catch (Exception e) {
			}
		}
	}
	
	//====================================================
	//APK.....
	//====================================================
	private static PackageInfo GetAPKInfo() {
		// Returns null when the file can't be parsed as a package.
		return aOwner.getPackageManager().getPackageArchiveInfo(GetAPKFile().getPath(), 0);
	}
	
	public static boolean CheckAPK() {
		if (GetAPKInfo() == null) {
			mErrorMsg = "APK檔案無法解析!";
			return false;
		}
		return true;
	}
	
	// The build time of the downloaded APK: the time of its classes.dex entry.
	private static String GetAPKTime(String sFormat) {
		try {
			ZipFile zf = new ZipFile(GetAPKFile());
			// No classes.dex entry makes getEntry return null, and the catch turns that, like any
			// other failure, into an empty string.
			long time = zf.getEntry("classes.dex").getTime();
			zf.close();
			return new SimpleDateFormat(sFormat).format(time);
		} catch (Exception e) {
			return "";
		}
	}
	
	public static String GetAPKFileVer() {
		return GetAPKTime("yyyy/MM/dd HH:mm:ss");
	}
	
	public static String GetAPKFileDateVer() {
		return GetAPKTime("yyyy/MM/dd");
	}
	
	//====================================================
	//Update.....
	//====================================================
	public static boolean FTP_Update(boolean bReInstall) {
		if (!GetFTPFile() || !CheckAPK())
			return false;
		try {
			if (bReInstall) {
				// Uses the downloaded archive's package name; the install activity starts right
				// after, without waiting for the uninstall.
				aOwner.startActivity(new Intent(Intent.ACTION_DELETE,
						Uri.parse("package:" + GetAPKInfo().packageName)));
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(GetAPKFile()), "application/vnd.android.package-archive");
			aOwner.startActivity(intent);
		} catch (Exception e) {
			mErrorMsg = e.toString();
			return false;
		}
		return true;
	}
}
