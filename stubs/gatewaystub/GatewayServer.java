/*
 * Stand-in for the home gateway (its /sdk.cgi, /network.cgi, /get.dat, /send.dat and pages), for
 * running the app here; not the real gateway. It holds everything in memory, loaded from
 * gateway.json next to this file. No authentication. Answers are UTF-8 bytes with no charset in
 * Content-Type, so both ways the app decodes them give the same text.
 * Run: java -Dgateway.address=127.0.0.2:8080 gatewaystub.GatewayServer (port 0 = any free port);
 * -Dgateway.delay=<ms> holds every answer that long.
 */
package gatewaystub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import static java.nio.charset.StandardCharsets.UTF_8;

public class GatewayServer {
    /** Keys that name an element of the document's arrays (jsonsetall upserts, jsondel deletes by them). */
    private static final Set<String> IDS = Set.of("title", "uid", "token", "dev", "if", "ch", "target");
    private static final String[] MSG = {"OK", "Unknown", "Invalid_UID"};

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final JsonObject data, config, userCodes, settings;
    private final JsonArray devices, events = new JsonArray();
    private final List<String> requests = new ArrayList<>();
    private JsonObject document, userData, backup;
    private long ts = System.currentTimeMillis() / 1000;
    private int sceneReports, sceneTotal, sceneDone, sceneSuccess = 1, updating;
    /** Milliseconds every answer is held back (system property gateway.delay). */
    public volatile int delayMs = Integer.getInteger("gateway.delay", 0);

    public static void main(String[] args) throws IOException {
        GatewayServer g = start(System.getProperty("gateway.address", "127.0.0.2:8080"));
        System.out.println("Gateway stand-in on " + g.server.getAddress());
    }

    /** Starts a gateway on "host:port" (port 0 = any free port); the app's LAN login takes "host:" + port(). */
    public static GatewayServer start(String hostPort) throws IOException {
        return new GatewayServer(hostPort);
    }

