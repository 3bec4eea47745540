/*
 * Holds the package name of one component parsed from a launcher entry's comma-separated
 * packageName.
 */
package com.norvivel.android.mdm.kiosk;

class LaunchTarget {
    private final String packageName;

    public LaunchTarget(String packageName, String intentName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return this.packageName;
    }

}
