/*
 * The start: runs the kiosk on a simulated device (SimulatedDevice) with the launcher config
 * file given as -Dkiosk.config, prints the pages of the current orientation and writes a
 * screenshot to -Dkiosk.screenshot (target/kiosk.png by default).
 */
package com.norvivel.android.mdm.kiosk;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KioskStart {
    @Test
    public void start() throws Exception {
        SimulatedDevice device = new SimulatedDevice(System.getProperty("kiosk.config", "stubs/launcher-config.json"));
        MainActivity.ActivityState state = device.start().state;
        System.out.println("Kiosk state: " + state);
        if (state == MainActivity.ActivityState.Applied) {
            device.printPages();
            File screenshot = new File(System.getProperty("kiosk.screenshot", "target/kiosk.png"));
            device.screenshot(screenshot);
            System.out.println("Screenshot: " + screenshot);
        }
    }
}