    private GatewayServer(String hostPort) throws IOException {
        try (Reader r = new InputStreamReader(GatewayServer.class.getResourceAsStream("/gatewaystub/gateway.json"), UTF_8)) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        }
        devices = data.getAsJsonArray("devices");
        devices.forEach(d -> fill(d.getAsJsonObject()));
        config = data.getAsJsonObject("config");
        userCodes = data.getAsJsonObject("usercodes");
        settings = data.getAsJsonObject("settings");
        userData = data.getAsJsonObject("userdata");
        document = data.getAsJsonObject("document");
        emit(0, data.getAsJsonObject("channelDefaults"), 1020); // the gateway has started
        int i = hostPort.lastIndexOf(':');
        server = HttpServer.create(new InetSocketAddress(hostPort.substring(0, i), Integer.parseInt(hostPort.substring(i + 1))), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The requests received so far, as path?query with the query decoded. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** A copy of the whole state: devices, document (get.dat), userdata, settings, config, usercodes, events. */
    public synchronized JsonObject state() {
        JsonObject s = new JsonObject();
        s.add("devices", devices);
        s.add("document", document);
        s.add("userdata", userData);
        s.add("settings", settings);
        s.add("config", config);
        s.add("usercodes", userCodes);
        s.add("events", events);
        return s.deepCopy();
    }

    /** A copy of one channel of a device, or null. */
    public synchronized JsonObject channel(int uid, int chid) {
        JsonObject c = channel(uid, x -> i(x, "chid") == chid);
        return c == null ? null : c.deepCopy();
    }

    /** A device reports something (a door opens, motion, a reading): its channel takes the values and the event is logged. */
    public synchronized void report(int uid, int chid, int code, int basicValue, int sensorValue) {
        JsonObject c = channel(uid, x -> i(x, "chid") == chid);
        c.addProperty("basicvalue", basicValue);
        c.addProperty("sensorvalue", sensorValue);
        emit(uid, c, code);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), raw = ex.getRequestURI().getRawQuery(), answer;
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        int status = 200;
        try {
            synchronized (this) {
                requests.add(path + (raw == null ? "" : "?" + dec(raw)));
            }
            if (delayMs > 0) Thread.sleep(delayMs);
            synchronized (this) {
                switch (path) {
                    case "/sdk.cgi":
                        answer = sdk(JsonParser.parseString(param(raw, "json")).getAsJsonObject().getAsJsonObject("control")).toString();
                        break;
                    case "/network.cgi":
                        answer = network(raw == null ? "" : raw);
                        break;
                    case "/get.dat":
                        answer = document.toString();
                        break;
                    case "/send.dat": // json=<form-encoded, then percent-encoded JSON>: the whole document
                        document = JsonParser.parseString(dec(param(body, "json"))).getAsJsonObject();
                        changed();
                        answer = "OK";
                        break;
                    case "/":
                    case "/consumption.htm":
                        answer = "<html><head><title>Home gateway</title></head><body><h1>Home gateway</h1><p>"
                                + (path.equals("/") ? "Advanced settings" : "Power consumption") + "</p></body></html>";
                        break;
                    default:
                        status = 404;
                        answer = "Not found";
                }
            }
        } catch (Exception e) {
            status = 500;
            answer = e.toString();
        }
        byte[] bytes = answer.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject sdk(JsonObject c) {
        String cmd = c.get("cmd").getAsString();
        int uid = i(c, "uid"), chid = i(c, "chid"), val = i(c, "val"), code = 0;
        JsonObject reply = new JsonObject(), ctl = new JsonObject(), dev = device(uid), ch;
        ctl.addProperty("cmd", cmd);
        ctl.addProperty("uid", uid);
        reply.add("control", ctl);
        switch (cmd) {
            case "getinterface":
                reply.add("iface", data.get("iface"));
                break;
            case "getdevice":
                reply.add("device", devices);
                break;
            case "include": { // a device joins at once: found, then included
                JsonObject d = data.getAsJsonObject("newDevice").deepCopy();
                int next = 1;
                for (JsonElement e : devices) next = Math.max(next, i(e.getAsJsonObject(), "uid"));
                d.addProperty("uid", next + 1);
                fill(d);
                devices.add(d);
                emit(next + 1, first(d), 1001);
                emit(next + 1, first(d), 1002);
                break;
            }
            case "exclude": // the last device leaves
                if (devices.size() > 0) remove(devices.get(devices.size() - 1).getAsJsonObject());
                break;
            case "removefailnode":
                if (dev == null) code = 2; else remove(dev);
                break;
            case "resethw":
                devices.forEach(d -> {
                    config.remove(d.getAsJsonObject().get("uid").getAsString());
                    userCodes.remove(d.getAsJsonObject().get("uid").getAsString());
                });
                devices.asList().clear();
                emit(0, data.getAsJsonObject("channelDefaults"), 1020);
                break;
            case "abort":
            case "savedata":
                break;
            case "zwnosecure":
            case "syssound":
                settings.addProperty(cmd, val);
                break;
            case "switch":
                code = set(uid, x -> i(x, "chid") == chid, "basicvalue", val, 5002) ? 0 : 2;
                break;
            case "thermostatfan": // channels by functype 32/33/34, reported as 4901/4902/4903
            case "thermostatmode":
            case "thermostattemp": {
                int ft = cmd.endsWith("fan") ? 32 : cmd.endsWith("mode") ? 33 : 34;
                ch = channel(uid, x -> i(x, "functype") == ft);
                if (ch != null && ft == 34) ch.addProperty("sensorunit", i(c, "unit"));
                code = set(uid, x -> i(x, "functype") == ft, "sensorvalue", ft == 34 ? i(c, "temp") : val, 4869 + ft) ? 0 : 2;
                break;
            }
            case "simpleAVcontrol": // an IR key goes out; nothing is kept
                code = dev == null ? 2 : 0;
                break;
            case "setmainscene":
            case "settampernotify":
            case "setlowbattnotify":
                ch = channel(uid, x -> i(x, "chid") == chid);
                if (ch == null) code = 2; else ch.addProperty(cmd.substring(3), val);
                break;
            case "getswitch": // the state of one device, or of all, as status events
                for (JsonElement e : devices)
                    if (dev == null || dev == e)
                        for (JsonElement x : e.getAsJsonObject().getAsJsonArray("channel"))
                            if (i(x.getAsJsonObject(), "functype") != 0) emit(i(e.getAsJsonObject(), "uid"), x.getAsJsonObject(), 5002);
                break;
            case "getconfig":
            case "setconfig": {
                JsonObject cfg = sub(config, uid);
                JsonArray out = new JsonArray();
                for (JsonElement e : c.getAsJsonArray("datas")) {
                    String key = e.getAsJsonObject().get("key").getAsString();
                    // key 26 is an IR learner's status (1 = key learned): a write only asks for it
                    if (cmd.equals("setconfig") && !key.equals("26")) cfg.addProperty(key, e.getAsJsonObject().get("val").getAsString());
                    JsonObject d = new JsonObject();
                    d.addProperty("key", key);
                    d.addProperty("val", cfg.has(key) ? cfg.get(key).getAsString() : "0");
                    out.add(d);
                }
                ctl.add("datas", out);
                break;
            }
            case "usercodeget": {
                JsonArray out = new JsonArray(), codes = sub(userCodes, uid).getAsJsonArray(c.get("userID").getAsString());
                if (codes != null) for (JsonElement e : codes) {
                    JsonObject d = new JsonObject();
                    d.add("code", e);
                    out.add(d);
                }
                ctl.add("datas", out);
                break;
            }
            case "usercodeset": {
                JsonArray codes = new JsonArray();
                for (int n = 1; n <= i(c, "codenum"); n++) codes.add(i(c, "code" + n));
                sub(userCodes, uid).add(c.get("userID").getAsString(), codes);
                break;
            }
            case "usercoderemove":
                sub(userCodes, uid).remove(c.get("userID").getAsString());
                break;
            default:
                code = 1;
        }
        ctl.addProperty("respcode", 100 + code);
        ctl.addProperty("respmsg", MSG[code]);
        return reply;
    }

    /** network.cgi?cmd[=arg]: answers "value<br>cmd done", or "cmd failed" / "cmd doesn't exist". */
    private String network(String raw) {
        int at = raw.indexOf('=');
        String cmd = at < 0 ? raw : raw.substring(0, at), arg = at < 0 ? null : dec(raw.substring(at + 1)), v = "";
        switch (cmd) {
            case "jsongetevent":
                return events(Integer.parseInt(arg));
            case "jsongetall":
                return document.toString();
            case "jsonsetuserdata": // replaces the top-level keys given; both answer the user data
            case "jsongetuserdata":
                if (arg != null) put(userData, JsonParser.parseString(arg).getAsJsonObject());
                v = userData.toString();
                break;
            case "jsonsetall":
                merge(document, JsonParser.parseString(arg).getAsJsonObject());
                changed();
                break;
            case "jsondel":
                subtract(document, JsonParser.parseString(arg).getAsJsonObject());
                changed();
                break;
            case "doscene":
                if (!doScene(arg)) return cmd + " failed";
                break;
            case "doscenemode":
                settings.addProperty(cmd, arg);
                break;
            case "db_search":
                v = settings.get("consumption").getAsString();
                break;
            case "checkupdate":
                v = newer() ? "1" : "0";
                break;
            case "update":
                if (newer()) updating = 2;
                break;
            case "getupdatestatus": // one "in progress" answer, then done with the new version
                if (updating == 2) v = "Updating firmware";
                else if (updating == 1) settings.add("swversion", settings.get("newfirmware"));
                updating = Math.max(updating - 1, 0);
                break;
            case "reboot":
                emit(0, data.getAsJsonObject("channelDefaults"), 1020);
                break;
            case "backupappconfig":
                backup = new JsonObject();
                backup.add("document", document.deepCopy());
                backup.add("userdata", userData.deepCopy());
                break;
            case "restoreappconfig":
                if (backup == null) return cmd + " failed";
                document = backup.getAsJsonObject("document").deepCopy();
                userData = backup.getAsJsonObject("userdata").deepCopy();
                changed();
                break;
            case "wificommit":
            case "ntpcommit":
            case "p2paccountcommit":
                break;
            default: // set<key>=<value> keeps a setting, get<key> answers it
                if (cmd.startsWith("set") && arg != null) settings.addProperty(cmd.substring(3), arg);
                else if (cmd.startsWith("get") && settings.has(cmd.substring(3))) v = settings.get(cmd.substring(3)).getAsString();
                else return cmd + " doesn't exist";
        }
        return v + "<br>" + cmd + " done";
    }

    /** The events from sequence "from" on, with the scene run's state (running is reported on one answer). */
    private String events(int from) {
        JsonObject r = new JsonObject();
        JsonArray log = new JsonArray();
        for (int n = Math.max(from, 1); n <= events.size(); n++) log.add(events.get(n - 1));
        r.add("eventLog", log);
        r.addProperty("send.dat_ts", ts);
        r.addProperty("scene_exec_check_enable", sceneReports > 0 ? 1 : 0);
        r.addProperty("scene_success", sceneSuccess);
        r.addProperty("scene_device_number_total", sceneTotal);
        r.addProperty("scene_device_success_number", sceneDone);
        r.addProperty("gateway_app_star", 0);
        sceneReports = Math.max(sceneReports - 1, 0);
        return r.toString();
    }

    private boolean doScene(String title) {
        JsonArray scenes = document.getAsJsonArray("scenes");
        if (scenes != null) for (JsonElement s : scenes) {
            if (!s.getAsJsonObject().get("title").getAsString().equals(title)) continue;
            sceneTotal = sceneDone = 0;
            for (JsonElement e : s.getAsJsonObject().getAsJsonArray("comps")) {
                JsonObject t = e.getAsJsonObject().getAsJsonObject("target");
                sceneTotal++;
                if (set(i(t, "dev"), x -> i(x, "chid") == i(t, "ch"), "basicvalue", i(e.getAsJsonObject(), "value"), 5002)) sceneDone++;
            }
            sceneSuccess = sceneDone == sceneTotal ? 1 : 0;
            sceneReports = 1;
            return true;
        }
        return false;
    }

    private boolean newer() {
        return !settings.get("newfirmware").equals(settings.get("swversion"));
    }

    private void changed() {
        ts = Math.max(ts + 1, System.currentTimeMillis() / 1000);
    }

    private boolean set(int uid, Predicate<JsonObject> which, String key, int val, int event) {
        JsonObject ch = channel(uid, which);
        if (ch == null) return false;
        ch.addProperty(key, val);
        emit(uid, ch, event);
        return true;
    }

    private void remove(JsonObject dev) {
        devices.remove(dev);
        config.remove(dev.get("uid").getAsString());
        userCodes.remove(dev.get("uid").getAsString());
        emit(i(dev, "uid"), first(dev), 1003);
    }

    private void emit(int uid, JsonObject ch, int code) {
        JsonObject e = new JsonObject();
        e.addProperty("sequence", events.size() + 1);
        e.addProperty("timeStamp", System.currentTimeMillis() / 1000);
        e.addProperty("uid", uid);
        e.addProperty("channelID", i(ch, "chid"));
        e.addProperty("eventCode", code);
        e.addProperty("dataUnit", i(ch, "sensorunit"));
        e.addProperty("basicValue", i(ch, "basicvalue"));
        e.addProperty("sensorValue", i(ch, "sensorvalue"));
        e.addProperty("funcType", i(ch, "functype"));
        e.add("meter", ch.get("meter").deepCopy());
        events.add(e);
    }

    private void fill(JsonObject dev) {
        putMissing(dev, data.getAsJsonObject("deviceDefaults"));
        dev.getAsJsonArray("channel").forEach(ch -> putMissing(ch.getAsJsonObject(), data.getAsJsonObject("channelDefaults")));
    }

    private JsonObject device(int uid) {
        for (JsonElement d : devices) if (i(d.getAsJsonObject(), "uid") == uid) return d.getAsJsonObject();
        return null;
    }

    private JsonObject channel(int uid, Predicate<JsonObject> which) {
        JsonObject d = device(uid);
        if (d != null) for (JsonElement c : d.getAsJsonArray("channel")) if (which.test(c.getAsJsonObject())) return c.getAsJsonObject();
        return null;
    }

    private static JsonObject first(JsonObject dev) {
        return dev.getAsJsonArray("channel").get(0).getAsJsonObject();
    }

    /** The object under key uid in map, made if missing. */
    private static JsonObject sub(JsonObject map, int uid) {
        if (!map.has(String.valueOf(uid))) map.add(String.valueOf(uid), new JsonObject());
        return map.getAsJsonObject(String.valueOf(uid));
    }

    private static int i(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    private static void put(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) into.add(e.getKey(), e.getValue());
    }

    private static void putMissing(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) if (!into.has(e.getKey())) into.add(e.getKey(), e.getValue().deepCopy());
    }

