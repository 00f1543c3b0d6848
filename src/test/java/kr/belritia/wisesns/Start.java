/*
 * Runs the app from its launcher intent on a device named start and prints where it ends up. If a
 * second screen opens, it prints that screen's class and texts; otherwise it prints the first
 * screen's class and the latest toast.
 */
package kr.belritia.wisesns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start command (bash run.sh start): launches the app through its launcher and prints the screen it reaches. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() {
        Context app = RuntimeEnvironment.getApplication();
        Drive.device(app, "start");
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity logo = Drive.open(launcher);
        Activity screen = Drive.next();
        // A null next screen means the launch stopped on the first screen; the latest toast text
        // is printed with it, and is null if no toast was shown.
        if (screen == null) {
            System.out.println("Stayed on " + logo.getClass().getSimpleName() + ": " + ShadowToast.getTextOfLatestToast());
            return;
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        System.out.print(Drive.texts(screen));
    }
}
