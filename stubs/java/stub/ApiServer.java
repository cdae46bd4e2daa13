/*
 * Stand-in for the app's server (https://service.example/api/), for the tests and the start command.
 * A small working replacement on the JDK's HttpsServer, with the self-signed certificate for
 * service.example in stubs/data/stub.p12 (password "stubpass"): it reads its users, tools, vehicles and
 * sites from stubs/data/data.json and each record's documents from stubs/data/files/<kind>/<id>/,
 * opens a session cookie on logintl, and keeps clockings and take/return logs per user, which change
 * what later calls return. The app reaches it through the JVM's https.proxyHost and https.proxyPort,
 * which point at this stand-in's own CONNECT tunnel, and trusts it through the context in tls.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    private final File dir;
    private final JSONObject data;
    private final HttpsServer server;
    private final ServerSocket tunnel;
    /** Serves this stand-in's certificate and trusts it, for clients too. */
    public final SSLContext tls;
    /** Session cookie value to user name. */
    private final Map<String, String> sessions = new HashMap<>();
    /** User name to the type of that user's last clocking (1 out, 0 in). */
    private final Map<String, Integer> lastClocking = new HashMap<>();
    /** Every clocking and take/return log received, in order. */
    public final JSONArray clockings = new JSONArray();
    public final JSONArray logs = new JSONArray();

    public ApiServer(File dir, int port) throws IOException, JSONException, GeneralSecurityException {
        this.dir = dir;
        data = new JSONObject(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), StandardCharsets.UTF_8));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "stub.p12"))) {
            keys.load(in, "stubpass".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "stubpass".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/", this::handle);
        server.start();
        tunnel = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(this::acceptTunnels);
    }

    /** The port of the CONNECT tunnel, which clients use as their HTTPS proxy. */
    public int port() {
        return tunnel.getLocalPort();
    }

    public void stop() {
        try {
            tunnel.close();
        } catch (IOException ignored) {
        }
        server.stop(0);
    }

    private static void daemon(Runnable work) {
        Thread t = new Thread(work);
        t.setDaemon(true);
        t.start();
    }

    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                daemon(() -> connect(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers a CONNECT, whatever host it names, and pipes the bytes to and from the HTTPS server. */
    private void connect(Socket client) {
        try (Socket c = client; Socket s = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            // the request ends at its first empty line
            for (int n = 0, b; n < 4 && (b = in.read()) != -1; ) n = (b == '\r' || b == '\n') ? n + 1 : 0;
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> {
                try {
                    in.transferTo(s.getOutputStream());
                    s.shutdownOutput();
                } catch (IOException ignored) {
                }
            });
            s.getInputStream().transferTo(c.getOutputStream());
        } catch (IOException ignored) {
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String call = ex.getRequestURI().getPath().substring("/api/".length());
        try {
            Map<String, String> p = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String user = sessions.get(cookie(ex.getRequestHeaders().getFirst("Cookie")));
            if (call.equals("logintl")) {
                send(ex, 200, login(ex, p.get("tl")));
            } else if (user == null) {
                send(ex, 403, result(0));
            } else if (call.endsWith("/files")) {
                JSONObject rec = record(call, p.get("id"));
                if (rec == null) send(ex, 404, result(0));
                else send(ex, 200, zip(call, rec.getInt("id")));
            } else {
                send(ex, 200, answer(call, user, p).toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | RuntimeException e) {
            send(ex, 400, result(0));
        }
    }

    private JSONObject answer(String call, String user, Map<String, String> p) throws JSONException, IOException {
        switch (call) {
            case "fichajes/last":
                return new JSONObject().put("r", 1).put("t", lastClocking.getOrDefault(user, 1));
            case "fichajes/fichar": {
                int type = Integer.parseInt(p.get("tipo"));
                int site = Integer.parseInt(p.get("o"));
                if ((type != 0 && type != 1) || (site != -1 && site(site) == null)) return new JSONObject().put("r", 0);
                lastClocking.put(user, type);
                clockings.put(new JSONObject().put("u", user).put("tipo", type).put("o", site).put("obs", p.get("obs")).put("t", now()));
                return new JSONObject().put("r", 1);
            }
            case "obras/search":
                return search(p.get("vs"), Integer.parseInt(p.get("st")), Integer.parseInt(p.get("lm")));
            case "herramientas/get":
            case "vehiculos/get": {
                JSONObject rec = record(call, p.get("id"));
                if (rec == null) return new JSONObject().put("r", 0);
                return new JSONObject().put("r", 1).put("i", rec.getJSONObject("i"))
                        .put("s", zip(call, rec.getInt("id")).length).put("t", rec.getLong("t"));
            }
            case "logs/save":
                return save(user, p);
        }
        return new JSONObject().put("r", 0);
    }

    private byte[] login(HttpExchange ex, String tl) throws JSONException {
        JSONArray users = data.getJSONArray("usuarios");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("tl").equals(tl)) {
                String sid = UUID.randomUUID().toString();
                sessions.put(sid, users.getJSONObject(i).getString("nombre"));
                ex.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/");
                return result(1);
            }
        }
        return result(0);
    }

    private JSONObject search(String text, int start, int limit) throws JSONException {
        String filter = text == null ? "" : text.toLowerCase(Locale.ROOT);
        JSONArray sites = data.getJSONArray("obras");
        JSONArray page = new JSONArray();
        int found = 0;
        for (int i = 0; i < sites.length() && page.length() < limit; i++) {
            JSONObject site = sites.getJSONObject(i);
            if (site.getString("des").toLowerCase(Locale.ROOT).contains(filter)
                    || site.getString("dir").toLowerCase(Locale.ROOT).contains(filter)) {
                if (found++ >= start) page.put(site);
            }
        }
        return new JSONObject().put("r", 1).put("l", page);
    }

    /** A take (a=1) gives the record to the user at the site; a return (a=0) frees it. */
    private JSONObject save(String user, Map<String, String> p) throws JSONException {
        int take = Integer.parseInt(p.get("a"));
        JSONObject rec = record("1".equals(p.get("tipo")) ? "vehiculos" : "herramientas", p.get("h"));
        JSONObject site = site(Integer.parseInt(p.get("o")));
        if (rec == null || (take != 0 && take != 1)) return new JSONObject().put("r", 0);
        JSONObject info = rec.getJSONObject("i");
        info.put("u", take == 1 ? user : "").put("ob", take == 1 && site != null ? site.getString("des") : "");
        String note = p.get("obs");
        if (note != null && !note.trim().isEmpty()) {
            JSONArray notes = info.getJSONArray("los");
            JSONArray newest = new JSONArray().put(new JSONObject().put("obs", note).put("t", now()));
            for (int i = 0; i < notes.length(); i++) newest.put(notes.get(i));
            info.put("los", newest);
        }
        rec.put("t", Math.max(rec.getLong("t") + 1, System.currentTimeMillis() / 1000));
        logs.put(new JSONObject(p).put("u", user));
        return new JSONObject().put("r", 1);
    }

    private JSONObject record(String call, String id) throws JSONException {
        JSONArray records = data.getJSONArray(call.startsWith("vehiculos") ? "vehiculos" : "herramientas");
        for (int i = 0; i < records.length(); i++) {
            if (String.valueOf(records.getJSONObject(i).getInt("id")).equals(id)) return records.getJSONObject(i);
        }
        return null;
    }

    private JSONObject site(int id) throws JSONException {
        JSONArray sites = data.getJSONArray("obras");
        for (int i = 0; i < sites.length(); i++) {
            if (sites.getJSONObject(i).getInt("id") == id) return sites.getJSONObject(i);
        }
        return null;
    }

    /** The record's own documents, zipped in name order. */
    private byte[] zip(String call, int id) throws IOException {
        File[] files = new File(dir, "files/" + call.substring(0, call.indexOf('/')) + "/" + id).listFiles();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            if (files != null) {
                Arrays.sort(files);
                for (File f : files) {
                    zip.putNextEntry(new ZipEntry(f.getName()));
                    zip.write(Files.readAllBytes(f.toPath()));
                    zip.closeEntry();
                }
            }
        }
        return files == null || files.length == 0 ? new byte[0] : out.toByteArray();
    }

    private static byte[] result(int r) {
        return ("{\"r\":" + r + "}").getBytes(StandardCharsets.UTF_8);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date());
    }

    private static String cookie(String header) {
        if (header == null) return "";
        for (String part : header.split(";")) {
            if (part.trim().startsWith("SID=")) return part.trim().substring(4);
        }
        return "";
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
