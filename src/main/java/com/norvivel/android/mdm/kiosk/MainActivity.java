/*
 * Runs a full-screen kiosk home screen. The screen shows an app grid in a pager and an optional
 * custom status bar with a battery readout. Setup in onCreate inflates the views and registers
 * broadcast receivers. The launcher configuration loads on a worker thread, and applyLauncher
 * binds it to the layout and pager, then marks the state Applied. While resumed, a once-per-second
 * tick compares a configuration checksum and reloads when it changes. A five-tap gesture on the
 * pager opens a lock-code dialog. A matching code removes the kiosk. Back and Home presses are
 * swallowed.
 */
package com.norvivel.android.mdm.kiosk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.viewpager.widget.ViewPager;

import app.battery.BatteryMonitor;
import app.client.KioskBridge;
import device.DeviceInfo;
import app.util.AppLogger;
import app.util.ReceiverRegistrar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.Timer;

public class MainActivity extends Activity implements AdapterView.OnItemLongClickListener {
    private LinearLayout statusBar;
    private BroadcastReceiver screenOffReceiver;
    /**
     * Lifecycle of the configuration: Uninitializeed or Error makes onResume load it, Loading is
     * set while the worker runs, and Applied turns on the periodic refresh, the screen-off
     * clearing and the external reload request.
     */
    public enum ActivityState { Loading, Loaded, Error, Applied, Uninitializeed };
    private  BatteryMonitor batteryMonitor = null;
    private ImageView batteryIcon;
    public KioskBridge mdmClient;
    private Timer timer;
    private TextView batteryLevelText;

