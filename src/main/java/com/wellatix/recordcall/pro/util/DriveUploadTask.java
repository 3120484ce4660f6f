/*
 * Uploads local recording files to Google Drive on the background thread that GoogleApiTask runs
 * once its client is connected. Each path is copied into new Drive contents and created as a file
 * in the target folder, or in the Drive root when none is given, titled with the file name and
 * typed by its extension. The first failure ends the batch with a null result; files created
 * before it stay on Drive. onPostExecute turns the result into the callback's flag: true only when
 * at least one file was given and every one succeeded.
 */
package com.wellatix.recordcall.pro.util;

import android.content.Context;

import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DriveUploadTask extends GoogleApiTask<Void, Void, Metadata> {

    /**
     * Set to the root folder on first use when null, so later files in the batch reuse it.
     */
    private DriveFolder driveFolder = null;
    private String[] filePaths;

    public interface UploadCallback {
        void onUploadFinished(boolean success);
    }

    @Override
    protected Metadata runInBackground(Void... voids) {
        return uploadFiles(voids);
    }

    @Override
    protected void onPostExecute(Metadata metadata) {
        notifyResult(metadata);
    }

    public DriveUploadTask(Context context, DriveFolder targetFolder, String[] fileNeedUpload) {
        super(context);
        this.driveFolder = targetFolder;
        filePaths = fileNeedUpload;
    }

    /**
     * Bytes read per chunk while copying a file: 5 × 1024 = 5120.
     */
    public static final int BUFFER_SIZE = 5 * 1024;

    protected Metadata uploadFiles(Void... voids) {
        Metadata metadata = null;
        DriveFile.MetadataResult metadataResult = null;
        for (String filePath : filePaths) {
            // The blocking await calls are allowed because this runs on the task's background
            // thread with the client connected.
            DriveApi.DriveContentsResult contentResult = Drive.DriveApi.newDriveContents(getApiClient()).await();
            if (!contentResult.getStatus().isSuccess()) return null;

            DriveContents contents = contentResult.getDriveContents();
            OutputStream outputStream = contents.getOutputStream();

            File file = new File(filePath);
            if (!file.exists()) return null;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                int nbRead;
                byte[] data = new byte[BUFFER_SIZE];
                while ((nbRead = fis.read(data)) != -1) {
                    outputStream.write(data, 0, nbRead);
                }
                outputStream.close();
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    if (fis != null) {
                        fis.close();
                    }
                    outputStream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
                return null;
            }

            String fileName = file.getName();
            // Takes the text after the last dot, so "call.amr" gives "audio/amr". A name with no
            // dot gives lastIndexOf -1 and start index 0, so the whole name becomes the subtype.
            String extension = fileName.substring(fileName.lastIndexOf(".") + 1);

            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                    .setTitle(fileName)
                    .setMimeType("audio/" + extension)
                    .build();

            if (driveFolder == null) {
                driveFolder = Drive.DriveApi.getRootFolder(getApiClient());
            }

            DriveFolder.DriveFileResult fileResult = driveFolder.createFile(getApiClient(), changeSet, contents).await();

            if (!fileResult.getStatus().isSuccess()) return null;

            // Overwritten on each pass, so the result is the last file's metadata; an empty path
            // list leaves it null and reports failure.
            metadataResult = fileResult.getDriveFile().getMetadata(getApiClient()).await();
            if (!metadataResult.getStatus().isSuccess()) return null;
        }
        if (metadataResult != null) {
            metadata = metadataResult.getMetadata();
        }
        return metadata;
    }

    protected void notifyResult(Metadata metadata) {
        super.onPostExecute(metadata);
        if (metadata == null) {
            if (uploadCallback != null) {
                uploadCallback.onUploadFinished(false);
            }
        } else {
            if (uploadCallback != null) {
                uploadCallback.onUploadFinished(true);
            }
        }
    }

    private UploadCallback uploadCallback = null;

    /**
     * Returns this so it can be chained before execute.
     */
    public DriveUploadTask setUploadCallback(UploadCallback uploadCallback) {
        this.uploadCallback = uploadCallback;
        return this;
    }
}
