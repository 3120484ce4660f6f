// Stand-in for Drive's Metadata of a stored file: its callers only check that one came back.
package com.google.android.gms.drive;

/**
 * Holds no fields, unlike Drive's, which carries a title and MIME type.
 */
public class Metadata {

    Metadata() {
    }
}
