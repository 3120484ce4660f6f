/*
 * Checks the first start and an early exit during it. The first test launches to the main screen
 * and checks that the recorder service started, that a .nomedia file exists, that there are four
 * tabs, and what each list shows. The second puts Leaving in place of the contacts provider and
 * uses two latches to destroy the activity while the splash's name lookup is blocked inside a
 * query. It then checks that the names stored with the calls are still there.
 */
package com.wellatix.recordcall.pro;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.wellatix.recordcall.pro.fragment.MainFragment;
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

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app starts through the splash to the four tabs of recordings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void startShowsTabsWithTheRecordingUnderItsDay() throws Exception {
        TestSupport.addContact("Alice", "+15550001111");
        // Seeded with type 1 and one hour old (3600000 ms). It is listed in tabs 0 and 1 but not
        // in tab 2, which shows the outgoing empty message.
        TestSupport.seedCall("+15550001111", null, 1, System.currentTimeMillis() - 3600000);

        MainActivity activity = TestSupport.launch(MainFragment.class).get();
        MainFragment main = TestSupport.waitForScreen(activity, MainFragment.class);

        // Starting the main screen also starts CallRecorderService.
        assertEquals(CallRecorderService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue(new File(AppUtils.getOutputFolderPath(activity), ".nomedia").exists());

        TabLayout tabs = main.getView().findViewById(R.id.tab_layout);
        assertEquals(4, tabs.getTabCount());
        assertEquals("All", tabs.getTabAt(0).getText().toString());
        assertEquals("Favourite", tabs.getTabAt(3).getText().toString());

        // All holds two texts, the day header and the call row.
        assertEquals(2, TestSupport.texts(main.getListFragment(0)).size());
        assertTrue(TestSupport.texts(main.getListFragment(0)).contains("Today"));
        assertTrue(TestSupport.texts(main.getListFragment(1)).contains("Alice"));
        TextView empty = main.getListFragment(2).getView().findViewById(R.id.text_no_record);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(activity.getString(R.string.msg_no_outgoing_call_record), empty.getText().toString());

        TestSupport.screenshot(activity, "main");
    }

    @Test
    public void leavingTheSplashWhileItLooksUpNamesKeepsTheNames() throws Exception {
        long now = System.currentTimeMillis();
        TestSupport.addContact("Alice", "+15550001111");
        TestSupport.addContact("Bob", "+15550002222");
        TestSupport.seedCall("+15550001111", "Alice", 1, now - 3600000);
        TestSupport.seedCall("+15550002222", "Bob", 1, now - 1800000);
        // Leaving answers for the contacts authority, so the splash's lookups pass through its
        // blocking query.
        Robolectric.setupContentProvider(Leaving.class, ContactsContract.AUTHORITY);
        Leaving.asked = new CountDownLatch(1);
        Leaving.left = new CountDownLatch(1);
        // Loads are held instead of run, so the first one, the splash's load, can be started on
        // its own thread below.
        List<Runnable> held = TestSupport.holdLoads();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Thread splash = new Thread(held.get(0));
        splash.start();
        // Waits until the lookup has reached the provider, so that the destroy comes in the middle
        // of it.
        Leaving.asked.await();
        controller.pause().stop().destroy();
        Leaving.left.countDown();
        // The count-down releases the blocked query, and join waits until the load has finished
        // before the database is read.
        splash.join();
        CallDatabaseHelper db = CallDatabaseHelper.getInstance(TestSupport.app());
        // The names seeded with the calls must still read back after the interrupted load.
        assertEquals("Alice", db.getPeopleName("+15550001111"));
        assertEquals("Bob", db.getPeopleName("+15550002222"));
    }

    /** The phone's contacts, answering the first lookup only once the user has left. */
    public static class Leaving extends TestSupport.Contacts {
        /**
         * Static because the provider instance is made by Robolectric, not by the test. The query
         * counts down asked when it arrives, and the test counts down left once it has left.
         */
        static CountDownLatch asked;
        static CountDownLatch left;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            asked.countDown();
            // The loop waits again after an interrupt, so the query stays blocked until the test
            // counts left down.
            while (left.getCount() > 0) {
                try {
                    left.await();
                } catch (InterruptedException e) {
                    // leaving cancels the splash's load, which interrupts the wait
                }
            }
            // Once released, it answers with the ordinary contacts data.
            return super.query(uri, projection, selection, args, order);
        }
    }
}
