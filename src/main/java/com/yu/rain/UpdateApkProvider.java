/*
 * Serves one read-only APK file from the app's cache directory through a single fixed content URI,
 * reporting its type, display name and size to callers that query it. Any other URI, any mode
 * except "r", and a missing file are refused, and every write operation throws.
 */
package com.yu.rain;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** 只暴露一个固定的更新安装包。 */
public final class UpdateApkProvider extends ContentProvider {
    static final Uri URI = Uri.parse("content://com.yu.rain.update/rain-update.apk");

    @Override public boolean onCreate() { return true; }

    /**
     * Only the exact URI maps to rain-update.apk in the cache directory, and the file must exist
     * when called, so a request made before the APK is written fails with FileNotFoundException.
     */
    private File file(Uri uri) throws FileNotFoundException {
        if (!URI.equals(uri)) throw new FileNotFoundException();
        File apk = new File(getContext().getCacheDir(), "rain-update.apk");
        if (!apk.isFile()) throw new FileNotFoundException();
        return apk;
    }

    @Override public String getType(Uri uri) { return URI.equals(uri) ? "application/vnd.android.package-archive" : null; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any write-capable mode such as "w" or "rw" is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String sort) {
        try {
            // A wrong URI or missing file throws here, and the catch makes query return null
            // rather than an empty cursor.
            File apk = file(uri);
            // A null projection defaults to display name and size.
            if (columns == null) columns = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            // 只填充已知列，其余列留空。
            for (int i = 0; i < columns.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = "rain-update.apk";
                else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = apk.length();
            }
            cursor.addRow(row);
            return cursor;
        } catch (Exception ignored) { return null; }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String where, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { throw new UnsupportedOperationException(); }
}
