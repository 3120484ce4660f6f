/*
 * Loads a whole MP3 into memory when the view is created and indexes its frames once. Two seek
 * bars in milliseconds then pick the range. Saving copies the matching frame bytes unchanged, with
 * no decoding or re-encoding. The frame index and the data array are the shared state:
 * onViewCreated sizes both bars from the indexed total, and save selects entries and copies their
 * bytes from the same array. The listener from newInstance hears the new path, and then the
 * fragment pops itself off the back stack.
 */
package com.wellatix.ringdroid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.wellatix.recordcall.pro.R;
import com.wellatix.recordcall.pro.util.AppUtils;
import com.wellatix.recordcall.pro.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Cuts a range out of an MP3 recording: the user picks a start and an end, and the MPEG audio
 * frames that start inside [start, end) are saved as a new file beside the original.
 */
public class AudioEditorFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {
    /**
     * Bitrates in kbps, indexed by the header's 4-bit bitrate index: first for MPEG-1, then for
     * MPEG-2 and 2.5 Layer III. Indexes 0 and 15 are rejected before any lookup.
     */
    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    /**
     * Indexed first by the header's version bits (0 is MPEG-2.5, 2 is MPEG-2, 3 is MPEG-1; 1 is
     * reserved, so it is null and rejected) and then by the 2-bit rate index.
     */
    private static final int[][] SAMPLE_RATES = {{11025, 12000, 8000}, null, {22050, 24000, 16000}, {44100, 48000, 32000}};

    private String path;
    private AudioEditorListener listener;
    /**
     * The whole file, kept after readFrames so that save can copy frames straight from it.
     */
    private byte[] data;
    /**
     * One entry per frame: offset in data, length, start time in milliseconds.
     */
    private final List<long[]> frames = new ArrayList<>();
    private SeekBar startBar;
    private SeekBar endBar;
    private TextView startText;
    private TextView endText;
    private View saveButton;

    public interface AudioEditorListener {
        void onCutSuccess(String path);
    }

