/*
 * Passes save data between native code and Android backup through two files in the app cache
 * directory. RequestBackup writes the bytes to the backup file and calls dataChanged, so that when
 * the framework later runs GlBackupAgent.onBackup it reads them back through getBackupData.
 * RequestRestore asks BackupManager for a restore. GlBackupAgent.onRestore writes the restored
 * bytes through setRestoreData, and on success the observer reads that file and hands it to
 * nativeOnRestore. The static entry points share one lazily created instance, and Initialize must
 * run first because it creates the BackupManager.
 */
package com.norlania.backup;

import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.content.Context;
import android.util.Log;

import com.Nornetia.Android.ClawActivityCommon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class GlBackup
{
	
	/**
	 * Debug output only; while mLog is false every call does nothing.
	 */
	static private void Log(String s)
	{
		if (mLog)
			Log.d(mLogTag,s);
	}
	static private boolean mLog = false;
	static private String mLogTag = "GLBackup";
	
	private static native void nativeOnRestore(byte[] restore_data);
	
	public static void Initialize()
	{
		getInstance().mInitialized = true;
		// RequestBackup and RequestRestore dereference this field, which starts as null, so
		// calling them before Initialize throws a NullPointerException.
		getInstance().mBackupManager = new BackupManager(ClawActivityCommon.mActivity);
		Log("Initialize");
	}
	public static void Release()
	{
		// Only clears the flag; the BackupManager stays in place and the files are kept.
		getInstance().mInitialized = false;		
		Log("Release");
	}

	public static void RequestBackup(byte[] backup_data)
	{
		// The file is written before dataChanged, so a backup pass triggered by that call already
		// sees the new bytes.
		getInstance().setBackupData(ClawActivityCommon.mActivity, backup_data);
		getInstance().mBackupManager.dataChanged();		
	}
	
	public static void RequestRestore()
	{
		try
		{
			getInstance().mBackupManager.requestRestore(new RestoreObserver()
			{
				@Override
				public void restoreFinished(int error)
				{
					Log ("restoreFinished " + error);
					
					// Only code 0 reaches native code. On any other code nativeOnRestore is never
					// called.
					if (error == 0)
					{
						byte[] data = getInstance().getRestoreData(ClawActivityCommon.mActivity);
						if (data != null)
							Log ("restore has data ");
						else
							Log ("restore has no data ");
						
						// data is null when the restore file is missing, empty or unreadable, and
						// nativeOnRestore receives that null.
						nativeOnRestore(data);
					}
				}
				@Override
				public void onUpdate(int nowBeingRestored, String currentPackage)
				{
					Log ("restoreUpdate: " + currentPackage);				
				}
				
				@Override
				public void restoreStarting(int numPackages)
				{
					Log ("restoreStarting: " + numPackages);								
				}
			});
		}
		catch (SecurityException e)
		{
			// The exception is logged and swallowed, so native code gets no restore callback in
			// this case.
			Log ("security exception " + e.toString());
		}
	}
	
	public static void Clear()
	{
		// Both files are deleted under the shared lock, and the delete results are ignored, so
		// missing files are not an error.
		synchronized(sFileLock)
		{
			File restore_file = new File(prepFileName(RESTORE_FILE, ClawActivityCommon.mActivity));
			File backup_file = new File(prepFileName(BACKUP_FILE, ClawActivityCommon.mActivity));
			restore_file.delete();
			backup_file.delete();
		}
	}
	
	private static GlBackup mInstance;
	public static GlBackup getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new GlBackup();
		}
		return mInstance;
	}
	
	private static String prepFileName(String base, Context context)
  	{
		// For example, base "bkp" gives the cache directory path followed by "/bkp".
		String cache_dir = context.getCacheDir().getAbsolutePath();
		return cache_dir + "/" + base;		
  	}
	
	private static byte[] getFileData(String file, Context context)
	{
		Log("getFileData");
		
		synchronized(sFileLock)
		{
			String filename = prepFileName(file, context);
			
			byte[] return_data = null;
			try
			{
				File f = new File(filename);
				try (FileInputStream fis = new FileInputStream(f))
				{
					// Returns null when the file is missing, has length 0, or fails to read.
					// Otherwise it returns a buffer sized to the file length cast to int.
					int fileSize = (int)f.length();
					if (fileSize > 0)
					{
						return_data = new byte[fileSize];
						fis.read(return_data, 0, fileSize);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				Log("file not found " + e.toString());
			}
			catch (IOException e)
			{
				Log("ioexception " + e.toString());
			}
			return return_data;
		}
	}
	
	private static void setFileData(String file, Context context, byte[] data)
	{
		Log("setFileData");
		
		synchronized(sFileLock)
		{
			String filename = prepFileName(file, context);
			
			try
			{
				// FileOutputStream truncates the file, so each call replaces the whole contents.
				// data must be non-null because data.length is read.
				try (FileOutputStream fos = new FileOutputStream(filename))
				{
					fos.write(data, 0, data.length);
				}
			}
			catch (FileNotFoundException e)
			{
				Log("file not found " + e.toString());
			}
			catch (IOException e)
			{
				Log("ioexception " + e.toString());
			}
		}
	}
	
	public byte[] getBackupData(Context context)
	{
		Log("getBackupData");
		return getFileData(BACKUP_FILE, context);
	}
	
	public void setBackupData(Context context, byte data[])
	{
		Log("setBackupData");
		setFileData(BACKUP_FILE, context, data);
	}
	
	public byte[] getRestoreData(Context context)
	{
		Log("getRestoreData");
		return getFileData(RESTORE_FILE, context);
	}
	
	public void setRestoreData(Context context, byte data[])
	{
		Log("setRestoreData");
		setFileData(RESTORE_FILE, context, data);
	}
	
	/**
	 * Static lock that serializes every file read, write and Clear, whichever instance or thread
	 * calls them.
	 */
	private static Object sFileLock = new Object();
	/**
	 * File names relative to the cache directory, combined by prepFileName.
	 */
	private static String RESTORE_FILE = "rst";
	private static String BACKUP_FILE = "bkp";
	
	private boolean mInitialized = false;
	private BackupManager mBackupManager = null;
}
