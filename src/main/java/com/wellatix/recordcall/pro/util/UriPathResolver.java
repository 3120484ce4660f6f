package com.wellatix.recordcall.pro.util;

import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

/**
 * Turns a folder tree picked with the Storage Access Framework into a file-system path, e.g.
 * primary:SCR into the SCR folder of external storage; "/" for a tree with no such path.
 */
public class UriPathResolver {

    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";

    public static String getPathFromTreeUri(Uri treeUri) {
        if (treeUri == null) return "/";
        String docId;
        try {
            // Throws IllegalArgumentException for a URI that is not a document tree.
            docId = DocumentsContract.getTreeDocumentId(treeUri);
        } catch (IllegalArgumentException e) {
            return "/";
        }
        // A raw id holds the path itself, e.g. raw:/storage/x gives /storage/x.
        if (docId.startsWith("raw:")) {
            return docId.substring(4);
        }
        if (!EXTERNAL_STORAGE_AUTHORITY.equals(treeUri.getAuthority())) {
            return "/";
        }
        int colon = docId.indexOf(':');
        // Without a colon the whole id is the volume and the path is empty, so the volume root is
        // returned.
        String volume = colon < 0 ? docId : docId.substring(0, colon);
        String path = colon < 0 ? "" : docId.substring(colon + 1);
        String root;
        if ("primary".equalsIgnoreCase(volume)) {
            root = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            // Other volumes map to /storage/<volume id>, e.g. 1234-ABCD:Music gives
            // /storage/1234-ABCD/Music.
            root = "/storage/" + volume;
        }
        return path.isEmpty() ? root : root + "/" + path;
    }
}
