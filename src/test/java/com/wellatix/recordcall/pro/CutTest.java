/*
 * Robolectric tests of cutting a recording. Each test opens AudioEditorFragment from the main
 * list's sheet or from the player, moves the two seek bars, saves, and compares the new file with
 * the frames expected. writeMp3 supplies real encoder output. frame and concat build exact frames,
 * so the editor's frame index can be checked to the millisecond.
 */
package com.wellatix.recordcall.pro;

import android.media.MediaMetadataRetriever;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.naman14.androidlame.AndroidLame;
import com.naman14.androidlame.LameBuilder;
import com.wellatix.recordcall.pro.fragment.MainFragment;
import com.wellatix.recordcall.pro.fragment.PlayRecordFragment;
import com.wellatix.recordcall.pro.model.Call;
import com.wellatix.recordcall.pro.util.CallDatabaseHelper;
import com.wellatix.ringdroid.AudioEditorFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** A chosen range of a recording is saved as a new recording of whole frames. */
@RunWith(RobolectricTestRunner.class)
public class CutTest {
    private static final long DAY = 86400000L;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void cutFromMainScreenSavesTheChosenFramesAsANewRecordingUnderToday() throws Exception {
        TestSupport.addContact("Bob", "+15550001111");
        // The call is three days old, so the cut, dated today, lands under its own heading.
        Call call = TestSupport.seedCall("+15550001111", "Bob", 1, System.currentTimeMillis() - 3 * DAY);
        // The seeded file is replaced with two seconds of real MP3 audio.
        byte[] original = writeMp3(call.getFilePath());
        MainActivity activity = TestSupport.launch(MainFragment.class).get();
        MainFragment main = TestSupport.waitForScreen(activity, MainFragment.class);

        TestSupport.choose(main.getListFragment(0), 0, R.id.action_cut);
        AudioEditorFragment editor = TestSupport.waitForScreen(activity, AudioEditorFragment.class);
        ((SeekBar) editor.getView().findViewById(R.id.seek_bar_start)).setProgress(500);
        ((SeekBar) editor.getView().findViewById(R.id.seek_bar_end)).setProgress(1500);
        save(editor, call);
        main = TestSupport.waitForScreen(activity, MainFragment.class);

        // Frames of 1152 samples at 44.1 kHz; those starting inside [500, 1500) ms are kept.
        List<byte[]> frames = TestSupport.mp3Frames(original);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        int count = 0;
        for (int i = 0; i < frames.size(); i++) {
            // Frame i starts at round(i*1152000/44100) ms. Frame 19 at 496 is out; frame 20 at 522
            // is the first kept and frame 57 at 1489 the last, 38 frames in all.
            long start = Math.round(i * 1152000.0 / 44100);
            if (start >= 500 && start < 1500) {
                expected.write(frames.get(i));
                count++;
            }
        }
        List<Call> calls = CallDatabaseHelper.getInstance(activity).getAllCalls();
        // The test relies on getAllCalls listing the new cut first.
        assertEquals(2, calls.size());
        byte[] cut = Files.readAllBytes(new File(calls.get(0).getFilePath()).toPath());
        assertEquals(count, TestSupport.mp3Frames(cut).size());
        assertArrayEquals(expected.toByteArray(), cut);
        // The original file stays unchanged, and the cut goes into the same folder.
        assertArrayEquals(original, Files.readAllBytes(new File(call.getFilePath()).toPath()));
        assertEquals(new File(call.getFilePath()).getParent(), new File(calls.get(0).getFilePath()).getParent());

        List<String> texts = TestSupport.texts(main.getListFragment(0));
        // The list begins with a Today heading over Bob's new cut.
        assertEquals(Arrays.asList("Today", "Bob"), texts.subList(0, 2));
        assertEquals(4, texts.size());
    }

