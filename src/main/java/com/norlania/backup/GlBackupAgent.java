/*
 * Acts as the framework's backup agent for the GlBackup files. onBackup sends the bytes stored by
 * GlBackup.RequestBackup as one entity keyed by BACKUP_TAG, but only when they differ from the
 * copy kept in the state file. onRestore stores that entity in GlBackup's restore file for the
 * restore observer and also writes it as the new state.
 */
package com.norlania.backup;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class GlBackupAgent extends BackupAgent
{

	static private void Log(String s)
	{
		if (mLog)
			Log.d(mLogTag,s);
	}
	static private boolean mLog = false;
	static private String mLogTag = "GLBackupAgent";
	
	/**
	 * Key of the single entity; onRestore skips entries with any other key.
	 */
	public static final String BACKUP_TAG = "GameBackup"; 

	@Override
	public void onRestore(BackupDataInput input, int appVersionCode, ParcelFileDescriptor newState) throws IOException
	{
		Log("onRestore");
		
		byte data[] = null;
		while (input.readNextHeader())
		{
			String key = input.getKey();
			int dataSize = input.getDataSize();
			
			Log("got header: " + key);
			
			if (key.equals(BACKUP_TAG)) 
			{
				Log("got backup");
				
				data = new byte[dataSize];
				input.readEntityData(data, 0, dataSize);
				// If several entries carry this key, each one overwrites the restore file, and the
				// last one wins.
				GlBackup.getInstance().setRestoreData(this, data);
			}
		}
		
		if (data != null)
		{
			// Writing the restored bytes as state lets the next onBackup compare against them and
			// skip resending identical data.
			FileOutputStream stateOutput = new FileOutputStream(newState.getFileDescriptor());
			stateOutput.write(data, 0, data.length);
		}
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException
	{
		Log("onBackup");
		
		byte[] bkpdata = GlBackup.getInstance().getBackupData(this);
		
		Log("onBackup2");
		
		byte[] olddata = null;
		
		
		if (oldState != null)
		{
			FileInputStream inputStream = new FileInputStream(oldState.getFileDescriptor());
			int fileSize = (int)oldState.getStatSize();
			if (fileSize > 0)
			{
				olddata = new byte[fileSize];
				inputStream.read(olddata, 0, fileSize);
			}
		}

		// With no backup file, the previous state is carried forward unchanged. Otherwise the new
		// bytes become the state.
		byte [] savedata = olddata;
		
		if (bkpdata != null)
		{
			savedata = bkpdata;
			
			// On a first backup olddata is null and Arrays.equals returns false, so the entity is
			// written. If the old state holds the same bytes, nothing is sent.
			if (!Arrays.equals(olddata, bkpdata))
			{
				data.writeEntityHeader(BACKUP_TAG, bkpdata.length);
				data.writeEntityData(bkpdata, bkpdata.length);
				Log("write backup " + bkpdata.length + " " + BACKUP_TAG);
			}
		}
		
		// save data
		if (savedata != null)
		{
			FileOutputStream stateOutput = new FileOutputStream(newState.getFileDescriptor());
			stateOutput.write(savedata, 0, savedata.length);
		}
	}	
}
