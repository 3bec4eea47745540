/*
 * Tells whether Build.MANUFACTURER equals one fixed name, ignoring case.
 */
package device;

import android.os.Build;

public class DeviceInfo {
    public static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
