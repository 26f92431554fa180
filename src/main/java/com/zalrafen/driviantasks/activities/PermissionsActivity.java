/*
 * Keeps the user on this screen until two checks pass, then opens MainActivity. init() is the
 * central refresh: it enables each button only while its check fails, and it leaves once both
 * pass. init() runs again after a full permission grant, a successful settings check, any activity
 * result and any permission result. The location button requests permissions through Dexter and
 * sends the user to app settings if any permission was permanently denied. The GPS button asks
 * Play services to resolve high-accuracy location settings. Back is swallowed, so meeting both
 * checks is the only way forward.
 */
package com.zalrafen.driviantasks.activities;

import android.Manifest;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;

import java.util.List;

public class PermissionsActivity extends AppCompatActivity {

    /**
     * Passed to startResolutionForResult; onActivityResult does not compare it, so any result
     * reruns init().
     */
    public static final int ENABLE_GPS_REQUEST_CODE = 9876;

    /**
     * Set in onCreate before init(), and read by requestLocationPermission.
     */
    String[] PERMISSIONS;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.locationBtn)
    Button locationBtn;

    @BindView(R.id.gpsBtn)
    Button gpsBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        ButterKnife.bind(this);

        // From Android 10 (Q), background location is a separate permission that must be requested
        // alongside fine location.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PERMISSIONS = new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
            };
        }else{
            PERMISSIONS = new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
        }

        init();
    }

    /**
     * Empty override, so Back does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    private void init() {
        // Each button is enabled only while its Utils check returns false. For example, if only
        // the GPS check fails, only gpsBtn stays enabled.
        locationBtn.setEnabled(!Utils.isLocationEnabled(this));
        gpsBtn.setEnabled(!Utils.checkHasGpsEnabled(this));

        // init() runs repeatedly, but setOnClickListener replaces the previous listener, so clicks
        // are never handled twice.
        gpsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableGPS();
            }
        });

        locationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLocationPermission();
            }
        });

        // Because init() reruns after every permission and settings outcome, this is the one place
        // the screen moves on.
        if (Utils.isLocationEnabled(this) && Utils.checkHasGpsEnabled(this)) {
            startMainActivity();
        }
    }

    /**
     * Starts MainActivity with CLEAR_TOP and NEW_TASK. This activity is not finished here.
     */
    private void startMainActivity() {
        Intent in = new Intent(this, MainActivity.class);
        in.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP) ;
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(in);
    }

    private void requestLocationPermission() {
        Dexter.withContext(this).withPermissions(PERMISSIONS).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                Log.e("Permissions", "onPermissionsChecked");

                // Checked before the all-granted case. Once a permission is permanently denied,
                // the system prompt no longer appears, so the dialog offers this app's details
                // settings instead. If a permission is denied but not permanently, nothing happens
                // and the buttons stay as they are.
                if (report.isAnyPermissionPermanentlyDenied()) {
                    Log.e("Permissions", "isAnyPermissionPermanentlyDenied");

                    MaterialDialog.Builder mbuilder = new MaterialDialog.Builder(PermissionsActivity.this);
                    mbuilder.title("Permissão Localização");
                    mbuilder.content("Para que a aplicação funcione corretamente tem que dar a permissão de Localização permanente à aplicação. Obrigado.");
                    mbuilder.positiveText("Definições");
                    mbuilder.negativeText(R.string.cancel);
                    mbuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Opens the system details page for the package named in the URI.
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.zalrafen.driviantasks"));
                            startActivity(intent);
                        }
                    });

                    mbuilder.canceledOnTouchOutside(false);
                    mbuilder.cancelable(false);
                    mbuilder.theme(Theme.LIGHT);
                    mbuilder.show();

                } else if (report.areAllPermissionsGranted()) {
                    // On a full grant, init() refreshes the buttons and goes straight on to
                    // MainActivity if the GPS check already passes.
                    init();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                Log.e("Permissions", "onPermissionRationaleShouldBeShown");
                // Continues without showing a rationale, so the system permission prompt is shown
                // again.
                token.continuePermissionRequest();
            }

        }).withErrorListener(new PermissionRequestErrorListener() {
            @Override
            public void onError(DexterError error) {
                Log.e("Permissions", "onError");
            }
        }).check();
    }

    private void enableGPS() {
        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        // High-accuracy priority makes the settings check require GPS, not just coarse location
        // sources.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        LocationSettingsRequest settingsRequest = builder.build();

        // The check runs asynchronously; the listeners below are tied to this activity's
        // lifecycle.
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(settingsRequest);

        // Settings already satisfy the request, e.g. GPS was turned on outside the app, so init()
        // refreshes the buttons and may leave the screen.
        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                init();
            }
        });

        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // The status code picks the branch; codes other than the two handled here are
                // ignored.
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            ResolvableApiException rae = (ResolvableApiException) e;
                            // Shows the system dialog for turning location on; whatever the user
                            // picks comes back through onActivityResult, which reruns init().
                            rae.startResolutionForResult(PermissionsActivity.this, ENABLE_GPS_REQUEST_CODE);
                        } catch (IntentSender.SendIntentException sie) {
                            Log.i("TAG", "PendingIntent unable to execute request.");
                        }
                        break;
                    // The settings cannot be changed from here, so the dialog only tells the user
                    // to turn GPS on and has a single OK button.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:

                        MaterialDialog.Builder mbuilder = new MaterialDialog.Builder(PermissionsActivity.this);
                        mbuilder.title(R.string.job_mode);
                        mbuilder.content("Para que a aplicação funcione corretamente deve ativar o GPS no seu dispositivo. Obrigado.");
                        mbuilder.positiveText(R.string.ok);
                        mbuilder.canceledOnTouchOutside(false);
                        mbuilder.cancelable(false);
                        mbuilder.theme(Theme.LIGHT);
                        mbuilder.show();
                        break;
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any result, including a cancelled resolution, rechecks state through init().
        init();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant results are not inspected; init() queries the current state directly.
        init();
    }
}
