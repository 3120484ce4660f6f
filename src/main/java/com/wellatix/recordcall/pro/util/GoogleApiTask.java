/*
 * Runs a subclass's Drive work with a connected GoogleApiClient on the AsyncTask background
 * thread. doInBackground connects the client built in the constructor and blocks until a connect
 * or failure callback releases the latch. It then calls runInBackground only if the client is
 * connected, and disconnects afterwards. A failed connection or an interrupt returns null without
 * calling it. The client from getApiClient is connected only while runInBackground runs.
 */
package com.wellatix.recordcall.pro.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

import java.util.concurrent.CountDownLatch;

/**
 * A base class for Google Api tasks.
 */
public abstract class GoogleApiTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private GoogleApiClient apiClient;

    protected abstract Result runInBackground(Params... params);

    public GoogleApiTask(Context context) {
        apiClient = new GoogleApiClient.Builder(context)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .addScope(Drive.SCOPE_APPFOLDER)
                .build();
    }

    @Override
    protected final Result doInBackground(Params... params) {
        Logger.debug("TAG", "in background");
        // Released once the client has either connected or failed to connect
        final CountDownLatch latch = new CountDownLatch(1);
        apiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnectionSuspended(int i) {
            }

            @Override
            public void onConnected(Bundle bundle) {
                latch.countDown();
            }
        });
        apiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                latch.countDown();
            }
        });
        apiClient.connect();
        try {
            // Waits with no timeout until one of the two listeners fires.
            latch.await();
        } catch (InterruptedException e) {
            return null;
        }

        // Both listeners release the latch, so isConnected tells success from failure.
        if (apiClient.isConnected()) {
            try {
                return runInBackground(params);
            } finally {
                // Disconnects even when runInBackground throws.
                apiClient.disconnect();
            }
        }

        return null;
    }

    protected GoogleApiClient getApiClient() {
        return apiClient;
    }
}
