// Stand-in for Google Play services' GoogleApiClient: connect() answers at once, in the calling
// thread, with the connection outcome set in SignInService; no Google service is reached.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.SignInService;
import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        callbacks = builder.callbacks;
        failedListener = builder.failedListener;
    }

    public void connect() {
        ConnectionResult failure = SignInService.connectionFailure();
        int suspendCause = SignInService.suspendCause();
        if (failure != null) {
            failedListener.onConnectionFailed(failure);
        } else if (suspendCause != 0) {
            callbacks.onConnectionSuspended(suspendCause);
        } else {
            connected = true;
            callbacks.onConnected(null);
        }
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    // connect() answers before it returns, so a connection is never seen in progress.
    public boolean isConnecting() {
        return false;
    }

    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private ConnectionCallbacks callbacks;
        private OnConnectionFailedListener failedListener;

        public Builder(Context context) {
        }

        /**
         * Keeps only the last callbacks passed, where the real builder registers each one added.
         */
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            this.failedListener = listener;
            return this;
        }

        /**
         * Ignores the API and its options; the real builder records them, and its build() refuses
         * a client with no API added.
         */
        public Builder addApi(Object api, Object options) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
