/*
 * Switches its background between the launcher's portrait and landscape wallpaper fields, and does
 * nothing until apply supplies the launcher.
 */
package com.norvivel.android.mdm.kiosk;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The home layout: shows the launcher's wallpaper for the current orientation as its background,
 * picked again on each layout pass.
 */
public class KioskLinearLayout extends LinearLayout {
    private KioskLauncher launcher;

    public KioskLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void apply(KioskLauncher launcher, String tag) {
        this.launcher = launcher;
        showWallpaper();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Runs on every layout pass, so a rotation that lays the view out again picks up the other
        // wallpaper.
        showWallpaper();
        super.onLayout(changed, l, t, r, b);
    }

    private void showWallpaper() {
        if (launcher == null) {
            return;
        }
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        Drawable wallpaper = landscape ? launcher.landscapeWallpaper : launcher.portraitWallpaper;
        // The identity check skips re-setting the drawable when it is already shown. A null
        // wallpaper field clears the background.
        if (getBackground() != wallpaper) {
            setBackground(wallpaper);
        }
    }
}
