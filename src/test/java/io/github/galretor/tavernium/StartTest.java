/*
 * Runs MainActivity under Robolectric through first start, the WebView client's rules for
 * navigation, blocked requests and HTTP auth, and the background asset cache. Tests that need real
 * HTTP keep a TestSupport Server in a field, which tearDown stops even after a failed assertion.
 */
package io.github.galretor.tavernium;

import static io.github.galretor.tavernium.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Start and server address, request safety, offline asset cache. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Null unless the test started a server.
     */
    private Server server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void firstStartRefusesBadAddressThenSavesAndLoadsGoodOne() {
        MainActivity activity = start(null);
        // An http address to a public host is refused with a toast and nothing is stored; the
        // dialog is still the latest one, so the next fills write into the same inputs.
        fill(0, "http://tavern.example.com");
        clickPositive();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("地址无效"));
        assertEquals("", activity.prefs.getString(MainActivity.KEY_SERVER, ""));

        // Inputs 0, 1 and 2 hold address, user name and password.
        fill(0, "http://127.0.0.1:8000/");
        fill(1, "alice");
        fill(2, "secret");
        clickPositive();
        // A valid loopback address is both loaded into the WebView and saved with the user name.
        assertEquals("http://127.0.0.1:8000/", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("http://127.0.0.1:8000/", activity.prefs.getString(MainActivity.KEY_SERVER, ""));
        assertEquals("alice", activity.prefs.getString(MainActivity.KEY_USER, ""));
    }

    @Test
    public void offOriginLinkOpensOutsideAndPublicHttpIsBlocked() {
        MainActivity activity = start("http://127.0.0.1:8000/");
        WebViewClient client = client(activity);
        // A same-origin main-frame navigation stays in the WebView, so false is returned.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView,
                request("http://127.0.0.1:8000/chat", true, null)));
        // 同主机不同端口也算别的源
        assertTrue(client.shouldOverrideUrlLoading(activity.webView,
                request("http://127.0.0.1:9000/", true, null)));
        // The refused navigation is handed on as an ACTION_VIEW intent carrying the exact URL.
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("http://127.0.0.1:9000/", outside.getDataString());
        // A sub-frame navigation to another origin is not overridden.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView,
                request("https://other.example/frame", false, null)));

        // Plain http to a public host is answered locally with a 403 response instead of being
        // fetched.
        WebResourceResponse blocked = client.shouldInterceptRequest(activity.webView,
                request("http://cdn.example.com/lib.js", false, null));
        assertEquals(403, blocked.getStatusCode());
    }

    @Test
    public void httpAuthAnswersOnlyTheServerHost() {
        MainActivity activity = start("http://127.0.0.1:8000/");
        String[] answer = new String[1];
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override public void proceed(String user, String pass) { answer[0] = user + ":" + pass; }
            @Override public void cancel() { answer[0] = "cancel"; }
        };
        // start stored user u and password p; they are given only when the challenge comes from
        // the server's own host, and any other host gets cancel.
        client(activity).onReceivedHttpAuthRequest(activity.webView, handler, "evil.example", "r");
        assertEquals("cancel", answer[0]);
        client(activity).onReceivedHttpAuthRequest(activity.webView, handler, "127.0.0.1", "r");
        assertEquals("u:p", answer[0]);
    }

    @Test
    public void assetIsServedFromCacheOnSecondLoadWithCredentialsOnlyForServer() throws Exception {
        // Each request is logged as its path plus its Authorization header.
        server = new Server().serve("/app.js", "application/javascript", "console.log(1);")
                .serve("/other.js", "application/javascript", "console.log(2);");
        MainActivity activity = start(server.base() + "/");
        WebViewClient client = client(activity);
        String asset = server.base() + "/app.js";
        // The first request misses the cache and returns null, so the WebView would load it itself
        // while a background fetch fills the cache; waitFor then repeats the request until it is
        // answered from the cache.
        assertNull(client.shouldInterceptRequest(activity.webView, request(asset, false, "*/*")));
        WebResourceResponse[] hit = new WebResourceResponse[1];
        waitFor(() -> (hit[0] = client.shouldInterceptRequest(activity.webView,
                request(asset, false, "*/*"))) != null);
        assertEquals("console.log(1);", read(hit[0].getData()));
        // One server hit proves the second answer came from the cache, and that one fetch sent a
        // Basic Authorization header.
        assertEquals(1, server.log.stream().filter(l -> l.startsWith("/app.js")).count());
        assertTrue(server.log.contains("/app.js Basic dTpw"));

        // localhost 与 127.0.0.1 是不同的源：不带凭据
        String other = "http://localhost:" + server.http.getAddress().getPort() + "/other.js";
        client.shouldInterceptRequest(activity.webView, request(other, false, "*/*"));
        // A missing header is logged as the text null, so this waits until the background fetch
        // arrives without credentials.
        waitFor(() -> server.log.contains("/other.js null"));
    }
}
