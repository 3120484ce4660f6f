/*
 * Hosts the call list tabs in a swipeable pager and sends toolbar actions to the search and
 * settings screens. The pager adapter records each live tab fragment in tabs, so getListFragment
 * can return the fragment for a position. Page changes are reported to MainActivity.
 * setActionModeState locks the pager, the tab strip and the toolbar menu together while an action
 * mode runs.
 */
package com.wellatix.recordcall.pro.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.wellatix.recordcall.pro.MainActivity;
import com.wellatix.recordcall.pro.R;

/**
 * Main screen: a toolbar with search and settings over four CallListFragment tabs, in the order
 * all (0), incoming (1), outgoing (2), favourite (3).
 */
public class MainFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener {
    /**
     * Parallel to TITLES: the same index gives a tab's filter and its label, and FILTERS.length
     * sets the tab count.
     */
    private static final String[] FILTERS = {CallListFragment.FILTER_ALL_CALLS,
            CallListFragment.FILTER_INCOMING_CALL, CallListFragment.FILTER_OUTGOING_CALL,
            CallListFragment.FILTER_FAVORITE_CALL};
    private static final int[] TITLES = {R.string.tab_all, R.string.tab_incoming,
            R.string.tab_outgoing, R.string.tab_favourite};

    /**
     * Maps a tab position to its live fragment; only the adapter below fills and empties it.
     */
    private final SparseArray<CallListFragment> tabs = new SparseArray<>();
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private PagerView viewPager;

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(this);

        viewPager = view.findViewById(R.id.view_pager);
        // Every tab stays alive, so getListFragment can reach any of them to reload it.
        viewPager.setOffscreenPageLimit(FILTERS.length - 1);
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                // Called only for a position that has no fragment yet in the child fragment
                // manager.
                return CallListFragment.newInstance(FILTERS[position]);
            }

            @Override
            public int getCount() {
                return FILTERS.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TITLES[position]);
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // super returns the fragment the child manager already holds for this position,
                // for example after the view is rebuilt, and calls getItem only when there is
                // none. Recording here catches both cases, which getItem alone would miss.
                CallListFragment fragment = (CallListFragment) super.instantiateItem(container, position);
                tabs.put(position, fragment);
                return fragment;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                // Drops the entry so getListFragment never returns a detached fragment.
                tabs.remove(position);
                super.destroyItem(container, position, object);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Only a MainActivity host is told the current tab.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).setSelectedPosition(position);
                }
            }
        });
        tabLayout = view.findViewById(R.id.tab_layout);
        // Builds one tab per page from getPageTitle, so the labels come from TITLES.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            // Both screens open through showScreen and come back here with back.
            showScreen(SearchFragment.newInstance());
            return true;
        } else if (item.getItemId() == R.id.action_settings) {
            showScreen(SettingFragment.newInstance());
            return true;
        }
        return false;
    }

    private void showScreen(Fragment fragment) {
        // Replaces the whole main layout and adds to the back stack, so back restores this screen.
        requireActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_layout, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * The live list of a tab, or null while that tab has not been created.
     */
    public CallListFragment getListFragment(int position) {
        return tabs.get(position);
    }

    /**
     * 1 while an action mode runs: the tabs cannot be changed and the toolbar actions are hidden.
     * 0 restores them.
     */
    public void setActionModeState(int state) {
        // Any state other than 0 counts as locked; for example, 2 behaves like 1.
        boolean normal = state == 0;
        // Before onViewCreated no views exist, so the call is ignored.
        if (viewPager == null) {
            return;
        }
        viewPager.pagingEnabled = normal;
        // The first child of the TabLayout holds the tab views. Disabling each one stops taps from
        // switching tabs, while the pager flag stops swipes.
        ViewGroup strip = (ViewGroup) tabLayout.getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            strip.getChildAt(i).setEnabled(normal);
        }
        // Hides or shows every menu item in group_main at once.
        toolbar.getMenu().setGroupVisible(R.id.group_main, normal);
    }

    /**
     * Back on the main screen closes the app through MainActivity.
     */
    @Override
    public void goBack() {
        ((MainActivity) getActivity()).showNativeAd();
    }

    /**
     * A ViewPager whose swiping can be switched off while an action mode runs.
     */
    public static class PagerView extends ViewPager {
        /**
         * Set by setActionModeState; it starts true, so a new pager can be swiped.
         */
        boolean pagingEnabled = true;

        /**
         * The two-argument constructor lets the view be inflated from layout XML.
         */
        public PagerView(@NonNull Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Returning false while disabled never takes touches away from the page's children.
            return pagingEnabled && super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Returning false while disabled ignores drags, so the page cannot be swiped.
            return pagingEnabled && super.onTouchEvent(ev);
        }
    }
}
