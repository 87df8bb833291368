/*
 * The start driver's view of the page: Robolectric's WebView shadow, also keeping every message
 * that the app sends to the page (receive({...})), since Robolectric's WebView runs no script.
 */
package app.lordanor.mobile;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    static final List<JSONObject> messages = new ArrayList<>();

    @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if (!script.startsWith("receive(")) return;
        try { synchronized (messages) { messages.add(new JSONObject(script.substring(8, script.length() - 1))); } }
        catch (Exception error) { throw new IllegalStateException(error); }
    }
}
