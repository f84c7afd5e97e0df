/*
 * Callbacks for feed registration outcomes, including partial success, and for deregistration
 * outcomes.
 */
package com.d6.lib.receivers;

public interface RegistrationBroadcastListener {
    void onRegistrationSuccessful();

    void onRegistrationPartiallySuccessful();

    void onRegistrationFailure();

    void onDeregistrationSuccessful();

    void onDeregistrationFailure();
}
