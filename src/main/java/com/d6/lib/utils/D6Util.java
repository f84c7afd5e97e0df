/*
 * Creates one shared instance lazily; its bus uses ThreadEnforcer.ANY and overrides post to check
 * the calling thread's looper.
 */
package com.d6.lib.utils;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Holds the app's event bus. Events posted from any thread reach subscribers on the main thread.
 */
public class D6Util {
    private static D6Util instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Bus eventBus = new Bus(ThreadEnforcer.ANY) {
        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This runs on the main thread, so the call passes the looper check and
                        // reaches super.post; events from other threads arrive later, in the order
                        // they were posted.
                        post(event);
                    }
                });
            }
        }
    };

    public static synchronized D6Util getInstance() {
        if (instance == null) {
            instance = new D6Util();
        }
        return instance;
    }

    public Bus getEventBus() {
        return eventBus;
    }
}
