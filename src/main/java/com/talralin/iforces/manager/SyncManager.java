/*
 * Keeps the local vehicle database and the server's vehicle list in step for a logged-in account.
 * initSyncDownload fetches the list on an IO thread, and handleSyncResponse, back on the main
 * thread, copies each vehicle flagged for sync into the local database through VehicleDBHelper.
 * initSyncUpload sends each vehicle that the helper reports as a server vehicle back to the
 * server, one request per vehicle. Outcomes are reported with toasts. All state is static and is
 * replaced on each getInstance call, so the Context and subscription set belong to the most recent
 * caller.
 */
package com.talralin.iforces.manager;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.talralin.iforces.data.Vehicle;
import com.talralin.iforces.rest.NetworkUtil;
import com.talralin.iforces.rest.model.APIResponse;
import com.talralin.iforces.rest.model.ServerVehicleResponse;
import com.talralin.iforces.views.MainActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

@SuppressWarnings( "ALL" )
public class SyncManager {
	/**
	 * Logs under MainActivity's simple name, so sync messages carry that screen's tag.
	 */
	private static final String TAG = MainActivity.class.getSimpleName();
	private static Context mContext;
	private static SettingsManager mSettingsManager;
	private static VehicleDBHelper mVehicleDBHelper;
	/**
	 * Holds the download subscription. Once it is unsubscribed, a CompositeSubscription
	 * unsubscribes anything added later, so another download needs the fresh set that getInstance
	 * creates.
	 */
	private static CompositeSubscription mSubscriptions;
	private static SyncManager mSyncManager;

	/**
	 * Each call rebinds the Context, the subscription set and both helpers even when the instance
	 * already exists; only the SyncManager object itself is created once.
	 */
	public static synchronized SyncManager getInstance(Context context) {
		mContext = context;
		mSubscriptions = new CompositeSubscription();
		mSettingsManager = SettingsManager.getInstance(mContext);
		mVehicleDBHelper = VehicleDBHelper.getInstance(mContext);
		if (mSyncManager == null) {
			mSyncManager = new SyncManager();
		}
		return mSyncManager;
	}

	public void initSyncDownload() {
		// Without a server login nothing is requested and no toast is shown.
		if (mSettingsManager.getServerIsLoggedIn()) {
			// subscribeOn runs the network call on the IO scheduler, and observeOn delivers the
			// result on the main thread, where the handlers show toasts and write to the database.
			mSubscriptions.add(NetworkUtil.getRetrofit(mSettingsManager.getServerToken())
					.listVehicles(mSettingsManager.getServerCustomerId())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribeOn(Schedulers.io())
					.subscribe(this::handleSyncResponse, this::handleSyncError));
		} else {
			Log.d(TAG, "Server not logged in. Skip sync");
		}
	}

	private void handleSyncResponse(List<ServerVehicleResponse> serverVehicleResponseList) {
		for (int i = 0; i < serverVehicleResponseList.size(); i++) {
			ServerVehicleResponse currVehicle = serverVehicleResponseList.get(i);
			// Only entries whose sync flag is true are copied; the rest leave the local database
			// untouched.
			if (currVehicle.getSync()) {
				Vehicle tempSyncVehicle = new Vehicle();
				tempSyncVehicle.setNumberPlate(currVehicle.getNumberPlate());
				tempSyncVehicle.setServerVehicleId(currVehicle.getServerVehicleId());
				tempSyncVehicle.setSimcard(currVehicle.getSimNumber());
				tempSyncVehicle.setSmsPassword(currVehicle.getSimPassword());
				// The display name is built from the plate, for example plate "AB123" gives "AB123
				// Online".
				tempSyncVehicle.setVehicleName(currVehicle.getNumberPlate() + " Online");
				tempSyncVehicle.setBleDeviceName(currVehicle.getBleDeviceName());
				tempSyncVehicle.setBleMacAddress(currVehicle.getBleMacAddress());
				tempSyncVehicle.setBlePassword(currVehicle.getBlePassword());
				tempSyncVehicle.setBleRSSI(currVehicle.getBleRSSI());
				tempSyncVehicle.setBleProximity(currVehicle.isBleProximity());
				tempSyncVehicle.setBleMargin(currVehicle.getBleMargin());
				Log.d(TAG, "Sync data : " + tempSyncVehicle.toString());
				mVehicleDBHelper.syncAddorUpdateVehicle(tempSyncVehicle);
			}
		}
		// Shown even when the list is empty or no entry had its sync flag set.
		Toast.makeText(mContext, "Sync Success", Toast.LENGTH_SHORT).show();
		// Ends the whole set after success, just as the error path does below.
		mSubscriptions.unsubscribe();
	}

	private void handleSyncError(Throwable error) {
		// HTTP errors carry an APIResponse body whose message is shown; other errors, and a body
		// that is empty or not JSON, are only logged.
		if (error instanceof HttpException) {
			Gson gson = new GsonBuilder().create();
			try {
				// The error body is read once as text and then parsed; a null parse result skips
				// the toast.
				String errorBody = ((HttpException) error).response().errorBody().string();
				APIResponse response = gson.fromJson(errorBody, APIResponse.class);
				if (response != null) Toast.makeText(mContext, response.getMessage(), Toast.LENGTH_SHORT).show();
			} catch (IOException | JsonParseException e) {
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, "error : " + error);
		}
		mSubscriptions.unsubscribe();
	}

	public void initSyncUpload() {
		List<Vehicle> vehicleList = mVehicleDBHelper.getAllServerVehicles();
		for (int i = 0; i < vehicleList.size(); i++) {
			Vehicle currVehicle = vehicleList.get(i);
			// Each request is enqueued on its own and is not added to mSubscriptions, so n
			// vehicles produce n independent callbacks and up to n toasts.
			NetworkUtil.getRetrofit(mSettingsManager.getServerToken())
					.updateVehicle(mSettingsManager.getServerCustomerId(),
							currVehicle.getServerVehicleId(),
							currVehicle.getNumberPlate(),
							currVehicle.getSimcard(),
							currVehicle.getSmsPassword(),
							currVehicle.getBleDeviceName(),
							currVehicle.getBleMacAddress(),
							currVehicle.getBlePassword(),
							currVehicle.getBleMargin(),
							currVehicle.getBleRSSI(),
							currVehicle.isBleProximity())
					.enqueue(new Callback<APIResponse>() {
						@Override
						public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
							// Retrofit delivers a non-2xx HTTP reply here rather than to
							// onFailure, so isSuccessful decides which message appears.
							Toast.makeText(mContext, response.isSuccessful() ? "Update Success" : "Update Fail", Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onFailure(Call<APIResponse> call, Throwable t) {
							// Reached on network errors or on failures while building the request
							// or reading the response; no detail from t is shown.
							Toast.makeText(mContext, "Update Fail", Toast.LENGTH_SHORT).show();
						}
					});
		}

	}
}
