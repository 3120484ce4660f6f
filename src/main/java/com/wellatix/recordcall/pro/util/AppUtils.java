package com.wellatix.recordcall.pro.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.wellatix.recordcall.pro.model.Contact;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Shared helpers: the preference stores, the recordings folder, phone number and contact
 * lookups, colours and formatting.
 */
public class AppUtils {

    private static final String NAME_PREFS = "contact_names";
    private static final String PHOTO_PREFS = "contact_photos";
    /**
     * Request code under which requestPlayServices' dialog result comes back.
     */
    public static final int PLAY_SERVICES_REQUEST = 197;
    private static final int SEEK_BAR_MAX = 100;
    /**
     * Five colours; getCallColor passes 5, so this length and that number must change together.
     */
    private static final int[] CONTACT_COLORS = {
            0xFFE57373, 0xFF64B5F6, 0xFF81C784, 0xFFFFB74D, 0xFFBA68C8
    };

    /**
     * The app's settings; the default store, which also holds played_record_ids and uri_tree.
     */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Contact names keyed by the number as formatPhoneNumber gives it.
     */
    public static SharedPreferences getNamePreferences(Context context) {
        return context.getSharedPreferences(NAME_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Contact photo URIs keyed by phone number.
     */
    public static SharedPreferences getPhotoPreferences(Context context) {
        return context.getSharedPreferences(PHOTO_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The recordings folder from the store_path setting, by default SCR under external storage;
     * the folder is made when it does not exist.
     */
    public static String getOutputFolderPath(Context context) {
        // Used only while "store_path" has never been set.
        String defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SCR";
        String path = getPreferences(context).getString("store_path", defaultPath);
        File folder = new File(path);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return path;
    }

    /**
     * Milliseconds as mm:ss, or h:mm:ss from one hour on.
     */
    public static String formatDuration(long millis) {
        // Sub-second parts are dropped. For example, 65,000 ms gives "01:05" and 3,725,000 ms
        // gives "1:02:05".
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * The seek bar progress (0 to 100, the seek bar's default max) for a player position.
     */
    public static int toProgress(long position, long duration) {
        if (duration <= 0) return 0;
        // Multiplied in long before dividing. For example, position 30,000 of 120,000 gives 25. A
        // position past the duration gives more than 100.
        return (int) (position * SEEK_BAR_MAX / duration);
    }

    /**
     * The player position for a seek bar progress; the inverse of toProgress.
     */
    public static int toPosition(int progress, int duration) {
        // The long cast matters: in int, 100 * duration overflows once duration passes 21,474,836
        // ms, about six minutes. Example: progress 25 of 120,000 gives 30,000.
        return (int) ((long) progress * duration / SEEK_BAR_MAX);
    }

    /**
     * A stable index from 0 to size - 1 for a text.
     */
    public static int hashColor(String text, int size) {
        if (text == null) return 0;
        // hashCode can be negative, and Java's % keeps the sign, so size is added and the result
        // reduced again. For example, -7 with size 5 gives -2, then 3. size must be above 0.
        return ((text.hashCode() % size) + size) % size;
    }

    public static int getContactColor(Context context, int colorCode) {
        // colorCode must not be negative, or the index is negative and the lookup throws.
        return CONTACT_COLORS[colorCode % CONTACT_COLORS.length];
    }

    /**
     * The same colour a contact with this number gets.
     */
    public static int getCallColor(Context context, String phoneNumber) {
        return getContactColor(context, hashColor(phoneNumber, 5));
    }

    /**
     * The photo cropped to a centred circle.
     */
    public static Bitmap toProfileBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Shifts the longer side so the crop is centred. For example, 200x300 gives size 200 and
        // moves the image up by 50.
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    /**
     * The text without accents (e.g. "Đức" gives "Duc"), stored beside a name for search.
     */
    public static String toEnglish(String text) {
        if (text == null) return null;
        String normalized = Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        // đ is a separate letter with no decomposition, so NFD leaves it and it is mapped by hand.
        return normalized.replace('đ', 'd').replace('Đ', 'D');
    }

    /**
     * The phone's contacts, one per number, numbers formatted as formatPhoneNumber does.
     */
    public static List<Contact> getContacts(Context context) {
        List<Contact> contacts = new ArrayList<>();
        Set<String> numbers = new HashSet<>();
        String countryCode = getCountryCode(context);
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.PHOTO_URI
        };
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);
        // The provider can return null; that gives an empty list.
        if (cursor == null) return contacts;
        try {
            while (cursor.moveToNext()) {
                String number = cursor.getString(0);
                if (TextUtils.isEmpty(number)) continue;
                number = formatPhoneNumber(number, countryCode);
                // Two spellings that format to the same number give one contact; the first row
                // read keeps its name and photo.
                if (numbers.add(number)) {
                    contacts.add(new Contact(number, cursor.getString(1), cursor.getString(2)));
                }
            }
        } finally {
            cursor.close();
        }
        return contacts;
    }

    /**
     * The display name of the contact with this number, or null.
     */
    public static String getContactName(Context context, String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) return null;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        String name = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return name;
    }

    /**
     * The upper-case ISO country of the SIM, else of the network, else of the locale.
     */
    public static String getCountryCode(Context context) {
        String iso = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            iso = tm.getSimCountryIso();
            if (TextUtils.isEmpty(iso)) {
                iso = tm.getNetworkCountryIso();
            }
        }
        if (TextUtils.isEmpty(iso)) {
            iso = Locale.getDefault().getCountry();
        }
        // TelephonyManager gives lower-case codes, e.g. "vn" becomes "VN". When SIM, network and
        // locale all give none, the result is "".
        return iso.toUpperCase(Locale.US);
    }

    /**
     * The number in E.164 form where it can be parsed, else without spaces and dashes; the
     * Incoming and Outgoing labels of hidden numbers stay as they are.
     */
    public static String formatPhoneNumber(String phoneNumber, String countryCode) {
        // "Incoming" and "Outgoing" stand in for hidden numbers and must not be parsed as numbers.
        if (phoneNumber == null || phoneNumber.equals("Incoming") || phoneNumber.equals("Outgoing")) {
            return phoneNumber;
        }
        // Null when the number cannot be parsed for this country.
        String e164 = PhoneNumberUtils.formatNumberToE164(phoneNumber, countryCode);
        if (e164 != null) {
            return e164;
        }
        // Fallback, e.g. "(012) 345-678" gives "012345678".
        return phoneNumber.replaceAll("[\\s\\-()]", "");
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Looks only at the active network; connected means usable for the Drive upload, not that
        // the internet is reachable.
        return info != null && info.isConnected();
    }

    public static boolean checkPlayServices(Activity activity) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)
                == ConnectionResult.SUCCESS;
    }

    /**
     * Shows Play services' own dialog to install or update them; its result comes back with
     * request code 197.
     */
    public static void requestPlayServices(Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int code = availability.isGooglePlayServicesAvailable(activity);
        // Only errors the user can resolve get a dialog; otherwise nothing is shown.
        if (availability.isUserResolvableError(code)) {
            availability.getErrorDialog(activity, code, PLAY_SERVICES_REQUEST).show();
        }
    }

    /**
     * Opens the store page of an app, in the web browser where no store app is installed.
     */
    public static void openAppPage(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
