/*
 * Shows the device contacts in a searchable, multi-select list and adds the chosen ones to the
 * excluded numbers kept in preferences. onViewCreated sets up the toolbar, search box and adapter
 * around an empty contacts list, then starts ContactLoadTask, which reads and sorts contacts off
 * the main thread and hands them to both the list and the adapter. Each click on a contact goes
 * through updateSelectionState, which switches the toolbar between its title and the selected
 * count. The select action stays hidden while nothing is selected. That action saves each chosen
 * contact's name and photo under its number, appends the numbers to excluded_numbers and pops this
 * fragment off the back stack.
 */
package com.wellatix.recordcall.pro.fragment;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.wellatix.recordcall.pro.R;
import com.wellatix.recordcall.pro.adapter.ContactAdapter;
import com.wellatix.recordcall.pro.model.Contact;
import com.wellatix.recordcall.pro.util.AppUtils;
import com.wellatix.recordcall.pro.view.ToastHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements the toolbar menu listener itself, so the select action reaches onMenuItemClick.
 */
public class ContactSelectFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener {
    private Toolbar toolbar;
    private EditText searchEdit;
    private RecyclerView recyclerView;
    private MenuItem selectMenuItem;
    private ContactAdapter adapter;
    private ProgressBar progressBar;
    /**
     * The same list instance is given to the adapter. It stays empty until the load task adds the
     * sorted contacts, and onMenuItemClick maps the adapter's selected positions into it.
     */
    private List<Contact> contacts;

    public static ContactSelectFragment newInstance() {
        return new ContactSelectFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_select_contact);
        toolbar.inflateMenu(R.menu.menu_select_contact);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        selectMenuItem = toolbar.getMenu().findItem(R.id.action_select);
        // Hidden until at least one contact is selected; updateSelectionState and goBack toggle it
        // afterwards.
        selectMenuItem.setVisible(false);

        searchEdit = view.findViewById(R.id.edit_search);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Jumps to the top before every edit, so the filtered results are seen from their
                // first row.
                recyclerView.scrollToPosition(0);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on the full current text at each change, not only on the typed
                // characters.
                adapter.filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        progressBar = view.findViewById(R.id.progress_bar);
        // Tints the loading spinner with the accent colour using MULTIPLY; it is hidden once the
        // load task finishes.
        progressBar.getIndeterminateDrawable()
                .setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.MULTIPLY);

        // The shared fragment_list layout has an action button that this screen does not use.
        view.findViewById(R.id.btn_action).setVisibility(View.GONE);

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        contacts = new ArrayList<>();
        adapter = new ContactAdapter(getActivity(), contacts);
        adapter.setListener(new ContactAdapter.ContactSelectListener() {
            @Override
            public void onContactClick(int position) {
                updateSelectionState();
            }
        });
        recyclerView.setAdapter(adapter);

        //load contacts
        ContactLoadTask loadTask = new ContactLoadTask();
        // The thread pool executor lets the load run alongside other AsyncTasks instead of waiting
        // in the default serial queue.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Driven only by the adapter's selected count. With 0 selected, search is enabled, the normal
     * title is shown and the select action is hidden. With, for example, 3 selected, search is
     * disabled, the title reads "3" and the select action is shown.
     */
    private void updateSelectionState() {
        int size = adapter.getSelectedCount();
        if (size == 0) {
            searchEdit.setEnabled(true);
            toolbar.setTitle(R.string.title_select_contact);
            selectMenuItem.setVisible(false);
        } else if (size > 0) {
            searchEdit.setEnabled(false);
            toolbar.setTitle(String.valueOf(size));
            selectMenuItem.setVisible(true);
        }
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_select) {
            // With nothing selected, the user gets a toast instead and the fragment stays open.
            int excludedSize = adapter.getSelectedCount();
            if (excludedSize > 0) {
                SharedPreferences prefs = AppUtils.getPreferences(getActivity());
                SharedPreferences.Editor nameEditor = AppUtils.getNamePreferences(getActivity()).edit();
                SharedPreferences.Editor photoEditor = AppUtils.getPhotoPreferences(getActivity()).edit();
                // excluded_numbers is one string in which every number ends with ';'. For example,
                // a stored "123;" plus a selected 456 becomes "123;456;".
                String excludedNumbers = prefs.getString("excluded_numbers", "");
                for (Integer index : adapter.getSelectedPositions()) {
                    Contact contact = contacts.get(index);
                    // Names and photo URIs go to two separate preference files, both keyed by the
                    // phone number.
                    nameEditor.putString(contact.phoneNumber, contact.peopleName);
                    photoEditor.putString(contact.phoneNumber, contact.photoUri);
                    excludedNumbers += contacts.get(index).phoneNumber + ";";
                }
                // All three editors are applied asynchronously, only after the loop has collected
                // every selected contact.
                nameEditor.apply();
                photoEditor.apply();
                prefs.edit().putString("excluded_numbers", excludedNumbers).apply();
                //return from this fragment
                getActivity().getSupportFragmentManager().popBackStack();
            } else {
                String message = getString(R.string.msg_no_select_contact);
                ToastHelper.show(getActivity(), message, Toast.LENGTH_SHORT);
            }
        }
        // Returns false even when the select action was handled.
        return false;
    }

    /**
     * overrides BaseFragment
     */
    @Override
    public void goBack() {
        // A back press with a selection only clears the selection and stays on this screen. Only a
        // back press with nothing selected leaves the screen.
        if (adapter.getSelectedCount() > 0) {
            adapter.clearSelection();
            toolbar.setTitle(R.string.title_select_contact);
            selectMenuItem.setVisible(false);
            searchEdit.setEnabled(true);
        } else {
            searchEdit.setEnabled(false);
            super.goBack();
        }
    }

    /**
     * Inner non-static task, so it can reach the fragment's views, list and adapter directly in
     * onPostExecute.
     */
    private class ContactLoadTask extends AsyncTask<Void, Void, List<Contact>> {

        @Override
        protected List<Contact> doInBackground(Void... voids) {
            List<Contact> list = AppUtils.getContacts(getContext());
            // Sorts by Contact's own natural ordering before the list reaches the main thread.
            Collections.sort(list);
            return list;
        }

        @Override
        protected void onPostExecute(List<Contact> list) {
            super.onPostExecute(list);
            progressBar.setVisibility(View.GONE);
            // Both the shared list and the adapter receive the data here, on the main thread that
            // reads and filters them, and a search typed meanwhile filters the loaded contacts.
            contacts.addAll(list);
            adapter.replaceContacts(list);
            adapter.filter(searchEdit.getText().toString());
            adapter.notifyDataSetChanged();
        }
    }
}
