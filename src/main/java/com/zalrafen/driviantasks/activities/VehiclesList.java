package com.zalrafen.driviantasks.activities;

import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalrafen.driviantasks.NFCUtils;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.vehicle.Vehicle;
import com.zalrafen.driviantasks.api.vehicle.VehicleListResponse;
import com.zalrafen.driviantasks.driving.DrivingUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;

/**
 * Lists the organization's vehicles page by page. It works in two modes:
 * <ul>
 * <li>Pick mode, when started for result with the "requestVehicleAddExpense" extra
 * (AddVehicleExpense) or the "requestCode" extra (DashboardFragment). Tapping a vehicle returns it
 * as the Serializable "Vehicle" extra with RESULT_OK. Only the dashboard's pick also stores it as
 * the current and last selected vehicle.</li>
 * <li>NFC mode, when started without extras (MainActivity's nfc menu item). Tapping a vehicle
 * selects it and waits for a tag, which is then written with one MIME record of type
 * "application/" + package whose payload is "VEHICLE#" + the vehicle's resource URI. MainActivity
 * reads such a tag back and stores that URI with DrivingUtils.setVehicle.</li>
 * </ul>
 */
public class VehiclesList extends PagedListActivity<Vehicle, VehicleListResponse> {

    /**
     * True when started for result by a picker caller. False means NFC tag writing.
     */
    private boolean pickMode;

    /**
     * True only for the dashboard's pick, whose result handler reads the stored vehicle.
     */
    private boolean storeChoice;

    private NfcAdapter nfcAdapter;

    /**
     * The vehicle whose tag is written by the next tag that comes near, in NFC mode.
     */
    private Vehicle nfcVehicle;

    private MaterialDialog waitingDialog;

    @Override
    int getLayout() {
        return R.layout.activity_vehicles_list;
    }

    @Override
    void initialize() {
        Bundle extras = getIntent().getExtras();
        pickMode = extras != null
                && (extras.containsKey("requestVehicleAddExpense") || extras.containsKey("requestCode"));
        storeChoice = extras != null && extras.containsKey("requestCode");

        setUpScreen(pickMode ? R.string.select_vehicle : R.string.write_vehicle_nfc_tag);

        toolbar.inflateMenu(R.menu.menu_vehicle_nfc);
        // The write action only makes sense when tags are being written.
        toolbar.getMenu().getItem(0).setVisible(!pickMode);
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.writeNfcAction) {
                if (nfcVehicle == null) {
                    Toast.makeText(context, R.string.select_vehicle, Toast.LENGTH_SHORT).show();
                } else {
                    waitForTag();
                }
            }
            return true;
        });

        if (!pickMode) {
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        }

        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            Vehicle vehicle = (Vehicle) listView.getItemAtPosition(position);
            if (pickMode) {
                if (storeChoice) {
                    DrivingUtils.setVehicle(context, vehicle.getResourceUri());
                    DrivingUtils.setLastSelectedVehicle(context, vehicle.getResourceUri());
                }
                Intent result = new Intent();
                result.putExtra("Vehicle", vehicle);
                setResult(RESULT_OK, result);
                finish();
            } else {
                nfcVehicle = vehicle;
                waitForTag();
            }
        });

        refreshList();
    }

    /**
     * While this screen shows in NFC mode, every tag comes to onNewIntent instead of starting
     * another activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            NFCUtils.enableForegroundDispatch(this, nfcAdapter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    /**
     * A tag is written only while the waiting dialog shows. Tags that come at other times are
     * ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null && nfcVehicle != null && waitingDialog != null && waitingDialog.isShowing()) {
            if (writeTag(tag, createVehicleMessage(nfcVehicle))) {
                waitingDialog.dismiss();
                Toast.makeText(context, R.string.nfc_tag_written, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, R.string.nfc_tag_write_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The message MainActivity reads when the app is opened by the tag: its first record has the
     * MIME type "application/" + package and the payload "VEHICLE#" + resource URI.
     */
    NdefMessage createVehicleMessage(Vehicle vehicle) {
        String payload = "VEHICLE#" + vehicle.getResourceUri();
        NdefRecord record = NdefRecord.createMime("application/" + getPackageName(),
                payload.getBytes(StandardCharsets.UTF_8));
        return new NdefMessage(new NdefRecord[]{record});
    }

    /**
     * Writes the message to an NDEF tag, or formats a blank tag with it. Returns false when the
     * tag cannot hold it or the write fails.
     */
    private boolean writeTag(Tag tag, NdefMessage message) {
        try {
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {
                ndef.connect();
                try {
                    if (!ndef.isWritable() || ndef.getMaxSize() < message.toByteArray().length) {
                        return false;
                    }
                    ndef.writeNdefMessage(message);
                    return true;
                } finally {
                    ndef.close();
                }
            }
            NdefFormatable formatable = NdefFormatable.get(tag);
            if (formatable != null) {
                formatable.connect();
                try {
                    formatable.format(message);
                    return true;
                } finally {
                    formatable.close();
                }
            }
        } catch (IOException | FormatException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void waitForTag() {
        // With NFC switched off no tag would ever come, so the user is sent to turn it on.
        if (NFCUtils.checkIfNFCIsAvailable(context) && !NFCUtils.checkIfNFCIsEnabled(context)) {
            NFCUtils.showEnableNFCDialog(context);
            return;
        }
        waitingDialog = new MaterialDialog.Builder(context)
                .title(R.string.write_vehicle_nfc_tag)
                .content(getString(R.string.nfc_hold_tag_vehicle, nfcVehicle.getLicencePlate()))
                .negativeText(R.string.cancel)
                .show();
    }

    @Override
    void requestPage(Map<String, String> options, Callback<VehicleListResponse> callback) {
        APIService.getInstance(this).getVehicles(options, callback);
    }

    @Override
    List<Vehicle> getResults(VehicleListResponse page) {
        return page.getResults();
    }

    @Override
    String getNext(VehicleListResponse page) {
        return page.getNext();
    }

    /**
     * Each page is stored locally, because the dashboard and the expense screen look vehicles up
     * by resource URI.
     */
    @Override
    void onPageLoaded(VehicleListResponse page) {
        Vehicle.saveVehicles(page.getResults().iterator());
    }

    // Offline, the locally stored vehicles are shown.
    @Override
    List<Vehicle> getStoredItems() {
        return Vehicle.listAll(Vehicle.class);
    }

    static class ViewHolder {
        private TextView licencePlate;
        private TextView kilometers;
    }

    @Override
    int getRowLayout() {
        return R.layout.adapter_vehicle_list;
    }

    @Override
    Object createViewHolder(View rowView) {
        ViewHolder holder = new ViewHolder();
        holder.licencePlate = rowView.findViewById(R.id.vehicleLicencePlate);
        holder.kilometers = rowView.findViewById(R.id.vehicleKilometers);
        return holder;
    }

    @Override
    void bindRow(Object viewHolder, Vehicle vehicle) {
        ViewHolder holder = (ViewHolder) viewHolder;
        holder.licencePlate.setText(vehicle.getLicencePlate());
        holder.kilometers.setText(String.format(Locale.getDefault(), "%d km",
                (long) vehicle.getKilometers()));
    }
}
