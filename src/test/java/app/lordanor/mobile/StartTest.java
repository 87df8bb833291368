package app.lordanor.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class StartTest {
    /** What the page's WebViewClient answers for a request of the page. */
    static WebResourceResponse get(Page page, String url) {
        return shadowOf(page.webView).getWebViewClient().shouldInterceptRequest(page.webView, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    @Test public void launcherShowsTheBundledPageAndServesOnlyAllowedNames() throws Exception {
        Page page = Page.start();
        assertEquals("https://app.lordanor.local/index.html", shadowOf(page.webView).getLastLoadedUrl());
        WebResourceResponse script = get(page, MainActivity.ORIGIN + "app.js");
        assertEquals("text/javascript", script.getMimeType());
        String text = new String(script.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(true, text.contains("window.receive"));
        assertEquals("text/html", get(page, MainActivity.ORIGIN + "index.html").getMimeType());
        for (String refused : new String[]{"./app.js", "x/app.js", "../index.html", "update-config.json", "logo.png"})
            assertEquals(refused, 404, get(page, MainActivity.ORIGIN + refused).getStatusCode());
        assertEquals(404, get(page, "https://elsewhere.example/app.js").getStatusCode());
    }
}
