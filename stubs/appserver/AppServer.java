// Stand-in for the app server (AppServer.dll, the JSON API server and the integration server), which cannot be had:
// a small HTTP server that computes each answer from the request and its data folder; no canned answers.
// It serves the commands the client sends and nothing else.
//
// Data folder layout:
//   apps/<AppName>/forms/*.rap       the app's forms; App.rap is sent first (login lists the folders in apps/);
//                                    ${SERVER} in a form is sent as this server's address (http://127.0.0.1:PORT)
//   apps/<AppName>/Images|Videos|Sounds/*   files sent by get_file ("Images\x.png")
//   apps/<AppName>/Labels/*          label files (getapp "prints", getfile)
//   apps/<AppName>/Imports/<table>   import table files, named like the import table (getapp "imports", csv)
//   data/server.db                   server tables (SQLite), one per cdsId: Unique_Id INTEGER PRIMARY KEY,
//                                    last_changed DATETIME, then the fields named by their cdsId
//   data/server.sql                  optional: SQL statements (";"-separated) run when data/server.db is created
//   data/received/                   what the client sends: images (SendImg, img), tables (tbl), uploads, databases (db)
//   downloads/<name>                 files for a plain GET of http://127.0.0.1:PORT/.../<name> (DownloadTask)
// The app's Version= line (App.rap, app section) answers checkver; status asks for a reload (1) when the version
// a device checked in with differs from it.
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppServer {
    /** Lines per csv page. */
    static final int PAGE_LINES = 500;

    private final File dataFolder;
    private final int port;
    private HttpServer server;
    private ServerTables tables;
    /** appid/app/table -> checksum of the import file the device confirmed with crc. */
    private final Map<String, String> confirmed = new HashMap<>();
    /** appid/app -> app version the device checked in with. */
    private final Map<String, String> checkedIn = new HashMap<>();

    /** port 0 takes any free port. */
    public AppServer(File dataFolder, int port) {
        this.dataFolder = dataFolder;
        this.port = port;
    }

    public void start() throws Exception {
        tables = new ServerTables(new File(dataFolder, "data/server.db"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() throws Exception {
        server.stop(0);
        tables.close();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** args: port, data folder. */
    public static void main(String[] args) throws Exception {
        AppServer appServer = new AppServer(new File(args[1]), Integer.parseInt(args[0]));
        appServer.start();
        System.out.println("App server stand-in on http://127.0.0.1:" + appServer.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String cmd = exchange.getRequestHeaders().getFirst("cmd");
        if (cmd != null) {
            headerCommand(exchange, cmd, body);
        } else if (exchange.getRequestMethod().equals("GET")) {
            String path = exchange.getRequestURI().getPath();
            File file = new File(dataFolder, "downloads/" + path.substring(path.lastIndexOf('/') + 1));
            if (file.isFile())
                send(exchange, 200, Files.readAllBytes(file.toPath()), "application/octet-stream");
            else
                send(exchange, 404, new byte[0], "text/plain");
        } else {
            JSONObject reply = new JSONObject();
            try {
                JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                if (request.has("Object")) {
                    // old CDS API: the request and the reply are JSON text under "Object"
                    reply.put("error", "");
                    reply.put("Object", tables.oldApi(new JSONObject(request.getString("Object"))).toString());
                } else {
                    reply.put("error", "");
                    command(request.getString("cmd"), request, reply);
                }
            } catch (Exception e) {
                reply = new JSONObject();
                try {
                    reply.put("error", message(e));
                } catch (Exception ignored) {
                }
            }
            send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }
    }

    private void command(String cmd, JSONObject request, JSONObject reply) throws Exception {
        String app = request.optString("app");
        switch (cmd) {
            case "ping":
                reply.put("ok", "1");
                break;
            case "login": {
                if (request.optString("key").isEmpty())
                    throw new RuntimeException("Missing activation key");
                JSONArray apps = new JSONArray();
                for (String name : sortedNames(new File(dataFolder, "apps")))
                    if (new File(dataFolder, "apps/" + name).isDirectory())
                        apps.put(new JSONObject().put("name", name));
                reply.put("apps", apps);
                break;
            }
            case "lic":
                throw new RuntimeException("The stand-in server gives no licences");
            case "report_error":
            case "release":
                break;
            case "getapp": {
                File folder = appFolder(app);
                reply.put("expiry", LocalDate.now().minusDays(1).toString());
                reply.put("offline", "0");
                String device = request.optString("devicename");
                reply.put("devicename", device.isEmpty() ? "Device " + request.optString("appid") : device);
                reply.put("images", fileList(new File(folder, "Images"), false));
                reply.put("videos", fileList(new File(folder, "Videos"), false));
                reply.put("sounds", fileList(new File(folder, "Sounds"), false));
                JSONArray imports = fileList(new File(folder, "Imports"), true);
                JSONArray prints = fileList(new File(folder, "Labels"), true);
                JSONArray forms = new JSONArray();
                List<String> names = sortedNames(new File(folder, "forms"));
                if (names.remove("App.rap"))
                    names.add(0, "App.rap");
                for (String name : names)
                    if (name.endsWith(".rap"))
                        forms.put(new JSONObject().put("name", name)
                                .put("data", read(new File(folder, "forms/" + name)).replace("${SERVER}", "http://127.0.0.1:" + getPort()))
                                .put("imports", imports).put("prints", prints));
                reply.put("forms", forms);
                break;
            }
            case "getfile":
                reply.put("data", Base64.getEncoder().encodeToString(
                        Files.readAllBytes(existing(new File(appFolder(app), "Labels/" + request.getString("filename"))).toPath())));
                break;
            case "checkver": {
                String version = version(app);
                if (!version.isEmpty())
                    reply.put("ver", version);
                break;
            }
            case "checkin":
                checkedIn.put(request.optString("appid") + "/" + app, request.optString("appver"));
                break;
            case "status": {
                String version = checkedIn.get(request.optString("appid") + "/" + app);
                reply.put("status", version != null && !version.equals(version(app)) ? 1 : 0);
                break;
            }
            case "csv": {
                String table = request.getString("filename");
                File file = existing(new File(appFolder(app), "Imports/" + table));
                String checksum = md5(Files.readAllBytes(file.toPath()));
                List<String> lines = new ArrayList<>();
                // unchanged since the device confirmed it: nothing to send
                if (request.optInt("force") == 1 || !checksum.equals(confirmed.get(request.optString("appid") + "/" + app + "/" + table)))
                    for (String line : read(file).split("\r?\n"))
                        if (!line.isEmpty())
                            lines.add(line);
                int offset = Math.min(request.optInt("offset"), lines.size());
                int end = Math.min(lines.size(), offset + PAGE_LINES);
                reply.put("data", String.join("\r\n", lines.subList(offset, end)));
                reply.put("count", end - offset);
                reply.put("offset", end < lines.size() ? end : 0);
                reply.put("append", "0");
                reply.put("filechecksum", checksum);
                break;
            }
            case "crc":
                confirmed.put(request.optString("appid") + "/" + app + "/" + request.getString("filename"), request.getString("filechecksum"));
                break;
            case "SendImg":
                Files.write(received(request.getString("filename")).toPath(), Base64.getMimeDecoder().decode(request.getString("data")));
                break;
            case "CheckImg":
                if (!received(request.getString("filename")).isFile())
                    throw new RuntimeException("Image " + request.getString("filename") + " was not received");
                break;
            case "tbl": {
                String data = request.getString("data");
                int count = 0;
                for (String line : data.split("\r\n"))
                    if (!line.isEmpty())
                        count++;
                if (count != request.getInt("count"))
                    throw new RuntimeException("Received " + count + " rows of " + request.getInt("count"));
                String name = request.optString("customname");
                Files.write(received(name.isEmpty() ? request.getString("filename") : name).toPath(), data.getBytes(StandardCharsets.UTF_8));
                break;
            }
            case "Struct":
                tables.struct(request, reply);
                break;
            case "Search":
                tables.search(request, reply);
                break;
            case "Save":
                tables.save(request, reply);
                break;
            case "Operation":
                tables.operation(request, reply);
                break;
            default:
                throw new RuntimeException("Unknown command " + cmd);
        }
    }

    /** Commands whose parameters come as request headers: the body is a file. */
    private void headerCommand(HttpExchange exchange, String cmd, byte[] body) throws IOException {
        try {
            String fileName = exchange.getRequestHeaders().getFirst("filename");
            switch (cmd) {
                case "get_file": {
                    File file = new File(appFolder(exchange.getRequestHeaders().getFirst("app")), fileName.replace('\\', '/'));
                    if (!file.isFile()) {
                        exchange.getResponseHeaders().set("status", "not found");
                        send(exchange, 200, new byte[0], "application/octet-stream");
                        return;
                    }
                    exchange.getResponseHeaders().set("status", "ok");
                    send(exchange, 200, Files.readAllBytes(file.toPath()), "application/octet-stream");
                    return;
                }
                case "img":
                case "upload":
                    Files.write(received(fileName).toPath(), body);
                    exchange.getResponseHeaders().set("status", "ok");
                    send(exchange, 200, "{\"error\":\"\"}".getBytes(StandardCharsets.UTF_8), "application/json");
                    return;
                case "db": {
                    // keeps the device's database, runs the sync script on it and sends it back
                    File file = received("RTDatabase-" + exchange.getRequestHeaders().getFirst("devicename") + ".db");
                    Files.write(file.toPath(), body);
                    String script = exchange.getRequestHeaders().getFirst("script");
                    if (script != null && !script.isEmpty()) {
                        try (Connection db = org.sqlite.JDBC.createConnection("jdbc:sqlite:" + file.getPath(), new Properties());
                             Statement statement = db.createStatement()) {
                            statement.executeUpdate(script);
                        }
                    }
                    exchange.getResponseHeaders().set("status", "ok");
                    send(exchange, 200, Files.readAllBytes(file.toPath()), "application/octet-stream");
                    return;
                }
                default:
                    throw new RuntimeException("Unknown command " + cmd);
            }
        } catch (Exception e) {
            exchange.getResponseHeaders().set("status", "error");
            exchange.getResponseHeaders().set("error", message(e));
            send(exchange, 200, new byte[0], "text/plain");
        }
    }

    private File appFolder(String app) {
        File folder = new File(dataFolder, "apps/" + app);
        if (app == null || app.isEmpty() || !folder.isDirectory())
            throw new RuntimeException("Unknown app " + app);
        return folder;
    }

    /** The Version= line of the app section of App.rap, "" when there is none. */
    private String version(String app) throws IOException {
        List<String> lines = Arrays.asList(read(new File(appFolder(app), "forms/App.rap")).split("[\r\n]+"));
        int begin = lines.lastIndexOf("app begin");
        int end = lines.lastIndexOf("app end");
        for (int i = begin + 1; begin != -1 && i < end; i++)
            if (lines.get(i).startsWith("Version="))
                return lines.get(i).substring("Version=".length());
        return "";
    }

    private File received(String name) {
        File folder = new File(dataFolder, "data/received");
        folder.mkdirs();
        return new File(folder, new File(name).getName());
    }

    private static File existing(File file) {
        if (!file.isFile())
            throw new RuntimeException("No file " + file.getName());
        return file;
    }

    private static List<String> sortedNames(File folder) {
        String[] names = folder.list();
        List<String> list = new ArrayList<>(names == null ? List.of() : Arrays.asList(names));
        list.sort(null);
        return list;
    }

    /** [{filename}] or [{filename, checksum}] of the files in folder. */
    private static JSONArray fileList(File folder, boolean withChecksum) throws Exception {
        JSONArray list = new JSONArray();
        for (String name : sortedNames(folder)) {
            File file = new File(folder, name);
            if (!file.isFile())
                continue;
            JSONObject entry = new JSONObject().put("filename", name);
            if (withChecksum)
                entry.put("checksum", md5(Files.readAllBytes(file.toPath())));
            list.put(entry);
        }
        return list;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    static String message(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
            exchange.getResponseBody().write(body);
        exchange.close();
    }
}
