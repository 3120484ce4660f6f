/*
 * Shows the excluded numbers as a selectable list and edits the string that stores them.
 * loadNumbers parses the preference, pairs each number with its saved name and photo, and gives
 * the result to the adapter. onMenuItemClick rewrites the preference without the selected numbers
 * and then calls loadNumbers again. Row taps and back presses go through updateSelectionState,
 * which keeps the toolbar title and the delete action in step with the adapter's selection.
 */
package com.wellatix.recordcall.pro.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellatix.recordcall.pro.R;
import com.wellatix.recordcall.pro.adapter.ContactAdapter;
import com.wellatix.recordcall.pro.model.Contact;
import com.wellatix.recordcall.pro.util.AppUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the numbers in the "excluded_numbers" preference ("111;222;") with the names and photos
 * ContactSelectFragment saved for them. btn_action adds numbers from the contacts; tapping rows
 * selects them, and the delete action removes the selected numbers.
 */
public class ExcludedNumbersFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener {
    private Toolbar toolbar;
    private MenuItem deleteMenuItem;
    private ContactAdapter adapter;
    /**
     * Backing list given to the adapter. It belongs to the fragment instance, so it outlives the
     * view and is cleared each time the view is built again.
     */
    private final List<Contact> contacts = new ArrayList<>();

    public static ExcludedNumbersFragment newInstance() {
        return new ExcludedNumbersFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_excluded_numbers);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        toolbar.inflateMenu(R.menu.menu_excluded_numbers);
        toolbar.setOnMenuItemClickListener(this);
        // Kept so updateSelectionState can show the delete action only while rows are selected; it
        // starts hidden.
        deleteMenuItem = toolbar.getMenu().findItem(R.id.action_delete);
        deleteMenuItem.setVisible(false);

        // This screen uses neither the search field nor the progress bar, because it reads its
        // data from preferences without a load step.
        view.findViewById(R.id.edit_search).setVisibility(View.GONE);
        view.findViewById(R.id.progress_bar).setVisibility(View.GONE);
        view.findViewById(R.id.btn_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker replaces this screen on the back stack. Returning pops back here,
                // rebuilds the view, and loadNumbers then shows the numbers just added.
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.main_layout, ContactSelectFragment.newInstance())
                        .addToBackStack(null)
                        .commit();
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Without this, a rebuilt view would start its new adapter with the rows of the previous
        // one.
        contacts.clear();
        adapter = new ContactAdapter(getActivity(), contacts);
        adapter.setListener(new ContactAdapter.ContactSelectListener() {
            @Override
            public void onContactClick(int position) {
                updateSelectionState();
            }
        });
        recyclerView.setAdapter(adapter);
        // Must run last, because it calls updateSelectionState, which needs the adapter, toolbar
        // and deleteMenuItem set above.
        loadNumbers();
    }

    /**
     * Reads the stored numbers again; a number picked twice is listed once.
     */
    private void loadNumbers() {
        // Example: "111;222;111;" splits to 111, 222, 111, since split drops the trailing empty
        // piece, and the set keeps 111, 222 in first-seen order. An empty preference gives one
        // empty piece, which is skipped below, so the list is empty.
        Set<String> numbers = new LinkedHashSet<>();
        for (String number : AppUtils.getPreferences(getActivity()).getString("excluded_numbers", "").split(";")) {
            if (!TextUtils.isEmpty(number)) {
                numbers.add(number);
            }
        }
        SharedPreferences names = AppUtils.getNamePreferences(getActivity());
        SharedPreferences photos = AppUtils.getPhotoPreferences(getActivity());
        List<Contact> list = new ArrayList<>();
        for (String number : numbers) {
            list.add(new Contact(number, names.getString(number, null), photos.getString(number, null)));
        }
        contacts.clear();
        contacts.addAll(list);
        adapter.replaceContacts(list);
        // Old selections refer to the previous rows, so they are dropped, and the title and delete
        // action are reset.
        adapter.clearSelection();
        updateSelectionState();
    }

    private void updateSelectionState() {
        int size = adapter.getSelectedCount();
        if (size == 0) {
            toolbar.setTitle(R.string.title_excluded_numbers);
        } else {
            toolbar.setTitle(String.valueOf(size));
        }
        deleteMenuItem.setVisible(size > 0);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            Set<String> removed = new LinkedHashSet<>();
            for (Contact contact : adapter.getSelectedContacts()) {
                removed.add(contact.phoneNumber);
            }
            StringBuilder kept = new StringBuilder();
            // Filters the stored string rather than the shown list, so every copy of a removed
            // number goes. Example: "111;222;111;" with 111 selected becomes "222;".
            for (String number : AppUtils.getPreferences(getActivity()).getString("excluded_numbers", "").split(";")) {
                if (!TextUtils.isEmpty(number) && !removed.contains(number)) {
                    kept.append(number).append(';');
                }
            }
            // apply writes to disk later but updates the in-memory preferences at once, so the
            // loadNumbers call that follows already reads the new string.
            AppUtils.getPreferences(getActivity()).edit().putString("excluded_numbers", kept.toString()).apply();
            loadNumbers();
            return true;
        }
        return false;
    }

    /**
     * Back first clears a selection, then leaves the screen.
     */
    @Override
    public void goBack() {
        // adapter is null before the view exists; in that case back goes straight to the base
        // behaviour.
        if (adapter != null && adapter.getSelectedCount() > 0) {
            adapter.clearSelection();
            updateSelectionState();
        } else {
            super.goBack();
        }
    }
}
