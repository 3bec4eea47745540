/*
 * Tests what a tap on a launcher tile does in MainActivity. A tile can start the app's launch
 * intent, or, when there is none, dial, open a fixed contacts activity or show a toast. It can ask
 * for a lock code, or, for the debug tile, offer a list of log exports. Taps go to views found
 * through SimulatedDevice.cell, and the main looper is then idled so posted work runs before the
 * next started activity, toast or dialog is read.
 */
package com.norvivel.android.mdm.kiosk;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.util.AppLogger;
import app.util.StorageUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TileTest extends KioskTest {
    /**
     * The label is the second child of the cell's first child, the same view SimulatedDevice.label
     * reads its text from.
     */
    private void tapLabel(int row) {
        ((ViewGroup) ((ViewGroup) device.cell(0, row, 0)).getChildAt(0)).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void tapIcon(int row) {
        icon(device.cell(0, row, 0)).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tapStartsTheAppsLaunchIntent() throws Exception {
        start("{'launcher':[{'packageName':'com.example.mail'}]}");
        tapIcon(0);
        assertEquals("com.example.mail", nextStartedActivity().getComponent().getPackageName());
        tapLabel(0);
        assertEquals("com.example.mail", nextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void tilesWithoutLaunchIntentDialOrToastAndContactsOpensItsActivity() throws Exception {
        // The device is built by hand so installed apps can be changed before start; the 3x1
        // layout puts one tile per row.
        device = new SimulatedDevice(write("{'layout':'3x1','launcher':[{'packageName':'com.android.phone'},"
                + "{'packageName':'com.android.contacts'},{'packageName':'com.example.service'}]}"));
        for (String packageName : new String[]{"com.android.phone", "com.example.service"}) {
            // Each of these packages is installed enabled, but its .Main activity is then removed,
            // so it resolves no launch activity.
            device.installApp(packageName, packageName, true);
            shadowOf(device.context.getPackageManager()).removeActivity(new ComponentName(packageName, packageName + ".Main"));
        }
        device.start();

        tapIcon(0);
        // A phone package without a launch activity falls back to a dial intent.
        assertEquals(Intent.ACTION_DIAL, nextStartedActivity().getAction());
        tapIcon(1);
        // The contacts tile opens this fixed component.
        assertEquals(new ComponentName("com.android.contacts", "com.android.contacts.DialtactsContactsEntryActivity"),
                nextStartedActivity().getComponent());
        tapIcon(2);
        // Any other package without a launch activity starts nothing and shows this toast.
        assertNull(nextStartedActivity());
        assertEquals("Invalid package name", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Taps the first tile, expects the appcompat lock-code dialog and types the code without
     * confirming it.
     */
    private androidx.appcompat.app.AlertDialog enterLockCode(String code) {
        tapIcon(0);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextLockCode)).setText(code);
        return dialog;
    }

    private static void press(androidx.appcompat.app.AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void lockCodeStartsTheAppOnlyWithTheRightCode() throws Exception {
        start("{'launcher':[{'packageName':'com.example.mail','lockCode':'1234'}]}");

        // A wrong code starts nothing and shows a toast.
        press(enterLockCode("1111"), DialogInterface.BUTTON_POSITIVE);
        assertNull(nextStartedActivity());
        assertEquals("Wrong lock code", ShadowToast.getTextOfLatestToast());

        androidx.appcompat.app.AlertDialog closed = enterLockCode("1234");
        // The negative button closes the dialog and starts nothing, even with the right code.
        press(closed, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(closed.isShowing());
        assertNull(nextStartedActivity());

        press(enterLockCode("1234"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("com.example.mail", nextStartedActivity().getComponent().getPackageName());
    }

    /**
     * Opens the debug tile's export list and checks the label of item 1. It then picks an item and
     * expects AppLogger.exportMode to equal its index: 0 shares, 1 stores and 2 prints, as the two
     * debug tests show.
     */
    private void chooseExport(int item) {
        tapIcon(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Store in SD Card", shadowOf(dialog).getItems()[1].toString());
        shadowOf(dialog).clickOnItem(item);
        ShadowLooper.idleMainLooper();
        assertEquals(item, AppLogger.exportMode);
    }

    @Test
    public void debugTileStoresTheLogOnceStorageIsGranted() throws Exception {
        MainActivity activity = start("{'launcher':[{'packageName':'com.norvivel.android.mdm.kioskdebug'}]}");
        chooseExport(1);
        File log = new File(StorageUtils.getStorageDir(), "kiosk.log");
        // Storing without storage permission writes nothing yet and requests
        // WRITE_EXTERNAL_STORAGE.
        assertFalse(log.exists());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Permission is granted in the shadow before the result is delivered so the store can
        // succeed. The request code must be AppLogger's.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(AppLogger.STORAGE_PERMISSION_REQUEST,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("Load configuration"));
    }

    @Test
    public void debugTileSharesOrPrintsTheLog() throws Exception {
        MainActivity activity = start("{'launcher':[{'packageName':'com.norvivel.android.mdm.kioskdebug'}]}");
        // Granted up front, so only the sharing and printing paths are exercised.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        chooseExport(0);
        // Sharing wraps an ACTION_SEND that carries the log text in a chooser.
        Intent chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Load configuration"));

        chooseExport(2);
        // Printing writes the log lines under this log tag.
        assertTrue(ShadowLog.getLogsForTag("7PK-LOG").stream().anyMatch(line -> line.msg.contains("Load configuration")));
    }
}
