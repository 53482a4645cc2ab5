/*
 * Keeps one crash record in a file under the app cache directory, so it can be read back on a
 * later run. saveDump serializes the Data fields in a fixed order, Base64-encodes the result and
 * writes it after a 4-byte big-endian length. loadDump reverses these steps and then deletes the
 * file. exists checks for the file without touching it. init must run first, since every method
 * reads the activity from mActivity.
 */
package com.midara.sentry;

import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;

public class LuaDumpHandler { 
    
    //#region Constants
    private static final String LUA_DUMP_FOLDER = "/sentry-lua";
    private static final String LUA_DUMP_NAME = "/lua_crash.dump";
	private static final String TAG = "LuaDumpHandler";
    //#endregion

    //#region Members
    public static LuaDumpHandler sInstance = new LuaDumpHandler();
    //#endregion

    //#region Proprietaries
    public WeakReference<AppCompatActivity> mActivity;
    //#endregion

    public void init(AppCompatActivity activity) {
        // A weak reference keeps the handler from holding the activity alive. After the activity
        // is collected, saveDump does nothing, loadDump returns null and exists returns false.
        mActivity = new WeakReference<>(activity);
    }

    public void saveDump(Data data) {
        AppCompatActivity activity = mActivity.get();
        if (activity == null)
            return;

        // Serialize data to memory
        byte[] b = null;
        {
            ByteArrayOutputStream bytesOutputStream = new ByteArrayOutputStream();
            try {
                // The write order is the contract with loadDump, which casts each object back by
                // position. mLevel is written last, so a dump without it still parses up to the
                // level.
                ObjectOutputStream out = new ObjectOutputStream(bytesOutputStream);
                out.writeObject(data.mMessage);
                out.writeObject(data.mRelease);
                out.writeObject(data.mStackPlatform);
                out.writeObject(data.mFiles);
                out.writeObject(data.mLocations);
                out.writeObject(data.mMessages);
                out.writeObject(data.mUserInfoKeys);
                out.writeObject(data.mUserInfoValues);
                out.writeObject(data.mTagsKeys);
                out.writeObject(data.mTagsValues);
                out.writeObject(data.mExtraKeys);
                out.writeObject(data.mExtraValues);
                out.writeInt(data.mLevel);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            } 

            b = bytesOutputStream.toByteArray();
        }
        
        // Save memory buffer to file
        File file = null;
        try {
            new File(getPath(activity)).mkdirs();
            file = new File(getPath(activity) , LUA_DUMP_NAME);
            file.createNewFile();
            file.setWritable(true, true);
        } catch (Exception e) {
            Log.e(TAG, "Saving lua crash unsuccessful - problem with file");
            e.printStackTrace();
            file = null;
        }
        if (file == null)
            return;
        // Opened with append false, so each save replaces the previous dump and only the latest
        // crash is kept.
        try (FileOutputStream fs = new FileOutputStream(file, false)) {
            b = Base64.encode(b ,Base64.DEFAULT);
            // The prefix holds the length of the Base64 text, not of the raw bytes: a length of
            // 300 is written as 0, 0, 1, 44.
            fs.write(toByteArray(b.length));
            fs.write(b);
        } catch (Exception e) {
            Log.e(TAG, "Saving lua crash unsuccessful - problem with writing dump");
            e.printStackTrace();
        }
    }

