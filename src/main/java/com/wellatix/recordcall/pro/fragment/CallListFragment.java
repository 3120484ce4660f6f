/*
 * Shows recorded calls as a list grouped under day headers, loading them from the call database on
 * a background task according to a filter passed in the arguments. newInstance stores the filter,
 * onCreate reads it, and onViewCreated wires CallAdapter inside SectionedAdapter. onResume or
 * refresh start a LoadCallsTask, which runs loadCalls then buildSections off the main thread and
 * hands the sections to showSections. Row and action sheet events (rename, note, delete, cut,
 * play) write to the database, update the shared calls list and adapters, and reload sibling tabs
 * found through MainFragment. Played records are kept as a ";"-delimited id string in default
 * SharedPreferences.
 */
package com.wellatix.recordcall.pro.fragment;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.wellatix.recordcall.pro.MainActivity;
import com.wellatix.recordcall.pro.MyApplication;
import com.wellatix.recordcall.pro.R;
import com.wellatix.recordcall.pro.adapter.CallAdapter;
import com.wellatix.recordcall.pro.adapter.SectionedAdapter;
import com.wellatix.recordcall.pro.model.Call;
import com.wellatix.recordcall.pro.model.Section;
import com.wellatix.recordcall.pro.util.CallDatabaseHelper;
import com.wellatix.recordcall.pro.util.Logger;
import com.wellatix.recordcall.pro.view.ToastHelper;
import com.wellatix.ringdroid.AudioEditorFragment;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Listens to three sources: CallAdapter for row clicks and selection, CallActionSheet for the
 * per-call actions, and AudioEditorFragment for the result of a cut.
 */
