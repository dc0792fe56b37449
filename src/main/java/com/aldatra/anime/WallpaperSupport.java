package com.aldatra.anime;

import android.app.WallpaperManager;
import android.os.Build;

public final class WallpaperSupport {

    private WallpaperSupport() {
    }

    /**
     * True when this device does not support wallpapers or does not let this user set one.
     */
    public static boolean isDisabled() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        WallpaperManager manager = WallpaperManager.getInstance(AndromoApplication.getInstance());
        return !manager.isWallpaperSupported() || !manager.isSetWallpaperAllowed();
    }
}
