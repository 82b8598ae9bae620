/*
 * Runs a one-screen updater: onCreate records the running build time, then a worker thread loads
 * saved settings, downloads over FTP and checks the package, and each outcome is reported on the
 * UI thread. The form fields mirror the helper's shared settings map. ShowSetting copies the map
 * into the fields, SaveSetting copies the fields back and saves them, and PreSetFTP fills in
 * defaults. bCanUpdate controls the check button and reinstall box through ShowViewTable, so it
 * must be set before that call. OnCheck compares versions, may ask for confirmation, and hands off
 * to RunUpdate, which calls the helper's update off the UI thread.
 */
package com.dramevik.rh_autoupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Holds the check results and message text shared by the worker threads and the UI-thread
 * callbacks; the flags are written in the worker before runOnUiThread posts the callback that
 * reads them.
 */
public class MainActivity extends Activity {
	
	//====================================================
	public boolean bCanUpdate = false;	
	/**
	 * Set true when the startup FTP download succeeds, cleared when it fails and on reset.
	 */
	public boolean bFTP_OK = false;
	/**
	 * Built up by appending: the checking line first, then version lines or a failure line, then
	 * one closing status sentence.
	 */
	private String sStartMsg = "";
	/**
	 * Each FTP test appends to this text, so the results of repeated tests pile up; only onCreate
	 * empties it.
	 */
	private String sMessage = "";	
	/**
	 * Build time text from GetAutoVersion; OnCheck compares it as a plain string.
	 */
	private String sCurrentVer ="";
	private String sNewVer = "";	
	
	//====================================================
	

	
	@Override
	//====================================================
	//Main Function.....
	//====================================================
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
					
		// ====================================================
		//Catch Error...............................
		// ====================================================
		Thread.UncaughtExceptionHandler handler = new CustomExceptionHandler(
				"RH AutoUpdate", AppGlobal.mLogPath);

		// 2. 设置默认的 uncaught exception handler
		Thread.setDefaultUncaughtExceptionHandler(handler);
		//====================================================

		//Get param.....................
		//====================================================
		
		bFTP_OK = false;
	
		// Stored in the helper's static field before InitPage and before the worker thread makes
		// any helper call.
		AutoUpdate_Helper.aOwner = this;
	
		// Reads the build time before the worker starts, so sCurrentVer is filled when the success
		// callback builds its version lines.
		InitPage();
		//====================================================	
		//Auto Check.............................
		//====================================================	
		final TextView tvStartMsg = (TextView) findViewById(R.id.tvStartMsg);				
		sStartMsg = "檢查設定檔案中，請稍候!\n";
		tvStartMsg.setText(sStartMsg);
		
		// bCanUpdate is still false here, so the check button and reinstall box stay disabled
		// while the check runs.
		ShowViewTable("None");
		
