/*
 * Imitates the system media store inside the test app. Each insert appends System.nanoTime() to
 * the given URI and creates an empty file in the cache directory named from that last segment.
 * openFile, query and delete map the same URI back to that file, so callers insert first and then
 * write through openFile or read the path through query.
 */
package com.calvanor.lobby;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

/** The system's media store, which the host lacks: each inserted image is a file under the app's cache. */
public class MediaStoreProvider extends ContentProvider {
    private File file(Uri uri) {
        return new File(getContext().getCacheDir(), "media-" + uri.getLastPathSegment() + ".jpg");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri image = uri.buildUpon().appendPath(String.valueOf(System.nanoTime())).build();
        try {
            file(image).createNewFile();
        } catch (IOException e) {
            // A failed createNewFile becomes an unchecked exception, so the caller never receives
            // a URI without its file.
            throw new IllegalStateException(e);
        }
        return image;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Returns one row holding the file's path, whether or not the file exists.
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
        cursor.addRow(new Object[]{file(uri).getPath()});
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing is stored, yet one updated row is always reported.
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns 1 when the file was removed and 0 when it was already absent.
        return file(uri).delete() ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }
}
