/*
 * Checks the search screen: each query set on the SearchView replaces the rows of the
 * CallListFragment nested inside SearchFragment, matching on a contact name, on plain letters for
 * accented ones, or on digits of the number. setUp seeds three calls (one stored without a name,
 * one with a name, one from a number no contact holds) and opens search from the main screen's
 * toolbar.
 */
package com.wellatix.recordcall.pro;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.wellatix.recordcall.pro.fragment.CallListFragment;
import com.wellatix.recordcall.pro.fragment.MainFragment;
import com.wellatix.recordcall.pro.fragment.SearchFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

/** Typing a name or a number lists the matching recordings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {
    private MainActivity activity;
    private SearchFragment search;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        long now = System.currentTimeMillis();
        TestSupport.addContact("Alice", "+15550001111");
        TestSupport.addContact("José", "+15550002222");
        // No name is stored with this call, yet the tests expect it listed as Alice, the contact
        // who holds its number.
        TestSupport.seedCall("+15550001111", null, 1, now - 7200000);
        TestSupport.seedCall("+15550002222", "José", 2, now - 3600000);
        // No contact holds this number, so its row shows the number itself.
        TestSupport.seedCall("+15550003333", null, 2, now - 1800000);
        activity = TestSupport.launch(MainFragment.class).get();
        TestSupport.click(activity, R.id.action_search);
        search = TestSupport.waitForScreen(activity, SearchFragment.class);
    }

    @Test
    public void typingANameListsItsRecordings() throws Exception {
        assertEquals("[Today, Alice]", type("ali"));
        TestSupport.screenshot(activity, "search");
    }

    @Test
    public void numbersAndPlainLettersFindAndNoMatchSaysSo() throws Exception {
        // typed on before the load of the text so far has ended
        ((SearchView) search.getView().findViewById(R.id.search)).setQuery("55", false);
        // The earlier query "55" is replaced while it may still be loading, and the list must end
        // up showing the last query's result: all three numbers, newest first (30 minutes, then
        // one hour, then two hours old).
        assertEquals("[Today, +15550003333, José, Alice]", type("555000"));
        // "jose" without the accent still finds José.
        assertEquals("[Today, José]", type("jose"));
        // No name or number contains "zed", so the list is empty and the not-found message shows
        // instead.
        assertEquals("[]", type("zed"));
        TextView empty = list().getView().findViewById(R.id.text_no_record);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(activity.getString(R.string.msg_not_found_call_record), empty.getText().toString());
        TestSupport.screenshot(activity, "search_none");
    }

    /**
     * Replaces the whole query without submitting it, then returns the list's texts as a string
     * such as "[Today, Alice]".
     */
    private String type(String text) {
        ((SearchView) search.getView().findViewById(R.id.search)).setQuery(text, false);
        return TestSupport.texts(list()).toString();
    }

    /**
     * The result list is a child fragment of the search screen, looked up again on each call
     * instead of being kept in a field.
     */
    private CallListFragment list() {
        return (CallListFragment) search.getChildFragmentManager().findFragmentById(R.id.content_layout);
    }
}
