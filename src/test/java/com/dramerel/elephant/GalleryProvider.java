package com.dramerel.elephant;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The phone's gallery, as the upload picker's result reaches the app: content://test.gallery/PATH
 * answers a MediaStore row whose data column is PATH; with "?no_data" the row has no such column,
 * as newer providers answer.
 */
public class GalleryProvider extends ContentProvider {
    static final String AUTHORITY = "test.gallery";

    static Uri uriOf(java.io.File file) {
        return Uri.parse("content://" + AUTHORITY + file.getAbsolutePath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getQueryParameter("no_data") != null) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Files.FileColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Files.FileColumns.DATA});
        cursor.addRow(new Object[]{uri.getPath()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
