/*
 * Serves static WebView assets from an on-disk cache, keyed by the MD5 of the full URL plus a
 * whitelisted extension. intercept returns a file stream on a hit and returns null on a miss, so
 * the WebView loads the resource itself. On a miss it may also queue a background prefetch, which
 * downloads to a .tmp file, sniffs its head bytes, makes room via ensureSpace and renames the file
 * into place. jsDelivr URLs can first be fetched synchronously from a configured mirror, and any
 * mirror failure starts a 10-minute cool-down. Hosts that fail to connect, or that deliver small
 * files slowly, are marked slow for 30 minutes in a map persisted to SharedPreferences, and failed
 * URLs sit in a 60-second negative cache that suppresses repeat prefetches.
 */
package io.github.galretor.tavernium;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

/**
 * WebView 离线资源缓存（三层模型）
 *
 * 命中缓存  -> 直接从本地返回
 * 未缓存    -> WebView 正常加载 + 后台预缓存（下次命中）
 * 下载失败  -> 登记负缓存，短时间内不重试，不阻塞
 *
 * 文件名：URL 的 MD5 十六进制串 + "." + 扩展名。
 *
 * 文本与字体资源按头部字节嗅探，拒绝 HTML 页面和魔数不符的字体。
 */
public class CacheManager {

    private static final String TAG = "TavernKeepCache";

    /**
     * Subdirectory of the app cache dir; every entry and .tmp file lives flat inside it.
     */
    private static final String CACHE_DIR = "tavernkeep_webcache";
    /**
     * Upper bound for currentSize; ensureSpace evicts the oldest files when an incoming write
     * would push the total past 256 MiB.
     */
    private static final long MAX_CACHE_SIZE = 256L * 1024 * 1024;
    /**
     * Free space that ensureSpace tries to keep on the volume after each write, independent of the
     * cache cap.
     */
    private static final long MIN_FREE_SPACE = 50L * 1024 * 1024;

    /**
     * Default connect and read timeouts in milliseconds, applied by openConnection; fetchViaMirror
     * overrides them with the shorter mirror values.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 20000;
    /**
     * Buffer size shared by every copy loop and buffered stream in this class.
     */
    private static final int COPY_BUFFER = 16 * 1024;
    // 单个文件下载上限，超限则放弃落盘
    private static final long MAX_FILE_SIZE = 32L * 1024 * 1024;

    /**
     * Maximum pool size; the core size is 1, and extra threads are only started when the bounded
     * queue is full.
     */
    private static final int PREFETCH_THREADS = 3;
    /**
     * Pending prefetch tasks beyond this count are rejected by the pool and never run; the caller
     * then releases the URL's in-flight mark.
     */
    private static final int PREFETCH_QUEUE_CAPACITY = 64;
    /**
     * How long a failed URL is kept out of prefetching after noteFailure.
     */
    private static final long NEGATIVE_TTL_MS = 60L * 1000;
    /**
     * Size at which noteFailure sweeps expired entries; fresh entries are kept, so this is a sweep
     * trigger rather than a hard cap.
     */
    private static final long NEGATIVE_MAX_ENTRIES = 256;

    /**
     * Lifetime of a slow-host mark; slowHostTimeoutMinutes gives it in minutes for log text.
     */
    private static final long SLOW_HOST_TTL_MS = 30L * 60 * 1000;
    private static final String PREFS_NET = "tavernkeep_net";
    /**
     * Value format is "host|expiryMillis;" repeated, written by saveSlowHosts and parsed by
     * loadSlowHosts.
     */
    private static final String PREF_SLOW_HOSTS = "slow_hosts";

    static final String JSD_HOST = "cdn.jsdelivr.net";
    private static final String JSD_HOST_TESTINGCF = "testingcf.jsdelivr.net";
    /**
     * Body cap for mirror responses; readLimited returns null past it and the mirror is then put
     * into cool-down.
     */
    private static final int MIRROR_MAX_BYTES = 8 * 1024 * 1024;
    // 镜像请求使用更短的超时，以便快速失败
    private static final int MIRROR_CONNECT_TIMEOUT = 3000;
    private static final int MIRROR_READ_TIMEOUT = 6000;
    /**
     * Cool-down applied by markMirrorDead; during it, jsDelivr URLs skip the mirror and follow the
     * normal miss path.
     */
    private static final long MIRROR_DEAD_TTL_MS = 10L * 60 * 1000;

    /**
     * Number of head bytes read by the sniffers; HTML markers or font magic beyond this window are
     * not seen.
     */
    private static final int SNIFF_BYTES = 32;

    /**
     * Only URLs whose last path segment ends in one of these extensions are cached; everything
     * else is left to the WebView.
     */
    private static final Set<String> CACHEABLE_EXTENSIONS = new HashSet<String>(
            Arrays.asList("js", "css",
                    "png", "jpg", "jpeg", "gif", "webp", "svg", "ico",
                    "woff", "woff2", "ttf", "otf", "eot",
                    "json", "xml", "map", "wasm"));

