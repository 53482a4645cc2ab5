/*
 * A read-only ContentProvider that serves files named in the app manifest's meta-data. onCreate
 * reads the "com.norlania.sharedata" value as a URI prefix and builds a map from URI strings to
 * file names. openFile looks up the requested URI in that map, tries a list of candidate paths and
 * opens the first one that exists, read-only. Query, insert, update and delete do nothing, and
 * every URI reports a binary type. openFile relies on onCreate having filled the map; without it,
 * every open fails.
 */
package com.norlania.share;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Vector;

public class ShareDataProvider extends ContentProvider{

	private static String mLogTag = "ShareDataProvider";	
	/**
	 * Defaults to false and is never set in this class, so Log writes nothing here.
	 */
	private static boolean mLog;
	
	private static void Log(String str) {
		if (mLog)
			android.util.Log.d(mLogTag, str);
	}

	private String m_uriPfx; 
	private HashMap<String, String> m_fileMap; 

	public ShareDataProvider() {
		m_uriPfx = null;
		m_fileMap = null;
	}
		
	/**
	 * Returns candidate paths in search order: the app's external files directory (only while
	 * external storage is mounted), then the internal files directory, then the file name itself.
	 * It returns null when the map is unset or has no entry for the exact URI string. For example,
	 * "a.bin" in package p gives "<external>/Android/data/p/files/a.bin", then "<filesDir>/a.bin",
	 * then "a.bin".
	 */
	private Vector<String> getFileNameFromUri(Uri uri) {
		if (m_fileMap == null)
			return null;
		
		String uriStr = uri.toString();		
		Log("Getting file for key: "+uriStr);
		String filename = m_fileMap.get(uriStr);
		if (filename == null)
			return null;
		
		Vector<String> out = new Vector<String>();
		
		Context ct = getContext();
		
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File externalRoot = Environment.getExternalStorageDirectory();
			out.add(externalRoot.getAbsolutePath()+"/Android/data/"+ct.getPackageName()+"/files/"+filename);
		}
		
		File internalRoot = ct.getFilesDir();
		out.add(internalRoot.getAbsolutePath()+"/"+filename);
		out.add(filename);
		
		return out;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
		throws FileNotFoundException {
		
		// Any mode other than exactly "r" is refused, which matches the read-only descriptor
		// opened below.
		if (!mode.equals("r")) {
			Log("Not supported open mode");
			throw new FileNotFoundException(uri.toString());
		}
		
		Vector<String> paths = getFileNameFromUri(uri);	
		if (paths == null) {
			Log("Cannot find file for: "+uri.toString());
			throw new FileNotFoundException(uri.toString());
		}
		
		// The first existing candidate wins, so a copy in external storage hides one in internal
		// storage.
		for (String str:paths) {
			File file = new File(str);
			if (file.exists()) {
				Log("File found for uri: "+uri.toString());
				return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			} 
		}
		Log("File not found for uri: "+uri.toString());
		throw new FileNotFoundException(uri.toString());
	}

	@Override
	public boolean onCreate() {
		try {
			Context ct = getContext();
			ApplicationInfo entry = ct.getPackageManager().getApplicationInfo(ct.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = entry.metaData;
			
			// An app with no meta-data bundle makes this call throw NullPointerException, which is
			// caught below, so creation fails.
			m_uriPfx = bundle.getString("com.norlania.sharedata");
			m_fileMap = new HashMap<String, String>();
			Log("ShareDataProvider uriPfx: "+m_uriPfx);
						
			// Every metadata key containing "com.norlania.sharedata/" maps a uri (key with the
			// prefix substituted) to a file name given by its value.
			for (String key : bundle.keySet()) {
			    if (!key.contains("com.norlania.sharedata/"))
			    	continue;
			    String fname = bundle.getString(key);
			    String ukey = key.replace("com.norlania.sharedata", m_uriPfx);
			    m_fileMap.put(ukey, fname);
			    Log("Mapped: "+ukey+" : "+fname);
			}		
			
			// Creation is reported as failed unless a prefix was given and at least one file was
			// mapped; with an empty map, every openFile call would fail anyway.
			if (m_uriPfx == null || m_fileMap.isEmpty()) {
				Log("ShareDataProvider not created, missing manifest data");
				return false;
			}
			Log("ShareDataProvider created");		
			return true;
			
		} catch (PackageManager.NameNotFoundException e) {
			Log("ShareDataProvider not created, missing share data meta-data tags, NameNotFoundException");
		} catch (NullPointerException e) {
			Log("ShareDataProvider not created, NullPointerException");
		}
		return false;
	}
	
	@Override
	public String getType(Uri arg0) {
		// Every URI is reported as generic binary data, whatever the file holds.
		return "application/octet-stream";
	}

	@Override
	public int delete(Uri arg0, String arg1, String[] arg2) {
		return 0;
	}

	@Override
	public Uri insert(Uri arg0, ContentValues arg1) {
		return null;
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
