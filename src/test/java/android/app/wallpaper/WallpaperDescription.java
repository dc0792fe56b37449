package android.app.wallpaper;

/**
 * Empty on purpose: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class, which
 * android-all 35 lacks, so WallpaperManager.getInstance fails with NoClassDefFoundError without it.
 */
public class WallpaperDescription {
}
