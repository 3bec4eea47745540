package com.norvivel.android.mdm.kiosk;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** Starts the kiosk on the start's simulated device, with a config given as text. */
@RunWith(RobolectricTestRunner.class)
public abstract class KioskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected SimulatedDevice device;

    /** Each test is a new process for the kiosk's static state. */
    @Before
    public void newProcess() {
        // Static state outlives a test in the same JVM, so it is reset here.
        KioskLauncher.firstLoad = true;
        ImageCache.maskBitmap = null;
    }

    /** Config text with ' for ", written to a file. */
    protected String write(String config) throws Exception {
        File file = folder.newFile();
        // Every ' becomes ", so the config text cannot hold a literal apostrophe.
        Files.write(file.toPath(), config.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    protected MainActivity start(String config) throws Exception {
        device = new SimulatedDevice(write(config));
        return device.start();
    }

    /** Has the running kiosk load its configuration again, from the given text when not null. */
    protected void reload(String config) throws Exception {
        if (config != null) {
            Files.write(Paths.get(device.client.configPath), config.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        }
        // This broadcast makes the kiosk request its configuration again.
        device.activity.sendBroadcast(new Intent("com.norvivel.android.mdm.integration.client.REQUEST"));
        device.waitForLoad();
    }

    protected String label(int page, int row, int column) {
        return SimulatedDevice.label(device.cell(page, row, column));
    }

    protected static ImageView icon(View cell) {
        // The cell's first child is a group, and that group's first child is the icon.
        return (ImageView) ((ViewGroup) ((ViewGroup) cell).getChildAt(0)).getChildAt(0);
    }

    protected Intent nextStartedActivity() {
        return shadowOf(device.activity).getNextStartedActivity();
    }
}
