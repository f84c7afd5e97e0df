/*
 * Callbacks for the outcome of a DataService content download.
 */
package com.d6.lib.receivers;

public interface ContentBroadcastListener {
    void onContentLoaded();

    void onContentLoadFailed();
}
