/*
 * Checks QRDecoder on synthetic luminance frames. A code must be found both upright and after a
 * quarter turn, and a blank frame or one with too few bytes must be rejected with
 * NotFoundException. ScanTest reuses the frame helper to feed the camera.
 */
package app.lordanor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;

public class QRDecoderTest {
    /** Draws a QR code of the text, dark on white, centred in a width x height luminance frame. */
    static byte[] frame(String text, int width, int height) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        byte[] frame = new byte[width * height];
        Arrays.fill(frame, (byte) 235);
        // Centres the 300-pixel code; in a 640 x 480 frame it starts at column 170, row 90.
        int left = (width - code.getWidth()) / 2, top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++)
            for (int x = 0; x < code.getWidth(); x++)
                if (code.get(x, y)) frame[(top + y) * width + left + x] = 20;
        return frame;
    }

    @Test public void findsTheTextUprightAndTurnedAQuarter() throws Exception {
        String text = "{\"host\":\"localhost\",\"port\":8765}";
        byte[] upright = frame(text, 640, 480);
        assertEquals(text, QRDecoder.decode(upright, 640, 480));
        byte[] turned = new byte[upright.length];
        for (int y = 0; y < 480; y++)
            for (int x = 0; x < 640; x++) turned[x * 480 + (479 - y)] = upright[y * 640 + x];
        assertEquals(text, QRDecoder.decode(turned, 480, 640));
    }

    @Test public void refusesBlankFramesAndShortBuffers() {
        byte[] blank = new byte[640 * 480];
        Arrays.fill(blank, (byte) 200);
        assertThrows(NotFoundException.class, () -> QRDecoder.decode(blank, 640, 480));
        // A buffer one row short of the stated 640 x 480 size must also end in NotFoundException.
        assertThrows(NotFoundException.class, () -> QRDecoder.decode(new byte[640 * 479], 640, 480));
    }
}
