package com.d6.lib;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): the server stand-in and the app from LoadActivity, printing each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Rule
    public Phone phone = new Phone();

    @Test
    public void start() {
        phone.launch();
    }
}
