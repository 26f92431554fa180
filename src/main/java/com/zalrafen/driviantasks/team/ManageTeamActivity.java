/*
 * Lets the signed-in user edit their team by moving users between two lists: a searchable, paged
 * list of candidates fetched from the server and the team list seeded from User.getTeamUsers().
 * onCreate binds the views and calls initialize. initialize wires the toolbar, seeds the team,
 * sets up search and calls refreshList, whose success calls createListView to attach adapters and
 * the click and scroll listeners. Tapping a row moves that user to the other list, and scrolling
 * to the bottom calls loadMoreData, which follows the last response's next link. Saving replaces
 * the stored team with the edited list and closes the screen.
 */
package com.zalrafen.driviantasks.team;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.api.user.UserListResponse;
import com.zalrafen.driviantasks.events.AnalyticsEvents;
import com.zalrafen.driviantasks.utils.MyListView;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ManageTeamActivity extends AppCompatActivity {
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.emptyView) TextView emptyView;
    @BindView(R.id.emptyTeamView) TextView emptyTeamView;
    @BindView(R.id.usersListView) MyListView usersListView;
    @BindView(R.id.teamListView) MyListView teamListView;
    @BindView(R.id.scrollView) ScrollView scrollView;
    @BindView(R.id.teamHeader) TextView teamHeader;

    private Context context;
    /**
     * Candidates shown in usersListView. refreshList replaces this list with a new one, while
     * paging and taps on team rows add to it.
     */
    private List<User> usersList;
    /**
     * Edited team. It is written back to storage only by saveAction.
     */
    private ArrayList<User> teamUsersList;
    private UsersArrayAdapter adapter;
    private UsersArrayAdapter teamAdapter;
    /**
     * Last page received. Its next link is what loadMoreData follows.
     */
    private UserListResponse currentResponse;
    /**
     * Query sent as the "search" parameter. It is updated on every keystroke but sent only when
     * refreshList runs.
     */
    private String searchStr;
    /**
     * True while a page request is in flight, so scroll events in that time do not start a second
     * request.
     */
    private boolean loadingMore;
    /**
     * Kept so createListView can remove the previous listener before adding a new one.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_team);
        ButterKnife.bind(this);
        context = this;

        initialize();
    }

    void initialize() {
        toolbar.setTitle(R.string.manage_team);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener((v) -> {
            // Back is checked against the stored team, not the edited list, so leaving is blocked
            // until a non-empty team has been saved.
            if (User.getTeamUsers() != null && User.getTeamUsers().size() > 0){
                finish();
            } else {
                Utils.showErrorDialog(context, R.string.manage_team, R.string.empty_team_error);
            }
        });
        toolbar.setOnMenuItemClickListener((menuItem) -> {
            if (menuItem.getItemId() == R.id.saveAction) {
                // The analytics event is logged even when the save is then refused for an empty
                // team.
                saveActionLog();
                if (teamUsersList.size() > 0){
                    saveAction();
                } else {
                    Utils.showErrorDialog(context, R.string.manage_team, R.string.empty_team_error);
                }
            }
            return true;
        });
        scrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        // The menu must be inflated before setupSearch, which looks up the search item in it.
        toolbar.inflateMenu(R.menu.menu_manage_team);

        teamUsersList = new ArrayList<>();
        // Uses a separate list, so adding and removing rows does not change the stored team until
        // saveAction runs.
        teamUsersList.addAll(User.getTeamUsers());
        if (teamUsersList.size() == 0){
            teamListView.setVisibility(View.GONE);
            emptyTeamView.setVisibility(View.VISIBLE);
        } else {
            teamListView.setVisibility(View.VISIBLE);
            emptyTeamView.setVisibility(View.GONE);
        }
        setupSearch();
        teamHeader.setText(getResources().getString(R.string.team_header, User.getCurrentUser().getName()));

        searchStr = "";
        refreshList();
    }

    private void saveActionLog() {
        AnalyticsEvents.getInstance(context).logEvent("save_team", null);
    }

    private void saveAction() {
        // The stored team is deleted before the loop saves each user, so users removed on this
        // screen do not stay in the team.
        User.deleteTeamUsers();
        for (User user : teamUsersList) {
            user.save();
        }
        finish();
    }

    /**
     * Joins the server ids of the team members, then the current user's id, with commas. For
     * example, team ids 4 and 9 with current user 2 give "4,9,2". With an empty team the result is
     * just "2", and there is no trailing comma.
     */
    public String getExcludedUsers() {
        String excludedUsers = "";
        for (User user : teamUsersList) {
            excludedUsers += user.getServerId() + ",";
        }
        excludedUsers += User.getCurrentUser().getServerId();
        return excludedUsers;
    }

    private void refreshList() {
        HashMap<String, String> params = new HashMap<>();
        params.put("search", searchStr);
        // The new empty list is only shown once success calls createListView, which builds a new
        // adapter over it.
        usersList = new ArrayList<>();
        final MaterialDialog dialog = Utils.createProgressDialog(context);
        APIService.getInstance(this).getUsers(getExcludedUsers(), params, new Callback<UserListResponse>() {
            @Override
            public void success(UserListResponse userListResponse, Response response) {
                currentResponse = userListResponse;
                usersList.addAll(userListResponse.getResults());
                createListView();
                Utils.dismissProgressDialog(dialog);
            }

            @Override
            public void failure(RetrofitError error) {
                Utils.dismissProgressDialog(dialog);
                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }

    private void createListView() {
        // Both adapters wrap the same list objects that the click handlers change, so
        // notifyDataSetChanged shows each move without rebuilding anything.
        adapter = new UsersArrayAdapter(this, usersList);
        teamAdapter = new UsersArrayAdapter(this, teamUsersList);
        usersListView.setAdapter(adapter);
        teamListView.setAdapter(teamAdapter);

        if (usersList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        usersListView.setOnItemClickListener((parent, view, position, id) -> {
            // position indexes usersList directly because the adapter wraps that same list. The
            // user is added to the end of the team.
            teamUsersList.add(usersList.get(position));
            usersList.remove(position);
            adapter.notifyDataSetChanged();
            teamAdapter.notifyDataSetChanged();

            if (teamUsersList.size() == 0){
                teamListView.setVisibility(View.GONE);
                emptyTeamView.setVisibility(View.VISIBLE);
            } else {
                teamListView.setVisibility(View.VISIBLE);
                emptyTeamView.setVisibility(View.GONE);
            }

            if (usersList.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        });

        teamListView.setOnItemClickListener((parent, view, position, id) -> {
            usersList.add(teamUsersList.get(position));
            // The returned user is put back in name order, ignoring case. For example, "bob" is
            // placed before "Carol".
            Collections.sort(usersList, (u1, u2) -> u1.getName().compareToIgnoreCase(u2.getName()));
            teamUsersList.remove(position);
            adapter.notifyDataSetChanged();
            teamAdapter.notifyDataSetChanged();

            if (teamUsersList.size() == 0){
                teamListView.setVisibility(View.GONE);
                emptyTeamView.setVisibility(View.VISIBLE);
            } else {
                teamListView.setVisibility(View.VISIBLE);
                emptyTeamView.setVisibility(View.GONE);
            }

            if (usersList.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        });

        // Load the next page once the scroll view reaches its bottom. The listener of an earlier
        // call is removed first, so each scroll asks once.
        scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        scrollListener = () -> {
            // This checks whether the bottom of the content is within the visible area. For
            // example, a child bottom of 2000, a height of 800 and a scrollY of 1200 give 2000 <=
            // 2000, so the next page loads.
            if (scrollView != null && scrollView.getChildAt(0).getBottom()
                    <= (scrollView.getHeight() + scrollView.getScrollY())) {
                loadMoreData();
            }
        };
        scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
    }

    private void loadMoreData() {
        // Pages only while the last response has a next link and no page is on its way. The link
        // is URL-decoded and split into query parameters for the next request. The exclusion list
        // is rebuilt from the current team, so users added since the last page stay excluded.
        if (!loadingMore && currentResponse != null && Utils.isValidString(currentResponse.getNext())) {
            String decodedString;
            try {
                decodedString = URLDecoder.decode(currentResponse.getNext(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return;
            }
            // The next link's own query parameters are sent as they are, and searchStr is not
            // added here.
            Map<String, String> params = Utils.getParamsFromURL(decodedString);
            final MaterialDialog dialog = Utils.createProgressDialog(context);
            // Set before the request and cleared in both callbacks, so a failed page does not
            // block later paging.
            loadingMore = true;

            APIService.getInstance(this).getUsers(getExcludedUsers(), params, new Callback<UserListResponse>() {
                @Override
                public void success(UserListResponse userListResponse, Response response) {
                    loadingMore = false;
                    currentResponse = userListResponse;
                    // New results are added at the end, so existing rows keep their positions and
                    // their click indexes.
                    usersList.addAll(userListResponse.getResults());
                    adapter.notifyDataSetChanged();
                    Utils.dismissProgressDialog(dialog);
                }

                @Override
                public void failure(RetrofitError error) {
                    loadingMore = false;
                    emptyView.setVisibility(View.VISIBLE);
                    // Rebuilds the adapters over the lists as they stand. It also resets emptyView
                    // from the list size and puts the scroll listener back.
                    createListView();
                    Utils.dismissProgressDialog(dialog);
                    Utils.showNetworkErrorModeDialog(context);
                }
            });
        }
    }

    private void setupSearch() {
        // Relies on the menu already inflated in initialize.
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.actionSearch));
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(Objects.requireNonNull(searchManager).getSearchableInfo(getComponentName()));

        AutoCompleteTextView textView = searchView.findViewById(R.id.search_src_text);
        try {
            // Sets TextView's private cursor drawable field by reflection to give the search field
            // a custom cursor.
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(textView, R.drawable.cursor);
        } catch (Exception e) {
            // Ignore as this would just not set the drawable
        }
        // Closing search reloads the list with the current searchStr. Returning false leaves
        // SearchView's own close handling in place.
        searchView.setOnCloseListener(() -> {
            refreshList();
            return false;
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting stores the query and reloads from the first page, which drops any
                // pages loaded earlier.
                searchStr = query;
                refreshList();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing only records the text, and the list does not reload until submit or
                // close.
                Log.e("Search", "onQueryTextChange");
                searchStr = newText;
                return false;
            }
        });
    }

    /**
     * Shows each user as a row holding their name. ArrayAdapter keeps the given list as its
     * backing data, which is why changes made through usersList and teamUsersList appear after
     * notifyDataSetChanged.
     */
    class UsersArrayAdapter extends ArrayAdapter<User> {

        private final Context context;

        UsersArrayAdapter(Context context, List<User> values) {
            super(context, R.layout.adapter_users_list, values);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            User user = getItem(position);
            ViewHolder viewHolder;

            // A new row is inflated and its name view is cached in a ViewHolder stored as the
            // row's tag. A recycled row reads that holder back, so findViewById runs only once per
            // row.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = Objects.requireNonNull(inflater).inflate(R.layout.adapter_users_list, parent, false);
                viewHolder.userName = convertView.findViewById(R.id.userName);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.userName.setText(Objects.requireNonNull(user).getName());

            return convertView;
        }
    }

    /**
     * Holds the name view of one row so that recycled rows can skip the lookup.
     */
    static class ViewHolder {
        private TextView userName;
    }
}
