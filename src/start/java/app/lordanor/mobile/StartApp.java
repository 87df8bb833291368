/*
 * The start driver: launches the app in Robolectric from its launcher intent, shows the page it
 * loaded and which names the page's origin serves, then plays the page's part. Each line typed (or
 * each line of a steps file given as the argument) is one button with its input; the driver makes
 * the bridge call that app.js makes for it and prints every message the app sends to the page.
 *   scan [picture.png]   the scan button; the rear camera shows the picture (none given: no camera)
 *   pair <code>          a pasted connection code
 *   gallery              the gallery button
 *   pick <file>...       the file entry; the document picker hands back these files of this machine
 *   upload <n>           the upload button of the n-th listed attachment
 *   check | download [id] | status | install [id]   software update (id: the release found)
 *   allow-install        the user lets this app install packages (off at start)
 *   stats [on|off]       the statistics status, or the switch
 */
package app.lordanor.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebResourceResponse;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, DeviceSigner.class, CameraSurface.class})
public class StartApp {
    private Page page;
    private final List<String> attachments = new ArrayList<>();
    private String release;

    public static void main(String[] args) throws Exception {
        System.setProperty("start.steps", args.length > 0 ? args[0] : "");  // Robolectric loads this class anew
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        page = Page.start();
        DeviceSigner.sign(page.activity, "stand-in certificate".getBytes());
        System.out.println("page loaded: " + shadowOf(page.webView).getLastLoadedUrl());
        for (String name : new String[]{"index.html", "app.js", "./app.js", "x/app.js", "../index.html", "update-config.json"}) {
            WebResourceResponse response = page.serve(MainActivity.ORIGIN + name);
            System.out.println(response.getStatusCode() != 404 ? "served  " + name + " as " + response.getMimeType()
                : "refused " + name + " (" + response.getStatusCode() + ")");
        }
        until("stats", 5_000);
        System.out.println("steps: scan [picture.png], pair <code>, gallery, pick <file>..., upload <n>, check, download, status,"
            + " install, allow-install, stats [on|off]");
        String file = System.getProperty("start.steps");
        BufferedReader steps = new BufferedReader(file.isEmpty() ? new InputStreamReader(System.in, StandardCharsets.UTF_8)
            : new FileReader(file, StandardCharsets.UTF_8));
        for (String line; (line = steps.readLine()) != null; ) {
            List<String> words = new ArrayList<>(Arrays.asList(line.trim().split("\\s+")));
            if (words.get(0).isEmpty() || words.get(0).startsWith("#")) continue;
            System.out.println("> " + line.trim());
            try { step(words.remove(0), words); }
            catch (Exception error) { System.out.println("(step not done: " + error + ")"); }
        }
    }

    private void step(String command, List<String> args) throws Exception {
        switch (command) {
            case "scan": scan(args.isEmpty() ? null : new File(args.get(0))); break;
            case "pair": page.bridge.pair(args.get(0)); until("pair", 20_000); break;
            case "gallery":
                page.bridge.gallery("light");
                Activity gallery = page.started(GalleryActivity.class);
                page.answer(shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
                until("attachment", 2_000);
                break;
            case "pick":
                page.bridge.files();
                page.answer(Activity.RESULT_OK, PickedFiles.answer(args.stream().map(File::new).toArray(File[]::new)));
                for (int n = 0; n < args.size(); n++) until("attachment", 20_000);
                break;
            case "upload": page.bridge.upload(attachments.get(Integer.parseInt(args.get(0)) - 1)); until("upload", 120_000); break;
            case "check": page.bridge.checkUpdate(); until("update", 20_000); break;
            case "download":
                page.bridge.download(args.isEmpty() ? release : args.get(0));
                JSONObject job;
                do { Thread.sleep(1000); page.bridge.updateStatus(); job = until("download", 20_000); }
                while (job != null && job.has("data") && !job.getJSONObject("data").getString("state").matches("ready|error"));
                break;
            case "status": page.bridge.updateStatus(); until("download", 20_000); break;
            case "install":
                page.bridge.install(args.isEmpty() ? release : args.get(0));
                if (until("install", 20_000) != null) {
                    shadowOf(Looper.getMainLooper()).idle();
                    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                    if (dialog != null && dialog.isShowing()) {
                        System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
                        dialog.dismiss();
                    }
                    Intent next = shadowOf(page.activity).getNextStartedActivity();
                    if (next != null) System.out.println("started " + next.getAction() + " " + (next.getData() != null ? next.getData() : ""));
                }
                break;
            case "allow-install": shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true); break;
            case "stats":
                if (args.isEmpty()) page.bridge.stats(); else page.bridge.setStats(args.get(0).equals("on"));
                until("stats", 20_000);
                break;
            default: throw new IllegalArgumentException("unknown step " + command);
        }
    }

    /** The scan button, then the camera's preview showing the picture, until a code or 15 frames. */
    private void scan(File picture) throws Exception {
        ScannerActivity scanner = page.scanner(picture != null);
        if (picture != null) {
            Camera camera = ReflectionHelpers.getField(scanner, "camera");
            Camera.Size size = camera.getParameters().getPreviewSize();
            byte[] frame = luminance(ImageIO.read(picture), size.width, size.height);
            for (int i = 0; i < 15 && !scanner.isFinishing(); i++) {
                SystemClock.sleep(200);
                shadowOf(camera).invokePreviewCallback(frame);
                Thread.sleep(200);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (!scanner.isFinishing()) { System.out.println("(no code seen; back)"); scanner.onBackPressed(); }
        }
        page.answer(shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        JSONObject scanned = until("scan", 2_000);
        if (scanned != null && scanned.has("data")) until("pair", 20_000);
    }

    /** The picture's grey levels, centred on a white frame of the preview's size. */
    private static byte[] luminance(BufferedImage image, int width, int height) {
        byte[] frame = new byte[width * height];
        Arrays.fill(frame, (byte) 255);
        int left = (width - image.getWidth()) / 2, top = (height - image.getHeight()) / 2;
        for (int y = Math.max(0, top); y < Math.min(height, top + image.getHeight()); y++)
            for (int x = Math.max(0, left); x < Math.min(width, left + image.getWidth()); x++) {
                int rgb = image.getRGB(x - left, y - top);
                frame[y * width + x] = (byte) ((((rgb >> 16) & 255) * 299 + ((rgb >> 8) & 255) * 587 + (rgb & 255) * 114) / 1000);
            }
        return frame;
    }

    /** Prints what reaches the page, in order, until a message of this kind (returned) or the time is up. */
    private JSONObject until(String kind, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            List<JSONObject> arrived;
            synchronized (RecordingWebView.messages) { arrived = new ArrayList<>(RecordingWebView.messages); RecordingWebView.messages.clear(); }
            JSONObject found = null;
            for (JSONObject message : arrived) {
                System.out.println("page <- " + message);
                if (found == null && message.getString("kind").equals(kind)) found = message;
                react(message);
            }
            if (found != null) return found;
            Thread.sleep(20);
        }
        return null;
    }

    /** What the page's script does with an answer that the next steps rely on. */
    private void react(JSONObject message) throws Exception {
        JSONObject data = message.optJSONObject("data");
        String kind = message.getString("kind");
        if (kind.equals("attachment") && data != null) attachments.add(data.getString("localId"));
        if (kind.equals("update") && data != null && data.optJSONObject("release") != null) release = data.getJSONObject("release").getString("id");
        if (kind.equals("pair")) {
            page.bridge.track("pair_result", data != null ? "success" : "failure", UUID.randomUUID().toString());
            if (data != null) page.bridge.flushSoon();
        }
    }
}
