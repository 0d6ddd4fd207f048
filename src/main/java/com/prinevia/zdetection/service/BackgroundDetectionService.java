/*
 * Keeps detection work alive as a started service: on API 26+ it promotes itself to the foreground
 * with a running notification and asks to be restarted if killed, while binding just returns an
 * empty binder.
 */
package com.prinevia.zdetection.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.prinevia.zlog.ZLog;

import app.notification.UserNotifications;

public class BackgroundDetectionService extends Service {

    public class LocalBinder extends Binder {

    }

    /**
     * Has no methods, so binding clients get only a handle that keeps the service bound.
     */
    private final IBinder binder = new LocalBinder();


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        ZLog.logError("BackgroundDetectionService onCreate");
    }

    @Override
    public void onDestroy() {
        ZLog.logError("BackgroundDetectionService onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ZLog.logError("BackgroundDetectionService onStartCommand");

        // Below API 26, or when no notification is built, START_NOT_STICKY tells the system not to
        // recreate the service after it is killed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = UserNotifications.buildRunningNotification(getApplicationContext());
            if (notification != null) {
                startForeground(7337, notification);
                return START_STICKY;
            }
        }
        return START_NOT_STICKY;
    }
}