    private final Handler handler = new Handler();
    /**
     * Re-posts itself one second after each run, so the refresh keeps going until stopTicking
     * removes it from the handler.
     */
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            refreshConfigIfChanged();
            handler.postAtTime(this, SystemClock.uptimeMillis() + 1000);
        }
    };
    /**
     * Holds zero while not ticking, which startTicking uses as its guard.
     */
    private long tickStartTime = 0;
    private void startTicking() {
        // A non-zero value means the tick is already scheduled, so a second onResume does not
        // start a second loop.
        if (tickStartTime != 0) return;
        tickStartTime = System.currentTimeMillis();
        // Removes any stale post before scheduling, so only one tickRunnable is ever queued.
        handler.removeCallbacks(tickRunnable);
        handler.postDelayed(tickRunnable, 1000);
    }
    private void stopTicking() {
        handler.removeCallbacks(tickRunnable);
        // Resetting to zero lets the next startTicking call schedule the loop again.
        tickStartTime = 0;
    }
    private BroadcastReceiver appReceiver;
    private BroadcastReceiver monitorReceiver;

    ActivityState state = ActivityState.Uninitializeed;
    private KioskPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private KioskLinearLayout kioskLayout;
    private KioskLauncher config;

    /**
     * tapCount and lastTapTime track the secret unlock gesture. lastTapTime is set only on the
     * first tap of a sequence.
     */
    private int tapCount = 0;
    private long lastTapTime = 0;

    /**
     * Loads only from Uninitializeed or Error. A load already in progress (Loading) or finished
     * (Applied) is left alone, so resuming does not start a duplicate load.
     */
    private void checkStateOnResume() {
        AppLogger.info("7PK-MA","Resume state:" + state);
        if(state == ActivityState.Uninitializeed||state==ActivityState.Error) {
            loadConfiguration();
        }
    }

    /**
     * Scales the source to cover the whole target while keeping its aspect ratio, centred, with
     * the overflow cropped. Example: 1000x500 into 400x400 gives scaleX 0.4 and scaleY 0.8. The
     * larger value, 0.8, yields 800x400 drawn at left -200, top 0, so 200 px are cut from each
     * side.
     */
    public static Bitmap scaleBitmapToFill(Bitmap sourceBitmap, int desiredWidth, int desiredHeight) {

        int sourceWidth = sourceBitmap.getWidth();
        int sourceHeight = sourceBitmap.getHeight();

        float scaleX = (float) desiredWidth / sourceWidth;
        float scaleY = (float) desiredHeight / sourceHeight;

        // Using the larger factor ensures both dimensions reach at least the target, so there are
        // no empty bars.
        float scale = Math.max(scaleX, scaleY);

        AppLogger.info("7PK-MA","using scale:" + scale + " source:"+sourceWidth+"x"+sourceHeight);

        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;

        float left = (desiredWidth - scaledWidth) / 2;
        float top = (desiredHeight - scaledHeight) / 2;

        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        AppLogger.info("7PK-MA","using target rect:"+targetRect.toShortString());

        // The output has exactly the requested size and the source's pixel config. Parts of
        // targetRect outside it are clipped by the canvas.
        Bitmap dest = Bitmap.createBitmap(desiredWidth, desiredHeight, sourceBitmap.getConfig());

        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(sourceBitmap, null, targetRect, null);

        return dest;
    }

    private void setupPagerTouchListener() {
        try {
            viewPager.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The tap gesture is only tracked while a non-empty kioskLockCode is
                    // configured, so not before the first configuration is set.
                    String c = config == null ? "" : config.getConfig().optString("kioskLockCode","");
                    if (!c.isEmpty())
                        handleSecretTap(v);
                }
                // Returning false leaves the event unconsumed, so the pager still swipes normally.
                return false;
            });
        } catch(Exception ex) {
            Log.d("7PK-MA","## setupPagerTouchListener: exception found-->"+ ex.getMessage());
        }
    }
    /**
     * Counts taps that fall within 1500 ms of the first tap of the sequence, not of the previous
     * tap. Taps at 0, 300, 600, 900 and 1200 ms open the dialog. A tap at 1600 ms restarts the
     * count at 1.
     */
    private void handleSecretTap(View v) {
        long now = System.currentTimeMillis();

        if (tapCount == 0 || (now - lastTapTime) > 1500) {
            tapCount = 1;
            lastTapTime = now;
        } else {
            tapCount++;
        }

        // The count goes back to zero after the dialog opens, so a sixth quick tap begins a new
        // sequence.
        if (tapCount == 5) {
            showUnlockDialog();
            tapCount = 0;
            v.performClick();
        }
    }

    private void showUnlockDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.enterLockCode);

        View viewInflated = LayoutInflater.from(this).inflate(R.layout.lockcode_popup, null);
        final EditText input = viewInflated.findViewById(R.id.editTextLockCode);
        builder.setView(viewInflated);


        // The code is read when the dialog opens, so a configuration reload while it is showing
        // does not change the value compared.
        String lockCode = config.getConfig().optString("kioskLockCode");
        builder.setPositiveButton("Deactivate", (dialog, which) -> checkLockCode(input, lockCode, dialog, which));
        builder.setNegativeButton("Cancel", MainActivity::dismissDialog);

        builder.create().show();
    }

    /**
     * Rejects an empty entry, an empty configured code and any mismatch alike, so an unset code
     * can never unlock. On a match, the kiosk removal runs on a new thread, off the UI thread.
     */
    private void checkLockCode(EditText input, String lockCode, DialogInterface dialog, int which) {
        String code = input.getText().toString();
        if (code.isEmpty() || lockCode.isEmpty() || !code.equals(lockCode)) {
            Toast.makeText(MainActivity.this, getString(R.string.codes_not_match), Toast.LENGTH_LONG).show();
            dialog.dismiss();
        } else {
            new Thread(this::clearAppData).start();
        }
    }

    private void clearAppData() {
        try {
            // Any exception is only printed. The activity stays as it is if removal fails.
            config.removeKiosk();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Produces a 32-character lowercase hex digest. The string is encoded with the platform
     * default charset. Returns an empty string if MD5 is not available.
     */
    public static String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(message.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : array) {
                // OR-ing 0x100 forces a three-digit hex string, and dropping the first digit
                // zero-pads. Byte 0x0A becomes 0x10A, then "10a", then "0a".
                sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
            }

            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Runs on every tick. It refreshes the app list and then compares the launcher's checksum to
     * the value stored as its launcher name. The first check only records the checksum. A later,
     * different value (case-insensitive) records it and reloads the whole configuration.
     */
    private void refreshConfigIfChanged() {
        // Reads the field once, so the whole pass works on the same launcher even if setLauncher
        // replaces it meanwhile.
        KioskLauncher cfg = config;
        // Skips the pass unless a configuration is fully applied, so nothing reloads during
        // Loading or after an Error.
        if (state != ActivityState.Applied || cfg == null)
            return;

        cfg.appGrid.refreshApps();

        String checksum = cfg.computeChecksum();
        if (checksum == null) return;
        if (cfg.getLauncherName() == null) {
            cfg.setLauncherName(checksum);
        } else if (!checksum.equalsIgnoreCase(cfg.getLauncherName())) {
            cfg.setLauncherName(checksum);
            AppLogger.info("7PK-MA","reloading...");
            loadConfiguration();

        }
    }

    /**
     * The unregister helpers below clear their field in finally, even when unregistering throws.
     * Repeated calls, as from onDestroy, are then no-ops and a failed unregister is not retried.
     */
    private void unregisterAppReceiver() {
        AppLogger.info("7PK-MA","APPRECEIVER unregister");
        if (appReceiver != null) {
            try {
                AppLogger.info("7PK-MA","APPRECEIVER unregistering...");
                unregisterReceiver(appReceiver);
            } catch (Throwable ex) {
                AppLogger.warnWithThrowable("7PK-MA","APPRECEIVER stop failed:" + ex.getMessage(),ex);
            } finally {
                appReceiver = null;
            }
        }

    }

    private void unregisterBroadcastReceiver() {
        AppLogger.info("7PK-MA","BROADCAST unregister");
        if (screenOffReceiver != null) {
            try {
                AppLogger.info("7PK-MA","BROADCAST unregistering");
                unregisterReceiver(screenOffReceiver);
            } catch (Throwable ex) {
                AppLogger.warnWithThrowable("7PK-MA","BROADCAST failed:" + ex.getMessage(),ex);
            } finally {
                screenOffReceiver = null;
            }
        }
    }

    private void unregisterClient() {
        AppLogger.info("7PK-MA","CLIENT unregister");
        if (mdmClient != null) {
            try {
                AppLogger.info("7PK-MA","CLIENT stop");
                mdmClient.unregisterReceiver();
            } catch (Throwable ex) {
                AppLogger.warnWithThrowable("7PK-MA","CLIENT stop failed:" + ex.getMessage(),ex);
            } finally {
                mdmClient = null;
            }
        }
    }

    /**
     * The same pattern, except that the null check sits inside the try.
     */
    private void unregisterMonitor() {
        AppLogger.info("7PK-MA","MONITOR Unregister");
        try {
            if (monitorReceiver != null) {
                AppLogger.info("7PK-MA","MONITOR Unregistering");
                unregisterReceiver(monitorReceiver);
            }
        } catch (Throwable e) {
            AppLogger.warnWithThrowable("7PK-MA","MONITOR unregister failed:"+ e.getMessage(),e);
        }
        finally
        {
            monitorReceiver = null;
        }


    }
    /**
     * The state is set to Loading on the calling thread before the worker starts. The refresh tick
     * and the resume check then both skip until the load finishes. The launcher gets this activity
     * to report back through.
     */
    private void loadConfiguration() {
        setState(ActivityState.Loading);
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppLogger.info("7PK-MA","Load configuration");
                new KioskLauncher().start(MainActivity.this);
            }
        }).start();

    }
    /**
     * Both branches go through runOnUiThread, so this can be called from a worker thread. When
     * access is not yet granted, it opens the system notification-listener settings. When access
     * is granted, it sends the access-requested broadcast, limited to this app's own package.
     */
    private void requestNotificationAccess() {
        if (!isNotificationServiceEnabled()) {
            runOnUiThread (
                    new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                        }
                    }
            );

        }
        else {
            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            Intent i = new Intent(NotificationListener.NOTIFICATION_ACCESS_REQUESTED_BROADCAST);
                            i.setPackage(MainActivity.this.getPackageName());
                            i.putExtra(NotificationListener.NOTIFICATION_ACCESS_REQUESTED_PARAM, NotificationListener.NOTIFICATION_ACCESS_REQUESTED_VALUE);
                            sendBroadcast(i);
                        }
                    }

            );
        }
    }

    /**
     * Access counts as granted only if this app's package appears in the enabled listener
     * packages.
     */
    private boolean isNotificationServiceEnabled() {
        Set<String> listeners = NotificationManagerCompat.getEnabledListenerPackages(this);
        for (String listener : listeners) {
            if (listener.equals(getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order matters here. The content view must be set before the findViewById calls. The pager
     * must exist before its touch listener is attached. The bridge is registered before the
     * receivers, and each receiver registration is wrapped on its own so one failure does not stop
     * the rest.
     */
    private void setupViews() {
        AppLogger.debug("7PK-MA","onCreate [BEGIN]");

        try {
            // Lets the window draw past the screen decorations for a full-bleed kiosk layout.
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);

            setContentView(R.layout.home);
            kioskLayout = findViewById(R.id.main_layout);
            viewPager = findViewById(R.id.viewPagerId);
            setupPagerTouchListener();

            batteryLevelText = findViewById(R.id.batteryLevelValueTVId);
            batteryIcon  = findViewById(R.id.batteryIconId);

            AppLogger.info("7PK-MA","CLIENT register");
            mdmClient = new KioskBridge(this);
            mdmClient.registerReceiver();
            try {

                AppLogger.info("7PK-MA","BROADCAST  register");
                // Only ACTION_SCREEN_OFF is in this receiver's filter. Screen-off clears app data
                // only when a configuration is Applied.
                screenOffReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        AppLogger.info("BROADCAST", "MyReceiver");
                        try {
                            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                                AppLogger.info("7PK-MA","### Screen ON");
                            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                                AppLogger.info("7PK-MA","### Screen OFF");
                                if (state==ActivityState.Applied) {
                                    // Clearing runs on a new thread, off the main thread that
                                    // delivers the broadcast.
                                    new Thread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        AppLogger.debug("7PK-MA","### CLear App Data Activated: " + config.getConfig().optBoolean("shouldClearAppDataOnScreenOffOn",true));
                                                        // A missing shouldClearAppDataOnScreenOffOn key
                                                        // counts as true, so clearing happens unless the
                                                        // configuration turns it off explicitly.
                                                        if(config.getConfig().optBoolean("shouldClearAppDataOnScreenOffOn",true)) {
                                                            config.clearAppData();
                                                            AppLogger.debug("7PK-MA","### CLear App Data: clearApps() triggered  ");
                                                        }else{
                                                            AppLogger.debug("7PK-MA","### shouldClearAppDataOnScreenOffOn : " + config.getConfig().optBoolean("shouldClearAppDataOnScreenOffOn"));
                                                            AppLogger.debug("7PK-MA","### CLear App Data: clearApps() is not triggered");
                                                        }
                                                    }catch (Exception e) {
                                                        AppLogger.debug("7PK-MA","### Exceptions on broadcast receiver of screen on off: "+ e.getMessage() );
                                                    }
                                                }
                                            }
                                    ).start();
                                }

                            }
                        } catch (Throwable ex) {
                            AppLogger.errorWithThrowable("7PK-MA","CLEAR APPS RECEIVER:" + ex.getMessage(),ex);
                        }
                    }
                };
            AppLogger.debug("7PK-MA","### Broadcast registered: ACTION_SCREEN_OFF ");
                ReceiverRegistrar.register(this,screenOffReceiver,new IntentFilter(Intent.ACTION_SCREEN_OFF));
            } catch (Throwable ee) {
                // A failed registration leaves the field null, so unregisterBroadcastReceiver
                // skips it later.
                screenOffReceiver = null;
           AppLogger.warn("7PK-MA","my broadcast");
            }

            // Answers the integration REQUEST broadcast by reloading the configuration, but only
            // once one is Applied. Requests during Loading, Error or before the first load are
            // ignored.
            monitorReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("com.norvivel.android.mdm.integration.client.REQUEST")) {
                        if (MainActivity.this.state==ActivityState.Applied){
                            MainActivity.this.loadConfiguration();
                        }
                    }
                }
            };
            AppLogger.info("7PK-MA","[MONITOR] Registering");
            try {
                ReceiverRegistrar.register(this,monitorReceiver,new IntentFilter("com.norvivel.android.mdm.integration.client.REQUEST"));
            } catch (Throwable ee) {
                AppLogger.warn("7PK-MA",ee.getMessage());
                monitorReceiver = null;
            }

            AppLogger.debug("7PK-MA","onCreate [END]");
            statusBar = findViewById(R.id.customStatusBar);
            // The custom status bar starts hidden, and applyLauncher shows it when hideStatusBar
            // is set.
            statusBar.setVisibility(View.GONE);
        } catch (Throwable ex) {
            AppLogger.errorWithThrowable("7PK-MA",ex.getMessage(),ex);
            ex.printStackTrace();
        }
    }

    /**
     * Decodes the image file at the path, which must yield a BitmapDrawable for the cast, and
     * returns it cover-scaled to width x height by scaleBitmapToFill.
     */
    public Drawable createScaledDrawable(String path, int width, int height) {
        Drawable backgroundDrawable=Drawable.createFromPath(path);
        Bitmap bitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();
        Bitmap scaledBitmap = scaleBitmapToFill(bitmap, width, height);
        AppLogger.info("7PK-MA","scaling to fill: "+scaledBitmap.getWidth()+"x"+scaledBitmap.getHeight()+"=>"+width+"x"+height);
        return new BitmapDrawable(getResources(), scaledBitmap);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    public void setLauncher(KioskLauncher config) {
        this.config = config;
    }

    public void setState(ActivityState state) {
        AppLogger.info("7PK-MA","set state:" + state);
        this.state = state;
    }

    /**
     * Keeps the screen on only while charging with alwaysOn set, and clears the flag in every
     * other case, including unplugging. Before any launcher is set, config is null. The exception
     * that follows is caught and only logged.
     */
    public void updateBatteryStatus(int batteryLevel, boolean isCharging) {
        try {
            AppLogger.debug("7PK-MA", "### Battery Status - isCharging: " + isCharging);

            AppLogger.debug("7PK-MA", "### Applying Always on value: " + config.getConfig().optBoolean("alwaysOn"));
            if (isCharging && config.getConfig().optBoolean("alwaysOn",false)) {
                if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON){
                    AppLogger.debug("7PK-MA", "### Applied Always On Already before,FLAG_KEEP_SCREEN_ON is already set" );
                }else{
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    AppLogger.debug("7PK-MA", "### Applied Always On during charging" );
                }
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                AppLogger.debug("7PK-MA", "### Clear Always On Flag" );
            }

            // The battery icon is updated only when hideStatusBar is set, meaning the custom bar
            // stands in for the system one.
            if(config.getConfig().optBoolean("hideStatusBar")) {

                boolean isLightIconEnabled = config.getConfig().optBoolean("isLightIconEnabled");
                AppLogger.info("7PK-MA", "### Battery Level updating");
                if (isCharging) {
                    if (isLightIconEnabled)
                        batteryIcon.setImageResource(R.drawable.battery_charging_light);
                    else
                        batteryIcon.setImageResource(R.drawable.battery_charging);
                } else if (batteryLevel > 90) {
                    if (isLightIconEnabled)
                        batteryIcon.setImageResource(R.drawable.battery_100_light);
                    else
                        batteryIcon.setImageResource(R.drawable.battery_100);
                } else if (batteryLevel > 80) {
                    if (isLightIconEnabled)
                        batteryIcon.setImageResource(R.drawable.battery_80_light);
                    else
                        batteryIcon.setImageResource(R.drawable.battery_80);
                } else if (batteryLevel > 60) {
                    if (isLightIconEnabled)
                        batteryIcon.setImageResource(R.drawable.battery_70_light);
                    else
                        batteryIcon.setImageResource(R.drawable.battery_70);
                } else if (batteryLevel > 40) {
                    if (isLightIconEnabled)
                        batteryIcon.setImageResource(R.drawable.battery_50_light);
                    else
                        batteryIcon.setImageResource(R.drawable.battery_50);
                } else if (batteryLevel > 10) {
                    if (isLightIconEnabled)
                        batteryIcon.setImageResource(R.drawable.battery_20_light);
                    else
                        batteryIcon.setImageResource(R.drawable.battery_20);
                } else {
                    if (isLightIconEnabled)
                        batteryIcon.setImageResource(R.drawable.battery_5_light);
                    else
                        batteryIcon.setImageResource(R.drawable.battery_5);
                }

                batteryLevelText.setText(batteryLevel + "%");

                if (isLightIconEnabled)
                    batteryLevelText.setTextColor(Color.WHITE);
                AppLogger.info("7PK-MA", "### Battery Level updated");
            }
        }catch (Exception e){
            AppLogger.debug("7PK-MA", "### Exception updateBatteryStatus(): " + e.getMessage());
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_HOME:
                case KeyEvent.KEYCODE_BACK:
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Must run on the UI thread, since it touches views. It binds the configuration: the status
     * bar, the layout, a new pager adapter over the app grid and then the stored launcher. It ends
     * by setting Applied, which enables the refresh tick, screen-off clearing and REQUEST reloads.
     */
    public void applyLauncher(KioskLauncher config) {
        if(config.getConfig().optBoolean("hideStatusBar")){
            statusBar.setVisibility(View.VISIBLE);
        }else{
            statusBar.setVisibility(View.GONE);
        }

        kioskLayout.apply(config, "");
        pagerAdapter = new KioskPagerAdapter(this);
        pagerAdapter.setAppGrid(config.appGrid);
        viewPager.setAdapter(pagerAdapter);
        setLauncher(config);

        if (config.getConfig().optBoolean("requestNotificationPermission")) {
            requestNotificationAccess();
        }

        AppLogger.debug("7PK-MA", "### hideStatusBar : " + config.getConfig().optBoolean("hideStatusBar"));
        AppLogger.debug("7PK-MA", "### Is Samsung Device? : " + DeviceInfo.isSamsung());

        AppLogger.info("7PK-MA","### Battery Listener starting");
        // The monitor is created once and reused across reloads. onDestroy unregisters it.
        if (batteryMonitor == null)
            batteryMonitor = new BatteryMonitor(this);

        // The battery readout can only be shown on devices that pass the DeviceInfo check while
        // hideStatusBar is set. Otherwise the visibility of these views is not changed here.
        if (DeviceInfo.isSamsung() &&  config.getConfig().optBoolean("hideStatusBar")) {
            AppLogger.info("7PK-MA","### Battery Listener Running");

            AppLogger.debug("7PK-MA", "### hideStatusBar : " + config.getConfig().optBoolean("hideStatusBar"));
            AppLogger.debug("7PK-MA", "### Is Samsung Device? : " + DeviceInfo.isSamsung());
            AppLogger.debug("7PK-MA", "### Show Battery Icon? : " + config.getConfig().optBoolean("showBatteryIcon"));
            AppLogger.debug("7PK-MA", "### knoxUnsupported? : " + config.getConfig().optBoolean("knoxUnsupported"));

            boolean knoxUnsupported = config.getConfig().optBoolean("knoxUnsupported",false);
            // When showBatteryIcon is missing, its default is the opposite of the flag read just
            // above, so it is shown unless that flag is true.
            if (DeviceInfo.isSamsung() &&   config.getConfig().optBoolean("hideStatusBar") && config.getConfig().optBoolean("showBatteryIcon",!knoxUnsupported)) {
                AppLogger.info("7PK-MA", "### Battery Level adding");
                batteryLevelText.setVisibility(View.VISIBLE);
                batteryIcon.setVisibility(View.VISIBLE);
                batteryLevelText.setText(batteryMonitor.getBatteryLevel() + "%");
                AppLogger.info("7PK-MA", "### Battery Level added");

                AppLogger.info("7PK-MA", "### Battery Status: " + batteryMonitor.getBatteryLevel() + "%");
            } else {
                AppLogger.debug("7PK-MA", "### Battery indicator is not shown because the status bar is shown or it is a non samsung device");
                batteryLevelText.setVisibility(View.GONE);
                batteryIcon.setVisibility(View.GONE);
            }

        }

        setState(ActivityState.Applied);
    }

    /**
     * Network I/O on the calling thread, so callers must use a worker thread. An existing file for
     * the same URL is returned as is, with no further check.
     */
    public File downloadWallpaper(String sUrl) throws IOException {
        int count;

        // Cached under a name derived from the URL hash
        String path = new File(getFilesDir(), md5Hex(sUrl)).getAbsolutePath();

        File file = new File(path);
        if (file.exists()) {
            AppLogger.info("7PK-MA","File exists:" + path);
            return file;
        }

        AppLogger.info("7PK-MA","Downloading wallpaper from " + sUrl + " to " + path);
        URL url = new URL(sUrl);

        URLConnection connection = url.openConnection();
        // Opening or connecting can throw before the file exists, and the exception passes to the
        // caller.
        connection.connect();

        // Copies in 64 KB chunks until end of stream. A download that fails midway leaves no
        // file, so it is not taken as cached.
        try (InputStream input = new BufferedInputStream(connection.getInputStream());
             OutputStream output = new FileOutputStream(file)) {
            byte data[] = new byte[65536];
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        return file;
    }
    /**
     * Any failure, including a package that is not installed, yields false rather than an
     * exception.
     */
    public boolean isPackageEnabled(String pkg, PackageManager pm) {
        try {
            return pm.getApplicationInfo(pkg, 0).enabled;
        }catch (Throwable ex){
            return false;
        }
    }

    /**
     * Left empty, so Back never leaves the kiosk, in addition to the key-down filter in
     * dispatchKeyEvent.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * The activity handles configuration changes itself here. Setting the same adapter again
     * rebuilds the pages for the new size, and the current page index is restored afterwards.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppLogger.info("7PK-MA","on configuration change");
        if (kioskLayout != null && viewPager != null) {
            kioskLayout.requestLayout();
            kioskLayout.invalidate();
            int current = viewPager.getCurrentItem();
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(current);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.info("7PK-MA","onCreate:" + false);
        // Setup errors are logged only. The activity still starts, and onResume attempts the
        // configuration load.
        try {
            setupViews();
            AppLogger.info("7PK-MA","External call:"+getIntent()
                    .getStringExtra("param"));
 } catch (Throwable e) {
            logError(e);

        }
    }

    private void logError(Throwable e) {
        AppLogger.errorWithThrowable("7PK-MA",e.getMessage(),e);
    }

    /**
     * Each helper clears its own reference. The battery monitor reference is kept but
     * unregistered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterClient();
        unregisterAppReceiver();
        unregisterBroadcastReceiver();
        unregisterMonitor();
        if (batteryMonitor != null) {
            batteryMonitor.unregister();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A relaunch through the main/home intent closes any open panels instead of creating a new
        // screen.
        if (Intent.ACTION_MAIN.equals(intent.getAction())) {
            getWindow().closeAllPanels();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLogger.info("7PK-MA","onPause");
        // Cancelling the timer and the tick on pause means no configuration refresh runs while the
        // activity is in the background.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        try {
            // Resets tickStartTime, so onResume can restart the loop.
            stopTicking();
        } catch (Exception ex) {

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The debug tile's log export waits for the storage permission.
        if (requestCode == AppLogger.STORAGE_PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The grant check looks only at the first result, and the export runs only for this
            // request code.
            AppLogger.export(this);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The load check comes first, so a load started on resume sets Loading before the tick
            // can fire.
            checkStateOnResume();

            startTicking();

            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // Bundle.getString returns null for non-string values, so a non-string "layout"
                // extra sets the tag to null.
                for (String key : bundle.keySet()) {
                    AppLogger.info("7PK-MA","INTENT:" + key + "="
                            + bundle.getString(key));
                    if (key.equalsIgnoreCase("layout")) {
                        KioskLauncher.sTag = bundle.getString(key);
                    }
                }
            }
        } catch (Throwable e) {
            logError(e);
        }
    }
}
