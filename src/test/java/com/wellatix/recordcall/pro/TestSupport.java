package com.wellatix.recordcall.pro;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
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
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.wellatix.recordcall.pro.fragment.CallActionSheet;
import com.wellatix.recordcall.pro.fragment.PlayRecordFragment;
import com.wellatix.recordcall.pro.model.Call;
import com.wellatix.recordcall.pro.receiver.PhoneCallReceiver;
import com.wellatix.recordcall.pro.service.CallRecorderService;
import com.wellatix.recordcall.pro.util.AppUtils;
import com.wellatix.recordcall.pro.util.CallDatabaseHelper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the tests: a fresh app state, recordings stored as the app stores them, the
 * app started through MainActivity, and what its lists and dialogs show and take.
 */
public final class TestSupport {
    /**
     * The permissions reset() grants and denyPermissions() takes back, always as one set.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Static state outlives a test in the same class loader, so each test starts from scratch,
     * with the permissions the app asks for granted.
     */
    public static void reset() throws Exception {
        // Dropping the singleton makes the next getInstance build a helper on this test's
        // application instead of reusing the last test's.
        setStatic(CallDatabaseHelper.class, "instance", null);
        // The receiver's remembered call state and number, so a call from an earlier test does not
        // carry over.
        setStatic(PhoneCallReceiver.class, "lastState", TelephonyManager.CALL_STATE_IDLE);
        setStatic(PhoneCallReceiver.class, "savedNumber", null);
        MainActivity.screenState = MainActivity.STATE_NORMAL;
        CallRecorderService.isRecording = false;
        // Emptying the rows also makes the next addContact register the provider again on this
        // test's application.
        Contacts.rows.clear();
        grantPermissions();
    }

    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(PERMISSIONS);
    }

    /** Takes the permissions back, as the user who refuses them. */
    public static void denyPermissions() {
        shadowOf(app()).denyPermissions(PERMISSIONS);
    }

    /** Puts a contact in the phone's contacts, which the tests register as a small provider. */
    public static void addContact(String name, String number) {
        // The provider is registered once per test, on its first contact.
        if (Contacts.rows.isEmpty()) {
            Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        }
        // Row layout: number, display name, and null for every other column asked for.
        Contacts.rows.add(new String[]{number, name, null});
    }

    /** The contacts provider: phone lookups by number and the list of phone numbers. */
    public static class Contacts extends ContentProvider {
        /**
         * Static so that the provider instance Robolectric creates sees the rows addContact added.
         */
        static final ArrayList<String[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Callers must name their columns: the projection sets the cursor's columns and what
            // each row fills in.
            MatrixCursor cursor = new MatrixCursor(projection);
            // A phone_lookup URI ends in the number and returns only matching rows; any other URI
            // returns every row.
            boolean lookup = uri.getPathSegments().get(0).equals("phone_lookup");
            for (String[] row : rows) {
                // compare matches loosely, so a number written in another format still finds its
                // contact.
                if (lookup && !PhoneNumberUtils.compare(row[0], uri.getLastPathSegment())) {
                    continue;
                }
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // data1 is the number column of phone data and number that of phone_lookup.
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

        /**
         * Writes change nothing: inserts give null, and deletes and updates report 0 rows.
         */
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

    /**
     * A recording as CallRecorderService leaves it: a file in the recordings folder and its row;
     * the player opens it as 65 s long.
     */
    public static Call seedCall(String number, String name, int type, long callAt) throws Exception {
        // The file is named after callAt, so two calls seeded with the same callAt write the same
        // file.
        File file = new File(AppUtils.getOutputFolderPath(app()), callAt + ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The playing time does not come from these bytes but from the MediaInfo registered
            // below.
            out.write(new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x00});
        }
        if (name != null) {
            // commit, not apply, so the name is stored before the app reads it.
            AppUtils.getNamePreferences(app()).edit().putString(number, name).commit();
        }
        // The day string uses the default time zone, so a callAt near midnight can fall on either
        // day depending on where the test runs.
        Call call = new Call(number, name, type, callAt, "", false, file.getAbsolutePath(), 65000,
                new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(callAt)));
        // The helper returns the row id as a long; the cast assumes it fits in an int.
        call.setId((int) CallDatabaseHelper.getInstance(app()).insertCall(call));
        // Robolectric's player only opens sources it has a MediaInfo for: here 65000 ms long, with
        // 0 ms of preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(call.getFilePath()),
                new ShadowMediaPlayer.MediaInfo(65000, 0));
        return call;
    }

    /** Launches MainActivity as the launcher does and waits for the screen in main_layout. */
    public static ActivityController<MainActivity> launch(Class<? extends Fragment> screen) {
        // setup() takes the activity through create, start, resume and visible, so its window has
        // views.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitForScreen(controller.get(), screen);
        return controller;
    }

    public static <T extends Fragment> T waitForScreen(MainActivity activity, Class<T> screen) {
        // The fragment may be committed later, so this polls; idle() then lets its lists load
        // before it is returned.
        waitFor(() -> screen.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.main_layout)));
        idle();
        return screen.cast(activity.getSupportFragmentManager().findFragmentById(R.id.main_layout));
    }

    /** Runs the main looper, letting background loads finish, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // Gives up after 10 s of wall-clock time, failing with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper runs before every check, so pending main-thread work runs even when the
            // condition already holds.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                break;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The short sleep gives background threads time between passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets the list loads that a step started finish. */
    public static void idle() {
        // 20 rounds of 20 ms looper time and 10 ms of real sleep: about 400 ms of posted delays
        // and 200 ms for background threads. A load that takes longer is not waited for.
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

    /** Keeps the background loads started from now on waiting, in order, until the test runs them. */
    public static List<Runnable> holdLoads() {
        List<Runnable> held = new ArrayList<>();
        // AsyncTasks started from now on are queued in held instead of running, in the order they
        // were started.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Runs the held loads here, then lets later loads start as the app starts them. */
    public static void runHeld(List<Runnable> held) {
        // The override is cleared before the held loads run, so any load they start runs normally
        // and is not held.
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable load : held) {
            load.run();
        }
        idle();
    }

    /** Saves what the screen shows as a PNG under target/screenshots. */
    public static void screenshot(MainActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Needs a laid-out window: a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory the tests run in.
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The header texts and the names of the rows a list shows, in order. */
    public static ArrayList<String> texts(Fragment list) {
        idle();
        RecyclerView rv = list.getView().findViewById(R.id.rv_call);
        ArrayList<String> texts = new ArrayList<>();
        // Only the rows the RecyclerView has laid out are counted, not every item of its adapter.
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            // A day header has section_text; any other row is read by its name.
            TextView text = row.findViewById(R.id.section_text);
            if (text == null) {
                text = row.findViewById(R.id.text_people_name);
            }
            assertNotNull(text);
            texts.add(text.getText().toString());
        }
        return texts;
    }

    /** The rows a list of recordings or of contacts shows, by position, without the day headers. */
    public static ArrayList<View> rows(Fragment list) {
        idle();
        RecyclerView rv = list.getView().findViewById(R.id.rv_call);
        // Recording lists use rv_call and the contacts list uses recycler_view.
        if (rv == null) {
            rv = list.getView().findViewById(R.id.recycler_view);
        }
        ArrayList<View> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Headers are recognised by their section_text view, so positions count rows only.
            if (rv.getChildAt(i).findViewById(R.id.section_text) == null) {
                rows.add(rv.getChildAt(i));
            }
        }
        return rows;
    }

    /** The names the rows of a list show, in order. */
    public static List<String> names(Fragment list) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list)) {
            names.add(text(row, R.id.text_people_name));
        }
        return names;
    }

    /** The text of a view's TextView of that id. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps a row of a list of recordings (by position among its rows) and waits for the player. */
    public static PlayRecordFragment play(Fragment list, int row) {
        rows(list).get(row).findViewById(R.id.item_call).performClick();
        return waitForScreen((MainActivity) list.getActivity(), PlayRecordFragment.class);
    }

    /** Taps the more button of a row of a list (by position among its rows); the sheet's dialog. */
    public static Dialog sheet(Fragment list, int row) {
        rows(list).get(row).findViewById(R.id.btn_more).performClick();
        idle();
        // The tap must have shown the sheet; otherwise the tag lookup gives null.
        return ((CallActionSheet) list.getActivity().getSupportFragmentManager()
                .findFragmentByTag(CallActionSheet.TAG)).getDialog();
    }

    /** Taps an action of a row's sheet and returns the dialog it opened, if any. */
    public static Dialog choose(Fragment list, int row, int action) {
        sheet(list, row).findViewById(action).performClick();
        idle();
        // If the action opens no dialog, this is whatever dialog was shown last, which can be the
        // sheet's own.
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a button of the dialog shown last. */
    public static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** Taps a shown menu item (toolbar or action mode) as the user does. */
    public static void click(MainActivity activity, int id) {
        idle();
        // Only items that are shown count, so a hidden item with the same id is never tapped.
        View item = find(activity.getWindow().getDecorView(), v -> v instanceof ActionMenuItemView
                && v.isShown() && ((ActionMenuItemView) v).getItemData().getItemId() == id);
        assertNotNull(item);
        item.performClick();
        idle();
    }

    /** The first view of the tree, depth first, that matches; null if none. */
    public static View find(View view, Predicate<View> match) {
        // The root itself is tested first.
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Walks the MPEG-1 Layer III frames from byte 0 to the end; the frames. */
    public static List<byte[]> mp3Frames(byte[] mp3) {
        // Bitrate indexes 0 to 14; an index of 15, or a rate index of 3, falls outside these
        // arrays and throws.
        int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] rates = {44100, 48000, 32000};
        List<byte[]> frames = new ArrayList<>();
        int at = 0;
        while (at < mp3.length) {
            // Expects 0xFF and then 0xFA or 0xFB: the MPEG-1 Layer III sync, where the low bit is
            // the CRC flag.
            assertTrue("frame sync at " + at, (mp3[at] & 0xFF) == 0xFF && (mp3[at + 1] & 0xFE) == 0xFA);
            int bitrate = kbps[(mp3[at + 2] & 0xF0) >> 4];
            int rate = rates[(mp3[at + 2] & 0x0C) >> 2];
            // Example: 144000 * 128 / 44100 = 417 bytes at 128 kbps and 44100 Hz, or 418 with the
            // padding bit.
            int length = 144000 * bitrate / rate + ((mp3[at + 2] & 0x02) >> 1);
            frames.add(Arrays.copyOfRange(mp3, at, at + length));
            at += length;
        }
        // A trailing partial frame is copied short by copyOfRange, padded with zeros, and pushes
        // at past the end, so it fails here.
        assertEquals("whole frames", mp3.length, at);
        return frames;
    }

    /**
     * Sets a private static by name; renaming the field in the app fails only at run time, with
     * NoSuchFieldException.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
