/*
 * Tests the player screen opened by tapping a call row: which file the MediaPlayer gets, play,
 * pause, seek and completion, next and previous among one number's recordings, the new badge and a
 * missing file. setUp registers a ShadowMediaPlayer create listener that adds every player made to
 * players, and playing() reads the data source of the last one. run advances the main looper's
 * clock, which moves the shadow players' playback, so positions are asserted in looper time rather
 * than wall time.
 */
package com.wellatix.recordcall.pro;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.wellatix.recordcall.pro.fragment.MainFragment;
import com.wellatix.recordcall.pro.model.Call;
import com.wellatix.recordcall.pro.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tapping a recording opens the player on it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTest {
    /**
     * Players in creation order; players.get(0) is the one the first tap made.
     */
    private final ArrayList<MediaPlayer> players = new ArrayList<>();
    /**
     * One instant per test instance, so the seeded calls keep fixed gaps between them.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.addContact("Alice", "+15550001111");
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private String playing() {
        // Reads the most recently created player, so after next or previous it shows what that
        // player was given.
        return shadowOf(players.get(players.size() - 1)).getDataSource().toString();
    }

    private static void run(long millis) {
        // Advances the looper clock by millis and runs what falls due; run(0) only runs tasks
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void tappedRecordingPlaysPausesAndSeeks() throws Exception {
        Call call = TestSupport.seedCall("+15550001111", null, 1, now - 60000);
        // Alice's call is a minute old and the other an hour, so row 0 of the all list is Alice's.
        TestSupport.seedCall("+15550002222", null, 2, now - 3600000);
        // The contact's photo, as ContactSelectFragment keeps it, shows in the player.
        File photo = new File(TestSupport.app().getFilesDir(), "alice.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // An 8 by 8 PNG is enough for the player to load a bitmap from the stored URI.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Keyed by phone number; commit writes it before the activity launches.
        AppUtils.getPhotoPreferences(TestSupport.app()).edit()
                .putString("+15550001111", Uri.fromFile(photo).toString()).commit();
        MainActivity activity = TestSupport.launch(MainFragment.class).get();
        MainFragment main = TestSupport.waitForScreen(activity, MainFragment.class);

        View view = TestSupport.play(main.getListFragment(0), 0).getView();
        assertEquals(DataSource.toDataSource(call.getFilePath()).toString(), playing());
        assertEquals("Alice", TestSupport.text(view, R.id.text_people_name));
        // The recording is 65 s long, which is also why the seek to the middle below lands on
        // 32500 ms.
        assertEquals("01:05", TestSupport.text(view, R.id.text_duration));
        assertTrue(((ImageView) view.findViewById(R.id.iv_people)).getDrawable() instanceof BitmapDrawable);
        assertTrue(players.get(0).isPlaying());
        run(3000);
        int position = players.get(0).getCurrentPosition();
        assertTrue(position >= 3000);

        // Pausing must freeze the position, so three more seconds of looper time leave it
        // unchanged.
        view.findViewById(R.id.btn_play_pause).performClick();
        assertFalse(players.get(0).isPlaying());
        run(3000);
        assertEquals(position, players.get(0).getCurrentPosition());

        // Drag the seek bar's thumb to its middle: the player goes to the middle of the recording.
        SeekBar seekBar = view.findViewById(R.id.seek_bar_duration);
        // The middle of the track lies between the paddings: paddingLeft + (width - paddingLeft -
        // paddingRight) / 2.
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft()
                - seekBar.getPaddingRight()) / 2f;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Down, move and up at the same point and time make a tap-drag that sets progress at
            // x.
            seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, seekBar.getHeight() / 2f, 0));
        }
        run(0);
        assertEquals(32500, players.get(0).getCurrentPosition());
        // 32.5 s shows as "00:32", with the half second dropped.
        assertEquals("00:32", TestSupport.text(view, R.id.text_current_duration));

        view.findViewById(R.id.btn_play_pause).performClick();
        assertTrue(players.get(0).isPlaying());
        // Resuming from 32.5 s, 40 s of looper time passes the 65 s end, so playback has completed
        // and the bar sits at its maximum.
        run(40000);
        assertFalse(players.get(0).isPlaying());
        assertEquals("01:05", TestSupport.text(view, R.id.text_current_duration));
        assertEquals(seekBar.getMax(), seekBar.getProgress());
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void nextAndPreviousStayAmongThatNumbersRecordings() throws Exception {
        Call first = TestSupport.seedCall("+15550001111", null, 1, now - 3600000);
        TestSupport.seedCall("+15550002222", null, 1, now - 4000000);
        // Newest first, the all list reads first, the other number, second, third, so index 2 is
        // second; the player lists only +15550001111's three calls.
        Call second = TestSupport.seedCall("+15550001111", null, 2, now - 5000000);
        Call third = TestSupport.seedCall("+15550001111", null, 1, now - 6000000);
        MainActivity activity = TestSupport.launch(MainFragment.class).get();
        MainFragment main = TestSupport.waitForScreen(activity, MainFragment.class);

        View view = TestSupport.play(main.getListFragment(0), 2).getView();
        TestSupport.idle();
        ArrayList<String> expected = new ArrayList<>();
        for (Call call : new Call[]{first, second, third}) {
            expected.add(DataSource.toDataSource(call.getFilePath()).toString());
        }
        assertEquals(expected.get(1), playing());
        RecyclerView list = view.findViewById(R.id.rv_call);
        assertEquals(3, list.getChildCount());
        int[] steps = {R.id.btn_next, R.id.btn_next, R.id.btn_pre, R.id.btn_pre, R.id.btn_pre};
        // Next moves toward older recordings and stops at the last, and previous stops at the
        // first: 1, then 2, 2, 1, 0, 0.
        int[] at = {2, 2, 1, 0, 0};
        for (int i = 0; i < steps.length; i++) {
            view.findViewById(steps[i]).performClick();
            TestSupport.idle();
            assertEquals(expected.get(at[i]), playing());
            for (int row = 0; row < 3; row++) {
                // Only the row of the recording playing shows its selected mark.
                assertEquals(row == at[i] ? View.VISIBLE : View.GONE,
                        list.getChildAt(row).findViewById(R.id.ic_selected).getVisibility());
            }
        }
        TestSupport.screenshot(activity, "player");
    }

    @Test
    public void newBadgeGoesOncePlayedAndAMissingFileIsReported() throws Exception {
        TestSupport.seedCall("+15550001111", null, 1, now - 60000);
        TestSupport.seedCall("+15550002222", null, 1, now - 120000);
        Call gone = TestSupport.seedCall("+15550003333", null, 2, now - 3600000);
        MainActivity activity = TestSupport.launch(MainFragment.class).get();
        MainFragment main = TestSupport.waitForScreen(activity, MainFragment.class);
        ArrayList<View> rows = TestSupport.rows(main.getListFragment(0));
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.text_new).getVisibility());
        assertEquals(View.VISIBLE, rows.get(1).findViewById(R.id.text_new).getVisibility());
        // The two calls from minutes ago carry the new badge and the hour-old one does not.
        assertEquals(View.GONE, rows.get(2).findViewById(R.id.text_new).getVisibility());

        TestSupport.play(main.getListFragment(0), 0).getView().findViewById(R.id.btn_back).performClick();
        main = TestSupport.waitForScreen(activity, MainFragment.class);
        rows = TestSupport.rows(main.getListFragment(0));
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.text_new).getVisibility());
        assertEquals(View.VISIBLE, rows.get(1).findViewById(R.id.text_new).getVisibility());
        // The badge belongs to the call, so it is also gone from the same call's row in the
        // incoming tab.
        assertEquals(View.GONE, TestSupport.rows(main.getListFragment(1)).get(0)
                .findViewById(R.id.text_new).getVisibility());

        // With its file deleted, tapping the row shows a toast and leaves MainFragment on screen
        // instead of opening the player.
        assertTrue(new File(gone.getFilePath()).delete());
        rows.get(2).findViewById(R.id.item_call).performClick();
        TestSupport.idle();
        assertEquals(activity.getString(R.string.msg_record_file_not_exist), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof MainFragment);
    }
}
