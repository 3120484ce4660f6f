// Stand-in for Play services' Drive entry point: the Api, its two scopes (file, app folder) and
// the DriveApi of the small local Drive in this package.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class c {

    public static final Scope b = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Scope c = new Scope("https://www.googleapis.com/auth/drive.appdata");
    public static final Api d = new Api("Drive.API");
    public static final d f = new d();

    private c() {
    }
}
