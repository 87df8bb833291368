/*
 * Allowlist of exact asset file names that may be served, plus a content type chosen by file
 * extension. allows() matches the whole path exactly, so "./app.js" or a subdirectory path is
 * rejected. mime() returns text/html for any name that does not end in .css, .js or .png.
 */
package app.lordanor.mobile;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class LocalAssets {
  private static final Set<String> PUBLIC = new HashSet<>(Arrays.asList(
    "index.html", "logo.png", "app.css", "features.css", "tokens.css", "base-adapted.css", "features-adapted.css", "theme.css", "selectors.css", "compat.css",
    "platform-support.js", "theme.js", "boot.js", "preview.js", "app.js", "features.js", "settings-controls.js", "library.js", "navigation.js", "workflows.js", "followups.js", "updates.js", "analytics-ui.js",
    "selectors.js", "compose-v3.js", "confetti.js", "pair-celebration.js", "pair-guide.js", "compatibility.js"));
  public static boolean allows(String path) { return PUBLIC.contains(path); }
  public static String mime(String path) {
    if (path.endsWith(".css")) return "text/css";
    if (path.endsWith(".js")) return "text/javascript";
    if (path.endsWith(".png")) return "image/png";
    return "text/html";
  }
  private LocalAssets() {}
}
