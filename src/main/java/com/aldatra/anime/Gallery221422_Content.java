/*
 * Shows the photos bundled as app assets in a swipeable pager and lets the user toggle captions,
 * share a photo or set it as wallpaper. PhotoPagerAdapter builds one PhotoViewerFragment per
 * position from three parallel string arrays and keeps weak references to them, so a caption
 * toggle can reach the pages that are still alive. Sharing copies the asset into app-private
 * storage and passes a FileProvider Uri. Setting a wallpaper first checks the storage-write
 * permission, exports the asset to the public Pictures folder, finds or adds its MediaStore row
 * and offers an ATTACH_DATA chooser, falling back to WallpaperManager. The wallpaperSetPending
 * flag is shared with a receiver that is registered in onCreate and unregistered in onDestroy; it
 * shows a success toast when the system reports a wallpaper change.
 */
package com.aldatra.anime;

import android.Manifest;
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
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

public class Gallery221422_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * When true, onCreate opens the pager at the "index_position" intent extra instead of the
     * first page.
     */
    private boolean useIndexExtra = true;

    /**
     * Set to 2 before each storage permission request. onRequestPermissionsResult matches the
     * literal 2, so the two values must change together.
     */
    private int permissionRequestCode;

    /**
     * Fixed when the activity is constructed. It gates the wallpaper menu item, the context entry
     * and setWallpaper itself.
     */
    private boolean canSetWallpaper = !WallpaperSupport.isDisabled();

    private boolean canShare = true;

    /**
     * When false, onCreateOptionsMenu removes the caption toggle, and onCreate starts with
     * captions hidden unless saved state says otherwise.
     */
    private boolean captionsAvailable = true;

    /**
     * One receiver per activity instance; the registration in onCreate and the unregistration in
     * onDestroy must stay paired.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();

    /**
     * Set true just before a direct WallpaperManager call and cleared on I/O failure or by the
     * receiver after its toast. This keeps the success toast to wallpaper changes this screen
     * started.
     */
    private boolean wallpaperSetPending = false;

    /**
     * Static, so every instance of this screen shares one lookup.
     */
    static private AndromoActivity.ParentLookup parentLookup = new AndromoActivity.ParentLookup();

    PhotoPagerAdapter pagerAdapter;

    PhotoViewPager pager;

    int lastPosition = -1;

    private boolean captionsVisible = captionsAvailable;

    /**
     * Obtained in onCreate and passed to every fragment, so the adapter must not build pages
     * before onCreate runs.
     */
    private ImageLoader imageLoader = null;

    public Gallery221422_Content() {}

    private Uri exportPhoto(int index, boolean isForWallpaper) {
        Uri uri = null;

        String wallpaperAssetUri = getPhotoAssetPath(index);
        if (wallpaperAssetUri != "") {
            uri = Uri.parse(wallpaperAssetUri);
            String filePath = "";
            if (uri != null) {
                String filename = uri.getLastPathSegment();
                // The extension runs from the last dot onward and includes the dot, so "sky.png"
                // gives ".png".
                String extension = filename.substring(filename.lastIndexOf("."));
                if (isForWallpaper) {
                    if (filename == null || "".equals(filename)) {
                        filename = "wallpaper";
                        extension = ".jpg";
                    } else {
                        extension = filename.substring(filename.lastIndexOf("."));
                        filename = "wallpaper";
                    }
                } else {
                    if (filename == null || "".equals(filename)) {
                        filename = "image";
                        extension = ".jpg";
                    }
                }

                File rootPath = null;
                // FROYO and later ask the platform for the public Pictures directory; older builds
                // build the same path by hand under the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    rootPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Ninja Anime Wallpaper");
                } else {
                    rootPath = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" +
                            File.separator + "Ninja Anime Wallpaper");
                }
                // mkdirs also creates missing parent folders, so the first export sets up the
                // whole folder chain here.
                if (!rootPath.exists())
                    rootPath.mkdirs();

                filePath = rootPath.getAbsolutePath();

                if (filePath != null)
                    filePath = uniqueFileUri(filePath, filename, extension);

                File outputFile = null;
                if (filePath != null) {
                    uri = Uri.parse(filePath);
                    if (uri != null) {
                        outputFile = new File(uri.getPath());
                    }
                } else {
                    uri = null;
                }

                if (outputFile != null) {
                    try {
                        // openFd works only for assets stored uncompressed in the APK; a
                        // compressed asset throws here, and the export then gives null.
                        AssetFileDescriptor assetFd = getResources().getAssets().openFd(wallpaperAssetUri);
                        copyAssetToFile(assetFd, outputFile);
                        // The scan broadcast lets MediaStore index the new file; setWallpaper then
                        // looks up the MediaStore row by this same path.
                        Intent mediaScan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                        sendBroadcast(mediaScan);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed copy is removed and gives null, so no partial file is offered.
                        outputFile.delete();
                        uri = null;
                    }
                }
            }
        }
        return uri;
    }

    private static String uniqueFileUri(String path, String nameWithoutSuffix, String suffix) {
        String testName = nameWithoutSuffix + suffix;
        File checkName = new File(path, testName);
        boolean uniqueName = false;
        int i = 0;
        while (!uniqueName) {
            if (!checkName.exists()) {
                uniqueName = true;
            } else {
                i++;
                testName = nameWithoutSuffix + i + suffix;
                checkName = new File(path, testName);
            }
        }
        return "file://" + path + File.separator + testName;
    }

    /**
     * If WRITE_EXTERNAL_STORAGE is already granted, sets the current page as wallpaper at once.
     * Otherwise it requests the permission, showing the rationale dialog first when the system
     * says to, and the grant continues in onRequestPermissionsResult under code 2.
     */
    private void checkPermissionThenSetWallpaper() {
        permissionRequestCode = 2;
        int hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean shouldShowWritePermissionRationale = false;
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            shouldShowWritePermissionRationale =
                    android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            setWallpaper(pager.getCurrentItem());
        }
        if (shouldShowWritePermissionRationale) {
            String requestRationaleMessage = getString(R.string.file_save_permission_request);

            DialogInterface.OnClickListener onOkClicked = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Both buttons share this listener, but only the positive button requests the
                    // permission; cancel just closes the dialog.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            android.support.v4.app.ActivityCompat.requestPermissions(Gallery221422_Content.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                            break;
                    }
                }
            };

            new android.support.v7.app.AlertDialog.Builder(this)
                    .setMessage(requestRationaleMessage)
                    .setPositiveButton(android.R.string.ok, onOkClicked)
                    .setNegativeButton(android.R.string.cancel, onOkClicked)
                    .create()
                    .show();
        } else if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            // No rationale is due, so the request goes straight to the system dialog.
            android.support.v4.app.ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
        }
    }

    /**
     * instantiateItem returns the adapter's existing fragment for the index, or creates one, and
     * records it in photoFragments. An index outside the page range, such as position + 1 on the
     * last page, is ignored.
     */
    private void updateFragmentCaptions(int index, boolean captionsVisible, boolean animate) {
        if (index >= 0 && index < pagerAdapter.getCount()) {
            PhotoViewerFragment activeFragment =
                    (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, index);
            if (activeFragment != null) {
                activeFragment.setCaptionsVisible(captionsVisible, animate);
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    /**
     * During a swipe, both the leaving page and the entering page get the current caption state
     * without animation, so neither shows stale captions while half visible.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        updateFragmentCaptions(position, captionsVisible, false);
        updateFragmentCaptions(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        updateFragmentCaptions(position, captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery221422_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Maps the two unpinned detail styles to their pinned versions; any other style from the
     * superclass passes through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int superThemeId = super.getDetailOverridesResId();
        if (superThemeId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        if (superThemeId == R.style.DetailOverrides_UnpinnedNoImage)
            return R.style.DetailOverrides_PinnedNoImage;
        return superThemeId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Group ids match those added in onCreateContextMenu: 1 sets the wallpaper and 3 shares. Group
     * 2 is consumed with no action, and any other group goes to the superclass. Groups 1 to 3
     * report handled even when their feature flag is off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int currentWallpaper = pager.getCurrentItem();
        if (currentWallpaper != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (canSetWallpaper) {
                        checkPermissionThenSetWallpaper();
                    }
                    handled = true;
                    break;
                }
                case 2: {
                    handled = true;
                    break;
                }
                case 3: {
                    if (canShare) {
                        // A null chooser (sharing disabled or the copy failed) is skipped
                        // silently.
                        Intent shareIntent = createShareChooser(currentWallpaper);

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                }
            }
        } else
            handled = super.onContextItemSelected(item);
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order here matters. captionsVisible and imageLoader must be set before the adapter
        // is attached, because getItem reads both when it builds the first pages.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery221422_activity_title);

        if (savedInstanceState != null) {
            // Saved state without "CaptionState" falls back to showing captions.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else
            captionsVisible = captionsAvailable;

        imageLoader = ImageLoader.getInstance(this);

        final IntentFilter receiverIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // This receives every wallpaper change on the device, not only ones from this app; the
        // pending flag filters them.
        registerReceiver(wallpaperReceiver, receiverIntentFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        pager = findViewById(R.id.pager);
        // The 16dp gap between pages is converted to pixels for the screen density; at density 2.0
        // it becomes 32px.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);

        pager.setOnPageChangeListener(this);

        if (useIndexExtra) {
            int updateWallpaperIndex = -1;
            Bundle intentExtras = getIntent().getExtras();
            if (intentExtras != null)
                updateWallpaperIndex = intentExtras.getInt("index_position", -1);
            if (updateWallpaperIndex != -1) {
                // Jumps without a scroll animation. When the extra is missing, the value stays -1
                // and the pager keeps its first page.
                pager.setCurrentItem(updateWallpaperIndex, false);
            }
        }

        LinearLayout adCont = findViewById(R.id.contentAdLayout);
        // The same banner load is repeated in onDelayedAdLoad.
        AdBannerHelper.loadBanner(this, adCont, AdPosition.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (canSetWallpaper) {
            // The group id (1 or 3) is what onContextItemSelected switches on; every item id here
            // is 0.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsAvailable) {
                // Disabled features are removed from the inflated menu rather than hidden, so
                // onOptionsItemSelected never sees them.
                menu.removeItem(R.id.captions);
            }
            if (!canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (canShare) {
            // Share is added in code under the R.id.share id, so onOptionsItemSelected handles it
            // like an inflated item.
            MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adCont = findViewById(R.id.contentAdLayout);
        AdBannerHelper.loadBanner(this, adCont, AdPosition.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled cases return true; anything else returns the superclass's answer.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.captions:
                // After the flip, the current page animates its change, and every other live page
                // switches without animation. Pages with no live fragment pick up the new value
                // when getItem rebuilds them.
                captionsVisible = !captionsVisible;
                int currentSelectedPosition = pager.getCurrentItem();
                updateFragmentCaptions(currentSelectedPosition, captionsVisible, true);
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment holding = null;
                    // destroyItem clears these references, so pages destroyed by the adapter yield
                    // null here and are skipped.
                    WeakReference<Fragment> reference = pagerAdapter.photoFragments.get(i);
                    if (reference != null) {
                        holding = reference.get();
                    }
                    if (i != currentSelectedPosition) { // The selected position fragment updates in view
                        if (holding != null) {
                            PhotoViewerFragment fragment =
                                    (PhotoViewerFragment) holding;
                            if (fragment != null) {
                                fragment.setCaptionsVisible(captionsVisible, false);
                            }
                        }
                    }
                }
                break;
            case R.id.share:
                Intent shareIntent = createShareChooser(pager.getCurrentItem());
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;

            case R.id.set_as_wallpaper:
                checkPermissionThenSetWallpaper();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // An empty grantResults array, as from an interrupted request, counts as a denial
                // and nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaper(pager.getCurrentItem());
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        if (inState != null) {
            // Reads the same key and default as onCreate, so the value seen by fragments built
            // afterwards stays the saved one.
            captionsVisible = inState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Saved under the key that onCreate and onRestoreInstanceState read back.
            outState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Streams the asset in 8 KB chunks through buffered streams. Failures are logged and rethrown
     * so exportPhoto can delete the partial file. A failure while closing is rethrown too, since
     * closing the output flushes its last buffered bytes.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFd, File outputFile) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            byte[] buffer = new byte[8192];
            int n;
            inputStream = new BufferedInputStream(assetFd.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

            while ((n = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Copies the asset into the app's private files directory under a millisecond-timestamp name
     * with the asset's extension, for example "<millis>.png". It then returns a SEND intent
     * carrying a provider Uri with read permission granted. An empty asset path or any exception
     * during the copy or Uri lookup gives null.
     */
    private Intent createShareIntent(int position) {
        Intent intent = null;
        if (canShare) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            String wallpaperAssetUri = getPhotoAssetPath(position);
            if (wallpaperAssetUri != "") {
                String extension = wallpaperAssetUri.substring(wallpaperAssetUri.lastIndexOf("."));
                String filename = Long.toString(System.currentTimeMillis()) + extension;
                File outputFile = new File(getFilesDir(), filename);
                try {
                    byte[] buffer = new byte[1024];
                    int length;
                    try (InputStream inputStream = getAssets().open(wallpaperAssetUri);
                         FileOutputStream fos = new FileOutputStream(outputFile)) {
                        // The loop ends on the first read that returns 0 or -1.
                        while ((length = inputStream.read(buffer, 0, 1024)) > 0) {
                            fos.write(buffer, 0, length);
                        }
                    }

                    // The provider authority is the package name plus ".provider".
                    Uri outUri = FileProviderWrapper.getUriForFile(getApplicationContext(),
                            getPackageName() + ".provider", outputFile);

                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, outUri);

                } catch (Exception e) {
                    intent = null;
                }
            } else {
                intent = null;
            }
        }
        return intent;
    }

    /**
     * Returns null when sharing is off or the share intent could not be built, and both callers
     * check for null before startActivity.
     */
    private Intent createShareChooser(int position) {
        Intent shareIntent = null;
        if (canShare) {
            shareIntent = createShareIntent(position);
        }
        if (shareIntent != null) {
            return Intent.createChooser(shareIntent, getString(R.string.share_using));
        }
        return null;
    }

    /**
     * Returns "" for an index outside the file array or for an empty entry. Otherwise it prefixes
     * the entry with the gallery's asset folder, so "p1.jpg" becomes
     * "Gallery221422/gallery_1027616_877386_221422/p1.jpg". getItem builds the same prefix on its
     * own, so the two must change together.
     */
    private String getPhotoAssetPath(int index) {
        String wallpaperAssetUri = "";
        Resources resources = getResources();
        String[] wallpapers = resources.getStringArray(R.array.Gallery221422_photo_files);
        if (index >= 0 && index < wallpapers.length) {
            if (!"".equals(wallpapers[index])) {
                wallpaperAssetUri = "Gallery221422/gallery_1027616_877386_221422" + "/" + wallpapers[index];
            }
        }
        return wallpaperAssetUri;
    }

    /**
     * On API 9 and later, or when WallpaperFallback.isChooserSupported() is true, exports a copy, finds or
     * adds its MediaStore row and offers an ATTACH_DATA chooser. If no activity handles that, it
     * uses WallpaperFallback or sets the asset directly. Older builds always set the asset
     * directly through WallpaperManager.
     */
    private void setWallpaper(int position) {
        if (canSetWallpaper) {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || WallpaperFallback.isChooserSupported()) {
                if (canSetWallpaper) {
                    String wallpaperAssetUri = getPhotoAssetPath(position);
                    if (wallpaperAssetUri != "") {
                        // canSetWallpaper is true at this point, so the export is named wallpaper,
                        // wallpaper1 and so on.
                        Uri outUri = exportPhoto(position, canSetWallpaper);
                        if (outUri == null) {
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            return;
                        }

                        String path = null;
                        File wallpaperFile = new File(outUri.getPath());
                        if (wallpaperFile != null) {
                            path = wallpaperFile.getAbsolutePath();
                        }
                        Uri wallpaperUri = null;
                        String[] mediaProj = {MediaStore.Images.Media._ID};
                        // Looks for an existing MediaStore row for the exported path. If the media
                        // scan has not indexed the file yet, the next branch inserts a row for it
                        // so the chooser still gets a content Uri.
                        Cursor imageCursor = getContentResolver()
                                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        mediaProj, MediaStore.Images.Media.DATA + "=? ", new String[]{path}, null);
                        if ((imageCursor != null) && imageCursor.moveToFirst()) {
                            int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
                            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            wallpaperUri = Uri.withAppendedPath(baseUri, String.valueOf(id));
                        } else if (wallpaperFile.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, path);
                            wallpaperUri = getContentResolver().insert(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        // The cursor is closed whether or not a row was found.
                        if (imageCursor != null) {
                            imageCursor.close();
                        }
                        if (wallpaperUri != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(wallpaperUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // Read and write grants let whichever app the user picks open the
                            // content Uri.
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            String chooseTitle = getString(R.string.set_as_chooser_title);
                            Intent chooseIntent = Intent.createChooser(intent, chooseTitle);
                            chooseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();
                            try {
                                startActivity(chooseIntent);
                            } catch (ActivityNotFoundException e) {
                                if (WallpaperFallback.hasFallbackHandler()) {
                                    WallpaperFallback.showFallback(this);
                                } else {
                                    try {
                                        if (wallpaperAssetUri != "") {
                                            try {
                                                // The flag goes up before setStream so that the
                                                // wallpaper-changed broadcast this triggers produces
                                                // the success toast.
                                                wallpaperSetPending = true;
                                                try (InputStream resourceStream = getResources().getAssets().open(wallpaperAssetUri)) {
                                                    WallpaperManager.getInstance(this).setStream(resourceStream);
                                                }
                                                getActivityTitleForAnalytics();
                                            } catch (IOException exception) {
                                                wallpaperSetPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException nullpointer) {
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Builds older than GINGERBREAD without chooser support skip export and MediaStore
                // and hand the asset stream straight to WallpaperManager.
                String wallpaperAssetUri = getPhotoAssetPath(position);
                if (wallpaperAssetUri != "") {
                    try {
                        wallpaperSetPending = true;
                        try (InputStream resourceStream = getResources().getAssets().open(wallpaperAssetUri)) {
                            WallpaperManager.getInstance(this).setStream(resourceStream);
                        }
                        getActivityTitleForAnalytics();
                    } catch (IOException exception) {
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * Inner class reading the activity's flag. It toasts once per pending set and clears the flag,
     * and it ignores wallpaper changes made while no set is pending.
     */
    private final class WallpaperChangedReceiver extends BroadcastReceiver {
        private WallpaperChangedReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }

    /**
     * FragmentStatePagerAdapter destroys offscreen pages and keeps only their saved state.
     * photoFragments maps each position to a weak reference, so the activity can reach pages that
     * are still alive without keeping them in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        Map<Integer, WeakReference<Fragment>> photoFragments = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup view, int position, Object object) {
            super.destroyItem(view, position, object);
            // Clearing the reference, not removing the entry, leaves a key whose get() returns
            // null for later lookups.
            WeakReference<Fragment> reference = photoFragments.get(position);
            if (reference != null) {
                reference.clear();
            }
        }

        @Override
        public final int getCount() {
            // Re-read on every call. It must not exceed the length of the titles or captions
            // arrays, because getItem indexes all three with the same position.
            return getResources().getStringArray(R.array.Gallery221422_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Fragment fragment = null;
            Resources resources = getResources();
            if (resources != null) {
                String[] wallpapers = resources.getStringArray(R.array.Gallery221422_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery221422_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery221422_photo_captions);
                if (wallpapers != null && titles != null && captions != null) {
                    // Same folder prefix as getPhotoAssetPath.
                    String realFilePath = "Gallery221422/gallery_1027616_877386_221422" + "/" + wallpapers[position];
                    String caption = captions[position];
                    // captionsVisible is read at creation time, so a rebuilt page reflects the
                    // latest toggle.
                    fragment = PhotoViewerFragment.newInstance(realFilePath, titles[position],
                            caption, captionsVisible, imageLoader);
                }
            }
            return fragment;
        }

        @Override
        public final Object instantiateItem(ViewGroup view, int position) {
            // super returns either the fragment the manager already holds or a new one from
            // getItem; any older reference for this position is cleared before the new one
            // replaces it.
            Object object = super.instantiateItem(view, position);
            if (object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) object;
                WeakReference<Fragment> reference = photoFragments.get(position);
                if (reference != null) {
                    reference.clear();
                }
                photoFragments.put(position, new WeakReference<Fragment>(fragment));
            }
            return object;
        }
    }
}
