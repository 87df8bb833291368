/*
 * Copies media picked through a content URI into a private cache directory and writes a JSON
 * sidecar holding its name, MIME type, size, SHA-256 and an optional JPEG data-URL thumbnail.
 * Later, it sends the cached bytes out through a caller-supplied RPC. select must run first,
 * because it returns the localId that upload uses to find both the .bin payload and its .json
 * sidecar. Uploads are resumable chunked calls: uploadStart, then uploadChunk, then uploadFinish.
 * For videos, upload also extracts up to three frames, uploads each as its own file and returns
 * their ids with the video result.
 */
package app.lordanor.mobile;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MediaFiles {
    /**
     * Per-attachment cap of 104,857,600 bytes, enforced while select copies the stream.
     */
    private static final long LIMIT = 100L * 1024 * 1024;
    private final Context context;
    private final File directory;

    public interface Progress { void update(int percent); }
    public interface RPC { JSONObject call(String method, JSONObject params) throws Exception; }

    public MediaFiles(Context context) {
        this.context = context;
        // Payloads, sidecars and temporary frame files all live flat in this one directory.
        directory = new File(context.getCacheDir(), "selected-media");
        directory.mkdirs();
    }

    /**
     * Maps a localId to its payload path. The check for 32 lowercase hex characters refuses
     * separators and dots, so ids passed back by callers stay inside the directory. Dashless UUIDs
     * always pass.
     */
    private File file(String localId) throws Exception {
        if (!localId.matches("[a-f0-9]{32}")) throw new Exception("附件标识不正确");
        return new File(directory, localId + ".bin");
    }

    /**
     * Calls file only for its id check, so the sidecar path gets the same validation.
     */
    private File metadata(String localId) throws Exception {
        file(localId);
        return new File(directory, localId + ".json");
    }

    private String hex(byte[] data) {
        StringBuilder result = new StringBuilder();
        // Masking with 255 turns negative bytes into 0..255, so every byte becomes exactly two hex
        // digits; for example, -1 gives "ff".
        for (byte value : data) result.append(String.format("%02x", value & 255));
        return result.toString();
    }

    /**
     * Streams the whole file through SHA-256 in 64 KiB reads and returns 64 hex characters; it is
     * used for cached payloads and for extracted frames.
     */
    private String hash(File target) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(target)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    private Bitmap scaledImage(File target, int maximum) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the dimensions, so the sample size is chosen before any
        // pixel memory is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(target.getPath(), options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maximum * 2) options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        // The sampled bitmap can still be up to twice maximum; scale does the exact final resize.
        return scale(BitmapFactory.decodeFile(target.getPath(), options), maximum);
    }

    private Bitmap scale(Bitmap source, int maximum) {
        // A null bitmap, or one already within maximum, is returned unchanged as the same object.
        if (source == null || Math.max(source.getWidth(), source.getHeight()) <= maximum) return source;
        // The ratio fits the longest side to maximum; for example, 252x189 with 180 gives about
        // 0.714, which yields 180x135.
        float ratio = maximum / (float) Math.max(source.getWidth(), source.getHeight());
        Bitmap result = Bitmap.createScaledBitmap(source,
                Math.max(1, Math.round(source.getWidth() * ratio)),
                Math.max(1, Math.round(source.getHeight() * ratio)), true);
        // Recycles the input only when a new bitmap was created, so callers must not use source
        // afterwards.
        if (result != source) source.recycle();
        return result;
    }

    /**
     * Consumes and recycles the bitmap and returns a JPEG data URL at quality 70, or null when
     * there is no preview.
     */
    private String thumbnail(Bitmap source) {
        if (source == null) return null;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.JPEG, 70, output);
        source.recycle();
        return "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(output.toByteArray());
    }

    private void saveMetadata(String localId, JSONObject value) throws Exception {
        try (FileOutputStream output = new FileOutputStream(metadata(localId))) {
            output.write(value.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    public JSONObject select(Uri uri) throws Exception {
        // Only content: URIs are accepted, so file paths and other schemes are refused before
        // anything is read.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) throw new Exception("请选择系统相册或文件选择器里的附件");
        String type = context.getContentResolver().getType(uri);
        if (type == null) type = "application/octet-stream";
        // Unlisted types collapse to application/octet-stream. Images and videos keep their
        // specific type, which later drives HEIC conversion, previews and frame extraction.
        if (!type.startsWith("image/") && !type.startsWith("video/") && !Arrays.asList("application/pdf",
                "text/plain", "text/csv", "text/markdown", "application/json", "application/zip",
                "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation").contains(type))
            type = "application/octet-stream";

        long total = 0;
        // Sums only the .bin payloads already cached and refuses a new selection once they exceed
        // 1 GiB; this copy is not counted yet.
        for (File item : directory.listFiles()) if (item.getName().endsWith(".bin")) total += item.length();
        if (total > 1024L * 1024 * 1024) throw new Exception("手机附件缓存较多，请先在系统应用存储中整理缓存");

        String name = "附件";
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            // Takes the provider's display name when one is available; otherwise the default
            // placeholder stays.
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        }
        if (name == null) name = "附件";
        // Backslashes, slashes and control characters become underscores, so the name cannot carry
        // path separators.
        name = name.replaceAll("[\\\\/\\p{Cntrl}]", "_");
        // Keeps the last 150 characters, so the file extension survives the truncation.
        if (name.length() > 150) name = name.substring(name.length() - 150);

        // A dashless random UUID is 32 lowercase hex characters, which matches the check in file.
        String localId = UUID.randomUUID().toString().replace("-", "");
        File target = file(localId);
        try (InputStream input = context.getContentResolver().openInputStream(uri);
             FileOutputStream output = new FileOutputStream(target)) {
            if (input == null) throw new Exception("无法读取选中的附件");
            byte[] buffer = new byte[65536];
            long size = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                size += read;
                // The limit is checked before each write, so the read that would cross 100 MiB
                // throws without writing those bytes.
                if (size > LIMIT) throw new Exception("每个附件不能超过 100 MB");
                output.write(buffer, 0, read);
            }
            if (size == 0) throw new Exception("选中的附件是空文件");
        } catch (Exception e) {
            // Any failure, including an oversized or empty file, deletes the partial payload
            // before rethrowing; no sidecar exists at this point.
            target.delete();
            throw e;
        }

        long size = target.length();
        // HEIC and HEIF are re-encoded in place as JPEG at quality 90, with the longest side
        // capped at 2048, and name, type and size are updated to match. The hash below is taken
        // afterwards, so it covers the converted bytes.
        if ("image/heic".equals(type) || "image/heif".equals(type)) {
            Bitmap converted = scaledImage(target, 2048);
            if (converted == null) {
                target.delete();
                throw new Exception("这台手机暂时无法读取 HEIC 照片，请选择 JPEG 或 PNG");
            }
            try (FileOutputStream output = new FileOutputStream(target)) {
                converted.compress(Bitmap.CompressFormat.JPEG, 90, output);
            }
            converted.recycle();
            // Strips a trailing .heic or .heif case-insensitively before adding .jpg; for example,
            // IMG_1.HEIC becomes IMG_1.jpg.
            name = name.replaceFirst("(?i)\\.hei[cf]$", "") + ".jpg";
            type = "image/jpeg";
            size = target.length();
        }

        // The record is complete before the preview is attempted, so a thumbnail failure still
        // yields usable metadata.
        JSONObject result = new JSONObject().put("localId", localId).put("name", name).put("type", type)
                .put("size", size).put("sha256", hash(target));
        try {
            Bitmap preview = null;
            if (type.startsWith("image/")) preview = scaledImage(target, 180);
            else if (type.startsWith("video/")) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(target.getPath());
                    // The video frame is shrunk to a 180 px longest side, the same as image
                    // previews.
                    preview = scale(retriever.getFrameAtTime(-1), 180);
                } finally {
                    retriever.release();
                }
            }
            String preview64 = thumbnail(preview);
            if (preview64 != null) result.put("thumbnail", preview64);
        } catch (Exception ignored) {}
        // The sidecar is written last, so its presence means the copy and the hash both completed.
        saveMetadata(localId, result);
        return result;
    }

    private JSONObject load(String localId) throws Exception {
        try (InputStream input = new FileInputStream(metadata(localId)); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Caps the sidecar at 200,000 bytes before parsing; anything larger is reported as
                // damaged.
                if (output.size() + read > 200_000) throw new Exception("附件信息损坏");
                output.write(buffer, 0, read);
            }
            return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    /**
     * uploadStart declares name, type, size and hash and returns an id plus the offset the remote
     * already holds. Chunks then continue from that offset, and the reply from uploadFinish is
     * returned.
     */
    private JSONObject uploadFile(File source, JSONObject meta, RPC rpc, Progress progress) throws Exception {
        JSONObject start = rpc.call("uploadStart", new JSONObject().put("name", meta.getString("name"))
                .put("type", meta.getString("type")).put("size", source.length())
                .put("sha256", meta.getString("sha256")));
        String id = start.getString("id");
        long offset = start.getLong("offset");
        // An offset outside 0..length is refused before seeking. An offset equal to the length
        // sends no chunks and goes straight to uploadFinish.
        if (offset < 0 || offset > source.length()) throw new Exception("电脑返回的附件位置无效");
        try (RandomAccessFile input = new RandomAccessFile(source, "r")) {
            input.seek(offset);
            byte[] buffer = new byte[512 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked between chunks, so an interrupted worker thread stops early; a later
                // attempt can resume from the remote offset.
                if (Thread.currentThread().isInterrupted()) throw new Exception("上传已中断，可以重新选择附件重试");
                // Full reads reuse the 512 KiB buffer; only a short final read is copied, so stale
                // trailing bytes are never sent.
                byte[] part = read == buffer.length ? buffer : Arrays.copyOf(buffer, read);
                JSONObject chunk = new JSONObject().put("id", id).put("offset", offset)
                        .put("data", Base64.getEncoder().encodeToString(part));
                offset = rpc.call("uploadChunk", chunk).getLong("offset");
                // The remote must acknowledge exactly the local position after this chunk; for
                // example, after the first 524,288 bytes from offset 0 it must reply 524288.
                if (offset != input.getFilePointer()) throw new Exception("附件分块位置不一致，请重试");
                // Reports the percent of the whole file; for example, 1,048,576 of 4,194,304 bytes
                // reports 25.
                progress.update((int) (offset * 100 / source.length()));
            }
        }
        return rpc.call("uploadFinish", new JSONObject().put("id", id));
    }

    /**
     * Requires an earlier select for this localId, because both the sidecar and the payload must
     * exist.
     */
    public JSONObject upload(String localId, RPC rpc, Progress progress) throws Exception {
        JSONObject meta = load(localId);
        File source = file(localId);
        if (!source.isFile()) throw new Exception("附件已不在手机缓存中，请重新选择");
        boolean video = meta.getString("type").startsWith("video/");
        // For videos, file progress is mapped onto 0..80, leaving the rest for frames; for
        // example, 50% of the file reports 40.
        JSONObject uploaded = uploadFile(source, meta, rpc, value -> progress.update(video ? value * 80 / 100 : value));
        JSONArray frameIds = new JSONArray();
        if (video) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(source.getPath());
                String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // A missing duration defaults to 1000 ms, and a parsed zero becomes 1 ms.
                long duration = durationText == null ? 1000 : Math.max(1, Long.parseLong(durationText));
                // A parse failure here falls into the catch below, which adds a warning instead of
                // failing the finished upload.
                int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                // For 90 or 270 degree rotation, the sides are swapped so the scaled size keeps
                // the displayed aspect.
                if ("90".equals(rotation) || "270".equals(rotation)) {
                    int swap = width;
                    width = height;
                    height = swap;
                }
                int maximumSide = 1024;
                // Fits the longer side to 1024; for example, 1920x1080 becomes 1024x576.
                float ratio = maximumSide / (float) Math.max(width, height);
                int scaledWidth = Math.max(1, Math.round(width * ratio));
                int scaledHeight = Math.max(1, Math.round(height * ratio));
                for (int index = 0; index < 3; index++) {
                    // Frames at 10%, 50% and 90% of the duration, in microseconds
                    long microseconds = duration * 1000 * (index * 4 + 1) / 10;
                    // API 27 and later scale inside the retriever; older versions decode a full
                    // frame and shrink it with scale.
                    Bitmap frame = Build.VERSION.SDK_INT >= 27
                            ? retriever.getScaledFrameAtTime(microseconds, MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                            scaledWidth, scaledHeight)
                            : scale(retriever.getFrameAtTime(microseconds, MediaMetadataRetriever.OPTION_CLOSEST_SYNC),
                                    maximumSide);
                    // Missing frames are skipped, so frameIds may hold fewer than three ids.
                    if (frame == null) continue;
                    // Each frame gets a fresh id in the cache directory and is deleted after its
                    // upload, whether the upload succeeds or fails.
                    File frameFile = file(UUID.randomUUID().toString().replace("-", ""));
                    try (FileOutputStream output = new FileOutputStream(frameFile)) {
                        frame.compress(Bitmap.CompressFormat.JPEG, 82, output);
                    }
                    frame.recycle();
                    // Size comes from the frame file inside uploadFile, so frameInfo needs only
                    // name, type and hash.
                    JSONObject frameInfo = new JSONObject().put("name", meta.getString("name") + "-画面-" + (index + 1) + ".jpg")
                            .put("type", "image/jpeg").put("sha256", hash(frameFile));
                    try {
                        frameIds.put(uploadFile(frameFile, frameInfo, rpc, value -> {}).getString("id"));
                    } finally {
                        frameFile.delete();
                    }
                    // Each finished frame adds 6 points, reaching 86, 92 and 98.
                    progress.update(80 + (index + 1) * 6);
                }
            } catch (Exception e) {
                // The video is already uploaded, so any frame failure becomes a warning that
                // counts the frames completed.
                uploaded.put("warning", "视频原文件已上传，仅完成 " + frameIds.length() + " 张画面；声音未自动转写");
            } finally {
                retriever.release();
            }
        }
        progress.update(100);
        // Always present, and empty for non-video uploads.
        uploaded.put("frameIds", frameIds);
        return uploaded;
    }
}
