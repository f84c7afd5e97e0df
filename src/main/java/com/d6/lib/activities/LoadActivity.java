/*
 * Startup screen that reads the push sender id from the manifest metadata, requests global
 * settings and moves on to RegistrationActivity once settings are available. If settings are
 * already stored, it forwards at once. Otherwise a local broadcast receiver, registered from
 * onStart to onStop, waits for the settings result: it forwards on success or when settings are up
 * to date, and on failure shows a dialog, then clears stored settings and feeds and closes.
 * Meanwhile, when Play Services is available, a background task registers for GCM and sends the
 * active user feeds along with the new id. On a first run with an existing database it registers
 * the feeds; otherwise it sets Crashlytics user data.
 */
package com.d6.lib.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.d6.lib.D6CommunicatorApplication;
import com.d6.lib.R;
import com.d6.lib.daos.DaoSession;
import com.d6.lib.daos.UserFeedDao;
import com.d6.lib.models.Settings;
import com.d6.lib.models.UserFeed;
import com.d6.lib.receivers.DataServiceBroadcastReceiver;
import com.d6.lib.receivers.SettingsBroadcastListener;
import com.d6.lib.services.DataServiceHelper;
import com.d6.lib.services.InstallationServiceHelper;
import com.d6.lib.utils.SharedPreferencesManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class LoadActivity extends Activity {
	private SharedPreferencesManager sharedPreferencesManager;
	private D6CommunicatorApplication application;
	private GoogleCloudMessaging gcm;
	private String regID;
	private DaoSession daoSession;
	private boolean hasFeeds = false;
	private boolean firstTime = false;
	private DataServiceBroadcastReceiver receiver;
	/**
	 * Filled from the "sender_id" metadata entry in onCreate and passed to gcm.register in
	 * registerInBackground.
	 */
	private String senderId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.activity_load);
		// get sender id
		ApplicationInfo ai = null;
		try {
			ai = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// metaData is the bundle of meta-data entries declared on the application in the manifest.
		senderId = ai.metaData.getString("sender_id");
		
		DataServiceHelper.getInstance(getApplicationContext())
				.loadGlobalSettings();

		// fire loadglobal settings intent to refresh information in the
		// background
		application = (D6CommunicatorApplication) getApplication();
		// Reads the stored settings into the application; a non-null result means settings are
		// cached, so the activity forwards without waiting for the server.
		application.loadGlobalSettings();
		if (application.getApplicationSettings() != null) {
			application.setLanguage(application.getApplicationSettings()
					.getDefaultLang());
			// finish() does not end onCreate, so GCM registration, feed registration and receiver
			// setup below still run after forwarding.
			finishLoading();
		}
		daoSession = ((D6CommunicatorApplication) getApplication())
				.getDaoSession();

		sharedPreferencesManager = SharedPreferencesManager.getInstance(
				getApplicationContext());
		// gcm
		if (checkForPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
			registerInBackground();
		}

		// First run on a device where the "d6school" database file already exists.
		if (sharedPreferencesManager.isFirstTime()
				&& doesDatabaseExist(getApplication(), "d6school")) {
			InstallationServiceHelper installationServiceHelper = InstallationServiceHelper
					.getInstance(getApplicationContext());
			installationServiceHelper.registerFeeds();
		} else {
			// just set crashlytics data
			Crashlytics.setUserIdentifier(sharedPreferencesManager
					.getRegistrationId());
			Crashlytics.setUserName(sharedPreferencesManager.getUserName());
			Crashlytics.setUserEmail(sharedPreferencesManager.getUserEmail());
		}

		// The receiver is only built here; onStart registers it and onStop removes it.
		receiver = new DataServiceBroadcastReceiver();
		receiver.setSettingsBroadcastListener(new SettingsBroadcastListener() {
			@Override
			public void onSettingsRecieved() {
				// comunication with server success, settings updated
				application.loadGlobalSettings();
				Settings s = application.getApplicationSettings();
				application.setLanguage(s.getDefaultLang());
				finishLoading();
			}

			@Override
			public void onSettingsUpToDate() {
				// no updates available but comunication with server success
				finishLoading();
			}

			@Override
			public void onSettingsFailed() {
				// error encountered at server communication
				AlertDialog alertDialog = new AlertDialog.Builder(
						LoadActivity.this)
						.create();
				alertDialog.setTitle("Error");
				alertDialog
						.setMessage("There was a problem connecting to the server.");
				alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// The cleanup in fail runs only after the user dismisses the error
								// dialog.
								LoadActivity.this.fail();
							}
						});
				alertDialog.show();
			}
		});
	}

	/**
	 * Finishing removes the loader from the back stack, so Back from the registration screen does
	 * not return here.
	 */
	private void finishLoading() {
		Intent intent = new Intent(getApplicationContext(), RegistrationActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onStart() {
		// Listens only for local broadcasts with the "DATA_INTENT" action while the activity is
		// started.
		LocalBroadcastManager.getInstance(getApplicationContext())
				.registerReceiver(receiver, new IntentFilter("DATA_INTENT"));
		super.onStart();
	}

	@Override
	protected void onStop() {
		LocalBroadcastManager.getInstance(getApplicationContext())
				.unregisterReceiver(receiver);
		super.onStop();
	}

	private static boolean doesDatabaseExist(ContextWrapper contextWrapper,
			String dbName) {
		// getDatabasePath returns where the file would live; exists tells whether it has been
		// created.
		File dbFile = contextWrapper.getDatabasePath(dbName);
		return dbFile.exists();
	}

	/**
	 * Clears cached settings and feeds after a failed settings load, unregisters the receiver and
	 * closes the activity.
	 */
	private void fail() {
		// delete the global settings from the database
		((D6CommunicatorApplication) getApplication()).getDaoSession()
				.getSettingsDao().deleteAll();
		// delete all the feeds from the database, just in case
		((D6CommunicatorApplication) getApplication()).getDaoSession()
				.getFeedDao().deleteAll();
		LocalBroadcastManager.getInstance(getApplicationContext())
				.unregisterReceiver(receiver);
		finish();
	}

	private boolean checkForPlayServices() {
		boolean available = false;
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				// 9000 is the request code for the resolution dialog; the method still returns
				// false, so GCM registration is skipped on this launch.
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000)
						.show();
			} else {
				// An unrecoverable Play Services error closes the activity.
				finish();
			}
		} else {
			available = true;
		}
		return available;
	}

	public String getRegistrationId(Context context) {
		// Returns the id that registerInBackground saved to shared preferences.
		String registrationId = sharedPreferencesManager.getRegistrationId();
		if (registrationId.isEmpty()) {
			registrationId = "";
		}
		return registrationId;
	}

	/**
	 * On a worker thread, registers with GCM using the sender id, stores the returned id, then
	 * sends all active user feeds to the server via updateUser; an IOException only prints a stack
	 * trace.
	 */
	public void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging
								.getInstance(getApplicationContext());
					}
					regID = gcm.register(senderId);
					msg = "Device was registered with " + regID;
					// The id is stored before updateUser runs, so it is kept even if that call
					// fails.
					sharedPreferencesManager.setRegistrationId(regID);
					DataServiceHelper
							.getInstance(getApplicationContext())
							.updateUser(
									new ArrayList<UserFeed>(
											daoSession
													.getUserFeedDao()
													.queryBuilder()
													.where(UserFeedDao.Properties.Active
															.eq(true)).list()));
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				return msg;
			}
		}.execute(null, null, null);
	}
}
