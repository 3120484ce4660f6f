/*
 * Drives the call list's selection mode through real view clicks and checks the action mode title,
 * the rows left, the calls' database and the recording files. Each test seeds contacts and calls
 * through TestSupport, launches MainActivity on MainFragment, and enters the mode by a long press
 * or an icon tap. It then uses the action bar's delete, select-all or close button and answers the
 * confirmation dialog. row finds a row by the name it shows, and modeTitle reads the visible
 * context bar's title, which is the selection count, or null once the mode has ended.
 */
package com.wellatix.recordcall.pro;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.SearchView;

import com.google.android.material.tabs.TabLayout;
import com.wellatix.recordcall.pro.fragment.CallHistoryFragment;
import com.wellatix.recordcall.pro.fragment.CallListFragment;
import com.wellatix.recordcall.pro.fragment.MainFragment;
import com.wellatix.recordcall.pro.fragment.SearchFragment;
import com.wellatix.recordcall.pro.model.Call;
import com.wellatix.recordcall.pro.util.CallDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Long press selects, the action bar counts and deletes after confirmation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiSelectTest {

    @Before
    public void setUp() throws Exception {
        // Each test seeds only its own contacts and calls, so counts such as 3 - tab below assume
        // reset leaves none from an earlier test.
        TestSupport.reset();
    }

    @Test
    public void longPressCountsAndDeletesAfterConfirmation() throws Exception {
        // Offsets are relative to now: Bob is two hours and Alice one hour back, and after the
        // delete the list is expected to read "[Today, Alice]".
        long now = System.currentTimeMillis();
        TestSupport.addContact("Bob", "+15550002222");
        TestSupport.addContact("Alice", "+15550001111");
        // Only Bob's Call is kept, so its recording file can be checked as gone after the delete.
        Call bob = TestSupport.seedCall("+15550002222", "Bob", 1, now - 7200000);
        TestSupport.seedCall("+15550001111", "Alice", 2, now - 3600000);
        MainActivity activity = TestSupport.launch(MainFragment.class).get();
        MainFragment main = TestSupport.waitForScreen(activity, MainFragment.class);
        // List fragments are indexed like the tabs: 0 all, 1 incoming, 2 outgoing, 3 favorites,
        // which matches the order of the expected counts in the next test.
        CallListFragment all = main.getListFragment(0);

        // performLongClick returns true only when a listener consumed the press, so this also
        // checks that the row handles it.
        assertTrue(row(all, "Bob").findViewById(R.id.item_call).performLongClick());
        TestSupport.idle();
        assertEquals("1", modeTitle(activity));
        TestSupport.screenshot(activity, "action_mode");

        // Delete only asks first; the positive answer on the next line is what removes the
        // selection.
        TestSupport.click(activity, R.id.action_delete);
        TestSupport.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(null, modeTitle(activity));
        assertEquals("[Today, Alice]", TestSupport.texts(all).toString());
        // The row and also the recording on disk must be removed.
        assertFalse(new File(bob.getFilePath()).exists());
    }

    @Test
    public void everyTabThatCanShowADeletedCallFollowsIt() throws Exception {
        // Type 1 + i % 2 gives incoming, outgoing, incoming, outgoing for i = 0..3, each a minute
        // further back, so the tabs start at 4, 2, 2 and 4 calls.
        long now = System.currentTimeMillis();
        CallDatabaseHelper db = CallDatabaseHelper.getInstance(TestSupport.app());
        for (int i = 0; i < 4; i++) {
            Call call = TestSupport.seedCall("+1555000000" + i, null, 1 + i % 2, now - 60000 * (i + 1));
            call.setFavorite(true);
            // Stored back so every call is also a favorite and can be deleted from the favorites
            // tab as well.
            db.updateCall(call);
        }
        MainActivity activity = TestSupport.launch(MainFragment.class).get();
        MainFragment main = TestSupport.waitForScreen(activity, MainFragment.class);
        TabLayout tabs = main.getView().findViewById(R.id.tab_layout);
        for (int tab = 0; tab < 4; tab++) {
            // The tab is selected first so its list is the one on screen when its first row is
            // long-pressed.
            tabs.getTabAt(tab).view.performClick();
            TestSupport.rows(main.getListFragment(tab)).get(0).findViewById(R.id.item_call).performLongClick();
            TestSupport.click(activity, R.id.action_delete);
            TestSupport.answer(DialogInterface.BUTTON_POSITIVE);
            // Counts are read from the database after each delete, and every tab's shown rows must
            // match them, not only the tab acted on.
            int[] expected = {db.getAllCalls().size(), db.getIncomingCalls().size(),
                    db.getOutgoingCalls().size(), db.getFavoriteCalls().size()};
            // One call goes per pass, so the all-calls count falls 3, 2, 1, 0.
            assertEquals(3 - tab, expected[0]);
            for (int other = 0; other < 4; other++) {
                // none while the list's empty message shows
                CallListFragment list = main.getListFragment(other);
                int rows = list.getView().findViewById(R.id.rv_call).isShown() ? TestSupport.rows(list).size() : 0;
                assertEquals("tab " + other, expected[other], rows);
            }
        }
    }

    @Test
    public void selectAllTogglesAndEndingTheModeDeletesNothing() throws Exception {
        long now = System.currentTimeMillis();
        TestSupport.addContact("Bob", "+15550002222");
        TestSupport.addContact("Carol", "+15550003333");
        TestSupport.seedCall("+15550002222", "Bob", 1, now - 7200000);
        TestSupport.seedCall("+15550003333", "Carol", 1, now - 3600000);
        MainActivity activity = TestSupport.launch(MainFragment.class).get();
        MainFragment main = TestSupport.waitForScreen(activity, MainFragment.class);
        ((TabLayout) main.getView().findViewById(R.id.tab_layout)).getTabAt(1).view.performClick();
        TestSupport.idle();
        CallListFragment incoming = main.getListFragment(1);
        // Pull-to-refresh must be off while the mode lasts and back on once it ends.
        View refresh = incoming.getView().findViewById(R.id.refresh_layout);

        // Tapping the icon area enters the mode without a long press.
        row(incoming, "Bob").findViewById(R.id.icon_container).performClick();
        TestSupport.idle();
        assertEquals("1", modeTitle(activity));
        assertFalse(refresh.isEnabled());
        // In the mode a plain tap toggles a row, so Carol's row goes 1 to 2 and back to 1.
        row(incoming, "Carol").findViewById(R.id.item_call).performClick();
        assertEquals("2", modeTitle(activity));
        row(incoming, "Carol").findViewById(R.id.item_call).performClick();
        assertEquals("1", modeTitle(activity));
        // With one row selected, select all picks both; pressed again with all selected, it clears
        // them and ends the mode.
        TestSupport.click(activity, R.id.action_select_all);
        assertEquals("2", modeTitle(activity));
        TestSupport.click(activity, R.id.action_select_all);
        assertEquals(null, modeTitle(activity));
        assertTrue(refresh.isEnabled());

        row(incoming, "Bob").findViewById(R.id.item_call).performLongClick();
        TestSupport.click(activity, R.id.action_delete);
        // The negative answer keeps the mode open, and the close button then ends it without
        // deleting.
        TestSupport.answer(DialogInterface.BUTTON_NEGATIVE);
        activity.findViewById(R.id.action_mode_close_button).performClick();
        TestSupport.idle();
        assertEquals(null, modeTitle(activity));
        assertEquals(2, CallDatabaseHelper.getInstance(activity).getAllCalls().size());
        // The row's more button shows again once the mode has ended.
        assertEquals(View.VISIBLE, row(incoming, "Bob").findViewById(R.id.btn_more).getVisibility());
    }

    @Test
    public void historyAndSearchResultsDeleteTheSelected() throws Exception {
        long now = System.currentTimeMillis();
        TestSupport.addContact("Bob", "+15550002222");
        TestSupport.seedCall("+15550002222", "Bob", 1, now - 7200000);
        TestSupport.seedCall("+15550002222", "Bob", 2, now - 3600000);
        TestSupport.seedCall("+15550001111", null, 2, now - 1800000);
        MainActivity activity = TestSupport.launch(MainFragment.class).get();
        MainFragment main = TestSupport.waitForScreen(activity, MainFragment.class);

        // Opens the history of the row at index 1; the history list then holds Bob's two calls, as
        // select all counting 2 shows.
        TestSupport.choose(main.getListFragment(0), 1, R.id.action_history);
        CallHistoryFragment history = TestSupport.waitForScreen(activity, CallHistoryFragment.class);
        CallListFragment list = (CallListFragment) history.getChildFragmentManager().findFragmentById(R.id.content_layout);
        row(list, "Bob").findViewById(R.id.item_call).performLongClick();
        // Closing the mode here must delete nothing, so all 3 calls stay.
        activity.findViewById(R.id.action_mode_close_button).performClick();
        assertEquals(null, modeTitle(activity));
        assertEquals(3, CallDatabaseHelper.getInstance(activity).getAllCalls().size());
        row(list, "Bob").findViewById(R.id.item_call).performLongClick();
        TestSupport.click(activity, R.id.action_select_all);
        assertEquals("2", modeTitle(activity));
        TestSupport.screenshot(activity, "history_action_mode");
        TestSupport.click(activity, R.id.action_delete);
        TestSupport.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(null, modeTitle(activity));
        TextView empty = list.getView().findViewById(R.id.text_no_record);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // Only the unknown number's call is left in the database.
        assertEquals(1, CallDatabaseHelper.getInstance(activity).getAllCalls().size());

        activity.onBackPressed();
        main = TestSupport.waitForScreen(activity, MainFragment.class);
        TestSupport.click(activity, R.id.action_search);
        SearchFragment search = TestSupport.waitForScreen(activity, SearchFragment.class);
        ((SearchView) search.getView().findViewById(R.id.search)).setQuery("1111", false);
        list = (CallListFragment) search.getChildFragmentManager().findFragmentById(R.id.content_layout);
        row(list, "+15550001111").findViewById(R.id.item_call).performLongClick();
        assertEquals("1", modeTitle(activity));
        TestSupport.click(activity, R.id.action_delete);
        TestSupport.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, list.getView().findViewById(R.id.text_no_record).getVisibility());
        assertTrue(CallDatabaseHelper.getInstance(activity).getAllCalls().isEmpty());
    }

    /** The row of a list that shows that name. */
    private static View row(CallListFragment list, String name) {
        // The first row whose name text matches is returned; none matching fails the test with the
        // missing name.
        for (View row : TestSupport.rows(list)) {
            if (TestSupport.text(row, R.id.text_people_name).equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The title of the action bar of the action mode, or null while none shows. */
    private static String modeTitle(MainActivity activity) {
        // Idling first applies pending UI work, so the title read reflects the last click.
        TestSupport.idle();
        // Only a shown context bar counts, so a bar that is still in the hierarchy but hidden
        // reads as no mode.
        View bar = TestSupport.find(activity.getWindow().getDecorView(), v -> v instanceof ActionBarContextView && v.isShown());
        return bar == null ? null : ((ActionBarContextView) bar).getTitle().toString();
    }
}
