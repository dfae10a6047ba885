/*
 * Displays the splash layout and, after delayMillis, runs a SplashLaunchRunnable that is given
 * this activity.
 */
package com.dorrelia.gui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

public class SplashScreen extends Activity {
    // Delay in milliseconds before the splash runnable is run
    private static int delayMillis = 500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHolder.layoutHolder.activity_splash);

        // Handler() binds to the calling thread's Looper, which here is the main thread running
        // onCreate.
        new Handler().postDelayed(new SplashLaunchRunnable(this), delayMillis);
    }
}
