/*
 * Tests anonymous usage statistics. The first test goes through the page bridge to a paired
 * PcStandIn, which collects delivered events in its events list. The others build
 * AnonymousAnalytics directly with a sender lambda in place of the PC, and the ids that lambda
 * returns as accepted decide what leaves the queue. Background results are awaited either by
 * polling against a deadline or through queuedAfter.
 */
package app.lordanor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubs.PcStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class StatsTest {
    private static JSONObject stats(Page page) throws Exception {
        page.bridge.stats();
        return page.take("stats").getJSONObject("data");
    }

    @Test public void eventsReachThePairedPcAndSwitchingOffClearsTheQueue() throws Exception {
        Page page = Page.start();
        PcStandIn pc = new PcStandIn(0, Files.createTempDirectory("pc").toFile(), PcStandIn.descriptor(120, 1, 1, 2));
        try {
            page.bridge.pair(pc.code());
            page.take("pair");
            page.bridge.track("pair_result", "success", UUID.randomUUID().toString());
            page.bridge.flushSoon();
            long end = System.currentTimeMillis() + 10_000;
            while (pc.events.size() < 3 && System.currentTimeMillis() < end) Thread.sleep(20);
            List<String> names = new ArrayList<>();
            for (JSONObject event : pc.events) names.add(event.getString("name"));
            assertEquals(List.of("install", "app_open", "pair_result"), names);
            while (stats(page).getInt("queued") > 0 && System.currentTimeMillis() < end) Thread.sleep(20);
            assertEquals(0, stats(page).getInt("queued"));

            page.bridge.track("task_view", "success", UUID.randomUUID().toString());
            // Switching off is expected to empty the queue, including the event tracked just
            // before. The event tracked afterwards must not be queued either, which is checked
            // after a 200 ms pause.
            page.bridge.setStats(false);
            assertFalse(page.take("stats").getJSONObject("data").getBoolean("enabled"));
            page.bridge.track("task_view", "success", UUID.randomUUID().toString());
            Thread.sleep(200);
            assertEquals(0, stats(page).getInt("queued"));
        } finally { pc.stop(); }
    }

    /** Waits until the analytics worker has handled every call made so far, then reads the queue. */
    private static int queuedAfter(AnonymousAnalytics analytics) throws Exception {
        ((ExecutorService) ReflectionHelpers.getField(analytics, "worker")).submit(() -> {}).get();
        return analytics.status().getInt("queued");
    }

    @Test public void badEventsAreDroppedAndAFinalOutcomeIsNeverOverwritten() throws Exception {
        List<JSONArray> sent = new ArrayList<>();
        AnonymousAnalytics analytics = new AnonymousAnalytics(RuntimeEnvironment.getApplication(), payload -> {
            sent.add(payload.getJSONArray("events"));
            // The reply accepts no ids, so nothing sent ever leaves the queue.
            return new JSONObject().put("accepted", new JSONArray());
        });
        try {
            // Takes a baseline count, which may already hold events queued at creation.
            int queued = queuedAfter(analytics);
            // Each of these four calls has one flaw: the name, the outcome, an uppercase id, or a
            // fixed id that is not freshly generated. None of them may add to the queue.
            analytics.track("shutdown", "success", UUID.randomUUID().toString());
            analytics.track("task_stop", "maybe", UUID.randomUUID().toString());
            analytics.track("task_stop", "success", UUID.randomUUID().toString().toUpperCase());
            analytics.track("task_stop", "success", "0f8fad5b-d9cb-169f-9c20-9f0a5b6c0f8f");
            assertEquals(queued, queuedAfter(analytics));

            String key = UUID.randomUUID().toString();
            // Three outcomes for one id give one queued event: unknown gives way to success, but
            // failure must not replace success.
            analytics.track("message_send", "unknown", key);
            analytics.track("message_send", "success", key);
            analytics.track("message_send", "failure", key);
            int withKey = queuedAfter(analytics);
            assertEquals(queued + 1, withKey);
            analytics.flushSoon();
            while (sent.isEmpty()) Thread.sleep(10);
            JSONArray events = sent.get(0);
            for (int i = 0; i < events.length(); i++)
                if (key.equals(events.getJSONObject(i).getString("id"))) assertEquals("success", events.getJSONObject(i).getString("outcome"));
            // The sent batch is still queued because the reply accepted nothing.
            assertEquals(withKey, queuedAfter(analytics));
        } finally { analytics.close(); }
    }

    @Test public void aReplyMissingOneSentIdKeepsTheWholeBatch() throws Exception {
        List<Integer> replies = new ArrayList<>();
        AnonymousAnalytics analytics = new AnonymousAnalytics(RuntimeEnvironment.getApplication(), payload -> {
            JSONArray events = payload.getJSONArray("events"), accepted = new JSONArray();
            // Acknowledges every id except the first.
            for (int i = 1; i < events.length(); i++) accepted.put(events.getJSONObject(i).getString("id"));
            synchronized (replies) { replies.add(events.length()); }
            return new JSONObject().put("accepted", accepted);
        });
        try {
            int queued = queuedAfter(analytics);
            analytics.flushSoon();
            while (replies.isEmpty()) Thread.sleep(10);
            // The first batch holds the whole queue, and the one missing id keeps all of it
            // queued, not just the unacknowledged event.
            assertEquals(queued, (int) replies.get(0));
            assertEquals(queued, analytics.status().getInt("queued"));
        } finally { analytics.close(); }
    }
}
