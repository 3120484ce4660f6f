/*
 * Hosts a search field over a child CallListFragment and forwards each typed or submitted query to
 * it as a phone-number filter. The child starts in the search filter mode with an empty term. The
 * public methods pass refresh, selection and delete actions through to it and do nothing while it
 * does not exist yet.
 */
package com.wellatix.recordcall.pro.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellatix.recordcall.pro.R;

public class SearchFragment extends BaseFragment {
    private SearchView searchView;
    private CallListFragment callListFragment;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
        searchView = view.findViewById(R.id.search);
        // Expands the field at once, so the user can type without tapping it first.
        searchView.onActionViewExpanded();

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // Links the field to the hosting activity's searchable configuration.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        // Both callbacks filter, so results update on every keystroke as well as on submit;
        // returning true marks the event as handled.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterCalls(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                filterCalls(query);
                return true;
            }
        });

        // Uses the child fragment manager so the list's lifecycle follows this fragment's.
        callListFragment = CallListFragment.newInstance(CallListFragment.FILTER_SEARCH_CALL, "");
        getChildFragmentManager().beginTransaction()
                .replace(R.id.content_layout, callListFragment)
                .commit();
    }

    private void filterCalls(String query) {
        callListFragment.filterByPhoneNumber(query);
    }

    @Override
    public void goBack() {
        // Collapsing the field clears its query before leaving the screen.
        searchView.onActionViewCollapsed();
        super.goBack();
    }

    public void setNormalMode(boolean isEnable) {
        if (callListFragment != null) {
            callListFragment.setRefreshEnabled(isEnable);
        }
    }

    public boolean selectAll() {
        // Returns false before the child exists; otherwise it returns the child's toggle result.
        return callListFragment != null && callListFragment.toggleSelectAll();
    }

    public void clearSelection() {
        if (callListFragment != null) {
            callListFragment.clearSelection();
        }
    }

    public void deleteSelected() {
        if (callListFragment != null) {
            callListFragment.deleteSelected();
        }
    }

    public void clearSearchFocus() {
        if (searchView != null) {
            // Takes focus away from the query field.
            searchView.clearFocus();
        }
    }
}
