/*
 * Tests the kiosk's broadcast receivers and a few file helpers under Robolectric. A restrictions
 * change must copy managed settings into AppConfig, relaunch MainActivity and call System.exit(0),
 * which is caught by a temporary SecurityManager. Boot must be logged, and added packages must be
 * stored in the default shared preferences. Key handling on MainActivity is also checked. The APK
 * cleaner and FileUtils run against real files, including the folder inherited from KioskTest.
 */
package com.norvivel.android.mdm.kiosk;

import android.app.Application;
import android.app.QueuedWork;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import app.util.ApkCleaner;
import app.util.FileUtils;
import app.util.StorageUtils;
import common.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReceiversTest extends KioskTest {
    /**
     * Robolectric's application, used to send broadcasts and to inspect receivers and started
     * activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void restrictionsChangeAppliesThemRelaunchesTheAppAndAsksForExit() {
        // The receiver should copy these restrictions into AppConfig; loginMode and debug are
        // asserted after delivery.
        Bundle restrictions = new Bundle();
        restrictions.putString("loginMode", "pin");
        restrictions.putBoolean("debug", true);
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
        // This is a one-element array so the anonymous SecurityManager can write to it; it stays
        // -1 if exit is never requested, which fails the check for 0.
        int[] exitStatus = {-1};
        SecurityManager previous = System.getSecurityManager();
        // Installs a manager that intercepts System.exit so the test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check passes, so only exit is intercepted.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                // Throwing here stops the exit after its status has been recorded.
                throw new SecurityException("exit");
            }
        });
        try {
            app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
            // Runs the broadcast delivery and anything the receiver posts to the main looper.
            ShadowLooper.idleMainLooper();
        } finally {
            // Restored in finally so the next tests get the previous manager even if delivery
            // throws.
            System.setSecurityManager(previous);
        }

        assertEquals(0, exitStatus[0]);
        assertEquals("pin", AppConfig.loginMode);
        assertTrue(AppConfig.debug);
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, MainActivity.class), relaunch.getComponent());
        // Masking with the expected bits requires both flags to be set and tolerates extra ones.
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(flags, relaunch.getFlags() & flags);
    }

    /**
     * Returns the simple class names of the receivers resolved for an intent, sorted and
     * comma-joined so the result does not depend on registration order, e.g.
     * "PackageReceiver,WhitelistReceiver".
     */
    private String receiversFor(Intent intent) {
        return shadowOf(app).getReceiversForIntent(intent).stream()
                .map(receiver -> receiver.getClass().getSimpleName()).sorted().collect(Collectors.joining(","));
    }

    @Test
    public void bootIsLoggedAndAddedPackagesAreWhitelisted() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // Robolectric registers manifest receivers by action alone, so a broadcast with data is
        // handed to them here.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.new"));
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(added)) {
            receiver.onReceive(app, added);
        }

        // The first log line under this tag must name the boot action.
        assertEquals("boot received:" + Intent.ACTION_BOOT_COMPLETED, ShadowLog.getLogsForTag("7PK-OBR").get(0).msg);
        // A second package goes straight to WhitelistReceiver, so both names must be stored.
        new WhitelistReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        // Flushes queued SharedPreferences writes so the XML file read next is complete.
        QueuedWork.waitToFinish();
        // Reads the default preferences file as raw text; only the presence of the package names
        // is checked.
        String stored = new String(Files.readAllBytes(new File(app.getDataDir(), "shared_prefs/" + app.getPackageName() + "_preferences.xml").toPath()));
        assertTrue(stored.contains("com.example.new") && stored.contains("com.example.other"));
        assertEquals("PackageReceiver,WhitelistReceiver", receiversFor(added));
        // Removal reaches PackageReceiver only, while an addition reaches both receivers.
        assertEquals("PackageReceiver", receiversFor(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.new"))));
    }

    @Test
    public void homeAndBackKeyDownsAreConsumedAndBackPressesIgnored() throws Exception {
        MainActivity activity = start("{'launcher':[{'packageName':'com.example.mail'}]}");
        // Only key-down events of HOME and BACK return true; a HOME key-up and an unrelated key
        // are passed on.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME)));
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)));
        // Back must not finish the activity, so it cannot leave the kiosk.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void apkCleanerDeletesOnlyOldTemporaryApks() throws Exception {
        File dir = StorageUtils.getStorageDir();
        // mkdirs must return true, so the storage folder must not exist when the test starts.
        assertTrue(dir.mkdirs());
        // This sets a time 120 000 ms in the past; files with this age should be removed by
        // cleanOldApks(60, while a file with the current time should stay.
        long old = System.currentTimeMillis() - 120_000;
        File oldApk = new File(dir, "1_private_file.apk");
        File youngApk = new File(dir, "2_private_file.apk");
        // 3.apk is old but lacks the _private_file suffix, so it must survive.
        File otherApk = new File(dir, "3.apk");
        for (File file : new File[]{oldApk, youngApk, otherApk}) {
            assertTrue(file.createNewFile());
        }
        // setLastModified reports failure as false, which would make the age test meaningless.
        assertTrue(oldApk.setLastModified(old) && otherApk.setLastModified(old));

        ApkCleaner.cleanOldApks(60);
        assertFalse(oldApk.exists());
        assertTrue(youngApk.exists());
        assertTrue(otherApk.exists());
    }

    @Test
    public void writeFileCreatesParentFoldersAndCreateFolderCanFailOnAnExistingOne() throws Exception {
        // Neither folder level exists yet, so writeFile has to create both.
        File file = new File(folder.getRoot(), "Logs/today/kiosk.txt");
        FileUtils.writeFile(file.getPath(), "line");
        assertEquals("line", new String(Files.readAllBytes(file.toPath())));

        // With false, creating an existing folder passes; with true, it must throw.
        FileUtils.createFolder(file.getParent(), false);
        assertThrows(Exception.class, () -> FileUtils.createFolder(file.getParent(), true));
    }
}
