/*
 * Drives LinkFetcher over the token kinds it handles, using two local servers. The API server
 * hands out tokens for tokens 1 and 5, and a page server returns canned bodies by path for the
 * scraping and JSON tokens. Each fetch waits for the callback; an empty string is the failure
 * answer, and tokens 0, 7 and 42 get the URL back unchanged.
 */
package com.ralravik.livestreaming;

import static com.ralravik.livestreaming.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LinkFetcherTest {

    private ApiServer api;
    private HttpServer pages;
    /**
     * Keyed by request path without the query; paths missing from the map get a 404 with the body
     * "missing".
     */
    private final Map<String, String> pageBodies = new HashMap<>();
    private String site;

    @Before
    public void setUp() throws Exception {
        api = AppTestSupport.startServer("{}");
        // Points the app's config at the API server and its accepted credentials, so tokens 1 and
        // 5 ask it.
        AppConfig.basePath = api.url();
        AppConfig.iptvPath = api.iptvPath();
        AppConfig.creds = api.creds1;
        AppConfig.creds2 = api.creds2;
        // Port 0 lets the OS pick a free port, which is read back to build site.
        pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site = "http://127.0.0.1:" + pages.getAddress().getPort();
        pages.createContext("/", exchange -> {
            String page = pageBodies.get(exchange.getRequestURI().getPath());
            // Only /token12 is answered dynamically, and only when a body is registered for it, so
            // an unregistered /token12 still gets a 404.
            if (page != null && exchange.getRequestURI().getPath().equals("/token12")) {
                // Answers with the posted form and app-token header, so the test sees what was sent.
                Map<String, String> form = ApiServer.form(exchange);
                page = "{\"msg\":{\"channel\":{\"http_stream\":\"http://live/" + form.get("username") + "/"
                        + form.get("channel_id") + "/" + exchange.getRequestHeaders().getFirst("app-token") + "\"}}}";
            }
            byte[] bytes = (page == null ? "missing" : page).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(page == null ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        pages.start();
    }

    @After
    public void tearDown() {
        api.stop();
        pages.stop(0);
    }

    private String fetch(int token, String url) throws InterruptedException {
        // A one-element array lets the callback lambda hand back its value; null means no answer
        // yet, so a callback that never comes fails the wait assertion.
        final String[] link = {null};
        new LinkFetcher(RuntimeEnvironment.getApplication()).fetch(
                new StreamUrl(1, url, token, "HD", "", ""), found -> link[0] = found);
        assertTrue("token " + token + " gave no answer", waitFor(() -> link[0] != null));
        return link[0];
    }

    @Test
    public void plainTokensPassTheUrl() throws Exception {
        assertEquals("http://a/b.m3u8", fetch(0, "http://a/b.m3u8"));
        assertEquals("http://a/b.m3u8", fetch(7, "http://a/b.m3u8"));
        assertEquals("http://a/b.m3u8", fetch(42, "http://a/b.m3u8"));
    }

    @Test
    public void tokensOneAndFiveAppendTheServersTokenOrFail() throws Exception {
        String link = fetch(1, "http://a/one.m3u8");
        // lastToken is the token the server handed out on the latest request, and it is appended
        // directly to the stream URL.
        assertEquals("http://a/one.m3u8" + api.lastToken, link);
        link = fetch(5, "http://a/five.m3u8");
        assertEquals("http://a/five.m3u8" + api.lastToken, link);

        // With credentials the server rejects, both token kinds report an empty string.
        AppConfig.creds = "wrong";
        AppConfig.creds2 = "wrong";
        assertEquals("", fetch(1, "http://a/one.m3u8"));
        assertEquals("", fetch(5, "http://a/five.m3u8"));
    }

    @Test
    public void tokenNineTakesTheFirstStreamOnlyWithCode200() throws Exception {
        pageBodies.put("/ok", "{\"code\":200,\"data\":{\"streams\":[{\"url\":\"http://live/first.m3u8\"},{\"url\":\"http://live/second.m3u8\"}]}}");
        pageBodies.put("/denied", "{\"code\":403,\"data\":{\"streams\":[{\"url\":\"http://live/first.m3u8\"}]}}");
        pageBodies.put("/empty", "{\"code\":200,\"data\":{\"streams\":[]}}");
        assertEquals("http://live/first.m3u8", fetch(9, site + "/ok"));
        // A code other than 200, an empty stream array and a 404 page each give an empty string.
        assertEquals("", fetch(9, site + "/denied"));
        assertEquals("", fetch(9, site + "/empty"));
        assertEquals("", fetch(9, site + "/gone"));
    }

    @Test
    public void tokenTwelvePostsTheUrlsOwnQueryValues() throws Exception {
        // The empty body only registers the path. The handler builds the answer from the form
        // fields and the app-token header, so the expected link shows username and channel_id
        // posted as form fields and the query's token sent as that header.
        pageBodies.put("/token12", "");
        assertEquals("http://live/bob/77/secret", fetch(12, site + "/token12?username=bob&channel_id=77&token=secret"));
        // /bad12 is served as stored, and a msg object without a channel gives an empty string.
        pageBodies.put("/bad12", "{\"msg\":{}}");
        assertEquals("", fetch(12, site + "/bad12?username=bob&channel_id=77&token=secret"));
    }

    @Test
    public void scrapersFindTheirLinkInTheirPageAndGiveNothingWithoutIt() throws Exception {
        // The body that token 4 reads from the loadbalancer URL to get its server address.
        pageBodies.put("/lb", "server=127.0.0.1");
        pageBodies.put("/t2", "<html><body><video><source src=\"/live/two.m3u8\"></video></body></html>");
        pageBodies.put("/t3", "<html><script>var a = 1;</script><script>play('http://live/old.m3u8'); play('http://live/three.m3u8');</script></html>");
        pageBodies.put("/t4", "<html><script>function setupVideo() { var src = \":8088/live/four.m3u8\"; }</script>"
                + "<script>var loadbalancer = \"" + site + "/lb\";</script></html>");
        pageBodies.put("/t6", "<html><body><a href=\"http://live/six.m3u8\">watch</a><a href=\"http://other\">x</a></body></html>");
        pageBodies.put("/t10", "<html><script>var x = 0;</script><script>jwplayer('p').setup({file: \"http://live/ten.m3u8\"});</script></html>");
        pageBodies.put("/t11", "<html><script>var videosrc = 1;</script><script>var s = \"http://live/eleven.m3u8\";</script></html>");
        pageBodies.put("/blank", "<html><body><p>nothing here</p></body></html>");

        // The relative source is resolved against the page's own site.
        assertEquals(site + "/live/two.m3u8", fetch(2, site + "/t2"));
        // Of the two play calls in the second script, the later link is expected.
        assertEquals("http://live/three.m3u8", fetch(3, site + "/t3"));
        // The host comes from /lb, and the port and path come from the setupVideo script.
        assertEquals("http://127.0.0.1:8088/live/four.m3u8", fetch(4, site + "/t4"));
        assertEquals("http://live/six.m3u8", fetch(6, site + "/t6"));
        assertEquals("http://live/ten.m3u8", fetch(10, site + "/t10"));
        assertEquals("http://live/eleven.m3u8", fetch(11, site + "/t11"));
        // Every scraper token gives an empty string for a page that lacks its pattern.
        for (int token : new int[]{2, 3, 4, 6, 10, 11}) {
            assertEquals("token " + token, "", fetch(token, site + "/blank"));
        }
    }

    @Test
    public void tokenThirteenPlaysTheLinkInTheDecodedScript() throws Exception {
        pageBodies.put("/t13", "<html><script>var a = 1;</script><script>eval(function(p,a,c,k,e,d){e=function(c){return c.toString(36)};"
                + "while(c--){if(k[c]){p=p.replace(new RegExp('\\b'+e(c)+'\\b','g'),k[c])}}return p}("
                + "'0 1=\\'2://3/4.5\\';6.7({8:1,9:a,b:c})',36,13,'var|src|http|live|x|mp4|player|setup|file|autostart|true|mute|'.split('|'),0,{}))</script></html>");
        // A page with only a plain src assignment and no packed script gives an empty string for
        // token 13.
        pageBodies.put("/blank", "<html><script>var src = \"http://live/plain.mp4\";</script></html>");
        assertEquals("http://live/x.mp4", fetch(13, site + "/t13"));
        assertEquals("", fetch(13, site + "/blank"));
    }
}
