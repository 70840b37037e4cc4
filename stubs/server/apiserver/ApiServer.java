/*
 * Stand-in for the app's own API server, which can't be had here. It listens on 127.0.0.1 on a
 * free port and does that server's work for the endpoints the app calls, reading the form fields
 * the app posts and keeping what it was sent for the tests to read:
 *   GET  /data/AppConfig       the Backendless row (to the Backendless stand-in): baseUrl, creds,
 *                              iptvPath, fbPath, website, all pointing at this server
 *   POST list.nettv/           the channel list it was given (401 without creds1)
 *   POST adduserinfo.nettv/    stores the device, answers {"user_id": N}, one N per device_id
 *   POST request.nettv/, report.nettv/       store the form, answer {"code":1} or {"code":0}
 *   POST newsviews.nettv/, newspersonal.nettv/  count a view of n_id
 *   POST auth.nettv/ (creds1), GET iptv/token (creds2)  a fresh token text to append to a link
 *   POST /decoder.php          the decoder service LinkFetcher posts to at its fixed address, which
 *                              the app reaches through the JVM's proxy setting (http.proxyHost and
 *                              http.proxyPort at this server): answers the form field data
 *                              unpacked when it is an eval(function(p,a,c,k,e,d)…) packed script,
 *                              and unchanged otherwise
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    public String creds1 = "creds-one";
    public String creds2 = "creds-two";
    public String fbPath = "http://www.facebook.com/sample/";
    public String website = "http://www.sample.example/";
    /** The body list.nettv answers; while failing is set it answers 500 instead. */
    public volatile String channelList = "{}";
    public volatile boolean failing;

    public final List<Map<String, String>> listRequests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<Map<String, String>> users = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final Map<String, Integer> newsViews = new ConcurrentHashMap<>();
    public final Map<String, Integer> personalNewsViews = new ConcurrentHashMap<>();
    /** The token text most recently handed out by auth.nettv or the iptv path. */
    public volatile String lastToken;

    /** A packed script: the payload, its base, its word count and its word list. */
    private static final Pattern PACKED = Pattern.compile(
            "eval\\(function\\(p,a,c,k,e,d\\).*?\\}\\('(.*)',\\s*(\\d+),\\s*(\\d+),\\s*'(.*?)'\\.split\\('\\|'\\)", Pattern.DOTALL);
    private static final Pattern WORD = Pattern.compile("\\b\\w+\\b");
    private static final String DIGITS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private final Map<String, Integer> userIds = new ConcurrentHashMap<>();
    private final HttpServer server;

    public ApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (RuntimeException e) {
                    answer(exchange, 500, String.valueOf(e));
                }
            }
        });
        server.start();
    }

    /** The address for the Backendless stand-in's backendless.url. */
    public String root() {
        return "http://127.0.0.1:" + port();
    }

    /** The port, for the JVM's http.proxyPort, through which the app reaches the decoder. */
    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return root() + "/";
    }

    public String iptvPath() {
        return url() + "iptv/token";
    }

    public void stop() {
        server.stop(0);
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Map<String, String> form = form(exchange);
        if (path.equals("/data/AppConfig")) {
            answer(exchange, 200, "[{\"baseUrl\":\"" + url() + "\",\"creds1\":\"" + creds1 + "\",\"creds2\":\"" + creds2
                    + "\",\"iptvPath\":\"" + iptvPath() + "\",\"fbPath\":\"" + fbPath + "\",\"website\":\"" + website + "\"}]");
        } else if (path.equals("/decoder.php")) {
            answer(exchange, 200, unpack(form.getOrDefault("data", "")));
        } else if (path.equals("/iptv/token")) {
            token(exchange, creds2.equals(authorization));
        } else if (!path.endsWith(".nettv/")) {
            answer(exchange, 404, "not found");
        } else if (!"POST".equals(exchange.getRequestMethod()) || !creds1.equals(authorization)) {
            answer(exchange, 401, "unauthorized");
        } else if (path.equals("/list.nettv/")) {
            listRequests.add(form);
            answer(exchange, failing ? 500 : 200, failing ? "failing" : channelList);
        } else if (path.equals("/adduserinfo.nettv/")) {
            users.add(form);
            Integer userId = userIds.get(String.valueOf(form.get("device_id")));
            if (userId == null) {
                userId = userIds.size() + 1;
                userIds.put(String.valueOf(form.get("device_id")), userId);
            }
            answer(exchange, 200, "{\"user_id\":" + userId + "}");
        } else if (path.equals("/request.nettv/")) {
            requests.add(form);
            answer(exchange, 200, "{\"code\":" + (form.containsKey("c_name") ? 1 : 0) + "}");
        } else if (path.equals("/report.nettv/")) {
            reports.add(form);
            answer(exchange, 200, "{\"code\":" + (form.containsKey("c_id") ? 1 : 0) + "}");
        } else if (path.equals("/newsviews.nettv/")) {
            newsViews.merge(String.valueOf(form.get("n_id")), 1, Integer::sum);
            answer(exchange, 200, "{\"code\":1}");
        } else if (path.equals("/newspersonal.nettv/")) {
            personalNewsViews.merge(String.valueOf(form.get("n_id")), 1, Integer::sum);
            answer(exchange, 200, "{\"code\":1}");
        } else if (path.equals("/auth.nettv/")) {
            token(exchange, true);
        } else {
            answer(exchange, 404, "not found");
        }
    }

    private void token(HttpExchange exchange, boolean authorized) throws IOException {
        if (!authorized) {
            answer(exchange, 401, "unauthorized");
            return;
        }
        lastToken = "?token=" + UUID.randomUUID();
        answer(exchange, 200, lastToken);
    }

    /**
     * Unpacks a packed script: each word of the payload is a number in the packer's base and stands
     * for the word at that index of the list, unless that word is empty. Anything else comes back
     * unchanged.
     */
    static String unpack(String script) {
        Matcher packed = PACKED.matcher(script);
        if (!packed.find()) {
            return script;
        }
        String payload = packed.group(1).replaceAll("\\\\([\\\\'])", "$1");
        int base = Integer.parseInt(packed.group(2));
        String[] words = packed.group(4).split("\\|", -1);
        Matcher word = WORD.matcher(payload);
        StringBuffer unpacked = new StringBuffer();
        while (word.find()) {
            long index = 0;
            for (char c : word.group().toCharArray()) {
                int digit = DIGITS.indexOf(c);
                index = digit < 0 || digit >= base || index >= words.length ? words.length : index * base + digit;
            }
            String replacement = index < words.length && !words[(int) index].isEmpty() ? words[(int) index] : word.group();
            word.appendReplacement(unpacked, Matcher.quoteReplacement(replacement));
        }
        word.appendTail(unpacked);
        return unpacked.toString();
    }

    /** The url-encoded form fields of a request's body. */
    public static Map<String, String> form(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
