/*
 * Foreground service whose only work is holding an ongoing notification so the process keeps
 * running in the background. onCreate makes sure the notification channel exists, builds a
 * notification whose tap opens MainActivity and calls startForeground.
 */
package com.callevik.redroid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

public class KeepAliveService extends Service {
    public static final String CHANNEL = "keepalive";
    public static final int NOTIFICATION_ID = 19265;

    @Override public void onCreate() {
        super.onCreate();
        // Create the channel once; IMPORTANCE_LOW keeps it silent.
        NotificationManager nm = getSystemService(NotificationManager.class);
        // If the NotificationManager is null, no channel is created here.
        if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel c = new NotificationChannel(CHANNEL, "后台保活",
                    NotificationManager.IMPORTANCE_LOW);
            c.setDescription("掌上云机在后台保持云机连接");
            c.setShowBadge(false); nm.createNotificationChannel(c);
        }
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent content = PendingIntent.getActivity(this, 0, open, flags);
        Notification n = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("掌上云机后台保持连接")
                .setContentText("云机连接在后台持续运行，点此返回")
                .setContentIntent(content).setOngoing(true).build();
        // From API 34 startForeground takes a foreground service type; data sync is the type given
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else startForeground(NOTIFICATION_ID, n);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY; // restart if the platform ever kills us
    }

    /**
     * Binding is not supported; the service is only started.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
