/*
 * Callbacks for the outcome of an image upload broadcast.
 */
package com.d6.lib.receivers;

public interface ImageUploadBroadcastListener {
    void onSuccess();

    void onFailed();
}
