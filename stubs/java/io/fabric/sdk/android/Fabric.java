package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric (not served here): it starts no crash reporting kit.
 */
public class Fabric {
    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