    @Test
    public void cutFromThePlayerAddsTheNewRecordingToItsList() throws Exception {
        Call call = TestSupport.seedCall("+15550001111", "Bob", 2, System.currentTimeMillis() - DAY);
        byte[] original = writeMp3(call.getFilePath());
        // Under Robolectric the player needs the file's duration registered before it can play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(call.getFilePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        MainActivity activity = TestSupport.launch(MainFragment.class).get();
        MainFragment main = TestSupport.waitForScreen(activity, MainFragment.class);
        PlayRecordFragment player = TestSupport.play(main.getListFragment(0), 0);

        TestSupport.choose(player, 0, R.id.action_cut);
        save(TestSupport.waitForScreen(activity, AudioEditorFragment.class), call);
        TestSupport.waitForScreen(activity, PlayRecordFragment.class);

        // The whole range by default: every frame of the original.
        List<Call> calls = CallDatabaseHelper.getInstance(activity).getAllCalls();
        assertEquals(2, calls.size());
        assertArrayEquals(original, Files.readAllBytes(new File(calls.get(0).getFilePath()).toPath()));
        // The new call is dated today, in the yyyyMMdd form of the default locale, and the
        // player's list grows to two rows.
        assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()), calls.get(0).getCreatedDay());
        assertEquals(2, ((RecyclerView) player.getView().findViewById(R.id.rv_call)).getAdapter().getItemCount());
    }

    @Test
    public void editorKeepsOnlyAudioFramesAndRefusesARangeWithoutOne() throws Exception {
        Call call = TestSupport.seedCall("+15550001111", "Bob", 1, System.currentTimeMillis() - DAY);
        // An ID3v2 tag, a leading Info frame, three audio frames and an ID3v1 tag.
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // With size bytes 0 0 0 20, the editor skips 10 + 20 bytes before it seeks frames.
        file.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 20});
        file.write(new byte[20]);
        byte[] info = frame(0, 0);
        // Info at byte 36 lies inside the editor's search window of 4 to 48 bytes into the frame,
        // so this first frame is dropped.
        System.arraycopy("Info".getBytes(), 0, info, 36, 4);
        file.write(info);
        // Padding 0, 2 and 0 gives frames of 417, 418 and 417 bytes, each filled with a different
        // byte so that a wrong copy shows.
        byte[] audio = concat(frame(0, 1), frame(2, 2), frame(0, 3));
        file.write(audio);
        byte[] v1 = new byte[128];
        System.arraycopy("TAG".getBytes(), 0, v1, 0, 3);
        // The 128-byte block starting with TAG lets the last frame end there without itself
        // counting as a frame.
        file.write(v1);
        Files.write(new File(call.getFilePath()).toPath(), file.toByteArray());
        MainActivity activity = TestSupport.launch(MainFragment.class).get();
        MainFragment main = TestSupport.waitForScreen(activity, MainFragment.class);

        TestSupport.choose(main.getListFragment(0), 0, R.id.action_cut);
        AudioEditorFragment editor = TestSupport.waitForScreen(activity, AudioEditorFragment.class);
        SeekBar end = editor.getView().findViewById(R.id.seek_bar_end);
        // Three frames of 26.12 ms each start at 0, 26 and 52 ms, and the total of 78.37 rounds to
        // 78.
        assertEquals(78, end.getMax());
        // No frame starts inside [1, 20) ms.
        ((SeekBar) editor.getView().findViewById(R.id.seek_bar_start)).setProgress(1);
        end.setProgress(20);
        // Save is clicked directly rather than through save, since no success toast is expected
        // here.
        editor.getView().findViewById(R.id.btn_save).performClick();
        TestSupport.idle();
        assertEquals(activity.getString(R.string.msg_cut_invalid_range), ShadowToast.getTextOfLatestToast());
        assertEquals(1, CallDatabaseHelper.getInstance(activity).getAllCalls().size());
        // No file was written; the folder still holds only the original mp3.
        assertEquals(1, new File(call.getFilePath()).getParentFile().list((d, n) -> n.endsWith(".mp3")).length);

        ((SeekBar) editor.getView().findViewById(R.id.seek_bar_start)).setProgress(0);
        end.setProgress(78);
        save(editor, call);
        TestSupport.waitForScreen(activity, MainFragment.class);
        // The full range yields exactly the three audio frames, without either tag and without the
        // Info frame.
        assertArrayEquals(audio, Files.readAllBytes(new File(
                CallDatabaseHelper.getInstance(activity).getAllCalls().get(0).getFilePath()).toPath()));
    }

    /**
     * Taps save. The host reads the new file's duration through MediaMetadataRetriever, which
     * under Robolectric knows only what it is told: the names the editor may give in the next
     * seconds are given one.
     */
    private static void save(AudioEditorFragment editor, Call call) {
        // Rebuilds the editor's naming rule (path without .mp3, then _cut_, then a stamp in
        // seconds) for now and the next four seconds, so a save that crosses a second still finds
        // its metadata.
        String base = call.getFilePath().replace(".mp3", "_cut_");
        long now = System.currentTimeMillis();
        for (int s = 0; s < 5; s++) {
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(now + s * 1000));
            ShadowMediaMetadataRetriever.addMetadata(base + stamp + ".mp3",
                    MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        }
        editor.getView().findViewById(R.id.btn_save).performClick();
        assertEquals(editor.getString(R.string.msg_cut_saved), ShadowToast.getTextOfLatestToast());
    }

    /** Two seconds of a 440 Hz tone, encoded as the recorder does (mono, 128 kbps). */
    private static byte[] writeMp3(String path) throws Exception {
        // Mono at 44.1 kHz and 128 kbps gives MPEG-1 frames of 1152 samples, the figures the first
        // test's expected frames use.
        AndroidLame lame = new LameBuilder().setInSampleRate(44100).setOutChannels(1)
                .setOutBitrate(128).setOutSampleRate(44100).build();
        // 88200 samples make two seconds at 44.1 kHz.
        short[] pcm = new short[88200];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100));
        }
        byte[] buf = new byte[pcm.length * 2 + 7200];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // One buffer serves both encode and flush; each write copies only the byte count the call
        // returned.
        out.write(buf, 0, lame.encode(pcm, pcm, pcm.length, buf));
        out.write(buf, 0, lame.flush(buf));
        lame.close();
        Files.write(new File(path).toPath(), out.toByteArray());
        return out.toByteArray();
    }

    /** A 128 kbps, 44.1 kHz MPEG-1 Layer III frame (padding 0 or 2) filled with one byte. */
    private static byte[] frame(int padding, int fill) {
        // The padding argument is the header's padding bit already in place: 2 sets it in byte 2
        // and adds one byte, giving 418 bytes.
        byte[] frame = new byte[417 + padding / 2];
        Arrays.fill(frame, (byte) fill);
        frame[0] = (byte) 0xff;
        frame[1] = (byte) 0xfb;
        frame[2] = (byte) (0x90 | padding);
        frame[3] = 0;
        return frame;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
