/*
 * Decodes a QR code from a camera buffer whose first width*height bytes are luminance, trying
 * several views of the image until one succeeds. It tries the full frame and a centred square
 * crop, each as-is and turned a quarter turn, each normal and inverted, and each with a hybrid
 * then a global-histogram binarizer. That makes up to 16 attempts; the first text found is
 * returned, and otherwise NotFoundException is thrown.
 */
package app.lordanor.mobile;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public final class QRDecoder {
    public static String decode(byte[] data, int width, int height) throws Exception {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // Rejects buffers too short for the luminance plane; for example, 640x480 needs at least
        // 307,200 bytes.
        if (data == null || width <= 0 || height <= 0 || (long) width * height > data.length) throw NotFoundException.getNotFoundInstance();
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                data, width, height, 0, 0, width, height, false);
        int side = Math.min(width, height);
        // The second source is the centred square; for 640x480, the side is 480 and it starts at
        // x=80.
        LuminanceSource[] sources = new LuminanceSource[]{source, source.crop((width - side) / 2, (height - side) / 2, side, side)};
        for (LuminanceSource base : sources) {
            LuminanceSource current = base;
            for (int turns = 0; turns < 2; turns++) {
                // Rotation happens once per base, so each source is tried upright and then turned.
                if (turns == 1) current = rotate(current);
                for (boolean inverted : new boolean[]{false, true}) {
                    LuminanceSource image = inverted ? current.invert() : current;
                    for (boolean hybrid : new boolean[]{true, false}) {
                        try {
                            Result result = reader.decodeWithState(new BinaryBitmap(
                                    hybrid ? new HybridBinarizer(image) : new GlobalHistogramBinarizer(image)));
                            return result.getText();
                        } catch (ReaderException ignored) {
                        } finally {
                            // Reader state is reset between attempts so one failed decode does not
                            // affect the next.
                            reader.reset();
                        }
                    }
                }
            }
        }
        throw NotFoundException.getNotFoundInstance();
    }

    private static LuminanceSource rotate(LuminanceSource source) {
        int width = source.getWidth();
        int height = source.getHeight();
        // The matrix holds only this source's region, row-major with width*height bytes, so crops
        // rotate correctly too.
        byte[] input = source.getMatrix();
        byte[] output = new byte[width * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                output[x * height + (height - 1 - y)] = input[y * width + x];
        return new PlanarYUVLuminanceSource(output, height, width, 0, 0, height, width, false);
    }
}
