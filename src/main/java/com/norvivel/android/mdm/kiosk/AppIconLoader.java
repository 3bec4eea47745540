/*
 * Builds a square launcher-icon bitmap for an installed package from the icon resource that the
 * package declares. getAppIcon loads that drawable at the highest density and turns it into a
 * bitmap according to its type. Plain bitmaps are scaled, vectors are rasterized and then scaled,
 * and adaptive icons have their background and foreground layers painted into one square. Every
 * branch then goes through applyMask, which clips the image to the shared ImageCache.maskBitmap
 * when one is set. getIconDrawable is the entry point; before API 26 it uses the system-loaded
 * icon instead.
 */
package com.norvivel.android.mdm.kiosk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import app.util.AppLogger;
import app.util.IconKind;
import app.util.PackageIcons;

class AppIconLoader {
    /**
     * Composes into a size×size white bitmap: the source is drawn inset, then the mask is drawn
     * with DST_IN, so the result keeps its pixels only where the mask has alpha. With no mask the
     * source comes back unchanged, at whatever size it already has.
     */
    private static Bitmap applyMask(int size, Bitmap sourceBitmap, IconKind iconKind) {
        Bitmap maskBitmap = ImageCache.maskBitmap;
        if (maskBitmap != null) {
            AppLogger.info("7PK-IH",
                "app:" + sourceBitmap.getWidth() + "x" + sourceBitmap.getHeight() + " vs mask:" + maskBitmap.getWidth() + "x" + maskBitmap.getHeight());
            Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Bitmap resultBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            resultBitmap.eraseColor(Color.WHITE);
            Canvas canvas = new Canvas(resultBitmap);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            // Only SimpleBitmap and Fail icons are inset, by 15% per side; for size 192 the margin
            // is (int)28.8 = 28, so the source fills 28..164, a 136-pixel square. Vector and
            // ForegroundBackground icons fill the whole canvas.
            int margin = 0;
            switch (iconKind) {
                case Fail:
                case SimpleBitmap:
                    margin = (int) (0.15f * canvas.getWidth());
                    break;
            }
            canvas.drawBitmap(sourceBitmap,
                new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()),
                new Rect(margin, margin, canvas.getWidth() - margin, canvas.getHeight() - margin), null);
            // The mask is stretched to the full canvas regardless of its own dimensions, so a mask
            // of any size lines up with the output.
            canvas.drawBitmap(maskBitmap,
                new Rect(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight()),
                new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), maskPaint);
            maskPaint.setXfermode(null);
            return resultBitmap;
        } else {
            return sourceBitmap;
        }
    }

    /**
     * Returns a masked iconSize×iconSize bitmap, or null for an unknown package, a missing
     * resource, or a drawable type no branch handles. Exceptions other than the two caught below
     * propagate to the caller.
     */
    public static Bitmap getAppIcon(DisplayMetrics metrics, PackageManager packageManager, String packageName, int iconSize) {
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Resources resources = packageManager.getResourcesForApplication(applicationInfo);
            int iconResourceId = applicationInfo.icon;
            // Asking for DENSITY_XXXHIGH picks the largest variant of the resource, so the later
            // scaling mostly shrinks rather than enlarges.
            Drawable iconDrawable = resources.getDrawableForDensity(iconResourceId, DisplayMetrics.DENSITY_XXXHIGH, null);
            if (iconDrawable != null) {
                AppLogger.warn("7PK-IH", "### getting app icon from app:" + packageName);
            }
            if (iconDrawable instanceof BitmapDrawable) {
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) iconDrawable).getBitmap(), iconSize, iconSize, true);
                return applyMask(iconSize, scaledBitmap, IconKind.SimpleBitmap);
            } else if (iconDrawable instanceof VectorDrawable) {
                AppLogger.warn("7PK-IH", "Loading image2:" + packageName);
                AppLogger.info("7PK-IH", "Vector drawable:" + packageName);
                Bitmap drawnBitmap = drawToBitmap(iconDrawable);
                drawnBitmap = scaleBitmap(drawnBitmap, iconSize);
                return applyMask(iconSize, drawnBitmap, IconKind.VectorDrawable);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (iconDrawable instanceof AdaptiveIconDrawable) {
                    try {
                        Drawable backgroundDrawable = getAdaptiveBackground(iconDrawable);
                        Drawable foregroundDrawable = getAdaptiveForeground(iconDrawable);
                        Bitmap mergedBitmap = mergeLayers(foregroundDrawable, backgroundDrawable, iconSize);
                        return applyMask(iconSize, mergedBitmap, IconKind.ForegroundBackground);
                    } catch (Throwable th) {
                        AppLogger.errorWithThrowable("7PK-IH", th.getMessage(), th);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        AppLogger.warn("7PK-IH", "Failed mode:" + packageName);
                        // Fallback: the icon from PackageIcons, scaled and masked with the inset
                        // used for Fail. If even that throws, the raw, unscaled and unmasked
                        // package icon is returned.
                        try {
                            Bitmap defaultIcon = PackageIcons.getPackageIcon(packageManager, packageName);
                            defaultIcon = scaleBitmap(defaultIcon, iconSize);
                            defaultIcon = applyMask(iconSize, defaultIcon, IconKind.Fail);
                            return defaultIcon;

                        } catch (Throwable th) {
                            AppLogger.warn("7PK-IH", th.getMessage());
                            return PackageIcons.getPackageIcon(packageManager, packageName);
                        }
                    }
                    return null;
                } else {
                    AppLogger.warn("7PK-IH", "Not handled case 01:" + iconDrawable.getClass());
                    return null;
                }
            }
        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
            AppLogger.errorWithTrace("7PK-IH", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gives the adaptive icon's background layer, or the input itself when it is not adaptive or
     * the API is below 26.
     */
    public static Drawable getAdaptiveBackground(Drawable inputDrawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (inputDrawable instanceof AdaptiveIconDrawable) {
                return ((AdaptiveIconDrawable) inputDrawable).getBackground();
            } else {
                return inputDrawable;
            }
        } else {
            return inputDrawable;
        }
    }

    /**
     * Rasterizes at the drawable's intrinsic size, so it needs positive intrinsic width and
     * height; Bitmap.createBitmap rejects non-positive dimensions.
     */
    private static Bitmap drawToBitmap(Drawable drawable) {
        Bitmap outputBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return outputBitmap;
    }

    public static Drawable getAdaptiveForeground(Drawable inputDrawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (inputDrawable instanceof AdaptiveIconDrawable) {
                return ((AdaptiveIconDrawable) inputDrawable).getForeground();
            } else {
                return inputDrawable;
            }
        } else {
            return inputDrawable;
        }
    }

    /**
     * On API 26+ the result of getAppIcon is wrapped even when it is null. Below that, only
     * packageInfo is used, via applicationInfo.loadIcon.
     */
    public static Drawable getIconDrawable(DisplayMetrics displayMetrics, PackageInfo packageInfo, int iconDimension, Context context, PackageManager packageManager, String packageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Bitmap iconBitmap = getAppIcon(displayMetrics, packageManager, packageName, iconDimension);
            if (iconBitmap != null) {
                Log.i("7PK-IH", "icon created: " + iconBitmap.getWidth() + "x" + iconBitmap.getHeight());
            }
            return new BitmapDrawable(context.getResources(), iconBitmap);
        } else {
            return packageInfo.applicationInfo.loadIcon(packageManager);
        }
    }

    /**
     * Both layers are stretched to the full outputSize square and drawn background first, so the
     * foreground covers it wherever it is opaque.
     */
    private static Bitmap mergeLayers(Drawable foregroundLayer, Drawable backgroundLayer, int outputSize) {
        AppLogger.info("7PK-IH", "merge with size:" + outputSize);
        Bitmap resultBitmap = Bitmap.createBitmap(outputSize, outputSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        backgroundLayer.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        foregroundLayer.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        Paint blendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blendPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        backgroundLayer.draw(canvas);
        AppLogger.warn("7PK-IH", "### Drawing the foreground icon first after masking the background icon.");
        blendPaint.setXfermode(null);
        foregroundLayer.draw(canvas);
        return resultBitmap;
    }

    /**
     * Forces a square of scaledSize with filtering; a non-square source is distorted rather than
     * cropped.
     */
    private static Bitmap scaleBitmap(Bitmap originalBitmap, int scaledSize) {
        return Bitmap.createScaledBitmap(originalBitmap, scaledSize, scaledSize, true);
    }
}
