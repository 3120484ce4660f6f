// Stand-in for Drive's DriveId: names a folder of the local Drive by its resource id.
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

public class DriveId implements Parcelable {

    private static final String PREFIX = "DriveId:";

    private final String resourceId;

    public DriveId(String resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * The resource id.
     */
    public String getResourceId() {
        return resourceId;
    }

    /**
     * The id as a string that decodeFromString reads back.
     */
    public String encodeToString() {
        // Unlike Drive, whose string carries the id in an encoded form after this prefix, this
        // stub appends the resource id as it is.
        return PREFIX + resourceId;
    }

    public static DriveId decodeFromString(String encoded) {
        if (!encoded.startsWith(PREFIX)) {
            throw new IllegalArgumentException("Not an encoded DriveId: " + encoded);
        }
        return new DriveId(encoded.substring(PREFIX.length()));
    }

    public DriveFolder asDriveFolder() {
        return new DriveFolder(resourceId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resourceId);
    }

    public static final Creator<DriveId> CREATOR = new Creator<DriveId>() {
        @Override
        public DriveId createFromParcel(Parcel in) {
            return new DriveId(in.readString());
        }

        @Override
        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };
}
