/*
 * Reports whether a package is installed with a versionCode at least the given value; a package
 * that is not installed gives false instead of an exception.
 */
package app.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

class PackageChecker {

    public static boolean isPackageVersionAtLeast(int version, String packageName, Context context){
        PackageManager packageManager = context.getPackageManager();
        boolean atLeast = false;
        try{
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            if (packageInfo.versionCode >= version) {
                atLeast = true;
            }
        }catch (PackageManager.NameNotFoundException namEx){
        }
        return atLeast;
    }
}
