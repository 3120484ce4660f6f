package com.wellatix.recordcall.pro.util;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Content URIs for recordings handed to other apps, through the app's FileProvider.
 */
public class FileUris {

    /**
     * Must equal the authority of the FileProvider the app declares; CallActionsTest checks this
     * value on shared URIs.
     */
    public static final String AUTHORITY = "com.wellatix.recordcall.pro.provider";

    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, AUTHORITY, file);
    }
}
