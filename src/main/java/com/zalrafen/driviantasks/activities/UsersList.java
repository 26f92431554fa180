package com.zalrafen.driviantasks.activities;

import android.view.View;
import android.widget.TextView;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.api.user.UserListResponse;

import java.util.List;
import java.util.Map;

import retrofit.Callback;

/**
 * Lists the organization's users page by page, leaving out the ids in the "excluded_users" extra
 * (comma-joined), and returns the tapped user to the caller as the Serializable "selectedUser"
 * extra with RESULT_OK.
 */
public class UsersList extends PagedListActivity<User, UserListResponse> {

    /**
     * Comma-joined server ids of the users to leave out, sent as the exclude query.
     */
    private String excludedUsers;

    @Override
    int getLayout() {
        return R.layout.activity_users_list;
    }

    @Override
    void initialize() {
        setUpScreen(R.string.select_member);

        excludedUsers = getIntent().getStringExtra("excluded_users");

        returnTappedItem("selectedUser");

        refreshList();
    }

    @Override
    boolean sendsEmptySearch() {
        return true;
    }

    @Override
    void requestPage(Map<String, String> options, Callback<UserListResponse> callback) {
        // The exclusion is sent as its own query parameter, so the copy in a next link is dropped.
        options.remove("exclude");
        APIService.getInstance(this).getUsers(excludedUsers, options, callback);
    }

    @Override
    List<User> getResults(UserListResponse page) {
        return page.getResults();
    }

    @Override
    String getNext(UserListResponse page) {
        return page.getNext();
    }

    static class ViewHolder {
        private TextView userName;
    }

    @Override
    int getRowLayout() {
        return R.layout.adapter_users_list_row;
    }

    @Override
    Object createViewHolder(View rowView) {
        ViewHolder holder = new ViewHolder();
        holder.userName = rowView.findViewById(R.id.userName);
        return holder;
    }

    @Override
    void bindRow(Object viewHolder, User user) {
        ((ViewHolder) viewHolder).userName.setText(user.getName());
    }
}