    private static final byte[] EMPTY_BODY = new byte[0];
    // 图片请求落到裸文档 URL 时返回 1x1 透明 PNG，
    // 给一个"合法但不可见"的响应，img 可以正常 onload。
    /**
     * Decoded once at class load and wrapped in a fresh stream by each pixelResponse call.
     */
    private static final byte[] PIXEL_PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==",
            Base64.DEFAULT);

    /**
     * One digest per thread because MessageDigest instances are reused and hold state; a null
     * value makes md5 fall back to String.hashCode.
     */
    private static final ThreadLocal<MessageDigest> MD5_DIGEST = new ThreadLocal<MessageDigest>() {
        @Override
        protected MessageDigest initialValue() {
            try {
                return MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                return null;
            }
        }
    };

    /**
     * Lowercase hex digits used by md5 to print each digest byte as two characters.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private final File cacheDir;
    /**
     * Serialises ensureSpace/evictOldest with the bulk delete in clearCache, so a wipe does not
     * interleave with a budget calculation.
     */
    private final Object lock = new Object();
    private final ExecutorService prefetchExecutor;

    /**
     * URLs with a queued or running prefetch; add() returning false is what stops a second
     * prefetch for the same URL.
     */
    private final Set<String> inFlight = ConcurrentHashMap.newKeySet();
    /**
     * URL to expiry time in epoch milliseconds; entries are removed lazily by isNegativelyCached
     * or in bulk by noteFailure.
     */
    private final Map<String, Long> negativeCache = new ConcurrentHashMap<String, Long>();

    /**
     * Host to expiry time in epoch milliseconds; every change that matters is written through
     * saveSlowHosts.
     */
    private final Map<String, Long> slowHosts = new ConcurrentHashMap<String, Long>();
    private final SharedPreferences netPrefs;

    // ==================== jsDelivr 镜像通道 ====================
    // 对 jsdelivr 请求先尝试镜像；镜像失败后进入冷却期，期间直接走原链。
    private volatile String mirrorBase = null;
    /**
     * Epoch milliseconds until which the mirror is skipped; 0 or any past time means usable.
     */
    private volatile long mirrorDeadUntil = 0;

    /**
     * Running byte total, seeded by scanSize and then adjusted only by writes, discards and
     * evictions, never rescanned.
     */
    private final AtomicLong currentSize = new AtomicLong(0L);
    /**
     * Compared against each request URL by UrlKit.isSameOrigin before openConnection attaches
     * Basic credentials.
     */
    private volatile String credentialOrigin = "";

    /**
     * Creates the cache dir, seeds the size counter, builds the prefetch pool and restores
     * persisted slow hosts.
     */
    public CacheManager(Context context) {
        this.cacheDir = new File(context.getCacheDir(), CACHE_DIR);
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            Log.w(TAG, "cannot create cache dir: " + cacheDir.getAbsolutePath());
        }
        // Sums every regular file in the directory, including any .tmp leftovers from an
        // interrupted write.
        currentSize.set(scanSize());

        // Core 1, max PREFETCH_THREADS, with idle extra threads retired after 30 seconds.
        this.prefetchExecutor = new ThreadPoolExecutor(
                1, PREFETCH_THREADS, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(PREFETCH_QUEUE_CAPACITY),
                new ThreadFactory() {
                    private final AtomicInteger seq = new AtomicInteger(1);
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "tk-prefetch-" + seq.getAndIncrement());
                        // Runs prefetch threads just above minimum priority so downloads yield to
                        // UI and WebView work.
                        t.setPriority(Thread.MIN_PRIORITY + 1);
                        return t;
                    }
                },
                new ThreadPoolExecutor.AbortPolicy());

        // netPrefs must be assigned before loadSlowHosts, which reads from it.
        this.netPrefs = context.getSharedPreferences(PREFS_NET, Context.MODE_PRIVATE);
        loadSlowHosts();
    }

    /**
     * 设置可携带凭据的服务器 origin。只有同源请求才附加 Basic 认证，
     * 避免凭据发给第三方 CDN。
     */
    public void setCredentialOrigin(String serverUrl) {
        // Stores whatever UrlKit.originOf returns; openConnection later compares request URLs
        // against it.
        this.credentialOrigin = UrlKit.originOf(serverUrl);
    }

    /**
     * 慢源标记时长（分钟）。
     */
    public static long slowHostTimeoutMinutes() {
        // Used only in log text; SLOW_HOST_TTL_MS holds the value actually applied.
        return SLOW_HOST_TTL_MS / 60000;
    }

    /**
     * Restores unexpired marks from the "host|expiry;" string, e.g. "a|5000" with now at 4000 is
     * restored, while "a|3000" is dropped.
     */
    private void loadSlowHosts() {
        try {
            String raw = netPrefs.getString(PREF_SLOW_HOSTS, "");
            if (raw == null || raw.isEmpty()) return;
            long now = System.currentTimeMillis();
            for (String part : raw.split(";")) {
                int sep = part.lastIndexOf('|');
                // Skips segments with no '|' or an empty host part.
                if (sep <= 0) continue;
                // A malformed number throws into the catch below, ending the load but keeping
                // hosts already parsed.
                long expire = Long.parseLong(part.substring(sep + 1));
                if (expire > now) slowHosts.put(part.substring(0, sep), expire);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Rewrites the whole preference string from the map and drops expired entries as it goes;
     * apply() persists asynchronously.
     */
    private void saveSlowHosts() {
        try {
            StringBuilder sb = new StringBuilder();
            long now = System.currentTimeMillis();
            for (Map.Entry<String, Long> e : slowHosts.entrySet()) {
                if (e.getValue() > now) sb.append(e.getKey()).append('|').append(e.getValue()).append(';');
            }
            netPrefs.edit().putString(PREF_SLOW_HOSTS, sb.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * An expired entry is removed on lookup, so the map shrinks lazily without a separate sweep.
     */
    boolean isSlowHost(String host) {
        if (host == null || host.isEmpty()) return false;
        Long expire = slowHosts.get(host);
        if (expire == null) return false;
        if (expire <= System.currentTimeMillis()) {
            slowHosts.remove(host);
            return false;
        }
        return true;
    }

    /**
     * Sets or extends a 30-minute mark and persists it, with at most one rewrite per host per
     * minute.
     */
    void markSlowHost(String host) {
        if (host == null || host.isEmpty()) return;
        Long prev = slowHosts.get(host);
        long expire = System.currentTimeMillis() + SLOW_HOST_TTL_MS;
        // Example: marked at t, then again at t+30s, gives prev = t+30min > expire-60s, so nothing
        // is rewritten; again at t+2min refreshes and saves.
        if (prev == null || prev <= expire - 60000L) {
            slowHosts.put(host, expire);
            saveSlowHosts();
            PerfLog.w(TAG, "host marked unreachable ("
                    + slowHostTimeoutMinutes() + "min): " + host);
            PerfMonitor.count("net.slowhost");
        }
    }

    /**
     * Persists and logs only when a mark actually existed, so repeated successes cost nothing.
     */
    void clearSlowHost(String host) {
        if (host == null || host.isEmpty()) return;
        if (slowHosts.remove(host) != null) {
            saveSlowHosts();
            PerfLog.i(TAG, "host recovered, unmark: " + host);
            PerfMonitor.count("net.slowhost.recover");
        }
    }

    public void clearSlowHosts() {
        slowHosts.clear();
        saveSlowHosts();
    }

    /**
     * Snapshot of unexpired hosts for display; unlike isSlowHost it does not remove expired
     * entries.
     */
    public String[] slowHostList() {
        long now = System.currentTimeMillis();
        List<String> out = new ArrayList<String>();
        for (Map.Entry<String, Long> e : slowHosts.entrySet()) {
            if (e.getValue() > now) out.add(e.getKey());
        }
        return out.toArray(new String[0]);
    }

    /**
     * Walks the cause chain, so a timeout wrapped in another IOException still counts as a
     * connectivity failure.
     */
    static boolean isConnectivityFailure(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SocketTimeoutException
                    || t instanceof ConnectException
                    || t instanceof UnknownHostException
                    || t instanceof NoRouteToHostException) {
                return true;
            }
            // Stops when a throwable reports itself as its cause, so the loop cannot spin on that
            // one object.
            if (t.getCause() == t) break;
        }
        return false;
    }

    /**
     * Zero-byte 200 text response used when a slow host is fast-failed.
     */
    private static WebResourceResponse emptyResponse() {
        return withCors(new WebResourceResponse("text/plain", "UTF-8",
                new ByteArrayInputStream(EMPTY_BODY)));
    }

    /**
     * Replaces the response headers with the CORS set; a failure to set them is swallowed and the
     * response is still returned.
     */
    static WebResourceResponse withCors(WebResourceResponse resp) {
        if (resp == null) return null;
        try {
            resp.setResponseHeaders(corsHeaders());
        } catch (Exception ignored) {}
        return resp;
    }

    /**
     * A wildcard origin lets cross-origin script in the page read responses served from cache,
     * including their length and type.
     */
    private static Map<String, String> corsHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Access-Control-Allow-Origin", "*");
        headers.put("Access-Control-Expose-Headers", "Content-Length, Content-Type");
        return headers;
    }

    private static WebResourceResponse pixelResponse() {
        return withCors(new WebResourceResponse("image/png", null,
                new ByteArrayInputStream(PIXEL_PNG)));
    }

    static boolean isBareDocumentUrl(String url) {
        if (url == null) return false;
        int scheme = url.indexOf("://");
        if (scheme < 0) return false;
        int hostStart = scheme + 3;
        int length = url.length();
        for (int i = hostStart; i < length; i++) {
            char c = url.charAt(i);
            if (c == '/') {
                return i + 1 >= length;
            }
            if (c == '?' || c == '#') return true;
        }
        return true;
    }

    // jsDelivr 镜像通道 API
    // ==================================================================

    /**
     * 设置镜像根，形如 https://mirror.example（不含 path）。
     * null/空 = 关闭通道，所有 jsdelivr 请求直接走原链。
     * @param base 镜像根地址；末尾的 / 会被去掉
     */
    public void setMirrorBase(String base) {
        // Disabling also clears the cool-down; setting a new base keeps any cool-down already
        // running.
        if (base == null || base.trim().isEmpty()) {
            this.mirrorBase = null;
            this.mirrorDeadUntil = 0;
            return;
        }
        String b = base.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        this.mirrorBase = b;
    }

    public String mirrorBase() { return mirrorBase; }

    /**
     * Reports only the cool-down clock, regardless of whether a base is set.
     */
    public boolean isMirrorTemporarilyDead() {
        return System.currentTimeMillis() < mirrorDeadUntil;
    }

    /** 是否为 cdn.jsdelivr.net / testingcf.jsdelivr.net 的原链 URL。*/
    static boolean isJsdUrl(String url) {
        if (url == null) return false;
        String h = hostOf(url);
        return JSD_HOST.equals(h) || JSD_HOST_TESTINGCF.equals(h);
    }

    /**
     * 把 jsdelivr 原链改写为镜像链：替换 scheme 与 host，保留 path 和 ?query。
     */
    static String mirrorUrlOf(String base, String url) {
        if (base == null || url == null) return url;
        int scheme = url.indexOf("://");
        if (scheme < 0) return url;
        int hostStart = scheme + 3;
        int pathStart = url.indexOf('/', hostStart);
        String path = (pathStart < 0) ? "/" : url.substring(pathStart);
        return base + path;
    }

    /** 镜像通道当前能否处理这条 jsdelivr URL（base 设了 + 不在死亡期 + 是 jsdelivr）。 */
    private boolean mirrorUsableFor(String url) {
        // All three conditions are re-read on each call, so a cool-down ending or setMirrorBase
        // takes effect on the next request.
        return mirrorBase != null
                && System.currentTimeMillis() >= mirrorDeadUntil
                && isJsdUrl(url);
    }

    /**
     * Negative codes are local markers: -1 HTML content type, -2 empty or oversized body, -3
     * exception, -4 sniff mismatch.
     */
    private void markMirrorDead(int code) {
        mirrorDeadUntil = System.currentTimeMillis() + MIRROR_DEAD_TTL_MS;
        PerfMonitor.count("jsd.mirror.fail");
        PerfLog.w(TAG, "jsd mirror disabled for "
                + (MIRROR_DEAD_TTL_MS / 60000) + "min, code=" + code);
    }

    /**
     * 同步尝试镜像响应。
     * 镜像超时短，失败返回 null，由调用方回退到原链。
     */
    private WebResourceResponse fetchViaMirror(String url, String ext, String userAgent) {
        // Copies the volatile field once so a concurrent setMirrorBase(null) cannot change the
        // base halfway through.
        String base = mirrorBase;
        if (base == null) return null;
        String target = mirrorUrlOf(base, url);
        HttpURLConnection conn = null;
        long startNanos = System.nanoTime();
        try {
            // No credentials are passed, so the mirror never receives an Authorization header; the
            // short timeouts replace the defaults set inside openConnection.
            conn = openConnection(target, userAgent, null, null);
            conn.setConnectTimeout(MIRROR_CONNECT_TIMEOUT);
            conn.setReadTimeout(MIRROR_READ_TIMEOUT);

            // Any status other than exactly 200, including other 2xx codes, cools the mirror down.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                markMirrorDead(code);
                return null;
            }
            String contentType = conn.getContentType();
            if (isHtmlContentType(contentType)) {
                markMirrorDead(-1);
                return null;
            }

            // Null here means the decoded body passed MIRROR_MAX_BYTES.
            byte[] body = readLimited(conn, MIRROR_MAX_BYTES);
            if (body == null || body.length == 0) {
                markMirrorDead(-2);
                return null;
            }
            // 镜像内容也要过与原链同一套嗅探，防止缓存镜像站返回的 HTML 页面
            if (!contentMatchesExtBytes(body, ext)) {
                PerfMonitor.count("jsd.mirror.badcontent");
                PerfLog.w(TAG, "mirror content mismatch, drop: " + brief(url));
                markMirrorDead(-4);
                return null;
            }
            // Storing is best effort; the response below is built from the in-memory body even if
            // writeCacheBytes stores nothing.
            writeCacheBytes(url, ext, body);

            PerfMonitor.count("jsd.mirror.ok");
            PerfMonitor.mark("jsd.mirror", System.nanoTime() - startNanos);
            PerfLog.d(TAG, "mirror ok " + body.length + "B "
                    + (System.nanoTime() - startNanos) / 1_000_000L + "ms " + brief(url));
            return withCors(new WebResourceResponse(guessMime(ext), null, new ByteArrayInputStream(body)));
        } catch (Exception e) {
            // Any exception, timeouts included, cools the mirror down, but the jsDelivr host
            // itself is not marked slow.
            markMirrorDead(-3);
            PerfLog.w(TAG, "mirror failed " + e + " " + brief(url));
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Reads the whole body into memory, decoding gzip when Content-Encoding says so, and returns
     * null once the decoded size would pass the limit.
     */
    private static byte[] readLimited(HttpURLConnection conn, int limit) throws IOException {
        InputStream in = null;
        try {
            in = conn.getInputStream();
            String enc = conn.getContentEncoding();
            if (enc != null && enc.toLowerCase(Locale.ROOT).contains("gzip")) {
                in = new GZIPInputStream(new BufferedInputStream(in, COPY_BUFFER), COPY_BUFFER);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream(COPY_BUFFER);
            byte[] buf = new byte[COPY_BUFFER];
            int n;
            while ((n = in.read(buf)) > 0) {
                // Example: with 10 KiB left under the limit, a 16 KiB chunk makes size + n exceed
                // it and the read stops with null.
                if (out.size() + n > limit) return null;  // 超限放弃（不淹没 cache）
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            if (in != null) try { in.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Writes to a .tmp sibling, sniffs it, then renames it into place, so the cache name only ever
     * points at a complete file; every failure is silent.
     */
    private void writeCacheBytes(String url, String ext, byte[] body) {
        File target = cacheFile(url, ext);
        File tmp = new File(cacheDir, target.getName() + ".tmp");
        try {
            FileOutputStream fos = new FileOutputStream(tmp);
            try {
                fos.write(body);
                fos.flush();
            } finally {
                fos.close();
            }
            if (!contentMatchesExt(tmp, ext)) {
                tmp.delete();
                PerfMonitor.count("cache.corrupt");
                return;
            }
            // Space is made before the rename, while currentSize does not yet include this body.
            ensureSpace(body.length);
            if (tmp.renameTo(target)) {
                // The counter grows only when the rename succeeds; on failure the temp file is
                // removed and the size is left unchanged.
                currentSize.addAndGet(body.length);
            } else {
                tmp.delete();
            }
        } catch (Exception ignored) {
            tmp.delete();
        }
    }

    static String hostOf(String url) {
        if (url == null) return "";
        int start = url.indexOf("://");
        if (start < 0) return "";
        start += 3;
        int end = url.length();
        for (int i = start; i < end; i++) {
            char c = url.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                end = i;
                break;
            }
        }
        for (int i = start; i < end; i++) {
            if (url.charAt(i) == ':') {
                end = i;
                break;
            }
        }
        return end > start ? url.substring(start, end).toLowerCase(Locale.ROOT) : "";
    }

    /**
     * Interrupts running downloads and drops queued ones; tasks passed to execute afterwards are
     * rejected, so prefetch stops doing work.
     */
    public void shutdown() {
        prefetchExecutor.shutdownNow();
    }

    /**
     * Main entry for WebView requests: a non-null result is served directly, while null lets the
     * WebView perform its own network load.
     */
    public WebResourceResponse intercept(String url, String userAgent,
                                         String user, String pass,
                                         boolean allowPrefetch,
                                         boolean wantsImage) {
        long t0 = System.nanoTime();
        String ext = cacheableExtension(url);
        long t1 = System.nanoTime();
        PerfMonitor.mark("intercept.parse", t1 - t0);

        // Non-cacheable URLs pass through untouched, except that an image request aimed at a bare
        // site URL gets the transparent pixel.
        if (ext == null) {
            if (wantsImage && isBareDocumentUrl(url)) {
                PerfMonitor.count("img.empty");
                return pixelResponse();
            }
            PerfMonitor.count("intercept.reject");
            return null;
        }

        File cached = cacheFile(url, ext);
        long t2 = System.nanoTime();
        PerfMonitor.mark("intercept.md5", t2 - t1);

        // length() is 0 for a missing file, so this doubles as the existence check.
        if (cached.length() > 0) {
            if (contentMatchesExt(cached, ext)) {
                WebResourceResponse resp = openCacheResponse(cached, ext, url);
                PerfMonitor.mark("intercept.open", System.nanoTime() - t2);
                PerfMonitor.count("intercept.hit");
                return resp;
            }
            // A corrupt entry is deleted and the request continues as a miss.
            discardCorrupt(cached);
        }

        // The slow-host check comes after the cache lookup, so cached assets from a slow host are
        // still served.
        if (isSlowHost(hostOf(url))) {
            // Layout-critical types get null so the WebView still attempts the real request; other
            // types get an empty 200 at once.
            if (isLayoutCriticalExt(ext)) {
                PerfMonitor.count("net.fastfail.skipped");
                return null;
            }
            PerfMonitor.count("net.fastfail");
            return emptyResponse();
        }

        // 镜像短路：
        // 命中 → 落盘 + 返回响应，不连原链；
        // 失败 → 通道进入冷却，冷却期内走原链
        if (mirrorUsableFor(url)) {
            // The mirror is tried synchronously on the WebView's request thread, bounded by the
            // mirror timeouts.
            WebResourceResponse mirrored = fetchViaMirror(url, ext, userAgent);
            if (mirrored != null) return mirrored;
            // 镜像失败时返回 null，让 WebView 自己请求原链
        }

        PerfMonitor.count("intercept.miss");

        // The negative cache is checked before inFlight.add, so a recently failed URL never claims
        // a slot; add() is the atomic claim that keeps one prefetch per URL.
        if (allowPrefetch && !isNegativelyCached(url) && inFlight.add(url)) {
            submitPrefetch(url, ext, userAgent, user, pass);
        }
        return null;
    }

    /**
     * Defaults to allowing prefetch and to not wanting the image placeholder.
     */
    public WebResourceResponse intercept(String url, String userAgent, String user, String pass) {
        return intercept(url, userAgent, user, pass, true, false);
    }

    public WebResourceResponse intercept(String url, String userAgent,
                                         String user, String pass, boolean allowPrefetch) {
        return intercept(url, userAgent, user, pass, allowPrefetch, false);
    }

    /**
     * Lookup from disk only: no network, mirror or slow-host handling, and null on a miss or on a
     * corrupt entry, which is deleted.
     */
    public WebResourceResponse getCached(String url) {
        String ext = cacheableExtension(url);
        if (ext == null) return null;
        File cached = cacheFile(url, ext);
        if (cached.length() <= 0) return null;
        if (!contentMatchesExt(cached, ext)) {
            discardCorrupt(cached);
            return null;
        }
        return openCacheResponse(cached, ext, url);
    }

    /**
     * Warms the cache ahead of use; it returns at once if the URL is not cacheable, recently
     * failed, already stored or already in flight.
     */
    public void prefetch(String url, String userAgent, String user, String pass) {
        String ext = cacheableExtension(url);
        if (ext == null || isNegativelyCached(url)) return;
        File cached = cacheFile(url, ext);
        if (cached.length() > 0 || !inFlight.add(url)) return;
        submitPrefetch(url, ext, userAgent, user, pass);
    }

    /**
     * Exceptions inside the task add the URL to the negative cache and mark the host slow on
     * connectivity errors; the finally block always releases the inFlight claim.
     */
    private void submitPrefetch(final String url, final String ext,
                                final String userAgent,
                                final String user, final String pass) {
        try {
            prefetchExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        doPrefetch(url, ext, userAgent, user, pass);
                    } catch (Exception e) {
                        noteFailure(url);
                        if (isConnectivityFailure(e)) {
                            markSlowHost(hostOf(url));
                        }
                    } finally {
                        inFlight.remove(url);
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // 执行器拒绝任务时释放占位
            inFlight.remove(url);
        }
    }

    /**
     * Downloads one asset into the cache, with the same tmp, sniff, make-room and rename sequence
     * as writeCacheBytes but streamed to disk.
     */
    private void doPrefetch(String url, String ext, String userAgent,
                            String user, String pass) throws IOException {
        String host = hostOf(url);
        long t0 = System.nanoTime();
        boolean ok = false;
        HttpURLConnection conn = null;
        try {
            conn = openConnection(url, userAgent, user, pass);

            int code = conn.getResponseCode();
            // The server answered, so only the URL is negatively cached and the host is not marked
            // slow.
            if (code < 200 || code >= 300) {
                noteFailure(url);
                PerfLog.d(TAG, "prefetch " + code + " " + brief(url));
                return;
            }

            if (isHtmlContentType(conn.getContentType())) {
                // 不把登录页/错误页缓存成静态资源
                noteFailure(url);
                PerfMonitor.count("cache.corrupt");
                PerfLog.w(TAG, "prefetch rejected text/html " + brief(url));
                return;
            }

            File target = cacheFile(url, ext);
            File tmp = new File(cacheDir, target.getName() + ".tmp");

            // A result of 0 means an empty body and -1 means the size passed MAX_FILE_SIZE;
            // neither calls noteFailure, so a later miss can try again.
            long payload = streamToFile(conn, tmp);
            if (payload <= 0) {
                // streamToFile 在空内容或超限时已删除 tmp
                return;
            }
            if (!contentMatchesExt(tmp, ext)) {
                // 头部内容与扩展名不符
                tmp.delete();
                noteFailure(url);
                PerfMonitor.count("cache.corrupt");
                PerfLog.w(TAG, "prefetch rejected invalid content " + brief(url));
                return;
            }
            // Evicts before the rename, using the decompressed size that was written to disk.
            ensureSpace(payload);

            if (tmp.renameTo(target)) {
                currentSize.addAndGet(payload);
                ok = true;
                // A successful download lifts any slow mark for this host.
                clearSlowHost(host);

                long costMs = (System.nanoTime() - t0) / 1_000_000L;
                PerfMonitor.mark("prefetch.download", System.nanoTime() - t0);
                PerfMonitor.mark("prefetch.bytes", payload);

                PerfLog.d(TAG, "prefetch ok " + payload + "B " + costMs + "ms " + brief(url));
                // Small but slow counts as a slow host: 20 KiB in 5000 ms is marked, while 1 MiB
                // in 10 s is not.
                if (payload < 64 * 1024 && costMs > 4000) {
                    markSlowHost(host);
                }
            } else {
                tmp.delete();
            }
        } finally {
            if (conn != null) conn.disconnect();
            // Recorded for every attempt, failures and exceptions included; ok is true only after
            // a successful rename.
            PerfMonitor.markHost(host, System.nanoTime() - t0, ok);
        }
    }

    // ==================== 工具：打开缓存响应 ====================

    private WebResourceResponse openCacheResponse(File cached, String ext, String url) {
        // The file stream is handed to the WebView, which owns and closes it; the charset is set
        // only for textual MIME types.
        String mime = guessMime(ext);
        try {
            WebResourceResponse resp = new WebResourceResponse(
                    mime,
                    isTextual(mime) ? "UTF-8" : null,
                    new BufferedInputStream(new FileInputStream(cached), COPY_BUFFER));
            return withCors(resp);
        } catch (IOException e) {
            Log.w(TAG, "cache read failed: " + url, e);
            return null;
        }
    }

    private static boolean isHtmlContentType(String ct) {
        return ct != null && ct.toLowerCase(Locale.ROOT).contains("text/html");
    }

    /**
     * eot is not included, so eot files are never magic-checked.
     */
    private static boolean isFontExt(String ext) {
        return "woff".equals(ext) || "woff2".equals(ext)
                || "ttf".equals(ext) || "otf".equals(ext);
    }

    /**
     * The length is read before the delete and subtracted only if the delete succeeded.
     */
    private void discardCorrupt(File f) {
        long len = f.length();
        if (f.delete()) currentSize.addAndGet(-len);
        PerfMonitor.count("cache.corrupt");
        Log.w(TAG, "discarded corrupt cache entry: " + f.getName());
        PerfLog.w(TAG, "discarded corrupt cache entry " + f.getName() + " (" + len + "B)");
    }

    /**
     * Only text and font types are sniffed, and images, eot and wasm always pass; a single read of
     * up to 32 bytes is judged, and an empty or unreadable file fails.
     */
    static boolean contentMatchesExt(File f, String ext) {
        if (!isTextExt(ext) && !isFontExt(ext)) return true;
        byte[] head = new byte[SNIFF_BYTES];
        FileInputStream in = null;
        try {
            in = new FileInputStream(f);
            int n = in.read(head);
            if (n <= 0) return false;
            return headMatchesExt(head, n, ext);
        } catch (IOException ignored) {
            return false;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * In-memory twin of contentMatchesExt, used on mirror bodies before they are written.
     */
    static boolean contentMatchesExtBytes(byte[] data, String ext) {
        if (!isTextExt(ext) && !isFontExt(ext)) return true;
        if (data == null || data.length == 0) return false;
        return headMatchesExt(data, Math.min(data.length, SNIFF_BYTES), ext);
    }

    /**
     * Rejects any sniffed type that starts like an HTML page; fonts must also carry their format's
     * magic.
     */
    private static boolean headMatchesExt(byte[] head, int n, String ext) {
        if (n <= 0) return false;
        if (startsWithHtml(head, n)) return false;
        if (isFontExt(ext) && !fontMagicMatches(head, n, ext)) return false;
        return true;
    }

    /**
     * Same as the text set minus svg, so slow-host fast-fail still gives an empty response for
     * svg.
     */
    static boolean isLayoutCriticalExt(String ext) {
        return "css".equals(ext) || "js".equals(ext)
                || "json".equals(ext) || "xml".equals(ext)
                || "map".equals(ext);
    }

    private static boolean isTextExt(String ext) {
        return "css".equals(ext) || "js".equals(ext) || "json".equals(ext)
                || "xml".equals(ext) || "svg".equals(ext) || "map".equals(ext);
    }

    /**
     * Skips a UTF-8 BOM and ASCII whitespace, then tests for "<!doctype" or "<html"; e.g. BOM +
     * "\n <!DOCTYPE html>" gives true.
     */
    private static boolean startsWithHtml(byte[] head, int n) {
        int i = 0;
        if (n >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB
                && (head[2] & 0xFF) == 0xBF) {
            i = 3;
        }
        while (i < n && (head[i] == ' ' || head[i] == '\t'
                || head[i] == '\r' || head[i] == '\n')) i++;
        return matchesAsciiIgnoreCase(head, n, i, "<!doctype")
                || matchesAsciiIgnoreCase(head, n, i, "<html");
    }

    /**
     * Lowercases each byte and compares it with the needle, so needles must be lowercase; false if
     * the needle would run past n.
     */
    private static boolean matchesAsciiIgnoreCase(byte[] head, int n,
                                                   int off, String needle) {
        if (off + needle.length() > n) return false;
        for (int k = 0; k < needle.length(); k++) {
            char c = (char) (head[off + k] & 0xFF);
            if (Character.toLowerCase(c) != needle.charAt(k)) return false;
        }
        return true;
    }

    /**
     * Needs at least 4 bytes; ttf accepts three 4-byte signatures, each other font extension
     * accepts one, and unknown extensions pass.
     */
    private static boolean fontMagicMatches(byte[] head, int n, String ext) {
        if (n < 4) return false;
        switch (ext) {
            case "woff":
                return head[0] == 'w' && head[1] == 'O'
                        && head[2] == 'F' && head[3] == 'F';
            case "woff2":
                return head[0] == 'w' && head[1] == 'O'
                        && head[2] == 'F' && head[3] == '2';
            case "ttf":
                return (head[0] == 0x00 && head[1] == 0x01
                        && head[2] == 0x00 && head[3] == 0x00)
                        || (head[0] == 't' && head[1] == 'r'
                        && head[2] == 'u' && head[3] == 'e')
                        || (head[0] == 't' && head[1] == 't'
                        && head[2] == 'c' && head[3] == 'f');
            case "otf":
                return head[0] == 'O' && head[1] == 'T'
                        && head[2] == 'T' && head[3] == 'O';
            default:
                return true;
        }
    }

    /**
     * 请求 url 并返回未读的响应体流（不写入缓存）。
     * 非 2xx 状态码时抛出 IOException。
     */
    public InputStream fetchStream(String url, String method,
                                   String userAgent, String user, String pass) throws IOException {
        // Basic auth is added only under the same-origin rule in openConnection.
        HttpURLConnection conn = openConnection(url, userAgent, user, pass);
        // Overrides the GET set by openConnection; the caller owns the returned stream, and
        // closing it releases the connection.
        if (method != null && !method.isEmpty()) conn.setRequestMethod(method);
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            // The connection is released before throwing, since no stream is handed back.
            conn.disconnect();
            // 抛出让调用方识别失败状态码
            throw new IOException("HTTP " + code);
        }
        return openBody(conn);
    }

    /**
     * 将响应体完整读入内存后返回流（不写入磁盘缓存）。
     */
    public InputStream fetchBuffered(String url, String method,
                                    String userAgent, String user, String pass) throws IOException {
        // The whole body is buffered with no size cap, and the network stream is closed before the
        // in-memory copy is returned.
        InputStream in = fetchStream(url, method, userAgent, user, pass);
        try {
            return new ByteArrayInputStream(readAllBytes(in));
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Builds a GET with default timeouts, explicit gzip negotiation and HttpURLConnection's own
     * cache bypassed; decoding is left to openBody and readLimited.
     */
    private HttpURLConnection openConnection(String url, String userAgent,
                                             String user, String pass) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("Accept-Encoding", "gzip");
        if (userAgent != null && !userAgent.isEmpty())
            conn.setRequestProperty("User-Agent", userAgent);
        // Credentials go only to URLs that carry no userinfo and share the stored origin.
        if (user != null && !user.isEmpty()
                && Uri.parse(url).getUserInfo() == null
                && UrlKit.isSameOrigin(url, credentialOrigin)) {
            // 只对同源请求附加 Basic 认证，并关闭自动重定向，
            // 避免认证头被带到其他源。
            conn.setInstanceFollowRedirects(false);
            // A null password is sent as empty, giving "user:".
            String cred = user + ":" + (pass == null ? "" : pass);
            String basic = Base64.encodeToString(cred.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            conn.setRequestProperty("Authorization", "Basic " + basic);
        }
        return conn;
    }

    /**
     * Wraps the raw stream in a buffer and adds gzip decoding when the server reports that
     * encoding.
     */
    private InputStream openBody(HttpURLConnection conn) throws IOException {
        InputStream in = new BufferedInputStream(conn.getInputStream(), COPY_BUFFER);
        String enc = conn.getContentEncoding();
        if (enc != null && enc.toLowerCase(Locale.ROOT).contains("gzip")) {
            return new GZIPInputStream(in, COPY_BUFFER);
        }
        return in;
    }

    /**
     * Returns the decoded byte count, or -1 past MAX_FILE_SIZE; an empty or oversized result has
     * its partial file deleted in finally, so the caller finds no tmp.
     */
    private long streamToFile(HttpURLConnection conn, File out) throws IOException {
        InputStream in = openBody(conn);
        FileOutputStream fos = new FileOutputStream(out);
        long total = 0;
        try {
            byte[] buf = new byte[COPY_BUFFER];
            int n;
            while ((n = in.read(buf)) != -1) {
                total += n;
                if (total > MAX_FILE_SIZE) return -1;
                fos.write(buf, 0, n);
            }
            fos.flush();
            return total;
        } finally {
            closeQuietly(in);
            closeQuietly(fos);
            // An empty body gives total 0, so the zero-byte file is deleted and 0 is returned.
            if (total <= 0 || total > MAX_FILE_SIZE) out.delete();
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try { c.close(); } catch (IOException ignored) {}
    }

    /**
     * Shortens URLs for log lines: past 90 chars the query becomes "?…", and anything still over
     * 110 is cut to 107 chars plus "...".
     */
    private static String brief(String url) {
        if (url == null) return "null";
        String u = url;
        if (u.length() > 90) {
            int q = u.indexOf('?');
            if (q > 0) u = u.substring(0, q) + "?\u2026";
        }
        return u.length() <= 110 ? u : u.substring(0, 107) + "...";
    }

    /**
     * Runs on its own thread so the caller does not block on file I/O, and the clear neither waits
     * behind queued prefetches nor is dropped by a full queue; the negative cache is reset, but
     * slow hosts are kept.
     */
    public void clearCache() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    File[] files = cacheDir.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            if (f.isFile()) f.delete();
                        }
                    }
                    currentSize.set(0L);
                }
                negativeCache.clear();
                Log.i(TAG, "cache cleared");
            }
        }, "tk-cache-clear").start();
    }

    /**
     * Applies two budgets in turn, free volume space and the cache cap, evicting oldest files for
     * each shortfall.
     */
    private void ensureSpace(long incomingBytes) {
        synchronized (lock) {
            long usable = cacheDir.getUsableSpace();
            long current = Math.max(0L, currentSize.get());

            if (usable - incomingBytes < MIN_FREE_SPACE) {
                // Example: usable 60 MiB with 20 MiB incoming leaves 40 MiB, under the 50 MiB
                // floor, so 10 MiB is evicted.
                long need = MIN_FREE_SPACE + incomingBytes - usable;
                evictOldest(need);
                current = Math.max(0L, currentSize.get());
            }

            // Example: 250 MiB cached plus 10 MiB incoming is 4 MiB over the cap, so 4 MiB is
            // evicted; the write goes ahead even if less could be freed.
            if (current + incomingBytes > MAX_CACHE_SIZE) {
                long need = current + incomingBytes - MAX_CACHE_SIZE;
                evictOldest(need);
            }
        }
    }

    private long scanSize() {
        File[] files = cacheDir.listFiles();
        long sum = 0;
        if (files != null) {
            for (File f : files) if (f.isFile()) sum += f.length();
        }
        return sum;
    }

    /**
     * Deletes files in ascending lastModified order until the target is met; reads do not touch
     * mtime, so this is oldest-written first, and .tmp files are candidates too.
     */
    private void evictOldest(long bytesToFree) {
        if (bytesToFree <= 0) return;
        File[] files = cacheDir.listFiles();
        if (files == null) return;
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        long freed = 0;
        for (File f : files) {
            if (freed >= bytesToFree) break;
            if (!f.isFile()) continue;
            long len = f.length();
            if (f.delete()) {
                freed += len;
                currentSize.addAndGet(-len);
            }
        }
    }

    /**
     * Expired entries are removed when found, so a URL becomes eligible again right after its TTL.
     */
    private boolean isNegativelyCached(String url) {
        Long expiry = negativeCache.get(url);
        if (expiry == null) return false;
        if (expiry < System.currentTimeMillis()) {
            negativeCache.remove(url);
            return false;
        }
        return true;
    }

    /**
     * Each failure restarts the 60-second window for that URL.
     */
    private void noteFailure(String url) {
        negativeCache.put(url, System.currentTimeMillis() + NEGATIVE_TTL_MS);
        // The sweep removes only expired entries, so the map can stay above 256 if every failure
        // is recent.
        if (negativeCache.size() > NEGATIVE_MAX_ENTRIES) {
            long now = System.currentTimeMillis();
            for (Map.Entry<String, Long> e : negativeCache.entrySet()) {
                if (e.getValue() < now) negativeCache.remove(e.getKey());
            }
        }
    }

    private File cacheFile(String url) {
        return cacheFile(url, extension(url));
    }

    /**
     * The query string is part of the key, so "?v=1" and "?v=2" are stored as separate files.
     */
    private File cacheFile(String url, String ext) {
        String name = md5(url);
        return new File(cacheDir, ext.isEmpty() ? name : name + "." + ext);
    }

    /**
     * Accepts only http/https URLs with a whitelisted extension, and rejects any URL containing
     * "/api/", "/socket" or "stream" anywhere, query included, so ".../stream.js" is not cached.
     */
    private static String cacheableExtension(String url) {
        if (url == null || url.isEmpty()) return null;
        int schemeEnd = url.indexOf("://");
        if (schemeEnd < 0) return null;
        String scheme = url.substring(0, schemeEnd);
        if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) return null;
        if (indexOfIgnoreCase(url, "/api/") >= 0 || indexOfIgnoreCase(url, "/socket") >= 0
                || indexOfIgnoreCase(url, "stream") >= 0) {
            return null;
        }
        String ext = extension(url);
        return CACHEABLE_EXTENSIONS.contains(ext) ? ext : null;
    }

    private boolean shouldCache(String url) {
        return cacheableExtension(url) != null;
    }

    private static String extension(String url) {
        if (url == null || url.isEmpty()) return "";
        int end = url.length();
        int q = url.indexOf('?');
        if (q >= 0 && q < end) {
            end = q;
        }
        int h = url.indexOf('#');
        if (h >= 0 && h < end) {
            end = h;
        }
        int start = url.indexOf("://");
        int pathStart;
        if (start >= 0) {
            pathStart = url.indexOf('/', start + 3);
        } else {
            pathStart = url.indexOf('/');
        }
        if (pathStart < 0 || pathStart >= end) {
            return "";
        }
        int lastSlash = url.lastIndexOf('/', end - 1);
        // Clamping to pathStart keeps dots in the host out of range when the path holds no further
        // slash.
        if (lastSlash < pathStart) {
            lastSlash = pathStart;
        }
        int dot = url.lastIndexOf('.', end - 1);
        if (dot <= lastSlash || dot + 1 >= end) {
            return "";
        }
        return url.substring(dot + 1, end).toLowerCase(Locale.ROOT);
    }

    /**
     * Only the source is lowercased, so callers must pass a lowercase needle.
     */
    private static int indexOfIgnoreCase(String src, String sub) {
        if (src == null || sub == null || sub.isEmpty()) return -1;
        int srcLen = src.length();
        int subLen = sub.length();
        if (subLen > srcLen) return -1;
        char first = sub.charAt(0);
        for (int i = 0; i <= srcLen - subLen; i++) {
            char c = src.charAt(i);
            if (Character.toLowerCase(c) != first) continue;
            boolean ok = true;
            for (int j = 1; j < subLen; j++) {
                if (Character.toLowerCase(src.charAt(i + j)) != sub.charAt(j)) {
                    ok = false;
                    break;
                }
            }
            if (ok) return i;
        }
        return -1;
    }

    private static boolean isTextual(String mime) {
        return mime.startsWith("text/")
                || mime.equals("application/javascript")
                || mime.equals("application/json")
                || mime.equals("application/xml")
                || mime.equals("image/svg+xml");
    }

    /**
     * Cacheable types not listed here, such as map and eot, are served as
     * application/octet-stream.
     */
    private static String guessMime(String ext) {
        switch (ext) {
            case "js":    return "application/javascript";
            case "css":   return "text/css";
            case "png":   return "image/png";
            case "jpg":
            case "jpeg":  return "image/jpeg";
            case "gif":   return "image/gif";
            case "webp":  return "image/webp";
            case "svg":   return "image/svg+xml";
            case "ico":   return "image/x-icon";
            case "woff":  return "font/woff";
            case "woff2": return "font/woff2";
            case "ttf":   return "font/ttf";
            case "otf":   return "font/otf";
            case "json":  return "application/json";
            case "xml":   return "application/xml";
            case "wasm":  return "application/wasm";
            default:      return "application/octet-stream";
        }
    }

    private byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[COPY_BUFFER];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /**
     * The per-thread digest is reset before use because it is reused; without MD5 the name is the
     * decimal hashCode, which may carry a minus sign.
     */
    private String md5(String s) {
        MessageDigest md = MD5_DIGEST.get();
        if (md == null) return String.valueOf(s.hashCode());
        md.reset();
        byte[] d = md.digest(s.getBytes(StandardCharsets.UTF_8));
        char[] out = new char[d.length * 2];
        for (int i = 0; i < d.length; i++) {
            int b = d[i] & 0xFF;
            out[i * 2] = HEX[b >>> 4];
            out[i * 2 + 1] = HEX[b & 0x0F];
        }
        return new String(out);
    }
}
