/*
 * Keeps a static set of package names for which notifications were seen. Tiles read it through
 * hasNotification, and a launch clears a name through onAppLaunched. The set is rebuilt from the
 * system's active notifications when the listener connects, and when a broadcast arrives whose
 * param is "requested". A post adds the package. A removal drops the package only when none of its
 * notifications is still active.
 */
package com.norvivel.android.mdm.kiosk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.util.AppLogger;
import app.util.ReceiverRegistrar;

/**
 * Marks the packages that have notifications, so their tiles show the active icon until the app
 * is launched or its notifications are gone.
 */
public class NotificationListener extends NotificationListenerService {
    public static final String NOTIFICATION_ACCESS_REQUESTED_BROADCAST = "com.norvivel.android.mdm.kiosk.NOTIFICATION_ACCESS_REQUESTED";
    public static final String NOTIFICATION_ACCESS_REQUESTED_PARAM = "param";
    public static final String NOTIFICATION_ACCESS_REQUESTED_VALUE = "requested";

    /**
     * synchronizedSet makes single calls atomic and locks the set itself, which reloadMarks also
     * takes for its clear-and-refill.
     */
    private static final Set<String> marked = Collections.synchronizedSet(new HashSet<>());

    private final BroadcastReceiver accessRequestedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Comparing on the constant makes a missing extra (null) count as no request.
            if (NOTIFICATION_ACCESS_REQUESTED_VALUE.equals(intent.getStringExtra(NOTIFICATION_ACCESS_REQUESTED_PARAM))) {
                reloadMarks();
            }
        }
    };

    public static boolean hasNotification(String packageName) {
        return marked.contains(packageName);
    }

    public static void onAppLaunched(String packageName) {
        marked.remove(packageName);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered here and unregistered in onDestroy; the pair must stay matched, since
        // unregistering a receiver that was never registered throws.
        ReceiverRegistrar.register(this, accessRequestedReceiver, new IntentFilter(NOTIFICATION_ACCESS_REQUESTED_BROADCAST));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(accessRequestedReceiver);
        super.onDestroy();
    }

    @Override
    public void onListenerConnected() {
        reloadMarks();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        marked.add(sbn.getPackageName());
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Any still active notification from the same package keeps the mark; for example,
        // dismissing one of two mail notifications leaves mail marked.
        for (StatusBarNotification active : getActiveNotifications()) {
            if (active.getPackageName().equals(sbn.getPackageName())) {
                return;
            }
        }
        marked.remove(sbn.getPackageName());
    }

    private void reloadMarks() {
        // Null until the listener is connected.
        StatusBarNotification[] active = getActiveNotifications();
        if (active == null) {
            return;
        }
        AppLogger.info("7PK-NL", "active notifications:" + active.length);
        // Holding the set's lock across clear and refill keeps hasNotification from seeing an
        // empty or half-built set.
        synchronized (marked) {
            // Clearing first also drops stale names. It restores marks that onAppLaunched removed
            // while that package still has active notifications.
            marked.clear();
            for (StatusBarNotification sbn : active) {
                marked.add(sbn.getPackageName());
            }
        }
    }
}
