/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient
 * (play-services-base). Play services need Google's servers and the Play services app, which no
 * machine here has. This client only keeps its Context for the location stand-ins, which read
 * Android's LocationManager; connect() always succeeds, reported on the main thread as the real
 * client does.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    /**
     * Told when the client connects or loses its connection.
     */
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    /**
     * Told when a connection fails (never, with this stand-in).
     */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /**
         * The listener is not kept: this stand-in's connection never fails.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api<? extends Api.ApiOptions> api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, connectionCallbacks);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;
    private boolean connecting;

    GoogleApiClient(Context context, List<ConnectionCallbacks> connectionCallbacks) {
        this.context = context;
        this.connectionCallbacks = new ArrayList<>(connectionCallbacks);
    }

    /**
     * Connects; the callbacks' onConnected runs next on the main thread. Does nothing when
     * already connected or connecting.
     */
    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        mainHandler.post(() -> {
            if (!connecting) {
                return;
            }
            connecting = false;
            connected = true;
            for (ConnectionCallbacks callbacks : connectionCallbacks) {
                callbacks.onConnected(null);
            }
        });
    }

    /**
     * Disconnects; a connection still on its way is dropped. No callback is told.
     */
    public void disconnect() {
        connected = false;
        connecting = false;
    }

    public Context getContext() {
        return context;
    }
}
