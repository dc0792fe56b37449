package com.aldatra.anime;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * The routes left when a photo cannot go straight to an ATTACH_DATA chooser: whether such a
 * chooser has takers at all, and the system's own wallpaper picker.
 */
public final class WallpaperFallback {

    private WallpaperFallback() {
    }

    /**
     * True when an activity on this device takes images through ACTION_ATTACH_DATA.
     */
    public static boolean isChooserSupported() {
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA).setType("image/*");
        return !packageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * True when the system's wallpaper picker can be started.
     */
    public static boolean hasFallbackHandler() {
        return new Intent(Intent.ACTION_SET_WALLPAPER).resolveActivity(packageManager()) != null;
    }

    public static void showFallback(Activity activity) {
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER),
                activity.getString(R.string.set_as_chooser_title)));
    }

    private static PackageManager packageManager() {
        return AndromoApplication.getInstance().getPackageManager();
    }
}
