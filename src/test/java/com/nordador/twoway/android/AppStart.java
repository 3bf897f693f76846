/*
 * Starts the real app in the Robolectric sandbox and follows it for a set time. It builds whatever
 * activity the manifest names as launcher, then starts the ClientService that the activity asked
 * for with the same intent, since Robolectric only records such starts. After that it steps the
 * main looper and real time together and prints a line built from the title, the location and the
 * two talk states whenever that line changes.
 */
package com.nordador.twoway.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.nordador.twoway.android.service.ClientService;
import com.nordador.twoway.android.state.AppState;
import com.nordador.twoway.androidvk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * The app's start under Robolectric, outside the default test run (README): launches the launcher
 * activity, starts the service it asks for, and prints what the main screen shows as it changes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        // Keeps a base URL given on the command line; otherwise the app is pointed at port 8080 on
        // this machine.
        System.setProperty("twoway.api.base", System.getProperty("twoway.api.base", "http://127.0.0.1:8080"));
        // Each chirp is reported as 200 ms long with no preparation delay, so the players can
        // finish.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is looked up by name from the launch intent, so the run follows whichever
        // activity is the launcher.
        Activity main = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        // The activity only asked for the service; the test creates it and delivers the same
        // intent as start 1.
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ClientService.class, service).create().startCommand(0, 1);

        String shown = "";
        // Run length comes from twoway.run.seconds, 60 by default; each step is 100 ms, so 60 s
        // gives 600 steps.
        long seconds = Long.getLong("twoway.run.seconds", 60);
        for (long step = 0; step < seconds * 10; step++) {
            // Moves the looper's clock 100 ms and also sleeps 100 ms, so background threads get
            // the same real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            String now = "channel [" + ((TextView) main.findViewById(R.id.toolbar_title)).getText()
                    + "] location [" + ((TextView) main.findViewById(R.id.locationName)).getText()
                    + "] talk " + AppState.getInstance().getLockRequestState().getValue()
                    + "/" + AppState.getInstance().getChannelLockState().getValue();
            // Prints only on change, so a steady screen prints a single line.
            if (!now.equals(shown)) {
                System.out.println(now);
                shown = now;
            }
        }
    }
}
