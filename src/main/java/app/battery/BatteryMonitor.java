/*
 * Listens for battery-changed broadcasts from construction onward and passes each update's level
 * and charging state to the activity. The Intent returned at registration is stored once and never
 * replaced, so getBatteryLevel reports the level from that Intent and not from later broadcasts.
 */
package app.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.norvivel.android.mdm.kiosk.MainActivity;

import app.util.ReceiverRegistrar;
import app.util.AppLogger;

public class BatteryMonitor {
    private BatteryMonitor self = null;

    Intent batteryIntent;
    MainActivity activity;

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.debug("7PK-BL", "### Intent Action Name: " + intent.getAction());
            AppLogger.debug("7PK-BL", "### Battery Level: " + intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));

            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int charge = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A FULL status counts as charging as well. A missing status extra defaults to -1,
            // which matches neither constant, so it gives false.
            boolean isCharging = charge == BatteryManager.BATTERY_STATUS_CHARGING ||
                    charge == BatteryManager.BATTERY_STATUS_FULL;

            activity.updateBatteryStatus(level, isCharging);
        }
    };

    /**
     * The receiver is registered here, so each instance must be paired with one unregister call.
     */
    public  BatteryMonitor(MainActivity activity) {
        this.activity = activity;
        this.batteryIntent = ReceiverRegistrar.register(
            activity,
            batteryReceiver,
            new IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        );
        AppLogger.debug("7PK-BL", "### BatteryListenerKiosk: Receiver Registered");
    }

    public void unregister() {
        activity.unregisterReceiver(batteryReceiver);
    }

    public  int getBatteryLevel(){
        return this.batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
    }

}
