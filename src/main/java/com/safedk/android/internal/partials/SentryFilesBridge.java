/*
 * Replaces FileOutputStream and FileInputStream constructor calls with versions that log the path
 * and hand the new stream to CreativeInfoManager under a fixed package identifier. The output
 * variant returns whatever CreativeInfoManager.a yields, while the input variant returns the
 * stream it built itself.
 */
package com.safedk.android.internal.partials;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class SentryFilesBridge {
    public static FileOutputStream fileOutputStreamCtor(File file) throws FileNotFoundException {
        Logger.d("SentryFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/SentryFilesBridge;->fileOutputStreamCtor(Ljava/io/File;)Ljava/io/FileOutputStream;");
        // The log is guarded so that a failure while building the message cannot stop the file
        // from being opened. A null file logs as NA.
        try {
            Logger.d("SafeDKFiles", "fileOutputStreamCtor started, file = " + (file != null ? file.getPath() : "NA"));
        } catch(Throwable e){
            Logger.d("SafeDKFiles", "fileOutputStreamCtor Exception : " + e.getMessage());
        }

        // If the file cannot be opened, FileNotFoundException propagates before
        // CreativeInfoManager.a is called.
        FileOutputStream fos = new FileOutputStream(file);
        return CreativeInfoManager.a("io.sentry", file.getPath(), fos);
    }

    public static FileInputStream fileInputStreamCtor(String path) throws FileNotFoundException {
        Logger.d("SentryFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/SentryFilesBridge;->fileInputStreamCtor(Ljava/lang/String;)Ljava/io/FileInputStream;");
        Logger.d("SafeDKFiles", "fileInputStreamCtor started, path = " + path);

        // The stream is only reported; the caller receives this same FileInputStream, not a value
        // returned by CreativeInfoManager.a.
        FileInputStream fis = new FileInputStream(path);
        CreativeInfoManager.a("io.sentry", fis, path);
        return fis;
    }
}
