/*
 * Stand-in for the self-hosted tavern chat server (the real one can't be had here). Run with
 *   java stubs/TavernStub.java <port> [user:pass] [apk-dir]
 * It listens on 127.0.0.1 only and serves: / a chat page whose script calls the app's JavaScript
 * interface (window.Tavernium.replyDone) when a reply is done; /assets/app.js, app.css, logo.png;
 * /files/notes with Content-Disposition; /npm/... jsDelivr-style files; and
 * /api/apps/<appId>/releases.json built from <apk-dir>/<appId>-<versionName>-<versionCode>.apk
 * (size and sha256 computed from each file), served under /apks/. With user:pass every request
 * needs that Basic auth.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TavernStub {
    static final String PAGE = "<!doctype html><html><head><link rel=stylesheet href=/assets/app.css>"
            + "<script src=/assets/app.js></script></head><body><img src=/assets/logo.png>"
            + "<div id=log></div><input id=msg><button onclick=send()>发送</button>"
            + "<a href=/files/notes>下载笔记</a></body></html>";
    static final String SCRIPT = "var n=0;function send(){fetch('/api/chat',{method:'POST',"
            + "body:document.getElementById('msg').value}).then(r=>r.text()).then(t=>{"
            + "document.getElementById('log').textContent+=t;n++;"
            + "if(window.Tavernium)window.Tavernium.replyDone('reply-'+n);});}";

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String auth = args.length > 1 && !args[1].isEmpty()
                ? "Basic " + Base64.getEncoder().encodeToString(args[1].getBytes(StandardCharsets.UTF_8)) : null;
        File apks = new File(args.length > 2 ? args[2] : "target/update-apks");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, auth, apks);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("tavern stub on http://127.0.0.1:" + port + "/");
    }

    static void handle(HttpExchange exchange, String auth, File apks) throws Exception {
        if (auth != null && !auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"tavern\"");
            send(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        String path = exchange.getRequestURI().getPath();
        Matcher releases = Pattern.compile("/api/apps/([\\w.-]+)/releases\\.json").matcher(path);
        if (path.equals("/")) send(exchange, 200, "text/html; charset=utf-8", utf8(PAGE));
        else if (path.equals("/assets/app.js")) send(exchange, 200, "application/javascript", utf8(SCRIPT));
        else if (path.equals("/assets/app.css")) send(exchange, 200, "text/css", utf8("body{font-family:sans-serif}"));
        else if (path.equals("/assets/logo.png")) send(exchange, 200, "image/png", Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="));
        else if (path.equals("/api/chat")) {
            String said = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            send(exchange, 200, "text/plain; charset=utf-8", utf8("酒馆回复：" + said));
        } else if (path.equals("/files/notes")) {
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"tavern-notes.txt\"");
            send(exchange, 200, "text/plain", utf8("tavern notes\n"));
        } else if (path.startsWith("/npm/")) {
            // Any /npm/ path gets a one-line comment script naming that path, whatever package or
            // version it asks for, unlike jsDelivr, which returns the real file or a 404.
            send(exchange, 200, "application/javascript", utf8("/* mirror " + path + " */"));
        } else if (releases.matches()) {
            send(exchange, 200, "application/json", utf8(releasesJson(apks, releases.group(1))));
        } else if (path.startsWith("/apks/") && new File(apks, path.substring(6)).isFile()) {
            send(exchange, 200, "application/vnd.android.package-archive",
                    Files.readAllBytes(new File(apks, path.substring(6)).toPath()));
        } else send(exchange, 404, "text/plain", utf8("not found"));
    }

    static String releasesJson(File dir, String appId) throws Exception {
        Pattern name = Pattern.compile(Pattern.quote(appId) + "-([0-9][^-]*)-(\\d+)\\.apk");
        StringBuilder json = new StringBuilder("{\"releases\":[");
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            Matcher m = name.matcher(f.getName());
            if (!m.matches()) continue;
            byte[] body = Files.readAllBytes(f.toPath());
            String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body));
            if (json.charAt(json.length() - 1) == '}') json.append(',');
            json.append("{\"versionName\":\"").append(m.group(1)).append("\",\"versionCode\":").append(m.group(2))
                    .append(",\"url\":\"/apks/").append(f.getName()).append("\",\"size\":").append(body.length)
                    .append(",\"sha256\":\"").append(sha).append("\"}");
        }
        return json.append("]}").toString();
    }

    static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
