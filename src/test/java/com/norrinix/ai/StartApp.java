package com.norrinix.ai;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Not a test: starts the app and prints what the WebView loaded (see README). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = MainActivityTest.start(!Boolean.getBoolean("offline"));
        System.out.println("WebView loaded " + shadowOf(MainActivityTest.web(activity)).getLastLoadedUrl());
    }
}
