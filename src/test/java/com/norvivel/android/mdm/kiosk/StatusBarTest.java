/*
 * Tests the kiosk's custom status bar, battery indicator, keep-screen-on flag and notification
 * badges on MainActivity. Each test starts the kiosk with a JSON config containing one mail tile.
 * Battery changes go through SimulatedDevice.battery, which resends the sticky
 * ACTION_BATTERY_CHANGED broadcast and idles the main looper before the view is read.
 * Notifications are added to a NotificationListener built as a service. Its per-package marks are
 * read through static calls, and a tile shows a red badge while its package is marked.
 */
package com.norvivel.android.mdm.kiosk;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics give real bitmaps, so hasRed can read badge pixels.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatusBarTest extends KioskTest {
    /**
     * This is the tail of every config, closing the object, so each test writes "{" plus its own
     * keys before it.
     */
    private static final String MAIL = "'launcher':[{'packageName':'com.example.mail'}]}";

    /**
     * Returns the resource id the battery icon drawable was loaded from, so it can be compared
     * with R.drawable ids.
     */
    private int batteryIcon() {
        return shadowOf(((ImageView) device.activity.findViewById(R.id.batteryIconId)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The icon and the percentage text must both be VISIBLE or both be GONE.
     */
    private void assertBatteryShown(boolean shown) {
        int visibility = shown ? View.VISIBLE : View.GONE;
        assertEquals(visibility, device.activity.findViewById(R.id.batteryIconId).getVisibility());
        assertEquals(visibility, device.activity.findViewById(R.id.batteryLevelValueTVId).getVisibility());
    }

    @Test
    public void hideStatusBarShowsTheCustomStatusBar() throws Exception {
        MainActivity activity = start("{'hideStatusBar':true," + MAIL);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.customStatusBar).getVisibility());
        reload("{'hideStatusBar':false," + MAIL);
        assertEquals(View.GONE, activity.findViewById(R.id.customStatusBar).getVisibility());
    }

    @Test
    public void samsungBatteryIndicatorFollowsLevelAndCharging() throws Exception {
        // The indicator appears for this manufacturer; the default manufacturer hides it, as
        // batteryIndicatorStaysHiddenOffSamsung shows.
        ShadowBuild.setManufacturer("samsung");
        MainActivity activity = start("{'hideStatusBar':true," + MAIL);
        assertBatteryShown(true);
        TextView level = activity.findViewById(R.id.batteryLevelValueTVId);
        // The 80% comes from battery(80, …) sent by SimulatedDevice.start.
        assertEquals("80%", level.getText().toString());

        // Each pair is a level and its expected icon at a band boundary: above 90 gives 100, 81–90
        // gives 80, 61–80 gives 70, 41–60 gives 50, 11–40 gives 20, and 10 gives 5. For example,
        // 81 gives battery_80 but 80 gives battery_70.
        int[][] icons = {{91, R.drawable.battery_100}, {90, R.drawable.battery_80}, {81, R.drawable.battery_80},
                {80, R.drawable.battery_70}, {61, R.drawable.battery_70}, {60, R.drawable.battery_50},
                {41, R.drawable.battery_50}, {40, R.drawable.battery_20}, {11, R.drawable.battery_20},
                {10, R.drawable.battery_5}};
        for (int[] icon : icons) {
            device.battery(icon[0], BatteryManager.BATTERY_STATUS_DISCHARGING);
            // The message names the level that failed.
            assertEquals("level " + icon[0], icon[1], batteryIcon());
        }
        // The text follows the last level sent, which is 10.
        assertEquals("10%", level.getText().toString());
        device.battery(10, BatteryManager.BATTERY_STATUS_CHARGING);
        // Charging replaces the level-based icon, even at 10%.
        assertEquals(R.drawable.battery_charging, batteryIcon());

        // With light icons, the discharging icon uses its _light variant and the text turns white.
        reload("{'hideStatusBar':true,'isLightIconEnabled':true," + MAIL);
        device.battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(R.drawable.battery_50_light, batteryIcon());
        assertEquals(Color.WHITE, level.getCurrentTextColor());
    }

    @Test
    public void batteryIndicatorDefaultsToTheOppositeOfKnoxUnsupported() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        // knoxUnsupported without showBatteryIcon hides the indicator; an explicit showBatteryIcon
        // true shows it again.
        start("{'hideStatusBar':true,'knoxUnsupported':true," + MAIL);
        assertBatteryShown(false);
        reload("{'hideStatusBar':true,'knoxUnsupported':true,'showBatteryIcon':true," + MAIL);
        assertBatteryShown(true);
    }

    @Test
    public void batteryIndicatorStaysHiddenOffSamsung() throws Exception {
        start("{'hideStatusBar':true," + MAIL);
        assertBatteryShown(false);
    }

    @Test
    public void alwaysOnKeepsTheScreenOnOnlyWhileCharging() throws Exception {
        MainActivity activity = start("{'alwaysOn':true," + MAIL);
        // With alwaysOn, FLAG_KEEP_SCREEN_ON follows the charging status.
        device.battery(50, BatteryManager.BATTERY_STATUS_CHARGING);
        assertTrue(keepsScreenOn(activity));
        device.battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertFalse(keepsScreenOn(activity));
        // With alwaysOn false, even a full battery leaves the flag off.
        reload("{'alwaysOn':false," + MAIL);
        device.battery(50, BatteryManager.BATTERY_STATUS_FULL);
        assertFalse(keepsScreenOn(activity));
    }

    private static boolean keepsScreenOn(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Adds an active notification through the listener's shadow and returns the
     * StatusBarNotification the listener reports for that key. The posted callback is not called
     * here, so tests call it when they want the listener to react.
     */
    private static StatusBarNotification post(NotificationListener listener, String packageName, int id) {
        String key = shadowOf(listener).addActiveNotification(packageName, id, new android.app.Notification());
        for (StatusBarNotification sbn : listener.getActiveNotifications()) {
            if (sbn.getKey().equals(key)) {
                return sbn;
            }
        }
        // Fails with the key if the listener does not list the notification.
        throw new AssertionError(key);
    }

    @Test
    public void listenerMarksPackagesUntilTheirLastNotificationGoesAndReloadsOnConnect() {
        // Creating the service does not connect it; onListenerConnected is called by the test when
        // needed.
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        StatusBarNotification first = post(listener, "com.example.notes", 1);
        StatusBarNotification second = post(listener, "com.example.notes", 2);
        listener.onNotificationPosted(first);
        assertTrue(NotificationListener.hasNotification("com.example.notes"));

        // Each notification is cancelled before its removal callback. While the second one is
        // still active, the package stays marked.
        listener.cancelNotification(first.getKey());
        listener.onNotificationRemoved(first);
        assertTrue(NotificationListener.hasNotification("com.example.notes"));
        listener.cancelNotification(second.getKey());
        listener.onNotificationRemoved(second);
        assertFalse(NotificationListener.hasNotification("com.example.notes"));

        // The maps notification is only made active and never posted, so onListenerConnected must
        // pick it up from the active notifications.
        post(listener, "com.example.maps", 3);
        listener.onListenerConnected();
        assertTrue(NotificationListener.hasNotification("com.example.maps"));
        // Launching the app clears its mark even though its notification is still active.
        NotificationListener.onAppLaunched("com.example.maps");
        assertFalse(NotificationListener.hasNotification("com.example.maps"));
    }

    /**
     * Scans every pixel for exact Color.RED, the badge colour; the plain default icon contains
     * none.
     */
    private static boolean hasRed(Drawable drawable) {
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == Color.RED) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void tileShowsTheBadgeWhileItsAppHasANotification() throws Exception {
        start("{" + MAIL);
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        // This is the icon of the first tile, on page 0.
        ImageView icon = icon(device.cell(0, 0, 0));
        Drawable plain = icon.getDrawable();

        StatusBarNotification sbn = post(listener, "com.example.mail", 1);
        listener.onNotificationPosted(sbn);
        // Advances the main looper by one second so delayed icon updates run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotSame(plain, icon.getDrawable());
        assertTrue(hasRed(icon.getDrawable()));
        assertFalse(hasRed(plain));

        // The tap clears the badge, and the original drawable instance comes back.
        icon.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertSame(plain, icon.getDrawable());

        // Posting again and then removing the package's only notification also restores the plain
        // icon.
        listener.onNotificationPosted(sbn);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        listener.cancelNotification(sbn.getKey());
        listener.onNotificationRemoved(sbn);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertSame(plain, icon.getDrawable());
    }

    @Test
    public void requestNotificationPermissionOpensSettingsWithoutAccess() throws Exception {
        // An empty list of enabled listeners means the app has no notification access.
        Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(), "enabled_notification_listeners", "");
        start("{'requestNotificationPermission':true," + MAIL);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, nextStartedActivity().getAction());
    }

    @Test
    public void requestNotificationPermissionWithAccessHasTheListenerReloadItsMarks() throws Exception {
        // The listener has an active camera notification before it gets access by its component
        // being listed. Starting the kiosk must mark camera without any posted callback.
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        post(listener, "com.example.camera", 1);
        Settings.Secure.putString(listener.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(listener, NotificationListener.class).flattenToString());

        start("{'requestNotificationPermission':true," + MAIL);
        assertTrue(NotificationListener.hasNotification("com.example.camera"));
    }
}
