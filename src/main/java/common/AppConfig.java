/*
 * Copies two managed-configuration entries into static fields; a key missing from the bundle keeps
 * the field's previous value.
 */
package common;

import android.os.Bundle;

/** The managed configuration (res/xml/app_restrictions.xml). */
public class AppConfig {
    public static String loginMode;
    public static boolean debug;

    public static void applyRestrictions(Bundle restrictions) {
        loginMode = restrictions.getString("loginMode", loginMode);
        debug = restrictions.getBoolean("debug", debug);
    }
}
