/*
 * Exposes the app's bundled assets through a content provider, turning a URI path without its
 * leading slash into an asset name. onCreate caches the AssetManager that the open and query
 * methods share, so it must run before them. The open methods hand back an asset file descriptor
 * or throw FileNotFoundException with a localized message. query reports a name, an optional size,
 * a fixed JPEG type and a data column, while delete, insert and update change nothing.
 */
package com.aldatra.anime;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {

    /**
     * Formats the localized unable_to_open_file string with the URI through the application
     * singleton; both open methods use it for their exception text.
     */
    private static String buildErrorMessage(Uri uri) {
        return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

    /**
     * Assigned in onCreate and null before it runs.
     */
    private AssetManager assets;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports the same JPEG type, whatever the asset actually holds.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        assets = getContext().getAssets();
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Drops the leading slash, so "/img/cat.jpg" becomes asset "img/cat.jpg"; a null or empty
        // path gives null and is rejected.
        String assetName = TextUtils.isEmpty(uri.getPath()) ? null : uri.getPath().substring(1);
        if (assetName == null) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }

        try {
            // A missing asset makes openFd throw IOException, which is rethrown as
            // FileNotFoundException, the only checked exception this signature allows.
            return assets.openFd(assetName);
        } catch (IOException e) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        // Same lookup as openAssetFile; mimeTypeFilter and opts are ignored.
        String assetName = TextUtils.isEmpty(uri.getPath()) ? null : uri.getPath().substring(1);
        if (assetName == null) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }

        try {
            return assets.openFd(assetName);
        } catch (IOException e) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // projection, selection and sortOrder are ignored; the size stays 0 when the name is null
        // or the asset cannot be opened, and failures are swallowed so one row is still returned.
        String assetName = TextUtils.isEmpty(uri.getPath()) ? null : uri.getPath().substring(1);
        long assetSize = 0;

        if (assetName != null) {
            try {
                AssetFileDescriptor fileDescriptor = assets.openFd(assetName);
                if (fileDescriptor != null) {
                    assetSize = fileDescriptor.getLength();
                    try {
                        // The descriptor is opened only to read its length and is closed at once,
                        // with close errors ignored.
                        fileDescriptor.close();
                    } catch (IOException ignored) {
                        // no-op
                    }
                }
            } catch (IOException ignored) {
                // no-op
            }
        }

        String[] columns;
        // A size of 0, from a failure or an empty asset, drops the SIZE column instead of
        // reporting zero.
        if (assetSize == 0) {
            columns = new String[] {
                    OpenableColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.MIME_TYPE,
                    MediaStore.MediaColumns.DATA
            };
        } else {
            columns = new String[] {
                    OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE,
                    MediaStore.MediaColumns.MIME_TYPE,
                    MediaStore.MediaColumns.DATA
            };
        }

        MatrixCursor cursor = new MatrixCursor(columns);
        // The values follow the column order chosen above; the display name and DATA are both the
        // last path segment, e.g. "cat.jpg" for "/img/cat.jpg".
        cursor.addRow(assetSize == 0 ? new Object[] {
                uri.getLastPathSegment(),
                "image/jpeg",
                uri.getLastPathSegment()
            } : new Object[] {
                uri.getLastPathSegment(),
                assetSize,
                "image/jpeg",
                uri.getLastPathSegment()
        });

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
