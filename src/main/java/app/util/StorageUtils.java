package app.util;

import android.os.Environment;

import java.io.File;

public class StorageUtils {
    /** The app's folder on external storage. */
    public static File getStorageDir() {
        // This only builds the path. It does not create the folder.
        return new File(Environment.getExternalStorageDirectory(), "com.norvivel.android.mdm.kiosk");
    }
}
