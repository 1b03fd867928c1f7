// Stand-in for the system TV provider (com.android.providers.tv, authority android.media.tv), which
// a device has and Robolectric lacks. It keeps the rows that the app writes through
// android.media.tv.TvContract (channel, preview_program, watch_next_program, ...) in an in-memory
// SQLite database, one table per first path segment, with a column for each key it is given, and
// channel logos (channel/ID/logo) as files in the cache folder. The host registers it:
// Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY).
package com.android.providers.tv;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TvProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    /** Creates the table of the uri and any column of columns that it lacks; returns its name. */
    private String table(Uri uri, Iterable<String> columns) {
        String table = uri.getPathSegments().get(0);
        if (!table.matches("[a-z_]+"))
            throw new IllegalArgumentException("Unknown URI " + uri);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        Set<String> existing = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext())
                existing.add(c.getString(1));
        }
        if (columns != null)
            for (String column : columns)
                if (column.matches("[A-Za-z_][A-Za-z0-9_]*") && existing.add(column))
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column);
        return table;
    }

    /** Narrows the selection to the row id of a table/ID uri. */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2)
            return selection;
        String byId = "_id=" + ContentUris.parseId(uri);
        return selection == null ? byId : DatabaseUtils.concatenateWhere(byId, selection);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri, projection == null ? null : Arrays.asList(projection));
        Cursor cursor = db.query(table, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri, values.keySet()), null, values);
        if (id < 0)
            return null;
        Uri row = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update(table(uri, values.keySet()), values, where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete(table(uri, null), where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** channel/ID/logo: the logo image of that channel. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 3 || !segments.get(0).equals("channel") || !segments.get(2).equals("logo"))
            throw new FileNotFoundException(uri.toString());
        File logo = new File(getContext().getCacheDir(), "tv_channel_logo_" + Long.parseLong(segments.get(1)));
        return ParcelFileDescriptor.open(logo, ParcelFileDescriptor.parseMode(mode));
    }
}
