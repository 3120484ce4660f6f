/*
 * Drives the main activity through refused permissions, the app lock and the rows of the settings
 * screen, and checks what each choice saves and how it changes recording or the next start. The
 * helpers at the end tap views, toolbar items and dialog rows, then idle the main looper so that
 * the next assertion sees the settled screen. Tree stands in for the external-storage documents
 * provider, so a picked folder tree maps onto a real directory. record drives CallRecorderService
 * through a start intent and a stop intent and returns the saved row.
 */
package com.wellatix.recordcall.pro;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.karumi.dexter.DexterActivity;
import com.wellatix.recordcall.pro.fragment.ContactSelectFragment;
import com.wellatix.recordcall.pro.fragment.ExcludedNumbersFragment;
import com.wellatix.recordcall.pro.fragment.MainFragment;
import com.wellatix.recordcall.pro.fragment.PasswordFragment;
import com.wellatix.recordcall.pro.fragment.SettingFragment;
import com.wellatix.recordcall.pro.model.Call;
import com.wellatix.recordcall.pro.service.CallRecorderService;
import com.wellatix.recordcall.pro.util.AppUtils;
import com.wellatix.recordcall.pro.util.CallDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Refused permissions, the app lock and the settings screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void refusedPermissionsCloseTheAppOrAreAskedAgainAfterTheAppSettings() {
        // With permissions refused, each launch starts Dexter's activity. Once denyInDexter has
        // refused there, the app shows a dialog, and its negative button closes the activity.
        TestSupport.denyPermissions();
        MainActivity closed = Robolectric.buildActivity(MainActivity.class).setup().get();
        denyInDexter();
        TestSupport.answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(closed.isFinishing());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        denyInDexter();
        // The positive button opens the system's details page for this app and waits for a result.
        // The permissions are granted there before the result comes back.
        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        TestSupport.grantPermissions();
        // The details page hands back RESULT_CANCELED; the main screen that appears next depends
        // on the grant made just before.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        TestSupport.waitForScreen(activity, MainFragment.class);
    }

    @Test
    public void appLockAsksAtStartAndOnReturnUntilDisabled() {
        ActivityController<MainActivity> controller = TestSupport.launch(MainFragment.class);
        MainActivity activity = controller.get();
        SettingFragment settings = openSettings(activity);
        click(settings, R.id.app_lock);
        PasswordFragment password = TestSupport.waitForScreen(activity, PasswordFragment.class);
        // A new password takes two entries, and the first one moves the title to the confirm
        // prompt. A confirmation that does not match sends the title back to enter-new and shows a
        // toast.
        enter(password, "1234", R.string.password_confirm_new);
        enter(password, "9999", R.string.password_enter_new);
        assertEquals(activity.getString(R.string.msg_password_not_match), ShadowToast.getTextOfLatestToast());
        enter(password, "1234", R.string.password_confirm_new);
        // A matching confirmation (0, so no title is checked) saves the password and returns to
        // settings with the lock switch on.
        enter(password, "1234", 0);
        TestSupport.waitForScreen(activity, SettingFragment.class);
        assertTrue(((SwitchCompat) settings.getView().findViewById(R.id.switch_app_lock)).isChecked());

        // Coming back from the background with the lock on shows the password screen again before
        // settings.
        controller.pause().stop().restart().resume();
        enter(TestSupport.waitForScreen(activity, PasswordFragment.class), "1234", 0);
        TestSupport.waitForScreen(activity, SettingFragment.class);

        // After the activity is destroyed, a fresh start also opens on the password screen.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        password = TestSupport.waitForScreen(activity, PasswordFragment.class);
        enter(password, "1111", R.string.password_enter);
        assertEquals(activity.getString(R.string.msg_wrong_password), ShadowToast.getTextOfLatestToast());
        // A wrong password keeps the same PasswordFragment in the main container.
        assertSame(password, activity.getSupportFragmentManager().findFragmentById(R.id.main_layout));
        enter(password, "1234", 0);

        settings = openSettings(activity);
        // Changing the password asks first for the current one and then for the new one twice.
        click(settings, R.id.change_password);
        password = TestSupport.waitForScreen(activity, PasswordFragment.class);
        enter(password, "1234", R.string.password_enter_new);
        enter(password, "5678", R.string.password_confirm_new);
        enter(password, "5678", 0);
        click(TestSupport.waitForScreen(activity, SettingFragment.class), R.id.app_lock);
        password = TestSupport.waitForScreen(activity, PasswordFragment.class);
        // With the lock on, tapping its row asks for the current password. The old one is refused
        // and the title stays on enter-current; the new one turns the lock off.
        enter(password, "1234", R.string.password_enter_current);
        enter(password, "5678", 0);
        TestSupport.waitForScreen(activity, SettingFragment.class);
        assertFalse(((SwitchCompat) settings.getView().findViewById(R.id.switch_app_lock)).isChecked());
        // With the lock off, returning from the background leaves the same settings fragment in
        // place and shows no prompt.
        controller.pause().stop().restart().resume();
        TestSupport.idle();
        assertSame(settings, activity.getSupportFragmentManager().findFragmentById(R.id.main_layout));
    }

    @Test
    public void excludedNumbersPickedFromContactsAreNotRecorded() {
        TestSupport.addContact("Alice", "+16502530001");
        TestSupport.addContact("Bob", "+16502530002");
        TestSupport.addContact("Carol", "+16502530003");
        MainActivity activity = TestSupport.launch(MainFragment.class).get();
        // The row shows up to API 27 (the host is 35), so it is clicked while hidden.
        click(openSettings(activity), R.id.excluded_numbers);
        // btn_action opens the contact picker, which adds the chosen contacts to the excluded
        // list.
        click(TestSupport.waitForScreen(activity, ExcludedNumbersFragment.class), R.id.btn_action);
        ContactSelectFragment picker = TestSupport.waitForScreen(activity, ContactSelectFragment.class);
        // Contacts load in the background, so the test waits until all three are listed.
        TestSupport.waitFor(() -> TestSupport.names(picker).size() == 3);
        ((EditText) picker.getView().findViewById(R.id.edit_search)).setText("o");
        // The filter "o" keeps Bob and Carol and drops Alice.
        assertEquals(Arrays.asList("Bob", "Carol"), TestSupport.names(picker));
        // Rows 0 and 1 of the filtered list, Bob and Carol, are marked, and the select item then
        // returns them to the excluded list.
        tapRow(picker, 0);
        tapRow(picker, 1);
        menu(picker, R.id.action_select);
        ExcludedNumbersFragment excluded = TestSupport.waitForScreen(activity, ExcludedNumbersFragment.class);
        assertEquals(Arrays.asList("Bob", "Carol"), TestSupport.names(excluded));
        // Row 1 is Carol; marking her and deleting leaves only Bob.
        tapRow(excluded, 1);
        menu(excluded, R.id.action_delete);
        assertEquals(Arrays.asList("Bob"), TestSupport.names(excluded));

        CallRecorderService service = Robolectric.buildService(CallRecorderService.class).create().get();
        // The number is written with dashes, unlike the stored contact, yet it still counts as
        // Bob's excluded number, so no recording starts. Carol's number, no longer excluded, then
        // records.
        service.onStartCommand(new Intent("action_start_record").putExtra("extra_phone_number", "650-253-0002"), 0, 1);
        assertFalse(CallRecorderService.isRecording);
        record(service, "650-253-0003");
    }

    @Test
    public void aSearchTypedWhileContactsLoadFiltersThem() {
        TestSupport.addContact("Alice", "+16502530001");
        TestSupport.addContact("Bob", "+16502530002");
        MainActivity activity = TestSupport.launch(MainFragment.class).get();
        click(openSettings(activity), R.id.excluded_numbers);
        // While loads are held, the search text is set before any contacts arrive. Once the loads
        // run, the filter must still apply to the contacts they bring.
        List<Runnable> held = TestSupport.holdLoads();
        click(TestSupport.waitForScreen(activity, ExcludedNumbersFragment.class), R.id.btn_action);
        ContactSelectFragment picker = TestSupport.waitForScreen(activity, ContactSelectFragment.class);
        ((EditText) picker.getView().findViewById(R.id.edit_search)).setText("o");
        TestSupport.runHeld(held);
        assertEquals(Arrays.asList("Bob"), TestSupport.names(picker));
    }

    @Test
    public void settingRowsSaveTheirChoice() throws Exception {
        MainActivity activity = TestSupport.launch(MainFragment.class).get();
        SettingFragment settings = openSettings(activity);
        TestSupport.screenshot(activity, "settings");
        click(settings, R.id.record_from);
        pick(1);
        // The default of 0 means a 1 can only come from the saved choice, item 1, shown as
        // "Contacts only".
        assertEquals(1, AppUtils.getPreferences(activity).getInt("record_from", 0));
        assertEquals("Record calls from: Contacts only", TestSupport.text(settings.getView(), R.id.record_from_summary));

        click(settings, R.id.show_notification);
        // The default of true means a false here can only come from the tap, which also turns the
        // switch off.
        assertFalse(AppUtils.getPreferences(activity).getBoolean("show_notification", true));
        assertFalse(((SwitchCompat) settings.getView().findViewById(R.id.switch_show_notification)).isChecked());

        click(settings, R.id.about);
        // The about row opens a dialog whose message carries the version string.
        assertEquals("Call Recorder version: 2.6.10",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        click(settings, R.id.no_ads);
        // Each of these two rows starts an activity with a store details URI and no in-app screen.
        assertEquals("market://details?id=com.lockscreen.recorder.callrecorder.pro",
                shadowOf(activity).getNextStartedActivity().getDataString());
        click(settings, R.id.video_recorder);
        assertEquals("market://details?id=com.camera.recorder.hdvideorecord",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void autoDeleteAndLanguageApplyAtTheNextStart() throws Exception {
        // Both calls are three days old (3 × 86400000 ms), older than the two-day limit picked
        // below. Only the favourite flag, saved through updateCall, tells them apart for deletion.
        long old = System.currentTimeMillis() - 3 * 86400000L;
        Call plain = TestSupport.seedCall("+16502530001", null, 1, old);
        Call favourite = TestSupport.seedCall("+16502530002", null, 2, old + 1000);
        favourite.setFavorite(true);
        CallDatabaseHelper.getInstance(TestSupport.app()).updateCall(favourite);
        ActivityController<MainActivity> controller = TestSupport.launch(MainFragment.class);
        SettingFragment settings = openSettings(controller.get());
        click(settings, R.id.auto_delete_record);
        pick(2);
        // Item 2 of the auto-delete dialog is shown as "2 days".
        assertEquals("2 days", TestSupport.text(settings.getView(), R.id.summary_auto_delete));
        click(settings, R.id.language);
        // Item 1 of the language dialog is the language the next start applies, checked below as
        // "vi".
        pick(1);
        assertEquals(controller.get().getString(R.string.restart_to_apply_change), ShadowToast.getTextOfLatestToast());
        // Nothing is deleted and no locale is changed while the app runs; a toast only says that a
        // restart applies the change.
        assertEquals(2, CallDatabaseHelper.getInstance(TestSupport.app()).getAllCalls().size());
        controller.pause().stop().destroy();

        MainActivity activity = TestSupport.launch(MainFragment.class).get();
        List<Call> calls = CallDatabaseHelper.getInstance(activity).getAllCalls();
        // On the next start the old call is removed and its file is deleted, while the favourite
        // survives. Both the activity's configuration and the JVM default locale now use "vi".
        assertEquals(1, calls.size());
        assertEquals(favourite.getId(), calls.get(0).getId());
        assertFalse(new File(plain.getFilePath()).exists());
        assertEquals("vi", activity.getResources().getConfiguration().locale.getLanguage());
        assertEquals("vi", Locale.getDefault().getLanguage());
    }

    @Test
    public void pickedFolderTreeReceivesNewRecordings() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.externalstorage.documents";
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        // Registers Tree under the external-storage authority, guarded by MANAGE_DOCUMENTS, so
        // tree URIs with that authority resolve through it.
        Robolectric.buildContentProvider(Tree.class).create(info);
        MainActivity activity = TestSupport.launch(MainFragment.class).get();
        SettingFragment settings = openSettings(activity);
        File storage = Environment.getExternalStorageDirectory();
        // A tree from the downloads provider is shown as the Download folder under external
        // storage.
        pickTree(settings, "content://com.android.providers.downloads.documents/tree/downloads");
        assertEquals(new File(storage, "Download").getPath(), TestSupport.text(settings.getView(), R.id.summary_path_store));

        File folder = new File(storage, "Recs");
        folder.mkdirs();
        // The encoded id "primary:Recs" maps through Tree.file to storage/Recs, and picking it
        // also creates a .nomedia file there.
        pickTree(settings, "content://com.android.externalstorage.documents/tree/primary%3ARecs");
        assertEquals(folder.getPath(), TestSupport.text(settings.getView(), R.id.summary_path_store));
        assertTrue(new File(folder, ".nomedia").exists());

        CallRecorderService service = Robolectric.buildService(CallRecorderService.class).create().get();
        // The recording lands in the picked folder and has a non-empty file.
        Call call = record(service, "650-253-0003");
        assertEquals(folder, new File(call.getFilePath()).getParentFile());
        assertTrue(new File(call.getFilePath()).length() > 0);
    }

    /** The folder tree of external storage, served as the system's documents provider does. */
    public static class Tree extends DocumentsProvider {
        /**
         * Keeps the text after the first colon as a path under external storage, so "primary:Recs"
         * gives storage/Recs. With no colon, indexOf gives -1 and the whole id is used.
         */
        private static File file(String id) {
            return new File(Environment.getExternalStorageDirectory(), id.substring(id.indexOf(':') + 1));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            // A cursor with no columns and no rows, so no roots are offered.
            return new MatrixCursor(new String[0]);
        }

        @Override
        public Cursor queryDocument(String id, String[] projection) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE});
            // A directory reports the directory MIME type and anything else reports audio/mpeg,
            // which is enough to tell the folder from a recording.
            cursor.addRow(new Object[]{id, file(id).isDirectory() ? Document.MIME_TYPE_DIR : "audio/mpeg"});
            return cursor;
        }

        @Override
        public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
            // Always lists no children, even after files have been created.
            return new MatrixCursor(new String[]{Document.COLUMN_DOCUMENT_ID});
        }

        @Override
        public String createDocument(String parentId, String mimeType, String name) throws java.io.FileNotFoundException {
            try {
                // Creates an empty file with exactly the name asked for, with no renaming on a
                // clash. createNewFile just returns false if the file already exists. The returned
                // id is the parent's id plus "/name", the form isChildDocument checks.
                new File(file(parentId), name).createNewFile();
            } catch (IOException e) {
                // createDocument may only throw FileNotFoundException, so an IOException is
                // rethrown as one.
                throw new java.io.FileNotFoundException(e.toString());
            }
            return parentId + "/" + name;
        }

        @Override
        public boolean isChildDocument(String parentId, String id) {
            // "primary:Recs/a" counts as a child of "primary:Recs", but "primary:Recs2" does not,
            // because of the slash.
            return id.startsWith(parentId + "/");
        }

        @Override
        public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws java.io.FileNotFoundException {
            // parseMode turns a mode such as "w" or "rw" into open flags, and the file is opened
            // directly.
            return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /** Answers the system prompt that Dexter's activity raises with every permission refused. */
    private static void denyInDexter() {
        // The permission request appears as the application's next started activity, which is then
        // built as a DexterActivity so it can be answered.
        Intent intent = shadowOf(TestSupport.app()).getNextStartedActivity();
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        // Every requested permission gets PERMISSION_DENIED, however many were asked for.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        TestSupport.idle();
        // Clears the remaining started activities so that a later getNextStartedActivity call does
        // not return this request.
        shadowOf(TestSupport.app()).clearNextStartedActivities();
    }

    /** Starts and stops a call's recording and returns its row. */
    private static Call record(CallRecorderService service, String number) {
        service.onStartCommand(new Intent("action_start_record").putExtra("extra_phone_number", number), 0, 1);
        // isRecording is static and checked right away, so the start command must set it before
        // returning.
        assertTrue(CallRecorderService.isRecording);
        service.onStartCommand(new Intent("action_stop_record"), 0, 2);
        // The row may be saved after the stop command returns, so the test polls until one exists.
        TestSupport.waitFor(() -> !CallDatabaseHelper.getInstance(TestSupport.app()).getAllCalls().isEmpty());
        // In these tests this recording is the only row, so the first row is the one just made.
        return CallDatabaseHelper.getInstance(TestSupport.app()).getAllCalls().get(0);
    }

    private static void pickTree(SettingFragment settings, String tree) {
        click(settings, R.id.store_location);
        ShadowActivity shadow = shadowOf(settings.getActivity());
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // The result carries the tree URI as data, and it must be stored exactly as given under
        // uri_tree.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(tree)));
        TestSupport.idle();
        assertEquals(tree, AppUtils.getPreferences(settings.getActivity()).getString("uri_tree", null));
    }

    private static SettingFragment openSettings(MainActivity activity) {
        menu(TestSupport.waitForScreen(activity, MainFragment.class), R.id.action_settings);
        return TestSupport.waitForScreen(activity, SettingFragment.class);
    }

    private static void menu(Fragment screen, int item) {
        Toolbar toolbar = screen.getView().findViewById(R.id.toolbar);
        // A hidden item fails here instead of being run.
        assertTrue(toolbar.getMenu().findItem(item).isVisible());
        // Runs the item's handler as a tap would; flag 0 asks for no extra behaviour.
        toolbar.getMenu().performIdentifierAction(item, 0);
        TestSupport.idle();
    }

    private static void click(Fragment screen, int id) {
        // performClick runs the listener without checking visibility, and idling lets posted
        // fragment changes and dialogs settle.
        screen.getView().findViewById(id).performClick();
        TestSupport.idle();
    }

    private static void pick(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        TestSupport.idle();
    }

    /** Types a password and taps OK; then, unless 0, the screen asks with the title given. */
    private static void enter(PasswordFragment password, String text, int next) {
        ((EditText) password.getView().findViewById(R.id.edit_password)).setText(text);
        click(password, R.id.btn_ok);
        // A 0 skips the check for cases where the entry closes the password screen.
        if (next != 0) {
            assertEquals(password.getString(next), TestSupport.text(password.getView(), R.id.text_password_title));
        }
    }

    private static void tapRow(Fragment list, int row) {
        // The click goes to the item_contact view inside the row, not to the row itself.
        TestSupport.rows(list).get(row).findViewById(R.id.item_contact).performClick();
        TestSupport.idle();
    }
}
