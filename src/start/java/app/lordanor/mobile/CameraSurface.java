/*
 * Stand-in for the display's surface behind the scanner's SurfaceView: Robolectric's holder has no
 * surface at all, where a device hands out a valid one once the view is shown. This holder's
 * surface is valid, so the scanner opens its camera from onResume as it does on a device.
 */
package app.lordanor.mobile;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class CameraSurface extends ShadowSurfaceView {
    private final SurfaceHolder holder = new FakeSurfaceHolder() {
        private final Surface surface = new Surface(new SurfaceTexture(0));
        @Override public Surface getSurface() { return surface; }
    };

    @Implementation @Override protected SurfaceHolder getHolder() { return holder; }
}