public class CallListFragment extends BaseFragment implements CallAdapter.CallActionListener
        , CallActionSheet.CallActionListener, AudioEditorFragment.AudioEditorListener {

    /**
     * Filter values are stored under "extra_call_filter" and matched in loadCalls,
     * refreshFavoriteTab and refreshRelatedTabs.
     */
    public static final String FILTER_ALL_CALLS = "filter_all_calls";
    public static final String FILTER_INCOMING_CALL = "filter_incoming_call";
    public static final String FILTER_OUTGOING_CALL = "filter_outgoing_call";
    public static final String FILTER_CALLS_HISTORY = "filter_calls_history";
    public static final String FILTER_FAVORITE_CALL = "filter_favorite_call";
    public static final String FILTER_SEARCH_CALL = "filter_search_call";
    /**
     * Static, so it is shared by every instance and holds the number of the row whose action sheet
     * was opened last in any list.
     */
    public static String selectedPhoneNumber;

    private String filter;
    /**
     * Holds the phone number for the history filter and the query text for the search filter, and
     * is passed to the repository as is.
     */
    private String filterPhoneNumber;

    private TextView emptyText;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Created once in onViewCreated and passed to CallAdapter. It is refilled on the background
     * thread by loadCalls, and row handlers index into it by adapter position.
     */
    private List<Call> calls;
    private CallDatabaseHelper callRepository;
    private CallAdapter callListAdapter;
    private SectionedAdapter sectionAdapter;
    /**
     * Remembered by onCut so that onCutSuccess can copy its number, name and type onto the new cut
     * recording.
     */
    private Call selectedCall;
    /**
     * Set by onMoreClick when the action sheet opens. Rename, edit note and delete act on the row
     * at this index, not on the call the sheet passes back.
     */
    private int selectedPosition = 0;
    private String emptyMessage;
    /**
     * The newest load. refresh cancels it before replacing it, and onCancelled compares against it
     * to tell a replaced task from the current one.
     */
    private LoadCallsTask loadTask;
    /**
     * Checked between rows in buildSections and again in showResult, so a cancelled load stops
     * early and never reaches the views.
     */
    private boolean loadCancelled;

    /**
     * Without a phone number, loadCalls passes null to the repository if the history or search
     * filter is chosen.
     */
    public static CallListFragment newInstance(String filter) {
        CallListFragment callListFragment = new CallListFragment();
        Bundle args = new Bundle();
        args.putString("extra_call_filter", filter);
        callListFragment.setArguments(args);
        return callListFragment;
    }

    /**
     * Used for the history and search filters, whose repository queries take the phone number or
     * query text.
     */
    public static CallListFragment newInstance(String filter, String phoneNumber) {
        CallListFragment callListFragment = new CallListFragment();
        Bundle args = new Bundle();
        args.putString("extra_call_filter", filter);
        args.putString("extra_phone_number", phoneNumber);
        callListFragment.setArguments(args);
        return callListFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the application context so the database helper does not hold on to this fragment's
        // activity.
        callRepository = CallDatabaseHelper.getInstance(MyApplication.getAppContext());

        // Without arguments, filter stays null.
        if (getArguments() != null) {
            filter = getArguments().getString("extra_call_filter");
            filterPhoneNumber = getArguments().getString("extra_phone_number");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calls_list, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);

        RecyclerView callList = view.findViewById(R.id.rv_call);
        // Row changes do not alter the RecyclerView's own size, so it skips a relayout on each
        // data change.
        callList.setHasFixedSize(true);
        callList.setLayoutManager(new LinearLayoutManager(getActivity()));
        calls = new ArrayList<>();
        callListAdapter = new CallAdapter(getActivity(), calls);
        callListAdapter.setListener(this);
        // SectionedAdapter wraps CallAdapter and places the day headers from setSections at the
        // row indexes they carry.
        sectionAdapter = new SectionedAdapter(getActivity(), callListAdapter);
        callList.setAdapter(sectionAdapter);

        emptyText = view.findViewById(R.id.text_no_record);
    }


    @Override
    public void onResume() {
        super.onResume();

        // refresh clears the selection, so the reload is skipped while rows are selected in action
        // mode, keeping the selection when the user returns.
        if (callListAdapter.getSelectedCount() == 0) {
            refresh();
        }
    }

    /**
     * Used by a search screen to run a new query in place. The text goes to searchCalls or
     * getCallsByNumber depending on the filter.
     */
    public void filterByPhoneNumber(String phoneNumber) {
        filterPhoneNumber = phoneNumber;
        refresh();
    }


    /**
     * Runs on the background thread from LoadCallsTask.doInBackground, so it must not touch views;
     * showSections applies the result later on the main thread.
     */
    public List<Section> loadSections() {
        loadCalls();
        return buildSections();
    }

    /**
     * Walks calls in order and opens a section at the first row of each created day. A day seen
     * again after another day gets no new header, so rows must arrive grouped by day. For example,
     * days D1, D1, D2 give sections at indexes 0 and 2. It returns an empty list when nothing is
     * loaded, the fragment is detached, or the load was cancelled.
     */
    public List<Section> buildSections() {
        List<Section> sections = new ArrayList<>();

        if (!isAdded() || loadCancelled) {
            // Skip when detached or loading was cancelled
            return sections;
        }

        // The header text comes from sdfTitle. sdfCreatedDay produces today's key in the same
        // "yyyyMMdd" form that onCutSuccess uses when it stores createdDay.
        SimpleDateFormat sdfTitle = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault());
        SimpleDateFormat sdfCreatedDay = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

        // Used only to tell whether a day already has a section; the list order comes from the
        // loop itself.
        HashMap<String, Integer> sectionMap = new LinkedHashMap<>();
        Call call;
        String createdDay;

        if (calls == null || calls.isEmpty()) {
            return sections;
        }

        for (int i = 0; i < calls.size(); i++) {
            if (!isAdded() || loadCancelled) {
                // Stop when detached or loading was cancelled
                return sections;
            }

            call = calls.get(i);
            createdDay = call.getCreatedDay();

            // The stored index is never read back; the map only serves as a seen-set of days.
            if (sectionMap.get(createdDay) == null) {
                // Mark section by created day
                sectionMap.put(createdDay, i);

                // First section is today
                if (i == 0 && sdfCreatedDay.format(new Date()).equals(createdDay)) {
                    // Only a section at index 0 can read as today. A today header at any other
                    // index is shown as a formatted date.
                    sections.add(new Section(i, getString(R.string.today)));
                } else {
                    // The title is formatted from the call's timestamp, not from the createdDay
                    // key, so both are expected to fall on the same day.
                    sections.add(new Section(i, sdfTitle.format(new Date(call.getCallAt()))));
                }

            }
        }

        return sections;
    }

    /**
     * Runs on the background thread. emptyMessage is set here and read by showSections on the main
     * thread after the task completes.
     */
    public void loadCalls() {

        // filter comes from the arguments. If newInstance was never used, it is null, and
        // switching on a null String throws a NullPointerException. An unknown value falls back to
        // all calls.
        // A load that a later refresh cancelled may still have added its rows after that refresh
        // cleared the list, so each load starts from an empty list.
        calls.clear();
        switch (filter) {

            case FILTER_ALL_CALLS:
                calls.addAll(callRepository.getAllCalls());
                emptyMessage = getString(R.string.msg_no_call_record);
                break;
            case FILTER_INCOMING_CALL:
                calls.addAll(callRepository.getIncomingCalls());
                emptyMessage = getString(R.string.msg_no_incoming_call_record);
                break;
            case FILTER_OUTGOING_CALL:
                calls.addAll(callRepository.getOutgoingCalls());
                emptyMessage = getString(R.string.msg_no_outgoing_call_record);
                break;
            case FILTER_CALLS_HISTORY:
                // History reuses filterPhoneNumber as the number whose calls are listed.
                calls.addAll(callRepository.getCallsByNumber(filterPhoneNumber));
                emptyMessage = getString(R.string.msg_no_call_record);
                break;
            case FILTER_FAVORITE_CALL:
                calls.addAll(callRepository.getFavoriteCalls());
                emptyMessage = getString(R.string.msg_no_fav_call_record);
                break;
            case FILTER_SEARCH_CALL:
                // Search passes the same field as free query text.
                calls.addAll(callRepository.searchCalls(filterPhoneNumber));
                emptyMessage = getString(R.string.msg_not_found_call_record);
                break;
            default:
                calls.addAll(callRepository.getAllCalls());
                emptyMessage = getString(R.string.msg_no_call_record);
        }

    }


    /**
     * Must run on the main thread, since it touches views and starts an AsyncTask. A running task
     * is cancelled with interruption, which makes AsyncTask call onCancelled instead of
     * onPostExecute. A finished or pending task is only dropped.
     */
    public void refresh() {

        if (loadTask != null) {
            if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadTask.cancel(true);
            }
            loadTask = null;
        }

        // The list stays visible with its spinner during the load, and the empty text is hidden
        // until showSections decides.
        refreshLayout.setVisibility(View.VISIBLE);
        refreshLayout.setRefreshing(true);
        emptyText.setVisibility(View.GONE);

        // Reset adapter before refresh data
        calls.clear();
        // Clearing the selection here is why onResume avoids refreshing while rows are selected.
        callListAdapter.clearSelection();
        callListAdapter.resetPlayedRecords();

        // Refresh data. Loads run one after another, so a cancelled load still running is done
        // with the list before the next one fills it.
        loadTask = new LoadCallsTask(this);
        // The LoadCallsTask constructor resets loadCancelled to false, so it must be created after
        // any cancellation above.
        loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }


    /**
     * Called on the main thread from showResult. An empty list swaps the list for the empty text
     * holding the message chosen by loadCalls.
     */
    private void showSections(List<Section> sections) {
        if (sections.isEmpty()) {
            // Show empty view
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(emptyMessage);
            refreshLayout.setVisibility(View.GONE);
        } else {
            // Hide empty view
            emptyText.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
            // toArray fills the sized array directly, since its length matches the list.
            Section[] dummy = new Section[sections.size()];
            sectionAdapter.setSections(sections.toArray(dummy));

            // Reset played record ids
            callListAdapter.resetPlayedRecords();

            sectionAdapter.notifyDataSetChanged();
        }

        // Finish refresh
        refreshLayout.setRefreshing(false);
    }


    /**
     * Called after a call's favourite state changes. Only the tab filters reload the favourite
     * tab; history, search and a null filter return before the switch.
     */
    public void refreshFavoriteTab() {
        if (!(getActivity() instanceof MainActivity) || TextUtils.isEmpty(filter)) {
            return;
        }

        switch (filter) {
            case FILTER_ALL_CALLS:
            case FILTER_INCOMING_CALL:
            case FILTER_OUTGOING_CALL:
            case FILTER_FAVORITE_CALL:

                Fragment mainFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.main_layout);

                if (mainFragment instanceof MainFragment) {
                    // The tab indexes are MainFragment positions. A favourite toggled in any tab
                    // reloads the favourite tab, 3.
                    CallListFragment favoriteFragment = ((MainFragment) mainFragment).getListFragment(3);

                    if (favoriteFragment != null) {
                        favoriteFragment.refresh();
                    }
                }
                break;
        }
    }

    /**
     * The current tab is not reloaded because callers update this fragment's own list in place.
     * History and search filters fall through the switch and reload nothing.
     */
    public void refreshRelatedTabs() {
        if (!(getActivity() instanceof MainActivity) || TextUtils.isEmpty(filter)) {
            return;
        }

        CallListFragment callFragment;
        Fragment mainFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.main_layout);

        if (!(mainFragment instanceof MainFragment)) {
            return;
        }

        // Each filter reloads the other tabs that can hold the same calls. These indexes must
        // stay in step with MainFragment's tab order: 0 all, 1 incoming, 2 outgoing, 3 favourite.
        switch (filter) {
            case FILTER_ALL_CALLS:
                callFragment = ((MainFragment) mainFragment).getListFragment(1);
                if (callFragment != null) {
                    callFragment.refresh();
                }
                callFragment = ((MainFragment) mainFragment).getListFragment(2);
                if (callFragment != null) {
                    callFragment.refresh();
                }
                callFragment = ((MainFragment) mainFragment).getListFragment(3);
                if (callFragment != null) {
                    callFragment.refresh();
                }
                break;

            case FILTER_INCOMING_CALL:
                callFragment = ((MainFragment) mainFragment).getListFragment(0);
                if (callFragment != null) {
                    callFragment.refresh();
                }

                callFragment = ((MainFragment) mainFragment).getListFragment(3);
                if (callFragment != null) {
                    callFragment.refresh();
                }

                break;

            case FILTER_OUTGOING_CALL:
                callFragment = ((MainFragment) mainFragment).getListFragment(3);
                if (callFragment != null) {
                    callFragment.refresh();
                }

                callFragment = ((MainFragment) mainFragment).getListFragment(0);
                if (callFragment != null) {
                    callFragment.refresh();
                }

                break;

            case FILTER_FAVORITE_CALL:
                callFragment = ((MainFragment) mainFragment).getListFragment(2);
                if (callFragment != null) {
                    callFragment.refresh();
                }
                callFragment = ((MainFragment) mainFragment).getListFragment(0);
                if (callFragment != null) {
                    callFragment.refresh();
                }
                callFragment = ((MainFragment) mainFragment).getListFragment(1);
                if (callFragment != null) {
                    callFragment.refresh();
                }
                break;
        }
    }

    /**
     * The row comes from selectedPosition, which onMoreClick set when the sheet opened.
     */
    private void showRenameDialog() {
        final Call call = calls.get(selectedPosition);
        View view = View.inflate(getContext(), R.layout.dialog_edit, null);
        final EditText editText = view.findViewById(R.id.edit_text);

        if (!TextUtils.isEmpty(call.getPeopleName())) {
            editText.setText(call.getPeopleName());
            // Selecting the whole current name lets typing replace it at once.
            editText.selectAll();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        lockDialog = builder
                .setTitle(R.string.action_rename)
                .setView(view)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The text is trimmed, so blank input saves an empty name.
                        String name = editText.getText().toString().trim();
                        call.setPeopleName(name);

                        // updateCall returns the number of rows changed, and any count above zero
                        // counts as success.
                        int count = callRepository.updateCall(call);

                        if (count > 0) {
                            refreshRelatedTabs();
                            calls.set(selectedPosition, call);
                            callListAdapter.notifyDataSetChanged();
                            Toast.makeText(getActivity(), R.string.rename_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), R.string.msg_error_rename_call, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null).create();

        if (lockDialog.getWindow() != null) {
            // Opens the keyboard with the dialog so the user can type at once.
            lockDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            lockDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        lockDialog.show();
    }

    private void showEditNoteDialog(final Call call) {
        View view = View.inflate(getContext(), R.layout.dialog_edit, null);
        final EditText editText = view.findViewById(R.id.edit_text);

        if (!TextUtils.isEmpty(call.getNote())) {
            editText.setText(call.getNote());
            // Puts the cursor after the existing note so typing appends to it.
            editText.setSelection(call.getNote().length());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        lockDialog = builder
                .setTitle(R.string.action_edit_note)
                .setView(view)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String note = editText.getText().toString().trim();
                        call.setNote(note);

                        int count = callRepository.updateCall(call);

                        if (count > 0) {
                            refreshRelatedTabs();
                            calls.set(selectedPosition, call);
                            callListAdapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(getActivity(), R.string.msg_error_update_record, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null).create();
        if (lockDialog.getWindow() != null) {
            lockDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            lockDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        lockDialog.show();
    }

    /**
     * Deletion only runs after the user confirms with the positive button.
     */
    private void confirmDelete(final Call call) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.action_delete)
                .setMessage(R.string.confirm_delete_record)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteCall(call);
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null);

        showLockDialog(builder);
    }

    /**
     * Deletes the database row first and, on success, the recording file. The played id and the
     * success toast are only handled when the file existed and was deleted.
     */
    private void deleteCall(Call call) {
        int count = callRepository.deleteCall(call);

        if (count > 0) {
            refreshRelatedTabs();

            // Remove deleted id from played list
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String ids = pref.getString("played_record_ids", ";");

            // Delete record file
            File file = new File(call.getFilePath());
            if (file.exists() && file.delete()) {
                // Remove deleted ids In played ids
                ids = ids.replace(";" + call.getId() + ";", ";");
                pref.edit().putString("played_record_ids", ids).apply();

                ToastHelper.show(getActivity(), getString(R.string.msg_delete_record_success), Toast.LENGTH_SHORT);
            }

            // Removes by selectedPosition, the row whose sheet was opened, and the sections are
            // rebuilt because the removal shifts later indexes.
            calls.remove(selectedPosition);
            List<Section> sections = buildSections();
            Section[] dummy = new Section[sections.size()];
            sectionAdapter.setSections(sections.toArray(dummy));
            callListAdapter.notifyItemChanged(selectedPosition);
            sectionAdapter.notifyDataSetChanged();

            // Show empty view if there are no records available.
            if (sections.isEmpty()) {
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText(this.emptyMessage);
                refreshLayout.setVisibility(View.GONE);
            }
        } else {
            Toast.makeText(getActivity(), R.string.msg_delete_record_fail, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onRename(Call call) {
        showRenameDialog();
    }

    @Override
    public void onEditNote(Call call) {
        showEditNoteDialog(call);
    }

    @Override
    public void onDelete(Call call) {
        confirmDelete(call);
    }

    /**
     * selectedCall is kept for onCutSuccess, and this fragment is passed as the editor's listener
     * to receive the result.
     */
    @Override
    public void onCut(Call call) {
        selectedCall = call;

        Fragment mainFragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.main_layout);
        if (mainFragment instanceof SearchFragment) {
            // Update call and clear searched before open cut fragment
            ((SearchFragment) mainFragment).clearSearchFocus();
        }

        // The editor replaces the main layout and goes on the back stack, so Back returns to the
        // list.
        AudioEditorFragment audioEditorFragment = AudioEditorFragment.newInstance(call.getFilePath(), this);

        requireActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_layout, audioEditorFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Fired by CallAdapter when a row changes, and used only to reload the favourite tab.
     */
    @Override
    public void onCallsChanged() {
        refreshFavoriteTab();
    }

    /**
     * Checks that the file exists first, so a missing recording is neither marked as played nor
     * opened.
     */
    @Override
    public void onItemClick(int position) {
        File file = new File(calls.get(position).getFilePath());

        if (!file.exists()) {
            ToastHelper.show(getActivity(), getString(R.string.msg_record_file_not_exist), Toast.LENGTH_SHORT);
            return;
        }

        Call call = calls.get(position);

        // Save played audio ids to pref
        if (call.isNew) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String ids = pref.getString("played_record_ids", ";");

            // Prepends the id, so ";" becomes ";12;" and then ";7;12;". The contains check stops
            // duplicates.
            if (!ids.contains(";" + call.getId() + ";")) {
                ids = ";" + call.getId() + ids;
                pref.edit().putString("played_record_ids", ids).apply();
            }
        }

        // Open audio player
        Fragment mainFragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.main_layout);
        if (mainFragment instanceof SearchFragment) {
            // Update call and clear searched before open play record fragment
            ((SearchFragment) mainFragment).clearSearchFocus();
        }

        PlayRecordFragment playFragment = PlayRecordFragment.newInstance(call.getId(),
                call.getPhoneNumber(), call.getPeopleName(), call.getFilePath());

        // commitAllowingStateLoss lets the transaction run even after the activity saved its
        // state, where commit would throw, at the cost of the change being lost on restore.
        requireActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_layout, playFragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Selection changes only update the action mode title with the adapter's current count.
     */
    @Override
    public void onItemSelect(int position) {
        updateMainTitle(callListAdapter.getSelectedCount());
    }

    /**
     * Starts action mode before setting the title, so the count has a bar to show in.
     */
    public void updateMainTitle(int selectedCount) {
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();

            mainActivity.startActionMode();

            // Update title
            mainActivity.updateActionMode(selectedCount);
        }
    }


    /**
     * Stores both the static selectedPhoneNumber and selectedPosition before opening the sheet,
     * because the rename, note and delete handlers read them later.
     */
    @Override
    public void onMoreClick(int position) {
        Fragment mainFragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.main_layout);

        if (mainFragment instanceof SearchFragment) {
            // Hide keyboard
            ((SearchFragment) mainFragment).clearSearchFocus();
        }

        selectedPhoneNumber = calls.get(position).getPhoneNumber();
        selectedPosition = position;
        Call call = calls.get(position);
        // The sheet gets only the id and colour plus this fragment as listener, and it reports
        // actions back through the CallActionSheet callbacks.
        CallActionSheet callActionSheet = CallActionSheet.newInstance(call.getId(), call.getColor(), this);
        callActionSheet.show(requireActivity().getSupportFragmentManager(), CallActionSheet.TAG);
    }

    @Override
    public void onIconClick(int position) {
        updateMainTitle(callListAdapter.getSelectedCount());
    }

    /**
     * Lets callers disable pull to refresh, for example while rows are selected.
     */
    public void setRefreshEnabled(boolean enabled) {
        refreshLayout.setEnabled(enabled);
    }


    /**
     * Notifies the adapter only when something was selected, so no rebind happens otherwise.
     */
    public void clearSelection() {
        if (callListAdapter.getSelectedCount() > 0) {
            callListAdapter.clearSelection();
            callListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Deletes each selected call from the database, its file, the list and the played ids. The
     * results of deleteCall and delete are not checked, so each row leaves the list either way.
     * The ids string is edited in memory and written once after the loop.
     */
    public void deleteSelected() {

        List<Call> selected = callListAdapter.getSelectedCalls();
        if (selected.isEmpty()) {
            return;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String ids = pref.getString("played_record_ids", ";");

        // Delete calls
        for (Call call : selected) {

            callRepository.deleteCall(call);

            // Delete record file
            File file = new File(call.getFilePath());
            if (file.exists()) {
                file.delete();
            }

            // Removes by object, not index, since positions shift as earlier rows go.
            calls.remove(call);

            // Remove deleted ids In played ids
            ids = ids.replace(";" + call.getId() + ";", ";");
        }

        pref.edit().putString("played_record_ids", ids).apply();

        // Refresh section adapter
        List<Section> sections = buildSections();
        Section[] dummy = new Section[sections.size()];
        sectionAdapter.setSections(sections.toArray(dummy));

        callListAdapter.notifyDataSetChanged();
        sectionAdapter.notifyDataSetChanged();

        // Show empty view if there are no records available.
        if (sections.isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(emptyMessage);
            refreshLayout.setVisibility(View.GONE);
        }

        refreshRelatedTabs();

        ToastHelper.show(getActivity(), getString(R.string.msg_delete_record_success), Toast.LENGTH_SHORT);
    }

    /**
     * Selects all unless all are already selected, and returns the new state. With 3 of 5 selected
     * it selects all five; with 5 of 5 it clears them. An empty list gives 0 == 0, so nothing is
     * selected.
     */
    public boolean toggleSelectAll() {

        // if all items are selected, deselect all items
        boolean select = callListAdapter.getSelectedCount() != calls.size();

        for (Call call : calls) {
            call.isSelected = select;
        }

        callListAdapter.notifyDataSetChanged();

        if (select) {
            // Select all calls
            callListAdapter.replaceSelection(calls);
            updateMainTitle(callListAdapter.getSelectedCount());
        } else {
            // Deselecting does not update the title; callers use the returned false to end action
            // mode.
            callListAdapter.replaceSelection(new ArrayList<Call>());
        }

        return select;
    }


    /**
     * Reads the cut file's duration in milliseconds from its metadata and inserts a new call
     * copying the remembered call's number, name and type. It is stamped with the current time and
     * today's "yyyyMMdd" day. Other tabs reload here, and this list reloads in onResume when it
     * shows again.
     */
    @Override
    public void onCutSuccess(String path) {
        Logger.debug("onCutSuccess");

        Uri audioUri = Uri.parse(path);

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(getActivity(), audioUri);
        String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            mmr.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        int duration = Integer.parseInt(durationStr);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

        Call newCall = new Call(selectedCall.getPhoneNumber(), selectedCall.getPeopleName(),
                selectedCall.getType(), System.currentTimeMillis(), "", false,
                path, duration, sdf.format(new Date()));
        callRepository.insertCall(newCall);

        refreshRelatedTabs();
    }


    /**
     * Static and holding the fragment only weakly, so a load still running does not keep a
     * destroyed fragment in memory.
     */
    private static class LoadCallsTask extends AsyncTask<Void, Void, List<Section>> {

        private WeakReference<CallListFragment> ownerRef;

        LoadCallsTask(CallListFragment callListFragment) {
            ownerRef = new WeakReference<>(callListFragment);
            // Runs on the main thread inside refresh, clearing a flag left by the previous
            // cancelled load before this one starts.
            ownerRef.get().loadCancelled = false;
        }

        @Override
        protected List<Section> doInBackground(Void... params) {
            // A null result, when the fragment is gone, is ignored by showResult.
            return ownerRef.get() != null ? ownerRef.get().loadSections() : null;
        }

        @Override
        protected void onPostExecute(List<Section> sections) {
            // Runs on the main thread, where showSections may touch the views.
            showResult(sections);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A task replaced by a newer refresh arrives here after the newer task has started,
            // so it must leave the flag alone, or the newer result would be dropped.
            if (ownerRef.get() != null && ownerRef.get().loadTask == this) {
                ownerRef.get().loadCancelled = true;
            }

            Logger.debug("onCancelled");
        }

        /**
         * Shows sections only when the task produced them, the fragment still exists, and no
         * cancellation of the current load was recorded.
         */
        protected void showResult(List<Section> sections) {
            if (sections != null && ownerRef.get() != null && !ownerRef.get().loadCancelled) {
                ownerRef.get().showSections(sections);
            }
        }
    }

}
