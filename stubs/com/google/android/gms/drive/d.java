// Stand-in for Drive's DriveApi: new file contents, the root folder and the folder picker of the
// local Drive in this package.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class d {

    private static final String ROOT_FOLDER_ID = "root";

    /**
     * The contents made by a(GoogleApiClient).
     */
    public static class a implements Result {

        private final Status status;
        private final f contents;

        a(Status status, f contents) {
            this.status = status;
            this.contents = contents;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public f a() {
            return contents;
        }
    }

    d() {
    }

    /**
     * Starts building the picker.
     */
    public OpenFileActivityBuilder a() {
        return new OpenFileActivityBuilder();
    }

    /**
     * New, empty contents for a file.
     */
    public PendingResult<a> a(GoogleApiClient client) {
        return new PendingResult<>(new a(Status.RESULT_SUCCESS, new f()));
    }

    /**
     * The root folder.
     */
    public h b(GoogleApiClient client) {
        return new h(ROOT_FOLDER_ID);
    }
}