    /** jsonsetall: array elements are upserted by their name keys (fields merged), objects merge their keys. */
    private static void merge(JsonObject doc, JsonObject patch) {
        for (Map.Entry<String, JsonElement> p : patch.entrySet()) {
            JsonElement cur = doc.get(p.getKey()), v = p.getValue();
            if (cur != null && cur.isJsonArray() && v.isJsonArray()) {
                for (JsonElement e : v.getAsJsonArray()) {
                    JsonElement m = find(cur.getAsJsonArray(), e);
                    if (m == null) cur.getAsJsonArray().add(e);
                    else if (m.isJsonObject() && e.isJsonObject()) put(m.getAsJsonObject(), e.getAsJsonObject());
                }
            } else if (cur != null && cur.isJsonObject() && v.isJsonObject()) {
                put(cur.getAsJsonObject(), v.getAsJsonObject());
            } else {
                doc.add(p.getKey(), v);
            }
        }
    }

    /** jsondel: a spec element holding only name keys deletes the element it names, else it is subtracted inside it; a plain value deletes its key. */
    private static void subtract(JsonObject doc, JsonObject spec) {
        for (Map.Entry<String, JsonElement> p : spec.entrySet()) {
            JsonElement cur = doc.get(p.getKey()), s = p.getValue();
            if (IDS.contains(p.getKey()) || cur == null) continue;
            if (!s.isJsonObject() && !s.isJsonArray()) {
                doc.remove(p.getKey());
            } else if (cur.isJsonArray()) {
                JsonArray specs = s.isJsonArray() ? s.getAsJsonArray() : new JsonArray();
                if (s.isJsonObject()) specs.add(s);
                for (JsonElement e : specs) {
                    JsonElement m = find(cur.getAsJsonArray(), e);
                    if (m == null) continue;
                    if (!e.isJsonObject() || IDS.containsAll(e.getAsJsonObject().keySet())) cur.getAsJsonArray().remove(m);
                    else if (m.isJsonObject()) subtract(m.getAsJsonObject(), e.getAsJsonObject());
                }
            } else if (cur.isJsonObject() && s.isJsonObject()) {
                subtract(cur.getAsJsonObject(), s.getAsJsonObject());
            }
        }
    }

    /** The element of a whose name keys (title, uid, token, dev/if/ch, target) all equal those of s. */
    private static JsonElement find(JsonArray a, JsonElement s) {
        for (JsonElement e : a) {
            if (!s.isJsonObject() || !e.isJsonObject()) {
                if (e.equals(s)) return e;
                continue;
            }
            int same = 0;
            for (String k : IDS)
                if (s.getAsJsonObject().has(k)) same += s.getAsJsonObject().get(k).equals(e.getAsJsonObject().get(k)) ? 1 : -IDS.size();
            if (same > 0) return e;
        }
        return null;
    }

    private static String param(String query, String name) {
        for (String p : query.split("&")) if (p.startsWith(name + "=")) return dec(p.substring(name.length() + 1));
        return null;
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, UTF_8);
    }
}
