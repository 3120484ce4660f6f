/*
 * Checks that pulling down the All list reloads it from the database, so a recording saved after
 * the list first loaded shows up only after the pull. pull drives the real SwipeRefreshLayout with
 * made-up touch events, then ends its spinner animation by reflection so that the refresh listener
 * runs.
 */
package com.wellatix.recordcall.pro;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wellatix.recordcall.pro.fragment.CallListFragment;
import com.wellatix.recordcall.pro.fragment.MainFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Pulling a list down reloads it. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void pullingDownListsARecordingAddedMeanwhile() throws Exception {
        long now = System.currentTimeMillis();
        TestSupport.addContact("Alice", "+15550001111");
        TestSupport.addContact("Bob", "+15550002222");
        // Alice's call is two hours old (7200000 ms). Bob's is seeded after launch and is one hour
        // old (3600000 ms), so after the reload Bob sorts above Alice under the same day header.
        TestSupport.seedCall("+15550001111", "Alice", 1, now - 7200000);
        MainActivity activity = TestSupport.launch(MainFragment.class).get();
        CallListFragment all = TestSupport.waitForScreen(activity, MainFragment.class).getListFragment(0);
        TestSupport.seedCall("+15550002222", "Bob", 2, now - 3600000);
        // The list still holds what it loaded at launch, so Bob's row is not there yet.
        assertEquals("[Today, Alice]", TestSupport.texts(all).toString());

        pull(all.getView().findViewById(R.id.refresh_layout));
        assertEquals("[Today, Bob, Alice]", TestSupport.texts(all).toString());
    }

    /**
     * A finger drags down from the top of the list and lets go; the widget then runs its spinner
     * animation, whose end (which the host does not draw) calls the refresh listener.
     */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // The finger goes down 10 pixels from the top, in the middle of the width, where the
        // widget takes a downward drag as a pull.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Twenty moves of 30 pixels each carry the finger down to 600, so letting go there should
        // start a refresh, as the assertion below checks.
        for (int y = 30; y <= 600; y += 30) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 600, 0));
        assertTrue(layout.isRefreshing());
        // View.onAnimationEnd is protected, so it is reached by reflection. It is called on each
        // child that is not a ViewGroup, which passes over the list and reaches the spinner view.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (!(layout.getChildAt(i) instanceof ViewGroup)) {
                end.invoke(layout.getChildAt(i));
            }
        }
    }
}
