/*
 * Stand-in for the update service, which cannot be had here: HTTPS on this machine with the
 * self-signed localhost certificate in stubs/update-server.p12 (password "stand-in"). It serves
 * /manifest.json, the envelope {payload, signature}: payload is the Base64 of a manifest (schema 1,
 * one android release for channel "test", one announcement), signature is SHA256withRSA over those
 * bytes with stubs/update-signing-key.pem, whose public key is in update-config.json. It serves the
 * package archive itself under /packages/, reading the file on each request; the manifest's size
 * and sha256 are taken from the archive at start.
 *
 * Start: java -cp <test class path> stubs.UpdateServer
 *        [--port 8443] [--archive target/update/app-update.apk] [--version 1.1.0] [--build 2]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateServer {
    public static final File STUBS = new File("stubs");
    private final HttpsServer server;
    private final File archive;
    private final PrivateKey key;
    private final String version, sha256;
    private final long build, size;

    public UpdateServer(int port, File archive, PrivateKey key, String version, long build) throws Exception {
        this.archive = archive;
        this.key = key;
        this.version = version;
        this.build = build;
        byte[] bytes = Files.readAllBytes(archive.toPath());
        size = bytes.length;
        StringBuilder hash = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) hash.append(String.format("%02x", value & 255));
        sha256 = hash.toString();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(new File(STUBS, "update-server.p12"))) { store.load(input, "stand-in".toCharArray()); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "stand-in".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/manifest.json", exchange -> reply(exchange, "application/json", envelope()));
        server.createContext("/packages/", exchange -> reply(exchange, "application/vnd.android.package-archive",
            Files.readAllBytes(archive.toPath())));
        server.start();
    }

    /** The key that signs manifests, read from a PKCS#8 PEM file. */
    public static PrivateKey key(File pem) throws Exception {
        String text = new String(Files.readAllBytes(pem.toPath()), StandardCharsets.US_ASCII)
            .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(text)));
    }

    private byte[] envelope() {
        try {
            long now = System.currentTimeMillis();
            String origin = "https://localhost:" + server.getAddress().getPort();
            JSONObject manifest = new JSONObject().put("schema", 1).put("generatedAt", now).put("expiresAt", now + 7L * 24 * 3600_000)
                .put("releases", new JSONArray().put(new JSONObject().put("platform", "android").put("channel", "test")
                    .put("packageId", "app.lordanor.mobile.staging").put("id", "android-" + version).put("version", version)
                    .put("buildCode", build).put("url", origin + "/packages/" + archive.getName()).put("size", size)
                    .put("sha256", sha256).put("notes", new JSONArray().put("修复连接电脑时的若干问题").put("上传附件更稳定"))))
                .put("announcements", new JSONArray().put(new JSONObject().put("id", "welcome-test").put("title", "测试渠道")
                    .put("body", "这是测试渠道的更新公告。").put("channels", new JSONArray().put("test"))
                    .put("platforms", new JSONArray().put("android"))));
            byte[] payload = manifest.toString().getBytes(StandardCharsets.UTF_8);
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(key);
            signer.update(payload);
            return new JSONObject().put("payload", Base64.getEncoder().encodeToString(payload))
                .put("signature", Base64.getEncoder().encodeToString(signer.sign())).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception error) { throw new IllegalStateException(error); }
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        int port = 8443;
        File archive = new File("target/update/app-update.apk");
        String version = "1.1.0";
        long build = 2;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--archive": archive = new File(args[++i]); break;
                case "--version": version = args[++i]; break;
                case "--build": build = Long.parseLong(args[++i]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        new UpdateServer(port, archive, key(new File(STUBS, "update-signing-key.pem")), version, build);
        System.out.println("update server stand-in on https://localhost:" + port + "/manifest.json serving " + archive);
    }
}
