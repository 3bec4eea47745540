package com.norvivel.android.mdm.kiosk;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

/** Scaled wallpapers by key, and the icon mask with the key of its URL. */
class ImageCache {
    /**
     * The map is static, so entries last as long as the process.
     */
    static final HashMap<String, Drawable> cache = new HashMap<>();
    static Bitmap maskBitmap;
    static String maskKey;

    /**
     * Both methods lock the class because HashMap is not thread safe.
     */
    static synchronized Drawable get(String key) {
        return cache.get(key);
    }

    static synchronized void put(String key, Drawable drawable) {
        cache.put(key, drawable);
    }
}
