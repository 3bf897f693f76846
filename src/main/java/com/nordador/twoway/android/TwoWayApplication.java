/*
 * Application subclass that registers a notification channel when the process starts, before any
 * activity or service of the app is created.
 */
package com.nordador.twoway.android;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

public class TwoWayApplication extends Application {

    /**
     * Does nothing below API 26, where NotificationChannel does not exist. On API 26 and later it
     * registers channel CLIENTSERVICECHANNEL at default importance.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "CLIENTSERVICECHANNEL";
            String name = "Client Service Channel";

            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);

            // A null sound URI makes notifications posted to this channel silent.
            channel.setSound(null, null);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after super.onCreate() so the Application context is ready for getSystemService.
        createNotificationChannel();
    }
}
