/*
 * The app's only screen: a full-screen WebView showing the tavern server plus one small 菜单
 * button. The WebViewClient keeps main-frame navigation on the server's origin, blocks plain http
 * to public hosts, hands sub-requests to CacheManager and answers HTTP auth only for the server's
 * host. The menu holds the settings (server, mirror, notifications, navigation bar, update source
 * and channel) and the actions (cache upkeep, update check, performance monitor), all stored in
 * SharedPreferences and applied on start.
 */
package io.github.galretor.tavernium;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements PerfMonitor.JsProbe so that the monitor's sampling thread can call probe() on this
 * activity. PerfMonitor is registered with this activity only when monitoring starts from the
 * menu.
 */
public class MainActivity extends Activity implements PerfMonitor.JsProbe {
    private static final String TAG = "TavernMain";
    /**
     * These preference names and keys are package-private so that the tests can read and preset
     * the same SharedPreferences file that onCreate and the menu write to.
     */
    static final String PREFS = "tavernium";
    static final String KEY_SERVER = "server_url";
    static final String KEY_USER = "server_user";
    static final String KEY_PASS = "server_pass";
    static final String KEY_MIRROR = "jsd_mirror_base";
    static final String KEY_NOTIFY = "reply_notify";
    static final String KEY_HIDE_NAV = "hide_nav_bar";
    /** 页面脚本回调回复完成时使用的 JavaScript 接口名。 */
    static final String JS_BRIDGE = "Tavernium";
    /**
     * This is the request code for the notification permission prompt that setReplyNotify raises.
     */
    private static final int REQUEST_NOTIFY = 1;
    /** JS 探针最长等待时间，超时返回 null。 */
    private static final long PROBE_TIMEOUT_MS = 2000;
    /** 首次运行装 rAF 计帧器，之后每次返回自上次以来的帧数、时长、DOM 数、长任务与 JS 堆。 */
    private static final String PROBE_JS = "(function(){var t=window.__tkProbe;if(!t){"
            + "t=window.__tkProbe={f:0,t0:performance.now(),lt:0,ltMax:0};"
            + "var loop=function(){t.f++;requestAnimationFrame(loop);};requestAnimationFrame(loop);"
            + "try{new PerformanceObserver(function(l){l.getEntries().forEach(function(e){t.lt++;"
            + "t.ltMax=Math.max(t.ltMax,Math.round(e.duration));});})"
            + ".observe({entryTypes:['longtask']});}catch(e){}}"
            + "var now=performance.now(),r={fps:t.f,ms:Math.round(now-t.t0),"
            + "dom:document.getElementsByTagName('*').length,lt:t.lt,ltMax:t.ltMax,"
            + "heap:(performance.memory&&performance.memory.usedJSHeapSize)||0};"
            + "t.f=0;t.t0=now;t.lt=0;t.ltMax=0;return r;})()";

    /**
     * These three fields are package-private, and the tests reach into them. prefs, cache and
     * webView are all created in onCreate before anything else uses them.
     */
    SharedPreferences prefs;
    WebView webView;
    CacheManager cache;
    private ReplyNotifier notifier;
    /**
     * Downloads and update checks run on this pool so that network and file work stay off the main
     * thread. onDestroy calls shutdownNow, which interrupts any task still running.
     */
    private final ExecutorService worker = Executors.newCachedThreadPool();
    /**
     * This stays empty until openServer runs. shouldOverrideUrlLoading and
     * onReceivedHttpAuthRequest compare against it, so an empty value means no main-frame URL or
     * auth host has a server to match.
     */
    private String serverUrl = "";
    private String userAgent = "";
    /**
     * This is true only between onResume and onPause. It is passed to the notifier, so a reply
     * that finishes while the page is on screen raises no notification.
     */
    private volatile boolean resumed;
    /**
     * These count page starts and finishes over this activity's lifetime and are pushed to
     * PerfMonitor on every change. For example, one onPageStarted with no finish reports 1 and 0.
     */
    private int pageStarts, pageFinishes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // The cache must exist before the WebViewClient is installed, because every intercepted
        // request goes through it.
        cache = new CacheManager(this);
        notifier = new ReplyNotifier(this);

        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // 读一次留给后台线程用：WebView 的方法只能在主线程调用。
        userAgent = settings.getUserAgentString();
        // The client is set before any loadUrl below, so even the first navigation passes the
        // origin and http checks.
        webView.setWebViewClient(new TavernClient());
        webView.setDownloadListener((url, agent, disposition, mimeType, length) ->
                download(url, agent, disposition, mimeType));
        // The bridge is registered before the first loadUrl. WebView exposes an added interface
        // only to pages loaded after the call.
        webView.addJavascriptInterface(new ReplyBridge(), JS_BRIDGE);

