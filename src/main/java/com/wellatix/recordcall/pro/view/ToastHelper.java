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

    public static void showToast(Context context, String message, int duration) {
        show(context, message, duration);
    }

    public static void showToast(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    public static void showToastRes(Context context, int resId, int duration) {
        showToast(context, resId, duration);
    }
}
