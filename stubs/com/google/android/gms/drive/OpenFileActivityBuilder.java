// Stand-in for Drive's picker builder: the picker is an Intent with ACTION_PICK and the wanted MIME
// types; whoever answers it returns the chosen folder as a DriveId in the extra "response_drive_id".
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

public class OpenFileActivityBuilder {

    public static final String ACTION_PICK = "com.google.android.gms.drive.action.PICK";
    public static final String EXTRA_MIME_TYPES = "mime_types";

    private String[] mimeTypes;

    OpenFileActivityBuilder() {
    }

    public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
        this.mimeTypes = mimeTypes;
        return this;
    }

    public IntentSender build(GoogleApiClient client) {
        Intent intent = new Intent(ACTION_PICK).putExtra(EXTRA_MIME_TYPES, mimeTypes);
        return PendingIntent.getActivity(client.getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE)
                .getIntentSender();
    }
}
