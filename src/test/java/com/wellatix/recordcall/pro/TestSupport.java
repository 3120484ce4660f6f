package com.wellatix.recordcall.pro;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.wellatix.recordcall.pro.model.Call;
import com.wellatix.recordcall.pro.receiver.PhoneCallReceiver;
import com.wellatix.recordcall.pro.service.CallRecorderService;
import com.wellatix.recordcall.pro.util.AppUtils;
import com.wellatix.recordcall.pro.util.CallDatabaseHelper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the tests: a fresh app state, recordings stored as the app stores them, and the
 * app started through MainActivity.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Static state outlives a test in the same class loader, so each test starts from scratch. */
    public static void reset() throws Exception {
        setStatic(CallDatabaseHelper.class, "instance", null);
        setStatic(PhoneCallReceiver.class, "lastState", TelephonyManager.CALL_STATE_IDLE);
        setStatic(PhoneCallReceiver.class, "savedNumber", null);
        MainActivity.screenState = MainActivity.STATE_NORMAL;
        CallRecorderService.isRecording = false;
        Contacts.rows.clear();
    }

    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Puts a contact in the phone's contacts, which the tests register as a small provider. */
    public static void addContact(String name, String number) {
        if (Contacts.rows.isEmpty()) {
            Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        }
        Contacts.rows.add(new String[]{number, name, null});
    }

    /** The contacts provider: phone lookups by number and the list of phone numbers. */
    public static class Contacts extends ContentProvider {
        static final ArrayList<String[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            boolean lookup = uri.getPathSegments().get(0).equals("phone_lookup");
            for (String[] row : rows) {
                if (lookup && !PhoneNumberUtils.compare(row[0], uri.getLastPathSegment())) {
                    continue;
                }
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = projection[i].equals("data1") || projection[i].equals("number") ? row[0]
                            : projection[i].equals("display_name") ? row[1] : row[2];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A recording as CallRecorderService leaves it: a file in the recordings folder and its row. */
    public static Call seedCall(String number, String name, int type, long callAt) throws Exception {
        File file = new File(AppUtils.getOutputFolderPath(app()), callAt + ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x00});
        }
        if (name != null) {
            AppUtils.getNamePreferences(app()).edit().putString(number, name).commit();
        }
        Call call = new Call(number, name, type, callAt, "", false, file.getAbsolutePath(), 65000,
                new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(callAt)));
        call.setId((int) CallDatabaseHelper.getInstance(app()).insertCall(call));
        return call;
    }

    /** Launches MainActivity as the launcher does and waits for the screen in main_layout. */
    public static ActivityController<MainActivity> launch(Class<? extends Fragment> screen) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitForScreen(controller.get(), screen);
        return controller;
    }

    public static <T extends Fragment> T waitForScreen(MainActivity activity, Class<T> screen) {
        waitFor(() -> screen.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.main_layout)));
        idle();
        return screen.cast(activity.getSupportFragmentManager().findFragmentById(R.id.main_layout));
    }

    /** Runs the main looper, letting background loads finish, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                break;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets the list loads that a step started finish. */
    public static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves what the screen shows as a PNG under target/screenshots. */
    public static void screenshot(MainActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
