/*
 * Robolectric tests of the per-row action sheet in the main screen's call lists. Each test seeds
 * calls through TestSupport, launches MainActivity, and opens a row's sheet in one of the tabs. It
 * then presses an action and answers any dialog. Finally it checks the rows shown, the database,
 * the recording file, the preferences or the intent started. Every seeded time is offset from one
 * timestamp, so rows sort the same way in every run.
 */
package com.wellatix.recordcall.pro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.wellatix.recordcall.pro.fragment.CallActionSheet;
import com.wellatix.recordcall.pro.fragment.CallHistoryFragment;
import com.wellatix.recordcall.pro.fragment.CallListFragment;
import com.wellatix.recordcall.pro.fragment.MainFragment;
import com.wellatix.recordcall.pro.model.Call;
import com.wellatix.recordcall.pro.util.AppUtils;
import com.wellatix.recordcall.pro.util.CallDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The action sheet behind a row's more button. */
@RunWith(RobolectricTestRunner.class)
public class CallActionsTest {
    private final long now = System.currentTimeMillis();
    private MainActivity activity;
    private MainFragment main;

    @Before
    public void setUp() throws Exception {
        // Each test starts from a reset state with one contact, so +15550001111 shows as Alice and
        // other numbers show as they are.
        TestSupport.reset();
        TestSupport.addContact("Alice", "+15550001111");
    }

    private void launch() {
        activity = TestSupport.launch(MainFragment.class).get();
        main = TestSupport.waitForScreen(activity, MainFragment.class);
    }

    /**
     * The tests use tab 0 for all calls, tab 3 for favourites, and tab 1 for a list that here
     * holds only the type-1 calls.
     */
    private CallListFragment tab(int position) {
        return main.getListFragment(position);
    }

    /**
     * Returns the next activity the app started, unwrapping a chooser so that the inner share or
     * open intent is checked.
     */
    private Intent started() {
        Intent intent = shadowOf(TestSupport.app()).getNextStartedActivity();
        return Intent.ACTION_CHOOSER.equals(intent.getAction())
                ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    @Test
    public void favouriteOnAndOffAndTheFavouriteTabFollows() throws Exception {
        Call call = TestSupport.seedCall("+15550001111", null, 1, now - 3600000);
        launch();
        Dialog sheet = TestSupport.sheet(tab(0), 0);
        assertEquals("Add to favorites", TestSupport.text(sheet.findViewById(R.id.action_add_to_fav), R.id.text_fav));
        sheet.findViewById(R.id.action_add_to_fav).performClick();
        assertEquals("Add to favorites", ShadowToast.getTextOfLatestToast());
        // Favouriting must reach the favourites tab without a relaunch.
        assertEquals(Collections.singletonList("Alice"), TestSupport.names(tab(3)));

        sheet = TestSupport.sheet(tab(3), 0);
        // Now that the row is a favourite, the same action reads as remove.
        assertEquals("Remove from favorites", TestSupport.text(sheet.findViewById(R.id.action_add_to_fav), R.id.text_fav));
        sheet.findViewById(R.id.action_add_to_fav).performClick();
        // Pending work runs first, so the emptied favourites list shows its message when checked.
        TestSupport.idle();
        TextView empty = tab(3).getView().findViewById(R.id.text_no_record);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(activity.getString(R.string.msg_no_fav_call_record), empty.getText().toString());
        assertFalse(CallDatabaseHelper.getInstance(activity).getCall(call.getId()).isFavorite());
    }

    @Test
    public void aSheetTheSystemRecreatesClosesAsItsListIsGone() throws Exception {
        TestSupport.seedCall("+15550001111", null, 1, now - 3600000);
        // The sheet is opened and the activity recreated; the restored activity must not bring the
        // sheet back.
        ActivityController<MainActivity> controller = TestSupport.launch(MainFragment.class);
        TestSupport.sheet(TestSupport.waitForScreen(controller.get(), MainFragment.class).getListFragment(0), 0);
        activity = controller.recreate().get();
        TestSupport.waitForScreen(activity, MainFragment.class);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(CallActionSheet.TAG));
    }

