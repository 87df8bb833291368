/*
 * The phone's link to the paired PC. The pairing code, which the PC shows as a QR code and offers
 * to paste, is one JSON object: {"host": address on the local network, "port": number,
 * "deviceId": the PC's id, "token": the pairing token}. Every call is one HTTP POST to
 * http://host:port/rpc carrying {"method", "params"} and the token as a bearer credential; the PC
 * answers 200 with the JSON result, or another status with {"error": message}.
 */
package app.lordanor.mobile;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class PeerLink implements MediaFiles.RPC {
    /** The paired PC (host, port, deviceId, token), or null while unpaired. */
    private volatile JSONObject peer;

    /** Reads a pairing code; anything else is refused with the message the page shows. */
    static JSONObject code(String text) throws Exception {
        try {
            JSONObject code = new JSONObject(text.trim());
            int port = code.getInt("port");
            if (code.getString("host").isEmpty() || port < 1 || port > 65535 || code.getString("deviceId").isEmpty()
                || code.getString("token").isEmpty()) throw new Exception();
            return code;
        } catch (Exception error) { throw new Exception("连接口令无效，请重新扫描或粘贴电脑端显示的口令"); }
    }

    /**
     * Sends hello with the phone's descriptor and hands the PC's answer to accept; the PC is kept
     * only when the versions fit.
     */
    JSONObject pair(String text, Compatibility compatibility) throws Exception {
        JSONObject candidate = code(text);
        peer = null;
        JSONObject answer = request(candidate, "hello",
            new JSONObject().put("compatibility", new JSONObject().put("client", compatibility.client)));
        JSONObject report = compatibility.accept(candidate.getString("deviceId"), answer);
        peer = candidate;
        return report;
    }

    @Override public JSONObject call(String method, JSONObject params) throws Exception {
        JSONObject current = peer;
        if (current == null) throw new Exception("请先连接电脑");
        return request(current, method, params);
    }

    private static JSONObject request(JSONObject pc, String method, JSONObject params) throws Exception {
        byte[] body = new JSONObject().put("method", method).put("params", params).toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL("http", pc.getString("host"), pc.getInt("port"), "/rpc").openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(30_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Authorization", "Bearer " + pc.getString("token"));
            connection.setFixedLengthStreamingMode(body.length);
            int status;
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
                status = connection.getResponseCode();
            } catch (java.io.IOException error) { throw new Exception("无法连接电脑，请确认电脑端已打开并与手机在同一网络"); }
            JSONObject answer;
            try (InputStream input = status == 200 ? connection.getInputStream() : connection.getErrorStream()) {
                answer = new JSONObject(new String(AppUpdates.read(input, 1_000_000), StandardCharsets.UTF_8));
            }
            if (status != 200) throw new Exception(answer.optString("error", "电脑端返回错误"));
            return answer;
        } finally { connection.disconnect(); }
    }
}
