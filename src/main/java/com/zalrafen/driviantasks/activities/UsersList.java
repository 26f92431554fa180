package com.zalrafen.driviantasks.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.api.user.UserListResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Lists the organization's users page by page, leaving out the ids in the "excluded_users" extra
 * (comma-joined), and returns the tapped user to the caller as the Serializable "selectedUser"
 * extra with RESULT_OK.
 */
public class UsersList extends AppCompatActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.listView)
    ListView listView;

    @BindView(R.id.emptyView)
    TextView emptyView;

    @BindView(R.id.swipeContainer)
    SwipeRefreshLayout swipeContainer;

    private Context context;
    private List<User> usersList;
    private UserArrayAdapter adapter;
    private UserListResponse currentResponse;
    private boolean isLoading = false;

    /**
     * Comma-joined server ids of the users to leave out, sent as the exclude query.
     */
    private String excludedUsers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users_list);
        ButterKnife.bind(this);
        context = this;

        initialize();
    }

    void initialize() {
        toolbar.setTitle(R.string.select_member);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> ((AppCompatActivity) context).onBackPressed());

        excludedUsers = getIntent().getStringExtra("excluded_users");

        swipeContainer.setColorSchemeResources(R.color.red);
        swipeContainer.setOnRefreshListener(this::refreshList);

        refreshList();
    }

    private void createListView() {
        adapter = new UserArrayAdapter(this, usersList);
        emptyView.setVisibility(usersList.size() == 0 ? View.VISIBLE : View.GONE);
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstItem, int visibleItem, int totalItem) {
                // Reaching the last row loads the next page once.
                if ((firstItem + visibleItem) == totalItem && !isLoading) {
                    isLoading = true;
                    loadMoreData();
                }
                // Pull-to-refresh only while the list is scrolled to the top.
                int topRowVerticalPosition =
                        (listView == null || listView.getChildCount() == 0) ?
                                0 : listView.getChildAt(0).getTop();
                swipeContainer.setEnabled(topRowVerticalPosition >= 0);
            }
        });

        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            Intent result = new Intent();
            result.putExtra("selectedUser", (User) listView.getItemAtPosition(position));
            setResult(RESULT_OK, result);
            finish();
        });
    }

    private void refreshList() {
        Map<String, String> options = new HashMap<>();
        options.put("search", "");
        usersList = new ArrayList<>();

        final MaterialDialog dialog = Utils.createProgressDialog(context);
        APIService.getInstance(this).getUsers(excludedUsers, options, new Callback<UserListResponse>() {
            @Override
            public void success(UserListResponse userListResponse, Response response) {
                currentResponse = userListResponse;
                usersList.addAll(userListResponse.getResults());
                createListView();
                swipeContainer.setRefreshing(false);
                Utils.dismissProgressDialog(dialog);
            }

            @Override
            public void failure(RetrofitError error) {
                createListView();
                swipeContainer.setRefreshing(false);
                Utils.dismissProgressDialog(dialog);
                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }

    /**
     * Requests the page named by the last response's next link. Pages are added through the
     * adapter only, since it is built over usersList.
     */
    private void loadMoreData() {
        if (currentResponse == null || !Utils.isValidString(currentResponse.getNext())) {
            isLoading = false;
            return;
        }
        String url;
        try {
            url = URLDecoder.decode(currentResponse.getNext(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            isLoading = false;
            return;
        }
        Map<String, String> options = Utils.getParamsFromURL(url);
        // The exclusion is sent as its own query parameter, so the copy in the link is dropped.
        options.remove("exclude");

        APIService.getInstance(this).getUsers(excludedUsers, options, new Callback<UserListResponse>() {
            @Override
            public void success(UserListResponse userListResponse, Response response) {
                currentResponse = userListResponse;
                adapter.addAll(userListResponse.getResults());
                isLoading = false;
            }

            @Override
            public void failure(RetrofitError error) {
                isLoading = false;
                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }

    static class ViewHolder {
        private TextView userName;
    }

    class UserArrayAdapter extends ArrayAdapter<User> {
        private final Context context;

        UserArrayAdapter(Context context, List<User> users) {
            super(context, R.layout.adapter_users_list_row, users);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            User user = getItem(position);
            View rowView;
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                Objects.requireNonNull(inflater);
                rowView = inflater.inflate(R.layout.adapter_users_list_row, parent, false);
                holder.userName = rowView.findViewById(R.id.userName);
                rowView.setTag(holder);
            } else {
                rowView = convertView;
                holder = (ViewHolder) rowView.getTag();
            }

            Objects.requireNonNull(user);
            holder.userName.setText(user.getName());

            return rowView;
        }
    }
}
