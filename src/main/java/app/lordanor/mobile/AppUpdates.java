/*
 * Checks a signed update manifest, picks the newest Android release for this app's channel,
 * downloads and verifies its package in the background, then hands it to the system installer.
 * check() fetches the manifest over HTTPS, verifies its RSA signature against the bundled key,
 * validates times, channel, origins and entries, and stores the chosen release. start() accepts
 * only that release and downloads it on a single background thread, publishing progress through
 * the job snapshot that status() copies. install() re-checks the finished file and opens the
 * installer. The synchronized methods and the download task share release, ready and readyRelease
 * under the instance lock.
 */
package app.lordanor.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppUpdates
{
    private final Activity activity;
    private final JSONObject config;
    /**
     * One thread, so at most one download runs at a time and queued tasks run in order; close()
     * stops it.
     */
    private final ExecutorService downloader = Executors.newSingleThreadExecutor();
    /**
     * Always replaced whole and never mutated, so readers see a consistent snapshot; before any
     * download it is empty and status() returns an empty object.
     */
    private volatile JSONObject job = new JSONObject();
    /**
     * Set by every successful check() to the newest acceptable release or null; start() accepts
     * only this release's id.
     */
    private JSONObject release;
    /**
     * Set together with readyRelease only after a download passes size, hash and package checks;
     * unavailable() clears both.
     */
    private File ready;
    private JSONObject readyRelease;

    /**
     * Reads update-config.json from the app assets, capped at 20,000 bytes; a missing, oversized
     * or non-JSON file makes construction throw.
     */
    AppUpdates(Activity bridgedActivity) throws Exception
    {
        activity = bridgedActivity;
        try (InputStream stream = activity.getAssets().open("update-config.json"))
        {
            config = new JSONObject(new String(read(stream, 20_000), StandardCharsets.UTF_8));
        }
    }

    /**
     * Requests signing certificates on API 28+ and legacy signatures before that, matching what
     * validateApk reads from the downloaded archive.
     */
    private PackageInfo installed() throws Exception
    {
        PackageManager packages = activity.getPackageManager();
        return packages.getPackageInfo(activity.getPackageName(),
            Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
    }

    /**
     * Uses the long version code on API 28+ and the int versionCode on older systems.
     */
    private long code(PackageInfo info)
    {
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Rejects any URL that is not https, has an empty host, carries user info or has a fragment;
     * query strings are still allowed.
     */
    static URL https(String value) throws Exception
    {
        URL url = new URL(value);
        if (!"https".equals(url.getProtocol()) || url.getHost().isEmpty()
            || url.getUserInfo() != null || url.getRef() != null)
            throw new Exception("更新地址必须使用 HTTPS");
        return url;
    }

    /**
     * Normalizes to scheme, lowercased host and non-default port, so an uppercase host with
     * explicit port 443 matches the lowercase host with no port, while port 8443 stays part of the
     * origin.
     */
    private String origin(URL url)
    {
        return url.getProtocol() + "://" + url.getHost().toLowerCase(Locale.ROOT)
            + (url.getPort() == -1 || url.getPort() == 443 ? "" : ":" + url.getPort());
    }

    /**
     * Redirects are not followed, so a 3xx reply reaches callers as a non-200 code and fails;
     * identity encoding asks the server not to compress the body.
     */
    private HttpsURLConnection request(URL url) throws Exception
    {
        HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    /**
     * Without a manifestUrl it answers configured=false with no network call; otherwise any failed
     * step throws and leaves release and the stored generatedAt unchanged.
     */
    synchronized JSONObject check() throws Exception
    {
        PackageInfo current = installed();
        String manifestUrl = config.optString("manifestUrl");
        if (manifestUrl.isEmpty())
            return new JSONObject().put("configured", false)
                .put("currentVersion", current.versionName)
                .put("release", JSONObject.NULL)
                .put("announcements", new JSONArray())
                .put("message", "尚未接入正式更新服务");
        URL manifestLocation = https(manifestUrl);
        HttpsURLConnection connection = request(manifestLocation);
        byte[] data;
        try
        {
            if (connection.getResponseCode() != 200)
                throw new Exception("暂时无法检查更新，当前版本仍可使用");
            // The manifest body is capped at 400,000 bytes by read().
            try (InputStream stream = connection.getInputStream()) { data = read(stream, 400_000); }
        }
        finally { connection.disconnect(); }
        JSONObject envelope = new JSONObject(new String(data, StandardCharsets.UTF_8));
        // The payload is the base64 form of the manifest JSON; the signature is checked over these
        // decoded bytes before the manifest is parsed.
        byte[] payloadBytes = Base64.getDecoder().decode(envelope.getString("payload"));
        // Strips the PEM armor lines and all whitespace, leaving the base64 DER key for
        // X509EncodedKeySpec.
        String keyText = config.getString("publicKey")
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "").replaceAll("\\s", "");
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(keyText))));
        verifier.update(payloadBytes);
        if (!verifier.verify(Base64.getDecoder().decode(envelope.getString("signature"))))
            throw new Exception("更新目录签名校验失败");
        JSONObject manifest = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
        long now = System.currentTimeMillis();
        long generatedAt = manifest.getLong("generatedAt");
        long expiresAt = manifest.getLong("expiresAt");
        // Defaults to 0, so the first check accepts any generatedAt; the next condition allows
        // generatedAt up to 900,000 ms (15 minutes) ahead of the device clock and a validity
        // window up to 7,776,000,000 ms (90 days).
        long previous = activity.getSharedPreferences("updates", Activity.MODE_PRIVATE).getLong("generatedAt", 0L);
        // Rejects manifests older than the last accepted one, expired ones and overly long validity windows
        if (manifest.getInt("schema") != 1 || generatedAt > now + 900_000 || generatedAt < previous
            || expiresAt <= now || expiresAt <= generatedAt || expiresAt - generatedAt > 90L * 24 * 3600_000L)
            throw new Exception("更新目录已过期或时间无效");
        String channel = config.getString("channel");
        // Channel "test" maps to the staging package id and any other channel to the production
        // id; the running app must match it.
        String packageId = channel.equals("test") ? "app.lordanor.mobile.staging" : "app.lordanor.mobile";
        if (!activity.getPackageName().equals(packageId))
            throw new Exception("更新渠道与当前 App 不符");
        // Package URLs may come from the manifest's own origin or any configured artifact origin,
        // each of which must itself pass https().
        Set<String> allowedOrigins = new HashSet<>();
        allowedOrigins.add(origin(manifestLocation));
        JSONArray trustedOrigins = config.getJSONArray("artifactOrigins");
        for (int i = 0; i < trustedOrigins.length(); i++)
            allowedOrigins.add(origin(https(trustedOrigins.getString(i))));
        JSONObject availableRelease = null;
        JSONArray releases = manifest.getJSONArray("releases");
        // Caps the release list at 50 before looking at any entry.
        if (releases.length() > 50)
            throw new Exception("更新目录过大");
        for (int i = 0; i < releases.length(); i++)
        {
            JSONObject item = releases.getJSONObject(i);
            // Entries for another platform, channel or package are skipped unchecked, but one
            // invalid matching entry fails the whole check.
            if (!"android".equals(item.optString("platform")) || !channel.equals(item.optString("channel"))
                || !packageId.equals(item.optString("packageId"))) continue;
            long buildCode = item.getLong("buildCode");
            long size = item.getLong("size");
            if (!item.getString("id").matches("[A-Za-z0-9._-]{1,100}")
                || item.getString("version").length() > 60 || size < 1 || size > 512L * 1024 * 1024
                || !item.getString("sha256").matches("[a-f0-9]{64}")
                || !allowedOrigins.contains(origin(https(item.getString("url")))))
                throw new Exception("更新包来源或信息无效");
            // Only the two known keys are allowed, with values such as 1.2.3 or 1.2.3-beta.1; they
            // are validated here, not compared with the installed version.
            if (item.has("compatibility"))
            {
                JSONObject compatibility = item.getJSONObject("compatibility");
                Iterator<String> keys = compatibility.keys();
                while (keys.hasNext())
                {
                    String key = keys.next();
                    String value = compatibility.getString(key);
                    if ((!key.equals("androidMinVersion") && !key.equals("windowsMinVersion"))
                        || value.length() > 60 || !value.matches("\\d+\\.\\d+\\.\\d+(?:-[A-Za-z0-9.-]+)?"))
                        throw new Exception("更新兼容要求无效");
                }
            }
            JSONArray notes = item.getJSONArray("notes");
            if (notes.length() > 30)
                throw new Exception("更新说明过大");
            for (int j = 0; j < notes.length(); j++)
                if (notes.getString(j).length() > 3_000)
                    throw new Exception("更新说明过大");
            // Keeps the highest buildCode strictly above the installed one; ties keep the earlier
            // entry, so with installed code 10 and entries 12, 11, 12 the first 12 wins.
            if (buildCode > code(current) && (availableRelease == null || buildCode > availableRelease.getLong("buildCode")))
                availableRelease = item;
        }
        JSONArray announcements = new JSONArray();
        JSONArray announcementList = manifest.getJSONArray("announcements");
        if (announcementList.length() > 50)
            throw new Exception("公告过多");
        for (int i = 0; i < announcementList.length(); i++)
        {
            JSONObject item = announcementList.getJSONObject(i);
            // An announcement lacking a channels or platforms array is skipped, since contains()
            // returns false for null.
            if (!contains(item.optJSONArray("channels"), channel) || !contains(item.optJSONArray("platforms"), "android"))
                continue;
            if (!item.getString("id").matches("[A-Za-z0-9._-]{1,100}")
                || item.getString("title").length() > 200 || item.getString("body").length() > 6_000)
                throw new Exception("公告格式无效");
            // Only id, title and body are copied into the result.
            announcements.put(new JSONObject().put("id", item.getString("id"))
                .put("title", item.getString("title")).put("body", item.getString("body")));
        }
        // The timestamp is saved only after the whole manifest validated, so later manifests older
        // than this one are rejected; apply() writes asynchronously.
        activity.getSharedPreferences("updates", Activity.MODE_PRIVATE).edit()
            .putLong("generatedAt", generatedAt).apply();
        // Replaced even with null, so after a check that finds nothing newer, start() rejects
        // every id.
        release = availableRelease;
        return new JSONObject().put("configured", true).put("currentVersion", current.versionName)
            .put("release", availableRelease == null ? JSONObject.NULL : availableRelease)
            .put("announcements", announcements);
    }

    /**
     * Entries that are not strings read as empty text through optString.
     */
    private boolean contains(JSONArray values, String value)
    {
        if (values == null) return false;
        for (int i = 0; i < values.length(); i++)
            if (value.equals(values.optString(i))) return true;
        return false;
    }

    /**
     * While a download or verification is under way it just reports status; otherwise the id must
     * equal the release picked by the last check().
     */
    synchronized JSONObject start(String id) throws Exception
    {
        if ("downloading".equals(job.optString("state")) || "verifying".equals(job.optString("state")))
            return status();
        if (release == null || !id.equals(release.getString("id")))
            throw new Exception("请先检查更新并选择最新版本");
        // Copies the release so the background task keeps its own data even if a later check()
        // replaces release.
        JSONObject selected = new JSONObject(release.toString());
        // Deleting and clearing ready makes install() refuse any earlier package while the new one
        // downloads, and keeps old packages from piling up in app storage.
        if (ready != null) ready.delete();
        ready = null;
        job = new JSONObject().put("state", "downloading").put("id", id).put("percent", 0);
        downloader.submit(() ->
        {
            File target = null;
            File temp = null;
            try
            {
                File directory = new File(activity.getFilesDir(), "updates");
                if (!directory.exists() && !directory.mkdirs()) throw new IOException("无法准备更新文件夹");
                // A random name gives each download a fresh file; bytes go to the .part file until
                // size and hash match.
                target = new File(directory, UUID.randomUUID() + ".apk");
                temp = new File(target.getPath() + ".part");
                URL url = https(selected.getString("url"));
                HttpsURLConnection connection = request(url);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long expected = selected.getLong("size");
                long total = 0;
                try
                {
                    if (connection.getResponseCode() != 200) throw new IOException("更新包下载失败");
                    // An overall 180-second limit, checked between reads, on top of the per-read
                    // timeout set in request().
                    long deadline = System.currentTimeMillis() + 180_000L;
                    try (InputStream input = connection.getInputStream();
                        OutputStream output = new FileOutputStream(temp))
                    {
                        byte[] buffer = new byte[65_536];
                        for (int size; (size = input.read(buffer)) != -1;)
                        {
                            if (System.currentTimeMillis() > deadline) throw new IOException("下载超时，请稍后重试");
                            total += size;
                            // Stops as soon as more bytes arrive than declared; progress is 100 *
                            // total / expected, so 3 MB of a 12 MB package shows 25.
                            if (total > expected) throw new IOException("更新包大小不符");
                            output.write(buffer, 0, size);
                            digest.update(buffer, 0, size);
                            job = new JSONObject().put("state", "downloading").put("id", id)
                                .put("percent", 100 * total / expected);
                        }
                    }
                }
                finally { connection.disconnect(); }
                job = new JSONObject().put("state", "verifying").put("id", id).put("percent", 100);
                // A short download is caught here by total != expected, and a wrong body by the
                // lowercase hex hash comparison.
                if (total != expected || !hex(digest.digest()).equals(selected.getString("sha256")))
                    throw new IOException("更新包校验失败，未执行安装");
                // Renamed before validateApk because the package parser reads the final .apk path.
                if (!temp.renameTo(target)) throw new IOException("无法保存更新包");
                validateApk(target, selected);
                // Both fields are published under the instance lock so install() sees them
                // together.
                synchronized (AppUpdates.this) { ready = target; readyRelease = selected; }
                job = new JSONObject().put("state", "ready").put("id", id).put("percent", 100);
            }
            catch (Exception error)
            {
                // Removes the partial file, or the package it was renamed to, and reports the error
                // text, with a fallback when the exception has no message.
                if (temp != null) temp.delete();
                if (target != null) target.delete();
                try { job = new JSONObject().put("state", "error").put("id", id)
                    .put("message", error.getMessage() == null ? "更新下载失败" : error.getMessage()); }
                catch (Exception ignored) {}
            }
        });
        return status();
    }

    /**
     * Returns a copy so callers cannot alter the shared snapshot; reading the volatile field needs
     * no lock.
     */
    JSONObject status() throws Exception { return new JSONObject(job.toString()); }

    /**
     * Works only with a package that start() finished and verified for this same id.
     */
    synchronized JSONObject install(String id) throws Exception
    {
        if (ready == null || readyRelease == null || !ready.isFile()) return unavailable("安装包已失效，请重新下载");
        if (!id.equals(readyRelease.getString("id"))) throw new Exception("请先下载并校验当前更新包");
        try
        {
            // The file is validated and re-hashed again because it may have changed on disk since
            // download; any exception here becomes a package-unavailable answer.
            validateApk(ready, readyRelease);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(ready))
            {
                byte[] buffer = new byte[65_536];
                for (int size; (size = input.read(buffer)) != -1;) digest.update(buffer, 0, size);
            }
            if (!hex(digest.digest()).equals(readyRelease.getString("sha256")))
                return unavailable("安装包已变化，请重新下载");
        }
        catch (Exception ignored) { return unavailable("安装包校验未通过，请重新下载"); }
        // Without permission to install packages it shows a dialog on the UI thread leading to
        // system settings and returns at once without waiting for the user.
        if (!activity.getPackageManager().canRequestPackageInstalls())
        {
            activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle("允许 App 安装更新")
                .setMessage("手机系统需要你允许 ChatGo 安装更新。完成设置后，请回到这里点击“安装更新”。")
                .setNegativeButton("稍后", null)
                .setPositiveButton("打开系统设置", (dialog, which) -> activity.startActivity(
                    new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())))).show());
            return new JSONObject().put("opened", false).put("reason", "permission-required")
                .put("retry", "install").put("message", "请完成系统安装授权后，再点“安装更新”。");
        }
        // The installer reads the file through a content URI built from the package name and file
        // name, with read access granted by the intent flag.
        Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/package/" + ready.getName());
        // startActivity runs on the UI thread; install() waits up to 15 seconds for the result
        // while still holding the instance lock.
        FutureTask<JSONObject> opener = new FutureTask<>(() ->
        {
            Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try
            {
                activity.startActivity(intent);
                return new JSONObject().put("opened", true)
                    .put("message", "已打开系统安装程序，请在系统提示中确认安装。");
            }
            catch (Exception error)
            {
                return new JSONObject().put("opened", false).put("reason", "installer-open-failed")
                    .put("retry", "install").put("message", "未能打开手机安装程序，请重试或检查系统设置。");
            }
        });
        activity.runOnUiThread(opener);
        try { return opener.get(15, TimeUnit.SECONDS); }
        catch (TimeoutException error)
        {
            // Cancelling without interrupt only prevents a not-yet-started task from running; a
            // late result is discarded.
            opener.cancel(false);
            return new JSONObject().put("opened", false).put("reason", "installer-open-failed")
                .put("retry", "install").put("message", "未能打开手机安装程序，请重试。");
        }
    }

    /**
     * Deletes and forgets the ready package, sets job to an error with no id and tells the caller
     * to download again.
     */
    private JSONObject unavailable(String message) throws Exception
    {
        if (ready != null) ready.delete();
        ready = null; readyRelease = null;
        job = new JSONObject().put("state", "error").put("message", message);
        return new JSONObject().put("opened", false).put("reason", "package-unavailable")
            .put("retry", "download").put("message", message);
    }

    /**
     * Requires the archive's package name, versionName and version code to equal the manifest
     * entry, and its code to exceed the installed one.
     */
    private void validateApk(File file, JSONObject expected) throws Exception
    {
        PackageManager packages = activity.getPackageManager();
        PackageInfo archive = packages.getPackageArchiveInfo(file.getAbsolutePath(),
            Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
        PackageInfo current = installed();
        if (archive == null || !activity.getPackageName().equals(archive.packageName)
            || !expected.getString("version").equals(archive.versionName)
            || code(archive) != expected.getLong("buildCode")
            || code(archive) <= code(current))
            throw new Exception("安装包身份或版本不符，已阻止安装");
        android.content.pm.Signature[] archiveSignatures = Build.VERSION.SDK_INT >= 28
            ? archive.signingInfo.getApkContentsSigners() : archive.signatures;
        android.content.pm.Signature[] installedSignatures = Build.VERSION.SDK_INT >= 28
            ? current.signingInfo.getApkContentsSigners() : current.signatures;
        // The downloaded package must be signed by exactly the same certificates as the installed app
        Set<String> archiveDigests = new HashSet<>();
        Set<String> installedDigests = new HashSet<>();
        // Compares SHA-256 digests of each certificate as sets, so order and duplicates do not
        // matter, and an archive with no signers is rejected.
        for (android.content.pm.Signature signature : archiveSignatures)
            archiveDigests.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        for (android.content.pm.Signature signature : installedSignatures)
            installedDigests.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        if (archiveDigests.isEmpty() || !archiveDigests.equals(installedDigests))
            throw new Exception("安装包签名与当前 App 不同，已阻止安装");
    }

    /**
     * Checks the limit before writing each chunk: exactly limit bytes pass, while one more byte
     * throws.
     */
    static byte[] read(InputStream input, int limit) throws IOException
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8_192];
        for (int size; (size = input.read(buffer)) != -1;)
        {
            if (output.size() + size > limit) throw new IOException("更新数据过大");
            output.write(buffer, 0, size);
        }
        return output.toByteArray();
    }

    /**
     * Masks each byte to 0–255 and writes two lowercase digits, so byte -1 becomes ff, matching
     * the lowercase sha256 format required by check().
     */
    static String hex(byte[] bytes)
    {
        StringBuilder result = new StringBuilder();
        for (byte value : bytes) result.append(String.format(Locale.ROOT, "%02x", value & 255));
        return result.toString();
    }

    /**
     * shutdownNow interrupts a running download; the job snapshot is not updated afterwards.
     */
    void close() { downloader.shutdownNow(); }
}
