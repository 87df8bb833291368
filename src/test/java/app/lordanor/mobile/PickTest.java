/*
 * Robolectric tests of choosing attachments. Files go through the system document picker, whose
 * answer Page.answer feeds back, and each pick reaches the page as an attachment message with
 * name, size, type and SHA-256. The gallery is tested twice. At the default SDK it finishes at
 * once with an error. At SDK 32, with a fake media store and storage permission granted, its grid
 * returns the chosen items as URIs.
 */
package app.lordanor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PickTest {
    /**
     * Each call makes its own temporary folder, so equal names never collide. The generator is
     * seeded with the size, so equal sizes give equal bytes, and a size of 0 gives an empty file.
     */
    static File file(String name, int size) throws Exception {
        File file = new File(Files.createTempDirectory("picked").toFile(), name);
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return file;
    }

    static String sha256(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        // value & 255 turns the signed byte into 0–255 before formatting, so -1 becomes ff; the
        // result is 64 lowercase hex characters.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) hex.append(String.format("%02x", value & 255));
        return hex.toString();
    }

    @Test public void filesPickedTogetherAreAllListedAndAnEmptyFileIsRefused() throws Exception {
        Page page = Page.start();
        File photo = file("photo.jpg", 3000), notes = file("notes.pdf", 70_000);
        page.bridge.files();
        // Returns the picker intent the page started, so the test can check that it opens
        // documents and allows several to be chosen.
        Intent picker = page.answer(Activity.RESULT_OK, PickedFiles.answer(photo, notes));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Map<String, JSONObject> listed = new HashMap<>();
        // The two attachment messages are keyed by name, so the checks do not depend on the order
        // in which they arrive.
        for (int i = 0; i < 2; i++) { JSONObject item = page.take("attachment").getJSONObject("data"); listed.put(item.getString("name"), item); }
        for (File file : new File[]{photo, notes}) {
            assertEquals(file.length(), listed.get(file.getName()).getLong("size"));
            assertEquals(sha256(file), listed.get(file.getName()).getString("sha256"));
        }
        assertEquals("application/pdf", listed.get("notes.pdf").getString("type"));

        page.bridge.files();
        // A zero-byte file must come back as an error, not as an attachment.
        page.answer(Activity.RESULT_OK, PickedFiles.answer(file("empty.txt", 0)));
        assertEquals("选中的附件是空文件", page.take("attachment").getString("error"));
    }

    @Test public void onThisSystemTheGalleryPointsToTheFileEntry() throws Exception {
        Page page = Page.start();
        page.bridge.gallery("dark");
        // The gallery is started through the main looper, so the looper is idled before the
        // started intent, which must carry the requested theme, can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(page.activity).getNextStartedActivity();
        assertEquals("dark", started.getStringExtra("theme"));
        Activity gallery = Robolectric.buildActivity(GalleryActivity.class, started).setup().get();
        assertTrue(gallery.isFinishing());
        // At this SDK level the gallery finishes during setup, and its result is handed back to
        // the page as an activity result.
        shadowOf(page.activity).receiveResult(started, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        assertEquals("此系统暂未提供相册选择，可返回使用文件入口", page.take("attachment").getString("error"));
    }

    /** The device's media store: seven rows, the newest first, the fourth a video. */
    public static final class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Values are placed by position in whatever projection the caller passes. The second
            // value rises with id, so higher ids are the newer rows.
            for (int id = 7; id >= 1; id--) cursor.addRow(new Object[]{id, 1_700_000_000L + id, id == 4 ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        // Searches the view tree depth-first. Text is compared only when it is given, and the
        // matched view is then read as a Button.
        if (type.isInstance(view) && (text == null || text.equals(((Button) view).getText().toString()))) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    @Test public void theGridReturnsTheChosenItemsAndRefusesASeventh() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Pins SDK_INT to 32, unlike the default level used by the gallery test above. The finally
        // block restores it so later tests see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
            GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, new Intent().putExtra("theme", "light")).setup().get();
            View root = gallery.findViewById(android.R.id.content);
            GridView grid = find(root, GridView.class, null);
            long end = System.currentTimeMillis() + 10_000;
            // Items appear only after loading, so the main looper is idled every 10 ms until all
            // seven are in the adapter or ten seconds pass.
            while (grid.getAdapter().getCount() < 7 && System.currentTimeMillis() < end) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
            // Clicking positions 0–6 selects six items; the seventh click is refused with a toast
            // about the limit of six.
            for (int position = 0; position < 7; position++) grid.performItemClick(null, position, grid.getAdapter().getItemId(position));
            assertEquals("每次最多选择 6 个附件", ShadowToast.getTextOfLatestToast());
            // Clicking positions 2–5 again unselects them. That leaves positions 0 and 1, ids 7
            // and 6, so the button label counts 2.
            for (int position = 2; position < 6; position++) grid.performItemClick(null, position, grid.getAdapter().getItemId(position));
            find(root, Button.class, "完成（2）").performClick();
            Intent result = shadowOf(gallery).getResultIntent();
            assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
            // The first chosen item becomes the result's data URI, and the clip data lists both
            // items in grid order.
            assertEquals(Uri.parse("content://media/external/images/media/7"), result.getData());
            assertEquals(2, result.getClipData().getItemCount());
            assertEquals(Uri.parse("content://media/external/images/media/6"), result.getClipData().getItemAt(1).getUri());
        } finally { ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk); }
    }
}
