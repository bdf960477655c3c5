/*
 * Serves files from the app's cache subfolder "x", matched by the URI's last path segment.
 * openFile always opens the file read-only. query returns one row with its display name and size.
 * The type is always octet-stream, and insert, update and delete change nothing.
 */
package com.fenrovex.m500;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class ShareProvider extends ContentProvider {

    File fileFor(Uri u) {
        File dir = new File(getContext().getCacheDir(), "x");
        // Only the final name part of the segment is kept, so every lookup resolves directly
        // inside cache/x.
        return new File(dir, new File(u.getLastPathSegment()).getName());
    }

    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored.
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    public Cursor query(Uri uri, String[] pr, String sel, String[] sa, String so) {
        MatrixCursor mc = new MatrixCursor(new String[]{"_display_name","_size"});
        File f = fileFor(uri);
        // File.length() gives 0 for a missing file, so a row is still returned.
        mc.addRow(new Object[]{f.getName(), f.length()});
        return mc;
    }

    public String getType(Uri uri) { return "application/octet-stream"; }
    public boolean onCreate() { return true; }
    /**
     * Writes are unsupported: update and delete report 0 rows, and insert returns null.
     */
    public int update(Uri a, ContentValues b, String c, String[] d) { return 0; }
    public int delete(Uri a, String b, String[] c) { return 0; }
    public Uri insert(Uri a, ContentValues b) { return null; }
}
