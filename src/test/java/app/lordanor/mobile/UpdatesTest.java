/*
 * Robolectric tests of in-app updates against a local UpdateServer on port 8443, which serves a
 * signed manifest and a package archive. Each test checks for an update through the page bridge.
 * It then downloads by release id, polling until the state leaves downloading and verifying, and
 * in one case installs through a content provider. The failure cases cover a manifest signed with
 * an unexpected key and an archive whose bytes changed.
 */
package app.lordanor.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, DeviceSigner.class})
public class UpdatesTest {
    // Created in each test by start and stopped after each test; null if start failed before
    // building it.
    private UpdateServer server;

    private Page start(File archive, PrivateKey key) throws Exception {
        Page page = Page.start();
        DeviceSigner.sign(page.activity, "stand-in certificate".getBytes());
        server = new UpdateServer(8443, archive, key, "1.1.0", 2);
        return page;
    }

    @After public void stop() { if (server != null) server.stop(); }

    private static PrivateKey signingKey() throws Exception { return UpdateServer.key(new File(UpdateServer.STUBS, "update-signing-key.pem")); }

    private static JSONObject download(Page page, String id) throws Exception {
        page.bridge.download(id);
        JSONObject job;
        // Polls every 50 ms with no time limit, so a job stuck in downloading or verifying hangs
        // the test.
        do { Thread.sleep(50); page.bridge.updateStatus(); job = page.take("download").getJSONObject("data"); }
        while (job.getString("state").equals("downloading") || job.getString("state").equals("verifying"));
        return job;
    }

    @Test public void downloadingAgainDeletesTheEarlierPackage() throws Exception {
        Page page = start(new File("target/update/app-update.apk"), signingKey());
        page.bridge.checkUpdate();
        String id = page.take("update").getJSONObject("data").getJSONObject("release").getString("id");
        assertEquals("ready", download(page, id).getString("state"));
        assertEquals("ready", download(page, id).getString("state"));
        // Two finished downloads of the same release leave a single file in the updates folder.
        assertEquals(1, new File(page.activity.getFilesDir(), "updates").list().length);
    }

    @Test public void checkDownloadAndInstallThroughTheProvider() throws Exception {
        File archive = new File("target/update/app-update.apk");
        Page page = start(archive, signingKey());
        page.bridge.checkUpdate();
        JSONObject found = page.take("update").getJSONObject("data");
        assertEquals("1.0.0", found.getString("currentVersion"));
        assertEquals("1.1.0", found.getJSONObject("release").getString("version"));
        assertEquals("测试渠道", found.getJSONArray("announcements").getJSONObject(0).getString("title"));
        String id = found.getJSONObject("release").getString("id");
        assertEquals("ready", download(page, id).getString("state"));

        page.bridge.install(id);
        // Without permission to request package installs, install answers with a reason instead of
        // opening the installer.
        assertEquals("permission-required", page.take("install").getJSONObject("data").getString("reason"));
        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        page.bridge.install(id);
        assertEquals(true, page.take("install").getJSONObject("data").getBoolean("opened"));
        Intent installer = shadowOf(page.activity).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(installer.getAction())) installer = shadowOf(page.activity).getNextStartedActivity();
        Uri uri = installer.getData();
        assertEquals("content://app.lordanor.mobile.staging.updates/package/" + uri.getLastPathSegment(), uri.toString());
        try (InputStream input = page.activity.getContentResolver().openInputStream(uri)) {
            // The content URI must stream back exactly the archive's bytes.
            assertArrayEquals(Files.readAllBytes(archive.toPath()), input.readAllBytes());
        }
    }

    @Test public void manifestSignedWithAnotherKeyIsRefused() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // A fresh 2048-bit RSA key, which the app does not expect, signs the manifest.
        Page page = start(new File("target/update/app-update.apk"), generator.generateKeyPair().getPrivate());
        page.bridge.checkUpdate();
        assertEquals("更新目录签名校验失败", page.take("update").getString("error"));
    }

    @Test public void archiveThatDiffersFromTheManifestEndsInError() throws Exception {
        File archive = File.createTempFile("app-update", ".apk");
        // Alters a temporary copy, leaving the built archive intact for the other tests.
        Files.copy(new File("target/update/app-update.apk").toPath(), archive.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Page page = start(archive, signingKey());
        byte[] bytes = Files.readAllBytes(archive.toPath());
        // Flips the lowest bit of the middle byte after the server has been created from this
        // file; for example, a byte 0x41 becomes 0x40. The download must then end in an error, not
        // a ready package.
        bytes[bytes.length / 2] ^= 1;
        Files.write(archive.toPath(), bytes);
        page.bridge.checkUpdate();
        JSONObject job = download(page, page.take("update").getJSONObject("data").getJSONObject("release").getString("id"));
        assertEquals("error", job.getString("state"));
        assertEquals("更新包校验失败，未执行安装", job.getString("message"));
    }
}
