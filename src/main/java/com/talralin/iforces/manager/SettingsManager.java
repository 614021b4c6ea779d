/*
 * Wraps the app's default SharedPreferences in a lazily created singleton, pairing each setter
 * with a getter under a fixed string key. Setters write with apply(), so a getter called right
 * afterwards already sees the new value in memory while the disk write may still be pending.
 * getInstance must run before any other method, because the static preferences reference is
 * assigned only there.
 */
package com.talralin.iforces.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

@SuppressWarnings( "ALL" )
public class SettingsManager {

	private static SharedPreferences mSharedPreferences;
	private static SettingsManager mSettingsManager;

	/**
	 * Only the first call's Context is used to load the preferences; later calls return the same
	 * instance and ignore their argument.
	 */
	public static synchronized SettingsManager getInstance(Context context) {
		if (mSettingsManager == null) {
			mSettingsManager = new SettingsManager();
			mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return mSettingsManager;
	}

	/**
	 * Removes every key, so each getter then returns its default, for example false for the
	 * boolean flags and null for the token.
	 */
	public void clearSettings() {
		mSharedPreferences.edit().clear().apply();
	}

	public void setRequirePassword(boolean requirePassword) {
		mSharedPreferences.edit().putBoolean("require_password", requirePassword).apply();
	}

	public boolean getRequirePassword() {
		return mSharedPreferences.getBoolean("require_password", false);
	}

	public void setUserAuthenticated(boolean authenticated) {
		mSharedPreferences.edit().putBoolean("user_authenticated", authenticated).apply();
	}

	public boolean getUserAuthenticated() {
		return mSharedPreferences.getBoolean("user_authenticated", false);
	}

	public void setPassword(String password) {
		mSharedPreferences.edit().putString("password", password).apply();
	}

	public String getPassword() {
		// Returns "0000" when no password has been stored or after clearSettings.
		return mSharedPreferences.getString("password", "0000");
	}

	public void setAppStatus(boolean status) {
		mSharedPreferences.edit().putBoolean("IN_APP", status).apply();
	}

	public boolean getAppStatus() {
		return mSharedPreferences.getBoolean("IN_APP", false);
	}

	public void setLastSelectedVehicle(int position) {
		mSharedPreferences.edit().putInt("last_vehicle", position).apply();
	}

	public int getLastSelectedVehicle() {
		// Returns position 0 when no vehicle position has been stored yet.
		return mSharedPreferences.getInt("last_vehicle", 0);
	}

	public void setNotificationBar(boolean showInNotificationBar) {
		mSharedPreferences.edit().putBoolean("notificationbar", showInNotificationBar).apply();
	}

	public boolean getNotificationBar() {
		return mSharedPreferences.getBoolean("notificationbar", false);
	}

	public void setServerToken(String serverToken) {
		mSharedPreferences.edit().putString("token", serverToken).apply();
	}

	/**
	 * The customer id is kept under the "email" key, and getServerCustomerId reads that same key.
	 */
	public void setServerCustomerId(String severCustomerId) {
		mSharedPreferences.edit().putString("email", severCustomerId).apply();
	}

	public String getServerToken() {
		// Returns null rather than an empty string when no token is stored; SyncManager passes the
		// result straight to NetworkUtil.getRetrofit.
		return mSharedPreferences.getString("token", null);
	}

	public String getServerCustomerId() {
		// Returns an empty string when unset, unlike the token getter, which returns null.
		return mSharedPreferences.getString("email", "");
	}

	public void setServerIsLoggedIn(boolean isLoggedIn) {
		mSharedPreferences.edit().putBoolean("serverIsLogin", isLoggedIn).apply();
	}

	public boolean getServerIsLoggedIn() {
		return mSharedPreferences.getBoolean("serverIsLogin", false);
	}

	public void setGCMRegistrationId(String regId) {
		mSharedPreferences.edit().putString("gcm_reg_id", regId).apply();
	}

	public String getGCMRegistrationId() {
		// Returns null until a registration id has been stored.
		return mSharedPreferences.getString("gcm_reg_id", null);
	}

	public void setMute(boolean onMute) {
		mSharedPreferences.edit().putBoolean("mute", onMute).apply();
	}

	public boolean getMute() {
		return mSharedPreferences.getBoolean("mute", false);
	}
}
