/*
 * Keeps a queue of anonymous usage events in SharedPreferences and sends it in batches, to an
 * HTTPS endpoint read from a bundled config, or through the supplied Relay when no valid endpoint
 * is set. The constructor stores a random installation id, queues install once and app_open on
 * every construction, then schedules repeated flushes on one worker thread. track and flushSoon
 * only hand work to that worker. enqueue, status, setEnabled and the queue steps in tryFlush lock
 * the instance, so each read, change and write of the stored JSON string completes as one step.
 * close sets the closed flag and stops the worker.
 */
package app.lordanor.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class AnonymousAnalytics {
    /**
     * Used only when endpoint is empty; its reply must hold an "accepted" array of event ids, as
     * tryFlush reads it.
     */
    interface Relay { JSONObject send(JSONObject payload) throws Exception; }
    /**
     * String.matches must match the whole string, so only these exact names pass this alternation.
     */
    private static final String NAMES = "install|app_open|pair_result|connection_result|task_list_view|task_view|message_send|conversation_create|task_stop|approval_submit|answer_submit";
    private final SharedPreferences prefs; private final Relay relay; private final String version; private String endpoint = "";
    /**
     * One thread runs flushes and queued enqueue tasks one at a time, in the order they were
     * submitted; closed is volatile so calls from other threads see close().
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(); private volatile boolean closed;

    AnonymousAnalytics(Context context, Relay relay) throws Exception {
        prefs = context.getSharedPreferences("anonymous-analytics", Context.MODE_PRIVATE);
        this.relay = relay;
        version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        // Any failure here (no asset, bad JSON, bad URL, rejected shape) falls to the catch and
        // clears endpoint, which routes events through the relay.
        try (InputStream input = context.getAssets().open("analytics-config.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[1024]; int length;
            while ((length = input.read(buffer)) != -1 && output.size() < 4096) output.write(buffer, 0, length);
            JSONObject config = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            endpoint = config.optString("endpoint", "");
            if (!endpoint.isEmpty()) {
                URL url = new URL(endpoint);
                // Only https on the default port or 443, with path exactly /v1/events and no user
                // info, query or fragment; a port of 8443 or a path of /v1/events/ is rejected.
                if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null || url.getQuery() != null || url.getRef() != null || (url.getPort() != -1 && url.getPort() != 443) || !"/v1/events".equals(url.getPath())) throw new Exception("统计地址不正确");
            }
        } catch (Exception ignored) { endpoint = ""; }
        synchronized(this) {
            // commit writes at once, so the id is stored before enqueue copies it into
            // installationId.
            if (!prefs.contains("id")) prefs.edit().putString("id", UUID.randomUUID().toString()).commit();
            // While analytics is disabled, install is deferred and the flag stays unset, so
            // setEnabled(true) can queue it later.
            if (prefs.getBoolean("enabled", true) && !prefs.getBoolean("installed", false)) {
                enqueue("install", "success", UUID.randomUUID().toString()); prefs.edit().putBoolean("installed", true).commit();
            }
            enqueue("app_open", "success", UUID.randomUUID().toString());
        }
        // First flush after 10 seconds, then 60 seconds after each earlier run ends.
        worker.scheduleWithFixedDelay(this::tryFlush, 10, 60, TimeUnit.SECONDS);
    }
    private JSONArray queue() throws Exception { return new JSONArray(prefs.getString("queue", "[]")); }
    /**
     * The key identifies an event: a repeated key updates the stored entry instead of adding a new
     * one.
     */
    private synchronized void enqueue(String name, String outcome, String key) throws Exception {
        // Bad input is dropped without error; the key must be lowercase version-4 UUID text of the
        // form UUID.randomUUID().toString() produces.
        if (!prefs.getBoolean("enabled", true) || closed || !name.matches(NAMES) || !outcome.matches("success|failure|unknown")
                || !key.matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")) return;
        if (name.matches("install|app_open|task_list_view|task_view") && !"success".equals(outcome)) return;
        // min is 90 days before now (7,776,000,000 ms); older entries are discarded while the
        // queue is rebuilt.
        JSONArray old = queue(), fresh = new JSONArray(); boolean resolved = false; long now = System.currentTimeMillis(), min = now - 90L * 24 * 60 * 60 * 1000;
        for (int i = 0; i < old.length(); i++) {
            JSONObject item = old.getJSONObject(i);
            if (item.optLong("time") < min) continue;
            // Only an "unknown" outcome is replaced by a later success or failure; a final outcome
            // is never overwritten.
            if (key.equals(item.getString("id"))) { resolved = true; if ("unknown".equals(item.getString("outcome")) && !"unknown".equals(outcome)) item.put("outcome", outcome); }
            fresh.put(item);
        }
        if (!resolved) {
            // When 1000 entries are already stored, one is removed before the append, so the queue
            // never grows past 1000; "dropped" counts these removals.
            if (fresh.length() >= 1000) {
                // Drop the oldest event, but keep a leading install event.
                int oldest = !"install".equals(fresh.getJSONObject(0).getString("name")) || fresh.length() <= 1 ? 0 : 1;
                // For a queue of [install, a, b, ...] index 1 removes a; otherwise index 0 is
                // removed.
                fresh.remove(oldest); prefs.edit().putInt("dropped", prefs.getInt("dropped", 0) + 1).commit();
            }
            fresh.put(new JSONObject().put("id", key).put("installationId", prefs.getString("id", "")).put("platform", "android").put("version", version).put("name", name).put("outcome", outcome).put("time", now));
        }
        // A failed commit throws; through track the error is swallowed and the event is not
        // stored.
        if (!prefs.edit().putString("queue", fresh.toString()).commit()) throw new Exception("统计暂存失败");
    }
    /**
     * Returns at once; checks and storage run on the worker, and calls after shutdown are ignored.
     */
    void track(String name, String outcome, String key) {
        if (closed) return; try { worker.execute(() -> { try { enqueue(name, outcome, key); } catch (Exception ignored) {} }); } catch (RejectedExecutionException ignored) {}
    }
    synchronized JSONObject status() throws Exception { return new JSONObject().put("enabled", prefs.getBoolean("enabled", true)).put("queued", queue().length()).put("dropped", prefs.getInt("dropped", 0)); }
    /**
     * Disabling clears the queue in the same commit; enabling queues install if it was never
     * recorded.
     */
    synchronized JSONObject setEnabled(boolean enabled) throws Exception {
        SharedPreferences.Editor editor = prefs.edit().putBoolean("enabled", enabled); if (!enabled) editor.putString("queue", "[]"); if (!editor.commit()) throw new Exception("无法保存统计设置");
        if (enabled && !prefs.getBoolean("installed", false)) { enqueue("install", "success", UUID.randomUUID().toString()); prefs.edit().putBoolean("installed", true).commit(); }
        return status();
    }
    void flushSoon() { if (!closed) try { worker.execute(this::tryFlush); } catch (RejectedExecutionException ignored) {} }
    private void tryFlush() {
        try {
            JSONArray batch = new JSONArray();
            // Copies at most the first 50 events while locked, then releases the lock before any
            // network call.
            synchronized(this) { if (closed || !prefs.getBoolean("enabled", true)) return; JSONArray old = queue(); for (int i = 0; i < Math.min(50, old.length()); i++) batch.put(old.getJSONObject(i)); }
            if (batch.length() == 0) return;
            JSONObject response = endpoint.isEmpty() ? relay.send(new JSONObject().put("events", batch)) : post(new JSONObject().put("events", batch));
            JSONArray accepted = response.getJSONArray("accepted"); Set<String> ids = new HashSet<>();
            for (int i = 0; i < accepted.length(); i++) ids.add(accepted.getString(i));
            // All or nothing: if any sent id is missing from accepted, every event stays queued
            // for the next run.
            for (int i = 0; i < batch.length(); i++) if (!ids.contains(batch.getJSONObject(i).getString("id"))) return;
            synchronized(this) {
                // The queue is read again because enqueue may have changed it during the send.
                JSONArray old = queue(), remaining = new JSONArray();
                for (int i = 0; i < old.length(); i++) {
                    JSONObject item = old.getJSONObject(i); boolean matched = false;
                    // An entry is removed only when both id and outcome match the sent copy, so an
                    // event resolved from unknown meanwhile stays and is sent again.
                    for (int j = 0; j < batch.length(); j++) if (item.getString("id").equals(batch.getJSONObject(j).getString("id")) && item.getString("outcome").equals(batch.getJSONObject(j).getString("outcome"))) matched = true;
                    if (!matched) remaining.put(item);
                }
                prefs.edit().putString("queue", remaining.toString()).commit();
            }
        } catch (Exception ignored) {}
    }
    private JSONObject post(JSONObject payload) throws Exception {
        byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8); HttpsURLConnection connection = (HttpsURLConnection) new URL(endpoint).openConnection();
        // Timeouts are 4 seconds and redirects are not followed, so a 3xx reply counts as non-200
        // and throws.
        try { connection.setConnectTimeout(4000); connection.setReadTimeout(4000); connection.setInstanceFollowRedirects(false); connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json; charset=utf-8"); connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); } if (connection.getResponseCode() != 200) throw new Exception("统计服务暂不可用");
            // A reply larger than 16384 bytes throws before parsing.
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] buffer = new byte[2048]; int length; while ((length = input.read(buffer)) != -1) { if (output.size() + length > 16384) throw new Exception("统计回执过大"); output.write(buffer, 0, length); } return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8)); }
        } finally { connection.disconnect(); }
    }
    /**
     * shutdownNow interrupts a running flush; closed makes track, enqueue and tryFlush return
     * early.
     */
    void close() { closed = true; worker.shutdownNow(); }
}
