/*
 * Opens TrialMainActivity from the splash screen, then finishes the splash so Back does not return
 * to it.
 */
package com.dorrelia.gui;

import android.content.Intent;

import com.dorrelia.xnmvpntrial.TrialMainActivity;

final class SplashLaunchRunnable implements Runnable {
   final SplashScreen splashScreen;

   SplashLaunchRunnable(SplashScreen splashScreen) {
      this.splashScreen = splashScreen;
   }

   public final void run() {
      Intent intent = new Intent(this.splashScreen, TrialMainActivity.class);
      this.splashScreen.startActivity(intent);
      this.splashScreen.finish();
   }
}
