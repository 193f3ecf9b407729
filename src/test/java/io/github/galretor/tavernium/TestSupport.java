package io.github.galretor.tavernium;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** 测试里扮演 WebView 引擎与酒馆服务器的小工具。 */
final class TestSupport {
    private TestSupport() {
    }

    /** 127.0.0.1 上的 JDK HttpServer；记录每个请求的路径与 Authorization 头。 */
    static final class Server {
        final HttpServer http;
        /**
         * Handlers append on the server's threads while tests read from the test thread, so a
         * copy-on-write list lets both proceed without locking.
         */
        final List<String> log = new CopyOnWriteArrayList<>();

        Server() throws Exception {
            // Port 0 lets the system choose a free port, which base reads back.
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.start();
        }

        String base() {
            return "http://127.0.0.1:" + http.getAddress().getPort();
        }

        /**
         * A context path matches by prefix, so one handler serves every path under it; headers are
         * name/value pairs, and a trailing name without a value is skipped by the i + 1 bound.
         */
        Server serve(String path, int status, String type, byte[] body, String... headers) {
            http.createContext(path, exchange -> {
                log.add(exchange.getRequestURI().getPath() + " "
                        + exchange.getRequestHeaders().getFirst("Authorization"));
                exchange.getResponseHeaders().set("Content-Type", type);
                for (int i = 0; i + 1 < headers.length; i += 2) {
                    exchange.getResponseHeaders().set(headers[i], headers[i + 1]);
                }
                // A length of -1 tells HttpServer the response has no body, which is the only
                // valid way to send an empty one.
                exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            return this;
        }

        Server serve(String path, String type, String body) {
            // Shortcut for a 200 response with a UTF-8 text body.
            return serve(path, 200, type, body.getBytes(StandardCharsets.UTF_8));
        }

        void stop() {
            // Stops at once, without waiting for open exchanges.
            http.stop(0);
        }
    }

    /**
     * A non-null address is saved with user u and password p before the activity exists, so
     * onCreate sees a configured server; null leaves preferences as they are, and the first-start
     * dialog opens.
     */
    static MainActivity start(String serverUrl) {
        if (serverUrl != null) {
            RuntimeEnvironment.getApplication()
                    .getSharedPreferences(MainActivity.PREFS, 0).edit()
                    .putString(MainActivity.KEY_SERVER, serverUrl)
                    .putString(MainActivity.KEY_USER, "u")
                    .putString(MainActivity.KEY_PASS, "p").commit();
        }
        // setup runs create, start, resume and visible, so the WebView and its client exist on
        // return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebViewClient client(MainActivity activity) {
        // Read back through the shadow so tests can call the client's callbacks directly.
        return shadowOf(activity.webView).getWebViewClient();
    }

    /**
     * Always a GET with a user gesture and no redirect; an Accept header is sent only when accept
     * is non-null.
     */
    static WebResourceRequest request(String url, boolean mainFrame, String accept) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() {
                return accept == null ? Collections.emptyMap() : Collections.singletonMap("Accept", accept);
            }
        };
    }

    /** 一边跑主线程消息一边等后台线程的结果。 */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The 10-second limit ends in an AssertionError; each round first runs pending main-thread
        // messages so that results posted by background work are seen by the check.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        // String.valueOf turns a missing message into the text null instead of throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** 点菜单按钮，再点以 label 开头的菜单项。 */
    static void clickMenu(MainActivity activity, String label) {
        // The first item whose text starts with label is clicked, then the looper is idled so its
        // handler runs; no match fails the test.
        AlertDialog menu = openMenu(activity);
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (String.valueOf(items.getItem(i)).startsWith(label)) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    static AlertDialog openMenu(MainActivity activity) {
        // Depends on the activity's layout: the content view's first child is a FrameLayout whose
        // second child is the menu button.
        FrameLayout content = activity.findViewById(android.R.id.content);
        ((Button) ((FrameLayout) content.getChildAt(0)).getChildAt(1)).performClick();
        return latestDialog();
    }

    static String menuItems(MainActivity activity) {
        ListAdapter items = openMenu(activity).getListView().getAdapter();
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < items.getCount(); i++) all.append(items.getItem(i)).append('\n');
        // Dismissed after reading so the menu does not remain the latest dialog for later helpers.
        latestDialog().dismiss();
        return all.toString();
    }

    /** 在最新对话框的第 index 个输入框里填字。 */
    static void fill(int index, String text) {
        // Inputs are the direct children of the dialog's custom view, counted from 0.
        ViewGroup box = (ViewGroup) shadowOf(latestDialog()).getView();
        ((EditText) box.getChildAt(index)).setText(text);
    }

    static void clickPositive() {
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the button's listener posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads the whole stream into memory and decodes it as UTF-8.
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
