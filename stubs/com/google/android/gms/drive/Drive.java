// Stand-in for Play services' Drive entry point: the Api, its two scopes (file, app folder) and
// the DriveApi of the small local Drive in this package.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {

    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");
    public static final Api API = new Api("Drive.API");
    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }
}
