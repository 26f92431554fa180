package com.zalrafen.driviantasks.adapters;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.dashboard.DashboardFragment;
import com.zalrafen.driviantasks.tasks.TasksFragment;

/**
 * The main screen's pages: the dashboard (0) and the tasks (1). Both load in setUserVisibleHint,
 * so the adapter keeps the behaviour that calls it.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    private static final int PAGE_COUNT = 2;

    private final Context context;

    @SuppressWarnings("deprecation")
    public MainPagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.context = context;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new DashboardFragment();
        }
        return new TasksFragment();
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(position == 0 ? R.string.main_page_dashboard : R.string.main_page_tasks);
    }
}
