package com.aldatra.anime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.Engine;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Starts the app's screens as the system would and waits for their background work. */
final class TestSupport {

    static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
    static final String GRID_FOLDER = "Gallery221420/gallery_1027616_877386_221420/";

    private TestSupport() {
    }

    /** The launcher activity, resolved from the manifest's MAIN/LAUNCHER filter. */
    static Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        return start(launcher, main).get();
    }

    static <T extends Activity> ActivityController<T> startPager(Class<T> pager, int index) {
        return start(pager, new Intent(RuntimeEnvironment.getApplication(), pager).putExtra("index_position", index));
    }

    private static <T extends Activity> ActivityController<T> start(Class<T> activity, Intent intent) {
        forgetUnfinishedGlideLoads();
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        idle();
        return controller;
    }

    /**
     * Robolectric drops what is left on the main looper when a test ends, so a Glide load that
     * finished just then never reports back, and a later load of the same photo would wait on it
     * for good. Glide is told to forget such loads, so that each test's screens start their own.
     */
    private static void forgetUnfinishedGlideLoads() {
        try {
            Field engine = Glide.class.getDeclaredField("engine");
            engine.setAccessible(true);
            Field jobs = Engine.class.getDeclaredField("jobs");
            jobs.setAccessible(true);
            ((Map<?, ?>) jobs.get(engine.get(Glide.get(RuntimeEnvironment.getApplication())))).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds: Glide hands its results over from its own threads. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    static RecyclerView grid(Activity activity) {
        return activity.findViewById(R.id.recycler);
    }

    /** Long-presses a grid tile and chooses the context menu's item at that place. */
    static void chooseFromTileMenu(Activity activity, int tile, int item) {
        View view = grid(activity).getChildAt(tile);
        assertTrue(view.performLongClick());
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    static ViewPager pager(Activity activity) {
        return activity.findViewById(R.id.pager);
    }

    /** The live page at that position. */
    static PhotoViewerFragment page(Activity activity, int position) {
        ViewPager pager = pager(activity);
        return (PhotoViewerFragment) pager.getAdapter().instantiateItem(pager, position);
    }

    /**
     * Without the storage permission a request with code 2 goes out; where a rationale is due, the
     * dialog's negative button sends none and its positive button sends it.
     */
    static void assertPermissionFlow(Activity activity, Runnable setWallpaper) {
        ShadowActivity shadow = shadowOf(activity);
        setWallpaper.run();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[] {WRITE}, request.requestedPermissions);

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        setWallpaper.run();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertSame(request, shadow.getLastRequestedPermission());
        setWallpaper.run();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotSame(request, shadow.getLastRequestedPermission());
        assertEquals(2, shadow.getLastRequestedPermission().requestCode);
    }

    /**
     * Once granted, each request copies the photo to a new file in the Pictures folder and offers
     * its MediaStore row in an ATTACH_DATA chooser with both URI grants.
     */
    static void assertGrantedExports(Activity activity, String assetPath) throws IOException {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Ninja Anime Wallpaper");
        for (String name : new String[] {"wallpaper.jpg", "wallpaper1.jpg"}) {
            activity.onRequestPermissionsResult(2, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_GRANTED});
            assertArrayEquals(asset(assetPath), read(new FileInputStream(new File(folder, name))));
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString(),
                    attach.getData().toString().replaceFirst("/\\d+$", ""));
            int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            assertEquals(grants, attach.getFlags() & grants);
        }
    }

    static byte[] read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    static byte[] asset(String path) throws IOException {
        return read(RuntimeEnvironment.getApplication().getAssets().open(path));
    }
}
