// Stand-in for Drive's DriveFolder: a folder of the local Drive, kept on the device as
// <files dir>/drive/<folder id>/.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DriveFolder {

    /**
     * The file made by createFile.
     */
    public static class DriveFileResult implements Result {

        private final Status status;
        private final DriveFile file;

        DriveFileResult(Status status, DriveFile file) {
            this.status = status;
            this.file = file;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveFile getDriveFile() {
            return file;
        }
    }

    private final String folderId;

    DriveFolder(String folderId) {
        this.folderId = folderId;
    }

    /**
     * Stores the contents as a file named by the change set's title.
     */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents) {
        File folder = new File(new File(client.getContext().getFilesDir(), "drive"), folderId);
        File file = new File(folder, changeSet.title);
        try {
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Cannot make " + folder);
            }
            // Unlike Drive, which keeps same-titled files apart, this stub writes the bytes at
            // once to a local file named by the title, replacing any file of that name.
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(contents.toByteArray());
            } finally {
                out.close();
            }
            return new PendingResult<>(new DriveFileResult(Status.RESULT_SUCCESS, new DriveFile(file)));
        } catch (IOException e) {
            e.printStackTrace();
            return new PendingResult<>(new DriveFileResult(Status.RESULT_INTERNAL_ERROR, null));
        }
    }
}
