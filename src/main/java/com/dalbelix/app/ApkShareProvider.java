/*
 * Exposes the app's own installed APK to other apps through one content URI. buildUri builds that
 * URI from the package name, and openFile, query and getType each rebuild it and compare it with
 * the incoming URI before doing anything else. openFile returns a read-only descriptor on the APK,
 * query returns a one-row cursor holding a built string and the file size, and every write
 * operation throws.
 */
package com.dalbelix.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import unnamed.ErrorReporter;
import unnamed.StringDecoder;

public final class ApkShareProvider extends ContentProvider {
    static {
        StringDecoder.decode(new byte[]{}, "");
        StringDecoder.decode(new byte[]{}, "");
    }

    // The only URI this provider serves: the installed APK of the app.
    public static Uri buildUri(Context c) {
        // The URI is rebuilt on every call from decoded scheme, authority-suffix and path pieces;
        // only the authority depends on the context, using the package name as its prefix.
        String key0 = "";
        return new Uri.Builder()
                .scheme(StringDecoder.decode(new byte[]{}, key0))
                .authority(c.getPackageName() + StringDecoder.decode(new byte[]{}, key0))
                .appendPath(StringDecoder.decode(new byte[]{}, key0))
                .build();
    }

    /**
     * Nothing is prepared here; every method reads what it needs from getContext() when it is
     * called.
     */
    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Access is refused with FileNotFoundException unless the URI matches exactly and the mode
        // equals the one accepted mode string.
        if (!buildUri(getContext()).equals(uri) ||
            !StringDecoder.decode(new byte[]{}, "").equals(mode))
            throw new FileNotFoundException(StringDecoder.decode(new byte[]{}, ""));
        // sourceDir is the path of the installed base APK; it is opened read-only, so a caller can
        // never write through this descriptor.
        return ParcelFileDescriptor.open(new File(getContext().getApplicationInfo().sourceDir),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] proj, String sel, String[] sa, String sort) {
        // A foreign URI is reported through ErrorReporter and answered with null rather than an
        // exception.
        if (!buildUri(getContext()).equals(uri)) {
            ErrorReporter.report(StringDecoder.decode(new byte[]{}, ""));
            return null;
        }
        // A null projection is replaced by a fixed two-column list, so a caller asking for all
        // columns still gets a defined layout.
        if (proj == null) {
            proj = new String[] {
                StringDecoder.decode(new byte[]{}, ""),
                StringDecoder.decode(new byte[]{}, "")
            };
        }
        // Cells whose column name matches neither branch keep their default null, so an unknown
        // name yields a null cell instead of an error; a name listed twice is filled both times.
        Object[] values = new Object[proj.length];
        for (int i = 0; i < proj.length; i++) {
            if (StringDecoder.decode(new byte[]{}, "").equals(proj[i])) {
                String key1 = "";
                StringBuilder sb = new StringBuilder(StringDecoder.decode(new byte[]{}, key1));
                sb.append(StringDecoder.decode(new byte[]{}, key1).replaceAll(StringDecoder.decode(new byte[]{}, key1), StringDecoder.decode(new byte[]{}, key1)));
                sb.append(StringDecoder.decode(new byte[]{}, key1));
                sb.append(StringDecoder.decode(new byte[]{}, key1));
                values[i] = StringDecoder.decode(new byte[]{}, key1, sb);
            } else if (StringDecoder.decode(new byte[]{}, "").equals(proj[i])) {
                // The value is the APK's length in bytes, read afresh on each query.
                values[i] = new File(getContext().getApplicationInfo().sourceDir).length();
            }
        }
        // Exactly one row is returned, with its columns in the caller's order.
        MatrixCursor cur = new MatrixCursor(proj, 1);
        cur.addRow(values);
        return cur;
    }

    @Override
    public String getType(Uri uri) {
        if (buildUri(getContext()).equals(uri)) return StringDecoder.decode(new byte[]{}, "");
        ErrorReporter.report(StringDecoder.decode(new byte[]{}, ""));
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only: insert, delete and update all throw
        // UnsupportedOperationException.
        throw new UnsupportedOperationException(StringDecoder.decode(new byte[]{}, ""));
    }

    @Override
    public int delete(Uri uri, String sel, String[] sa) {
        throw new UnsupportedOperationException(StringDecoder.decode(new byte[]{}, ""));
    }

    @Override
    public int update(Uri uri, ContentValues v, String sel, String[] sa) {
        throw new UnsupportedOperationException(StringDecoder.decode(new byte[]{}, ""));
    }
}
