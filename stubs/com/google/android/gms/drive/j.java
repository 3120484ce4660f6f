// Stand-in for Drive's DriveResource: a file stored by the local Drive.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;

public class j {

    /**
     * The metadata read by b(GoogleApiClient).
     */
    public static class a implements Result {

        private final Status status;
        private final o metadata;

        a(Status status, o metadata) {
            this.status = status;
            this.metadata = metadata;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public o a() {
            return metadata;
        }
    }

    private final File file;

    j(File file) {
        this.file = file;
    }

    /**
     * Reads the file's metadata; fails when the file is no longer there.
     */
    public PendingResult<a> b(GoogleApiClient client) {
        if (!file.isFile()) {
            return new PendingResult<>(new a(Status.RESULT_INTERNAL_ERROR, null));
        }
        return new PendingResult<>(new a(Status.RESULT_SUCCESS, new o()));
    }
}
