/*
 * Robolectric tests of the commands the kiosk sends to the simulated client and of how it reacts
 * to broadcasts. The commands covered are the hidden five-tap unlock, app data wipes on first load
 * and on screen-off, command requests, and reloads after an app is disabled. Results surface as
 * JSON strings in device.client.commands, toasts, dialogs and started activities. The helpers pump
 * the main looper by hand, and awaitCommands polls because commands can arrive after later looper
 * passes.
 */
package com.norvivel.android.mdm.kiosk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CommandsTest extends KioskTest {
    /**
     * The exact JSON expected for wiping the mail app's data.
     */
    private static final String WIPE_MAIL = "{\"name\":\"samsung-mdm\",\"content\":{\"actions\":[{\"ref\":\"app:com.example.mail\","
            + "\"package\":\"android.app.enterprise.ApplicationPolicy\",\"function\":\"wipeApplicationData\","
            + "\"parameters\":{\"packageName\":\"com.example.mail\"}}]}}";
    /**
     * Left without its closing brace, so each test appends its own keys and the "}". Music is
     * listed for clearing but is not a launcher app, and the tests expect only the mail wipe.
     */
    private static final String CLEAR_ON_REBOOT = "{'shouldClearAppDataOnReboot':true,'clearAppList':['com.example.mail','com.example.music'],"
            + "'launcher':[{'packageName':'com.example.mail'}]";

    /** Runs the main looper for up to two seconds, or until the client has that many commands. */
    private void awaitCommands(int count) throws InterruptedException {
        // Stops early once the count is reached; otherwise it waits the full 200 passes of 10 ms.
        for (int i = 0; i < 200 && device.client.commands.size() < count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private void tapPager(int times) {
        for (int i = 0; i < times; i++) {
            long now = SystemClock.uptimeMillis();
            // Each tap is a single ACTION_DOWN, 2 pixels inside the pager's bottom-right corner.
            device.pager().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                    device.pager().getWidth() - 2, device.pager().getHeight() - 2, 0));
        }
        ShadowLooper.idleMainLooper();
    }

    private void unlock(String code) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextLockCode)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void fiveTapsAndTheKioskLockCodeAskTheClientToRemoveTheKiosk() throws Exception {
        start("{'kioskLockCode':'4321','launcher':[{'packageName':'com.example.mail'}]}");
        tapPager(5);
        unlock("4321");
        awaitCommands(1);
        assertEquals("{\"name\":\"remove-kiosk-by-admin\",\"content\":{\"kioskPackage\":\"com.norvivel.android.mdm.kiosk\"}}",
                device.client.commands.get(0));
    }

    @Test
    public void wrongOrEmptyKioskLockCodeSendsNothing() throws Exception {
        MainActivity activity = start("{'kioskLockCode':'4321','launcher':[{'packageName':'com.example.mail'}]}");
        // A wrong code and an empty code each show the mismatch toast, and each attempt needs five
        // fresh taps to reopen the dialog.
        for (String code : new String[]{"1234", ""}) {
            tapPager(5);
            unlock(code);
            assertEquals(activity.getString(R.string.codes_not_match), ShadowToast.getTextOfLatestToast());
        }
        // With no command coming, this waits out the full two seconds, so the emptiness check is
        // not made too early.
        awaitCommands(1);
        assertTrue(device.client.commands.isEmpty());
    }

    @Test
    public void tapsCountOnlyWithinOneAndAHalfSecondsOfTheFirst() throws Exception {
        start("{'kioskLockCode':'4321','launcher':[{'packageName':'com.example.mail'}]}");
        // Four taps, a 1.6 s pause past the 1.5 s window, and one tap make five taps but no
        // dialog. That last tap starts a new window, so four more taps (1 + 4 = 5) open it.
        tapPager(4);
        Thread.sleep(1600);
        tapPager(1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        tapPager(4);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void tapsOpenNothingBeforeAConfigOrWithoutAKioskLockCode() throws Exception {
        // With the config file missing, the client cannot answer with a config; taps then open
        // nothing, and neither do taps once a config without kioskLockCode is loaded.
        device = new SimulatedDevice(folder.getRoot() + "/missing.json");
        device.start();
        tapPager(5);
        device.client.configPath = write("{'launcher':[{'packageName':'com.example.mail'}]}");
        device.controller.pause().resume();
        device.waitForLoad();
        tapPager(5);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void firstLoadWipesEnabledAppsOfTheClearListAndStartsTheBootApp() throws Exception {
        start(CLEAR_ON_REBOOT + ",'bootApp':'com.example.maps'}");
        awaitCommands(1);
        assertEquals(WIPE_MAIL, device.client.commands.get(0));
        assertEquals("com.example.maps", nextStartedActivity().getComponent().getPackageName());

        // The second load must neither wipe again nor start the boot app, so the command count
        // stays at 1 after waiting out the two seconds.
        reload(null);
        awaitCommands(2);
        assertEquals(1, device.client.commands.size());
        assertNull(nextStartedActivity());
    }

    /** The commands the client has after the screen turns off, past the first load. */
    private List<String> commandsAfterScreenOff(String config) throws Exception {
        // Clearing firstLoad means start itself sends no wipe, so any command comes from the
        // screen-off broadcast.
        KioskLauncher.firstLoad = false;
        start(config);
        device.activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        awaitCommands(1);
        return device.client.commands;
    }

    @Test
    public void screenOffWipesTheClearListByDefault() throws Exception {
        assertEquals(WIPE_MAIL, commandsAfterScreenOff(CLEAR_ON_REBOOT + "}").get(0));
    }

    @Test
    public void screenOffWipesNothingWhenTurnedOff() throws Exception {
        assertTrue(commandsAfterScreenOff(CLEAR_ON_REBOOT + ",'shouldClearAppDataOnScreenOffOn':false}").isEmpty());
    }

    @Test
    public void updateConfigurationRequestReloadsFromTheClientAndOtherCommandsAreIgnored() throws Exception {
        MainActivity activity = start("{'launcher':[{'packageName':'com.example.mail'}]}");
        // The new config is only in the client's file; the kiosk sees it only after the update
        // request below.
        Files.write(Paths.get(device.client.configPath),
                "{\"launcher\":[{\"packageName\":\"com.example.browser\"}]}".getBytes(StandardCharsets.UTF_8));

        activity.sendBroadcast(new Intent("com.norvivel.android.mdm.integration.kiosk.COMMAND").putExtra("request", "{\"command\":\"reboot\"}"));
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivity.ActivityState.Applied, activity.state);
        // An unknown command leaves the home screen applied and is logged under the 7PK-OCR tag.
        assertTrue(ShadowLog.getLogsForTag("7PK-OCR").get(0).msg.startsWith("invalid command"));

        activity.sendBroadcast(new Intent("com.norvivel.android.mdm.integration.kiosk.COMMAND").putExtra("request", "{\"command\":\"updateConfiguration\"}"));
        assertEquals(MainActivity.ActivityState.Applied, device.waitForLoad());
        assertEquals("Browser", label(0, 0, 0));
    }

    @Test
    public void disablingAConfiguredAppReloadsTheHomeScreenAndItsTileNoLongerLaunches() throws Exception {
        MainActivity activity = start("{'launcher':[{'packageName':'com.example.mail'},{'packageName':'com.example.browser'}]}");
        // Kept to prove by identity that the reload installed a new adapter.
        Object adapter = device.pager().getAdapter();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        activity.getPackageManager().setApplicationEnabledSetting("com.example.browser", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(MainActivity.ActivityState.Applied, device.waitForLoad());
        assertNotSame(adapter, device.pager().getAdapter());
        // The browser tile is still shown in its cell but no longer launches, and a toast reports
        // the invalid package.
        icon(device.cell(0, 0, 1)).performClick();
        assertNull(nextStartedActivity());
        assertEquals("Invalid package name", ShadowToast.getTextOfLatestToast());
    }
}
