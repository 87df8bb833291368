/*
 * Robolectric tests of the QR scanner, run with CameraSurface installed as a shadow. In the first
 * test a camera frame holding a PcStandIn code reaches the page and leads to pairing. In the
 * second, a scanner without a camera reports its error to the page. The last test checks the
 * finder square's geometry on two screen sizes.
 */
package app.lordanor.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubs.PcStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, CameraSurface.class})
public class ScanTest {
    @Test public void aFrameHoldingTheCodeReachesThePageAndPairs() throws Exception {
        Page page = Page.start();
        PcStandIn pc = new PcStandIn(0, Files.createTempDirectory("pc").toFile(), PcStandIn.descriptor(120, 1, 1, 2));
        try {
            ScannerActivity scanner = page.scanner(true);
            Camera camera = ReflectionHelpers.getField(scanner, "camera");
            Camera.Size size = camera.getParameters().getPreviewSize();
            SystemClock.sleep(200);
            shadowOf(camera).invokePreviewCallback(QRDecoderTest.frame(pc.code(), size.width, size.height));
            // Waits up to 500 × 10 ms for the scanner to finish, idling the main looper on each
            // pass.
            for (int i = 0; i < 500 && !scanner.isFinishing(); i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
            page.answer(shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
            assertEquals(pc.code(), page.take("scan").getString("data"));
            // The scanned code alone is enough to pair: a scan message is followed by a compatible
            // pair report.
            assertEquals("compatible", page.take("pair").getJSONObject("data").getString("status"));
        } finally { pc.stop(); }
    }

    @Test public void withoutACameraThePageShowsTheScannersError() throws Exception {
        Page page = Page.start();
        ScannerActivity scanner = page.scanner(false);
        page.answer(shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("无法打开相机，请检查相机权限或粘贴连接口令", page.take("scan").getString("error"));
    }

    @Test public void theFinderSquareFitsBetweenTheReservedAreas() {
        // The left margin, the square's side and the margin again fill the width: 86.4 + 907.2 +
        // 86.4 = 1080. At a height of 600 the side shrinks to 0.
        assertArrayEquals(new float[] {86.4f, 655.56f, 907.2f}, ScannerGeometry.finder(1080, 2340, 3), 0.01f);
        assertEquals(0, ScannerGeometry.finder(1080, 600, 3)[2], 0f);
    }
}
