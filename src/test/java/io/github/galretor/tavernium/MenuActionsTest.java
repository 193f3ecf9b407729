/*
 * These Robolectric tests drive MainActivity through its 菜单 entries using TestSupport helpers and
 * a local HTTP Server that serves fixed paths. Each test starts the activity with a saved server
 * URL, clicks labels or calls the WebViewClient and listeners directly, then checks prefs,
 * intercepted responses, toasts, dialogs or notifications. Background work is awaited with waitFor
 * polling, and main-thread posts are drained with waitForIdle. tearDown stops the server only when
 * a test created one.
 */
package io.github.galretor.tavernium;

import static io.github.galretor.tavernium.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowInsetsController;
import android.webkit.DownloadListener;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Mirror, cache upkeep, downloads, reply notifications, navigation bar: the 菜单 dialog. */
@RunWith(RobolectricTestRunner.class)
public class MenuActionsTest {
    private Server server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void jsDelivrRequestIsServedFromTheConfiguredMirror() throws Exception {
        // The mirror serves the jsDelivr path under its own base. A request for
        // cdn.jsdelivr.net/npm/lib@1/lib.js is answered from server.base() + "/npm/lib@1/lib.js".
        server = new Server().serve("/npm/lib@1/lib.js", "application/javascript", "var lib = 1;");
        MainActivity activity = start("http://127.0.0.1:8000/");
        clickMenu(activity, "jsDelivr 镜像");
        fill(0, server.base() + "/");
        clickPositive();
        WebResourceResponse mirrored = client(activity).shouldInterceptRequest(activity.webView,
                request("https://cdn.jsdelivr.net/npm/lib@1/lib.js", false, "*/*"));
        assertEquals("var lib = 1;", read(mirrored.getData()));
        assertEquals(server.base() + "/", activity.prefs.getString(MainActivity.KEY_MIRROR, ""));

        // 镜像失败：本次回落原链，菜单显示冷却中
        assertNull(client(activity).shouldInterceptRequest(activity.webView,
                request("https://cdn.jsdelivr.net/npm/missing@1/x.js", false, "*/*")));
        assertTrue(menuItems(activity).contains("jsDelivr 镜像（冷却中）"));
    }

    @Test
    public void cacheUpkeepClearsCacheAndListsAndClearsSlowHosts() throws Exception {
        server = new Server().serve("/app.css", "text/css", "body{}");
        MainActivity activity = start(server.base() + "/");
        WebViewClient client = client(activity);
        String asset = server.base() + "/app.css";
        // Interception is polled until the asset comes back non-null. After clearing, getCached is
        // polled too, since the clear need not finish synchronously.
        waitFor(() -> client.shouldInterceptRequest(activity.webView, request(asset, false, "*/*")) != null);
        clickMenu(activity, "清除缓存");
        waitFor(() -> activity.cache.getCached(asset) == null);

        // Binding port 0 and closing the socket leaves a local port with nothing listening. A
        // request there fails, and localhost lands on the slow-host list.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        client.shouldInterceptRequest(activity.webView,
                request("http://localhost:" + closed + "/a.js", false, "*/*"));
        waitFor(() -> activity.cache.slowHostList().length == 1);
        clickMenu(activity, "慢源列表");
        // The slow-host dialog shows one host per line; with a single entry it is just
        // "localhost".
        assertEquals("localhost", message(latestDialog()));
        clickMenu(activity, "清除慢源");
        clickMenu(activity, "慢源列表");
        assertEquals("没有慢源", message(latestDialog()));
    }

    @Test
    public void downloadIsSavedUnderItsDispositionNameOrReportsTheError() throws Exception {
        server = new Server().serve("/files/get", 200, "text/plain",
                "notes".getBytes(StandardCharsets.UTF_8),
                "Content-Disposition", "attachment; filename=\"tavern notes.txt\"");
        MainActivity activity = start(server.base() + "/");
        DownloadListener listener = shadowOf(activity.webView).getDownloadListener();
        // The listener is called as the WebView would, with an explicit attachment disposition.
        // The file must appear under that name in the app's Downloads directory.
        listener.onDownloadStart(server.base() + "/files/get", "ua",
                "attachment; filename=\"tavern notes.txt\"", "text/plain", 5);
        File saved = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "tavern notes.txt");
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("已保存"));
        assertEquals("notes", Files.readString(saved.toPath()));
        assertTrue(server.log.contains("/files/get Basic dTpw"));

        // A path the server does not serve, with no disposition, must end in the failure toast
        // carrying the HTTP status.
        listener.onDownloadStart(server.base() + "/files/none.zip", "ua", null, "application/zip", 0);
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("下载失败"));
        assertEquals("下载失败：HTTP 404", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void replyEventNotifiesOnceWhileInBackground() {
        // The permission is pre-granted so turning reminders on raises no prompt. The saved server
        // makes onCreate open it rather than asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ReplyNotifier.PERMISSION);
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS, 0).edit()
                .putString(MainActivity.KEY_SERVER, "http://127.0.0.1:8000/").commit();
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        clickMenu(activity, "回复提醒：关");
        assertTrue(menuItems(activity).contains("回复提醒：开"));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        MainActivity.ReplyBridge bridge = (MainActivity.ReplyBridge)
                shadowOf(activity.webView).getJavascriptInterface(MainActivity.JS_BRIDGE);

        // While resumed, a reply raises nothing.
        bridge.replyDone("reply-1");
        waitForIdle();
        assertEquals("前台时不提醒", 0, shadowOf(manager).size());

        // After pause, one notification appears, and its content intent targets MainActivity.
        controller.pause();
        bridge.replyDone("reply-2");
        waitForIdle();
        assertEquals(1, shadowOf(manager).size());
        assertEquals(MainActivity.class.getName(), shadowOf(shadowOf(manager).getAllNotifications()
                .get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        // After cancelAll, the same event string stays silent until onPageStarted resets the
        // notifier, after which it notifies again.
        manager.cancelAll();
        bridge.replyDone("reply-2");
        waitForIdle();
        assertEquals("同一事件只提醒一次", 0, shadowOf(manager).size());
        client(activity).onPageStarted(activity.webView, "http://127.0.0.1:8000/", null);
        bridge.replyDone("reply-2");
        waitForIdle();
        assertEquals("新页面后同一事件可再次提醒", 1, shadowOf(manager).size());

        // Resuming removes the shown notification.
        controller.resume();
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void navigationBarSettingHidesTheBar() {
        MainActivity activity = start("http://127.0.0.1:8000/");
        clickMenu(activity, "隐藏导航栏：关");
        assertTrue(activity.prefs.getBoolean(MainActivity.KEY_HIDE_NAV, false));
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                activity.getWindow().getInsetsController().getSystemBarsBehavior());
    }

    /**
     * This runs every task posted to the main looper, so notifications created through posted work
     * exist before counting.
     */
    private static void waitForIdle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
