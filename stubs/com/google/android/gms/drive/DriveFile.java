// Stand-in for Drive's DriveFile: a file stored by the local Drive.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;

public class DriveFile {

    /**
     * The metadata read by getMetadata.
     */
    public static class MetadataResult implements Result {

        private final Status status;
        private final Metadata metadata;

        MetadataResult(Status status, Metadata metadata) {
            this.status = status;
            this.metadata = metadata;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public Metadata getMetadata() {
            return metadata;
        }
    }

    private final File file;

    DriveFile(File file) {
        this.file = file;
    }

    /**
     * Reads the file's metadata; fails when the file is no longer there.
     */
    public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
        if (!file.isFile()) {
            return new PendingResult<>(new MetadataResult(Status.RESULT_INTERNAL_ERROR, null));
        }
        return new PendingResult<>(new MetadataResult(Status.RESULT_SUCCESS, new Metadata()));
    }
}
