// Stands in for the app's own backend server (the HTTP "/service/..." API that NetServiceHelper posts to),
// which cannot be had here. A replacement kept in stubs/: JDK only (com.sun.net.httpserver), all state in
// memory, listening on 127.0.0.1 only. Started in-process by tests (BackendServer.start(0)) or standalone:
//   java stubs/backend/server/BackendServer.java [port]      (default port 8080)
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final int DEFAULT_ELAPSE = 30;

    // ------------------------------------------------------------------ state

    static class User {
        int id;
        String phone = "", password = "", name = "", email = "", image = "", token = "";
    }

    static class Kid {
        int id, age;
        String name = "", sex = "", feature = "", image = "", imageLarge = "";
        final Map<Integer, String> primary = new LinkedHashMap<>();   // user id -> relation
        final Map<Integer, String> slave = new LinkedHashMap<>();     // user id -> relation
        final Map<Integer, Report> reports = new LinkedHashMap<>();   // watcher id -> latest report
        Instant noSignalSince;                                        // set by update-locations-alert
        int noSignalBy = -1;
    }

    static class Device {
        int id, color, kidId = -1, owner = -1;
        String mac = "", name = "";
    }

    static class Report {
        int watcherId;
        String watcherName = "", location = "";
        double distance, latitude, longitude;
        Instant time;
        boolean lost;          // the watcher told us (update-locations-alert) it lost the kid
    }

    static class Sos {
        int id, kidId, lostUserId;
        double latitude, longitude;
        String location = "";
        String state = "new";  // "new" = open; close-sos sets the state it is sent ("cancel")
        Instant lostTime, closedTime;
        final List<Finding> findings = new ArrayList<>();
    }

    static class Finding {
        String source = "app", userName = "", wechatUser = "", location = "";
        double distance, latitude, longitude;
        Instant time;
    }

    private final Map<Integer, User> usersById = new HashMap<>();
    private final Map<String, User> usersByPhone = new HashMap<>();
    private final Map<String, String> veriCodes = new HashMap<>();
    private final Map<Integer, Kid> kids = new LinkedHashMap<>();
    private final Map<Integer, Device> devices = new LinkedHashMap<>();
    private final Map<Integer, Sos> soses = new LinkedHashMap<>();
    private final Map<Integer, byte[]> images = new HashMap<>();
    private int nextUserId = 1, nextKidId = 1, nextDeviceId = 1, nextSosId = 1, nextImageId = 1;
    private final SecureRandom random = new SecureRandom();

    private HttpServer server;
    private ExecutorService executor;
    private int port;

    // ------------------------------------------------------------------ public API

    public static BackendServer start(int port) {
        BackendServer b = new BackendServer();
        try {
            b.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        b.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        b.server.setExecutor(b.executor);
        b.server.createContext("/", b::handle);
        b.server.start();
        b.port = b.server.getAddress().getPort();
        return b;
    }

    public int getPort() {
        return port;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + port;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        int p = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer b = start(p);
        System.out.println("backend listening on " + b.getUrl());
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.startsWith("/service/")) {
                Map<String, String> form = new HashMap<>();
                parseForm(ex.getRequestURI().getRawQuery(), form);
                if ("POST".equals(method)) {
                    parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), form);
                }
                Object reply;
                synchronized (this) {
                    reply = service(path.substring("/service/".length()), form);
                }
                if (reply == null) {
                    send(ex, 404, "application/json; charset=utf-8", json(err(404, "unknown service " + path)));
                } else {
                    send(ex, 200, "application/json; charset=utf-8", json(reply));
                }
            } else if ("GET".equals(method) && path.matches("/images/\\d+\\.jpg")) {
                byte[] img;
                synchronized (this) {
                    img = images.get(toInt(path.substring(8, path.length() - 4), -1));
                }
                if (img == null) {
                    send(ex, 404, "text/plain; charset=utf-8", "no such image");
                } else {
                    sendBytes(ex, 200, "image/jpeg", img, false);
                }
            } else if ("GET".equals(method) && path.matches("/sos/\\d+")) {
                String page;
                synchronized (this) {
                    page = sosPage(toInt(path.substring(5), -1));
                }
                if (page == null) {
                    send(ex, 404, "text/plain; charset=utf-8", "no such SOS");
                } else {
                    send(ex, 200, "text/html; charset=utf-8", page);
                }
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found");
            }
        } catch (Exception e) {
            send(ex, 500, "application/json; charset=utf-8", json(err(500, String.valueOf(e))));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        sendBytes(ex, status, type, body.getBytes(StandardCharsets.UTF_8), true);
    }

    private static void sendBytes(HttpExchange ex, int status, String type, byte[] body, boolean noCache)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (noCache) {
            ex.getResponseHeaders().set("Cache-Control", "no-cache, no-store");
        }
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String s, Map<String, String> form) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    // ------------------------------------------------------------------ dispatch

    private Object service(String name, Map<String, String> f) {
        switch (name) {
            case "get-veri-code": return getVeriCode(f);
            case "signup": return signup(f);
            case "login": return login(f);
            case "get-user": return getUser(f);
            case "update-user": return updateUser(f);
            case "change-phone": return changePhone(f);
            case "decide-active": return decideActive(f);
            case "get-app-config": return getAppConfig();
            case "get-current-version": return getCurrentVersion();
            case "update-kid": return updateKid(f);
            case "kids-around": return kidsAround(f);
            case "update-primary": return updateKeeper(f, true);
            case "update-slave": return updateKeeper(f, false);
            case "update-device": return updateDevice(f);
            case "update-locations": return updateLocations(f);
            case "get-locs-by-user": return getLocsByUser(f);
            case "get-locs-all": return getLocsAll(f);
            case "update-locations-alert": return updateLocationsAlert(f);
            case "get-latest-status": return getLatestStatus(f);
            case "clear-nosignal": return clearNoSignal(f);
            case "update-sos": return updateSos(f);
            case "get-sos": return getSos(f);
            case "sos-found": return sosFound(f);
            case "get-sos-by-id": return getSosById(f);
            case "close-sos": return closeSos(f);
            default: return null;
        }
    }

    // ------------------------------------------------------------------ accounts

    private Object getVeriCode(Map<String, String> f) {
        String phone = str(f, "phone");
        if (phone.isEmpty()) return err(400, "phone is required");
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            code.append(random.nextInt(10));
        }
        veriCodes.put(phone, code.toString());
        Map<String, Object> r = obj();
        r.put("res", usersByPhone.containsKey(phone) ? 1 : 0);
        r.put("code", code.toString());
        return r;
    }

    private Object signup(Map<String, String> f) {
        String phone = str(f, "phone");
        if (phone.isEmpty()) {
            phone = str(f, "login");
        }
        if (phone.isEmpty()) return err(400, "phone is required");
        if (!str(f, "password").equals(str(f, "confirm_password"))) return err(400, "passwords do not match");
        if (usersByPhone.containsKey(phone)) return err(201, "phone already registered");
        User u = new User();
        u.id = nextUserId++;
        u.phone = phone;
        u.password = str(f, "password");
        u.name = f.containsKey("name") ? str(f, "name") : phone;
        usersById.put(u.id, u);
        usersByPhone.put(phone, u);
        return err(1, "account created");
    }

    private Object login(Map<String, String> f) {
        User u = usersByPhone.get(str(f, "username"));
        if (u == null) return err(404, "no account for this phone");
        if (!u.password.equals(str(f, "pwd"))) return err(401, "wrong password");
        u.token = str(f, "token");
        Map<String, Object> r = err(1, "");
        r.put("usr_id", u.id);
        r.put("id", u.id);
        return r;
    }

    /** The user named by usr_id whose phone is pwd (the app sends its phone as pwd), or null. */
    private User auth(Map<String, String> f) {
        User u = usersById.get(toInt(f.get("usr_id"), -1));
        if (u == null || !u.phone.equals(str(f, "pwd"))) return null;
        return u;
    }

    private static Map<String, Object> denied() {
        return err(401, "unknown user or wrong pwd");
    }

    private Object getUser(Map<String, String> f) {
        User u = auth(f);
        if (u == null) return denied();
        Map<String, Object> r = err(1, "");
        r.put("image", u.image);
        r.put("email", u.email);
        return r;
    }

    private Object updateUser(Map<String, String> f) {
        User u = auth(f);
        if (u == null) return denied();
        String url = storeImage(f.get("image"));
        if (url != null) {
            u.image = url;
        }
        if (f.containsKey("email")) {
            u.email = str(f, "email");
        }
        Map<String, Object> r = err(1, "");
        r.put("image", u.image);
        r.put("email", u.email);
        return r;
    }

    private Object changePhone(Map<String, String> f) {
        User u = auth(f);
        if (u == null) return denied();
        String newPhone = str(f, "new_phone");
        if (newPhone.isEmpty()) return err(400, "new_phone is required");
        if (!u.phone.equals(str(f, "old_phone"))) return err(403, "old_phone is not this account's phone");
        if (usersByPhone.containsKey(newPhone)) return err(409, "new phone already registered");
        usersByPhone.remove(u.phone);
        if (u.password.equals(u.phone)) {
            u.password = newPhone;
        }
        u.phone = newPhone;
        usersByPhone.put(newPhone, u);
        return err(1, "");
    }

    private Object decideActive(Map<String, String> f) {
        User u = auth(f);
        if (u == null) return denied();
        Map<String, Object> r = err(1, "");
        r.put("active", !u.token.isEmpty() && u.token.equals(str(f, "token")));
        return r;
    }

    /** The tuning settings handed to every client (the app's own defaults); a test may change them. */
    public final Map<String, Object> appConfig = new LinkedHashMap<>();
    {
        appConfig.put("update_kid_status_of_nowather_time", 30);
        appConfig.put("update_kid_status_of_remote_time", 15);
        appConfig.put("upload_kid_status_time", 15);
        appConfig.put("refresh_kid_local_distance_time", 5);
        appConfig.put("rssi_max_avg_time", 30);
        appConfig.put("rssi_threshold", -41);
        appConfig.put("rssi_threshold_l2", -51);
        appConfig.put("rssi_threshold_l3", -61);
        appConfig.put("gps_update_time", 8);
        appConfig.put("desired_accuracy", 1);
        appConfig.put("too_far_increment", 10);
        appConfig.put("too_far_dis", 15);
        appConfig.put("share_text", 0);
    }

    /** The current Android release get-current-version announces, and whether it must be installed. */
    public volatile String androidVersion = "1.0";
    public volatile boolean forceUpdate = false;

    private Object getAppConfig() {
        Map<String, Object> r = err(1, "");
        r.put("data", new LinkedHashMap<>(appConfig));
        return r;
    }

    private Object getCurrentVersion() {
        Map<String, Object> r = obj();
        r.put("android", androidVersion);
        r.put("update", forceUpdate);
        return r;
    }

    // ------------------------------------------------------------------ kids and keepers

    private static boolean keeps(Kid k, User u) {
        return k.primary.containsKey(u.id) || k.slave.containsKey(u.id);
    }

    private Object updateKid(Map<String, String> f) {
        User u = auth(f);
        if (u == null) return denied();
        String type = str(f, "type");
        Kid k;
        if ("a".equals(type)) {
            k = new Kid();
            k.id = nextKidId++;
            k.primary.put(u.id, str(f, "rel"));
            kids.put(k.id, k);
        } else if ("u".equals(type) || "d".equals(type)) {
            k = kids.get(toInt(f.get("kid_id"), -1));
            if (k == null) return err(404, "kid not found");
            if (!keeps(k, u)) return err(403, "not a keeper of this kid");
            if ("d".equals(type)) {
                if (k.primary.containsKey(u.id) && k.primary.size() == 1) {
                    removeKid(k);
                } else {
                    k.primary.remove(u.id);
                    k.slave.remove(u.id);
                }
                return err(1, "");
            }
            if (!str(f, "rel").isEmpty()) {
                (k.primary.containsKey(u.id) ? k.primary : k.slave).put(u.id, str(f, "rel"));
            }
        } else {
            return err(400, "unknown type");
        }
        if (!str(f, "name").isEmpty()) {
            k.name = str(f, "name");
        }
        if (f.containsKey("sex")) {
            k.sex = str(f, "sex");
        }
        if (f.containsKey("feature")) {
            k.feature = str(f, "feature");
        }
        if (f.containsKey("age")) {
            k.age = toInt(f.get("age"), k.age);
        }
        String url = storeImage(f.get("image"));
        if (url != null) {
            k.image = url;
        }
        url = storeImage(f.get("image_large"));
        if (url != null) {
            k.imageLarge = url;
        }
        Map<String, Object> r = err(1, "");
        r.put("kid_id", k.id);
        r.put("data", k.image);
        return r;
    }

    private void removeKid(Kid k) {
        kids.remove(k.id);
        devices.values().removeIf(d -> d.kidId == k.id);
        for (Sos s : soses.values()) {
            if (s.kidId == k.id && isOpen(s)) {
                s.state = "cancel";
                s.closedTime = Instant.now();
            }
        }
    }

    private Object kidsAround(Map<String, String> f) {
        User u = auth(f);
        if (u == null) return denied();
        List<Object> mine = new ArrayList<>();
        List<Object> auth = new ArrayList<>();
        for (Kid k : kids.values()) {
            if (k.primary.containsKey(u.id)) {
                mine.add(kidJson(k));
            } else if (k.slave.containsKey(u.id)) {
                auth.add(kidJson(k));
            }
        }
        Map<String, Object> r = obj();
        r.put("Mine", mine);
        r.put("Auth", auth);
        return r;
    }

    private Map<String, Object> kidJson(Kid k) {
        Map<String, Object> m = obj();
        m.put("ID", k.id);
        m.put("Name", k.name);
        m.put("Image", orFalse(k.image));
        m.put("Sex", orFalse(k.sex));
        m.put("Feature", orFalse(k.feature));
        m.put("Age", k.age > 0 ? (Object) k.age : Boolean.FALSE);
        Sos s = openSos(k.id);
        m.put("SOS", s != null ? sosJson(s) : obj());
        m.put("Slave", keepersJson(k.slave));
        m.put("Primary", keepersJson(k.primary));
        List<Object> devs = new ArrayList<>();
        for (Device d : devices.values()) {
            if (d.kidId == k.id) {
                Map<String, Object> dm = obj();
                dm.put("ID", d.id);
                dm.put("Name", d.name);
                dm.put("Status", "bound");
                dm.put("DeviceID", d.mac);
                dm.put("Color", d.color);
                devs.add(dm);
            }
        }
        m.put("Devices", devs);
        return m;
    }

    private List<Object> keepersJson(Map<Integer, String> keepers) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<Integer, String> e : keepers.entrySet()) {
            User ku = usersById.get(e.getKey());
            if (ku == null) continue;
            Map<String, Object> m = obj();
            m.put("id", ku.id);
            m.put("name", ku.phone);
            m.put("image", orFalse(ku.image));
            m.put("rel", orFalse(e.getValue()));
            list.add(m);
        }
        return list;
    }

    /** update-primary / update-slave: replies with capitalised "Code"/"Msg" as the callers read them. */
    private Object updateKeeper(Map<String, String> f, boolean primary) {
        User u = auth(f);
        if (u == null) return codeMsg(401, "unknown user or wrong pwd");
        Kid k = kids.get(toInt(f.get("kid_id"), -1));
        if (k == null) return codeMsg(404, "kid not found");
        if (!keeps(k, u)) return codeMsg(403, "not a keeper of this kid");
        String phone = str(f, "login");
        User t = usersByPhone.get(phone);
        if (t == null) return codeMsg(404, "no account for " + phone);
        String type = str(f, "type");
        boolean self = t.id == u.id && "d".equals(type);
        if (!k.primary.containsKey(u.id) && !self) return codeMsg(403, "only a primary keeper can change keepers");
        Map<Integer, String> list = primary ? k.primary : k.slave;
        Map<Integer, String> other = primary ? k.slave : k.primary;
        if ("a".equals(type)) {
            other.remove(t.id);
            list.put(t.id, str(f, "rel"));
        } else if ("d".equals(type)) {
            if (list.remove(t.id) == null) return codeMsg(404, phone + " is not such a keeper of this kid");
        } else {
            return codeMsg(400, "unknown type");
        }
        Map<String, Object> r = codeMsg(1, "");
        r.put("id", t.id);   // the keeper's user id, for the app's keeper list
        return r;
    }

    // ------------------------------------------------------------------ devices

    private Device deviceByMac(String mac) {
        for (Device d : devices.values()) {
            if (d.mac.equalsIgnoreCase(mac)) return d;
        }
        return null;
    }

    private Object updateDevice(Map<String, String> f) {
        User u = auth(f);
        if (u == null) return denied();
        String type = str(f, "type");
        Kid kid = null;
        if (f.containsKey("kid_id")) {
            kid = kids.get(toInt(f.get("kid_id"), -1));
            if (kid == null) return err(404, "kid not found");
            if (!keeps(kid, u)) return err(403, "not a keeper of this kid");
        }
        if ("a".equals(type)) {
            String mac = str(f, "device_id");
            if (mac.isEmpty()) return err(400, "device_id is required");
            Device d = deviceByMac(mac);
            if (d != null) {
                Kid bound = kids.get(d.kidId);
                Map<String, Object> data = obj();
                data.put("id", d.id);
                data.put("name", d.name);
                data.put("mac_id", d.mac);
                data.put("color", d.color);
                data.put("kid_id", bound != null ? (Object) bound.id : Boolean.FALSE);
                data.put("kid_name", bound != null ? (Object) bound.name : Boolean.FALSE);
                data.put("user", d.owner);
                Map<String, Object> r = err(201, "device already bound"
                        + (bound != null ? " to " + bound.name : ""));
                r.put("data", data);
                return r;
            }
            d = new Device();
            d.id = nextDeviceId++;
            d.mac = mac;
            d.name = str(f, "name");
            d.kidId = kid != null ? kid.id : -1;
            d.owner = u.id;
            devices.put(d.id, d);
            return withId(d);
        }
        if (!"u".equals(type) && !"d".equals(type)) return err(400, "unknown type");
        Device d = devices.get(toInt(f.get("device_id"), -1));
        if (d == null) return err(404, "device not found");
        Kid current = kids.get(d.kidId);
        if (d.owner != u.id && (current == null || !keeps(current, u))) {
            return err(403, "not a keeper of this device");
        }
        if ("d".equals(type)) {
            devices.remove(d.id);
            return err(1, "");
        }
        if (f.containsKey("name")) {
            d.name = str(f, "name");
        }
        if (f.containsKey("color")) {
            d.color = toInt(f.get("color"), d.color);
        }
        if (kid != null) {
            d.kidId = kid.id;
        }
        return withId(d);
    }

    private static Map<String, Object> withId(Device d) {
        Map<String, Object> data = obj();
        data.put("id", d.id);
        Map<String, Object> r = err(1, "");
        r.put("data", data);
        return r;
    }

    // ------------------------------------------------------------------ locations

    private static int elapse(Map<String, String> f) {
        int e = toInt(f.get("elapse"), DEFAULT_ELAPSE);
        return e > 0 ? e : DEFAULT_ELAPSE;
    }

    private static boolean seesNow(Report r, Instant since) {
        return !r.lost && r.time.isAfter(since) && r.distance < 999.0;
    }

    private List<Kid> askedKids(Map<String, String> f, User u) {
        List<Kid> list = new ArrayList<>();
        for (String id : str(f, "kid_id").split(",")) {
            Kid k = kids.get(toInt(id.trim(), -1));
            if (k != null && keeps(k, u) && !list.contains(k)) {
                list.add(k);
            }
        }
        return list;
    }

    private static Map<String, Object> reportJson(Report r) {
        Map<String, Object> m = obj();
        m.put("distance", r.distance);
        m.put("uploaded_by", r.watcherName);
        m.put("uploaded_by_id", r.watcherId);
        m.put("latitude", r.latitude);
        m.put("longitude", r.longitude);
        m.put("location", r.location);
        return m;
    }

    @SuppressWarnings("unchecked")
    private Object updateLocations(Map<String, String> f) {
        User u = auth(f);
        if (u == null) return denied();
        Object data;
        try {
            data = new JsonReader(str(f, "data")).read();
        } catch (RuntimeException e) {
            return err(400, "data is not JSON");
        }
        if (!(data instanceof Map)) return err(400, "data is not a JSON object");
        Instant now = Instant.now();
        int stored = 0;
        for (Map.Entry<String, Object> e : ((Map<String, Object>) data).entrySet()) {
            Kid k = kids.get(toInt(e.getKey(), -1));
            if (k == null || !keeps(k, u) || !(e.getValue() instanceof Map)) continue;
            Map<String, Object> v = (Map<String, Object>) e.getValue();
            Report r = new Report();
            r.watcherId = u.id;
            r.watcherName = u.phone;
            r.distance = num(v.get("distance"), 999.0);
            r.latitude = num(v.get("latitude"), 0.0);
            r.longitude = num(v.get("longitude"), 0.0);
            r.location = v.get("location") instanceof String ? (String) v.get("location") : "";
            r.time = now;
            k.reports.put(u.id, r);
            k.noSignalSince = null;
            k.noSignalBy = -1;
            stored++;
        }
        Map<String, Object> r = err(1, "");
        r.put("count", stored);
        return r;
    }

    /** Each asked kid's latest report (by any watcher) within the elapse window; kids nobody sees are left out. */
    private Object getLocsByUser(Map<String, String> f) {
        Map<String, Object> r = obj();
        User u = auth(f);
        if (u == null) {
            return r;   // every top-level value must be a kid object: an empty object is the tolerated error
        }
        Instant since = Instant.now().minusSeconds(elapse(f));
        for (Kid k : askedKids(f, u)) {
            Report latest = null;
            for (Report rep : k.reports.values()) {
                if (seesNow(rep, since) && (latest == null || rep.time.isAfter(latest.time))) {
                    latest = rep;
                }
            }
            if (latest != null) {
                r.put(String.valueOf(k.id), reportJson(latest));
            }
        }
        return r;
    }

    /** All watchers of each asked kid within the elapse window: { kidId: { watcherId: report } }. */
    private Object getLocsAll(Map<String, String> f) {
        Map<String, Object> r = obj();
        User u = auth(f);
        if (u == null) return r;
        Instant since = Instant.now().minusSeconds(elapse(f));
        for (Kid k : askedKids(f, u)) {
            Map<String, Object> watchers = obj();
            for (Report rep : k.reports.values()) {
                if (seesNow(rep, since)) {
                    watchers.put(String.valueOf(rep.watcherId), reportJson(rep));
                }
            }
            r.put(String.valueOf(k.id), watchers);
        }
        return r;
    }

    /**
     * The reporting user lost the kid: its own report stops counting, and the reply lists who else
     * still sees the kid within the window. Always code 1 with a "data" object, the only shape the
     * parser's caller survives (an empty data means nobody else sees it).
     */
    @SuppressWarnings("unchecked")
    private Object updateLocationsAlert(Map<String, String> f) {
        Map<String, Object> out = obj();
        Map<String, Object> r = err(1, "");
        r.put("data", out);
        User u = auth(f);
        if (u == null) {
            r.put("msg", "unknown user or wrong pwd");
            return r;
        }
        Object data;
        try {
            data = new JsonReader(str(f, "data")).read();
        } catch (RuntimeException e) {
            data = null;
        }
        if (!(data instanceof Map)) {
            r.put("msg", "data is not a JSON object");
            return r;
        }
        Instant now = Instant.now();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) data).entrySet()) {
            Kid k = kids.get(toInt(e.getKey(), -1));
            if (k == null || !keeps(k, u)) continue;
            int window = DEFAULT_ELAPSE;
            if (e.getValue() instanceof Map) {
                Object el = ((Map<String, Object>) e.getValue()).get("elapse");
                window = el instanceof Number ? ((Number) el).intValue() : toInt(el == null ? null : el.toString(), window);
            }
            Report own = k.reports.get(u.id);
            if (own != null) {
                own.lost = true;
            }
            k.noSignalSince = now;
            k.noSignalBy = u.id;
            Instant since = now.minusSeconds(window > 0 ? window : DEFAULT_ELAPSE);
            for (Report rep : k.reports.values()) {
                if (rep.watcherId != u.id && seesNow(rep, since)) {
                    out.put(k.id + ":" + rep.watcherId, reportJson(rep));
                }
            }
        }
        return r;
    }

    private Object getLatestStatus(Map<String, String> f) {
        User u = auth(f);
        if (u == null) return denied();
        Kid k = kids.get(toInt(f.get("kid_id"), -1));
        if (k == null || !keeps(k, u)) return err(404, "kid not found");
        Report latest = null;
        for (Report rep : k.reports.values()) {
            if (latest == null || rep.time.isAfter(latest.time)) {
                latest = rep;
            }
        }
        if (latest == null) return err(404, "no report for this kid yet");
        Map<String, Object> r = err(1, "");
        r.put("kid_id", k.id);
        r.putAll(reportJson(latest));
        r.put("upload_time", TIME.format(latest.time));
        return r;
    }

    private Object clearNoSignal(Map<String, String> f) {
        User u = auth(f);
        if (u == null) return denied();
        Kid k = kids.get(toInt(f.get("kid_id"), -1));
        if (k == null || !keeps(k, u)) return err(404, "kid not found");
        k.noSignalSince = null;
        k.noSignalBy = -1;
        return err(1, "");
    }

    // ------------------------------------------------------------------ SOS

    private static boolean isOpen(Sos s) {
        return "new".equals(s.state);
    }

    private Sos openSos(int kidId) {
        for (Sos s : soses.values()) {
            if (s.kidId == kidId && isOpen(s)) return s;
        }
        return null;
    }

    private String sosUrl(Sos s) {
        return getUrl() + "/sos/" + s.id;
    }

    /** An open SOS with where and when the kid was lost, as kids-around and update-sos 201 send it. */
    private Map<String, Object> sosJson(Sos s) {
        Map<String, Object> sos = sosRef(s);
        sos.put("lost_latitude", s.latitude);
        sos.put("lost_longitude", s.longitude);
        sos.put("lost_location", s.location);
        sos.put("lost_time", TIME.format(s.lostTime));
        return sos;
    }

    private Map<String, Object> sosRef(Sos s) {
        Map<String, Object> d = obj();
        d.put("id", s.id);
        d.put("url", sosUrl(s));
        return d;
    }

    private Object updateSos(Map<String, String> f) {
        User u = auth(f);
        if (u == null) return denied();
        Kid k = kids.get(toInt(f.get("kid_id"), -1));
        if (k == null) return err(404, "kid not found");
        if (!keeps(k, u)) return err(403, "not a keeper of this kid");
        Sos s = openSos(k.id);
        if (s != null) {
            Map<String, Object> r = err(201, "an SOS is already open for this kid");
            r.put("data", sosJson(s));
            return r;
        }
        s = new Sos();
        s.id = nextSosId++;
        s.kidId = k.id;
        s.lostUserId = toInt(f.get("lost_user_id"), u.id);
        s.latitude = toDouble(f.get("lost_latitude"));
        s.longitude = toDouble(f.get("lost_longitude"));
        s.location = str(f, "lost_location");
        s.lostTime = Instant.now();
        soses.put(s.id, s);
        Map<String, Object> r = err(1, "");
        r.put("data", sosRef(s));
        return r;
    }

    /** Every open SOS, with its devices, so that helpers nearby search too: { sosId: { kid_id, kid_name, devices } }. */
    private Object getSos(Map<String, String> f) {
        Map<String, Object> r = obj();
        User u = auth(f);
        if (u == null) {
            return r;   // every top-level value must be an SOS object
        }
        for (Sos s : soses.values()) {
            Kid k = kids.get(s.kidId);
            if (!isOpen(s) || k == null) continue;
            List<Object> devs = new ArrayList<>();
            for (Device d : devices.values()) {
                if (d.kidId == k.id) {
                    Map<String, Object> dm = obj();
                    dm.put("id", d.id);
                    dm.put("name", d.name);
                    dm.put("device_id", d.mac);
                    devs.add(dm);
                }
            }
            Map<String, Object> m = obj();
            m.put("kid_id", k.id);
            m.put("kid_name", k.name);
            m.put("devices", devs);
            r.put(String.valueOf(s.id), m);
        }
        return r;
    }

    private Object sosFound(Map<String, String> f) {
        User u = auth(f);
        if (u == null) return denied();
        Device d = deviceByMac(str(f, "device_id"));
        Sos s = d == null ? null : openSos(d.kidId);
        if (s == null) return err(404, "no open SOS for this device");
        Finding fd = new Finding();
        fd.source = f.containsKey("source") ? str(f, "source") : "app";
        fd.userName = u.phone;
        fd.distance = toDouble(f.get("distance"));
        fd.latitude = toDouble(f.get("found_latitude"));
        fd.longitude = toDouble(f.get("found_longitude"));
        fd.location = str(f, "found_location");
        fd.time = Instant.now();
        s.findings.add(fd);
        Map<String, Object> r = err(1, "");
        r.put("sos_id", s.id);
        return r;
    }

    /** { sosId: { findings: [...] } } for an SOS of a kid the user keeps; {} otherwise. */
    private Object getSosById(Map<String, String> f) {
        Map<String, Object> r = obj();
        User u = auth(f);
        Sos s = soses.get(toInt(f.get("sos_id"), -1));
        Kid k = s == null ? null : kids.get(s.kidId);
        if (u == null || k == null || !keeps(k, u)) return r;
        List<Object> list = new ArrayList<>();
        for (Finding fd : s.findings) {
            Map<String, Object> m = obj();
            m.put("source", fd.source);
            m.put("found_user_name", fd.userName);
            m.put("wechat_user", fd.wechatUser);
            m.put("found_location", fd.location);
            m.put("found_latitude", fd.latitude);
            m.put("found_longitude", fd.longitude);
            m.put("found_time", TIME.format(fd.time));
            m.put("distance", fd.distance);
            list.add(m);
        }
        Map<String, Object> m = obj();
        m.put("findings", list);
        m.put("state", s.state);
        r.put(String.valueOf(s.id), m);
        return r;
    }

    private Object closeSos(Map<String, String> f) {
        User u = auth(f);
        if (u == null) return denied();
        Sos s = soses.get(toInt(f.get("sos_id"), -1));
        Kid k = s == null ? null : kids.get(s.kidId);
        if (k == null || !keeps(k, u)) return err(404, "SOS not found");
        if (!isOpen(s)) return err(201, "SOS already closed");
        s.state = f.containsKey("state") && !str(f, "state").isEmpty() ? str(f, "state") : "cancel";
        s.closedTime = Instant.now();
        return err(1, "");
    }

    private String sosPage(int id) {
        Sos s = soses.get(id);
        if (s == null) return null;
        Kid k = kids.get(s.kidId);
        StringBuilder b = new StringBuilder();
        b.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>SOS</title></head><body>");
        b.append("<h1>SOS: ").append(html(k != null ? k.name : "")).append("</h1>");
        b.append("<p>State: ").append(isOpen(s) ? "open" : "closed (" + html(s.state) + ")").append("</p>");
        b.append("<p>Lost at ").append(TIME.format(s.lostTime)).append(" UTC, ").append(html(s.location))
                .append(" (").append(s.latitude).append(", ").append(s.longitude).append(")</p>");
        b.append("<p>Sightings: ").append(s.findings.size()).append("</p><ul>");
        for (Finding fd : s.findings) {
            b.append("<li>").append(TIME.format(fd.time)).append(" UTC, ").append(html(fd.location)).append("</li>");
        }
        return b.append("</ul></body></html>").toString();
    }

    // ------------------------------------------------------------------ images

    /** Stores a base64 JPEG from a form field and returns its URL, or null when there is none. */
    private String storeImage(String b64) {
        if (b64 == null || b64.length() <= 10) return null;
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int n = nextImageId++;
        images.put(n, bytes);
        return getUrl() + "/images/" + n + ".jpg";
    }

    // ------------------------------------------------------------------ small helpers

    private static Map<String, Object> obj() {
        return new LinkedHashMap<>();
    }

    private static Map<String, Object> err(int code, String msg) {
        Map<String, Object> m = obj();
        m.put("code", code);
        m.put("msg", msg);
        return m;
    }

    private static Map<String, Object> codeMsg(int code, String msg) {
        Map<String, Object> m = obj();
        m.put("Code", code);
        m.put("Msg", msg);
        return m;
    }

    private static Object orFalse(String s) {
        return s == null || s.isEmpty() ? Boolean.FALSE : s;
    }

    private static String str(Map<String, String> f, String key) {
        String v = f.get(key);
        return v == null ? "" : v;
    }

    private static int toInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static double toDouble(String s) {
        try {
            double d = s == null ? 0.0 : Double.parseDouble(s.trim());
            return Double.isFinite(d) ? d : 0.0;
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    private static double num(Object o, double def) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o instanceof String) {
            try {
                return Double.parseDouble((String) o);
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ------------------------------------------------------------------ JSON

    static String json(Object v) {
        StringBuilder b = new StringBuilder();
        writeJson(b, v);
        return b.toString();
    }

    private static void writeJson(StringBuilder b, Object v) {
        if (v instanceof Map) {
            String sep = "";
            b.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append(sep);
                sep = ",";
                quote(b, String.valueOf(e.getKey()));
                b.append(':');
                writeJson(b, e.getValue());
            }
            b.append('}');
        } else if (v instanceof List) {
            String sep = "";
            b.append('[');
            for (Object o : (List<?>) v) {
                b.append(sep);
                sep = ",";
                writeJson(b, o);
            }
            b.append(']');
        } else if (v instanceof Double) {
            double d = (Double) v;
            b.append(Double.isFinite(d) ? Double.toString(d) : "0.0");   // always carries a '.'
        } else if (v instanceof Number || v instanceof Boolean) {
            b.append(v);
        } else {
            quote(b, String.valueOf(v));
        }
    }

    private static void quote(StringBuilder b, String s) {
        b.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        b.append('"');
    }

    /** Minimal JSON reader for the "data" fields the app sends; throws IllegalArgumentException on bad input. */
    static final class JsonReader {
        private final String s;
        private int i;

        JsonReader(String s) {
            this.s = s;
        }

        Object read() {
            Object v = value();
            if (skip() != s.length()) {
                throw new IllegalArgumentException("trailing characters at " + i);
            }
            return v;
        }

        private int skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            return i;
        }

        private char peek() {
            if (skip() >= s.length()) {
                throw new IllegalArgumentException("unexpected end");
            }
            return s.charAt(i);
        }

        private boolean eat(char c) {
            if (peek() != c) return false;
            i++;
            return true;
        }

        private void expect(char c) {
            if (!eat(c)) {
                throw new IllegalArgumentException("expected " + c + " at " + i);
            }
        }

        private Object value() {
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    String k = string();
                    expect(':');
                    m.put(k, value());
                } while (eat(','));
                expect('}');
                return m;
            }
            if (eat('[')) {
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do {
                    l.add(value());
                } while (eat(','));
                expect(']');
                return l;
            }
            if (peek() == '"') return string();
            for (String lit : new String[] {"true", "false", "null"}) {
                if (s.startsWith(lit, i)) {
                    i += lit.length();
                    return lit.equals("null") ? null : Boolean.valueOf(lit);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String n = s.substring(start, i);
            if (n.isEmpty()) {
                throw new IllegalArgumentException("unexpected character at " + start);
            }
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : Double.valueOf(n);
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) {
                    throw new IllegalArgumentException("unterminated string");
                }
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                if (e == 'u') {
                    b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                } else {
                    int k = "nrtbf".indexOf(e);
                    b.append(k >= 0 ? "\n\r\t\b\f".charAt(k) : e);
                }
            }
        }
    }
}
