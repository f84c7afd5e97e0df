/*
 * Turns DataService's local result broadcasts into listener calls: the KIND extra picks one of
 * four listener slots, and the RESULT extra picks which of that listener's methods runs. Each slot
 * is set separately and may stay null, in which case broadcasts of that kind are dropped.
 * Registration and deregistration results share one listener.
 */
package com.d6.lib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.d6.lib.services.DataService;

/**
 * Receives DataService's "DATA_INTENT" broadcasts and calls whichever listener is set for the
 * kind of result.
 */
public class DataServiceBroadcastReceiver extends BroadcastReceiver {
    private SettingsBroadcastListener settingsListener;
    private RegistrationBroadcastListener registrationListener;
    private ContentBroadcastListener contentListener;
    private ImageUploadBroadcastListener imageUploadListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        // May be null; equals is called on the constants, so a missing result falls through to the
        // failure callback.
        String result = intent.getStringExtra(DataService.RESULT);
        // A switch on a null string throws NullPointerException, so every broadcast reaching this
        // receiver must carry KIND; kinds not listed here are ignored.
        switch (intent.getStringExtra(DataService.KIND)) {
            case DataService.SETTINGS:
                if (settingsListener == null) break;
                // UP_TO_DATE means the server had nothing newer than the stored version; anything
                // other than SUCCESS or UP_TO_DATE, null included, reports failure.
                if (DataService.SUCCESS.equals(result)) settingsListener.onSettingsRecieved();
                else if (DataService.UP_TO_DATE.equals(result)) settingsListener.onSettingsUpToDate();
                else settingsListener.onSettingsFailed();
                break;
            case DataService.REGISTRATION:
                if (registrationListener == null) break;
                // DataService sends PARTIAL when some but not all feeds registered, e.g. 2 of 3.
                if (DataService.SUCCESS.equals(result)) registrationListener.onRegistrationSuccessful();
                else if (DataService.PARTIAL.equals(result)) registrationListener.onRegistrationPartiallySuccessful();
                else registrationListener.onRegistrationFailure();
                break;
            case DataService.DEREGISTRATION:
                if (registrationListener == null) break;
                // Deregistration has no partial outcome: DataService reports FAILED unless every
                // feed was removed.
                if (DataService.SUCCESS.equals(result)) registrationListener.onDeregistrationSuccessful();
                else registrationListener.onDeregistrationFailure();
                break;
            case DataService.CONTENT:
                if (contentListener == null) break;
                if (DataService.SUCCESS.equals(result)) contentListener.onContentLoaded();
                else contentListener.onContentLoadFailed();
                break;
            case DataService.IMAGE_UPLOAD:
                if (imageUploadListener == null) break;
                if (DataService.SUCCESS.equals(result)) imageUploadListener.onSuccess();
                else imageUploadListener.onFailed();
                break;
        }
    }

    public void setSettingsBroadcastListener(SettingsBroadcastListener listener) {
        settingsListener = listener;
    }

    public void setRegistrationBroadcastListener(RegistrationBroadcastListener listener) {
        registrationListener = listener;
    }

    public void setContentBroadcastListener(ContentBroadcastListener listener) {
        contentListener = listener;
    }

    public void setImageUploadBroadcastListener(ImageUploadBroadcastListener listener) {
        imageUploadListener = listener;
    }
}
