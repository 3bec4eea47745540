/*
 * Handles a broadcast by reading the app's managed restrictions from RestrictionsManager, applying
 * them through AppConfig, relaunching the app's launcher activity and then ending the process with
 * exit code 0. Any Throwable along the way is logged to both Logcat and AppLogger, and then the
 * relaunch and the exit are skipped, so the process keeps running.
 */
package com.norvivel.android.mdm.kiosk;

import common.AppConfig;
import app.util.AppLogger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.util.Log;

public class ConfigChangeReceiver
        extends BroadcastReceiver {
    @Override
    public void onReceive(
            Context context,
            Intent intent) {
        Log.i("7PK-CCR", "ConfigChangeReceiver [INIT]");
        try {
            // A failure here, such as the service being unavailable, goes straight to the catch
            // below without applying anything.
            RestrictionsManager restrictionsManager =
                    (RestrictionsManager) context.getSystemService(
                            Context.RESTRICTIONS_SERVICE);
            AppConfig.applyRestrictions(
                    restrictionsManager.getApplicationRestrictions());
            AppLogger.debug(
                "7PK-CCR",
                "ConfigChangeReceiver [END] loginMode:" +
                        AppConfig.loginMode + " debug:" + AppConfig.debug);
            Intent i =
                    context.getPackageManager()
                            .getLaunchIntentForPackage(context.getPackageName());
            // getLaunchIntentForPackage returns null when the package has no launcher activity;
            // then nothing is started, but the process still exits.
            if (i != null) {
                // NEW_TASK is required to start an activity from a receiver's context; CLEAR_TOP
                // drops any activities above an existing instance.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
            Log.e("7PK-CCR", "ConfigChangeReceiver [DONE] before exit");
            // Restart the process so the new configuration is picked up
            Runtime.getRuntime().exit(0);
        } catch (Throwable t) {
            Log.e("7PK-CCR",
                    "ConfigChangeReceiver [ERROR] " + t.getMessage());
            AppLogger.errorWithThrowable("7PK-CCR", t.getMessage(), t);
        }
    }
}
