/*
 * Checks what the launcher's WebView loads and which requests its asset server answers. It expects
 * app.js and index.html with their MIME types, and a 404 for prefixed or traversal paths, for
 * other names and for another host.
 */
package app.lordanor.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class StartTest {
    @Test public void launcherShowsTheBundledPageAndServesOnlyAllowedNames() throws Exception {
        Page page = Page.start();
        assertEquals("https://app.lordanor.local/index.html", shadowOf(page.webView).getLastLoadedUrl());
        WebResourceResponse script = page.serve(MainActivity.ORIGIN + "app.js");
        assertEquals("text/javascript", script.getMimeType());
        String text = new String(script.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(true, text.contains("window.receive"));
        assertEquals("text/html", page.serve(MainActivity.ORIGIN + "index.html").getMimeType());
        // The refused name is passed as the assertion message, so a failure shows which name was
        // served.
        for (String refused : new String[]{"./app.js", "x/app.js", "../index.html", "update-config.json", "logo.png"})
            assertEquals(refused, 404, page.serve(MainActivity.ORIGIN + refused).getStatusCode());
        assertEquals(404, page.serve("https://elsewhere.example/app.js").getStatusCode());
    }
}
