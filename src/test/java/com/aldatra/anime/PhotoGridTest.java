/*
 * Robolectric tests that start the launcher through TestSupport and drive its photo grid. Each
 * thumbnail is checked against the drawable ImageLoader cached, and a tap must start
 * Gallery221420_Content at the tapped index. Long-press menu choices must share bytes equal to the
 * asset or send the photo to the wallpaper. A provider under the "media" authority is installed
 * before every test, and the wallpaper routes depend on whether WRITE is granted.
 */
package com.aldatra.anime;

import static com.aldatra.anime.TestSupport.GRID_FOLDER;
import static com.aldatra.anime.TestSupport.WRITE;
import static com.aldatra.anime.TestSupport.asset;
import static com.aldatra.anime.TestSupport.chooseFromTileMenu;
import static com.aldatra.anime.TestSupport.grid;
import static com.aldatra.anime.TestSupport.idle;
import static com.aldatra.anime.TestSupport.idleUntil;
import static com.aldatra.anime.TestSupport.launch;
import static com.aldatra.anime.TestSupport.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileNotFoundException;

/** The launcher's photo grid: thumbnails, tap, and the long-press share and wallpaper routes. */
@RunWith(RobolectricTestRunner.class)
public class PhotoGridTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void legacyMediaStore() {
        Robolectric.setupContentProvider(LegacyMediaProvider.class, "media");
    }

    @Test
    public void launcherGridLoadsEachThumbnailThroughTheLoader() throws Exception {
        Activity activity = launch();
        // The launcher's tiles come from this array, so the grid is expected to lay out exactly
        // one child per entry.
        String[] thumbnails = app.getResources().getStringArray(R.array.Gallery221420_photo_index_files);
        RecyclerView grid = grid(activity);
        assertEquals(thumbnails.length, grid.getChildCount());
        ImageLoader loader = ImageLoader.getInstance(app);
        for (int i = 0; i < thumbnails.length; i++) {
            ImageView tile = grid.getChildAt(i).findViewById(R.id.thumbnail);
            // Glide decodes off the main thread, so the looper is idled until the drawable arrives
            // before any comparison.
            idleUntil(() -> tile.getDrawable() != null);
            // A null callback is passed because the asset is already cached, so load returns the
            // stored drawable without starting Glide. assertSame then shows the tile holds that
            // very object, and the null tag shows the callback matched the path.
            BitmapDrawable cached = loader.load(GRID_FOLDER + thumbnails[i], null);
            assertSame(cached, tile.getDrawable());
            assertNull(tile.getTag());
            // GlideConfiguration, found through the manifest (Glide 3 alone gives RGB_565).
            assertEquals(Bitmap.Config.ARGB_8888, cached.getBitmap().getConfig());
        }
        // A second bind of a cached thumbnail sets it at once.
        RecyclerView.ViewHolder holder = grid.getChildViewHolder(grid.getChildAt(0));
        ImageView first = holder.itemView.findViewById(R.id.thumbnail);
        // Clearing the drawable and rebinding position 0 exercises the adapter's cache-hit path,
        // which must set the drawable synchronously, with no idling.
        first.setImageDrawable(null);
        grid.getAdapter().onBindViewHolder(holder, 0);
        assertSame(loader.load(GRID_FOLDER + thumbnails[0], null), first.getDrawable());
    }

    @Test
    public void loadForARecycledViewLeavesItAlone() {
        ImageView view = new ImageView(app);
        // The view now waits for other.jpg, so a late result for photo.jpg must neither set the
        // drawable nor clear the tag.
        view.setTag("other.jpg");
        new ImageLoadCallback(view, "photo.jpg").onImageLoaded(
                new BitmapDrawable(app.getResources(), Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)));
        assertNull(view.getDrawable());
        assertEquals("other.jpg", view.getTag());
    }

    @Test
    public void tapOpensThePagerAtThatPhoto() throws Exception {
        Activity activity = launch();
        grid(activity).getChildAt(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Gallery221420_Content.class.getName(), intent.getComponent().getClassName());
        // The -1 default makes a missing index_position fail this check, since 1 is expected for
        // the second tile.
        assertEquals(1, intent.getIntExtra("index_position", -1));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void longPressShareOffersTheAssetThroughFileAssetProvider() throws Exception {
        Activity activity = launch();
        // Tile 1, menu item 1 is the share route; the chooser wraps an ACTION_SEND whose
        // EXTRA_STREAM URI is read back through the resolver.
        chooseFromTileMenu(activity, 1, 1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        byte[] expected = asset(GRID_FOLDER + "green_square.jpg");
        ContentResolver resolver = app.getContentResolver();
        assertArrayEquals(expected, read(resolver.openInputStream(stream)));
        try (Cursor row = resolver.query(stream, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // DISPLAY_NAME is the bare file name without the folder, and SIZE equals the asset's
            // byte length.
            assertEquals("green_square.jpg", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(expected.length, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void fileAssetProviderRefusesAnUnknownAsset() throws Exception {
        Uri missing = Uri.parse("content://com.aldatra.anime.provider.FileAssetProvider/" + GRID_FOLDER + "missing.jpg");
        try {
            app.getContentResolver().openInputStream(missing);
            fail();
        } catch (FileNotFoundException e) {
            // The FileNotFoundException message is the unable_to_open_file string formatted with
            // the URI.
            assertEquals(app.getString(R.string.unable_to_open_file, missing), e.getMessage());
        }
        try (Cursor row = app.getContentResolver().query(missing, null, null, null, null)) {
            // The query still returns a cursor, but one without a SIZE column, so getColumnIndex
            // gives -1.
            assertEquals(-1, row.getColumnIndex(OpenableColumns.SIZE));
        }
    }

    @Test
    public void longPressWallpaperAsksForStorageThenExportsThePhoto() throws Exception {
        Activity activity = launch();
        // Tile 2, menu item 0 is the wallpaper route; assertPermissionFlow runs it three times,
        // covering the first request, the refused rationale and the accepted one.
        TestSupport.assertPermissionFlow(activity, () -> chooseFromTileMenu(activity, 2, 0));
        TestSupport.assertGrantedExports(activity, GRID_FOLDER + "blue_triangle.jpg");
    }

    @Test
    public void withoutAChooserThePhotoGoesToWallpaperManagerAndToastsOnce() throws Exception {
        // Granting WRITE up front skips the permission flow, so the menu choice goes straight to
        // export.
        shadowOf(app).grantPermissions(WRITE);
        Activity activity = launch();
        // checkActivities(true) makes intents with no registered handler unresolvable, leaving no
        // ATTACH_DATA taker; the test expects the WallpaperManager route in that case.
        shadowOf(app).checkActivities(true);
        chooseFromTileMenu(activity, 0, 0);
        // The shadow records the system wallpaper bitmap, showing the photo was set directly
        // rather than handed to another app.
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        // The system sends this once the wallpaper has changed; a second change is not reported.
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        idle();
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        idle();
        // Two broadcasts but one toast: the success message is expected only for the first change.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }
}