    @Test
    public void noteAndRenameShowInEveryTab() throws Exception {
        TestSupport.seedCall("+15550001111", null, 1, now - 3600000);
        // A hidden number is seeded as the text Incoming, an hour older than Alice's call, so it
        // is row 1.
        Call hidden = TestSupport.seedCall("Incoming", null, 1, now - 7200000);
        launch();
        ((EditText) TestSupport.choose(tab(0), 0, R.id.action_edit).findViewById(R.id.edit_text)).setText("call back");
        TestSupport.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("call back", TestSupport.text(TestSupport.rows(tab(0)).get(0), R.id.text_note));
        assertEquals("call back", TestSupport.text(TestSupport.rows(tab(1)).get(0), R.id.text_note));

        // A hidden number offers rename in place of the actions that need a number.
        Dialog sheet = TestSupport.sheet(tab(1), 1);
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.action_rename).getVisibility());
        // Call, history and add-to-contact all need a real number.
        for (int id : new int[]{R.id.action_call, R.id.action_history, R.id.action_add_to_contact}) {
            assertEquals(View.GONE, sheet.findViewById(id).getVisibility());
        }
        sheet.findViewById(R.id.action_rename).performClick();
        TestSupport.idle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).setText("Bob");
        TestSupport.answer(DialogInterface.BUTTON_POSITIVE);
        // The rename shows in both tabs and is stored on that call.
        assertEquals(Arrays.asList("Alice", "Bob"), TestSupport.names(tab(1)));
        assertEquals(Arrays.asList("Alice", "Bob"), TestSupport.names(tab(0)));
        assertEquals("Bob", CallDatabaseHelper.getInstance(activity).getCall(hidden.getId()).getPeopleName());
    }

    @Test
    public void deleteAfterConfirmationTakesRowFileAndPlayedId() throws Exception {
        Call call = TestSupport.seedCall("+15550001111", null, 1, now - 60000);
        TestSupport.seedCall("+15550002222", null, 2, now - 3600000);
        // Played ids are stored with ; around each id. Marking this call as played checks that
        // deleting it clears the mark.
        AppUtils.getPreferences(TestSupport.app()).edit()
                .putString("played_record_ids", ";" + call.getId() + ";").commit();
        launch();
        TestSupport.choose(tab(1), 0, R.id.action_delete);
        // Cancelling the confirmation leaves the row in place.
        TestSupport.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Collections.singletonList("Alice"), TestSupport.names(tab(1)));

        Dialog confirm = TestSupport.choose(tab(1), 0, R.id.action_delete);
        assertEquals(activity.getString(R.string.confirm_delete_record),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        TestSupport.answer(DialogInterface.BUTTON_POSITIVE);
        // After confirming: the tab is empty, the other call remains in tab 0, the file is gone,
        // only the separator of the played ids is left, and one call remains.
        assertEquals(View.VISIBLE, tab(1).getView().findViewById(R.id.text_no_record).getVisibility());
        assertEquals(Collections.singletonList("+15550002222"), TestSupport.names(tab(0)));
        assertFalse(new File(call.getFilePath()).exists());
        assertEquals(";", AppUtils.getPreferences(activity).getString("played_record_ids", null));
        assertEquals(1, CallDatabaseHelper.getInstance(activity).getAllCalls().size());
    }

    @Test
    public void detailsShareOpenCallContactAndHistory() throws Exception {
        Call call = TestSupport.seedCall("+15550001111", null, 1, now - 3600000);
        // Seeded newest first: Alice an hour ago, an unknown number at 1.5 hours, and Alice again
        // at two hours, so rows 0 to 2 follow that order.
        TestSupport.seedCall("+15550003333", null, 2, now - 5400000);
        TestSupport.seedCall("+15550001111", null, 2, now - 7200000);
        launch();
        String details = ((TextView) TestSupport.choose(tab(0), 0, R.id.action_detail)
                .findViewById(android.R.id.message)).getText().toString();
        assertTrue(details, details.startsWith("Phone number: +15550001111\nName: Alice\n"));
        assertTrue(details, details.endsWith("Duration: 01:05\nFile: " + call.getFilePath()));

        TestSupport.choose(tab(0), 0, R.id.action_share);
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.wellatix.recordcall.pro.provider", uri.getAuthority());
        // The provider serves that recording: its name and size.
        try (Cursor file = activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals(new File(call.getFilePath()).getName(), file.getString(0));
            assertEquals(new File(call.getFilePath()).length(), file.getLong(1));
        }
        TestSupport.choose(tab(0), 0, R.id.action_open_with);
        Intent open = started();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(uri, open.getData());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        TestSupport.choose(tab(0), 0, R.id.action_call);
        assertEquals(Uri.parse("tel:+15550001111"), started().getData());
        // Add-to-contact is hidden for a number already in contacts. For the unknown number in row
        // 1 it starts an insert intent carrying the number in the phone extra.
        assertEquals(View.GONE, TestSupport.sheet(tab(0), 0).findViewById(R.id.action_add_to_contact).getVisibility());
        TestSupport.sheet(tab(0), 1).findViewById(R.id.action_add_to_contact).performClick();
        Intent contact = started();
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        assertEquals("+15550003333", contact.getStringExtra("phone"));

        TestSupport.choose(tab(0), 0, R.id.action_history);
        CallHistoryFragment history = TestSupport.waitForScreen(activity, CallHistoryFragment.class);
        // History shows that contact's two calls under the name; within it the history action is
        // hidden.
        assertEquals("Alice", ((Toolbar) history.getView().findViewById(R.id.toolbar)).getTitle());
        CallListFragment list = (CallListFragment) history.getChildFragmentManager().findFragmentById(R.id.content_layout);
        assertEquals(Arrays.asList("Alice", "Alice"), TestSupport.names(list));
        assertEquals(View.GONE, TestSupport.sheet(list, 1).findViewById(R.id.action_history).getVisibility());
    }
}
