// Stand-in for Drive's DriveApi: new file contents, the root folder and the folder picker of the
// local Drive in this package.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class DriveApi {

    private static final String ROOT_FOLDER_ID = "root";

    /**
     * The contents made by newDriveContents.
     */
    public static class DriveContentsResult implements Result {

        private final Status status;
        private final DriveContents contents;

        DriveContentsResult(Status status, DriveContents contents) {
            this.status = status;
            this.contents = contents;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveContents getDriveContents() {
            return contents;
        }
    }

    DriveApi() {
    }

    /**
     * Starts building the picker.
     */
    public OpenFileActivityBuilder newOpenFileActivityBuilder() {
        return new OpenFileActivityBuilder();
    }

    /**
     * New, empty contents for a file.
     */
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        // Always succeeds at once and ignores the client, while Play services can report a failed
        // status.
        return new PendingResult<>(new DriveContentsResult(Status.RESULT_SUCCESS, new DriveContents()));
    }

    /**
     * The root folder.
     */
    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder(ROOT_FOLDER_ID);
    }
}
