/*
 * Renders an installed application's icon into a new ARGB_8888 bitmap of the drawable's intrinsic
 * size. An unknown package throws NameNotFoundException to the caller.
 */
package app.util;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class PackageIcons {
    /** Draws the package's icon, at its intrinsic size, into a new bitmap. */
    public static Bitmap getPackageIcon(PackageManager packageManager, String packageName) throws PackageManager.NameNotFoundException {
        Drawable icon = packageManager.getApplicationIcon(packageName);
        // Drawables without an intrinsic size report -1, and Math.max raises each side to at least
        // 1 pixel, which createBitmap requires.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
        return bitmap;
    }
}