		//====================================================						
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				//判斷是否取得INI Data...设置是否成功
				//Get INI Setting....				
				if (AutoUpdate_Helper.GetINI())
				{
					//Can Get INI...FTP download Check...
					if (AutoUpdate_Helper.GetFTPFile())
					{
						//FTP OK
						bFTP_OK = true;
						
						// Only reached after both the settings load and the FTP download succeed;
						// the button is enabled only when this returns true.
						if (AutoUpdate_Helper.CheckAPK())
						{
							//Check APK OK...
							bCanUpdate = true;							
							
							// The UI callback runs after bCanUpdate is set, so the ShowViewTable
							// call inside it enables the check button and reinstall box.
							runOnUiThread(new Runnable() {
							    public void run() {
									sNewVer = AutoUpdate_Helper.GetAPKFileDateVer();
						 			sStartMsg = sStartMsg + "目前版本為 : " + sCurrentVer + "\n"
						 					  + "更新版本為 : " + sNewVer;
									
									//===================================================================
						 			ShowViewTable("None");
						 			//===================================================================
									sStartMsg = sStartMsg + "設定檢查完成!";
													
									tvStartMsg.setText(sStartMsg);
									// Each of the four outcome branches ends by copying the loaded
									// settings into the form; ShowSetting does nothing if the
									// helper has no data.
									ShowSetting();
							    }
						 	});										
						}
						else {
							// The APK check failed, so bCanUpdate stays false and the update
							// controls stay disabled.
							runOnUiThread(new Runnable() {
								 public void run() {
									//===================================================================
									//失敗......
									ShowViewTable("FTP");
									//===================================================================
									sStartMsg = sStartMsg + "FTP下載APK檔案失敗!";
																						
									tvStartMsg.setText(sStartMsg);
									ShowSetting();
								}	
							});								
						}

					}
					else {
						bFTP_OK = false;
						
						runOnUiThread(new Runnable() {
						    public void run() {
								//===================================================================
								//失敗......
								ShowViewTable("FTP");
								//===================================================================
								sStartMsg = sStartMsg + "FTP連線失敗!";
													
								tvStartMsg.setText(sStartMsg);
								ShowSetting();
						    }
						 });								
					}
				}
				else {
					//首次使用....
					 runOnUiThread(new Runnable() {
					    public void run() {
					    	// No settings could be loaded, so defaults go into the form; they are
					    	// saved only when the user runs an FTP test.
					    	PreSetFTP();
					    	
					    	sStartMsg = sStartMsg + "首次使用使用預設FTP設定!";
																		
							tvStartMsg.setText(sStartMsg);
							ShowViewTable("FTP");
							ShowSetting();
					    }			
					 });	
				}
			}
		});
		
		//啟動
		thread.start();

		// UI callbacks posted by the worker cannot run until onCreate returns, so this reset
		// happens before any of them.
		sMessage = "";
	}
	
	public String GetAutoVersion()
	{
		// Stays empty if any step below throws, for example when the dex entry is missing and ze
		// is null.
		String  sAutoVer = "";
	    //取得目前的Build時間
	    try {
	    	//取得對應之Package資訊...
	    	ApplicationInfo ai = this.getPackageManager().getApplicationInfo("com.dramevik.rh_autoupdate", 0);
	    	// sourceDir is the installed APK path, which is opened as a zip archive.
	    	ZipFile zf = new ZipFile(ai.sourceDir);
	    	ZipEntry ze = zf.getEntry("classes.dex");
	    	// The zip entry's modification time in milliseconds is used as the build time.
	    	long time = ze.getTime();
	    	Date theDate = new Date(time);

	    	//Format to String.....
	    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	    	// Produces 24-hour text in year/month/day hours:minutes:seconds form; OnCheck compares
	    	// this text with the helper's version string.
	    	sAutoVer = sdf.format(theDate);	    	
	    	zf.close();
	    }
	    catch (Exception e) {
		}	    
	    
	    return sAutoVer;
	}
	
	/**
	 * 顯示FTP設定表格，並依是否可更新啟用更新按鈕
	 * @param sIn
	 */
	public void ShowViewTable (String sIn)
	{
		//====================================================				  
	    // 取得FTP設定表格
		TableLayout tbFTP = (TableLayout) findViewById(R.id.FTPTable);	
	    // The table is made visible with full width whatever argument is passed.
	    tbFTP.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
	    tbFTP.setVisibility(View.VISIBLE);
	    
	    Button btnCheck = (Button)findViewById(R.id.btnCheck);
	    CheckBox cbReInstall = (CheckBox)findViewById(R.id.cbReInstall);
	    // The two controls follow bCanUpdate alone: after OnReSet clears it, both are disabled.
	    if (bCanUpdate) {
			btnCheck.setEnabled(true);
			cbReInstall.setEnabled(true);
		}
		else {
			btnCheck.setEnabled(false);
			cbReInstall.setEnabled(false);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	//====================================================
	//Main Function.....
	//====================================================
	public void OnExit(View view) {
		 
		try {
			// A failure while clearing the cache is only printed, so the exit below still runs.
			AppGlobal.trimCache(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Ends the whole process with status 0 rather than just finishing the activity.
		System.runFinalizersOnExit(true);
		System.exit(0);
	}
	
	public void PreSetFTP() {
		// ====================================================			
		//Get param.....................
		EditText edFTPIP = (EditText) findViewById(R.id.edFTPIP);
		EditText edFTPPort = (EditText) findViewById(R.id.edFTPPort);
		EditText edUser = (EditText) findViewById(R.id.edUser);
		EditText edPass = (EditText) findViewById(R.id.edPass);
		EditText edDIR = (EditText) findViewById(R.id.edDIR);
		EditText edAPK = (EditText) findViewById(R.id.edAPK);
		EditText edFTPTimeOut = (EditText) findViewById(R.id.edFTPTimeOut);		
		
		edFTPIP.setText("192.168.1.99");
		edFTPPort.setText("21");
		edUser.setText("Tester");
		edPass.setText("CHANGE_ME");
		edDIR.setText("/FTP/TEST/");
		edAPK.setText("RH_POS_V_V4_10.apk");
		edFTPTimeOut.setText("2500");
		
		// bCanUpdate is not changed here, so the update controls keep whatever state they already
		// have.
		ShowViewTable("FTP");
	}
	
	public void OnReSet(View view) {
		//====================================================						
		bCanUpdate = false;
		bFTP_OK = false;
		// Flags and helper data are cleared first, so the ShowViewTable call inside PreSetFTP
		// disables the update controls.
		AutoUpdate_Helper.CleanAllData();

		PreSetFTP();
	}	
	
	public void OnFTPTest(View view) {
		//====================================================	
		// 清空文字方塊資料內容...
		// ====================================================			
		TextView tvStartMsg = (TextView)findViewById(R.id.tvStartMsg);
		// Only the start message is cleared; tvMessages keeps its accumulated text until the test
		// result replaces it.
		tvStartMsg.setText("");
		
		//儲存設定檔...進行FTP設定檢測...
		SaveSetting();
		
		// As in the startup check, the FTP call runs on a worker thread and the views change on the UI thread.
		new Thread(new Runnable() {
			public void run() {
				final boolean bOK = AutoUpdate_Helper.GetFTPFile();
				runOnUiThread(new Runnable() {
					public void run() {
						if (bOK)
						{
							sMessage = sMessage + "FTP檔案下載成功!\n";
							// This path uses GetAPKFileVer, the same call OnCheck compares
							// against, while startup shows GetAPKFileDateVer.
							sNewVer = AutoUpdate_Helper.GetAPKFileVer();
							sMessage = sMessage + "目前版本為 : " + sCurrentVer + "\n" + "更新版本為 : " + sNewVer;
							bCanUpdate = true;
							
							ShowViewTable("");
						}				
						else {
							// The helper's error text comes before the failure notice; bCanUpdate
							// is left unchanged.
							sMessage = sMessage + AutoUpdate_Helper.mErrorMsg + "FTP連線失敗!\n";
						}
								
						TextView tvMessages = (TextView) findViewById(R.id.tvMessages);
						tvMessages.setText(sMessage);
					}
				});
			}
		}).start();
	}	
	
	public void InitPage() {
		sCurrentVer = GetAutoVersion();
	}
    
	/**
	 * Does nothing unless the helper has data and its bFTP flag is set. The FTPPassive value "Y"
	 * ticks the box and any other value clears it.
	 */
	public void ShowSetting() {
		//====================================================				  
		// 顯示資料...
		if (AutoUpdate_Helper.mData != null && AutoUpdate_Helper.bFTP)
		{
			//Get param.....................
			EditText edFTPIP = (EditText) findViewById(R.id.edFTPIP);
			EditText edPort = (EditText) findViewById(R.id.edFTPPort);
			EditText edUser = (EditText) findViewById(R.id.edUser);
			EditText edPass = (EditText) findViewById(R.id.edPass);
			EditText edDIR = (EditText) findViewById(R.id.edDIR);
			EditText edAPK = (EditText) findViewById(R.id.edAPK);
			EditText edFTPTimeOut = (EditText) findViewById(R.id.edFTPTimeOut);				
	
			edFTPIP.setText(AutoUpdate_Helper.mData.get("FTPIP"));
			edPort.setText(AutoUpdate_Helper.mData.get("FTPPort"));
			edUser.setText(AutoUpdate_Helper.mData.get("FTPUser"));
			edPass.setText(AutoUpdate_Helper.mData.get("FTPPass"));
			edDIR.setText(AutoUpdate_Helper.mData.get("FTPDIR"));
			edAPK.setText(AutoUpdate_Helper.mData.get("FTPAPK"));
			edFTPTimeOut.setText(AutoUpdate_Helper.mData.get("FTPTimeOut"));
	
			// PASSIVE
			String sPassive = AutoUpdate_Helper.mData.get("FTPPassive");
			
			//Init checkbox					
			CheckBox cbFTPPassive = (CheckBox) findViewById(R.id.cbFTPPassive);
			
			if (sPassive.equals("Y"))
				cbFTPPassive.setChecked(true);
			else
				cbFTPPassive.setChecked(false);					
		}
	}
	
	/**
	 * Clearing first means the map ends with exactly these eight keys; it assumes the helper's map
	 * already exists.
	 */
	public void SaveSetting() {
		// 存檔案
		// ====================================================
	
		//clear first...
		AutoUpdate_Helper.mData.clear();
		
		// INI FILE....
		EditText edFTPIP = (EditText) findViewById(R.id.edFTPIP);
		EditText edPort = (EditText) findViewById(R.id.edFTPPort);
		EditText edUser = (EditText) findViewById(R.id.edUser);
		EditText edPass = (EditText) findViewById(R.id.edPass);
		EditText edDIR = (EditText) findViewById(R.id.edDIR);
		EditText edAPK = (EditText) findViewById(R.id.edAPK);
		EditText edFTPTimeOut = (EditText) findViewById(R.id.edFTPTimeOut);
		
		AutoUpdate_Helper.mData.put("FTPIP", edFTPIP.getText().toString());
		AutoUpdate_Helper.mData.put("FTPPort", edPort.getText().toString());
		AutoUpdate_Helper.mData.put("FTPUser", edUser.getText().toString());
		AutoUpdate_Helper.mData.put("FTPPass", edPass.getText().toString());
		AutoUpdate_Helper.mData.put("FTPDIR", edDIR.getText().toString());
		AutoUpdate_Helper.mData.put("FTPAPK", edAPK.getText().toString());
		AutoUpdate_Helper.mData.put("FTPTimeOut", edFTPTimeOut.getText().toString());
		
		CheckBox cbFTPPassive = (CheckBox) findViewById(R.id.cbFTPPassive);
	
		// The passive mode checkbox is stored as "Y" or "N", the same values ShowSetting reads
		// back.
		if (cbFTPPassive.isChecked()) {
			AutoUpdate_Helper.mData.put("FTPPassive", "Y");
		} else {
			AutoUpdate_Helper.mData.put("FTPPassive", "N");
		}
		
		//====================================================	
		//Save file first....
		//====================================================	
		AutoUpdate_Helper.SaveParams();

	}

	public void RunUpdate() {
		//====================================================	
		TextView tvMessages = (TextView) findViewById(R.id.tvMessages);
		
		//====================================================	
    	CheckBox cbReInstall = (CheckBox)findViewById(R.id.cbReInstall);
		
		//====================================================														
		boolean bIn = cbReInstall.isChecked();
		// The reinstall checkbox state is passed straight to the update. On failure the helper's
		// error text is shown in brackets. The download runs on a worker thread, the message on the UI thread.
		new Thread(new Runnable() {
			public void run() {
				// bIn is read on the UI thread before the thread starts, so the download uses the
				// checkbox state from the moment of the click.
				final boolean bOut = AutoUpdate_Helper.FTP_Update(bIn);
				runOnUiThread(new Runnable() {
					public void run() {
						if (!bOut)
						{
							tvMessages.setText("自動更新失敗!!(" + AutoUpdate_Helper.mErrorMsg + ")");					
						}
						else
							tvMessages.setText("自動更新完畢!!");					
					}
				});
			}
		}).start();
	}
	
	/**
	 * The local sNewVer hides the field of the same name, so the field is not updated here.
	 */
	public void OnCheck(View view) {
		
		String sNewVer = AutoUpdate_Helper.GetAPKFileVer();
		// Equal strings mean the build is current, so the user is asked first; any difference
		// starts the update at once.
		if (sCurrentVer.equals(sNewVer))
		{
			//已是最新版本，詢問是否強制更新....
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			
			builder.setTitle("目前已為最新版本，是否繼續更新?");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			// Only the positive button starts the update; the negative listener does nothing, and
			// the dialog simply closes.
			builder.setPositiveButton(R.string.sOK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					RunUpdate();
				}
			});
			builder.setNegativeButton(R.string.sCancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			
			final AlertDialog pDialog = builder.create();
			pDialog.show();
		
		}
		else
			RunUpdate();
	}	
	
}
