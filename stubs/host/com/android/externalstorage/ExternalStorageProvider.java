// Stand-in for the device's external storage documents provider (com.android.externalstorage,
// authority com.android.externalstorage.documents: the SAF folders a user picks), which a device has
// and Robolectric lacks. It serves the device's shared storage folder (-Dstart.storage=DIR, else
// Robolectric's own) the way UriStorage uses a SAF location: a tree URI with a file name appended,
// content://com.android.externalstorage.documents/tree/primary:Foo/NAME, is the file DIR/Foo/NAME
// (the path segments after the tree or document id, under the id's path). query gives its
// DISPLAY_NAME and SIZE (no row when it is missing), openFile reads or writes it in the mode given
// (creating it and its folder), delete removes it (a missing file counts as deleted). The host
// registers it: Robolectric.setupContentProvider(ExternalStorageProvider.class, AUTHORITY).
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class ExternalStorageProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The file of uri: tree/primary:Foo/NAME is Foo/NAME in the shared storage folder. */
    public static File file(Uri uri) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2 || segments.contains("..")) {
            throw new FileNotFoundException("Unknown URI " + uri);
        }
        String id = segments.get(1);
        // The host's shared storage: the folder StartApp sets from -Dstart.storage
        File file = new File(Environment.getExternalStoragePublicDirectory(null), id.substring(id.indexOf(':') + 1));
        for (String segment : segments.subList(2, segments.size())) {
            file = new File(file, segment);
        }
        return file;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns);
        try {
            File file = file(uri);
            if (file.exists()) {
                MatrixCursor.RowBuilder row = cursor.newRow();
                for (String column : columns) {
                    row.add(OpenableColumns.SIZE.equals(column) ? (Object) file.length()
                            : OpenableColumns.DISPLAY_NAME.equals(column) ? file.getName() : null);
                }
            }
        } catch (FileNotFoundException e) {
            return null;
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri);
        if (!"r".equals(mode)) {
            file.getParentFile().mkdirs();
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            File file = file(uri);
            return !file.exists() || file.delete() ? 1 : 0;
        } catch (FileNotFoundException e) {
            return 0;
        }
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
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
