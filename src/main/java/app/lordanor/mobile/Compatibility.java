/*
 * Builds this app's version descriptor from a bundled policy file and compares it with the
 * descriptor a Windows peer returns, producing a report that says whether the two can work
 * together and which side must update. The constructor reads the policy, builds client and checks
 * it. assess tests that the protocol ranges overlap and that each build meets the other side's
 * minimum, and report turns the resulting issues into a status and message. accept ties a report
 * to a device id, records it in last and deviceId, and throws Failure when the pair is unusable.
 */
package app.lordanor.mobile;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class Compatibility {
    /**
     * client is fixed after construction; last and deviceId are volatile so other threads see the
     * latest accept result.
     */
    final JSONObject client; volatile JSONObject last; volatile String deviceId;
    Compatibility(Activity activity) throws Exception {
        JSONObject config; try (InputStream input = activity.getAssets().open("compatibility-config.json");
            ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024]; int length; while ((length = input.read(buffer)) != -1) output.write(buffer, 0, length);
            config = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        }
        // Only schema 1 is accepted; a missing key makes getInt or getLong throw instead.
        if (config.getInt("schema") != 1) throw new Exception("版本兼容策略格式无效");
        PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        // The long version code is used on API 28 and above, the int versionCode below that.
        client = new JSONObject().put("platform", "android").put("version", packageInfo.versionName)
            .put("buildCode", Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode)
            .put("protocolMin", config.getInt("protocolMin")).put("protocolMax", config.getInt("protocolMax"))
            .put("minimumPeerBuild", config.getLong("windowsMinimumBuild"))
            .put("minimumPeerVersion", config.getString("windowsMinimumVersion"));
        // Checking its own descriptor makes a malformed policy fail construction.
        validate(client, "android");
    }
    /**
     * Rejects null, a wrong platform, version strings over 80 characters, negative builds, and a
     * protocol range outside 1 to 10000 or inverted; missing fields throw from the getters.
     */
    static void validate(JSONObject value, String expectedPlatform) throws Exception {
        if (value == null || !expectedPlatform.equals(value.getString("platform")) || value.getString("version").length() > 80
            || value.getLong("buildCode") < 0 || value.getInt("protocolMin") < 1 || value.getInt("protocolMax") > 10000
            || value.getInt("protocolMin") > value.getInt("protocolMax") || value.getLong("minimumPeerBuild") < 0
            || value.getString("minimumPeerVersion").length() > 80) throw new Exception("版本信息无效");
    }
    /**
     * minimumBuild 0 and an empty minimumVersion mark issues that have no version threshold.
     */
    static JSONObject issue(String target, String reason, long minimumBuild, String minimumVersion) throws Exception {
        return new JSONObject().put("target", target).put("reason", reason).put("minimumBuild", minimumBuild)
            .put("minimumVersion", minimumVersion).put("instruction", target.equals("android")
            ? "请在手机 ChatGo 的「设置 → 软件更新」中更新 App。" : "请在电脑 ChatGo 连接面板的「软件更新」中更新电脑端。");
    }
    static JSONObject assess(JSONObject clientInfo, JSONObject serverInfo) throws Exception {
        validate(clientInfo, "android"); boolean legacy = serverInfo == null;
        // A missing descriptor is treated as a legacy peer: build 0, protocol 1 to 1, and no
        // minimums of its own.
        if (legacy) serverInfo = new JSONObject().put("platform", "windows").put("version", "旧版（未提供版本）")
            .put("buildCode", 0).put("protocolMin", 1).put("protocolMax", 1)
            .put("minimumPeerBuild", 0).put("minimumPeerVersion", "");
        JSONArray issues = new JSONArray();
        // Invalid peer info gives one windows issue and skips every other check.
        try { validate(serverInfo, "windows"); } catch (Exception error) {
            issues.put(issue("windows", "无法读取电脑版本信息", 0, ""));
            return report(clientInfo, serverInfo, issues, legacy);
        }
        int androidMax = clientInfo.getInt("protocolMax"), windowsMin = serverInfo.getInt("protocolMin");
        int windowsMax = serverInfo.getInt("protocolMax"), androidMin = clientInfo.getInt("protocolMin");
        // At most one protocol issue, with the phone checked first: phone 2 to 3 against computer
        // 4 to 5 gives 3 < 4, so the phone must update.
        if (androidMax < windowsMin) issues.put(issue("android", "手机通信协议过旧", 0, ""));
        else if (windowsMax < androidMin) issues.put(issue("windows", "电脑通信协议过旧", 0, ""));
        // Each side's minimum applies to the other's build: a peer minimumPeerBuild of 120 against
        // a phone buildCode of 100 adds a phone issue with minimumBuild 120.
        long androidRequired = serverInfo.getLong("minimumPeerBuild"), windowsRequired = clientInfo.getLong("minimumPeerBuild");
        if (clientInfo.getLong("buildCode") < androidRequired)
            issues.put(issue("android", "手机低于电脑要求的最低版本", androidRequired, serverInfo.getString("minimumPeerVersion")));
        if (serverInfo.getLong("buildCode") < windowsRequired)
            issues.put(issue("windows", "电脑低于手机要求的最低版本", windowsRequired, clientInfo.getString("minimumPeerVersion")));
        return report(clientInfo, serverInfo, issues, legacy);
    }
    static JSONObject report(JSONObject clientInfo, JSONObject serverInfo, JSONArray issues, boolean legacy) throws Exception {
        boolean android = false, windows = false;
        for (int i = 0; i < issues.length(); i += 1) {
            android |= "android".equals(issues.getJSONObject(i).getString("target"));
            windows |= "windows".equals(issues.getJSONObject(i).getString("target"));
        }
        // The title is used only when issues exist, and then at least one target flag is set.
        String title = android && windows ? "手机 App 和电脑端都需要更新" : android ? "需要更新手机 App" : "需要更新电脑端";
        // status, canUse and code all depend only on whether any issue exists; the message adds
        // one instruction per target.
        return new JSONObject().put("schema", 1).put("status", issues.length() == 0 ? "compatible" : "incompatible")
            .put("canUse", issues.length() == 0).put("code", issues.length() == 0 ? "COMPATIBLE" : "VERSION_INCOMPATIBLE")
            .put("client", clientInfo).put("server", serverInfo).put("legacy", legacy).put("issues", issues)
            .put("message", issues.length() == 0 ? "版本兼容" : title + "。"
                + (android ? "请在手机 ChatGo 的「设置 → 软件更新」中更新 App。" : "")
                + (windows ? "请在电脑 ChatGo 连接面板的「软件更新」中更新电脑端。" : ""));
    }
    JSONObject accept(String expectedDeviceId, JSONObject response) throws Exception {
        // A response without compatibility is assessed as a legacy peer.
        JSONObject compatibility = response.optJSONObject("compatibility");
        JSONObject server = compatibility == null ? null : compatibility.optJSONObject("server");
        // A compatibility block without server info is treated as invalid, not as a legacy peer.
        if (response.has("compatibility") && server == null) server = new JSONObject();
        JSONObject report = assess(client, server); report.put("deviceId", expectedDeviceId);
        // last and deviceId are set before the throw, so a failed report stays readable
        // afterwards.
        deviceId = expectedDeviceId; last = report;
        if (!report.getBoolean("canUse")) throw new Failure(report);
        return report;
    }
    static final class Failure extends Exception {
        /**
         * The exception message comes from the report's message, and the whole report is kept for
         * callers.
         */
        final JSONObject report; Failure(JSONObject value) { super(value.optString("message", "版本不兼容")); report = value; }
    }
}
