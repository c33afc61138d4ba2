// Stand-in for the app's API server (https://api.server.example:8089/), which can't be had here.
// Serves TLS with the key that res.sh makes in target/api-server.p12.
package apiserver;

import com.alibaba.fastjson.*;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.*;
import java.io.IOException;
import java.io.InputStream;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.util.*;
import java.util.regex.*;
import javax.net.ssl.*;

import static java.nio.charset.StandardCharsets.*;

public class ApiServer {
    public static Clock clock = Clock.systemDefaultZone();
    static final String BASE = "https://api.server.example:8089/";
    static final Set<String> AUTH = Set.of("GET /user/info", "POST /user/signIn", "GET /user/signRecord",
            "POST /user/addScore", "GET /user/score", "POST /user/uploadAvatar", "GET /app/checkUpdate",
            "GET /app/popData", "GET /app/splash");
    static final Pattern IMG_PART = Pattern.compile("(?i)content-disposition:[^\r\n]*;\\s*name=\"imgFile\"");
    static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

    static class User {
        String id, mobile, password, name = "", headImgSrc = "", vipName = "";
        int score;
        boolean vip;
        TreeSet<String> days = new TreeSet<>();
    }

    public JSONObject settings;
    private final HttpServer http;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, byte[]> avatars = new HashMap<>();

    private ApiServer(JSONObject settings) throws IOException {
        this.settings = settings;
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        http = https;
        http.createContext("/", this::handle);
        http.start();
    }

    public static SSLContext tls() throws IOException {
        try (InputStream in = Files.newInputStream(Paths.get("target/api-server.p12"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, "changeit".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "changeit".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public static ApiServer start(String settingsPath) throws IOException {
        return new ApiServer(JSON.parseObject(new String(Files.readAllBytes(Paths.get(settingsPath)), UTF_8)));
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        String path = args.length > 0 ? args[0] : "stubs/server.json";
        start(path);
        System.out.println("ApiServer listening on 127.0.0.1:8089 (" + BASE + "), settings " + path);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), route = ex.getRequestMethod() + " " + path;
            byte[] img = route.startsWith("GET /avatar/") ? avatars.get(path.substring(8)) : null;
            if (img != null) {
                String type = URLConnection.guessContentTypeFromName(path);
                send(ex, type != null ? type : "application/octet-stream", img);
                return;
            }
            User u = tokens.get(ex.getRequestHeaders().getFirst("jwt"));
            JSONObject r = route.equals("POST /user/login") ? login(form(ex))
                    : route.equals("GET /app/settingInfo") ? ok(obj("loadPageFrom", settings.getIntValue("loadPageFrom")))
                    : !AUTH.contains(route) ? null : u == null ? fail("请先登录") : serve(route, u, ex);
            if (r == null) ex.sendResponseHeaders(404, -1);
            else send(ex, "application/json; charset=utf-8", JSON.toJSONString(r, SerializerFeature.WriteMapNullValue).getBytes(UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private JSONObject serve(String route, User u, HttpExchange ex) throws IOException {
        switch (route) {
            case "GET /user/info": return ok(userJson(u));
            case "POST /user/signIn": return signIn(u);
            case "GET /user/signRecord": return ok(obj("days", new ArrayList<>(u.days)));
            case "POST /user/addScore":
                int points = settings.getIntValue("videoScore");
                u.score += points;
                return ok(points);
            case "GET /user/score": return ok(u.score);
            case "POST /user/uploadAvatar": return upload(u, ex);
            case "GET /app/checkUpdate": return ok(settings.get("version"));
            case "GET /app/popData": return ok(settings.get("popData"));
            default: return ok(settings.get("splash"));
        }
    }

    private JSONObject login(Map<String, String> f) {
        String mobile = f.get("mobile"), password = f.get("password");
        if (mobile == null || mobile.isEmpty() || password == null || password.isEmpty()) return fail("手机号和密码不能为空");
        User u = users.get(mobile);
        if (u == null) {
            u = new User();
            u.id = "u" + (users.size() + 1);
            u.mobile = mobile;
            u.password = password;
            users.put(mobile, u);
        } else if (!u.password.equals(password)) {
            return fail("密码错误");
        }
        String jwt = UUID.randomUUID().toString().replace("-", "");
        tokens.put(jwt, u);
        return ok(obj("jwt", jwt, "user", userJson(u)));
    }

    private JSONObject signIn(User u) {
        if (!u.days.add(LocalDate.now(clock).toString())) return fail("今天已经签到过了");
        int streak = streak(u);
        JSONObject bonus = settings.getJSONObject("signBonus");
        int points = settings.getIntValue("signBase") + (bonus == null ? 0 : bonus.getIntValue("" + streak));
        u.score += points;
        String adUrl = settings.getString("signAdUrl");
        return ok(obj("continueSign", streak, "score", points, "sumScore", u.score, "adUrl", adUrl == null ? "" : adUrl));
    }

    private static int streak(User u) {
        LocalDate d = LocalDate.now(clock);
        if (!u.days.contains(d.toString())) d = d.minusDays(1);
        int n = 0;
        for (; u.days.contains(d.toString()); d = d.minusDays(1)) n++;
        return n;
    }

    private JSONObject upload(User u, HttpExchange ex) throws IOException {
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = ct.indexOf("boundary=");
        byte[] body = ex.getRequestBody().readAllBytes();
        if (b >= 0) {
            byte[] delim = ("--" + ct.substring(b + 9).split(";")[0].trim().replace("\"", "")).getBytes(ISO_8859_1);
            byte[] blank = "\r\n\r\n".getBytes(ISO_8859_1);
            for (int p = indexOf(body, delim, 0), next; p >= 0; p = next) {
                next = indexOf(body, delim, p + delim.length);
                int h = next < 0 ? -1 : indexOf(body, blank, p);
                if (h < 0 || h > next) continue;
                String head = new String(body, p, h - p, UTF_8);
                if (!IMG_PART.matcher(head).find()) continue;
                Matcher fn = FILENAME.matcher(head);
                String ext = fn.find() ? fn.group(1).replaceAll("^.*?(\\.\\w+)?$", "$1") : "";
                String name = UUID.randomUUID().toString().replace("-", "") + ext;
                avatars.put(name, Arrays.copyOfRange(body, h + 4, Math.max(h + 4, next - 2)));
                u.headImgSrc = BASE + "avatar/" + name;
                return ok(u.headImgSrc);
            }
        }
        return fail("没有收到图片");
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> f = new HashMap<>();
        for (String kv : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) f.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return f;
    }

    private static JSONObject userJson(User u) {
        return obj("userId", u.id, "name", u.name, "mobile", u.mobile, "headImgSrc", u.headImgSrc, "score", u.score,
                "continueSign", streak(u), "hasSignToday", u.days.contains(LocalDate.now(clock).toString()),
                "vip", u.vip, "vipName", u.vipName);
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static JSONObject ok(Object data) {
        return obj("code", 0, "msg", "ok", "data", data);
    }

    private static JSONObject fail(String msg) {
        return obj("code", 1, "msg", msg, "data", null);
    }

    private static void send(HttpExchange ex, String type, byte[] out) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
    }
}
