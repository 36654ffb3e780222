/*
 * Stand-in replacement for the app's REST server, for local runs and tests. It speaks the JSON
 * formats of the request classes in com.prireria.logic.network.requests, keeps its users in memory
 * and does the work itself (number formatting, sign-up, one-time PINs, credentials, settings,
 * user details, commands, billing state). Business (device) users are provisioned from a file with
 * one device number per line. It listens on 127.0.0.1 only.
 *
 * Run: java -cp <classes>:<gson.jar> restserver.RestServer [port] [devices file]
 * The app's base URL is then http://127.0.0.1:<port>.
 */
package restserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RestServer {

    /** Result codes sent in "resultCode". */
    public static final int OK = 0;
    public static final int BAD_REQUEST = 1;
    public static final int WRONG_PIN = 2;
    public static final int FIELD_NOT_WRITABLE = 3;
    public static final int BILLING_NOT_AUTHORIZED = 4;
    public static final int NO_SUCH_COMMAND = 5;
    /** The app sends a user to sign-up on 37 (see AddPincodeActivityBase). */
    public static final int UNKNOWN_USER = 37;
    /** The app treats 45 as a disabled or unauthenticated user (TMRequest.getJasonObject). */
    public static final int AUTH_FAILED = 45;

    /** Definitions.BillingActivate values. */
    public static final String BILLING_NONE = "0";
    public static final String BILLING_ACCEPTED = "1";
    public static final String BILLING_DECLINED = "2";

    public static final Path DEFAULT_DEVICES_FILE = Paths.get("stubs", "server", "devices.txt");

    private static final String USER_PREFIX = "/rest/user/";
    private static final String PHONE_PREFIX = "/rest/phonenumber/";
    private static final Set<String> PLAIN_AUTH = Set.of("AuthenticationDetails");
    private static final Set<String> IP_AUTH =
            Set.of("IPDeviceAuthenticationDetails", "AuthorizedDeviceAuthenticationDetails");
    /** Fields updateUser may not change: identity, billing and server-managed state. */
    private static final Set<String> PROTECTED = Set.of("USERNAME", "PASSWORD",
            "REGISTRATION_DATE", "BILLING_ACTIVATE", "APP_COMMANDS", "USER_TYPE", "APP");

    private static final Set<String> TWO_DIGIT_CODES = Set.of("20", "27", "30", "31", "32", "33",
            "34", "36", "39", "40", "41", "43", "44", "45", "46", "47", "48", "49", "51", "52", "53",
            "54", "55", "56", "57", "58", "60", "61", "62", "63", "64", "65", "66", "81", "82", "84",
            "86", "90", "91", "92", "93", "94", "95", "98");

    private static final class User {
        final boolean device;
        final Map<String, String> fields = new LinkedHashMap<>();
        final List<Integer> commands = new ArrayList<>();
        String pin;      // active one-time PIN, cleared when used
        String lastPin;  // last PIN issued, kept for tests

        User(boolean device) {
            this.device = device;
        }
    }

    private final Map<String, User> byName = new HashMap<>();    // USERNAME -> user
    private final Map<String, User> byDevice = new HashMap<>();  // device number digits -> user
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer server;
    private boolean paid = false;

    /** Starts on 127.0.0.1:port (0 = any free port), devices from stubs/server/devices.txt if present. */
    public RestServer(int port) throws IOException {
        this(port, Files.exists(DEFAULT_DEVICES_FILE) ? DEFAULT_DEVICES_FILE : null);
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with the device numbers in devicesFile (may be null). */
    public RestServer(int port, Path devicesFile) throws IOException {
        if (devicesFile != null) {
            for (String line : Files.readAllLines(devicesFile, StandardCharsets.UTF_8)) {
                String number = digits(line);
                if (!line.trim().startsWith("#") && !number.isEmpty()) {
                    User u = new User(true);
                    u.fields.put("USERNAME", "dev_" + number);
                    u.fields.put("PASSWORD", newPassword());
                    u.fields.put("MOBILE", number);
                    u.fields.put("REGISTRATION_DATE", "null");
                    u.fields.put("BILLING_ACTIVATE", BILLING_NONE);
                    byName.put("dev_" + number, u);
                    byDevice.put(number, u);
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/rest/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- test hooks ----

    /** Whether activateApp succeeds. Only tests call this; the default is unpaid. */
    public synchronized void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** Last PIN issued to a consumer user name or a device number, or null. */
    public synchronized String lastPin(String login) {
        User u = find(login);
        return u == null ? null : u.lastPin;
    }

    /** Adds a pending command (5 is the claim command) to the user's APP_COMMANDS. */
    public synchronized void addCommand(String login, int commandId) {
        require(login).commands.add(commandId);
    }

    /** Sets REGISTRATION_DATE (epoch milliseconds as text, or "null"). */
    public synchronized void setRegistrationDate(String login, String date) {
        require(login).fields.put("REGISTRATION_DATE", date);
    }

    /** A stored field of the user (APP_COMMANDS as comma-separated ids), or null. */
    public synchronized String field(String login, String name) {
        User u = find(login);
        if (u == null) {
            return null;
        }
        if (name.equals("APP_COMMANDS")) {
            return u.commands.toString().replaceAll("[\\[\\] ]", "");
        }
        return u.fields.get(name);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!ex.getRequestMethod().equals("POST")) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject result;
            synchronized (this) {
                result = dispatch(path, body);
            }
            if (result == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            JsonArray arr = new JsonArray();
            arr.add(result);
            byte[] out = gson.toJson(arr).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
    }

    private JsonObject dispatch(String path, String body) {
        if (path.startsWith(PHONE_PREFIX + "format/")) {
            return format(path.substring((PHONE_PREFIX + "format/").length()));
        }
        if (!path.startsWith(USER_PREFIX)) {
            return null;
        }
        String action = path.substring(USER_PREFIX.length());
        JsonArray req;
        try {
            JsonElement e = new JsonParser().parse(body);
            if (!e.isJsonArray()) {
                return result(BAD_REQUEST, "Expected a JSON array");
            }
            req = e.getAsJsonArray();
        } catch (RuntimeException e) {
            return result(BAD_REQUEST, "Malformed JSON");
        }
        try {
            switch (action) {
                case "signUpUser": return signUp(req);
                case "retrieveOneTimePINExt": return retrievePin(req);
                case "retrieveCredentials": return retrieveCredentials(req);
                case "getAppSettings": return appSettings(req);
                case "getUserDetails": return userDetails(req);
                case "updateUser": return updateUser(req);
                case "confirmUserOperation": return confirm(req);
                case "activateApp": return billing(req, true);
                case "deactivateApp": return billing(req, false);
                default: return null;
            }
        } catch (RuntimeException e) {
            return result(BAD_REQUEST, "Bad request: " + e.getMessage());
        }
    }

    // ---- endpoints ----

    /** format/<number>: digits only, international form without '+' or "00". */
    private JsonObject format(String raw) {
        String s = raw.trim();
        String d = digits(s);
        boolean international = s.startsWith("+") || d.startsWith("00") || !d.startsWith("0");
        if (d.startsWith("00")) {
            d = d.substring(2);
        }
        if (international && !d.isEmpty()) {
            int cc = countryCodeLength(d);
            // Drop a national trunk '0' written after the country code (+44 0207... -> 44207...).
            if (d.length() > cc + 1 && d.charAt(cc) == '0' && !d.startsWith("39")) {
                d = d.substring(0, cc) + d.substring(cc + 1);
            }
        }
        if (d.length() < 6 || d.length() > 15) {
            return result(BAD_REQUEST, "");
        }
        return result(OK, d);
    }

    /** [[{name:USER_TYPE,values:[..]},{name:MOBILE,..},{name:APP,..},{name:USERNAME,..}]] */
    private JsonObject signUp(JsonArray req) {
        JsonArray list = req.get(0).getAsJsonArray();
        Map<String, String> in = new LinkedHashMap<>();
        for (JsonElement e : list) {
            JsonObject f = e.getAsJsonObject();
            JsonArray values = f.has("values") ? f.getAsJsonArray("values") : null;
            if (values != null && values.size() > 0 && !values.get(0).isJsonNull()) {
                in.put(f.get("name").getAsString(), values.get(0).getAsString());
            }
        }
        String name = in.get("USERNAME");
        if (name == null || name.isEmpty()) {
            return result(BAD_REQUEST, "USERNAME missing");
        }
        if (byName.containsKey(name)) {
            return result(OK, "User exists");
        }
        User u = new User(false);
        u.fields.putAll(in);
        u.fields.put("PASSWORD", newPassword());
        u.fields.put("REGISTRATION_DATE", String.valueOf(System.currentTimeMillis()));
        u.fields.put("BILLING_ACTIVATE", BILLING_NONE);
        byName.put(name, u);
        return result(OK, "User created");
    }

    /** Consumer: [userName, 2, 2|8]; device: [deviceNumber]. */
    private JsonObject retrievePin(JsonArray req) {
        String login = req.get(0).getAsString();
        User u = find(login);
        if (u == null) {
            return result(UNKNOWN_USER, "User not found");
        }
        String channel = req.size() > 2 && req.get(2).getAsInt() == 8 ? "voice call" : "SMS";
        u.pin = String.format("%06d", random.nextInt(1_000_000));
        u.lastPin = u.pin;
        System.out.println("[RestServer] one-time PIN by " + channel + " to "
                + u.fields.get("MOBILE") + " (" + login + "): " + u.pin);
        return result(OK, "PIN sent");
    }

    /** Consumer: [userName, 2, 2, pin]; device: [deviceNumber, pin]. */
    private JsonObject retrieveCredentials(JsonArray req) {
        if (req.size() < 2) {
            return result(BAD_REQUEST, "Expected login and PIN");
        }
        User u = find(req.get(0).getAsString());
        String pin = req.get(req.size() - 1).getAsString();
        if (u == null || u.pin == null || !u.pin.equals(pin)) {
            return result(WRONG_PIN, "Invalid activation code");
        }
        u.pin = null;
        JsonObject r = result(OK, "OK");
        JsonArray fields = new JsonArray();
        for (String n : new String[]{"USERNAME", "PASSWORD", "MOBILE"}) {
            fields.add(values(n, List.of(u.fields.get(n))));
        }
        r.add("userFields", fields);
        return r;
    }

    private JsonObject appSettings(JsonArray req) {
        User u = auth(req, IP_AUTH);
        if (u == null) {
            return result(AUTH_FAILED, "Authentication failed");
        }
        JsonObject r = result(OK, "OK");
        JsonArray fields = new JsonArray();
        fields.add(value("REGISTRATION_DATE", u.fields.get("REGISTRATION_DATE")));
        fields.add(value("BILLING_ACTIVATE", u.fields.get("BILLING_ACTIVATE")));
        List<String> cmds = new ArrayList<>();
        u.commands.forEach(c -> cmds.add(String.valueOf(c)));
        fields.add(values("APP_COMMANDS", cmds));
        r.add("userFields", fields);
        return r;
    }

    private JsonObject userDetails(JsonArray req) {
        User u = auth(req, IP_AUTH);
        if (u == null) {
            return result(AUTH_FAILED, "Authentication failed");
        }
        JsonObject r = result(OK, "OK");
        JsonArray fields = new JsonArray();
        for (String n : new String[]{"USERNAME", "MOBILE", "FIRST_NAME", "LAST_NAME"}) {
            fields.add(value(n, u.fields.get(n)));
        }
        r.add("userFields", fields);
        return r;
    }

    /** [auth, [{name, value, class}, ...]] */
    private JsonObject updateUser(JsonArray req) {
        User u = auth(req, PLAIN_AUTH);
        if (u == null) {
            return result(AUTH_FAILED, "Authentication failed");
        }
        Map<String, String> changes = new LinkedHashMap<>();
        for (JsonElement e : req.get(1).getAsJsonArray()) {
            JsonObject f = e.getAsJsonObject();
            String name = f.get("name").getAsString();
            if (PROTECTED.contains(name)) {
                return result(FIELD_NOT_WRITABLE, "Field " + name + " cannot be changed");
            }
            JsonElement v = f.get("value");
            changes.put(name, v == null || v.isJsonNull() ? null : v.getAsString());
        }
        changes.forEach((k, v) -> {
            if (v == null) {
                u.fields.remove(k);
            } else {
                u.fields.put(k, v);
            }
        });
        return result(OK, "User updated");
    }

    /** [auth, {opId, class, status?}] */
    private JsonObject confirm(JsonArray req) {
        User u = auth(req, IP_AUTH);
        if (u == null) {
            return result(AUTH_FAILED, "Authentication failed");
        }
        JsonObject op = req.get(1).getAsJsonObject();
        Integer id = op.get("opId").getAsInt();
        if (!u.commands.remove(id)) {
            return result(NO_SUCH_COMMAND, "No pending command " + id);
        }
        if (op.has("status")) {
            u.fields.put("CLAIM_STATUS", op.get("status").getAsString());
        }
        return result(OK, "Command confirmed");
    }

    /** [{class, username, password}] */
    private JsonObject billing(JsonArray req, boolean activate) {
        User u = auth(req, PLAIN_AUTH);
        if (u == null) {
            return result(AUTH_FAILED, "Authentication failed");
        }
        if (!activate) {
            u.fields.put("BILLING_ACTIVATE", BILLING_DECLINED);
            return result(OK, "Deactivated");
        }
        if (!paid) {
            return result(BILLING_NOT_AUTHORIZED, "Billing not authorized");
        }
        u.fields.put("BILLING_ACTIVATE", BILLING_ACCEPTED);
        return result(OK, "Activated");
    }

    // ---- helpers ----

    /**
     * Checks the credentials object at index 0. Its class (simple name) must be one of allowed;
     * AuthorizedDeviceAuthenticationDetails carries deviceValue, the others username.
     */
    private User auth(JsonArray req, Set<String> allowed) {
        if (req.size() == 0 || !req.get(0).isJsonObject()) {
            return null;
        }
        JsonObject a = req.get(0).getAsJsonObject();
        String cls = str(a, "class");
        String simple = cls == null ? "" : cls.substring(cls.lastIndexOf('.') + 1);
        String password = str(a, "password");
        if (!allowed.contains(simple) || password == null) {
            return null;
        }
        User u;
        if (simple.equals("AuthorizedDeviceAuthenticationDetails")) {
            String number = str(a, "deviceValue");
            u = number == null ? null : byDevice.get(digits(number));
        } else {
            String name = str(a, "username");
            u = name == null ? null : byName.get(name);
        }
        return u != null && password.equals(u.fields.get("PASSWORD")) ? u : null;
    }

    /** A consumer or device user name, or a device number. */
    private User find(String login) {
        if (login == null) {
            return null;
        }
        User u = byName.get(login);
        if (u == null && login.matches("[+0-9 ()-]+")) {
            u = byDevice.get(digits(login));
        }
        return u;
    }

    private User require(String login) {
        User u = find(login);
        if (u == null) {
            throw new IllegalArgumentException("No such user: " + login);
        }
        return u;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject result(int code, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("resultCode", code);
        o.addProperty("resultDescription", description);
        return o;
    }

    /** A single-valued field; unset values go out as the text "null", which the app accepts. */
    private static JsonObject value(String name, String value) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("value", value == null ? "null" : value);
        return o;
    }

    private static JsonObject values(String name, List<String> values) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        JsonArray arr = new JsonArray();
        values.forEach(arr::add);
        o.add("values", arr);
        return o;
    }

    private static String digits(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    /** Length of the E.164 country code that starts d (codes are prefix-free). */
    private static int countryCodeLength(String d) {
        if (d.charAt(0) == '1' || d.charAt(0) == '7') {
            return 1;
        }
        return d.length() >= 2 && TWO_DIGIT_CODES.contains(d.substring(0, 2)) ? 2 : 3;
    }

    private String newPassword() {
        String chars = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path devices = args.length > 1 ? Paths.get(args[1])
                : Files.exists(DEFAULT_DEVICES_FILE) ? DEFAULT_DEVICES_FILE : null;
        RestServer s = new RestServer(port, devices);
        System.out.println(s.getUrl());
        System.out.flush();
    }
}
