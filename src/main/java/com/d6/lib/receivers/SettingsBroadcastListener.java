/*
 * Callbacks for a settings request: new settings, unchanged, or failed.
 */
package com.d6.lib.receivers;

public interface SettingsBroadcastListener {
    void onSettingsRecieved();

    void onSettingsUpToDate();

    void onSettingsFailed();
}
