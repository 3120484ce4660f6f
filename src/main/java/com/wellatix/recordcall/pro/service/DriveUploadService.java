/*
 * Runs one Drive upload per start. It reads the file list from the intent, decodes the target
 * folder from its stored id, and runs the upload on a background task. It then shows the result
 * and stops itself.
 */
package com.wellatix.recordcall.pro.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.Toast;
import androidx.annotation.Nullable;

import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveFolder;
import com.wellatix.recordcall.pro.R;
import com.wellatix.recordcall.pro.util.AppUtils;
import com.wellatix.recordcall.pro.util.DriveUploadTask;

/**
 * Uploads the files in "com.bsoft.keys.LIST_FILE_PATH" into the Drive folder CallActionSheet
 * saved in preferences, tells the user how it went and stops.
 */
public class DriveUploadService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        String[] paths = intent.getStringArrayExtra("com.bsoft.keys.LIST_FILE_PATH");
        String encodedId = AppUtils.getPreferences(this).getString("com.bsoft.keys.DRIVE_FOLDER_ENCODE_ID", null);
        DriveFolder folder = DriveId.decodeFromString(encodedId).asDriveFolder();

        new DriveUploadTask(getApplicationContext(), folder, paths)
                .setUploadCallback(new DriveUploadTask.UploadCallback() {
                    @Override
                    public void onUploadFinished(boolean success) {
                        Toast.makeText(getApplicationContext(), success ? R.string.msg_upload_drive_success
                                : R.string.msg_upload_drive_fail, Toast.LENGTH_LONG).show();
                        // Stops the service only if no later start has arrived, so an upload begun
                        // in the meantime keeps the service running.
                        stopSelf(startId);
                    }
                })
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The service is not restarted after being killed, so a lost upload is not retried.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
