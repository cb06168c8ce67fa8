/*
 * Stand-in for Android's MediaStore provider (authority "media"), which Robolectric lacks: each
 * inserted row becomes a file under the gallery folder at its relative path and display name.
 */
package com.yu.rain;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static so it outlives any one provider instance; every file this class touches resolves under
 * it, so it must be set before the first insert.
 */
public class GalleryProvider extends ContentProvider {
    static File folder;
    /**
     * Stored rows keyed by the id insert hands out; a concurrent map because rows are read and
     * changed outside the synchronized insert.
     */
    static final Map<Long, ContentValues> rows = new ConcurrentHashMap<>();
    /**
     * Only read and advanced inside synchronized insert, so ids start at 1, rise by one and are
     * never reused, even after a delete.
     */
    private static long next = 1;

    @Override public boolean onCreate() { return true; }

    /**
     * Builds folder/RELATIVE_PATH/DISPLAY_NAME; e.g. RELATIVE_PATH "Pictures/雨" and DISPLAY_NAME
     * "a.jpg" give folder/Pictures/雨/a.jpg.
     */
    static File file(ContentValues row) {
        return new File(new File(folder, row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)),
                row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = next++;
        // Keeps its own copy of the values, so later changes to the caller's object do not reach
        // the row; only the parent folders are made here, and the file itself appears once
        // openFile opens it in a mode that creates it.
        rows.put(id, new ContentValues(values));
        file(values).getParentFile().mkdirs();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        // An id with no row fails the way a missing entry would, rather than opening a path built
        // from nothing.
        if (row == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file(row), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) return 0;
        // Merges into the stored row in place, so the next file() call for this id sees the new
        // path or name.
        row.putAll(values);
        return 1;
    }

    @Override public int delete(Uri uri, String where, String[] args) {
        ContentValues row = rows.remove(ContentUris.parseId(uri));
        // The row is removed first, and 1 is returned only when it existed and its file was
        // deleted; a row whose file was never written is still dropped but reports 0.
        return row != null && file(row).delete() ? 1 : 0;
    }

    @Override public String getType(Uri uri) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        // The MIME type is whatever the inserting caller stored; null for an unknown id.
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String sort) {
        // Always an empty cursor with the asked-for columns (none when null), so lookups never
        // find a row.
        return new MatrixCursor(columns == null ? new String[0] : columns);
    }
}
