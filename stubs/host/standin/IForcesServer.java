/*
 * Stand-in for the iForces REST server (the routes of rest.APIService): a plain in-memory HTTP
 * server on 127.0.0.1 (contract in the README). Mails (verification link, new password) are
 * printed and kept per customer (lastMail). Its own route POST /standin/positions takes JSON
 * {vehicleId, latitude, longitude, speed, keyOn, time} to store a position.
 * Runs alone: java standin.IForcesServer <port>
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class IForcesServer {
    private static final long DAY = 24L * 3600 * 1000;
    /** A vehicle registered from the app starts with this much subscription. */
    private static final long TRIAL = 30 * DAY;
    /** One paid unit (qty 1) extends a subscription by this much. */
    private static final long PERIOD = 365 * DAY;

    private final Map<String, Customer> mCustomers = new HashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();         // token -> customer id
    private final Map<String, String> mVerifications = new HashMap<>();  // code -> customer id
    private final Map<String, Car> mCars = new LinkedHashMap<>();        // server vehicle id -> car
    private final int mWantedPort;
    private HttpServer mServer;

    static class Customer {
        String password;
        boolean verified;
        String lastMail;
        final List<JsonObject> devices = new ArrayList<>();
    }

    static class Car {
        String owner;
        long expires;
        final JsonObject info = new JsonObject();    // ServerVehicleResponse fields
        final JsonObject status = new JsonObject();  // details "status"
        final List<JsonObject> positions = new ArrayList<>();
    }

    public IForcesServer(int port) {
        mWantedPort = port;
    }

    public IForcesServer() {
        this(0);
    }

    public static void main(String[] args) throws IOException {
        IForcesServer server = new IForcesServer(args.length > 0 ? Integer.parseInt(args[0]) : 3000);
        server.start();
        System.out.println("iForces stand-in server at " + server.url());
    }

    public synchronized IForcesServer start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", mWantedPort), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    // ---- Java API for tests and the launcher ----

    /** A verified customer; the customer id is the lower-case e-mail. */
    public synchronized String addCustomer(String email, String password) {
        Customer c = new Customer();
        c.password = password;
        c.verified = true;
        mCustomers.put(email.toLowerCase(), c);
        return email.toLowerCase();
    }

    /** A token as login would give it. */
    public synchronized String issueToken(String customerId) {
        String token = UUID.randomUUID().toString();
        mTokens.put(token, customerId);
        return token;
    }

    public synchronized void addVehicle(String customerId, String vehicleId, String numberPlate,
                                        boolean sync, long expires) {
        Car car = newCar(vehicleId, customerId);
        car.info.addProperty("numberPlate", numberPlate);
        car.info.addProperty("sync", sync);
        car.expires = expires;
    }

    /** The live status of a vehicle ("online", "voltage", ...); change it to set the car's state. */
    public synchronized JsonObject status(String vehicleId) {
        return mCars.get(vehicleId).status;
    }

    /** The stored vehicle fields, with "expires", or null when the vehicle is not registered. */
    public synchronized JsonObject vehicle(String vehicleId) {
        Car car = mCars.get(vehicleId);
        return car == null ? null : listEntry(car);
    }

    public synchronized String lastMail(String customerId) {
        Customer c = mCustomers.get(customerId.toLowerCase());
        return c == null ? null : c.lastMail;
    }

    public synchronized List<JsonObject> devices(String customerId) {
        return new ArrayList<>(mCustomers.get(customerId).devices);
    }

    public synchronized boolean isLoggedIn(String customerId) {
        return mTokens.containsValue(customerId);
    }

    /** Stores a position (time in the server format, UTC) and makes it the last position. */
    public synchronized void addPosition(String vehicleId, double lat, double lon, int speed,
                                         boolean keyOn, String time) {
        JsonObject p = new JsonObject();
        p.addProperty("latitude", lat);
        p.addProperty("longitude", lon);
        p.addProperty("speed", speed);
        p.addProperty("time", time);
        Car car = mCars.get(vehicleId);
        car.positions.add(p);
        car.status.addProperty("lastPosLatitude", lat);
        car.status.addProperty("lastPosLongitude", lon);
        car.status.addProperty("lastPosSpeed", speed);
        car.status.addProperty("lastPosDateTime", time);
        car.status.addProperty("keyOn", keyOn);
    }

    public static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    // ---- HTTP ----

    private static class Reply extends RuntimeException {
        final int code;

        Reply(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        byte[] out;
        synchronized (this) {
            JsonElement body;
            try {
                body = route(ex);
            } catch (Reply r) {
                code = r.code;
                body = message(r.getMessage());
            } catch (RuntimeException e) {
                code = 400;
                body = message("Bad request: " + e);
            }
            out = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonElement route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        List<String> p = new ArrayList<>();
        for (String s : ex.getRequestURI().getRawPath().split("/")) {
            if (!s.isEmpty()) p.add(URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"));
        }
        String body = read(ex.getRequestBody());
        int n = p.size();
        if (n == 0 && method.equals("POST")) return account(form(body));
        if (n == 1 && p.get(0).equals("authenticate")) return login(ex.getRequestHeaders().getFirst("Authorization"));
        if (n == 2 && p.get(0).equals("email-verification")) {
            String id = mVerifications.remove(p.get(1));
            if (id == null) throw new Reply(404, "Unknown verification link.");
            mCustomers.get(id).verified = true;
            return message("E-mail verified. You can log in now.");
        }
        if (n == 2 && p.get(0).equals("standin") && p.get(1).equals("positions")) {
            JsonObject o = new JsonParser().parse(body).getAsJsonObject();
            car(o.get("vehicleId").getAsString());
            addPosition(o.get("vehicleId").getAsString(), o.get("latitude").getAsDouble(),
                    o.get("longitude").getAsDouble(), o.has("speed") ? o.get("speed").getAsInt() : 0,
                    o.has("keyOn") && o.get("keyOn").getAsBoolean(),
                    o.has("time") ? o.get("time").getAsString() : iso(System.currentTimeMillis()));
            return message("Position stored.");
        }
        String customerId = n >= 2 && (p.get(0).equals("logout") || p.get(0).equals("customers")) ? p.get(1) : null;
        if (customerId == null) throw new Reply(404, "No route " + method + " " + ex.getRequestURI());
        String token = ex.getRequestHeaders().getFirst("token");
        if (token == null || !mTokens.containsKey(token)) throw new Reply(401, "Invalid token. Please log in.");
        if (!mTokens.get(token).equals(customerId)) throw new Reply(403, "Not your account.");
        Customer customer = mCustomers.get(customerId);
        if (p.get(0).equals("logout")) {
            mTokens.remove(token);
            String regId = n > 2 ? p.get(2) : null;
            customer.devices.removeIf(d -> d.has("registrationId") && d.get("registrationId").getAsString().equals(regId));
            return message("Logged out.");
        }
        String what = n > 2 ? p.get(2) : "";
        Map<String, String> f = form(body);
        switch (what) {
            case "devices":
                customer.devices.add(new JsonParser().parse(body).getAsJsonObject());
                return message("Device registered.");
            case "verifypayment":
                return verifyPayment(customerId, f);
            case "control": {
                Car car = paidCar(customerId, f.get("vehicleId"));
                control(car.status, f.get("command"));
                return message("Command " + f.get("command") + " sent.");
            }
            case "vehicles":
                break;
            default:
                throw new Reply(404, "No route " + method + " " + ex.getRequestURI());
        }
        if (n == 3 && method.equals("GET")) {
            JsonArray list = new JsonArray();
            for (Car car : mCars.values()) {
                if (car.owner.equals(customerId)) list.add(listEntry(car));
            }
            return list;
        }
        if (n == 3 && method.equals("POST")) {
            String id = f.get("serverVehicleId");
            if (id == null || !id.matches("[0-9]{10}")) throw new Reply(400, "Invalid registration code.");
            Car car = mCars.get(id);
            if (car != null && !car.owner.equals(customerId)) {
                throw new Reply(409, "Vehicle is registered to another account.");
            }
            if (car == null) {
                car = newCar(id, customerId);
                car.expires = System.currentTimeMillis() + TRIAL;
            }
            fill(car.info, f);
            car.info.addProperty("sync", true);
            return message("Vehicle " + car.info.get("numberPlate").getAsString() + " registered.");
        }
        Car car = car(customerId, p.get(3));
        if (n == 4 && method.equals("PUT")) {
            fill(car.info, f);
            return message("Vehicle updated.");
        }
        if (n == 4 && method.equals("DELETE")) {
            mCars.remove(p.get(3));
            return message("Vehicle removed.");
        }
        if (n == 4 && method.equals("GET")) {
            JsonObject details = new JsonObject();
            details.add("status", paidCar(customerId, p.get(3)).status);
            return details;
        }
        if (n == 6 && p.get(4).equals("detailreport")) return report(paidCar(customerId, p.get(3)), p.get(5));
        throw new Reply(404, "No route " + method + " " + ex.getRequestURI());
    }

    private JsonElement account(Map<String, String> f) {
        String id = f.containsKey("customerId") ? f.get("customerId").toLowerCase() : "";
        if ("register".equals(f.get("type"))) {
            if (id.isEmpty() || !f.containsKey("customerPass")) throw new Reply(400, "E-mail and password are needed.");
            if (mCustomers.containsKey(id)) throw new Reply(409, "This e-mail is already registered.");
            Customer c = new Customer();
            c.password = f.get("customerPass");
            mCustomers.put(id, c);
            String code = UUID.randomUUID().toString().replace("-", "");
            mVerifications.put(code, id);
            mail(id, "Please verify your e-mail: " + url() + "email-verification/" + code);
            return message("Registration successful. Please check " + id + " to verify your account.");
        }
        if ("reset".equals(f.get("type"))) {
            Customer c = mCustomers.get(id);
            if (c == null) throw new Reply(404, "No account for this e-mail.");
            c.password = UUID.randomUUID().toString().substring(0, 8);
            mail(id, "Your new password: " + c.password);
            return message("A new password was sent to " + id + ".");
        }
        throw new Reply(400, "Unknown type.");
    }

    private JsonElement login(String authorization) {
        String[] cred = {"", ""};
        if (authorization != null && authorization.startsWith("Basic ")) {
            cred = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                    StandardCharsets.UTF_8).split(":", 2);
        }
        Customer c = mCustomers.get(cred[0].toLowerCase());
        if (c == null || cred.length < 2 || !c.password.equals(cred[1])) {
            throw new Reply(401, "Wrong e-mail or password.");
        }
        if (!c.verified) throw new Reply(401, "Please verify your e-mail first.");
        JsonObject o = message(cred[0].toLowerCase());
        o.addProperty("token", issueToken(cred[0].toLowerCase()));
        return o;
    }

    /**
     * paymentClientJson: {"id": paymentId, "state": "approved", "items": [{"vehicleId", "quantity"}]};
     * each listed vehicle of the customer gets quantity periods more, counted from its expiry or
     * from now when already expired.
     */
    private JsonElement verifyPayment(String customerId, Map<String, String> f) {
        JsonObject payment = f.containsKey("paymentClientJson")
                ? new JsonParser().parse(f.get("paymentClientJson")).getAsJsonObject() : new JsonObject();
        if (!payment.has("id") || !payment.get("id").getAsString().equals(f.get("paymentId"))
                || !payment.has("state") || !payment.get("state").getAsString().equals("approved")) {
            throw new Reply(400, "Payment not verified.");
        }
        for (JsonElement e : payment.getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject();
            Car car = car(customerId, item.get("vehicleId").getAsString());
            car.expires = Math.max(car.expires, System.currentTimeMillis())
                    + item.get("quantity").getAsInt() * PERIOD;
        }
        return message("Payment verified.");
    }

    /** Lock/unlock arm and disarm, KEYTOGGLE turns the engine on/off, TRUNKOPEN, PANIC alarms. */
    private static void control(JsonObject s, String command) {
        if (command == null) throw new Reply(400, "No command.");
        switch (command) {
            case "LOCK": case "SILENTLOCK": case "ALARMARM":
                s.addProperty("arm", true);
                s.addProperty("alarm", false);
                break;
            case "UNLOCK": case "SILENTUNLOCK": case "ALARMDISARM":
                s.addProperty("arm", false);
                s.addProperty("alarm", false);
                break;
            case "KEYTOGGLE":
                s.addProperty("keyOn", !s.get("keyOn").getAsBoolean());
                break;
            case "KEYON": case "KEYOFF":
                s.addProperty("keyOn", command.equals("KEYON"));
                break;
            case "TRUNKOPEN":
                s.addProperty("trunkOpen", true);
                break;
            case "PANIC":
                s.addProperty("alarm", true);
                break;
            default:
                break;
        }
    }

    /**
     * The day's positions in time order, and the stops: runs of positions with speed 0, each
     * with where and from/to when.
     */
    private static JsonElement report(Car car, String date) {
        String day = date.length() > 10 ? date.substring(0, 10) : date;
        JsonArray positions = new JsonArray();
        JsonArray stops = new JsonArray();
        JsonObject stop = null;
        List<JsonObject> sorted = new ArrayList<>(car.positions);
        sorted.sort((a, b) -> a.get("time").getAsString().compareTo(b.get("time").getAsString()));
        for (JsonObject pos : sorted) {
            if (!pos.get("time").getAsString().startsWith(day)) continue;
            positions.add(pos);
            if (pos.get("speed").getAsInt() == 0) {
                if (stop == null) {
                    stop = new JsonObject();
                    stop.addProperty("latitude", pos.get("latitude").getAsDouble());
                    stop.addProperty("longitude", pos.get("longitude").getAsDouble());
                    stop.addProperty("startTime", pos.get("time").getAsString());
                    stops.add(stop);
                }
                stop.addProperty("endTime", pos.get("time").getAsString());
            } else {
                stop = null;
            }
        }
        JsonObject report = new JsonObject();
        report.add("positions", positions);
        JsonObject stopIdle = new JsonObject();
        stopIdle.add("stops", stops);
        JsonObject o = new JsonObject();
        o.add("report", report);
        o.add("stopIdle", stopIdle);
        return o;
    }

    // ---- helpers ----

    private Car newCar(String vehicleId, String customerId) {
        Car car = new Car();
        car.owner = customerId;
        car.info.addProperty("serverVehicleId", vehicleId);
        car.status.addProperty("online", false);
        car.status.addProperty("voltage", 12.6);
        car.status.addProperty("inTemp", 25);
        car.status.addProperty("keyOn", false);
        car.status.addProperty("lastPosSpeed", 0);
        car.status.addProperty("trunkOpen", false);
        car.status.addProperty("arm", false);
        car.status.addProperty("doorOpen", false);
        car.status.addProperty("alarm", false);
        mCars.put(vehicleId, car);
        return car;
    }

    private Car car(String vehicleId) {
        Car car = mCars.get(vehicleId);
        if (car == null) throw new Reply(404, "Vehicle not found.");
        return car;
    }

    private Car car(String customerId, String vehicleId) {
        Car car = car(vehicleId);
        if (!car.owner.equals(customerId)) throw new Reply(404, "Vehicle not found.");
        return car;
    }

    private Car paidCar(String customerId, String vehicleId) {
        Car car = car(customerId, vehicleId);
        if (car.expires < System.currentTimeMillis()) throw new Reply(401, "Subscription is expired.");
        return car;
    }

    private static JsonObject listEntry(Car car) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : car.info.entrySet()) o.add(e.getKey(), e.getValue());
        o.addProperty("expires", iso(car.expires));
        return o;
    }

    /** Stores the add/update form fields (the list entry keys); absent (null) ones stay as they were. */
    private static void fill(JsonObject info, Map<String, String> f) {
        for (String name : new String[]{"numberPlate", "simcard", "simpass", "bleDeviceName", "bleMacAddress", "blePassword"}) {
            if (f.containsKey(name)) info.addProperty(name, f.get(name));
        }
        for (String name : new String[]{"bleRSSI", "bleMargin"}) {
            if (f.containsKey(name)) info.addProperty(name, Integer.parseInt(f.get(name)));
        }
        if (f.containsKey("bleProximity")) info.addProperty("bleProximity", Boolean.parseBoolean(f.get("bleProximity")));
    }

    private void mail(String customerId, String text) {
        mCustomers.get(customerId).lastMail = text;
        System.out.println("[iForces mail to " + customerId + "] " + text);
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> f = new HashMap<>();
        if (body.isEmpty() || body.startsWith("{")) return f;
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            f.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return f;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int r; (r = in.read(buf)) > 0; ) out.write(buf, 0, r);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
