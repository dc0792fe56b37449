/*
 * Shows a grid of photos bundled as app assets, opens a detail screen when a photo is tapped, and
 * offers a long-press menu to share a photo or set it as wallpaper. Thumbnail names come from one
 * string array and full-size names from another, and both are indexed by the same adapter
 * position. A context-menu choice carries that position as its item id and the action as its group
 * id, and onContextItemSelected decodes them. The wallpaper action checks the storage permission,
 * resuming through onRequestPermissionsResult with selectedPosition if it must ask. setAsWallpaper
 * then exports the asset to public storage and offers it to a system chooser, or writes it
 * directly through WallpaperManager. The wallpaperSetPending flag is shared with a receiver that
 * is registered in onCreate and unregistered in onDestroy, and that shows a success toast.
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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.aldatra.anime.ads.AdPosition;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implements ItemClickListener so that the adapter's holders report taps back here through
 * onItemClick.
 */
public class Gallery221420 extends AndromoActivity implements ItemClickListener {

    /**
     * A value of -1 means the toolbar settings have not been loaded yet, so onCreate loads them
     * only once.
     */
    int settingsId = -1;

    /* Handling selections and operations */
    private int selectedPosition;
    /**
     * Set to 2 just before the wallpaper permission request, and read later by the rationale
     * dialog's OK handler.
     */
    int permissionRequestCode;

    private int pendingIndex = -1;
    /**
     * Set just before WallpaperManager.setStream and cleared on IOException or by
     * WallpaperChangeReceiver after its toast, so success is reported only for changes made
     * through the direct route.
     */
    private boolean wallpaperSetPending = false;

