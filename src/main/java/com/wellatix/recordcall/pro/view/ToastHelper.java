package com.wellatix.recordcall.pro.view;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a Toast from a text or a string resource.
 */
public class ToastHelper {

    public static void show(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    /**
     * The int is a string resource id, not text; an int argument always picks this overload.
     */
    public static void show(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }
}
