/*
 * Shows every recording for one phone number. The number and name travel in the arguments.
 * onViewCreated titles the toolbar with the name, or the number when the name is empty, and embeds
 * a CallListFragment filtered by that number as a child. The toolbar's back icon pops the back
 * stack and its call item dials the number. The other public methods forward selection and edit
 * commands to the child list, so they need onViewCreated to have run.
 */
package com.wellatix.recordcall.pro.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.wellatix.recordcall.pro.R;

public class CallHistoryFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener {
    private CallListFragment listFragment;
    private Toolbar toolbar;
    private String phoneNumber;
    private String peopleName;

    /**
     * peopleName may be null or empty; it is used only for the title.
     */
    public static CallHistoryFragment newInstance(String phoneNumber, String peopleName) {
        CallHistoryFragment fragment = new CallHistoryFragment();
        Bundle bundle = new Bundle();
        bundle.putString("extra_phone_number", phoneNumber);
        bundle.putString("extra_people_name", peopleName);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        phoneNumber = getArguments().getString("extra_phone_number");
        peopleName = getArguments().getString("extra_people_name");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call_history, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(R.id.toolbar);
        if (TextUtils.isEmpty(peopleName)) {
            toolbar.setTitle(phoneNumber);
        } else {
            toolbar.setTitle(peopleName);
        }
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        toolbar.inflateMenu(R.menu.menu_calls_history);
        toolbar.setOnMenuItemClickListener(this);

        // The child fragment manager ties the list to this screen, and replace leaves a single
        // list in the container even when the view is rebuilt.
        listFragment = CallListFragment.newInstance(CallListFragment.FILTER_CALLS_HISTORY, phoneNumber);
        getChildFragmentManager().beginTransaction().replace(R.id.content_layout, listFragment).commit();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_call) {
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber)));
        }
        // Returning false reports the item as not consumed, even after the call item has started
        // dialing.
        return false;
    }

    @Override
    public void goBack() {
        super.goBack();
    }

    /**
     * This and the methods below read listFragment, which stays null until onViewCreated has run.
     */
    public void setNormalMode(boolean isEnable) {
        listFragment.setRefreshEnabled(isEnable);
    }

    public void clearSelection() {
        listFragment.clearSelection();
    }


    public boolean selectAll() {
        return listFragment.toggleSelectAll();
    }

    public void deleteSelected() {
        listFragment.deleteSelected();
    }

    public void cancelEdit() {
        // Cancelling edit is done by refreshing the child list.
        listFragment.refresh();
    }
}
