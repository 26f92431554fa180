package com.zalrafen.driviantasks.adapters;

import android.content.Context;
import android.view.ViewGroup;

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

    private Fragment hintAfterUpdate;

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

    /**
     * The shown page gets its hint before its view is created the first time, when it cannot load
     * yet, so it is told again once the update has created it.
     */
    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        hintAfterUpdate = ((Fragment) object).getView() == null ? (Fragment) object : null;
        super.setPrimaryItem(container, position, object);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        super.finishUpdate(container);
        if (hintAfterUpdate != null && hintAfterUpdate.getView() != null) {
            Fragment page = hintAfterUpdate;
            hintAfterUpdate = null;
            page.setUserVisibleHint(true);
        }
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
