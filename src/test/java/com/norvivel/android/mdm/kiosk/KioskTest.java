package com.norvivel.android.mdm.kiosk;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
        KioskLauncher.firstLoad = true;
        ImageCache.maskBitmap = null;
    }

    /** Config text with ' for ", written to a file. */
    protected String write(String config) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), config.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    protected MainActivity start(String config) throws Exception {
        device = new SimulatedDevice(write(config));
        return device.start();
    }

    protected String label(int page, int row, int column) {
        return SimulatedDevice.label(device.cell(page, row, column));
    }

    protected static ImageView icon(View cell) {
        return (ImageView) ((ViewGroup) ((ViewGroup) cell).getChildAt(0)).getChildAt(0);
    }

    protected Intent nextStartedActivity() {
        return shadowOf(device.activity).getNextStartedActivity();
    }
}
