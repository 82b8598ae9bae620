/*
 * Robolectric tests drive the launcher activity against an in-process fake FTP server that serves
 * a small generated APK and a plain-text file under an .apk name. Settings are written with
 * SaveParams before the activity starts. Downloads run on worker threads, so helpers poll the main
 * looper until a message appears. Assertions cover start and result texts, form fields, button
 * states, started intents, and the files left in the app folder.
 */
package com.dramevik.rh_autoupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Build time stamped on the test APK's classes.dex; the full-time format reads it back
	 * unchanged, and the date-only format gives its first ten characters.
	 */
	private static final String BUILD = "2026/08/01 10:20:30";
	private static final String FIRST = "首次使用使用預設FTP設定!";
	private FakeFtpServer server;
	private File apk;
	private int port;

	@Before
	public void setUp() throws Exception {
		// A small APK: the resources aapt built, with a classes.dex entry made at BUILD.
		apk = File.createTempFile("app", ".apk");
		apk.deleteOnExit();
		ZipFile zf = new ZipFile("target/resources.ap_");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk));
		for (Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements();) {
			ZipEntry ze = e.nextElement();
			// A fresh entry with only the name, so the writer works out sizes itself; copying the
			// source entry would carry a compressed size that may not match.
			out.putNextEntry(new ZipEntry(ze.getName()));
			out.write(readAll(zf, ze));
		}
		zf.close();
		ZipEntry dex = new ZipEntry("classes.dex");
		// Parsed in the default time zone, as GetAPKTime formats it, so the time round-trips;
		// BUILD's even seconds also survive the zip's two-second time resolution.
		dex.setTime(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(BUILD).getTime());
		out.putNextEntry(dex);
		out.write(new byte[] {'d', 'e', 'x'});
		out.close();

		UnixFakeFileSystem fs = new UnixFakeFileSystem();
		FileEntry fe = new FileEntry("/FTP/TEST/app.apk");
		fe.setContents(Files.readAllBytes(apk.toPath()));
		fs.add(fe);
		// Downloads fine but cannot be parsed as a package, for the cases where CheckAPK must
		// fail.
		fs.add(new FileEntry("/FTP/TEST/bad.apk", "not an apk"));
		server = new FakeFtpServer();
		// Port 0 lets the server pick a free port, which is read back once it has started.
		server.setServerControlPort(0);
		server.addUserAccount(new UserAccount("Tester", "pw", "/"));
		server.setFileSystem(fs);
		server.start();
		// Wait until the server reports it has started before reading the port it picked.
		while (!server.isStarted())
			Thread.sleep(10);
		port = server.getServerControlPort();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static byte[] readAll(ZipFile zf, ZipEntry ze) throws Exception {
		java.io.InputStream in = zf.getInputStream(ze);
		byte[] b = new byte[(int) ze.getSize()];
		// A single read may return fewer bytes than asked, hence the loop.
		for (int n = 0; n < b.length;)
			n += in.read(b, n, b.length - n);
		in.close();
		return b;
	}

	/** Saves settings as the app does, pointing at the test server. */
	private void save(String pass, String apkName, String passive) {
		// Cleared first so no key from an earlier call survives into the saved file.
		AutoUpdate_Helper.mData.clear();
		AutoUpdate_Helper.mData.put("FTPIP", "127.0.0.1");
		AutoUpdate_Helper.mData.put("FTPPort", "" + port);
		AutoUpdate_Helper.mData.put("FTPUser", "Tester");
		AutoUpdate_Helper.mData.put("FTPPass", pass);
		AutoUpdate_Helper.mData.put("FTPDIR", "/FTP/TEST/");
		AutoUpdate_Helper.mData.put("FTPAPK", apkName);
		AutoUpdate_Helper.mData.put("FTPTimeOut", "2500");
		AutoUpdate_Helper.mData.put("FTPPassive", passive);
		AutoUpdate_Helper.SaveParams();
	}

	/** The installed app's package file is the test APK, so its build time is BUILD. */
	private void installedIsBuild() {
		// Points the shadow package manager's record of this app at the test APK; tests that skip
		// this see an empty current version.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.dramevik.rh_autoupdate").applicationInfo.sourceDir = apk.getPath();
	}

	/** Starts the launcher activity and waits for its worker thread's message. */
	private MainActivity start() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The start message keeps that ending until the worker thread's reply replaces it.
		waitWhile(() -> text(a, R.id.tvStartMsg).endsWith("稍候!\n"));
		return a;
	}

	/** Runs the main looper until a worker thread's message has come, for up to ten seconds. */
	private static void waitWhile(BooleanSupplier notYet) throws Exception {
		// Each pass sleeps 10 ms and then runs what the worker posted to the main looper; after
		// 1000 passes it returns anyway, and the caller's assertions report the failure.
		for (int i = 0; i < 1000 && notYet.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void setText(MainActivity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static void click(MainActivity a, int id) {
		a.findViewById(id).performClick();
		// Idling runs what the click posted before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks FTP test or Check; the click returns before the worker thread's message, then waits for it. */
	private static void clickAndWait(MainActivity a, int id) throws Exception {
		a.findViewById(id).performClick();
		// Still empty right after the click, which shows the result comes from the worker; this
		// also needs the field to be empty beforehand.
		assertEquals("", text(a, R.id.tvMessages));
		waitForMessage(a);
	}

	private static void waitForMessage(MainActivity a) throws Exception {
		waitWhile(() -> text(a, R.id.tvMessages).isEmpty());
	}

	private static File appFile(String name) {
		return new File(Environment.getExternalStorageDirectory(), "RH_AutoUpdate/" + name);
	}

	private static void assertInstallIntent(Intent intent) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(appFile("AutoUpdate.apk")), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());
	}

	@Test
	public void firstStartShowsDefaultSettings() throws Exception {
		MainActivity a = start();
		// No settings file was saved, so the defaults show and Check and reinstall stay disabled.
		assertTrue(text(a, R.id.tvStartMsg).endsWith(FIRST));
		assertEquals("192.168.1.99", text(a, R.id.edFTPIP));
		assertEquals("21", text(a, R.id.edFTPPort));
		assertEquals("2500", text(a, R.id.edFTPTimeOut));
		assertFalse(a.findViewById(R.id.btnCheck).isEnabled());
		assertFalse(a.findViewById(R.id.cbReInstall).isEnabled());
	}

	@Test
	public void startWithSavedSettingsChecksTheApk() throws Exception {
		save("pw", "app.apk", "Y");
		installedIsBuild();
		MainActivity a = start();
		String msg = text(a, R.id.tvStartMsg);
		// The current version uses the full format, and the update version only the date part of
		// the same BUILD.
		assertTrue(msg, msg.contains("目前版本為 : " + BUILD + "\n更新版本為 : 2026/08/01"));
		assertTrue(msg, msg.endsWith("設定檢查完成!"));
		assertEquals("127.0.0.1", text(a, R.id.edFTPIP));
		assertEquals("" + port, text(a, R.id.edFTPPort));
		assertTrue(((CheckBox) a.findViewById(R.id.cbFTPPassive)).isChecked());
		assertTrue(a.findViewById(R.id.btnCheck).isEnabled());
		assertTrue(a.findViewById(R.id.cbReInstall).isEnabled());
	}

	@Test
	public void ftpTestSavesTheFormAndDownloads() throws Exception {
		MainActivity a = start();
		// Only these fields change; the download works, so the default user and folder already
		// match the fake server.
		setText(a, R.id.edFTPIP, "127.0.0.1");
		setText(a, R.id.edFTPPort, "" + port);
		setText(a, R.id.edPass, "pw");
		setText(a, R.id.edAPK, "app.apk");
		clickAndWait(a, R.id.btnFTPTest);
		// installedIsBuild was skipped, so the current version is empty.
		assertTrue(text(a, R.id.tvMessages).startsWith("FTP檔案下載成功!\n目前版本為 : \n更新版本為 : " + BUILD));
		assertTrue(a.findViewById(R.id.btnCheck).isEnabled());

		// A second start reads what the FTP test saved, including the unchecked passive box.
		MainActivity b = start();
		assertEquals("127.0.0.1", text(b, R.id.edFTPIP));
		assertFalse(((CheckBox) b.findViewById(R.id.cbFTPPassive)).isChecked());
		assertTrue(text(b, R.id.tvStartMsg).endsWith("設定檢查完成!"));
	}

	@Test
	public void checkOfAnotherBuildUpdatesAtOnce() throws Exception {
		save("pw", "app.apk", "N");
		MainActivity a = start();
		// The installed build wasn't set to BUILD, so Check updates without asking.
		clickAndWait(a, R.id.btnCheck);
		assertInstallIntent(shadowOf(a).getNextStartedActivity());
		assertEquals("自動更新完畢!!", text(a, R.id.tvMessages));

		((TextView) a.findViewById(R.id.tvMessages)).setText("");
		click(a, R.id.cbReInstall);
		clickAndWait(a, R.id.btnCheck);
		// The most recent intent comes first: the install, after the uninstall.
		assertInstallIntent(shadowOf(a).getNextStartedActivity());
		Intent delete = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals(Uri.parse("package:com.dramevik.rh_autoupdate"), delete.getData());
	}

	@Test
	public void checkOfTheSameBuildAsksFirst() throws Exception {
		save("pw", "app.apk", "N");
		installedIsBuild();
		MainActivity a = start();
		click(a, R.id.btnCheck);
		// The build is the same as the installed one, so Check asks in a dialog first.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idle so anything the refusal posted would have run before asserting that nothing
		// started.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals("", text(a, R.id.tvMessages));

		click(a, R.id.btnCheck);
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After agreeing, the update runs on a worker thread, so wait for its message.
		waitForMessage(a);
		assertInstallIntent(shadowOf(a).getNextStartedActivity());
		assertEquals("自動更新完畢!!", text(a, R.id.tvMessages));
	}

	@Test
	public void resetForgetsSettingsAndApk() throws Exception {
		save("pw", "app.apk", "N");
		MainActivity a = start();
		assertTrue(appFile("AutoUpdate.apk").exists());
		click(a, R.id.btnReSet);
		assertFalse(appFile("AutoUpdate.ini").exists());
		assertFalse(appFile("AutoUpdate.apk").exists());
		assertEquals("192.168.1.99", text(a, R.id.edFTPIP));
		assertFalse(a.findViewById(R.id.btnCheck).isEnabled());
		// A fresh start finds no settings file and falls back to first use.
		assertTrue(text(start(), R.id.tvStartMsg).endsWith(FIRST));
	}

	@Test
	public void exitTrimsTheCache() throws Exception {
		MainActivity a = start();
		File cached = new File(a.getCacheDir(), "dir/old.tmp");
		// A nested folder checks that trimming deletes depth first, so the count below is zero.
		cached.getParentFile().mkdirs();
		cached.createNewFile();
		try {
			a.OnExit(null);
			fail("the JVM has no runFinalizersOnExit");
		} catch (NoSuchMethodError e) {
			// Under Robolectric the call before System.exit throws: the trim has run.
		}
		assertEquals(0, a.getCacheDir().listFiles().length);
	}

	@Test
	public void optionsMenuHoldsSettings() throws Exception {
		MainActivity a = start();
		RoboMenu menu = new RoboMenu(a);
		assertTrue(a.onCreateOptionsMenu(menu));
		assertEquals("設定", menu.findItem(R.id.action_settings).getTitle().toString());
	}

	@Test
	public void uncaughtExceptionIsLoggedThenHandedOn() throws Exception {
		final Throwable[] handedOn = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Installed before start so the handler set up during start captures this recorder as the
		// one to hand on to.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
		try {
			start();
			RuntimeException boom = new RuntimeException("boom in test");
			// Calls the installed handler directly instead of crashing a thread, so the test keeps
			// running.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
			assertSame(boom, handedOn[0]);
			File[] logs = new File(AppGlobal.mLogPath).listFiles();
			String log = new String(Files.readAllBytes(logs[logs.length - 1].toPath()), "UTF-8");
			assertTrue(log, log.startsWith("RH AutoUpdate\n") && log.contains("boom in test"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void ftpFailuresShowTheirErrors() throws Exception {
		save("wrong", "app.apk", "N");
		MainActivity a = start();
		// The wrong password draws the server's 530 reply, which stays in mErrorMsg.
		assertTrue(text(a, R.id.tvStartMsg).endsWith("FTP連線失敗!"));
		assertTrue(AutoUpdate_Helper.mErrorMsg.startsWith("530"));
		assertFalse(((CheckBox) a.findViewById(R.id.cbFTPPassive)).isChecked());
		assertFalse(a.findViewById(R.id.btnCheck).isEnabled());

		setText(a, R.id.edPass, "pw");
		setText(a, R.id.edAPK, "none.apk");
		// A missing remote file fails the retrieval with a 550 reply.
		clickAndWait(a, R.id.btnFTPTest);
		assertTrue(text(a, R.id.tvMessages), text(a, R.id.tvMessages).matches("(?s)550.*FTP連線失敗!\n"));

		save("pw", "bad.apk", "N");
		a = start();
		assertTrue(text(a, R.id.tvStartMsg).endsWith("FTP下載APK檔案失敗!"));
		assertFalse(a.findViewById(R.id.btnCheck).isEnabled());

		save("pw", "app.apk", "N");
		a = start();
		// Stopped after start, so only Check's own download meets a closed port.
		server.stop();
		clickAndWait(a, R.id.btnCheck);
		assertTrue(text(a, R.id.tvMessages).startsWith("自動更新失敗!!(java.net.ConnectException"));
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
