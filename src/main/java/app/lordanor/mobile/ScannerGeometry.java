/*
 * Computes the scanner square so that the overlay drawing in ScannerActivity matches it.
 */
package app.lordanor.mobile;

/** Pixel geometry for the scanner square: fits it in the space left between the reserved top and bottom areas. */
public final class ScannerGeometry {
    /** Returns {left, top, side} of the square. */
    public static float[] finder(float width, float height, float density) {
        float topReserved = 108 * density;                  // back button, title and helper text
        float bottomReserved = 124 * density;
        float usable = Math.max(0, height - topReserved - bottomReserved);
        // For 1080x2340 at density 3, usable = 1644 and side = min(907.2, 1644) = 907.2. That
        // gives left 86.4 and top 655.56.
        float side = Math.max(0, Math.min(width * 0.84f, usable));
        return new float[] {
            (width - side) / 2,
            topReserved + (usable - side) * 0.45f,
            side
        };
    }
}
