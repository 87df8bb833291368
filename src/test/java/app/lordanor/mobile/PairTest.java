/*
 * Robolectric tests of pairing and of the compatibility rules between phone and PC. The first test
 * drives the page bridge against live PcStandIn instances and reads each answer the page receives
 * through Page.take. The others call Compatibility directly. Each descriptor is built from a build
 * number, the lowest build the peer must have, and a protocol range.
 */
package app.lordanor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.PcStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PairTest {
    /**
     * Gives the phone the same descriptor shape as a PC's, tagged with the android platform. The
     * issue targets checked below are android for the phone and windows for the PC.
     */
    static JSONObject phone(long build, long minimumPeerBuild, int protocolMin, int protocolMax) throws Exception {
        return PcStandIn.descriptor(build, minimumPeerBuild, protocolMin, protocolMax).put("platform", "android");
    }

    @Test public void pairsWithAFittingPcAndRefusesAPcThatNeedsANewerPhone() throws Exception {
        Page page = Page.start();
        PcStandIn fits = new PcStandIn(0, Files.createTempDirectory("pc").toFile(), PcStandIn.descriptor(120, 1, 1, 2));
        // Differs from the fitting PC only in demanding phone build 5 instead of 1, which the test
        // expects the phone not to meet.
        PcStandIn demanding = new PcStandIn(0, Files.createTempDirectory("pc").toFile(), PcStandIn.descriptor(120, 5, 1, 2));
        try {
            page.bridge.pair(fits.code());
            JSONObject report = page.take("pair").getJSONObject("data");
            assertEquals("compatible", report.getString("status"));
            assertEquals(fits.deviceId, report.getString("deviceId"));
            page.bridge.pair(demanding.code());
            assertTrue(page.take("pair").getString("error").startsWith("需要更新手机 App"));
            assertEquals(5, page.take("report").getJSONObject("data").getJSONArray("issues").getJSONObject(0).getLong("minimumBuild"));
            page.bridge.pair("not a pairing code");
            assertEquals("连接口令无效，请重新扫描或粘贴电脑端显示的口令", page.take("pair").getString("error"));
        } finally { fits.stop(); demanding.stop(); }
    }

    @Test public void protocolRangesThatDoNotOverlapBlameThePhoneFirst() throws Exception {
        // Ranges 2–3 and 4–5 share no protocol, so one issue comes back, aimed at the side with
        // the lower range; swapping the ranges moves the issue to the PC.
        JSONObject report = Compatibility.assess(phone(10, 0, 2, 3), PcStandIn.descriptor(10, 0, 4, 5));
        assertEquals(1, report.getJSONArray("issues").length());
        assertEquals("android", report.getJSONArray("issues").getJSONObject(0).getString("target"));
        report = Compatibility.assess(phone(10, 0, 4, 5), PcStandIn.descriptor(10, 0, 2, 3));
        assertEquals("windows", report.getJSONArray("issues").getJSONObject(0).getString("target"));
    }

    @Test public void eachSidesMinimumBuildAppliesToTheOtherAndTheMessageNamesBoth() throws Exception {
        // Phone build 100 is below the PC's minimum of 120, and PC build 150 is below the phone's
        // 200. Two issues come back, the phone's first.
        JSONObject report = Compatibility.assess(phone(100, 200, 1, 2), PcStandIn.descriptor(150, 120, 1, 2));
        assertEquals("incompatible", report.getString("status"));
        assertEquals(120, report.getJSONArray("issues").getJSONObject(0).getLong("minimumBuild"));
        assertEquals(200, report.getJSONArray("issues").getJSONObject(1).getLong("minimumBuild"));
        assertTrue(report.getString("message").startsWith("手机 App 和电脑端都需要更新。"));
        assertTrue(report.getString("message").contains("更新电脑端"));
        // Equal values pass: 120 meets the PC's 120, and 150 meets the phone's 150.
        assertTrue(Compatibility.assess(phone(120, 150, 1, 2), PcStandIn.descriptor(150, 120, 1, 2)).getBoolean("canUse"));
    }

    @Test public void legacyPeerAndCompatibilityBlockWithoutServer() throws Exception {
        // With no PC descriptor the peer counts as legacy, and it is usable only while the phone
        // demands build 0; demanding 1 blocks it.
        JSONObject legacy = Compatibility.assess(phone(10, 0, 1, 2), null);
        assertTrue(legacy.getBoolean("legacy"));
        assertTrue(legacy.getBoolean("canUse"));
        assertFalse(Compatibility.assess(phone(10, 1, 1, 2), null).getBoolean("canUse"));

        Page page = Page.start();
        Compatibility compatibility = new Compatibility(page.activity);
        // An empty compatibility object is not taken as legacy: accept throws, yet the device id
        // is still recorded.
        Compatibility.Failure failure = assertThrows(Compatibility.Failure.class,
            () -> compatibility.accept("pc-1", new JSONObject().put("compatibility", new JSONObject())));
        assertEquals("无法读取电脑版本信息", failure.report.getJSONArray("issues").getJSONObject(0).getString("reason"));
        assertFalse(failure.report.getBoolean("legacy"));
        assertEquals("pc-1", compatibility.deviceId);
    }
}
