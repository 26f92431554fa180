package com.zalrafen.driviantasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.zalrafen.driviantasks.api.changeModes.ClockOutRequest;
import com.zalrafen.driviantasks.api.changeModes.RecordingTripRequest;
import com.zalrafen.driviantasks.api.evidence.DeleteEvidence;
import com.zalrafen.driviantasks.api.evidence.Evidence;
import com.zalrafen.driviantasks.api.task.FormRequest;
import com.zalrafen.driviantasks.api.task.TaskArrival;
import com.zalrafen.driviantasks.api.task.TaskStatusRequest;
import com.zalrafen.driviantasks.api.vehicle.VehicleExpense;

/**
 * On a connectivity change, and whenever a screen asks, replays what was queued offline once the
 * device is online.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    public ConnectionChangeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        checkConnectionAndUploadOfflineInfo(context);
    }

    /**
     * Replays the offline queues when the device has a connected network.
     */
    public void checkConnectionAndUploadOfflineInfo(Context context) {
        uploadOfflineInfo(context);
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * When the device is online, starts the replay of every offline queue. Each queue sends its
     * stored rows and deletes the ones the server accepted. Sugar must be started, as it is by
     * every screen.
     */
    public static void uploadOfflineInfo(Context context) {
        if (context == null || !isOnline(context)) {
            return;
        }
        Utils.initDB(context);
        Log.i("ConnectionChange", "uploading offline info");
        Evidence.uploadEvidences(context);
        DeleteEvidence.uploadDeleteEvidences(context);
        ClockOutRequest.uploadClockOutRequests(context);
        RecordingTripRequest.uploadRecordingTripRequests(context);
        VehicleExpense.uploadVehicleExpenses(context);
        TaskStatusRequest.uploadTaskStatusRequests(context);
        TaskArrival.uploadTaskArrivals(context);
        FormRequest.uploadFormRequests(context);
    }
}
