/*
 * Shows a swipeable gallery of bundled photo assets. Each page is a PhotoViewerFragment built from
 * three parallel string arrays (files, titles, captions). One activity-wide caption flag is kept
 * across recreation and pushed to fragments as pages scroll, are selected or are toggled from the
 * options menu. The context and options menus lead to sharing and to setting a wallpaper. Sharing
 * copies the asset into app storage and offers a provider Uri; setting a wallpaper checks the
 * storage permission, then either streams the asset into WallpaperManager or exports it to
 * Pictures and offers it through an ACTION_ATTACH_DATA chooser. onCreate builds the pager and
 * adapter and registers a wallpaper-change receiver, so every later handler depends on it having
 * run, and onDestroy unregisters the receiver.
 */
package com.aldatra.anime;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.aldatra.anime.ads.AdPosition;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery221420_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so one lookup is shared by every instance of this activity; isParentReachable
     * queries it with the key "material".
     */
    private static AndromoActivity.ParentLookup parentLookup = new AndromoActivity.ParentLookup();

    /**
     * Listens for ACTION_WALLPAPER_CHANGED but toasts only while wallpaperPending is set, so
     * wallpaper changes made by other apps stay silent. Clearing the flag limits it to one toast
     * per set.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        private WallpaperChangeReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (Gallery221420_Content.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery221420_Content.this.wallpaperPending = false;
            }
        }
    }

    /**
     * Created in onCreate; the menu, permission and page-change handlers all assume they are
     * already set.
     */
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    /**
     * Set to 2 just before a request, so the rationale dialog's listener can read it later;
     * onRequestPermissionsResult matches the same 2.
     */
    private int storagePermissionRequestCode;
    int selectedIndex = -1;
    /**
     * Gates reading the "index_position" extra in onCreate.
     */
    private boolean restoreIndexEnabled = true;
    /**
     * Fixed when the activity is constructed; it hides the wallpaper menu entries and guards both
     * wallpaper paths in setWallpaperImage.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isDisabled();
    private boolean shareEnabled = true;
    private boolean captionsDefault = true;
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
    /**
     * True only between starting a direct WallpaperManager set and either the change broadcast or
     * a failure.
     */
    private boolean wallpaperPending = false;
    /**
     * Field initializers run in textual order, so this reads captionsDefault after it has been
     * assigned; declaring it above captionsDefault would make it start false.
     */
    private boolean captionsVisible = captionsDefault;
    /**
     * Fetched in onCreate and handed to each fragment that getItem creates.
     */
    private ImageLoader imageLoader = null;

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The guard skips the write when no bundle is passed.
        if (bundle != null) {
            // "CaptionState" is the same key that onRestoreInstanceState and onCreate read back.
            bundle.putBoolean("CaptionState", this.captionsVisible);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        if (bundle != null) {
            // Missing key defaults to true. The value is set before super runs, so the restored
            // flag is already in place when the superclass restores view state.
            this.captionsVisible = bundle.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the wallpaper request uses code 2. A denial, or an empty result array from a
        // cancelled request, ends without any message.
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Uses the page shown when the result arrives, which may differ from the page
                // shown when the request began.
                setWallpaperImage(this.pager.getCurrentItem());
                return;
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The wallpaper route writes a copy into public Pictures, so it needs WRITE_EXTERNAL_STORAGE
     * first. Any check result other than PERMISSION_GRANTED goes through the request path.
     */
    private void applyWallpaperWithPermission() {
        this.storagePermissionRequestCode = 2;
        // Any result other than granted, denied included, takes the request path.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // True once the user has declined before without choosing not to be asked again; in
            // that case an explanation is shown first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // Any other button closes the dialog without asking for the permission.
                        if (i == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery221420_Content.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery221420_Content.this.storagePermissionRequestCode);
                        }
                    }
                };
                // Both buttons share one listener, and its BUTTON_POSITIVE check sends only OK on
                // to the system request.
                new AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
                return;
            }
            // No rationale is needed, as on the first ask, so the system dialog is requested
            // straight away; its answer comes back in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
            return;
        }
        // Already granted: the wallpaper is applied to the current page without a round trip.
        setWallpaperImage(this.pager.getCurrentItem());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(this.wallpaperChangeReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Out-of-range indexes are ignored. On the last page, for example, onPageScrolled passes i + 1
     * == getCount(), which is skipped. The adapter's instantiateItem returns the existing fragment
     * for that position, or builds one through getItem, and records it in fragmentCache.
     */
    private void updateFragmentState(int i, boolean visible, boolean animate) {
        if (i >= 0) {
            if (i < this.pagerAdapter.getCount()) {
                PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) this.pagerAdapter.instantiateItem(this.pager, i);
                if (photoViewerFragment != null) {
                    photoViewerFragment.setCaptionsVisible(visible, animate);
                    return;
                }
                return;
            }
            return;
        }
    }

    @Override
    public final void onPageScrollStateChanged(int i) {
    }

    @Override
    public final void onPageScrolled(int i, float f, int offsetPixels) {
        // While dragging, page i is on the left and page i + 1 is coming into view; both get the
        // current flag without animation, so a revealed page never shows stale captions.
        updateFragmentState(i, this.captionsVisible, false);
        updateFragmentState(i + 1, this.captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int i) {
        // Covers pages reached without a drag, such as setCurrentItem calls.
        updateFragmentState(i, this.captionsVisible, false);
    }

    /**
     * Streams the asset through an 8192-byte buffer until read returns -1. An IOException is
     * printed and rethrown so the caller can delete the partial file. The buffered output is
     * flushed only by close in the finally block, so the file is complete only after that block
     * finishes.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File file) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            byte[] buffer = new byte[4096 * 2];
            inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    private Uri exportPhotoToPictures(int i, boolean asWallpaper) {
        File directory;
        String photoAssetPath = getPhotoAssetPath(i);
        File targetFile = null;
        if (photoAssetPath != "") {
            Uri parse = Uri.parse(photoAssetPath);
            if (parse != null) {
                String lastPathSegment = parse.getLastPathSegment();
                // The extension keeps its dot and starts at the last dot: "a.b.jpg" gives ".jpg".
                String extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                // Wallpaper mode keeps the asset's extension but replaces the base name with
                // "wallpaper"; an empty name falls back to wallpaper.jpg.
                if (asWallpaper) {
                    if (lastPathSegment == null || "".equals(lastPathSegment)) {
                        lastPathSegment = "wallpaper";
                        extension = ".jpg";
                    } else {
                        extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                        lastPathSegment = "wallpaper";
                    }
                } else if (lastPathSegment == null || "".equals(lastPathSegment)) {
                    lastPathSegment = "image";
                    extension = ".jpg";
                }
                // getExternalStoragePublicDirectory exists from API 8. Older devices build the
                // same Pictures subfolder path by hand, so both branches write to one place.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Ninja Anime Wallpaper");
                } else {
                    directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Ninja Anime Wallpaper");
                }
                if (!directory.exists()) {
                    // The result of mkdirs is not checked. If the folder cannot be made, opening
                    // the target file throws inside the copy, and the catch below returns null.
                    directory.mkdirs();
                }
                String absolutePath = directory.getAbsolutePath();
                if (absolutePath != null) {
                    absolutePath = uniqueFileUrl(absolutePath, lastPathSegment, extension);
                }
                if (absolutePath != null) {
                    parse = Uri.parse(absolutePath);
                    if (parse != null) {
                        targetFile = new File(parse.getPath());
                    }
                } else {
                    parse = null;
                }
                if (targetFile != null) {
                    try {
                        copyAssetToFile(getResources().getAssets().openFd(photoAssetPath), targetFile);
                        // Asks the media scanner to index the new file, so gallery apps can see it
                        // and the MediaStore lookup in setWallpaperImage can find it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, parse));
                        return parse;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed copy is removed and gives null, so no partial file is offered.
                        targetFile.delete();
                        return null;
                    }
                } else {
                    return parse;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    // Appends a counter to the base name until no file of that name exists.
    private static String uniqueFileUrl(String directory, String baseName, String extension) {
        String fileName = baseName + extension;
        File file = new File(directory, fileName);
        int i = 0;
        while (file.exists()) {
            i++;
            fileName = baseName + i + extension;
            file = new File(directory, fileName);
        }
        // Returns a URL string with the file scheme, not a bare path; callers parse it back with
        // Uri.parse.
        return "file://" + directory + File.separator + fileName;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads into the same contentAdLayout container that onCreate fills.
        AdBannerHelper.loadBanner(this, findViewById(R.id.contentAdLayout), AdPosition.CONTENT);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Gallery221420_activity_title);
        // A saved bundle wins over the default, with true if its key is missing.
        // onRestoreInstanceState later reads the same key again.
        this.captionsVisible = bundle != null ? bundle.getBoolean("CaptionState", true) : this.captionsDefault;
        this.imageLoader = ImageLoader.getInstance(this);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Must stay paired with unregisterReceiver in onDestroy.
        registerReceiver(this.wallpaperChangeReceiver, intentFilter);
        // A state-keeping adapter may destroy off-screen fragments and rebuild them through
        // getItem, which is why captions are pushed to pages again on scroll.
        this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.pager = findViewById(R.id.pager);
        // 16dp in pixels: density 2.0 gives 32, and the cast truncates fractions.
        this.pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
        this.pager.setAdapter(this.pagerAdapter);
        // Routes page events to onPageScrolled and onPageSelected, which keep captions in sync.
        this.pager.setOnPageChangeListener(this);
        if (this.restoreIndexEnabled) {
            Bundle extras = getIntent().getExtras();
            // -1 means no index extra was passed, so the pager stays on page 0. A given index is
            // shown without a scroll animation.
            int i = extras != null ? extras.getInt("index_position", -1) : -1;
            if (i != -1) {
                this.pager.setCurrentItem(i, false);
            }
        }
        AdBannerHelper.loadBanner(this, findViewById(R.id.contentAdLayout), AdPosition.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.wallpaperEnabled) {
            // The group id is what onContextItemSelected switches on: 1 is wallpaper and 3 is
            // share, and both items use item id 0.
            contextMenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.shareEnabled) {
            contextMenu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Copies the asset into the app files dir as "<millis><ext>". It is shared through a provider
     * Uri whose authority is the package name plus ".provider", with read access granted to the
     * receiver. Any exception gives null.
     */
    private Intent createShareIntent(int i) {
        // Each share writes a new file named by the current time in milliseconds, such as
        // "1700000000000.jpg". try-with-resources closes both streams before the Uri is built, so
        // the shared file is complete; the loop ends when read returns 0 or less.
        if (this.shareEnabled) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            String photoAssetPath = getPhotoAssetPath(i);
            if (photoAssetPath != "") {
                // Takes the extension from the asset path's last dot, including the dot.
                String extension = photoAssetPath.substring(photoAssetPath.lastIndexOf("."));
                File file = new File(getFilesDir(), System.currentTimeMillis() + extension);
                try {
                    byte[] buffer = new byte[1024];
                    try (InputStream inputStream = getAssets().open(photoAssetPath);
                         FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                        while (true) {
                            int read = inputStream.read(buffer, 0, 1024);
                            if (read <= 0) {
                                break;
                            }
                            fileOutputStream.write(buffer, 0, read);
                        }
                    }
                    // getPackageName() + ".provider" must match the authority of the FileProvider
                    // declared for this app, or the call throws and the catch returns null.
                    Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    return intent;
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Returns null when sharing is off or the copy failed, and both callers then skip
     * startActivity.
     */
    private Intent createShareChooser(int i) {
        if (this.shareEnabled) {
            Intent intent = createShareIntent(i);
            if (intent != null) {
                return Intent.createChooser(intent, getString(R.string.share_using));
            }
        }
        return null;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int currentItem = this.pager.getCurrentItem();
        if (currentItem != -1) {
            // Group 2 has no item added in onCreateContextMenu; it is consumed without action,
            // while unknown groups go to super.
            switch (menuItem.getGroupId()) {
                case 1:
                    if (this.wallpaperEnabled) {
                        applyWallpaperWithPermission();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (this.shareEnabled) {
                        Intent shareChooser = createShareChooser(currentItem);
                        if (shareChooser != null) {
                            startActivity(shareChooser);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Out-of-range indexes and empty array entries give "", which every caller checks before use.
     * Otherwise the entry is prefixed with the fixed gallery folder, so "a.jpg" becomes
     * "Gallery221420/gallery_1027616_877386_221420/a.jpg".
     */
    private String getPhotoAssetPath(int i) {
        String[] files = getResources().getStringArray(R.array.Gallery221420_photo_files);
        return (i < 0 || i >= files.length || "".equals(files[i])) ? "" : "Gallery221420/gallery_1027616_877386_221420/" + files[i];
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static lookup with the "material" key.
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Supplies the candidate parent activity class names that the base class uses for
        // navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();
        // Swaps the two unpinned detail styles for their pinned versions and returns any other
        // style id unchanged, so this screen always gets a pinned toolbar.
        return detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage ? R.style.DetailOverrides_PinnedWithBackgroundImage : detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage ? R.style.DetailOverrides_PinnedNoImage : detailOverridesResId;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery221420_activity_title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // The captions toggle is offered only when captions start visible by default.
            if (!this.captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        // Share is added whenever sharing is on, whatever the menu resource contains.
        if (this.shareEnabled) {
            // Added in code rather than from the menu resource, and always shown in the toolbar.
            MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.captions:
                // Flips the shared flag. The current page animates the change, and every other
                // cached page switches instantly.
                this.captionsVisible = !this.captionsVisible;
                int currentItem = this.pager.getCurrentItem();
                updateFragmentState(currentItem, this.captionsVisible, true);
                // Only fragments still held by fragmentCache are reached; a cleared or collected
                // reference gives null and is skipped. A fragment built later picks up the flag in
                // getItem.
                for (int i = 0; i < this.pagerAdapter.getCount(); i++) {
                    Fragment fragment = null;
                    WeakReference<Fragment> weakReference = this.pagerAdapter.fragmentCache.get(i);
                    if (weakReference != null) {
                        fragment = weakReference.get();
                    }
                    PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) fragment;
                    if (i != currentItem && photoViewerFragment != null) {
                        photoViewerFragment.setCaptionsVisible(this.captionsVisible, false);
                    }
                }
                return true;
            case R.id.set_as_wallpaper:
                // Takes the same permission-checked route as the context menu's wallpaper item.
                applyWallpaperWithPermission();
                return true;
            case R.id.share:
                // Shares whichever page is on screen when the item is tapped.
                Intent shareChooser = createShareChooser(this.pager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Below API 9, when WallpaperFallback reports no chooser support, the asset is streamed
     * straight into WallpaperManager. Any other device exports a copy, finds or creates its
     * MediaStore row, and offers it to a "set as" chooser. Both direct sets raise wallpaperPending
     * first, so the receiver's success toast fires, and clear it again on an IOException.
     */
    private void setWallpaperImage(int i) {
        if (this.wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperFallback.isChooserSupported()) {
                String photoAssetPath = getPhotoAssetPath(i);
                if (photoAssetPath != "") {
                    try {
                        this.wallpaperPending = true;
                        try (InputStream inputStream = getResources().getAssets().open(photoAssetPath)) {
                            WallpaperManager.getInstance(this).setStream(inputStream);
                        }
                        getActivityTitleForAnalytics();
                        return;
                    } catch (IOException e) {
                        this.wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                return;
            }
            if (this.wallpaperEnabled) {
                String photoAssetPath = getPhotoAssetPath(i);
                if (photoAssetPath != "") {
                    // wallpaperEnabled is always true at this point, so the export runs in
                    // wallpaper mode and is named wallpaper plus the asset's extension.
                    Uri exportedUri = exportPhotoToPictures(i, this.wallpaperEnabled);
                    if (exportedUri == null) {
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        return;
                    }
                    File file = new File(exportedUri.getPath());
                    String absolutePath = file.getAbsolutePath();
                    // Looks up the image row by its "_data" path. The scan requested during export
                    // may not have indexed the file yet, which is why a missing row is inserted by
                    // hand below.
                    Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{absolutePath}, null);
                    Uri uri = null;
                    if (cursor == null || !cursor.moveToFirst()) {
                        if (file.exists()) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("_data", absolutePath);
                            uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                        }
                    } else {
                        // Builds the content Uri by appending the row id to the images collection
                        // Uri.
                        uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (uri != null) {
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(uri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        // The Uri grants let the receiving app open the MediaStore item.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        // NEW_TASK is added to the chooser before it is started.
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        try {
                            startActivity(chooser);
                            return;
                        } catch (ActivityNotFoundException e) {
                            // When no activity accepts the chooser, a WallpaperFallback handler is
                            // tried first; only without one is the asset streamed into
                            // WallpaperManager directly.
                            if (WallpaperFallback.hasFallbackHandler()) {
                                WallpaperFallback.showFallback(this);
                                return;
                            }
                            try {
                                if (photoAssetPath != "") {
                                    try {
                                        this.wallpaperPending = true;
                                        try (InputStream inputStream = getResources().getAssets().open(photoAssetPath)) {
                                            WallpaperManager.getInstance(this).setStream(inputStream);
                                        }
                                        getActivityTitleForAnalytics();
                                        return;
                                    } catch (IOException e2) {
                                        this.wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                }
                                return;
                            } catch (NullPointerException e2) {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keyed by page position. Weak references let the pager discard fragments; entries are
         * cleared rather than removed, so each position seen keeps a key whose reference may be
         * null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final int getCount() {
            // Re-reads the array on each call; the count must match the titles and captions arrays
            // used by getItem.
            return Gallery221420_Content.this.getResources().getStringArray(R.array.Gallery221420_photo_files).length;
        }

        @Override
        public final Object instantiateItem(ViewGroup viewGroup, int i) {
            // super returns the fragment already attached for position i, or a new one from
            // getItem. Any older reference for i is cleared before the new one is stored.
            Object instantiateItem = super.instantiateItem(viewGroup, i);
            if (instantiateItem != null) {
                PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) instantiateItem;
                WeakReference<Fragment> weakReference = this.fragmentCache.get(i);
                if (weakReference != null) {
                    weakReference.clear();
                }
                this.fragmentCache.put(i, new WeakReference<>(photoViewerFragment));
            }
            return instantiateItem;
        }

        @Override
        public final void destroyItem(ViewGroup viewGroup, int i, Object obj) {
            // Clearing the reference stops the captions toggle from reaching a fragment the pager
            // has destroyed.
            super.destroyItem(viewGroup, i, obj);
            WeakReference<Fragment> weakReference = this.fragmentCache.get(i);
            if (weakReference != null) {
                weakReference.clear();
            }
        }

        @Override
        public final Fragment getItem(int i) {
            Resources resources = Gallery221420_Content.this.getResources();
            if (resources == null) {
                return null;
            }
            // The three arrays are read in parallel at the same index, so titles and captions need
            // at least as many entries as files, or indexing throws.
            String[] files = resources.getStringArray(R.array.Gallery221420_photo_files);
            String[] titles = resources.getStringArray(R.array.Gallery221420_photo_titles);
            String[] captions = resources.getStringArray(R.array.Gallery221420_photo_captions);
            if (files == null || titles == null || captions == null) {
                return null;
            }
            // The caption flag is read when the fragment is built, so a page created after a
            // toggle starts in the current state.
            return PhotoViewerFragment.newInstance("Gallery221420/gallery_1027616_877386_221420/" + files[i], titles[i], captions[i], Gallery221420_Content.this.captionsVisible, Gallery221420_Content.this.imageLoader);
        }
    }
}
