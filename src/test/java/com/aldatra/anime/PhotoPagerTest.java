/*
 * Parameterized Robolectric tests that run the same checks on both pager screens. Each row gives
 * the activity class, its asset folder and the resource arrays of file names, titles and captions.
 * Helpers resolve a position's asset path and assert that a page shows the matching title, caption
 * and cached photo. The tests cover opening at an index, toggling captions across recreation,
 * sharing through FileProvider, and the wallpaper permission and export flow.
 */
package com.aldatra.anime;

import static com.aldatra.anime.TestSupport.asset;
import static com.aldatra.anime.TestSupport.idle;
import static com.aldatra.anime.TestSupport.idleUntil;
import static com.aldatra.anime.TestSupport.page;
import static com.aldatra.anime.TestSupport.pager;
import static com.aldatra.anime.TestSupport.read;
import static com.aldatra.anime.TestSupport.startPager;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/** Both photo pagers: paging, captions, share and wallpaper. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PhotoPagerTest {

    /**
     * The {0} name labels each run with its pager class, so a failure shows which screen it came
     * from.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> pagers() {
        return Arrays.asList(new Object[][] {
                {Gallery221420_Content.class, "Gallery221420/gallery_1027616_877386_221420/",
                        R.array.Gallery221420_photo_files, R.array.Gallery221420_photo_titles, R.array.Gallery221420_photo_captions},
                {Gallery221422_Content.class, "Gallery221422/gallery_1027616_877386_221422/",
                        R.array.Gallery221422_photo_files, R.array.Gallery221422_photo_titles, R.array.Gallery221422_photo_captions}});
    }

    private final Class<? extends Activity> pagerClass;
    private final String folder;
    private final int files;
    private final int titles;
    private final int captions;

    public PhotoPagerTest(Class<? extends Activity> pagerClass, String folder, int files, int titles, int captions) {
        this.pagerClass = pagerClass;
        this.folder = folder;
        this.files = files;
        this.titles = titles;
        this.captions = captions;
    }

    /**
     * Joins the folder with the file name at that position; for position 2 it is the folder plus
     * the third entry, the same path whose cached drawable assertShowsPhoto compares.
     */
    private String photo(Activity activity, int position) {
        return folder + activity.getResources().getStringArray(files)[position];
    }

    private void assertShowsPhoto(Activity activity, int position) throws Exception {
        Resources resources = activity.getResources();
        View view = page(activity, position).getView();
        assertEquals(resources.getStringArray(titles)[position], ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals(resources.getStringArray(captions)[position], ((TextView) view.findViewById(R.id.caption)).getText().toString());
        ImageView photo = view.findViewById(R.id.photo);
        idleUntil(() -> photo.getDrawable() != null);
        // assertSame against a cache lookup shows the page's drawable is the very object
        // ImageLoader stored for that path.
        assertSame(ImageLoader.getInstance(activity).load(photo(activity, position), null), photo.getDrawable());
    }

    private void assertCaptions(Activity activity, int visibility) {
        // Pages 0, 1 and 2 are checked, so each pager must hold at least three photos.
        for (int i = 0; i < 3; i++) {
            assertEquals(visibility, page(activity, i).getView().findViewById(R.id.caption_panel).getVisibility());
        }
    }

    @Test
    public void opensAtItsIndexAndPagesWithTitlesAndCaptions() throws Exception {
        // startPager passes index_position 2, so the pager must open there without any swipe.
        Activity activity = startPager(pagerClass, 2).get();
        assertEquals(2, pager(activity).getCurrentItem());
        assertShowsPhoto(activity, 2);
        pager(activity).setCurrentItem(0);
        idle();
        assertEquals(0, pager(activity).getCurrentItem());
        assertShowsPhoto(activity, 0);
    }

    @Test
    public void captionsToggleOnEveryLivePageAndSurviveRecreation() {
        ActivityController<? extends Activity> controller = startPager(pagerClass, 1);
        assertCaptions(controller.get(), View.VISIBLE);
        // The captions item flips visibility on every live page at once, not just the current one.
        shadowOf(controller.get()).clickMenuItem(R.id.captions);
        assertCaptions(controller.get(), View.GONE);
        shadowOf(controller.get()).clickMenuItem(R.id.captions);
        assertCaptions(controller.get(), View.VISIBLE);
        // The third click hides them again; recreate then rebuilds the activity and its pages,
        // which must restore the hidden state.
        shadowOf(controller.get()).clickMenuItem(R.id.captions);
        controller.recreate();
        idle();
        assertCaptions(controller.get(), View.GONE);
    }

    @Test
    public void shareOffersTheCurrentPhotoThroughFileProviderAndNothingWhenTheCopyFails() throws Exception {
        // FileProvider keeps its roots in a static cache, which outlives the files folder that
        // Robolectric makes anew for each test.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // Clearing the cache through reflection forces FileProvider to read its roots again for
        // this test's files folder.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Activity activity = startPager(pagerClass, 1).get();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The send intent must grant read access, because the receiving app opens the stream
        // through the provider.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.aldatra.anime.provider", stream.getAuthority());
        // Reading the stream back must give the asset's bytes, so the shared file is a full copy
        // of the current photo.
        assertArrayEquals(asset(photo(activity, 1)), read(activity.getContentResolver().openInputStream(stream)));
        // A plain file where the files folder was makes the copy fail: the share starts nothing.
        File files = activity.getFilesDir();
        // Every copy is deleted first, because File.delete removes a folder only when it is empty.
        for (File copy : files.listFiles()) {
            assertTrue(copy.delete());
        }
        assertTrue(files.delete() && files.createNewFile());
        shadowOf(activity).clickMenuItem(R.id.share);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void setAsWallpaperAsksForStorageThenExportsTheCurrentPhoto() throws Exception {
        // This class has no @Before, so the provider under the "media" authority is installed
        // here, where only this test needs it.
        Robolectric.setupContentProvider(LegacyMediaProvider.class, "media");
        Activity activity = startPager(pagerClass, 2).get();
        TestSupport.assertPermissionFlow(activity, () -> shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper));
        // The current page is 2, so the exported bytes must match the photo at that position.
        TestSupport.assertGrantedExports(activity, photo(activity, 2));
    }
}
