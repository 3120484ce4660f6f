// Stand-in for the dialogs of the maker's library: the permission-denied dialog, and the rate
// and more-apps prompts, which show nothing here.
package com.bsoft.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

public class g {

    /**
     * Tells the user that the app cannot work without its permissions, and offers the app's
     * settings page (its result comes back with requestCode) or closing with closeListener.
     */
    public static void a(final Activity activity, final int requestCode, DialogInterface.OnClickListener closeListener) {
        new AlertDialog.Builder(activity)
                .setTitle("Permissions required")
                .setMessage("The app needs these permissions to record calls. Please allow them in the app settings.")
                .setCancelable(false)
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivityForResult(intent, requestCode);
                    }
                })
                .setNegativeButton("Close", closeListener)
                .show();
    }

    /**
     * The prompt to rate the app on the store: not shown by this stand-in.
     */
    public static void a(Activity activity, String packageName, int option) {
    }

    /**
     * The maker's list of its other apps (promotion): not shown by this stand-in.
     */
    public static void a(FragmentManager fragmentManager) {
    }
}
