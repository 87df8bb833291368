/*
 * Stand-in for the Windows PC app, which cannot be had here: a small HTTP server on this machine
 * that speaks the phone's peer link (see PeerLink). It prints its pairing code, checks the token,
 * answers hello with its version descriptor (or with none, as a legacy PC), really receives
 * uploads (uploadStart, uploadChunk, uploadFinish: offsets, size and SHA-256 checked, finished
 * files kept under their names in its folder), and accepts usage events, printing one line each.
 *
 * Start: java -cp <test class path> stubs.PcStandIn [--port 8765] [--folder target/pc-received]
 *        [--build 120] [--min-peer-build 1] [--protocol 1-2] [--legacy]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PcStandIn {
    public final String deviceId = "pc-" + UUID.randomUUID().toString().substring(0, 8);
    public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());
    private final String token = UUID.randomUUID().toString().replace("-", "");
    private final HttpServer server;
    private final File folder;
    private final JSONObject descriptor;
    private final Map<String, JSONObject> uploads = new ConcurrentHashMap<>();

    /** descriptor null plays a legacy PC that sends no compatibility block. */
    public PcStandIn(int port, File folder, JSONObject descriptor) throws Exception {
        this.folder = folder;
        this.descriptor = descriptor;
        new File(folder, ".parts").mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/rpc", this::handle);
        server.start();
    }

    public static JSONObject descriptor(long build, long minimumPeerBuild, int protocolMin, int protocolMax) throws Exception {
        return new JSONObject().put("platform", "windows").put("version", "1.2.0").put("buildCode", build)
            .put("protocolMin", protocolMin).put("protocolMax", protocolMax)
            .put("minimumPeerBuild", minimumPeerBuild).put("minimumPeerVersion", minimumPeerBuild > 1 ? "1.1.0" : "1.0.0");
    }

    public String code() throws Exception {
        return new JSONObject().put("host", "localhost").put("port", server.getAddress().getPort())
            .put("deviceId", deviceId).put("token", token).toString();
    }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        int status = 200;
        JSONObject answer;
        try (InputStream input = exchange.getRequestBody()) {
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 403;
                answer = new JSONObject().put("error", "配对口令不正确，请重新扫描电脑端二维码");
            } else {
                JSONObject request = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
                answer = answer(request.getString("method"), request.getJSONObject("params"));
            }
        } catch (Exception error) {
            status = 400;
            answer = new JSONObject();
            try { answer.put("error", String.valueOf(error.getMessage())); } catch (Exception ignored) { }
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    protected JSONObject answer(String method, JSONObject params) throws Exception {
        switch (method) {
            case "hello":
                return descriptor == null ? new JSONObject() : new JSONObject().put("compatibility", new JSONObject().put("server", descriptor));
            case "uploadStart": {
                for (Map.Entry<String, JSONObject> entry : uploads.entrySet())
                    if (entry.getValue().getLong("size") == params.getLong("size") && entry.getValue().getString("sha256").equals(params.getString("sha256")))
                        return new JSONObject().put("id", entry.getKey()).put("offset", part(entry.getKey()).length());
                String id = UUID.randomUUID().toString();
                uploads.put(id, params);
                part(id).delete();
                part(id).createNewFile();
                return new JSONObject().put("id", id).put("offset", 0);
            }
            case "uploadChunk": {
                String id = params.getString("id");
                JSONObject upload = upload(id);
                if (params.getLong("offset") != part(id).length()) throw new Exception("分块位置不符");
                byte[] data = Base64.getDecoder().decode(params.getString("data"));
                if (part(id).length() + data.length > upload.getLong("size")) throw new Exception("附件超过声明的大小");
                try (FileOutputStream output = new FileOutputStream(part(id), true)) { output.write(data); }
                return new JSONObject().put("offset", part(id).length());
            }
            case "uploadFinish": {
                String id = params.getString("id");
                JSONObject upload = upload(id);
                byte[] bytes = Files.readAllBytes(part(id).toPath());
                StringBuilder hash = new StringBuilder();
                for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) hash.append(String.format("%02x", value & 255));
                if (bytes.length != upload.getLong("size") || !hash.toString().equals(upload.getString("sha256")))
                    throw new Exception("附件大小或校验值不符");
                String name = new File(upload.getString("name")).getName();
                Files.move(part(id).toPath(), new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                uploads.remove(id);
                System.out.println("received " + name + " (" + bytes.length + " bytes)");
                return new JSONObject().put("id", id).put("name", name).put("size", bytes.length);
            }
            case "events": {
                JSONArray list = params.getJSONArray("events"), accepted = new JSONArray();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject event = list.getJSONObject(i);
                    if (event.optString("id").isEmpty() || event.optString("name").isEmpty()) continue;
                    events.add(event);
                    accepted.put(event.getString("id"));
                    System.out.println("event " + event.getString("name") + " " + event.optString("outcome") + " " + event.getString("id"));
                }
                return new JSONObject().put("accepted", accepted);
            }
            default:
                throw new Exception("未知请求 " + method);
        }
    }

    private JSONObject upload(String id) throws Exception {
        JSONObject upload = uploads.get(id);
        if (upload == null) throw new Exception("没有这个上传");
        return upload;
    }

    private File part(String id) { return new File(new File(folder, ".parts"), id); }

    public static void main(String[] args) throws Exception {
        int port = 8765;
        File folder = new File("target/pc-received");
        long build = 120, minimumPeerBuild = 1;
        int protocolMin = 1, protocolMax = 2;
        boolean legacy = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--folder": folder = new File(args[++i]); break;
                case "--build": build = Long.parseLong(args[++i]); break;
                case "--min-peer-build": minimumPeerBuild = Long.parseLong(args[++i]); break;
                case "--protocol": String[] range = args[++i].split("-"); protocolMin = Integer.parseInt(range[0]); protocolMax = Integer.parseInt(range[1]); break;
                case "--legacy": legacy = true; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        PcStandIn pc = new PcStandIn(port, folder, legacy ? null : descriptor(build, minimumPeerBuild, protocolMin, protocolMax));
        System.out.println("PC stand-in on port " + port + ", files go to " + folder);
        System.out.println("pairing code: " + pc.code());
    }
}
