/*
 * Reads the whole content behind a content URI into a byte array. It returns null when the URI
 * cannot be opened, the descriptor is invalid or reading fails. The URI is opened read-only
 * through the application's ContentResolver. The descriptor is then wrapped in a FileInputStream,
 * and the result is sized from the stream's channel.
 */
package com.norlania.share;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.Nornetia.Android.ClawActivityCommon;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ShareData {

	private static String mLogTag = "ShareData";	
	private static boolean mLog;
	
	private static void Log(String str) {
		if (mLog)
			android.util.Log.d(mLogTag, str);
	}
	
	public static byte[] GetData(String uri) {
		byte[] bytes = null;
		FileDescriptor fd = null;
		ParcelFileDescriptor pfd = null;
		try {
			
			ContentResolver cr = ClawActivityCommon.mActivity.getApplicationContext().getContentResolver();
			Log("Getting: "+uri);
			// openFileDescriptor throws FileNotFoundException when the URI cannot be opened; the
			// catch below turns that into a null result.
			pfd = cr.openFileDescriptor(Uri.parse(uri), "r");
			fd = pfd.getFileDescriptor();
			if (!fd.valid()) {
				Log("No file");
				try {
					pfd.close();
				} catch (IOException e) {}
				return bytes;
			}
			Log("Got file");
		} catch (FileNotFoundException e) {
			Log("No data");
			return bytes;
		}
		
		FileInputStream in = null;
		try {
			in = new FileInputStream(fd);			
			// The channel size becomes the array length, e.g. a 4096-byte file gives a 4096-byte
			// array filled by a single read call.
			long fsize = in.getChannel().size();
			int isize = (int)fsize; 
			Log("Got size: "+Integer.toString(isize));
			bytes = new byte[isize];
			in.read(bytes, 0, isize);
		} catch (IOException e) {
			// On IOException no data is returned, not a partly filled array.
			Log("IOException"+e.toString());
			bytes = null;
		} finally {
			// The stream and the ParcelFileDescriptor are both closed whether or not reading
			// succeeded. Close failures are ignored because the result is already decided.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {}
			}
			try {
				pfd.close();
			} catch (IOException e) {}
		}		
		return bytes;
	}
	
}