    public Data loadDump() {
        AppCompatActivity activity = mActivity.get();
        if (activity == null)
            return null;

        // Load buffer from file
        File file = null;
        try {
            file = new File(getPath(activity), LUA_DUMP_NAME);
            if (!file.exists())
                file = null;
        } catch (Exception e) {
            Log.i(TAG, "No lua crash");
            e.printStackTrace();
        }
        if (file == null)
            return null;

        byte[] b = null;
        {
            try (FileInputStream fs = new FileInputStream(file)) {
                byte[] tmp = new byte[4];
                fs.read(tmp, 0, 4);
                // The buffer is sized from this prefix, and that many bytes are then requested
                // from the file.
                int length = toInt(tmp);
                b = new byte[length];
                fs.read(b, 0, b.length);
            } catch (Exception e) {
                Log.e(TAG, "Loading lua crash unsuccessful - problem with reading dump");
                e.printStackTrace();
            }
        }
        if (b == null) {
            // An unreadable dump is deleted too, so it is read once like any other.
            file.delete();
            return null;
        }
        
        // Load data from buffer
        Data data = null;
        {
            try {
                // Decodes the Base64 text, then reads the objects back in the order saveDump wrote
                // them.
                ByteArrayInputStream bytesOutputStream = new ByteArrayInputStream(Base64.decode(b,Base64.DEFAULT));
                // Data is created before parsing. A failure after this point returns it with the
                // fields read so far and the rest null, while a failure in decoding returns null.
                data = new Data();
                ObjectInputStream in = new ObjectInputStream(bytesOutputStream);
                data.mMessage = (String)in.readObject();
                data.mRelease = (String)in.readObject();
                data.mStackPlatform = (String)in.readObject();
                data.mFiles = (String[])in.readObject();
                data.mLocations = (String[])in.readObject();
                data.mMessages = (String[])in.readObject();
                data.mUserInfoKeys = (String[])in.readObject();
                data.mUserInfoValues = (String[])in.readObject();
                data.mTagsKeys = (String[])in.readObject();
                data.mTagsValues = (String[])in.readObject();
                data.mExtraKeys = (String[])in.readObject();
                data.mExtraValues = (String[])in.readObject();
                // The level has its own try, so a dump that ends before the level keeps every
                // other field.
                try {
                    data.mLevel = in.readInt();
                } catch (EOFException eofException) {
                    // No level stored in the dump; fall back to fatal
                    Log.e(TAG, "Reading event level from dump unsuccessful, assuming FATAL");
                    data.mLevel = 4;
                }
                in.close();
                bytesOutputStream.close();
            } catch (Exception e) {
                Log.e(TAG, "Loading lua crash unsuccessful - problem with reading dump");
            }
        }

        // Delete file
        file.delete();

        return data;
    }

    /**
     * Checks for the file without reading or deleting it, so callers can test before loadDump
     * consumes it.
     */
    public boolean exists() {
        AppCompatActivity activity = mActivity.get();
        if (activity == null)
            return false;

        try {
            return new File(getPath(activity), LUA_DUMP_NAME).exists();
        } catch (Exception e) {
            Log.i(TAG, "No lua crash");
            e.printStackTrace();
        }
        return false;
    }

    //#region Data Class
    public static class Data {
        public String mMessage;
        public String mRelease;
        public String mStackPlatform;
        public String[] mFiles;
        public String[] mLocations;
        public String[] mMessages;
        public String[] mUserInfoKeys;
        public String[] mUserInfoValues;
        public String[] mTagsKeys;
        public String[] mTagsValues;
        public String[] mExtraKeys;
        public String[] mExtraValues;
        public int mLevel;
    }
    //#endregion

    //#region Helpers
    private String getPath(AppCompatActivity activity) {
        // Resolves to the cache directory plus /sentry-lua, where the dump file sits.
        return activity.getApplicationContext().getCacheDir().getAbsolutePath() + LUA_DUMP_FOLDER;
    }

    /**
     * Rebuilds a big-endian int, with each mask dropping the sign extension of a negative byte: 0,
     * 0, 1, 44 gives 256 + 44 = 300. An array that is not 4 long gives 0.
     */
    private int toInt(byte[] bytes) {
        int ret = 0;
        if (bytes.length != 4)
            return 0;
        ret |= (bytes[0] << 24) & 0xFF000000;
        ret |= (bytes[1] << 16) & 0x00FF0000;
        ret |= (bytes[2] << 8) & 0x0000FF00;
        ret |= (bytes[3] << 0) & 0x000000FF;
        return ret;
    }

    /**
     * Splits the value into four bytes, most significant first; this is the inverse of toInt.
     */
    private byte[] toByteArray(int length) {
        return new byte[] {
                (byte) ((length & 0xFF000000) >> 24),
                (byte) ((length & 0x00FF0000) >> 16),
                (byte) ((length & 0x0000FF00) >> 8),
                (byte) (length & 0x000000FF)
        };
    }
    //#endregion
}
