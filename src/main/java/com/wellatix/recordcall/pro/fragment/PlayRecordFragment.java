/*
 * Plays one recorded call and lets the user move through, rename, annotate, delete and trim the
 * other recordings of the same phone number. onCreate reads the arguments and starts the
 * MediaPlayer before any view exists. bindViews then wires the controls and starts a background
 * LoadCallsTask, whose result fills the shared calls list that the adapter displays. playingCallId
 * ties the player, the row selection and the previous/next buttons together, and progressUpdater
 * re-posts itself on the handler while audio runs. Choices from CallActionSheet come back through
 * the CallActionListener callbacks, and a trimmed copy from AudioEditorFragment arrives in
 * onCutSuccess.
 */
package com.wellatix.recordcall.pro.fragment;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wellatix.recordcall.pro.MainActivity;
import com.wellatix.recordcall.pro.MyApplication;
import com.wellatix.recordcall.pro.R;
import com.wellatix.recordcall.pro.adapter.CallPlayAdapter;
import com.wellatix.recordcall.pro.model.Call;
import com.wellatix.recordcall.pro.util.AppUtils;
import com.wellatix.recordcall.pro.util.CallDatabaseHelper;
import com.wellatix.recordcall.pro.util.Logger;
import com.wellatix.recordcall.pro.view.ToastHelper;
import com.wellatix.ringdroid.AudioEditorFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PlayRecordFragment extends BaseFragment implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, CallActionSheet.CallActionListener,
        AudioEditorFragment.AudioEditorListener {

    // Selected Phone Number from More Action of CallActionSheet
    public static String selectedPhoneNumber;

    // Arguments
    private int playingCallId;
    /**
     * Also the preference key for the contact photo and the search term used to load the sibling
     * recordings.
     */
    private String phoneNumber;
    /**
     * May be null; bindViews falls back to phoneNumber.
     */
    private String peopleName;
    /**
     * Used only for the first playback in onCreate; later playback takes its path from a Call.
     */
    private String filePath;

    /**
     * Created in onCreate rather than with the view, so it survives view re-creation; it is
     * released and nulled in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    private TextView durationText;
    private TextView currentDurationText;
    private SeekBar seekBar;
    private ImageView playPauseButton;
    private TextView peopleNameText;

    // Recorded calls of the same phone number
    private List<Call> calls;
    /**
     * Wraps the same list instance as calls, so in-place changes to calls appear after a notify
     * call.
     */
    private CallPlayAdapter callAdapter;

    // This callDatabase access database
    private CallDatabaseHelper callDatabase;

    /**
     * Created with the constructing thread's looper, so progressUpdater runs on that thread and
     * can update views.
     */
    private Handler handler = new Handler();

    /**
     * Row whose more menu was opened last; rename, note editing and delete use it as the list
     * index.
     */
    private int selectedIndex;
    /**
     * Set in onCut and read in onCutSuccess, which copies its number, name and type into the new
     * record.
     */
    private Call selectedCall;

    /**
     * The argument keys must match the ones onCreate reads back.
     */
    public static PlayRecordFragment newInstance(int recordId, String phoneNumber,
                                                 String peopleName, String filePath) {
        PlayRecordFragment frm = new PlayRecordFragment();
        Bundle args = new Bundle();
        args.putInt("extra_call_id", recordId);
        args.putString("extra_phone_number", phoneNumber);
        args.putString("extra_people_name", peopleName);
        args.putString("extra_file_path", filePath);
        frm.setArguments(args);
        return frm;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes the application context, so the helper does not hold onto this fragment's
        // activity.
        callDatabase = CallDatabaseHelper.getInstance(MyApplication.getAppContext());

        if (getArguments() != null) {
            playingCallId = getArguments().getInt("extra_call_id");
            phoneNumber = getArguments().getString("extra_phone_number");
            peopleName = getArguments().getString("extra_people_name");
            filePath = getArguments().getString("extra_file_path");
        }

        // The player is prepared and started here, before the view exists, so bindViews can read
        // its duration and position right away.
        mediaPlayer = new MediaPlayer();
        // At the end of the file, stops the progress updates and shows the full duration with a
        // full seek bar. It then clears the adapter's playing flag and asks MainActivity for a
        // full-screen ad.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                handler.removeCallbacks(progressUpdater);
                currentDurationText.setText(durationText.getText().toString());
                seekBar.setProgress(seekBar.getMax());
                playPauseButton.setImageResource(R.drawable.ic_pause);
                callAdapter.setPlaying(false);
                // requireActivity throws if the fragment is detached, and the cast needs the host
                // to be MainActivity.
                MainActivity activity = (MainActivity) requireActivity();
                activity.showFullAd();
            }
        });
        // prepare() blocks until the file is opened. Any failure, such as a missing file or an
        // unreadable format, ends in a toast and leaves the player unstarted.
        try {
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            mediaPlayer.start();
            handler.post(progressUpdater);
        } catch (Exception e) {
            e.printStackTrace();
            ToastHelper.show(getActivity(), getString(R.string.msg_error_play_record),
                    Toast.LENGTH_SHORT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_play_record, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    private void bindViews(View view) {
        // Ensures the header always shows something, with the number standing in when no name was
        // passed.
        if (peopleName == null) {
            peopleName = phoneNumber;
        }

        peopleNameText = view.findViewById(R.id.text_people_name);
        peopleNameText.setText(peopleName);

        CircleImageView imageView = view.findViewById(R.id.iv_people);
        // The photo preferences map a phone number to an image URI string; with no entry the
        // default image stays.
        SharedPreferences preferences = AppUtils.getPhotoPreferences(requireActivity());
        String imagePath = preferences.getString(phoneNumber, null);
        if (imagePath != null) {
            try {
                // Decodes the whole image on the main thread; any failure keeps the default image.
                Bitmap picture = MediaStore.Images.Media.getBitmap(
                        requireContext().getContentResolver(), Uri.parse(imagePath));
                if (picture != null) {
                    imageView.setImageBitmap(picture);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Could not set picture
            }
        }

        durationText = view.findViewById(R.id.text_duration);
        // Valid here because the player was prepared in onCreate.
        durationText.setText(AppUtils.formatDuration(mediaPlayer.getDuration()));
        currentDurationText = view.findViewById(R.id.text_current_duration);
        seekBar = view.findViewById(R.id.seek_bar_duration);
        playPauseButton = view.findViewById(R.id.btn_play_pause);

        // Must come before LoadCallsTask and before the callAdapter use below, both of which need
        // the list and the adapter.
        setupCallList(view);

        view.findViewById(R.id.btn_back).setOnClickListener(this);
        view.findViewById(R.id.btn_next).setOnClickListener(this);
        view.findViewById(R.id.btn_pre).setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        // Loads the recordings on the thread pool; onPostExecute fills the list on the UI thread.
        new LoadCallsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Syncs the controls with a player that may be playing, finished or failed. In this class
        // ic_play is shown while audio runs and ic_pause while it is stopped, as in playCall and
        // onClick.
        currentDurationText.setText(AppUtils.formatDuration(mediaPlayer.getCurrentPosition()));
        if (mediaPlayer.isPlaying()) {
            playPauseButton.setImageResource(R.drawable.ic_play);
        } else {
            playPauseButton.setImageResource(R.drawable.ic_pause);
            callAdapter.setPlaying(false);
        }
    }

    /**
     * The adapter starts on an empty list that LoadCallsTask fills in place later.
     */
    private void setupCallList(View view) {
        calls = new ArrayList<>();
        callAdapter = new CallPlayAdapter(getActivity(), calls);
        callAdapter.setListener(new CallPlayAdapter.PlayActionListener() {
            @Override
            public void onItemClick(int position) {
                // Tapping the recording already loaded does nothing, so it does not restart.
                if (playingCallId != calls.get(position).getId()) {
                    playCall(calls.get(position));
                }
            }

            @Override
            public void onMoreClick(int position) {
                // The index is stored because the action-sheet callbacks rely on selectedIndex
                // rather than a position argument.
                selectedPhoneNumber = calls.get(position).getPhoneNumber();
                selectedIndex = position;
                Call call = calls.get(selectedIndex);
                CallActionSheet.newInstance(call.getId(), call.getColor(),
                        PlayRecordFragment.this).show(requireActivity()
                        .getSupportFragmentManager(), CallActionSheet.TAG);
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.rv_call);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(callAdapter);
    }

    /**
     * Marks the call as played, shows its name, reloads the player with its file and moves the row
     * selection to it.
     */
    private void playCall(Call call) {
        try {
            if (call.isNew) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // The ids form one string wrapped in ';'. From the default ";", playing id 7 gives
                // ";7;", then id 12 gives ";12;7;". Checking ";id;" keeps 1 from matching 12.
                String ids = preferences.getString("played_record_ids", ";");
                if (!ids.contains(";" + call.getId() + ";")) {
                    ids = ";" + call.getId() + ids;
                    preferences.edit().putString("played_record_ids", ids).apply();
                }
            }
            if (TextUtils.isEmpty(call.getPeopleName())) {
                peopleNameText.setText(call.getPhoneNumber());
            } else {
                peopleNameText.setText(call.getPeopleName());
            }

            // reset() returns a used player to its idle state, which setDataSource requires.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(call.getFilePath());
            mediaPlayer.prepare();
            mediaPlayer.start();
            handler.post(progressUpdater);
            // Updated only after start succeeds, so on failure the previous id stays current.
            playingCallId = call.getId();
            durationText.setText(AppUtils.formatDuration(mediaPlayer.getDuration()));
            playPauseButton.setImageResource(R.drawable.ic_play);
            // Leaves exactly the rows with the playing id marked as selected.
            for (Call item : calls) {
                item.isSelected = item.getId() == playingCallId;
            }
            callAdapter.setPlaying(true);
        } catch (Exception e) {
            e.printStackTrace();
            callAdapter.setPlaying(false);
            ToastHelper.show(getActivity(), getString(R.string.msg_error_play_record), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Plays the entry after the current one. The loop stops at index size-2, so nothing happens
     * when the current call is last or not in the list; for example, with three calls and index 2
     * playing, nothing plays.
     */
    private void playNext() {
        int size = calls.size();
        for (int i = 0; i < size - 1; i++) {
            if (calls.get(i).getId() == playingCallId) {
                playCall(calls.get(i + 1));
                return;
            }
        }
    }

    /**
     * Mirror of playNext: the loop starts at 1, so the first entry or an unknown id does nothing.
     */
    private void playPrevious() {
        int size = calls.size();
        for (int i = 1; i < size; i++) {
            if (calls.get(i).getId() == playingCallId) {
                playCall(calls.get(i - 1));
                return;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                goBack();
                break;
            case R.id.btn_pre:
                playPrevious();
                break;
            case R.id.btn_next:
                playNext();
                break;
            case R.id.btn_play_pause:
                if (mediaPlayer.isPlaying()) {
                    playPauseButton.setImageResource(R.drawable.ic_pause);
                    mediaPlayer.pause();
                    handler.removeCallbacks(progressUpdater);
                } else {
                    playPauseButton.setImageResource(R.drawable.ic_play);
                    mediaPlayer.start();
                    handler.post(progressUpdater);
                }
                // Reports the player's actual state after the toggle rather than assuming it.
                callAdapter.setPlaying(mediaPlayer.isPlaying());
                break;
        }
    }

    @Override
    public void onCallsChanged() {}

    @Override
    public void onRename(Call call) {
        // The passed call is ignored; showRenameDialog reads calls at selectedIndex.
        showRenameDialog();
    }

    @Override
    public void onEditNote(Call call) {
        showEditNoteDialog(call);
    }

    @Override
    public void onDelete(Call call) {
        // The recording loaded in the player cannot be deleted; the user only gets a toast.
        if (call.getId() == playingCallId) {
            ToastHelper.show(getActivity(), getString(R.string.msg_delete_record_playing),
                    Toast.LENGTH_SHORT);
        } else {
            showDeleteDialog(call);
        }
    }

    @Override
    public void onCut(Call call) {
        // Kept for onCutSuccess, which runs later from the editor.
        selectedCall = call;

        // Pause playing record before editing
        if (mediaPlayer.isPlaying()) {
            playPauseButton.setImageResource(R.drawable.ic_pause);
            mediaPlayer.pause();
            handler.removeCallbacks(progressUpdater);
            callAdapter.setPlaying(false);
        }

        // The editor is added over main_layout and put on the back stack, so Back returns here;
        // this fragment receives its result.
        AudioEditorFragment editorFragment = AudioEditorFragment
                .newInstance(call.getFilePath(), this);
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.main_layout, editorFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Reads the trimmed file's duration, stores it as a new Call that copies selectedCall's
     * details, and puts it at the top of the list.
     */
    @Override
    public void onCutSuccess(String filePath) {
        Logger.debug("onCutSuccess");
        Uri uri = Uri.parse(filePath);

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(getActivity(), uri);
        // Returns the duration as a decimal string of milliseconds, which is parsed below.
        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // release() declares IOException, hence the catch.
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        int duration = Integer.parseInt(time);

        // Produces an eight-digit year-month-day string in the default locale, stored with the
        // call.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        Call call = new Call(selectedCall.getPhoneNumber(),
                selectedCall.getPeopleName(), selectedCall.getType(), System.currentTimeMillis(),
                "", false, filePath, duration, df.format(new Date()));
        // insertCall returns a long row id, narrowed to int to match Call ids.
        call.setId((int) callDatabase.insertCall(call));
        // With isNew set, the first play of this record adds it to the played-ids string.
        call.isNew = true;
        // Index 0 puts the newest recording at the top.
        calls.add(0, call);
        callAdapter.notifyDataSetChanged();
    }

    private void showRenameDialog() {
        // Works on the row chosen through the more menu, not on the call passed to onRename.
        final Call call = calls.get(selectedIndex);
        View view = View.inflate(getContext(), R.layout.dialog_edit, null);
        final EditText editText = view.findViewById(R.id.edit_text);

        if (!TextUtils.isEmpty(call.getPeopleName())) {
            editText.setText(call.getPeopleName());
            // Preselecting the old name lets typing replace it at once.
            editText.selectAll();
        }

        lockDialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_rename)
                .setView(view)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String newName = editText.getText().toString().trim();
                        call.setPeopleName(newName);
                        // A result above zero means at least one row was updated; otherwise the
                        // in-memory change is not shown.
                        if (callDatabase.updateCall(call) > 0) {
                            calls.set(selectedIndex, call);
                            callAdapter.notifyItemChanged(selectedIndex);
                            // Also updates the header when the renamed record is the one selected
                            // for playback.
                            if (call.isSelected) {
                                peopleNameText.setText(call.getPeopleName());
                            }
                            Toast.makeText(getActivity(), R.string.rename_success,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), R.string.msg_error_rename_call,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();
        // getWindow() can be null, so it is checked. SOFT_INPUT_STATE_VISIBLE opens the keyboard
        // together with the dialog.
        if (lockDialog.getWindow() != null) {
            lockDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams
                    .SOFT_INPUT_STATE_VISIBLE);
            lockDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        lockDialog.show();
    }

    private void showEditNoteDialog(final Call call) {
        View view = View.inflate(getContext(), R.layout.dialog_edit, null);
        final EditText editText = view.findViewById(R.id.edit_text);
        if (!TextUtils.isEmpty(call.getNote())) {
            editText.setText(call.getNote());
            // Puts the cursor after the existing note so typing appends.
            editText.setSelection(call.getNote().length());
        }
        lockDialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_edit_note)
                .setView(view)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String newNote = editText.getText().toString().trim();
                        call.setNote(newNote);
                        if (callDatabase.updateCall(call) > 0) {
                            // Writes back at selectedIndex, the row whose menu was opened.
                            calls.set(selectedIndex, call);
                            callAdapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(getActivity(), R.string.msg_error_update_record,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();
        if (lockDialog.getWindow() != null) {
            lockDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams
                    .SOFT_INPUT_STATE_VISIBLE);
            lockDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        lockDialog.show();
    }

    private void showDeleteDialog(final Call call) {
        // Hands the builder to showLockDialog; the record is removed only when OK is pressed.
        showLockDialog(new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_delete)
                .setMessage(R.string.confirm_delete_record)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        deleteCall(call);
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null));
    }

    /**
     * Deletes the database row first. Only then is the file removed, and the played id is cleared
     * only if the file deletion succeeds. The list entry at selectedIndex is removed whenever the
     * row was deleted.
     */
    private void deleteCall(Call call) {
        if (callDatabase.deleteCall(call) > 0) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String ids = preferences.getString("played_record_ids", ";");
            File file = new File(call.getFilePath());
            if (file.exists()) {
                if (file.delete()) {
                    // Removes ";id;" and keeps one separator. For example, deleting 7 from
                    // ";12;7;" leaves ";12;".
                    ids = ids.replace(";" + call.getId() + ";", ";");
                    preferences.edit().putString("played_record_ids", ids).apply();
                    ToastHelper.show(getActivity(), getString(R.string.msg_delete_record_success),
                            Toast.LENGTH_SHORT);
                }
            }
            calls.remove(selectedIndex);
            callAdapter.notifyDataSetChanged();
        } else {
            Toast.makeText(getActivity(), R.string.msg_delete_record_fail,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * While audio plays, updates the position text and seek bar and posts itself again after 200
     * ms. Once playback stops, it simply does not re-post, which ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer.isPlaying()) {
                long totalDuration = mediaPlayer.getDuration();
                long currentDuration = mediaPlayer.getCurrentPosition();
                currentDurationText.setText(AppUtils.formatDuration(currentDuration));
                // toProgress maps the position in milliseconds onto the seek bar's progress range.
                int progress = AppUtils.toProgress(currentDuration, totalDuration);
                seekBar.setProgress(progress);
                handler.postDelayed(this, 200);
            }
        }
    };

    /**
     * Pauses when the screen is no longer visible; nothing resumes it automatically, so the user
     * presses play again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playPauseButton.setImageResource(R.drawable.ic_pause);
            handler.removeCallbacks(progressUpdater);
        }
    }

    @Override
    public void onDestroy() {
        // Pending callbacks are removed before the handler is nulled, so no queued run touches the
        // released player.
        handler.removeCallbacks(progressUpdater);
        handler = null;
        mediaPlayer.release();
        mediaPlayer = null;
        super.onDestroy();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the updater while dragging, so it does not pull the thumb back to the playing
        // position.
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        handler.removeCallbacks(progressUpdater);
        int duration = mediaPlayer.getDuration();
        int progress = this.seekBar.getProgress();
        // toPosition converts the thumb's progress back into milliseconds. Restarting the updater
        // is harmless when paused, because it runs once and stops.
        int currentDuration = AppUtils.toPosition(progress, duration);
        currentDurationText.setText(AppUtils.formatDuration(currentDuration));
        mediaPlayer.seekTo(currentDuration);
        handler.post(progressUpdater);
    }

    /**
     * Marks the playing recording after a reload, since freshly loaded calls carry no selection.
     */
    private void refreshCallSelection() {
        for (Call call : calls) {
            call.isSelected = call.getId() == playingCallId;
        }
        callAdapter.notifyDataSetChanged();
    }

    /**
     * This runs on a pool thread and only reads the database; onPostExecute puts the calls into
     * the list the adapter reads, on the UI thread.
     */
    private List<Call> loadCalls() {
        return callDatabase.searchCalls(phoneNumber);
    }

    /**
     * Holds the fragment only weakly, so a slow query does not keep it in memory; every get() may
     * return null.
     */
    private static class LoadCallsTask extends AsyncTask<Void, Void, List<Call>> {
        private WeakReference<PlayRecordFragment> ownerRef;

        LoadCallsTask(PlayRecordFragment playRecordFragment) {
            ownerRef = new WeakReference<>(playRecordFragment);
        }

        @Override
        protected List<Call> doInBackground(Void... voids) {
            // Returns null when the fragment is already gone, and the load is skipped.
            return ownerRef.get() != null ? ownerRef.get().loadCalls() : null;
        }

        @Override
        protected void onPostExecute(List<Call> loaded) {
            // Checked again because the fragment may have been collected while the query ran.
            if (ownerRef.get() != null) {
                ownerRef.get().calls.clear();
                ownerRef.get().calls.addAll(loaded);
                ownerRef.get().refreshCallSelection();
            }
        }
    }
}
