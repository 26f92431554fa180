/*
 * Hosts the signed-in screen: onCreate sets up the database, a connectivity receiver, font
 * inflation and NFC vehicle detection, and stops any open trip. It then calls loadCurrentUser,
 * which either uses the cached User or fetches it from the API before init builds the toolbar
 * menu, the tab pager and text-to-speech. Menu actions open other activities or send broadcasts
 * for other screens to handle, and logout erases the local Sugar tables and the "DrivianProPrefs"
 * preferences before starting LoginActivity in a cleared task. Menu items are looked up both by id
 * and by fixed position in R.menu.menu_main, so init, setMenuItemsByPage and setTasksFragmentMenu
 * all depend on that menu's item order. The lifecycle callbacks keep appActive current, and other
 * code reads it through isActive.
 */
package com.zalrafen.driviantasks.activities;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.multidex.MultiDex;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.orm.SugarRecord;
import com.zalrafen.driviantasks.ConnectionChangeReceiver;
import com.zalrafen.driviantasks.NFCUtils;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.adapters.MainPagerAdapter;
import com.zalrafen.driviantasks.api.APIInterface;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.evidence.Evidence;
import com.zalrafen.driviantasks.api.expenseTypes.ExpenseType;
import com.zalrafen.driviantasks.api.organization.Organization;
import com.zalrafen.driviantasks.api.user.Metrics;
import com.zalrafen.driviantasks.api.user.Permission;
import com.zalrafen.driviantasks.api.user.PermissionsResponse;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.api.vehicle.Vehicle;
import com.zalrafen.driviantasks.api.workplan.WorkPlanDay;
import com.zalrafen.driviantasks.driving.DrivingUtils;
import com.zalrafen.driviantasks.driving.PublicTripDataModel;
import com.zalrafen.driviantasks.driving.TripService;
import com.zalrafen.driviantasks.events.AnalyticsEvents;
import com.zalrafen.driviantasks.login.LoginActivity;
import com.zalrafen.driviantasks.preferences.PreferencesActivity;
import com.zalrafen.driviantasks.tasks.AddTaskActivity;
import com.zalrafen.driviantasks.team.ManageTeamActivity;
import com.zalrafen.driviantasks.termsAndPrivacy.PrivacyPolicyActivity;
import com.zalrafen.driviantasks.termsAndPrivacy.TermsActivity;
import com.zalrafen.driviantasks.utils.NonSwipeableViewPager;
import com.zalrafen.driviantasks.voice.SpeechService;
import com.zalrafen.driviantasks.voice.VoiceRecorder;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code used when starting AddTaskActivity; onActivityResult only forwards to super, so
     * no result is acted on in this class.
     */
    private static final int REQUEST_ADD_TASK_CODE = 2222;

    /**
     * Request code handed to the Play services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Created in initTTS during init and released in onDestroy; speech and both tts helpers call
     * it directly, so init must have run before they do.
     */
    private TextToSpeech tts;
    private Context context;
    @BindView(R.id.vpPager)
    NonSwipeableViewPager vpPager;
    private LinearLayout mTabsLinearLayout;
    /**
     * Reset to 0 in every onCreate and otherwise changed only through setTodayOverviewOption; this
     * class only stores the value for callers.
     */
    private int todayOverviewOption;
    @BindView(R.id.tabs)
    PagerSlidingTabStrip tabs;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    private MenuItem search;
    /**
     * True from onStart or onResume until onPause or onStop; isActive exposes it.
     */
    private boolean appActive;
    boolean flag = false;
    int commandInt;
    /**
     * The voice callback checks this for null before every call, so audio that arrives while no
     * service is attached is dropped.
     */
    private SpeechService mSpeechService;


    private VoiceRecorder mVoiceRecorder;
    /**
     * Relays recorder events to the speech service in order: onVoiceStart opens recognition,
     * onVoice streams each chunk of audio, and onVoiceEnd closes the recognition.
     */
    private final VoiceRecorder.Callback mVoiceCallback = new VoiceRecorder.Callback() {

        @Override
        public void onVoiceStart() {
            if (mSpeechService != null) {
                // Reads the sample rate from mVoiceRecorder, so the recorder must exist whenever
                // it reports the start of speech.
                mSpeechService.startRecognizing(mVoiceRecorder.getSampleRate());
            }
        }

        @Override
        public void onVoice(byte[] data, int size) {

            if (mSpeechService != null) {
                mSpeechService.recognize(data, size);
            }
        }

        @Override
        public void onVoiceEnd() {
            if (mSpeechService != null) {
                mSpeechService.finishRecognizing();
            }
        }

    };

    /**
     * Holds whichever dialog the three create helpers built last; each helper overwrites this
     * field with its new dialog.
     */
    private MaterialDialog progressDialog = null;

    private static final int PERMISSION_ALL = 9999;

    /**
     * Returns false as soon as one listed permission is not granted, and true otherwise. Below
     * Android M, or with a null context or a null list, it returns true without checking, because
     * runtime grants only exist from M on. An empty list also gives true, since the loop has
     * nothing to check.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Moves the whole task to the background instead of finishing, so Back leaves this activity
     * alive with its receivers and speech engine still in place.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    private static final int LOCATION_PERMISSION = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Kept so that the lambdas and anonymous callbacks below can use the activity as their
        // context.
        context = this;
        // The database has to be set up before any Sugar model such as User is read, and that
        // happens a few lines further down.
        Utils.initDB(this);

        setContentView(R.layout.activity_main);
        // Fills vpPager, tabs and toolbar from the layout, so it must come after setContentView.
        ButterKnife.bind(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        connectionReceiver = new ConnectionChangeReceiver();
        // Paired with the unregisterReceiver call in onDestroy.
        registerReceiver(connectionReceiver, filter);
        // Configures the interceptor that the ViewPumpContextWrapper from attachBaseContext uses:
        // Roboto Regular becomes the default font, and R.attr.fontPath is the attribute for fonts
        // set per view.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/Roboto-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        // Refreshes the stored permissions in the background; onResume requests them again every
        // time the activity comes back.
        if (User.getCurrentUser() != null) {
            getPermissions(User.getCurrentUser());
        }


        todayOverviewOption = 0;
        // This is a separate instance from the registered receiver and is used once, to check
        // connectivity and upload information saved while offline.
        ConnectionChangeReceiver connectionChangeReceiver = new ConnectionChangeReceiver();
        connectionChangeReceiver.checkConnectionAndUploadOfflineInfo(context);

        // see if we can get a vehicle ID from the NFC Tag
        Intent in = getIntent();
        // Only intents whose MIME type is "application/" followed by this package name are treated
        // as NFC launches; every other intent skips this block.
        if (in.getType() != null) {
            if (in.getType().equals("application/" + getPackageName())) {
                // Expects the intent to carry at least one NDEF message that holds at least one
                // record, and reads only the first record of the first message.
                Parcelable[] raw = in.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                NdefMessage msg = (NdefMessage) raw[0];
                NdefRecord record = msg.getRecords()[0];
                // Tag payload is "KIND#VALUE" text split on "#". VehiclesList writes "VEHICLE#"
                // plus the vehicle resource URI, so "VEHICLE#/api/v1/vehicles/42/" gives kind
                // "VEHICLE" and the URI "/api/v1/vehicles/42/". Any other kind is ignored.
                String[] payloadParts = new String(record.getPayload()).split("#");

                String objectKind = payloadParts[0];
                if (objectKind.equals("VEHICLE")) {
                    String vehicleUri = payloadParts[1];
                    DrivingUtils.setVehicle(this, vehicleUri);
                    Toast.makeText(this, getString(R.string.vehicle_detected), Toast.LENGTH_SHORT).show();
                }

            }
        }
        Log.e("Trips", "Stop at start");
        // Runs on every creation, so any trip still open when the activity is created or recreated
        // gets stopped.
        PublicTripDataModel.stopOpenTrip(context);

        if (User.getCurrentUser() != null) {
            // Tags crash reports with the server id of the signed-in user, turned into a string.
            FirebaseCrashlytics.getInstance().setUserId("" + User.getCurrentUser().getServerId());

            // The token arrives asynchronously. A non-empty token is sent to the server and an
            // empty one is only logged, while failure and cancellation are not handled.
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
                if (!TextUtils.isEmpty(token)) {
                    Utils.sendRegistrationToServer(token, context);
                } else {
                    Log.e("", "token should not be null...");
                }
            }).addOnFailureListener(e -> {

            }).addOnCanceledListener(() -> {

            }).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    Log.e("TAG", "Token received");
                }
            });
        }


        // Registered for "FocusPointOnMap" broadcasts and unregistered in onDestroy together with
        // the connectivity receiver.
        focusPointOnMapReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        IntentFilter intentFilter = new IntentFilter("FocusPointOnMap");
        registerReceiver(focusPointOnMapReceiver, intentFilter);
        // Builds the screen either right away from the cached user or once the API answers; until
        // then the pager has no adapter and the toolbar has no menu.
        loadCurrentUser();

    }





    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that layout inflation goes through ViewPump and picks up the
        // Calligraphy settings from onCreate; MultiDex is installed here as well.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
        MultiDex.install(this);
    }


    private void getPermissions(final User user) {
        // On success the returned permissions go to Permission.savePermissions as an iterator. A
        // failure is ignored, so whatever was stored before stays in place.
        APIService.getInstance(this).getPermissions(user.getServerId(), new Callback<PermissionsResponse>() {
            @Override
            public void success(PermissionsResponse permissionsResponse, Response response) {
                Iterator<Permission> permissions = permissionsResponse.getResults().iterator();
                Permission.savePermissions(permissions);
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Chooses the API 21 speak call or the older map-based one, and then blocks the calling thread
     * until the engine stops speaking. tts must already exist, so init must have run first.
     */
    public void speech(String text) {

        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
            ttsGreater21(text);
        } else {
            ttsUnder20(text);
        }


    }

    void loadCurrentUser() {
        // The stored "resourceUri" has to exist, because requireNonNull throws a
        // NullPointerException when it is missing; the URI's path is then used as the user id.
        String resourceUri = Utils.getStringFromPreferences(context, "resourceUri");
        Objects.requireNonNull(resourceUri);
        String userId = Utils.getPathFromURL(resourceUri);
        boolean isValidId = Utils.isValidString(userId);
        // An id that fails Utils.isValidString finishes the activity without building anything.
        if (!isValidId) {
            finish();
            return;
        } else {
            // A cached user is used directly with no network call; only when none is cached is the
            // user fetched by the same path.
            if (User.getCurrentUser() != null) {
                init();
            } else {
                APIInterface apiService = APIService.getInstance(this);
                String uri = Utils.getStringFromPreferences(context, "resourceUri");
                Objects.requireNonNull(uri);
                apiService.getUser(Utils.getPathFromURL(uri),
                        new Callback<User>() {
                            @Override
                            public void success(User newUser, Response response) {
                                // Deletes the previously cached user before saving the fetched
                                // one, so the one init then reads is the fresh copy.
                                User currentUser = User.getCurrentUser();
                                if (currentUser != null) {
                                    currentUser.delete();
                                }
                                newUser.save();
                                init();

                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // Only a 401 logs out. Any other failure still builds the screen
                                // with whatever is cached; with no cached user there is nothing to
                                // build it with, so the activity finishes as for an invalid id.
                                if (error.getResponse() != null && error.getResponse().getStatus() == 401) {
                                    logout();
                                    return;
                                } else if (User.getCurrentUser() != null) {
                                    init();
                                } else {
                                    finish();
                                }
                            }
                        }
                );
            }
        }
    }

    /**
     * Called from logout so that trip recording stops before the local data is erased.
     */
    private void stopTripService() {
        Intent serviceIntent = new Intent(this, TripService.class);
        stopService(serviceIntent);
    }

    /**
     * Adds listeners and inflates the menu, so it must run once per activity. loadCurrentUser
     * reaches it on exactly one path.
     */
    private void init() {
        // Keeps two pages on each side of the current page in memory, so moving between
        // neighbouring tabs does not recreate their fragments.
        vpPager.setOffscreenPageLimit(2);
        vpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every page change clears the keep-screen-on, fullscreen and lock-screen window
                // flags and resets mapTabSelected, so onConfigurationChanged stops hiding the tabs
                // on rotation.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                mapTabSelected = false;
                tabs.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Dispatches menu clicks by item id. Every click returns true and so counts as handled,
        // including ids that have no case here.
        toolbar.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                // Expenses and NFC vehicle tagging both need the vehicles permission; without it,
                // a permission dialog is shown instead.
                case R.id.actionAddExpense:
                    if (Permission.hasVehiclesPermission()) {
                        addExpense();
                    } else {
                        Utils.showPermissionDialog(context);
                    }
                    break;
                case R.id.actionAddTask:
                    startActivityForResult(new Intent(MainActivity.this, AddTaskActivity.class), REQUEST_ADD_TASK_CODE);
                    break;
                case R.id.actionCallCentral:
                    callCentral();
                    break;
                case R.id.actionFilter:
                    // Filtering is not done in this class: the click is sent out as a
                    // "FILTER_CLICKED" broadcast for whichever receiver listens for it.
                    Intent in = new Intent();
                    in.setAction("com.zalrafen.drivianproandroid.FILTER_CLICKED");
                    sendBroadcast(in);
                    break;
                case R.id.actionLogout:
                    logout();
                    break;
                case R.id.actionManageLocations:
                    if (Permission.hasLocationsPermission()) {
                        startActivity(new Intent(MainActivity.this, LocationsList.class));
                    } else {
                        Utils.showPermissionDialog(context);
                    }
                    break;
                case R.id.actionPreferences:
                    preferences();
                    break;
                case R.id.actionPrivacyPolicy:
                    privacyPolicy();
                    break;
                case R.id.actionTerms:
                    terms();
                    break;
                case R.id.actionTeam:
                    startActivity(new Intent(MainActivity.this, ManageTeamActivity.class));
                    break;
                case R.id.nfc:
                    if (Permission.hasVehiclesPermission()) {
                        if (NFCUtils.checkIfNFCIsAvailable(context)) {
                            Intent intent = new Intent(MainActivity.this, VehiclesList.class);
                            startActivity(intent);
                        } else {
                            NFCUtils.showUnavailableNFCDialog(context);
                        }
                    } else {
                        Utils.showPermissionDialog(context);
                    }
                    break;

            }
            return true;
        });
        // The listener above is attached before any items exist; the position-based lookups below
        // need the menu to be inflated first.
        toolbar.inflateMenu(R.menu.menu_main);
        User user = User.getCurrentUser();
        toolbar.setTitle(R.string.app_name);
        // With no stored Organization, the subtitle is filled in only once getOrganization
        // succeeds; otherwise the name of the first stored organization is used.
        if (Organization.listAll(Organization.class).size() == 0) {
            getOrganization(user);
        } else {
            // Runs later on the toolbar's message queue, after init has returned, and also sets
            // the title and subtitle text to white.
            toolbar.post(() -> {
                toolbar.setSubtitle(Organization.listAll(Organization.class).get(0).getName());
                toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
                toolbar.setSubtitleTextColor(ContextCompat.getColor(context, R.color.white));
            });
        }
        // These lines use positions in R.menu.menu_main. Item 3 shows only for device users, items
        // 4 and 7 need the vehicles permission, item 6 needs the locations permission, and item 5
        // is hidden for every user. Reordering the menu changes which items these lines affect.
        toolbar.getMenu().getItem(3).setVisible(user.isDevice());
        if (!Permission.hasVehiclesPermission()) {
            toolbar.getMenu().getItem(4).setVisible(false);
            toolbar.getMenu().getItem(7).setVisible(false);
        }
        toolbar.getMenu().getItem(5).setVisible(false);
        if (!Permission.hasLocationsPermission()) {
            toolbar.getMenu().getItem(6).setVisible(false);
        }
        // Needs the inflated menu, because it looks up the search item's action view by id.
        setupSearch();
        initTTS();
        // The tab strip is attached after the adapter is set, because setViewPager builds one tab
        // for each page of the adapter.
        MainPagerAdapter mainPagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), this);
        vpPager.setAdapter(mainPagerAdapter);
        tabs.setViewPager(vpPager);

        // Reads the tab views that setViewPager just created, so it must come after that call.
        setUpTabStrip();

        // The strip passes page events on to this listener, which recolours the tabs and updates
        // the menu; it runs alongside the pager listener added above.
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // The selected tab turns white and the others light red, the same colours
                // setUpTabStrip gives at start with tab 0 selected.
                for (int i = 0; i < mTabsLinearLayout.getChildCount(); i++) {
                    TextView view = (TextView) mTabsLinearLayout.getChildAt(i);
                    if (i == position) {
                        view.setTextColor(ContextCompat.getColor(context, R.color.white));
                    } else {
                        view.setTextColor(ContextCompat.getColor(context, R.color.light_red));
                    }
                }

                setMenuItemsByPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    /**
     * Package-visible, so other code can set it. While it is true, rotating to landscape hides the
     * tabs, and any page change resets it to false.
     */
    boolean mapTabSelected = false;

    /**
     * Called only for the configuration changes the activity declares it handles itself.
     * Orientation values other than portrait or landscape, such as undefined, are ignored.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (!mapTabSelected) {
            return;
        }
        if (newConfig.orientation != Configuration.ORIENTATION_PORTRAIT
                && newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            tabs.setVisibility(View.GONE);
        } else {
            tabs.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the path from the user's organization URI. On success, any current organization row is
     * deleted before the fetched one is saved and shown as the subtitle. On failure the subtitle
     * stays unset.
     */
    private void getOrganization(User user) {
        APIInterface apiService = APIService.getInstance(this);
        apiService.getOrganization(Utils.getPathFromURL(user.getOrganization()),
                new Callback<Organization>() {
                    @Override
                    public void success(final Organization organization, Response response) {
                        if (Organization.getCurrentOrganization() != null) {
                            Organization.getCurrentOrganization().delete();
                        }

                        organization.save();
                        toolbar.post(() -> toolbar.setSubtitle(organization.getName()));
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                }
        );
    }

    private UtteranceProgressListener utteranceListener;

    /**
     * The engine starts asynchronously. The default-locale language and the progress listener are
     * applied only when the status is SUCCESS, and when that locale's data is missing or
     * unsupported no listener is attached.
     */
    private void initTTS() {
        tts = new TextToSpeech(MainActivity.this,
                status -> {
                    if (status == TextToSpeech.SUCCESS) {
                        int result = tts.setLanguage(Locale.getDefault());

                        if (result == TextToSpeech.LANG_MISSING_DATA
                                || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        } else {
                            utteranceListener = new UtteranceProgressListener() {
                                @Override
                                public void onStart(String utteranceId) {
                                }

                                @Override
                                public void onError(String utteranceId) {
                                }

                                @Override
                                public void onDone(String utteranceId) {
                                }
                            };
                            tts.setOnUtteranceProgressListener(utteranceListener);
                        }
                    }
                });
    }

    /**
     * Submitting a query broadcasts it under "searchParam". Clearing the field also broadcasts an
     * empty "searchParam", while any other edit sends nothing.
     */
    private void setupSearch() {
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu()
                .findItem(R.id.actionSearch));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Intent in = new Intent();
                in.setAction("com.zalrafen.drivianproandroid.SEARCH_SUBMITTED");
                in.putExtra("searchParam", query);
                sendBroadcast(in);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (newText.equals("")) {
                    Intent in = new Intent();
                    in.setAction("com.zalrafen.drivianproandroid.SEARCH_SUBMITTED");
                    in.putExtra("searchParam", newText);
                    sendBroadcast(in);
                }
                // Returning false lets the SearchView carry out its default handling of the text
                // change.
                return false;
            }
        });
    }

    /**
     * Page 1 shows items 0 and 2, and every other page hides them. Search (item 1) is hidden on
     * every page here; setTasksFragmentMenu is what shows it again.
     */
    private void setMenuItemsByPage(int pos) {
        search = toolbar.getMenu().getItem(1);
        MenuItem rightMenuItem = toolbar.getMenu().getItem(2);

        if (pos == 1) {
            search.setVisible(false);
            toolbar.getMenu().getItem(0).setVisible(true);
            rightMenuItem.setVisible(true);
        } else {
            search.setVisible(false);
            toolbar.getMenu().getItem(0).setVisible(false);
            rightMenuItem.setVisible(false);
        }
    }

    /**
     * Item 0 follows the tasks permission, and search is shown only when workPlan is false.
     */
    public void setTasksFragmentMenu(boolean workPlan) {

        search = toolbar.getMenu().getItem(1);
        MenuItem rightMenuItem = toolbar.getMenu().getItem(0);

        rightMenuItem.setVisible(Permission.hasTasksPermission());

        if (!workPlan)
            search.setVisible(true);
        else
            search.setVisible(false);
    }

    /**
     * Shows the Play services resolution dialog and returns false for any result other than
     * SUCCESS; returns true only on SUCCESS.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            googleAPI.showErrorDialogFragment(this, result, PLAY_SERVICES_RESOLUTION_REQUEST);
            return false;
        }
        return true;
    }

    private void showErrorMsg() {
        new MaterialDialog.Builder(context).title(R.string.action_call_central)
                .content(R.string.invalid_central_number)
                .positiveText(R.string.ok)
                .theme(Theme.LIGHT).show();
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
     * needed. A missing or empty "centralNumber" shows the invalid-number dialog, and a device
     * with no dialer shows the no-dial dialog instead.
     */
    private void callCentral() {
        AnalyticsEvents.getInstance(context).logEvent("call_central", null);

        SharedPreferences prefs = context.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);
        String centralNumber = prefs.getString("centralNumber", "");
        if (centralNumber.length() > 0) {
            try {
                // The number is appended after "tel: " including the space, so a stored 123 gives
                // "tel: 123".
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel: " + centralNumber));
                context.startActivity(callIntent);
            } catch (ActivityNotFoundException e) {
                new MaterialDialog.Builder(context).title(R.string.action_call_central)
                        .content(R.string.no_dial_option)
                        .positiveText(R.string.ok)
                        .theme(Theme.LIGHT).show();

            }
        } else {
            showErrorMsg();
        }
    }

    private void addExpense() {
        Intent intent = new Intent(context, ExpenseList.class);
        startActivity(intent);
    }

    private void preferences() {
        Intent intent = new Intent(context, PreferencesActivity.class);
        startActivity(intent);
    }

    private void privacyPolicy() {
        Intent intent = new Intent(context, PrivacyPolicyActivity.class);
        startActivity(intent);
    }

    private void terms() {
        Intent intent = new Intent(context, TermsActivity.class);
        startActivity(intent);
    }

    private void voiceControlCommands() {
        Intent intent = new Intent(context, VoiceControlCommandsActivity.class);
        startActivity(intent);

    }


    /**
     * Sends a patch that sets the user's "gcm_token" to an empty string and only logs the outcome.
     * It reads the current user, so it must run before logout deletes the User table.
     */
    private void patchUserFCMTokenLogout() {
        Map<String, String> params = new HashMap<>();
        params.put("gcm_token", "");
        if (User.getCurrentUser() != null) {
            APIService.getInstance(this).patchUser(User.getCurrentUser().getServerId(), params, new Callback<User>() {
                @Override
                public void success(User user, Response response) {
                    Log.e("Success", "FCM");
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e("Failure", "FCM");
                }
            });
        }
    }

    /**
     * patchUserFCMTokenLogout needs both the current user and the API instance, so it is called
     * before the User rows are deleted and APIService.removeInstance drops the instance.
     */
    private void logout() {
        AnalyticsEvents.getInstance(context).logEvent("logout", null);
        patchUserFCMTokenLogout();
        stopTripService();
        Utils.removeUser(context);
        SugarRecord.deleteAll(User.class);
        APIService.removeInstance();
        // Written with its full package name because the Firebase Task type is imported under the
        // same simple name.
        com.zalrafen.driviantasks.api.task.Task.deleteAll(Task.class);
        Vehicle.deleteAll(Vehicle.class);
        ExpenseType.deleteAll(ExpenseType.class);
        Evidence.deleteAll(Evidence.class);
        Organization.deleteAll(Organization.class);
        Metrics.deleteAll(Metrics.class);
        WorkPlanDay.deleteAll(WorkPlanDay.class);


        // Clears every key in "DrivianProPrefs", including the "centralNumber" that callCentral
        // reads; apply writes the change asynchronously.
        SharedPreferences.Editor preferencesEditor = context
                .getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE).edit();
        preferencesEditor.clear();
        preferencesEditor.apply();
        Intent intent = new Intent(context, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK removes this activity and the rest of its task, so
        // Back from the login screen cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
    }

    /**
     * Treats the strip's first child as the LinearLayout that holds one TextView per tab. Tab 0
     * starts white and the others light red, all at 15sp.
     */
    private void setUpTabStrip() {

        mTabsLinearLayout = ((LinearLayout) tabs.getChildAt(0));

        for (int i = 0; i < mTabsLinearLayout.getChildCount(); i++) {
            TextView view = (TextView) mTabsLinearLayout.getChildAt(i);

            if (i == 0) {
                view.setTextColor(ContextCompat.getColor(context, R.color.white));
            } else {
                view.setTextColor(ContextCompat.getColor(context, R.color.light_red));
            }

            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            // Called once per tab with the same argument, which leaves the menu in its page 0
            // state.
            setMenuItemsByPage(0);

        }

    }

    BroadcastReceiver focusPointOnMapReceiver;
    ConnectionChangeReceiver connectionReceiver;


    /**
     * Smoothly scrolls to the page. This fires the page listeners from init, which clear the
     * window flags, recolour the tabs and reset the menu items.
     */
    public void changePagerTab(int whichTab) {
        vpPager.setCurrentItem(whichTab, true);
    }

    public int getTodayOverviewOption() {
        return todayOverviewOption;
    }

    public void setTodayOverviewOption(int option) {
        todayOverviewOption = option;
    }

    @Override
    protected void onStart() {
        super.onStart();
        appActive = true;

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        appActive = true;
    }

    /**
     * Permissions are refreshed on every resume. A device user with no team users is sent to
     * ManageTeamActivity on each resume until User.getTeamUsers returns at least one user.
     */
    @Override
    protected void onResume() {
        super.onResume();

        User user = User.getCurrentUser();
        if (user != null) {
            getPermissions(user);
            if (user.isDevice() && User.getTeamUsers().size() == 0) {
                Intent i = new Intent(context, ManageTeamActivity.class);
                startActivity(i);
            }
        }

        appActive = true;

    }

    @Override
    protected void onPause() {
        super.onPause();
        appActive = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        appActive = false;
    }

    /**
     * Stops and releases the speech engine, then unregisters both receivers registered in
     * onCreate; unregistering a receiver that was never registered throws, so these calls must
     * stay paired with onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        appActive = false;
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        unregisterReceiver(focusPointOnMapReceiver);
        unregisterReceiver(connectionReceiver);

    }

    public boolean isActive() {
        return appActive;
    }

    /**
     * Shows a title-only "speak now" dialog and stores it in progressDialog.
     */
    private void createDialog() {
        progressDialog = new MaterialDialog.Builder(this)
                .title(this.getString(R.string.speak_now))
                .build();

        progressDialog.show();
    }

    /**
     * Asks the user to confirm the recognised command given as content; yes runs positiveClick and
     * no runs negativeClick.
     */
    private void createDialogComplete(String content, MaterialDialog.SingleButtonCallback positiveClick, MaterialDialog.SingleButtonCallback negativeClick) {

        progressDialog = new MaterialDialog.Builder(this)
                .title(this.getString(R.string.wanted_command))
                .content(content)
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .onPositive(positiveClick)
                .onNegative(negativeClick)
                .build();

        progressDialog.show();

    }


    /**
     * Shows the invalid-command message with a single OK button, which is wired as the negative
     * action to negativeClick.
     */
    private void createDialogInComplete(MaterialDialog.SingleButtonCallback negativeClick) {

        progressDialog = new MaterialDialog.Builder(this)
                .content(this.getString(R.string.invalid_command))
                .negativeText(R.string.ok)
                .onNegative(negativeClick)
                .build();

        progressDialog.show();

    }

    /**
     * Speech call for versions before 21, with a fixed utterance id passed in a params map.
     * QUEUE_FLUSH drops anything still queued, and the empty loop then keeps the calling thread
     * busy until isSpeaking returns false.
     */
    @SuppressWarnings("deprecation")
    private void ttsUnder20(String text) {
        HashMap<String, String> map = new HashMap<>();
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, map);
        while (tts.isSpeaking()) ;
    }

    /**
     * Uses this activity's hash code as the utterance id, so every call from the same activity
     * instance uses the same id.
     */
    @TargetApi(21)
    private void ttsGreater21(String text) {
        String utteranceId = this.hashCode() + "";
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
        while (tts.isSpeaking()) ;
    }


}
