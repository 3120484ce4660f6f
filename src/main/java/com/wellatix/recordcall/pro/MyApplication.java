/*
 * Keeps a static reference to the application for context lookups, writes default settings on the
 * first launch and applies the saved language to resources; getUriTree reads the stored storage
 * tree URI through that reference, so it works only after onCreate has run.
 */
package com.wellatix.recordcall.pro;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.wellatix.recordcall.pro.util.AppUtils;
import com.wellatix.recordcall.pro.util.Logger;

import java.util.Locale;

public class MyApplication extends Application {
    public static final boolean ENABLE_LOGGING = true;
    public static final boolean ADS_TEST_MODE = false;
    public static final String PACKAGE_NAME = BuildConfig.APPLICATION_ID;
    /**
     * Set in onCreate; getAppContext returns null before that.
     */
    private static MyApplication instance = null;

    public static Context getAppContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Only the first created instance is kept.
        if (instance == null) instance = this;

        SharedPreferences prefs = AppUtils.getPreferences(this);

        // On the first start recording, the icon setting and the notification are turned on and
        // first_launch is cleared, so these defaults are written once and later changes in
        // settings are kept.
        if (prefs.getBoolean("first_launch",true)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("first_launch",false);
            editor.putBoolean("enable_record",true);
            editor.putBoolean("show_icon_enable",true);
            editor.putBoolean("show_notification",true);
            editor.apply();
        }
        applyLanguage(this);
    }

    /**
     * Applies the language chosen in settings (saved there to take effect at the next start) to
     * the context's resources and the default locale.
     */
    public static void applyLanguage(Context context) {
        String language = AppUtils.getPreferences(context).getString("language", null);
        // No saved language leaves the system locale in place.
        if (language == null) return;
        // Also changes the process-wide default locale, so formatting elsewhere follows the chosen
        // language.
        Locale.setDefault(new Locale(language));
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.locale = Locale.getDefault();
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    /**
     * Reads the default shared preferences of the stored instance; null means no tree has been
     * saved.
     */
    public static String getUriTree() {
        Logger.debug("getUriTree " + instance);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(instance);
        return sharedPreferences.getString("uri_tree", null);
    }
}
