/*
 * The launcher: a full-screen WebView showing the bundled page from the app's own https origin,
 * serving only the asset names that LocalAssets allows. One bridge object, "Native", is the page's
 * only way to the native classes, which this activity creates once. Network and file work runs on
 * one worker thread; every answer reaches the page on the UI thread as receive({kind, data}) or
 * receive({kind, error}).
 */
package app.lordanor.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Builds the native helpers once in onCreate and hosts the page in a WebView whose client answers
 * every request through serve. Each bridge call from the page that does network or file work goes
 * through answer, which queues it on the single worker and hands its result or error to send; send
 * then posts the script call to the UI thread. Camera permission and the scanner, gallery and
 * document picker come back through onRequestPermissionsResult and onActivityResult, keyed by the
 * request codes. onDestroy stops the worker and closes the update and analytics helpers.
 */
public final class MainActivity extends Activity {
    static final String ORIGIN = "https://app.lordanor.local/";
    /**
     * Request codes: SCAN tags both the camera permission request and the scanner's result, so
     * each callback checks it.
     */
    private static final int SCAN = 1, GALLERY = 2, FILES = 3;
    /**
     * One thread runs queued work strictly in submission order, so a slow upload delays a later
     * update check or attachment.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Shared by pairing, uploads and analytics; its call throws until a pairing has succeeded.
     */
    private final PeerLink peer = new PeerLink();
    private WebView webView;
    private Compatibility compatibility;
    private MediaFiles mediaFiles;
    private AppUpdates appUpdates;
    private AnonymousAnalytics analytics;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            compatibility = new Compatibility(this);
            mediaFiles = new MediaFiles(this);
            appUpdates = new AppUpdates(this);
            // A helper that fails to construct stops the activity from starting, instead of
            // leaving null fields for the bridge to hit.
            analytics = new AnonymousAnalytics(this, payload -> peer.call("events", payload));
        } catch (Exception error) { throw new IllegalStateException(error); }
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // serve never returns null, so every intercepted request is answered locally and
                // none goes to the network.
                return serve(request.getUrl());
            }
        });
        webView.addJavascriptInterface(new Bridge(), "Native");
        setContentView(webView);
        webView.loadUrl(ORIGIN + "index.html");
    }

    /** Answers a request on the app's origin with an allowed asset; every other request gets 404. */
    private WebResourceResponse serve(Uri url) {
        // The whole URL string is cut, so ORIGIN + "app.js?v=2" yields the name "app.js?v=2",
        // query included.
        String name = url.toString().startsWith(ORIGIN) ? url.toString().substring(ORIGIN.length()) : "";
        if (LocalAssets.allows(name)) {
            // An allowed name whose asset cannot be opened falls through to the 404 below.
            try { return new WebResourceResponse(LocalAssets.mime(name), "UTF-8", getAssets().open(name)); }
            catch (Exception ignored) { }
        }
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, new ByteArrayInputStream(new byte[0]));
    }

    private void send(String kind, String key, Object value) {
        // evaluateJavascript must run on the UI thread, while answers arrive from the worker.
        runOnUiThread(() -> {
            // JSONObject quotes the value, so send("scan", "error", "x") runs
            // receive({"kind":"scan","error":"x"}).
            try { webView.evaluateJavascript("receive(" + new JSONObject().put("kind", kind).put(key, value) + ")", null); }
            catch (Exception ignored) { }
        });
    }

    /** Runs the work on the worker and sends its answer, or the exception's message as the error. */
    private void answer(String kind, Callable<Object> work) {
        worker.execute(() -> {
            try { send(kind, "data", work.call()); }
            catch (Exception error) {
                // Exceptions without a message get a fixed fallback text.
                send(kind, "error", error.getMessage() == null ? "操作失败，请重试" : error.getMessage());
                // A compatibility failure also sends its report, after the error and as a separate
                // "report" message.
                if (error instanceof Compatibility.Failure) send("report", "data", ((Compatibility.Failure) error).report);
            }
        });
    }

    private void pair(String code) {
        // Pairing does network work, so it runs on the worker, never on the UI or bridge thread.
        answer("pair", () -> peer.pair(code, compatibility));
    }

    private void startScanner() { startActivityForResult(new Intent(this, ScannerActivity.class), SCAN); }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request != SCAN) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startScanner();
        else send("scan", "error", "请允许使用相机，或粘贴连接口令");
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Read before the branches, because a cancelled child may still return an error extra.
        String error = data == null ? null : data.getStringExtra("error");
        if (request == SCAN) {
            if (result == RESULT_OK && data != null && data.getStringExtra("code") != null) {
                send("scan", "data", data.getStringExtra("code"));
                pair(data.getStringExtra("code"));
            } else if (error != null) send("scan", "error", error);
        } else if (request == GALLERY || request == FILES) {
            // A cancel without an error extra sends nothing, so the page gets no answer.
            if (result != RESULT_OK || data == null) { if (error != null) send("attachment", "error", error); return; }
            // The set drops the data URI that also comes back as the first clip item, keeping pick
            // order; one picked file yields one attachment.
            Set<Uri> uris = new LinkedHashSet<>();
            if (data.getData() != null) uris.add(data.getData());
            ClipData clip = data.getClipData();
            for (int i = 0; clip != null && i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
            int count = 0;
            // Only the first six URIs are queued; with eight picked, the last two are dropped
            // without any message. Each file answers separately as an "attachment".
            for (Uri uri : uris) if (count++ < 6) answer("attachment", () -> mediaFiles.select(uri));
        }
    }

    @Override protected void onDestroy() {
        worker.shutdownNow();
        // These may still be null if onCreate threw before assigning them.
        if (appUpdates != null) appUpdates.close();
        if (analytics != null) analytics.close();
        super.onDestroy();
    }

    /** The page's calls; each answers later through receive(). */
    final class Bridge {
        /**
         * Bridge methods run on a WebView background thread, so anything touching the activity is
         * posted to the UI thread.
         */
        @JavascriptInterface public void scan() {
            runOnUiThread(() -> {
                if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) startScanner();
                else requestPermissions(new String[]{Manifest.permission.CAMERA}, SCAN);
            });
        }
        @JavascriptInterface public void pair(String code) { MainActivity.this.pair(code); }
        @JavascriptInterface public void gallery(String theme) {
            runOnUiThread(() -> startActivityForResult(new Intent(MainActivity.this, GalleryActivity.class).putExtra("theme", theme), GALLERY));
        }
        @JavascriptInterface public void files() {
            runOnUiThread(() -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*", "application/pdf", "text/plain", "text/csv",
                    "text/markdown", "application/json", "application/zip", "application/msword",
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                    "application/vnd.openxmlformats-officedocument.presentationml.presentation"}), FILES));
        }
        @JavascriptInterface public void upload(String localId) {
            answer("upload", () -> mediaFiles.upload(localId, peer,
                percent -> send("progress", "data", new JSONObject(Map.of("localId", localId, "percent", percent)))));
        }
        @JavascriptInterface public void checkUpdate() { answer("update", appUpdates::check); }
        /**
         * download and updateStatus both answer with kind "download", so the page handles a start
         * and a status reply the same way.
         */
        @JavascriptInterface public void download(String id) { answer("download", () -> appUpdates.start(id)); }
        @JavascriptInterface public void updateStatus() { answer("download", appUpdates::status); }
        @JavascriptInterface public void install(String id) { answer("install", () -> appUpdates.install(id)); }
        /**
         * track and flushSoon run directly on the bridge thread, not on the worker.
         */
        @JavascriptInterface public void track(String name, String outcome, String key) { analytics.track(name, outcome, key); }
        @JavascriptInterface public void flushSoon() { analytics.flushSoon(); }
        @JavascriptInterface public void stats() { answer("stats", analytics::status); }
        @JavascriptInterface public void setStats(boolean enabled) { answer("stats", () -> analytics.setEnabled(enabled)); }
    }
}
