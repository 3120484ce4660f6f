package com.wellatix.recordcall.pro;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.wellatix.recordcall.pro.util.AppUtils;
import com.wellatix.recordcall.pro.util.Logger;

/**
 * Seeds default preferences on the first run and gives static access to the application context.
 */
public class MyApplication extends Application {
    public static final boolean ENABLE_LOGGING = true;
    public static final boolean ADS_TEST_MODE = false;
    public static final String PACKAGE_NAME = BuildConfig.APPLICATION_ID;
    private static MyApplication instance = null;

    public static Context getAppContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // getAppContext and getUriTree return null until this has run.
        if (instance == null) instance = this;

        SharedPreferences prefs = AppUtils.getPreferences(this);

        // Runs only once per install, because first_launch is set to false here.
        if (prefs.getBoolean("first_launch",true)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("first_launch",false);
            editor.putBoolean("enable_record",true);
            editor.putBoolean("show_icon_enable",true);
            editor.putBoolean("show_notification",true);
            editor.apply();
        }
    }

    /**
     * The uri_tree entry is null until a folder tree has been granted; callers then fall back to
     * plain File access.
     */
    public static String getUriTree() {
        Logger.debug("getUriTree " + instance);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(instance);
        return sharedPreferences.getString("uri_tree", null);
    }
}
