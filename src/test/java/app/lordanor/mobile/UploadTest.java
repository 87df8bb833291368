/*
 * Robolectric tests of sending a picked attachment to the paired PcStandIn, which writes received
 * files into its folder. pick runs the document picker flow and returns the attachment's localId,
 * paired pairs a new page, and upload is then called with that id. Answers, progress and errors
 * arrive as page messages. The tests cover a whole file, a wrong offset from the PC, an upload
 * with no pairing, and a video with frames.
 */
package app.lordanor.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import stubs.PcStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class UploadTest {
    private static String pick(Page page, File file) throws Exception {
        page.bridge.files();
        page.answer(Activity.RESULT_OK, PickedFiles.answer(file));
        return page.take("attachment").getJSONObject("data").getString("localId");
    }

    private static Page paired(PcStandIn pc) throws Exception {
        Page page = Page.start();
        page.bridge.pair(pc.code());
        page.take("pair").getJSONObject("data");
        return page;
    }

    @Test public void aFileArrivesWholeAtThePairedPc() throws Exception {
        File folder = Files.createTempDirectory("pc").toFile();
        PcStandIn pc = new PcStandIn(0, folder, PcStandIn.descriptor(120, 1, 1, 2));
        try {
            Page page = paired(pc);
            // 1,053,576 bytes, just over one MiB, with content seeded by its size.
            File file = PickTest.file("report.zip", 1024 * 1024 + 5000);
            page.bridge.upload(pick(page, file));
            JSONObject answer = page.take("upload").getJSONObject("data");
            assertEquals("report.zip", answer.getString("name"));
            assertEquals(0, answer.getJSONArray("frameIds").length());
            int last = -1;
            // Drains progress messages until take gives null and keeps the last percent, which
            // must reach 100.
            for (JSONObject progress; (progress = page.take("progress", 100)) != null; ) last = progress.getJSONObject("data").getInt("percent");
            assertEquals(100, last);
            assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(folder, "report.zip").toPath()));
        } finally { pc.stop(); }
    }

    @Test public void aWrongAcknowledgedOffsetOrNoPairedPcEndsTheUpload() throws Exception {
        PcStandIn pc = new PcStandIn(0, Files.createTempDirectory("pc").toFile(), PcStandIn.descriptor(120, 1, 1, 2)) {
            @Override protected JSONObject answer(String method, JSONObject params) throws Exception {
                JSONObject answer = super.answer(method, params);
                // Every uploadChunk reply reports an offset one less than the real
                // acknowledgement.
                return method.equals("uploadChunk") ? answer.put("offset", answer.getLong("offset") - 1) : answer;
            }
        };
        try {
            Page page = Page.start();
            String localId = pick(page, PickTest.file("notes.txt", 2000));
            page.bridge.upload(localId);
            // Before pairing there is no PC to send to, so an error comes back.
            assertEquals("请先连接电脑", page.take("upload").getString("error"));
            page.bridge.pair(pc.code());
            page.take("pair").getJSONObject("data");
            // The same localId is still usable after the failed attempt.
            page.bridge.upload(localId);
            assertEquals("附件分块位置不一致，请重试", page.take("upload").getString("error"));
        } finally { pc.stop(); }
    }

    @Test public void aVideoSendsItsFramesToo() throws Exception {
        File folder = Files.createTempDirectory("pc").toFile();
        PcStandIn pc = new PcStandIn(0, folder, PcStandIn.descriptor(120, 1, 1, 2));
        try {
            Page page = paired(pc);
            String localId = pick(page, PickTest.file("clip.mp4", 40_000));
            // Registers video metadata for the cached copy the upload is expected to read, which
            // sits under the cache folder and is named by localId.
            DataSource source = DataSource.toDataSource(new File(RuntimeEnvironment.getApplication().getCacheDir(), "selected-media/" + localId + ".bin").getPath());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
            // Registers frames at 1 s, 5 s and 9 s of the 10,000 ms clip. Each is 1024 x 576, the
            // 1920 x 1080 ratio scaled to width 1024 (1080 × 1024 / 1920 = 576).
            for (long time : new long[]{1_000_000, 5_000_000, 9_000_000})
                ShadowMediaMetadataRetriever.addScaledFrame(source, time, 1024, 576, Bitmap.createBitmap(1024, 576, Bitmap.Config.ARGB_8888));
            page.bridge.upload(localId);
            JSONObject answer = page.take("upload").getJSONObject("data");
            assertEquals(3, answer.getJSONArray("frameIds").length());
            assertTrue(!answer.has("warning"));
            // Expects three frame ids and no warning, and the PC must hold the third frame under
            // the clip's name with a suffix.
            assertTrue(new File(folder, "clip.mp4-画面-3.jpg").isFile());
        } finally { pc.stop(); }
    }
}
