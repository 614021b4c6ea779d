/*
 * Runs on the IntentService worker thread, so the blocking token fetch and the synchronous
 * execute() don't hold up the UI. It gets a GCM token and posts it with the stored server token
 * and customer id. The token is saved locally only when the server accepts it, and each run ends
 * in one local broadcast.
 */
package com.talralin.iforces.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.talralin.iforces.manager.SettingsManager;
import com.talralin.iforces.rest.NetworkUtil;
import com.talralin.iforces.rest.model.GCMRequest;
import com.talralin.iforces.rest.model.GCMResponse;
import com.talralin.iforces.views.MainActivity;
import com.google.android.gms.iid.InstanceID;
import com.google.firebase.crash.FirebaseCrash;

import java.io.IOException;

import retrofit2.Response;

/**
 * Gets this device's GCM token and registers it on the server for the logged-in customer. The
 * outcome goes out as the local broadcast MainActivity.GCM_REGISTRATION_PROCESS with "result"
 * (success / error) and "message".
 */
public class GCMRegistrationIntentService extends IntentService {

    private static final String TAG = GCMRegistrationIntentService.class.getSimpleName();

    private static final String SENDER_ID = "iforces";
    // GoogleCloudMessaging.INSTANCE_ID_SCOPE
    private static final String SCOPE = "GCM";

    public GCMRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SettingsManager settingsManager = SettingsManager.getInstance(this);
        // Built first so that every path through the handler (success, HTTP error or IOException)
        // ends in the same single broadcast.
        Intent registrationComplete = new Intent(MainActivity.GCM_REGISTRATION_PROCESS);

        try {
            String token = InstanceID.getInstance(this).getToken(SENDER_ID, SCOPE);
            Response<GCMResponse> response = NetworkUtil.getRetrofit(settingsManager.getServerToken())
                    .registerDevice(settingsManager.getServerCustomerId(), new GCMRequest(token))
                    .execute();

            if (response.isSuccessful()) {
                // Saved only after a 2xx reply, so a failed registration leaves the stored id
                // unchanged.
                settingsManager.setGCMRegistrationId(token);
                registrationComplete.putExtra("result", "success");
                // When the reply has no body, the token itself becomes the message.
                registrationComplete.putExtra("message", response.body() != null ? response.body().getMessage() : token);
            } else {
                registrationComplete.putExtra("result", "error");
                // A 401 reply, for example, gives "Device registration failed (401)".
                registrationComplete.putExtra("message", "Device registration failed (" + response.code() + ")");
            }
        } catch (IOException e) {
            Log.d(TAG, "GCM registration failed", e);
            // Only IOException is caught here; any other exception leaves onHandleIntent and no
            // broadcast is sent.
            FirebaseCrash.report(e);
            registrationComplete.putExtra("result", "error");
            registrationComplete.putExtra("message", e.getMessage());
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