    /**
     * The listener lives only in this field, like the other screens' listeners.
     */
    public static AudioEditorFragment newInstance(String path, AudioEditorListener listener) {
        AudioEditorFragment fragment = new AudioEditorFragment();
        Bundle args = new Bundle();
        args.putString("extra_file_path", path);
        fragment.setArguments(args);
        // A fragment the system rebuilds through its no-argument constructor has this field null,
        // and save then skips the callback.
        fragment.listener = listener;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio_editor, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getArguments is used without a null check, which holds for fragments made by
        // newInstance.
        path = getArguments().getString("extra_file_path");

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_audio_editor);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().getSupportFragmentManager().popBackStack();
            }
        });

        startText = view.findViewById(R.id.text_start_time);
        endText = view.findViewById(R.id.text_end_time);
        startBar = view.findViewById(R.id.seek_bar_start);
        endBar = view.findViewById(R.id.seek_bar_end);
        saveButton = view.findViewById(R.id.btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        ((TextView) view.findViewById(R.id.text_file_name)).setText(new File(path).getName());

        // If the file cannot be read, duration stays 0 and the frame list stays empty, which the
        // next check reports.
        int duration = 0;
        try {
            duration = (int) readFrames();
        } catch (IOException e) {
            Logger.debug("AudioEditor: " + e);
        }
        // With no Layer III frame found, save is disabled, so no empty cut can be written.
        if (frames.isEmpty()) {
            saveButton.setEnabled(false);
            Toast.makeText(getActivity(), R.string.msg_cut_failed, Toast.LENGTH_SHORT).show();
        }
        ((TextView) view.findViewById(R.id.text_duration)).setText(AppUtils.formatDuration(duration));
        // The bars count milliseconds, the same unit as the frame start times that save compares
        // against. The default range covers the whole recording.
        startBar.setMax(duration);
        endBar.setMax(duration);
        startBar.setProgress(0);
        endBar.setProgress(duration);
        startBar.setOnSeekBarChangeListener(this);
        endBar.setOnSeekBarChangeListener(this);
        updateLabels();
    }

    /**
     * Reads the file and indexes its Layer III frames, skipping an ID3v2 tag and any bytes that
     * are not a frame. Returns the total duration in milliseconds.
     */
    private long readFrames() throws IOException {
        RandomAccessFile file = new RandomAccessFile(path, "r");
        try {
            // The length is cast to int, so the file must fit in one array.
            data = new byte[(int) file.length()];
            file.readFully(data);
        } finally {
            file.close();
        }

        int pos = 0;
        if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            // Bytes 6 to 9 hold the tag size as four 7-bit groups. Example: 00 00 02 01 gives
            // 2*128+1 = 257, so frames are sought from 267, or from 277 when flag 0x10 announces a
            // ten-byte footer. A size past the end simply leaves no frames.
            int size = ((data[6] & 0x7f) << 21) | ((data[7] & 0x7f) << 14) | ((data[8] & 0x7f) << 7) | (data[9] & 0x7f);
            pos = 10 + size + ((data[5] & 0x10) != 0 ? 10 : 0);
        }

        double time = 0;
        frames.clear();
        // Scans one byte at a time until a valid frame appears, then jumps from frame to frame.
        // The variable time keeps the unrounded running total, so rounding errors do not add up.
        while (pos + 4 <= data.length) {
            int[] header = parseHeader(pos);
            // A header counts only when the frame fits and is followed by the end, another sync
            // word or an ID3v1 tag, so stray 0xFF bytes are not taken for frames.
            int next = header == null ? 0 : pos + header[0];
            // When fewer than three bytes follow the frame, the follow-up check is skipped and the
            // frame is accepted as the last one.
            if (header == null || next > data.length || (next + 2 < data.length && !isSync(next)
                    && !(data[next] == 'T' && data[next + 1] == 'A' && data[next + 2] == 'G'))) {
                pos++;
                continue;
            }
            // A leading Xing/Info frame holds the original's frame count, not audio: it is left out.
            if (!(frames.isEmpty() && (contains(pos, next, "Xing") || contains(pos, next, "Info")))) {
                frames.add(new long[]{pos, header[0], Math.round(time)});
                // A frame lasts its samples divided by the sample rate, e.g. 1152 / 44100 s =
                // 26.12 ms, so starts run 0, 26, 52 ms and so on.
                time += 1000.0 * header[1] / header[2];
            }
            pos = next;
        }
        return Math.round(time);
    }

    private boolean contains(int from, int to, String tag) {
        // Searches from four bytes past the header up to 48 bytes into the frame, never past its
        // end.
        for (int i = from + 4; i + tag.length() <= Math.min(to, from + 48); i++) {
            if (new String(data, i, tag.length()).equals(tag)) {
                return true;
            }
        }
        return false;
    }

    private boolean isSync(int pos) {
        // The sync word is eleven set bits: all of the first byte and the top three bits of the
        // second.
        return (data[pos] & 0xff) == 0xff && (data[pos + 1] & 0xe0) == 0xe0;
    }

    /**
     * The {frame length, samples per frame, sample rate} of an MPEG-1/2/2.5 Layer III header at
     * pos, or null when there is none.
     */
    private int[] parseHeader(int pos) {
        if (!isSync(pos)) {
            return null;
        }
        // These are bit fields of header bytes 1 and 2; the masks & 3 and & 0xf remove the sign
        // extension that the byte shifts bring in.
        int version = (data[pos + 1] >> 3) & 3;
        int layer = (data[pos + 1] >> 1) & 3;
        int bitrateIndex = (data[pos + 2] >> 4) & 0xf;
        int rateIndex = (data[pos + 2] >> 2) & 3;
        int padding = (data[pos + 2] >> 1) & 1;
        // Rejects the reserved version, any layer but III (coded as 1), free-format and invalid
        // bitrate indexes, and the reserved rate index.
        if (version == 1 || layer != 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
            return null;
        }
        int sampleRate = SAMPLE_RATES[version][rateIndex];
        int bitrate = (version == 3 ? BITRATES_V1 : BITRATES_V2)[bitrateIndex] * 1000;
        int samples = version == 3 ? 1152 : 576;
        // The length in bytes is samples/8 * bitrate / sample rate, in integer math, plus one
        // padding byte. MPEG-1 at 128 kbps and 44.1 kHz gives 144*128000/44100 = 417, or 418 with
        // padding.
        int length = samples / 8 * bitrate / sampleRate + padding;
        return new int[]{length, samples, sampleRate};
    }

    private void save() {
        // The end bar may be set below the start bar; the emptiness check below then rejects the
        // range.
        int start = startBar.getProgress();
        int end = endBar.getProgress();
        // A range in which no frame starts (the end not after the start, or shorter than a frame)
        // would save an empty file.
        boolean empty = true;
        for (long[] frame : frames) {
            // Each frame is tested by its rounded start time, the same rule the writing loop uses,
            // so the check and the output agree.
            empty &= !(frame[2] >= start && frame[2] < end);
        }
        if (empty) {
            Toast.makeText(getActivity(), R.string.msg_cut_invalid_range, Toast.LENGTH_SHORT).show();
            return;
        }

        File source = new File(path);
        String name = source.getName();
        // The extension is stripped only when the dot is not the first character, so a name such
        // as .mp3 stays whole.
        if (name.lastIndexOf('.') > 0) {
            name = name.substring(0, name.lastIndexOf('.'));
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // The cut goes into the source's folder as the base name, then _cut_, then a stamp with
        // one-second resolution, then .mp3.
        File target = new File(source.getParentFile(), name + "_cut_" + stamp + ".mp3");
        try {
            FileOutputStream out = new FileOutputStream(target);
            try {
                for (long[] frame : frames) {
                    if (frame[2] >= start && frame[2] < end) {
                        // Frames are written in file order and their bytes copied unchanged, so
                        // the cut includes no tags and no leading Xing or Info frame.
                        out.write(data, (int) frame[0], (int) frame[1]);
                    }
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logger.debug("AudioEditor: " + e);
            // A partly written file is removed, so a failed cut leaves no file behind.
            target.delete();
            Toast.makeText(getActivity(), R.string.msg_cut_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        Toast.makeText(getActivity(), R.string.msg_cut_saved, Toast.LENGTH_SHORT).show();
        // The listener gets the absolute path before the fragment leaves the back stack.
        if (listener != null) {
            listener.onCutSuccess(target.getAbsolutePath());
        }
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    private void updateLabels() {
        startText.setText(getString(R.string.label_cut_start, AppUtils.formatDuration(startBar.getProgress())));
        endText.setText(getString(R.string.label_cut_end, AppUtils.formatDuration(endBar.getProgress())));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The labels follow every progress change, whether it comes from the user or from code.
        updateLabels();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
