/*
 * The system document picker's part in a run: a content provider, registered in Robolectric, that
 * serves files of this machine as content URIs with their display name, size, type (by the file's
 * kind) and bytes, and the result intent that the picker would hand back for them.
 */
package app.lordanor.mobile;

import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;

public final class PickedFiles extends ContentProvider {
    static final String AUTHORITY = "app.lordanor.mobile.picked";
    private static final List<File> files = new CopyOnWriteArrayList<>();

    /** The picker's RESULT_OK answer for these files: the first as data, all of them as clip items. */
    public static Intent answer(File... picked) {
        Robolectric.setupContentProvider(PickedFiles.class, AUTHORITY);
        Intent result = new Intent();
        ClipData clip = null;
        for (File file : picked) {
            files.add(file.getAbsoluteFile());
            Uri uri = new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(Integer.toString(files.size() - 1)).build();
            if (clip == null) { clip = ClipData.newRawUri("picked", uri); result.setData(uri); }
            else clip.addItem(new ClipData.Item(uri));
        }
        result.setClipData(clip);
        return result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    private static File file(Uri uri) { return files.get(Integer.parseInt(uri.getLastPathSegment())); }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        String name = file(uri).getName().toLowerCase();
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".md")) return "text/markdown";
        String type = URLConnection.guessContentTypeFromName(name);
        return type == null ? "application/octet-stream" : type;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{file(uri).getName(), file(uri).length()});
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
