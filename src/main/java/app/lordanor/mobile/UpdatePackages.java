/*
 * Serves downloaded update packages to the system installer: content://<package>.updates/package/<file name>
 * opens files/updates/<file name> read-only. Not exported; access comes from the installer intent's
 * read grant.
 */
package app.lordanor.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public final class UpdatePackages extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        // A name with a path in it, or one that names a folder, is refused.
        if (path.size() != 2 || !"package".equals(path.get(0)) || !path.get(1).matches("[A-Za-z0-9_-][A-Za-z0-9._-]*"))
            throw new FileNotFoundException("没有这个更新包");
        return ParcelFileDescriptor.open(new File(new File(getContext().getFilesDir(), "updates"), path.get(1)),
            ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
