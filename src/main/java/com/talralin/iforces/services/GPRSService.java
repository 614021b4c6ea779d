/*
 * A bound in-process service that forwards a remote command for one vehicle to the server and
 * shows the outcome as a toast. The server token and customer id are read from SettingsManager on
 * each send, so a new login takes effect without rebinding. Retrofit runs the call in the
 * background and delivers both callbacks on the main thread, where the Toast is shown.
 */
package com.talralin.iforces.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.talralin.iforces.manager.SettingsManager;
import com.talralin.iforces.rest.NetworkUtil;
import com.talralin.iforces.rest.model.APIResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends remote commands through the iForces server for the logged-in customer.
 */
public class GPRSService extends Service {

    private static final String TAG = GPRSService.class.getSimpleName();

    private final IBinder mBinder = new LocalBinder();
    private SettingsManager mSettingsManager;

    public class LocalBinder extends Binder {
        public GPRSService getService() {
            return GPRSService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any client can bind, so send always finds this set.
        mSettingsManager = SettingsManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Sends one GPRSProtocol command to the server vehicle and toasts the result.
     */
    public void send(final String command, String serverVehicleId) {
        // A new client is built for each command; when there is no stored token, NetworkUtil
        // simply leaves the header out.
        NetworkUtil.getRetrofit(mSettingsManager.getServerToken())
                .sendControl(mSettingsManager.getServerCustomerId(), serverVehicleId, command)
                .enqueue(new Callback<APIResponse>() {
                    @Override
                    public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
                        String result;
                        if (response.isSuccessful()) {
                            APIResponse body = response.body();
                            // A 2xx reply with no body or no message falls back to the command:
                            // command C gives "C sent".
                            result = body != null && body.getMessage() != null ? body.getMessage() : command + " sent";
                        } else {
                            // A non-2xx reply shows the status code, for example "C failed (500)".
                            result = command + " failed (" + response.code() + ")";
                        }
                        Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(Call<APIResponse> call, Throwable t) {
                        // Network and conversion failures end up here; they are logged and shown
                        // as a toast, and nothing is retried.
                        Log.d(TAG, "Failure sending " + command + ": " + t.getMessage());
                        Toast.makeText(getApplicationContext(), "Failure sending " + command, Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
