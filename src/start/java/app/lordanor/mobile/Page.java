/*
 * The start driver's hands on the app: starts the launcher activity that the manifest names, makes
 * the page's bridge calls, and collects what the app sends back, idling the main looper meanwhile.
 */
package app.lordanor.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

public final class Page {
    public final MainActivity activity;
    public final MainActivity.Bridge bridge;
    public final WebView webView;

    private Page(MainActivity activity) {
        this.activity = activity;
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (MainActivity.Bridge) shadowOf(webView).getJavascriptInterface("Native");
    }

    /** Starts the activity that the launcher intent of this package resolves to. */
    public static Page start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        synchronized (RecordingWebView.messages) { RecordingWebView.messages.clear(); }
        @SuppressWarnings("unchecked") Class<MainActivity> type = (Class<MainActivity>) Class.forName(launch.getComponent().getClassName());
        return new Page(Robolectric.buildActivity(type, launch).setup().get());
    }

    /** Idles the main looper until the app sends a message of this kind, and takes it. */
    public JSONObject take(String kind, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (RecordingWebView.messages) {
                for (int i = 0; i < RecordingWebView.messages.size(); i++)
                    if (kind.equals(RecordingWebView.messages.get(i).getString("kind"))) return RecordingWebView.messages.remove(i);
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** What the page's WebViewClient answers when the page asks for this URL. */
    public WebResourceResponse serve(String url) {
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    /** The scan button with the camera allowed, and the scanner it opens; rearCamera: the device has one. */
    public ScannerActivity scanner(boolean rearCamera) {
        ShadowCamera.clearCameraInfo();
        if (rearCamera) {
            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(0, back);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        bridge.scan();
        return started(ScannerActivity.class);
    }

    /** Builds and shows the activity that the app started last for a result, as the system would. */
    public <T extends Activity> T started(Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(type, shadowOf(activity).peekNextStartedActivityForResult().intent).setup().get();
    }

    public JSONObject take(String kind) throws Exception { return take(kind, 20_000); }

    /** Answers the activity that the app started last for a result, and returns what was started. */
    public Intent answer(int result, Intent data) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(started, result, data);
        return started;
    }
}