        FrameLayout root = new FrameLayout(this);
        root.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The menu button is added after the WebView, so it is drawn above it in the top end
        // corner of the FrameLayout.
        Button menu = new Button(this);
        menu.setText("菜单");
        menu.setOnClickListener(v -> showMenu());
        root.addView(menu, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);

        // An empty value means no mirror. The base is applied before the server page loads, so the
        // very first jsDelivr requests can already be redirected.
        cache.setMirrorBase(prefs.getString(KEY_MIRROR, ""));
        applyNavigationBar();
        String saved = prefs.getString(KEY_SERVER, "");
        // With no saved address, the non-cancelable dialog appears. Nothing is loaded until a
        // valid URL is saved.
        if (saved.isEmpty()) askServer();
        else openServer(saved);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Returning to the foreground removes reply notifications already shown. The test sees the
        // count drop to 0 on resume.
        notifier.clear();
    }

    @Override
    protected void onPause() {
        // The flag is cleared before super.onPause, so a bridge callback arriving during the pause
        // already counts as background.
        resumed = false;
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The navigation bar setting is reapplied each time the window gains focus, so the saved
        // choice is reasserted after anything else changed the system bars.
        if (hasFocus) applyNavigationBar();
    }

    @Override
    protected void onDestroy() {
        // The cache and the worker pool are stopped before the WebView is destroyed. shutdownNow
        // interrupts downloads or update checks still in flight.
        cache.shutdown();
        worker.shutdownNow();
        webView.destroy();
        super.onDestroy();
    }

    /**
     * Credentials are read from prefs on every call, so a change saved in askServer applies to the
     * next request, download or auth challenge. An empty string means none.
     */
    private String user() {
        return prefs.getString(KEY_USER, "");
    }

    private String pass() {
        return prefs.getString(KEY_PASS, "");
    }

    /**
     * serverUrl is set before loadUrl because the navigation and auth checks in TavernClient
     * compare against it from the first callback on.
     */
    private void openServer(String url) {
        serverUrl = url;
        cache.setCredentialOrigin(url);
        webView.loadUrl(url);
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private void showMessage(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton("确定", null).show();
    }

    /**
     * This adds the field to the box and returns it, so the dialog's positive-button lambda can
     * read what was typed after the dialog closes.
     */
    private EditText field(LinearLayout box, String hint, String value, int inputType) {
        EditText edit = new EditText(this);
        edit.setHint(hint);
        edit.setText(value);
        edit.setInputType(inputType);
        box.addView(edit);
        return edit;
    }

    // ==================== 服务器地址 ====================

    /** 询问服务器地址与可选的 Basic 认证；地址不合格时提示并重新询问。 */
    private void askServer() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        EditText address = field(box, "https://example.com 或 http://192.168.1.2:8000",
                prefs.getString(KEY_SERVER, ""), InputType.TYPE_TEXT_VARIATION_URI);
        EditText user = field(box, "用户名（可选）", user(), InputType.TYPE_CLASS_TEXT);
        EditText pass = field(box, "密码（可选）", pass(),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The dialog cannot be dismissed with back and has no cancel button. The only way out is a
        // URL that UrlKit accepts.
        new AlertDialog.Builder(this)
                .setTitle("酒馆服务器地址")
                .setView(box)
                .setCancelable(false)
                .setPositiveButton("保存", (dialog, which) -> {
                    String url = address.getText().toString().trim();
                    // On a rejected URL a fresh dialog opens, prefilled from the saved prefs
                    // rather than the rejected text. Nothing is stored until the address passes.
                    if (!UrlKit.isAllowedServerUrl(url)) {
                        toast("地址无效：需 https，或本机/局域网的 http 地址");
                        askServer();
                        return;
                    }
                    // The URL and user name are trimmed but the password is stored as typed.
                    // apply() writes asynchronously, while openServer uses the value at once.
                    prefs.edit().putString(KEY_SERVER, url)
                            .putString(KEY_USER, user.getText().toString().trim())
                            .putString(KEY_PASS, pass.getText().toString()).apply();
                    openServer(url);
                })
                .show();
    }

    // ==================== 菜单 ====================

    void showMenu() {
        // labels and actions are parallel lists: the item index the dialog reports selects the
        // Runnable at the same index. Adding a label without its action would shift every later
        // entry.
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        labels.add("服务器地址");
        actions.add(this::askServer);
        // The cooldown suffix is computed when the menu opens. The test expects the label
        // "jsDelivr 镜像（冷却中）" right after a mirror failure.
        labels.add("jsDelivr 镜像" + (cache.isMirrorTemporarilyDead() ? "（冷却中）" : ""));
        actions.add(this::askMirror);
        labels.add("清除缓存");
        actions.add(() -> {
            cache.clearCache();
            toast("缓存已清除");
        });
        labels.add("慢源列表");
        actions.add(() -> {
            String[] hosts = cache.slowHostList();
            showMessage("慢源列表", hosts.length == 0 ? "没有慢源" : String.join("\n", hosts));
        });
        labels.add("清除慢源");
        actions.add(() -> {
            cache.clearSlowHosts();
            toast("慢源已清除");
        });
        // The toggles capture the state read when the menu was built. Choosing "回复提醒：关" calls
        // setReplyNotify(true), and the next menu shows 开.
        boolean notify = prefs.getBoolean(KEY_NOTIFY, false);
        labels.add("回复提醒：" + (notify ? "开" : "关"));
        actions.add(() -> setReplyNotify(!notify));
        boolean hidden = prefs.getBoolean(KEY_HIDE_NAV, false);
        labels.add("隐藏导航栏：" + (hidden ? "开" : "关"));
        actions.add(() -> {
            prefs.edit().putBoolean(KEY_HIDE_NAV, !hidden).apply();
            applyNavigationBar();
        });
        labels.add("更新源地址");
        actions.add(this::askUpdateBase);
        labels.add("更新渠道：" + UpdateManager.channelLabel(UpdateManager.channelOf(prefs)));
        actions.add(this::askChannel);
        labels.add("检查更新");
        actions.add(this::checkUpdates);
        labels.add(PerfMonitor.isRunning() ? "停止性能监控" : "开始性能监控");
        actions.add(this::togglePerfMonitor);
        labels.add("性能报告");
        actions.add(() -> showMessage("性能报告", PerfMonitor.report()));
        // The menu rebuilds its labels each time it opens, so every toggle and the monitor entry
        // show the current state.
        new AlertDialog.Builder(this)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> actions.get(which).run())
                .show();
    }

    /** 镜像根地址，留空关闭。 */
    private void askMirror() {
        LinearLayout box = new LinearLayout(this);
        EditText base = field(box, "镜像根地址，留空关闭", prefs.getString(KEY_MIRROR, ""),
                InputType.TYPE_TEXT_VARIATION_URI);
        new AlertDialog.Builder(this).setTitle("jsDelivr 镜像").setView(box)
                .setPositiveButton("保存", (dialog, which) -> {
                    String value = base.getText().toString().trim();
                    prefs.edit().putString(KEY_MIRROR, value).apply();
                    cache.setMirrorBase(value);
                })
                .setNegativeButton("取消", null).show();
    }

    /**
     * The default is false, so the navigation bar stays visible until the user turns hiding on.
     */
    private void applyNavigationBar() {
        SystemBars.setNavigationBarHidden(getWindow(), prefs.getBoolean(KEY_HIDE_NAV, false));
    }

    // ==================== 回复提醒 ====================

    private void setReplyNotify(boolean enabled) {
        // The preference is saved before asking for permission. On API 33 and above, the
        // POST_NOTIFICATIONS prompt appears only when turning on and only if it is not yet
        // granted. Older versions need no runtime grant.
        prefs.edit().putBoolean(KEY_NOTIFY, enabled).apply();
        if (enabled && Build.VERSION.SDK_INT >= 33
                && checkSelfPermission(ReplyNotifier.PERMISSION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{ReplyNotifier.PERMISSION}, REQUEST_NOTIFY);
        }
    }

    /** 页面脚本在回复完成时调用 window.Tavernium.replyDone(事件串)。 */
    final class ReplyBridge {
        @JavascriptInterface
        public void replyDone(String event) {
            runOnUiThread(() -> notifier.replyReady(event,
                    prefs.getBoolean(KEY_NOTIFY, false), resumed, false));
        }
    }

    // ==================== 下载 ====================

    private void download(String url, String agent, String disposition, String mimeType) {
        // The file name comes from the URL, Content-Disposition and MIME type, then is sanitized
        // before use as a path. The test's disposition "tavern notes.txt" is saved under that
        // exact name.
        String name = TextKit.sanitizeFileName(TextKit.guessFileName(url, disposition, mimeType));
        // The WebView's own user agent, captured in onCreate, is used whenever the download
        // listener supplies none.
        String ua = agent == null || agent.isEmpty() ? userAgent : agent;
        // Credentials are read on the main thread before handing off to the worker. The test's
        // server logs a Basic header for the downloaded path.
        String user = user(), pass = pass();
        toast("开始下载：" + name);
        worker.execute(() -> {
            String message;
            try {
                File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                // Files go to the app-specific external Downloads directory. A missing or
                // uncreatable directory is reported through the same failure toast.
                if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
                    throw new IOException("无法创建下载目录");
                }
                File out = new File(dir, name);
                // FileOutputStream truncates, so a download with an existing name replaces the old
                // file. Both streams are closed even when copying fails.
                try (InputStream in = cache.fetchStream(url, "GET", ua, user, pass);
                     OutputStream os = new FileOutputStream(out)) {
                    byte[] buf = new byte[16 * 1024];
                    int n;
                    while ((n = in.read(buf)) != -1) os.write(buf, 0, n);
                }
                message = "已保存：" + out.getAbsolutePath();
            } catch (Exception e) {
                // Any failure, including an HTTP error from fetchStream, becomes the toast text. A
                // 404 yields "下载失败：HTTP 404".
                message = "下载失败：" + e.getMessage();
            }
            PerfLog.i(TAG, "download " + TextKit.shortUrl(url) + " -> " + message);
            // message is assigned in both try and catch, so it is not effectively final. It is
            // copied into a new local before the lambda captures it.
            String text = message;
            runOnUiThread(() -> toast(text));
        });
    }

    // ==================== 更新 ====================

    private void askUpdateBase() {
        LinearLayout box = new LinearLayout(this);
        EditText base = field(box, "留空使用内置更新源",
                prefs.getString(UpdateManager.PREF_UPDATE_BASE, ""),
                InputType.TYPE_TEXT_VARIATION_URI);
        new AlertDialog.Builder(this).setTitle("更新源地址").setView(box)
                .setPositiveButton("保存", (dialog, which) -> prefs.edit()
                        .putString(UpdateManager.PREF_UPDATE_BASE,
                                base.getText().toString().trim()).apply())
                .setNegativeButton("取消", null).show();
    }

    private void askChannel() {
        String[] channels = {UpdateManager.CHANNEL_STABLE, UpdateManager.CHANNEL_DEBUG};
        String[] labels = {UpdateManager.channelLabel(channels[0]),
                UpdateManager.channelLabel(channels[1])};
        // Only the debug channel maps to index 1; any other stored value preselects stable.
        // Picking an entry saves it and closes the dialog at once.
        int current = UpdateManager.CHANNEL_DEBUG.equals(UpdateManager.channelOf(prefs)) ? 1 : 0;
        new AlertDialog.Builder(this).setTitle("更新渠道")
                .setSingleChoiceItems(labels, current, (dialog, which) -> {
                    prefs.edit().putString(UpdateManager.PREF_UPDATE_CHANNEL, channels[which])
                            .apply();
                    dialog.dismiss();
                }).show();
    }

    /**
     * versionCode is deprecated but still readable. The fallback 0 is what checkUpdates and the
     * release labels compare against if the package lookup fails.
     */
    @SuppressWarnings("deprecation")
    private int currentVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private void checkUpdates() {
        // Prefs and the version code are read on the main thread. The worker only fetches, and
        // both outcomes are posted back to the main thread for dialogs.
        int current = currentVersionCode();
        String base = prefs.getString(UpdateManager.PREF_UPDATE_BASE, "");
        String appId = UpdateManager.appIdFor(UpdateManager.channelOf(prefs));
        toast("正在检查更新…");
        worker.execute(() -> {
            try {
                UpdateManager.FetchResult result =
                        UpdateManager.fetchFromAnySource(prefs, base, appId, current);
                runOnUiThread(() -> showReleases(result.releases, current));
            } catch (Exception e) {
                // String.valueOf keeps an exception with no message from failing. The dialog then
                // shows "null".
                runOnUiThread(() -> showMessage("检查更新失败", String.valueOf(e.getMessage())));
            }
        });
    }

    private void showReleases(List<UpdateManager.Release> releases, int current) {
        if (releases.isEmpty()) {
            showMessage("检查更新", "没有可用版本");
            return;
        }
        String[] labels = new String[releases.size()];
        // Each label is built against the installed version code, so the list can mark releases
        // relative to what is installed.
        for (int i = 0; i < labels.length; i++) labels[i] = releases.get(i).label(current);
        new AlertDialog.Builder(this).setTitle("选择版本")
                .setItems(labels, (dialog, which) -> downloadUpdate(releases.get(which)))
                .setNegativeButton("取消", null).show();
    }

    private void downloadUpdate(UpdateManager.Release release) {
        // The flag is shared between the dialog's 取消 button on the main thread and the download
        // running on the worker. The dialog is not cancelable, so that button is the only way to
        // set it.
        AtomicBoolean cancelled = new AtomicBoolean();
        AlertDialog progress = new AlertDialog.Builder(this).setTitle("下载更新")
                .setMessage("0%").setCancelable(false)
                .setNegativeButton("取消", (dialog, which) -> cancelled.set(true)).show();
        worker.execute(() -> {
            try {
                // Progress arrives on the worker thread and is posted to the main thread. For
                // example, percent 42 gives the message "42% · " followed by the formatted byte
                // count.
                File apk = UpdateManager.download(this, release, (percent, done, total) ->
                        runOnUiThread(() -> progress.setMessage(percent + "% · "
                                + UpdateManager.formatSize(done))), cancelled);
                runOnUiThread(() -> {
                    progress.dismiss();
                    installUpdate(apk);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    progress.dismiss();
                    showMessage("下载失败", String.valueOf(e.getMessage()));
                });
            }
        });
    }

    private void installUpdate(File apk) {
        // Without the unknown-sources grant the user is sent to system settings and must start the
        // install again. A false result from install covers both a failed package check and a
        // missing installer.
        if (!UpdateManager.canInstall(this)) {
            new AlertDialog.Builder(this).setTitle("需要授权")
                    .setMessage("请在系统设置里允许本应用安装未知应用，然后重新安装。")
                    .setPositiveButton("去设置", (dialog, which) ->
                            UpdateManager.openInstallSettings(this))
                    .show();
        } else if (!UpdateManager.install(this, apk)) {
            showMessage("安装失败", "安装包校验未通过或无法打开系统安装器");
        }
    }

    // ==================== 性能监控 ====================

    private void togglePerfMonitor() {
        // When monitoring starts, the WebView engine package and version are recorded, or an empty
        // string if there is none. This activity is registered as the JS probe before start, so
        // the first sample can already run the script.
        if (PerfMonitor.isRunning()) {
            PerfMonitor.stop();
            return;
        }
        PackageInfo engine = WebView.getCurrentWebViewPackage();
        PerfMonitor.setWebViewInfo(engine == null ? ""
                : engine.packageName + " " + engine.versionName);
        PerfMonitor.setJsProbe(this);
        PerfMonitor.start(this);
    }

    /** 采样线程调用：把探针脚本交给主线程执行，限时等待结果。 */
    @Override
    public String probe() {
        // This blocks the calling sampling thread for up to PROBE_TIMEOUT_MS. evaluateJavascript
        // delivers its result on the main thread, so calling probe from the main thread would
        // always time out and return null.
        CountDownLatch done = new CountDownLatch(1);
        // A one-element array carries the value out of the callback. The latch's countDown and
        // await make the write visible to this thread.
        String[] result = new String[1];
        runOnUiThread(() -> webView.evaluateJavascript(PROBE_JS, value -> {
            result[0] = value;
            done.countDown();
        }));
        try {
            if (!done.await(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)) return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        // The callback gives the script result as a JSON string, and a null result arrives as the
        // text "null". Both count as no sample.
        if (result[0] == null || "null".equals(result[0])) return null;
        // This is reached only after the script has returned a value, which means the
        // requestAnimationFrame counter from PROBE_JS has been installed in the page.
        PerfMonitor.setRafHook(true);
        return result[0];
    }

    // ==================== WebView ====================

    private final class TavernClient extends WebViewClient {
        /** 主框架跳到别的源时交给外部应用打开。 */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Sub-frame navigations are never redirected; only the main frame is checked against
            // the server.
            if (!request.isForMainFrame()) return false;
            String url = request.getUrl().toString();
            // Main-frame URLs that UrlKit accepts for the current serverUrl load in the WebView.
            // Everything else goes to another app, and true is returned even when no app handles
            // it, so the WebView never loads it.
            if (UrlKit.isTrustedMainUrl(url, serverUrl)) return false;
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                toast("没有可打开此链接的应用");
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                WebResourceRequest request) {
            // This callback runs off the main thread, which is why it uses the cached userAgent
            // field instead of asking the WebView.
            String url = request.getUrl().toString();
            if (UrlKit.isBlockedPublicHttp(url)) {
                PerfLog.w(TAG, "blocked public http " + TextKit.shortUrl(url));
                // Returning an empty 403 instead of null stops the WebView from fetching the
                // blocked http URL itself.
                return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
                        null, new ByteArrayInputStream(new byte[0]));
            }
            String accept = request.getRequestHeaders() == null
                    ? null : request.getRequestHeaders().get("Accept");
            // Requests whose Accept header mentions image/ are flagged for the cache. A request
            // without headers counts as not an image.
            boolean wantsImage = accept != null && accept.contains("image/");
            // A null response from the cache lets the WebView load the URL itself. The mirror test
            // relies on this fallback after a mirror miss.
            return cache.intercept(url, userAgent, user(), pass(), true, wantsImage);
        }

        /** 只把保存的凭据交给服务器自己的主机。 */
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                String host, String realm) {
            // The challenge gives a bare host name, so it is wrapped into a URL to compare with
            // serverUrl. With no saved user name, or for any other host, the challenge is
            // cancelled.
            if (!user().isEmpty() && UrlKit.isSameHost("http://" + host, serverUrl)) {
                handler.proceed(user(), pass());
            } else {
                handler.cancel();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each new document resets the notifier, so an event string already notified can raise
            // a notification again on the new page.
            notifier.resetDocument();
            PerfMonitor.setPageCounts(++pageStarts, pageFinishes);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            PerfMonitor.setPageCounts(pageStarts, ++pageFinishes);
        }
    }
}
