/*
 * Stand-in for the device, run by Robolectric: installs the apps listed in stubs/apps.csv and the
 * MDM client stand-in, gives it a battery, starts MainActivity through Robolectric's activity
 * controller and runs the main looper while the kiosk loads. Used by the start (KioskStart) and
 * by the tests.
 */
package com.norvivel.android.mdm.kiosk;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

public class SimulatedDevice {
    public final android.app.Application context = RuntimeEnvironment.getApplication();
    public final MdmClientStandIn client;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    public SimulatedDevice(String configPath) {
        client = new MdmClientStandIn(configPath);
    }

    public MainActivity start() throws IOException, InterruptedException {
        return start(true);
    }

    /**
     * Installs the apps and the client, launches MainActivity, with its window shown or not yet
     * laid out, and waits until it has loaded.
     */
    public MainActivity start(boolean shown) throws IOException, InterruptedException {
        for (String line : Files.readAllLines(Paths.get("stubs/apps.csv"))) {
            if (!line.startsWith("#")) {
                String[] app = line.split(",");
                installApp(app[0], app[1], Boolean.parseBoolean(app[2]));
            }
        }
        client.install(context);
        battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
        controller = Robolectric.buildActivity(MainActivity.class);
        controller = shown ? controller.setup() : controller.create().start().resume();
        activity = controller.get();
        waitForLoad();
        return activity;
    }

    public void installApp(String packageName, String label, boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.icon = android.R.drawable.sym_def_app_icon;
        info.applicationInfo.enabled = enabled;
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        packages.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
    }

    /** The battery's state, as the sticky broadcast that the system keeps. */
    public void battery(int level, int status) {
        // Only level and status are set; the system's battery broadcast also carries scale,
        // plugged and other extras, so code reading those gets its defaults here.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_STATUS, status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the kiosk is Applied or in Error, for at most 30 s. */
    public MainActivity.ActivityState waitForLoad() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (activity.state != MainActivity.ActivityState.Applied
                && activity.state != MainActivity.ActivityState.Error && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.state;
    }

    public ViewPager pager() {
        return activity.findViewById(R.id.viewPagerId);
    }

    /** Shows page p and returns the view in its row and column. */
    public View cell(int page, int row, int column) {
        ViewPager pager = pager();
        pager.setCurrentItem(page, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == page * pager.getWidth()) {
                return ((ViewGroup) ((ViewGroup) child).getChildAt(row)).getChildAt(column);
            }
        }
        return null;
    }

    /** The label a cell shows, or null for a blank cell. */
    public static String label(View cell) {
        if (!(cell instanceof ViewGroup)) {
            return null;
        }
        return ((TextView) ((ViewGroup) ((ViewGroup) cell).getChildAt(0)).getChildAt(1)).getText().toString();
    }

    /** Prints each page of the current orientation, a line per cell with its label. */
    public void printPages() {
        ViewPager pager = pager();
        int current = pager.getCurrentItem();
        for (int p = 0; p < pager.getAdapter().getCount(); p++) {
            ViewGroup page = (ViewGroup) cell(p, 0, 0).getParent().getParent();
            for (int r = 0; r < page.getChildCount(); r++) {
                for (int c = 0; c < ((ViewGroup) page.getChildAt(r)).getChildCount(); c++) {
                    String label = label(cell(p, r, c));
                    System.out.println("page " + (p + 1) + " row " + (r + 1) + " column " + (c + 1) + ": " + (label == null ? "-" : label));
                }
            }
        }
        cell(current, 0, 0);
    }

    public void screenshot(File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