    /**
     * Takes one of two routes. On GINGERBREAD or later, or when WallpaperFallback reports chooser
     * support, it exports a copy, resolves a MediaStore URI and offers it to a "set as" chooser.
     * Otherwise it streams the asset straight into WallpaperManager.
     */
    private void setAsWallpaper(int index) {
        if (!wallpaperEnabled) return;
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || WallpaperFallback.isChooserSupported()) {
            if (wallpaperEnabled) {
                // getPhotoPath returns an empty string for positions whose file entry is empty,
                // and those positions are skipped.
                final String selectedItem = getPhotoPath(index);
                if (selectedItem != "") {
                    // A null result means no copy exists to offer, so the user sees the failure
                    // toast and nothing else runs.
                    Uri contentUri = exportAssetToGallery(index, wallpaperEnabled);
                    if (contentUri == null) {
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        return;
                    }
                    File file = new File(contentUri.getPath());
                    String path = file.getAbsolutePath();
                    final Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
                            new String[] { path }, null);
                    Uri imageUri = null;
                    if (cursor != null && cursor.moveToFirst()) {
                        int id = cursor.getInt(cursor
                                .getColumnIndex(MediaStore.MediaColumns._ID));
                        imageUri = Uri.withAppendedPath(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else if (file.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, path);

                        imageUri = getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    // The cursor is closed after both branches, because a non-null cursor with no
                    // rows still reaches the insert branch.
                    if (cursor != null) {
                        cursor.close();
                    }

                    if (imageUri != null) {
                        // ACTION_ATTACH_DATA with an image type is the "set as" action that
                        // wallpaper and contact apps handle. The read and write grants let the
                        // chosen app open the MediaStore URI.
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(imageUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        // The chooser is started in a new task, and the grant flags stay on the
                        // inner intent that the chooser forwards.
                        intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();

                        try {
                            startActivity(intent);
                        } catch (final ActivityNotFoundException e) {
                            // When no activity can handle the chooser, WallpaperFallback gets the
                            // first chance, and only without a handler is the asset streamed
                            // directly.
                            if (WallpaperFallback.hasFallbackHandler()) {
                                WallpaperFallback.showFallback(this);
                            } else {
                                try {
                                    // Fall back to legacy method
                                    if (selectedItem != "") {
                                        try {
                                            // Raised before setStream so that the
                                            // WALLPAPER_CHANGED broadcast caused by that call is
                                            // recognised as this activity's own change.
                                            wallpaperSetPending = true;
                                            // Try-with-resources closes the asset stream whether
                                            // or not setStream throws.
                                            try (InputStream input = getResources().getAssets().open(selectedItem)) {
                                                WallpaperManager.getInstance(this).setStream(input);
                                            }
                                            getActivityTitleForAnalytics();

                                        } catch (IOException e2) {
                                            wallpaperSetPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException e3) {
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Older devices without chooser support skip the export entirely and set the wallpaper
            // from the asset stream.
            final String selectedItem = getPhotoPath(index);
            if (selectedItem != "") {
                try {
                    wallpaperSetPending = true;
                    try (InputStream input = getResources().getAssets().open(selectedItem)) {
                        WallpaperManager.getInstance(this).setStream(input);
                    }
                    getActivityTitleForAnalytics();

                } catch (IOException e2) {
                    wallpaperSetPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Produces one square thumbnail per entry of Gallery221420_photo_index_files. Positions must
     * line up with Gallery221420_photo_files, because clicks and menu actions pass the same
     * position to getPhotoPath.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;

        int photoFilesArrayId = R.array.Gallery221420_photo_index_files;

        Resources resources;

        String[] photoFiles;

        /**
         * Obtained through ImageLoader.getInstance with the given context.
         */
        private ImageLoader imageLoader = null;

        /**
         * Side length in pixels computed by the activity's column calculation. Each holder applies
         * it to both width and height.
         */
        private int thumbnailSize;
        private ItemClickListener clickListener;

        public PhotoAdapter(final Context context, int size, ItemClickListener listener) {
            inflater = LayoutInflater.from(context);
            imageLoader = ImageLoader.getInstance(context);

            resources = context.getResources();
            photoFiles = resources.getStringArray(photoFilesArrayId);
            thumbnailSize = size;
            clickListener = listener;
        }

        @Override
        public int getItemCount() {
            // Counts every array entry, empty names included.
            return photoFiles.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ThumbnailHolder photoHolder = (ThumbnailHolder) holder;
            if (photoHolder != null) {
                if (photoHolder.thumbnail != null) {
                    // The prefix points into the app's assets folder, the same folder that
                    // getPhotoPath uses for full-size files.
                    String thumbnailFile = "Gallery221420/gallery_1027616_877386_221420/" + photoFiles[position];
                    ImageLoadCallback callback = new ImageLoadCallback(photoHolder.thumbnail, thumbnailFile);
                    // The view is tagged with the file it is waiting for before the load starts.
                    // The tag is cleared only when a drawable comes back at once.
                    photoHolder.thumbnail.setTag(thumbnailFile);
                    // load returns a drawable immediately when it has one, and otherwise returns
                    // null and leaves delivery to the callback.
                    BitmapDrawable asset = imageLoader.load(thumbnailFile, callback);
                    if (asset != null) {
                        photoHolder.thumbnail.setImageDrawable(asset);
                        photoHolder.thumbnail.setTag(null);
                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without attaching to the parent, because RecyclerView adds the item view
            // itself.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);
            return new ThumbnailHolder(itemView, thumbnailSize, clickListener);
        }

        /**
         * Forwards taps to the listener and builds the long-press menu that encodes the position
         * and the action.
         */
        public static final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private ItemClickListener clickListener;

            public ThumbnailHolder(final View itemView, int size, final ItemClickListener listener) {
                super(itemView);
                this.clickListener = listener;
                itemView.setOnClickListener(this);
                // The menu listener is attached only when at least one action is enabled, so a
                // long press never opens an empty menu.
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }
                thumbnail = itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Square layout params of the computed size make each column exactly one tile
                    // wide.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                    thumbnail.setLayoutParams(lp);
                }
            }

            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION while a holder is being
                    // removed, and that value is passed on unchanged.
                    int id = getAdapterPosition();
                    clickListener.onItemClick(id);
                }
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The position becomes each item's id, and the group id selects the action: 1 for
                // wallpaper, 3 for share. onContextItemSelected reads both values back.
                int id = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    menu.add(1, id, Menu.NONE, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, id, Menu.NONE, R.string.photo_context_menu_share);
                }
            }
        }
    }
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    PhotoAdapter adapter;

    /**
     * Both values are computed once in onCreate from the display size.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;

    /**
     * 1 selects the grid with spacing, 0 selects a vertical list, and any other value also falls
     * back to a list.
     */
    private int layoutType = 1;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy, so the receiver lives for the whole life
        // of the activity.
        final IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);

        if (settingsId == -1) {
            settingsId = ToolbarSettings.load(this);
        }

        setToolbarTitle(R.string.Gallery221420_activity_title);

        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {
            // Calculate tile sizes
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Starts from a third of the shorter side and rounds the column count up, then shrinks
            // the tile so the columns fill the width. For example, on 1080x1920: min(360, 640) =
            // 360, 1080/360 = 3, and 3 is not less than 3.0, so the tile stays 360. On 1000x1800:
            // 333, 1000/333 = 3, and 3 < 3.003, so there are 4 columns of 250.
            thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            columnCount = display.getWidth() / thumbnailSize;
            if (columnCount < (double) display.getWidth() / thumbnailSize) {
                columnCount++;
            }
            thumbnailSize = display.getWidth() / columnCount;

            // Changes in the adapter's content do not change the RecyclerView's own size, so it
            // can skip a relayout.
            recyclerView.setHasFixedSize(true);

            switch (layoutType) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    // Fallback
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);

            adapter = new PhotoAdapter(this, thumbnailSize, this);
            if (layoutType == 1) {
                // The 4f spacing is added only for the grid layout.
                SpacingItemDecoration itemDecoration = new SpacingItemDecoration(this, 4f);
                recyclerView.addItemDecoration(itemDecoration);
            }
            recyclerView.setAdapter(adapter);
        }

        // The content banner is requested here and again from onDelayedAdLoad.
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdBannerHelper.loadBanner(this, contentAdLayout, AdPosition.CONTENT);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {

        // Code 2 belongs to the wallpaper action. When it is granted, the action runs for the
        // remembered position, and a denial does nothing further.
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsWallpaper(selectedPosition);
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setContentView() {
        // Supplies the layout that holds the recycler and the contentAdLayout container looked up
        // in onCreate.
        setContentView(R.layout.photo_index_main);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdBannerHelper.loadBanner(this, contentAdLayout, AdPosition.CONTENT);
    }

    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

    /**
     * Receives every wallpaper change, but shows the toast only when this activity set the pending
     * flag.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery221420_activity_title);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onItemClick(int position) {
        Class cls;
        try {

            // The detail activity is looked up by name. If that class cannot be found, the tap is
            // silently ignored.
            cls = Class.forName("com.aldatra.anime.Gallery221420_Content");
            Intent intent = new Intent(this, cls);
            // CLEAR_TOP reuses an existing detail activity in the task instead of stacking another
            // one, and "index_position" tells it which photo to show.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", position);
            ActivityNavigator.navigate(this, intent);
        } catch (ClassNotFoundException e) {
            return;
        }
    }

    /**
     * Static so that the static nested holder can read these flags when it builds its menu.
     */
    private static boolean shareEnabled = true;
    /**
     * Evaluated once when the class loads, so a support change later in the process is not picked
     * up.
     */
    private static boolean wallpaperEnabled = (!WallpaperSupport.isDisabled());

    private static AndromoActivity.ParentLookup parentChecker = new AndromoActivity.ParentLookup();

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the adapter position set in onCreateContextMenu. A value of -1 goes to
        // the superclass.
        final int menuId = item.getItemId();
        if (menuId != -1) {
            switch (item.getGroupId()) {

                case 3: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (shareEnabled) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("image/jpeg");
                            final String selectedItem = getPhotoPath(menuId);
                            if (selectedItem != "") {
                                // The asset path is appended to the FileAssetProvider content
                                // authority, so the receiving app reads the asset through that
                                // provider without any copy. The type is always declared as
                                // image/jpeg.
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.aldatra.anime.provider.FileAssetProvider/" + selectedItem));
                                intent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                            }
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                }
                // After a share attempt that started nothing, control reaches the final return
                // true, so the item still counts as handled.
                break;
                case 1: {
                    if (wallpaperEnabled) {
                        permissionRequestCode = 2;
                        selectedPosition = menuId;
                        // The export writes into public external storage, which is why this
                        // permission is checked before anything is copied.
                        boolean permissionGranted =
                                (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                                        == PackageManager.PERMISSION_GRANTED);
                        if (!permissionGranted) {
                            boolean rationaleNeeded =
                                    ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
                            // When a rationale is due, a dialog explains the request first. OK
                            // requests the permission with permissionRequestCode, and Cancel
                            // leaves things as they are.
                            if (rationaleNeeded) {
                                String permissionRationale = getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Gallery221420.this,
                                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                };
                                new AlertDialog.Builder(this).setMessage(permissionRationale).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
                                return true;
                            } else {
                                ActivityCompat.requestPermissions(this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
                                return true;
                            }
                        }
                        // With the permission already held, the wallpaper is set at once without a
                        // callback.
                        setAsWallpaper(menuId);
                    }
                }
                break;
                // The holder never adds group 2, so such an item is consumed without action.
                case 2:
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Copy the specified asset into the public pictures folder under a unique name
     *
     * @param index asset index
     * @param forWallpaper whether the copy is named "wallpaper"
     * @return the file URI of the copy, or {@code null} if the asset path is empty or the copy failed
     */
    private Uri exportAssetToGallery(final int index, final boolean forWallpaper) {

        // The copy's name is "wallpaper" for wallpaper use, or the asset's own name otherwise, and
        // it always keeps the asset's extension. For example, an asset ending in a1.png becomes
        // wallpaper.png, or wallpaper1.png if that already exists.
        Uri item = null;
        String path = getPhotoPath(index);
        if (path != "") {
            Uri uri = Uri.parse(path);
            if (uri != null) {
                File file;
                String fileName = uri.getLastPathSegment();
                // The extension includes its dot, taken from the last dot in the file name.
                String fileExtension = fileName.substring(fileName.lastIndexOf("."));
                String newName = null;
                if (forWallpaper) {
                    newName = "wallpaper";
                    if (fileName != null && !"".equals(fileName)) {
                        fileExtension = fileName.substring(fileName.lastIndexOf("."));
                    } else {
                        fileExtension = ".jpg";
                    }
                } else {
                    newName = fileName;
                    if (fileName == null || "".equals(fileName)) {
                        newName = "image";
                        fileExtension = ".jpg";
                    }
                }

                File dir;
                // FROYO and later use the platform's public Pictures directory, and older builds
                // compose the same location by hand. Both add the same app subfolder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Ninja Anime Wallpaper");
                } else {
                    dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Ninja Anime Wallpaper");
                }

                if (!dir.exists()) {
                    // The mkdirs result is not checked. If the folder is still missing, opening
                    // the output stream throws, and the method returns null through the catch
                    // below.
                    dir.mkdirs();
                }
                String output = dir.getAbsolutePath();
                if (output != null) {
                    String uriString = uniqueFileUrl(output, newName, fileExtension);
                    if (uriString != null) {
                        item = Uri.parse(uriString);
                        if (item != null) {
                            file = new File(item.getPath());
                        } else {
                            file = null;
                        }
                    } else {
                        file = null;
                    }

                    if (file != null) {
                        try {
                            // openFd throws for assets that are packed compressed, which also ends
                            // in the catch below.
                            AssetFileDescriptor src = getResources().getAssets().openFd(path);
                            copyAssetToFile(src, file);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A failed copy is removed and gives null, so no partial file is
                            // offered and no media scan is requested.
                            file.delete();
                            return null;
                        }
                        // Asks the media scanner to index the copy so gallery apps can see it.
                        // setAsWallpaper may run before this finishes, which is why it inserts a
                        // MediaStore row itself.
                        this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, item));
                    }
                }

            }
        }
        return item;
    }

    private static String uniqueFileUrl(final String dir, final String fileName, final String fileExtension) {
        String newName = fileName + fileExtension;
        File file = new File(dir, newName);
        int index = 0;
        while (file.exists()) {
            index++;
            newName = fileName + index + fileExtension;
            file = new File(dir, newName);
        }
        return "file://" + dir + File.separator + newName;
    }

    private static void copyAssetToFile(AssetFileDescriptor src, File out) throws IOException {
        BufferedInputStream in = null;
        BufferedOutputStream bOut = null;
        try {
            // Copies in 8 KB chunks until read signals the end of the stream with -1.
            byte[] buffer = new byte[8192];
            int read;
            in = new BufferedInputStream(src.createInputStream());
            bOut = new BufferedOutputStream(new FileOutputStream(out));
            while ((read = in.read(buffer)) != -1) {
                bOut.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The exception is rethrown after logging so that the caller deletes the partial file
            // and returns null.
            throw e;
        } finally {
            // The input is closed before the output. Closing the buffered output flushes its last
            // bytes, so a failure there also reaches the caller as an IOException.
            try {
                if (in != null) {
                    in.close();
                }
                if (bOut != null) {
                    bOut.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Reads the full-size name list on every call. An empty entry yields an empty string, and a
     * position outside the array throws.
     */
    private String getPhotoPath(int position) {
        String photoFile = "";
        String photoFiles[] = getResources().getStringArray(R.array.Gallery221420_photo_files);
        if (!"".equals(photoFiles[position])) {
            photoFile = "Gallery221420/gallery_1027616_877386_221420/" + photoFiles[position];
        }
        return photoFile;
    }
}
