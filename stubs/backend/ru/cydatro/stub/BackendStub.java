// Stand-in for the app's backend, support and subscription servers, which cannot be reached here.
// For tests and manual start-up only: it serves invented data from data.json over HTTPS on
// 127.0.0.1:443 for every host name the app uses, and opens plain TCP listeners for the VPN servers.
package ru.cydatro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendStub {
    /** Order id to order (with "status"). The stand-in only ever writes "pending"; tests may change it. */
    public static final Map<String, JSONObject> ORDERS = new ConcurrentHashMap<>();

    private static final Set<String> USED_PROMOS = new HashSet<>(); // "<link> <code>"
    private static final AtomicInteger ORDER_IDS = new AtomicInteger(1), TICKETS = new AtomicInteger(1001);
    /** The data file as loaded; what it answers is read from here on each request, so tests may change it. */
    public static JSONObject data;
    private static boolean started;

    private BackendStub() {}

    /** Error answer: non-2xx status with a Russian "detail". */
    private static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String detail) { super(detail); this.status = status; }
    }

    public static synchronized void start() {
        if (started) return;
        try {
            data = new JSONObject(Files.readString(Path.of(System.getProperty("cydatro.stub.data", "stubs/backend/data.json")), StandardCharsets.UTF_8));
            char[] pass = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance(new File(System.getProperty("cydatro.stub.keystore", "target/stub/server.jks")), pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            InetAddress local = InetAddress.getByName("127.0.0.1");
            HttpsServer server = HttpsServer.create(new InetSocketAddress(local, 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.setExecutor(Executors.newCachedThreadPool(BackendStub::daemon));
            server.createContext("/", BackendStub::handle);
            Set<Integer> ports = new HashSet<>();
            for (JSONObject account : accounts())
                for (JSONObject s : servers(account))
                    if (ports.add(s.getInt("port"))) {
                        ServerSocket socket = new ServerSocket(s.getInt("port"), 50, local);
                        // Each listener accepts a connection and closes it at once, without
                        // reading or writing anything, so a client finds the port open but no VPN
                        // protocol is spoken on it, as a real VPN server would; the loop thread
                        // ends only when accept throws.
                        daemon(() -> { while (true) try { socket.accept().close(); } catch (IOException e) { return; } }).start();
                    }
            // The HTTP dispatcher thread inherits daemon status from the thread that starts it.
            Thread starter = daemon(server::start);
            starter.start();
            starter.join();
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("Backend stand-in failed to start", e);
        }
    }

    public static void main(String[] a) throws InterruptedException {
        start();
        System.out.println("Backend stand-in on https://127.0.0.1:443");
        Thread.currentThread().join();
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "backend-stub");
        t.setDaemon(true);
        return t;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String type = "application/json; charset=utf-8", body;
        int status = 200;
        try {
            Object result;
            synchronized (BackendStub.class) { result = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex); }
            if (result instanceof String page) { body = page; type = page.startsWith("<") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8"; }
            else body = result.toString();
        } catch (Fail f) {
            status = f.status;
            body = f.getMessage();
        } catch (JSONException e) {
            status = 400;
            body = "Некорректный запрос";
        } catch (RuntimeException e) {
            status = 500;
            body = "Ошибка сервера";
        }
        if (status != 200) body = "{\"detail\":" + JSONObject.quote(body) + "}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (var out = ex.getResponseBody()) { out.write(bytes); }
    }

    private static Object route(String method, String path, HttpExchange ex) throws IOException, JSONException {
        if (method.equals("POST")) {
            JSONObject in = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            switch (path) {
                case "/api/app/activate": return access(find("code", in.optString("code"), "Код не найден"));
                case "/api/app/bootstrap": return access(byLink(in));
                case "/api/app/promo": return promo(in);
                case "/api/site/order": return order(in);
                case "/api/site/support": return support(in);
                case "/api/app/subscription": return xrayConfigs(byLink(in));
                default: break;
            }
        } else if (method.equals("GET")) {
            if (path.equals("/api/app/config")) return data.getJSONObject("config");
            if (path.equals("/api/app/news")) return new JSONObject().put("news", data.getJSONArray("news"));
            if (path.startsWith("/api/site/order/")) {
                String id = path.substring("/api/site/order/".length());
                JSONObject order = ORDERS.get(id);
                if (order == null) throw new Fail(404, "Заказ не найден");
                return new JSONObject().put("order_id", id).put("status", order.optString("status", "pending"));
            }
            if (path.startsWith("/pay/") && ORDERS.containsKey(path.substring(5)))
                return "<!doctype html><meta charset=utf-8><p>Заглушка страницы оплаты, заказ " + path.substring(5) + "</p>";
            if (path.startsWith("/cydatro/")) throw new Fail(503, "Подписка временно недоступна");
            for (JSONObject account : accounts())
                if (URI.create(account.getString("link")).getPath().equals(path)) return shareLinks(account);
        }
        throw new Fail(404, "Не найдено");
    }

    private static List<JSONObject> accounts() throws JSONException { return objects(data.getJSONArray("accounts")); }

    private static List<JSONObject> servers(JSONObject account) throws JSONException { return objects(account.getJSONArray("servers")); }

    private static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    private static JSONObject find(String field, String value, String notFound) throws JSONException {
        for (JSONObject account : accounts()) if (!value.isBlank() && account.getString(field).equals(value)) return account;
        throw new Fail(404, notFound);
    }

    private static JSONObject byLink(JSONObject in) throws JSONException { return find("link", in.optString("subscription_url").trim(), "Подписка не найдена"); }

    private static JSONObject access(JSONObject account) throws JSONException {
        LocalDate expires = LocalDate.parse(account.getString("expires")), today = LocalDate.now();
        return new JSONObject().put("subscription_url", account.getString("link"))
                .put("status", today.isAfter(expires) ? "expired" : "active")
                .put("days_left", Math.max(0, ChronoUnit.DAYS.between(today, expires)))
                .put("expires_at", expires.toString())
                .put("device_limit", account.getInt("device_limit"))
                .put("devices_used", account.getInt("devices_used"))
                .put("app_code", account.getString("app_code"));
    }

    private static JSONObject promo(JSONObject in) throws JSONException {
        JSONObject account = byLink(in);
        String code = in.optString("code").trim().toUpperCase();
        JSONObject promos = data.getJSONObject("promos");
        if (!promos.has(code)) throw new Fail(404, "Промокод не найден");
        if (!USED_PROMOS.add(account.getString("link") + " " + code))
            return new JSONObject().put("days_added", 0).put("already_active", true);
        int days = promos.getInt(code);
        LocalDate expires = LocalDate.parse(account.getString("expires"));
        // An expired access is extended from today rather than from its old end date.
        account.put("expires", (expires.isBefore(LocalDate.now()) ? LocalDate.now() : expires).plusDays(days).toString());
        return new JSONObject().put("days_added", days).put("already_active", false);
    }

    private static JSONObject order(JSONObject in) throws JSONException {
        String email = in.optString("email").trim();
        if (!List.of("1m", "3m", "6m", "12m").contains(in.optString("tariff"))) throw new Fail(422, "Неизвестный тариф");
        if (!List.of("yookassa", "sbp", "freekassa").contains(in.optString("payment_method"))) throw new Fail(422, "Неизвестный способ оплаты");
        if (email.indexOf('@') < 1 || email.indexOf('.', email.indexOf('@')) < 0) throw new Fail(422, "Укажите корректный email");
        if (!in.optBoolean("legal_consent")) throw new Fail(422, "Нужно согласие с условиями");
        JSONObject account = byLink(in);
        String id = "ord-" + ORDER_IDS.getAndIncrement();
        ORDERS.put(id, new JSONObject().put("order_id", id).put("status", "pending").put("tariff", in.getString("tariff"))
                .put("payment_method", in.getString("payment_method")).put("email", email).put("subscription_url", account.getString("link")));
        return new JSONObject().put("order_id", id).put("payment_url", "https://backend.example/pay/" + id).put("status", "pending");
    }

    private static JSONObject support(JSONObject in) throws JSONException {
        String type = in.optString("screenshot_type"), image = in.optString("screenshot_data"), prefix = "data:" + type + ";base64,";
        if (!in.optString("email").contains("@")) throw new Fail(422, "Укажите корректный email");
        if (in.optString("issue").isBlank() || in.optString("location").isBlank()) throw new Fail(422, "Опишите проблему и локацию");
        if (!List.of("image/png", "image/jpeg", "image/webp").contains(type)) throw new Fail(422, "Скриншот должен быть PNG, JPG или WebP");
        if (!image.startsWith(prefix)) throw new Fail(422, "Некорректный скриншот");
        try {
            if (Base64.getDecoder().decode(image.substring(prefix.length())).length == 0) throw new Fail(422, "Пустой скриншот");
        } catch (IllegalArgumentException e) {
            throw new Fail(422, "Некорректный скриншот");
        }
        return new JSONObject().put("ticket", "CT-" + TICKETS.getAndIncrement());
    }

    /** Base64 of the account's share links, one per line (no query strings: the app cannot parse them). */
    private static String shareLinks(JSONObject account) throws JSONException {
        StringBuilder links = new StringBuilder();
        for (JSONObject s : servers(account)) {
            String protocol = s.getString("protocol"), secret = s.getString("secret");
            if (protocol.equals("ss"))
                secret = Base64.getUrlEncoder().withoutPadding().encodeToString(("chacha20-ietf-poly1305:" + secret).getBytes(StandardCharsets.UTF_8));
            if (links.length() > 0) links.append('\n');
            links.append(protocol).append("://").append(secret).append('@').append(s.getString("host")).append(':').append(s.getInt("port"))
                    .append('#').append(URLEncoder.encode(s.getString("name"), StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(links.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The subscription API's answer: one Xray config per server. */
    private static JSONArray xrayConfigs(JSONObject account) throws JSONException {
        JSONArray configs = new JSONArray();
        for (JSONObject s : servers(account)) {
            String protocol = s.getString("protocol");
            JSONObject target = new JSONObject().put("address", s.getString("host")).put("port", s.getInt("port")), settings;
            if (protocol.equals("vless")) {
                settings = new JSONObject().put("vnext", new JSONArray().put(target.put("users",
                        new JSONArray().put(new JSONObject().put("id", s.getString("secret")).put("encryption", "none")))));
            } else {
                target.put("password", s.getString("secret"));
                if (protocol.equals("ss")) target.put("method", "chacha20-ietf-poly1305");
                settings = new JSONObject().put("servers", new JSONArray().put(target));
            }
            String xrayProtocol = Map.of("ss", "shadowsocks", "hysteria2", "hysteria").getOrDefault(protocol, protocol);
            configs.put(new JSONObject().put("remarks", s.getString("name")).put("outbounds", new JSONArray().put(
                    new JSONObject().put("tag", "proxy").put("protocol", xrayProtocol).put("settings", settings))));
        }
        return configs;
    }
}
