/*
 * Keeps a foreground service running that listens for headset plug events and media button presses
 * through RemoteControlReceiver. onCreate first posts the foreground notification, creating the
 * low-importance "headset" channel on Android O and later. It then registers the media button
 * receiver with AudioManager and a runtime receiver for ACTION_HEADSET_PLUG, which onDestroy
 * unregisters. START_STICKY asks the system to recreate the service after it is killed.
 */
package ru.syvitro.dark.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import ru.syvitro.dark.cons.Constant;
import ru.syvitro.dark.receiver.RemoteControlReceiver;

public class HeadsetMonitoringService extends Service {
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    RemoteControlReceiver headsetStateReceiver;

    @Override
    public void onCreate() {
        showNotif();
        headsetStateReceiver = new RemoteControlReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Media button events are routed by component name to the RemoteControlReceiver class,
        // separately from the instance registered below for plug events.
        ComponentName myEventReceiver = new ComponentName(this, RemoteControlReceiver.class);
        if (audioManager != null)
            audioManager.registerMediaButtonEventReceiver(myEventReceiver);
        registerReceiver(headsetStateReceiver, intentFilter);
    }

    private void showNotif() {
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The builder is made on channel id "headset", which must match the channel created below
        // for the notification to show on O and later.
        this.notificationBuilder = new NotificationCompat.Builder(this, "headset")
                .setOngoing(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("headset", Constant.NOTIFICATION_CHANNEL_HEADSET_NAME, NotificationManager.IMPORTANCE_LOW);
            if (this.notificationManager != null)
                this.notificationManager.createNotificationChannel(notificationChannel);
        }

        // NOTIFICATION_HEADSET_ID identifies this notification, and the notification keeps the
        // service in the foreground while it runs.
        startForeground(Constant.NOTIFICATION_HEADSET_ID, this.notificationBuilder.build());
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(this.headsetStateReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
