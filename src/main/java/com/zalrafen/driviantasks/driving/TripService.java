package com.zalrafen.driviantasks.driving;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Runs while job mode is on (the dashboard starts and stops it). While it runs the trip counts as
 * open, so a trip left open by a process that died is closed by
 * {@link PublicTripDataModel#stopOpenTrip} on the next start.
 */
public class TripService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("Trips", "trip service started");
        PublicTripDataModel.setTripOpen(this, true);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i("Trips", "trip service stopped");
        PublicTripDataModel.setTripOpen(this, false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
