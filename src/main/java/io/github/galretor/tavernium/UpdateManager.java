/*
 * Checks an update server for a list of releases, downloads a chosen APK into the app cache,
 * verifies it and hands it to the system installer. fetchFromAnySource picks a base URL: the
 * manual one, else a cached base under 24 hours old, else each default in order. It then calls
 * fetchReleases, which reads a size-capped JSON manifest through openUpdateConnection, parses and
 * sorts it, and stamps each kept Release with the final manifest URL. download only accepts a
 * stamped Release; it reuses or re-fetches the file, hashes it while streaming, and runs package
 * checks before renaming it into place. install re-checks the signature and opens the installer
 * through a content URI, and canInstall and openInstallSettings deal with the Android 8+
 * unknown-sources permission.
 */
package io.github.galretor.tavernium;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Self-update over plain HTTP(S) — no app store involved.
 *
 * <p>渠道（channel）用于区分正式版与调试版各自独立的清单：
 * <ul>
 *   <li>stable（正式版）→ 清单 /apps/tavernium/</li>
 *   <li>debug（调试版）→ 清单 /apps/tavernium-debug/</li>
 * </ul>
 * 默认：debug 构建=debug，release 构建=stable；用户在偏好里显式设置的渠道优先。
 *
 * <p>端点固定为：&lt;base&gt;/api/apps/&lt;channelAppId&gt;/releases.json
 * 未手动指定地址时依次尝试内置默认源，成功的源会缓存 24 小时；
 * 用户手动指定的地址不受轮换影响，始终用自己选的。
 *
 * <p>安全校验：
 * 1) 地址安全：更新地址必须是 HTTPS（或局域网 HTTP）。
 * 2) 同源校验：下载地址与重定向目标必须与清单同源。
 * 3) 签名一致：用系统 PackageManager 解析安装包包名、签名与版本号，须与当前应用及清单一致。
 * 4) 完整性：下载流式写盘 + SHA-256 校验，不整文件进内存。
 *
 * 安装通过本应用的 content://&lt;包名&gt;.updates/ 地址交给系统安装器。Android 8+ 需要用户在系统里
 * 允许本应用安装未知来源——{@link #canInstall} 检测、{@link #openInstallSettings} 引导到系统设置。
 *
 * 重定向不交给 HttpURLConnection 自动跟随：手动读取 Location，再校验是否仍同源，不同源直接拒绝。
 */
public final class UpdateManager {
    /**
     * Log tag shared by the install-failure and cache-mismatch messages below.
     */
    private static final String TAG = "TavernKeepUpdate";
    /** 默认更新源（自建镜像也用此路径结构）。 */
    public static final String DEFAULT_BASE = "https://update.primary.example";
    /** 所有内置默认源；前一个不可达时按顺序尝试下一个（用户手动设置的基址不受轮换影响）。 */
    public static final String[] DEFAULT_BASES = {
        "https://update.primary.example",   // 主源
        "https://update.mirror.example"     // 备用源
    };
    /** 正式版渠道的 app id。 */
    public static final String APP_ID = "tavernium";
    /** debug 渠道的 app id。 */
    public static final String APP_ID_DEBUG = "tavernium-debug";
    /**
     * Connect timeout applied to every hop of openUpdateConnection, for both manifest and APK
     * requests.
     */
    private static final int CONNECT_TIMEOUT_MS = 8000;
    /**
     * Read timeout for manifest requests; fetchReleases passes it as readTimeoutMs.
     */
    private static final int READ_TIMEOUT_MS = 15000;
    /**
     * Longer read timeout used only by download, because APK reads take longer.
     */
    private static final int DOWNLOAD_TIMEOUT_MS = 30000;
    /**
     * Allows up to 5 redirect hops, so at most 6 requests per call; a redirect seen on the 6th
     * response is an error.
     */
    private static final int MAX_REDIRECTS = 5;
    /** 单个更新清单上限：1 MiB。 */
    private static final int MAX_MANIFEST_BYTES = 1024 * 1024;
    /** 单个安装包上限：客户端清单大小和真实下载量都不能超过它。 */
    private static final long MAX_APK_BYTES = 128L * 1024 * 1024;
    /** SharedPreferences 键：自建更新源根地址。 */
    public static final String PREF_UPDATE_BASE = "update_base_url";
    /** 上次成功的默认源及其时间——在有效期内优先使用。 */
    public static final String PREF_RESOLVED_BASE = "resolved_update_base";
    /**
     * Epoch milliseconds written together with PREF_RESOLVED_BASE; both keys are cleared together
     * when the cached base fails.
     */
    public static final String PREF_RESOLVED_AT = "resolved_update_base_at";
    /**
     * 24 h = 86,400,000 ms; a cached base older than this is skipped and the defaults are tried
     * again.
     */
    private static final long RESOLVED_TTL_MS = 24L * 60 * 60 * 1000;
    /**
     * Sent as the Accept header for APK downloads and used as the intent MIME type in install.
     */
    private static final String MIME_APK = "application/vnd.android.package-archive";
    /** 更新渠道标识（对应清单里的 channel 字段）：正式版=stable，调试版=debug。 */
    public static final String CHANNEL_STABLE = "stable";
    /**
     * Any stored channel value other than these two constants is ignored by channelOf.
     */
    public static final String CHANNEL_DEBUG = "debug";
    /** 渠道偏好键：PREF_UPDATE_CHANNEL，未设置时调试构建默认 debug、其余 stable。 */
    public static final String PREF_UPDATE_CHANNEL = "update_channel";
    /** 下载进度回调：percent 0-100 */
    public interface Progress { void onProgress(int percent, long bytesDone, long bytesTotal); }

    /** 一个可下载版本（来自 releases.json 的 releases 数组）。 */
    public static final class Release {
        /**
         * Must be non-empty for parseReleases to keep the entry; it is also used in the fallback
         * cache file name.
         */
        public String versionName = "";
        /**
         * Entries with a value of 0 or less are dropped; requireVerifiedApk also compares it
         * against the versionCode of the downloaded APK.
         */
        public int versionCode = 0;
        /**
         * Raw manifest value at first; fetchReleases replaces it with the absolute URL resolved
         * against the manifest's final URL.
         */
        public String url = "";
        /**
         * Zero or less means unknown: download then uses Content-Length and skips the length check
         * on cache reuse.
         */
        public long size = 0;
        /**
         * Blank disables hash checking; any other value must be exactly 64 hex digits or download
         * rejects the release.
         */
        public String sha256 = "";
        public String date = "";
        /**
         * Read from the manifest but not used for filtering here; the channel selects which
         * manifest is fetched.
         */
        public String channel = CHANNEL_STABLE;
        public String notes = "";
        /**
         * Empty until fetchReleases sets it, and download refuses an empty value, so only releases
         * that came through fetchReleases can be downloaded.
         */
        private String manifestUrl = "";

        /** 列表展示：版本 / 日期 / 体积 / 状态（当前版本 / 可升级 / 旧版本）。 */
        public String label(int currentVersionCode) {
            // Example: versionName "1.2", versionCode 12, no date, size 2,500,000, label(11) gives
            // "1.2 (12) · 2.4 MB · 可升级".
            StringBuilder sb = new StringBuilder();
            sb.append(versionName).append(" (").append(versionCode).append(')');
            if (!date.isEmpty()) sb.append(" · ").append(date);
            if (size > 0) sb.append(" · ").append(formatSize(size));
            // An equal code is labelled as reinstallable, a higher code as an upgrade and a lower
            // one as older.
            if (versionCode == currentVersionCode) sb.append(" · 当前版本，可重装");
            else if (versionCode > currentVersionCode) sb.append(" · 可升级");
            else sb.append(" · 旧版本");
            return sb.toString();
        }
    }

    /** 友好格式化字节数：B / KB / MB（1 位小数）。 */
    public static String formatSize(long bytes) {
        // Uses 1024-based units; 1023 gives "1023 B".
        if (bytes < 1024) return bytes + " B";
        // Rounds to whole KB: 1536 bytes is 1.5 and prints as "2 KB".
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.0f KB", bytes / 1024.0);
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    private UpdateManager() {}

    /** 把更新源基址转成 releases.json 地址（去末尾斜杠）。 */
    public static String releasesUrl(String baseUrl, String appId) {
        String b = baseUrl == null ? "" : baseUrl.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        return b + "/api/apps/" + appId + "/releases.json";
    }

    /** 渠道 → 服务端 app id：debug 渠道是 {@link #APP_ID_DEBUG}，其余为 {@link #APP_ID}。 */
    public static String appIdFor(String channel) {
        return CHANNEL_DEBUG.equals(channel) ? APP_ID_DEBUG : APP_ID;
    }

    /** 读取生效渠道：用户显式偏好优先，否则按构建类型默认 debug/stable。 */
    public static String channelOf(SharedPreferences prefs) {
        // A missing prefs object or key falls through to the build-type default.
        String v = prefs != null ? prefs.getString(PREF_UPDATE_CHANNEL, null) : null;
        if (CHANNEL_DEBUG.equals(v)) return CHANNEL_DEBUG;
        if (CHANNEL_STABLE.equals(v)) return CHANNEL_STABLE;
        return BuildConfig.DEBUG ? CHANNEL_DEBUG : CHANNEL_STABLE;
    }

    /** 渠道展示名。 */
    public static String channelLabel(String channel) {
        return CHANNEL_DEBUG.equals(channel) ? "调试版" : "正式版";
    }

    /** 下载地址 → 缓存里的单文件名；只取最后一段，防止 releases.json 用 ../ 把 APK 写到缓存目录外。 */
    static String apkNameOf(Release release) {
        // Only the last path segment after the query is stripped is kept: ".../dl/app-1.2.apk?x=1"
        // gives "app-1.2.apk", while ".../dl?id=3" gives "dl", which fails the .apk test.
        String name = null;
        if (release != null && release.url != null) {
            String raw = release.url;
            int query = raw.indexOf('?');
            if (query >= 0) raw = raw.substring(0, query);
            int slash = raw.lastIndexOf('/');
            if (slash >= 0 && slash + 1 < raw.length()) name = raw.substring(slash + 1);
        }
        // The fallback for a null release, missing segment or non-.apk name is
        // "update-<versionName>.apk", for example "update-1.2.apk".
        if (name == null || name.isEmpty() || !name.endsWith(".apk")) {
            name = "update-" + (release == null ? "unknown" : release.versionName) + ".apk";
        }
        return name;
    }

    /** 归一化手动基址（去末尾斜杠），供 {@link #fetchFromAnySource} 使用。 */
    static String trimBase(String b) {
        // Same trimming as releasesUrl, without adding the path.
        String s = b == null ? "" : b.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /** 手动基址优先；为空则先试缓存的源，再按顺序轮换默认源。 */
    public static FetchResult fetchFromAnySource(SharedPreferences prefs, String manualBase, String appId, int currentVersionCode) throws Exception {
        // A blank appId falls back to the stable app id.
        if (appId == null || appId.trim().isEmpty()) appId = APP_ID;
        // A manual base is fetched once with no fallback or caching, and its exception goes
        // straight to the caller.
        if (manualBase != null && !manualBase.trim().isEmpty()) {
            String base = trimBase(manualBase);
            return new FetchResult(base, fetchReleases(base, appId, currentVersionCode));
        }
        Exception last = null;
        // cached can only be non-null when prefs is non-null, so the prefs.edit() in the catch
        // below is reached only with a real prefs object.
        String cached = prefs != null ? prefs.getString(PREF_RESOLVED_BASE, null) : null;
        long at = prefs != null ? prefs.getLong(PREF_RESOLVED_AT, 0) : 0;
        // Example: cached at time T, now T + 23 h passes the check, while T + 25 h skips it and
        // starts the default rotation.
        if (cached != null && !cached.isEmpty() && System.currentTimeMillis() - at < RESOLVED_TTL_MS) {
            try {
                return new FetchResult(cached, fetchReleases(cached, appId, currentVersionCode));
            } catch (Exception e) {
                last = e;
                // 缓存源本次失效：清掉缓存，下面从头轮换一遍。
                prefs.edit().remove(PREF_RESOLVED_BASE).remove(PREF_RESOLVED_AT).apply();
            }
        }
        // The defaults are tried in array order, which can include the base that just failed; the
        // first success is stored with the current time.
        for (String b : DEFAULT_BASES) {
            try {
                List<Release> list = fetchReleases(b, appId, currentVersionCode);
                if (prefs != null) prefs.edit().putString(PREF_RESOLVED_BASE, b)
                        .putLong(PREF_RESOLVED_AT, System.currentTimeMillis()).apply();
                return new FetchResult(b, list);
            } catch (Exception e) {
                last = e;
            }
        }
        // The error from the last failed source is rethrown; the IllegalStateException is only
        // used if no source was attempted at all.
        throw last != null ? last : new IllegalStateException("没有可用的更新源");
    }

    /** {@link #fetchFromAnySource} 的结果：命中的源基址 + 版本列表。 */
    public static final class FetchResult {
        public final String base;
        public final List<Release> releases;
        FetchResult(String base, List<Release> releases) { this.base = base; this.releases = releases; }
    }

    /** 校验 APK 包名与签名与当前应用一致才允许触发安装。 */
    public static boolean verifyApkSignature(Context context, File apk) {
        // Every failure path, including exceptions from PackageManager, returns false rather than
        // throwing.
        if (context == null || apk == null || !apk.exists()) return false;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed == null || installed.signatures == null || installed.signatures.length == 0) return false;
            PackageInfo downloaded = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (downloaded == null || downloaded.signatures == null || downloaded.signatures.length == 0) return false;
            // The archive must declare this app's exact package name.
            if (!context.getPackageName().equals(downloaded.packageName)) return false;
            Set<String> installedSigs = signatureHashes(installed.signatures);
            Set<String> downloadedSigs = signatureHashes(downloaded.signatures);
            // Compares sets of SHA-256 hex strings, so order does not matter; an empty set on
            // either side means a failed extraction and is rejected.
            return !installedSigs.isEmpty() && !downloadedSigs.isEmpty() && installedSigs.equals(downloadedSigs);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Hashes each certificate with SHA-256; a null entry, empty bytes or a hashing error makes the
     * whole result empty, which the caller treats as a mismatch.
     */
    private static Set<String> signatureHashes(Signature[] signatures) {
        Set<String> out = new HashSet<>();
        for (Signature sig : signatures) {
            if (sig == null) return Collections.emptySet();
            try {
                byte[] raw = sig.toByteArray();
                if (raw == null || raw.length == 0) return Collections.emptySet();
                out.add(toHex(MessageDigest.getInstance("SHA-256").digest(raw)));
            } catch (Exception e) {
                return Collections.emptySet();
            }
        }
        return out;
    }

    /** 拉取版本列表；返回按版本号从新到旧排序（最新在前）。 */
    public static List<Release> fetchReleases(String baseUrl, String appId, int currentVersionCode) throws Exception {
        String url = releasesUrl(baseUrl, appId);
        // 防缓存：版本号 + 按分钟取整的时间戳。
        url += (url.contains("?") ? "&" : "?") + "v=" + currentVersionCode + "&t=" + (System.currentTimeMillis() / 60000L);
        HttpURLConnection conn = null;
        try {
            // The URL is its own same-origin source here, so every redirect hop must stay on the
            // manifest's origin.
            conn = openUpdateConnection(url, url, READ_TIMEOUT_MS, "application/json");
            String json;
            try (InputStream in = new BufferedInputStream(conn.getInputStream())) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream(16 * 1024);
                byte[] tmp = new byte[8192];
                int n;
                while ((n = in.read(tmp)) > 0) {
                    // The check runs before each write, so the body never grows past 1 MiB; a
                    // larger manifest throws instead of being cut short.
                    if (bo.size() + n > MAX_MANIFEST_BYTES) throw new IllegalStateException("manifest too large @ " + url);
                    bo.write(tmp, 0, n);
                }
                json = new String(bo.toByteArray(), StandardCharsets.UTF_8);
            }
            // Invalid JSON throws here, which lets fetchFromAnySource move on to the next source.
            List<Release> releases = parseReleases(json);
            // 相对路径按清单 URL 补全；随后同样只允许 HTTPS(局域网) 与同源，避免清单层把流量诱导到第三方。
            for (Iterator<Release> it = releases.iterator(); it.hasNext();) {
                Release r = it.next();
                try {
                    // conn.getURL() is the URL after manual redirects, so relative paths resolve
                    // against where the manifest was actually served.
                    r.url = new URL(conn.getURL(), r.url).toString();
                    // The origin is checked against the requested manifest URL; releases that fail
                    // or cannot be resolved are removed rather than failing the whole list.
                    if (!UrlKit.isAllowedUpdateUrl(r.url) || !UrlKit.isSameOrigin(url, r.url)) it.remove();
                    else r.manifestUrl = conn.getURL().toString();
                } catch (Exception ignored) {
                    it.remove();
                }
            }
            return releases;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static HttpURLConnection openUpdateConnection(String rawUrl, String sameOriginSource, int readTimeoutMs, String accept) throws Exception {
        // Each hop is checked before connecting, so a redirect to another origin is refused before
        // any request is sent there.
        String current = rawUrl;
        for (int i = 0; i <= MAX_REDIRECTS; i++) {
            if (!UrlKit.isAllowedUpdateUrl(current) || !UrlKit.isSameOrigin(current, sameOriginSource)) {
                throw new SecurityException("更新地址必须使用 HTTPS（或局域网 HTTP），并与清单同源");
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(current).openConnection();
            boolean keepOpen = false;
            try {
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(readTimeoutMs);
                conn.setRequestProperty("Accept", accept);
                conn.setRequestProperty("User-Agent", "Tavernium/2.0.0");
                // Automatic redirects are turned off so that every Location can go through the
                // origin check above.
                conn.setInstanceFollowRedirects(false);
                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_MOVED_PERM
                        || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_SEE_OTHER
                        || code == 307
                        || code == 308) {
                    // 301, 302, 303, 307 and 308 all lead to the next hop with the same settings.
                    String location = conn.getHeaderField("Location");
                    if (location == null || i == MAX_REDIRECTS) {
                        throw new IllegalStateException("更新地址重定向无效或次数过多");
                    }
                    // Location is resolved against the current URL, so relative redirects such as
                    // "/files/a.apk" keep the current host.
                    current = new URL(new URL(current), location).toString();
                    continue;
                }
                if (code == HttpURLConnection.HTTP_OK) {
                    // Only a 200 response is returned open; on a redirect (the continue still runs
                    // the finally) or on an error, this connection is disconnected.
                    keepOpen = true;
                    return conn;
                }
                throw new IllegalStateException("更新请求失败：HTTP " + code);
            } finally {
                if (!keepOpen) conn.disconnect();
            }
        }
        throw new IllegalStateException("更新地址重定向次数过多");
    }

    /**
     * Runs the signature and package checks, then requires the archive's versionCode to equal the
     * manifest's, so a validly signed but different build is rejected.
     */
    private static void requireVerifiedApk(Context context, File apk, Release release) {
        if (!verifyApkSignature(context, apk)) {
            throw new SecurityException("安装包的包名或签名与当前应用不一致，已拒绝更新");
        }
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (info == null || info.versionCode != release.versionCode) {
            throw new SecurityException("安装包版本与更新清单不一致，已拒绝更新");
        }
    }

    /** 解析服务端 releases.json（只认 releases 数组）。 */
    static List<Release> parseReleases(String json) throws Exception {
        List<Release> out = new ArrayList<>();
        JSONObject root = new JSONObject(json);
        // A missing or non-array "releases" key gives an empty list, not an error.
        JSONArray arr = root.optJSONArray("releases");
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            // Elements that are not objects are skipped.
            if (o == null) continue;
            Release r = new Release();
            r.versionName = o.optString("versionName", "");
            r.versionCode = o.optInt("versionCode", 0);
            r.url = o.optString("url", "");
            r.size = o.optLong("size", 0);
            r.sha256 = o.optString("sha256", "");
            r.date = o.optString("date", "");
            r.channel = o.optString("channel", CHANNEL_STABLE);
            r.notes = o.optString("notes", "");
            // Entries are kept only with a positive versionCode, a non-empty url and a non-empty
            // versionName.
            if (r.versionCode > 0 && !r.url.isEmpty() && !r.versionName.isEmpty()) out.add(r);
        }
        // 最新在前
        Collections.sort(out, new Comparator<Release>() {
            // Descending by versionCode; the sort is stable, so entries with equal codes keep
            // their manifest order.
            @Override public int compare(Release a, Release b) { return Integer.compare(b.versionCode, a.versionCode); }
        });
        return out;
    }

    /** 下载 APK 到缓存/updates，流式 SHA-256 校验。 */
    public static File download(Context context, Release r, Progress progress) throws Exception {
        // Downloads with no cancellation flag.
        return download(context, r, progress, null);
    }

    public static File download(Context context, Release r, Progress progress, AtomicBoolean cancelled) throws Exception {
        // Downloads without forcing a re-fetch, so a verified cached file can be reused.
        return download(context, r, progress, cancelled, false);
    }

    /** forceRedownload=true 时删除同名缓存后重新从网络拉取。 */
    public static File download(Context context, Release r, Progress progress, AtomicBoolean cancelled, boolean forceRedownload) throws Exception {
        // Cancellation is checked before any work, during every read, and once more before the
        // package checks.
        if (cancelled != null && cancelled.get()) throw new IllegalStateException("已取消下载");
        if (r == null || r.manifestUrl.isEmpty() || !UrlKit.isAllowedUpdateUrl(r.url) || !UrlKit.isSameOrigin(r.url, r.manifestUrl)) {
            throw new SecurityException("下载地址未通过更新清单来源校验，请重新检查更新");
        }
        // Example: size 0 with a blank sha256 passes, and so does a 64-character hex hash in
        // either case; size -1 or a 63-character hash is rejected.
        if (r.size > MAX_APK_BYTES || r.size < 0 || (!r.sha256.trim().isEmpty() && !r.sha256.trim().matches("(?i)[0-9a-f]{64}"))) {
            throw new SecurityException("更新清单中的文件大小或 SHA-256 无效");
        }
        File dir = new File(context.getCacheDir(), "updates");
        if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("无法创建更新目录: " + dir);
        // apkNameOf keeps only the last path segment, so the file always goes directly inside
        // cache/updates.
        File out = new File(dir, apkNameOf(r));
        if (forceRedownload && out.exists() && !out.delete()) {
            throw new IllegalStateException("无法清理更新缓存，请稍后重新下载");
        }
        // 缓存命中：大小 + sha256 + 签名都过才直接复用；任一不符=缓存不可信，删掉重下。
        if (out.exists() && out.length() > 0 && (r.size <= 0 || out.length() == r.size)) {
            // sha256Of returns "" on a read error, which never equals a 64-digit hash, so an
            // unreadable cache is not reused.
            boolean reusable = r.sha256.trim().isEmpty() || r.sha256.trim().equalsIgnoreCase(sha256Of(out));
            if (reusable) {
                try {
                    requireVerifiedApk(context, out, r);
                } catch (SecurityException e) {
                    // A failed package check deletes the cached file; if the delete fails, the
                    // SecurityException is rethrown instead of downloading over it.
                    if (!out.delete()) throw e;
                    reusable = false;
                }
            }
            if (reusable) {
                if (progress != null) progress.onProgress(100, out.length(), out.length());
                return out;
            }
            // Reached after a hash or package-check failure; the message names only the hash case.
            PerfLog.w(TAG, "cached apk sha256 mismatch, redownload: " + out.getName());
            if (out.exists() && !out.delete()) {
                throw new IllegalStateException("无法清理损坏的更新缓存");
            }
        }

        // Data is written to a ".part" file and renamed only after all checks pass, so an
        // interrupted download never leaves a file under the final name.
        File tmp = new File(dir, out.getName() + ".part");
        HttpURLConnection conn = null;
        try {
            conn = openUpdateConnection(r.url, r.manifestUrl, DOWNLOAD_TIMEOUT_MS, MIME_APK);
            // Falls back to Content-Length, which can be -1 when unknown; this disables
            // percentages and the completeness check.
            long total = r.size > 0 ? r.size : conn.getContentLengthLong();
            if (total > MAX_APK_BYTES) throw new IllegalStateException("更新包过大，已停止下载");
            long done = 0;
            // No digest is created when the manifest gives no hash.
            MessageDigest md = r.sha256.trim().isEmpty() ? null : MessageDigest.getInstance("SHA-256");
            try (InputStream in = new BufferedInputStream(conn.getInputStream());
                 FileOutputStream fos = new FileOutputStream(tmp)) {
                byte[] buf = new byte[32 * 1024];
                int n;
                int lastPct = -1;
                while ((n = in.read(buf)) > 0) {
                    if (cancelled != null && cancelled.get()) throw new IllegalStateException("已取消下载");
                    fos.write(buf, 0, n);
                    if (md != null) md.update(buf, 0, n);
                    done += n;
                    // Checked after every chunk, so a server that sends no length still stops at
                    // 128 MiB.
                    if (done > MAX_APK_BYTES) throw new IllegalStateException("更新包过大，已停止下载");
                    // Example: a total of 10 MiB with 5 MiB done gives 50; when the total is
                    // unknown, pct stays 0 and only the first callback fires.
                    int pct = total > 0 ? (int) (done * 100 / total) : 0;
                    // The callback fires only when the integer percent changes, giving at most one
                    // call per percent point.
                    if (progress != null && pct != lastPct) { lastPct = pct; progress.onProgress(pct, done, total); }
                }
                fos.flush();
            }
            // Both short and extra bytes fail when the expected total is known.
            if (total > 0 && done != total) throw new IllegalStateException("下载不完整：" + done + "/" + total + " 字节");
            if (md != null) {
                String actual = toHex(md.digest());
                if (!actual.equalsIgnoreCase(r.sha256.trim())) throw new IllegalStateException("校验失败：sha256 " + actual + " != " + r.sha256);
            }
            if (cancelled != null && cancelled.get()) throw new IllegalStateException("已取消下载");
            // The package checks run on the .part file before it replaces any existing file.
            requireVerifiedApk(context, tmp, r);
            // An existing file is deleted first, so the rename does not depend on overwrite
            // behaviour.
            if (out.exists() && !out.delete()) throw new IllegalStateException("无法替换更新缓存");
            if (!tmp.renameTo(out)) throw new IllegalStateException("无法保存安装包");
            if (progress != null) progress.onProgress(100, done, done);
            return out;
        } finally {
            if (conn != null) conn.disconnect();
            // Removes the .part file after any failure; after a successful rename it no longer
            // exists, so nothing is deleted.
            if (tmp.exists()) tmp.delete();
        }
    }

    /** Android 8+ 是否已允许安装未知来源应用（未允许时安装会被系统拦截）。 */
    public static boolean canInstall(Context context) {
        // Below Android 8 this method always returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A failure while checking counts as not allowed.
            try { return context.getPackageManager().canRequestPackageInstalls(); }
            catch (Exception ignored) { return false; }
        }
        return true;
    }

    /** 打开系统「安装未知应用」权限设置页，让用户给本应用授权后再重试安装。 */
    public static void openInstallSettings(Context context) {
        try {
            Intent it = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            // The package: data URI opens the settings page for this app only.
            it.setData(Uri.parse("package:" + context.getPackageName()));
            // NEW_TASK lets this start from a non-Activity context.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
        } catch (Exception ignored) {}
    }

    /** 签名校验通过后交给系统安装器。 */
    public static boolean install(Context context, File apk) {
        // The signature is checked again at install time, independent of download's checks.
        if (!verifyApkSignature(context, apk)) return false;
        // Only the file name goes into the URI, under the authority "<package>.updates"; the
        // directory is not included.
        Uri uri = Uri.parse(
                ContentResolver.SCHEME_CONTENT + "://" + context.getPackageName()
                        + ".updates/" + apk.getName());
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.setDataAndType(uri, MIME_APK);
        // The read grant lets the installer open the content URI without a permission of its own.
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(it);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "install intent failed: " + e);
            // The failure is sent to both Log and PerfLog, and false tells the caller the
            // installer did not start.
            PerfLog.w(TAG, "install intent failed: " + e);
            return false;
        }
    }

    /**
     * Returns an empty string for a missing file, an unavailable algorithm or a read error, so
     * callers can compare it without a null check.
     */
    static String sha256Of(File f) {
        if (f == null || !f.exists()) return "";
        MessageDigest md;
        try { md = MessageDigest.getInstance("SHA-256"); } catch (Exception e) { return ""; }
        try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
            byte[] buf = new byte[32 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        } catch (Exception e) { return ""; }
        return toHex(md.digest());
    }

    private static String toHex(byte[] bytes) {
        final char[] hex = "0123456789abcdef".toCharArray();
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns a signed byte into the range 0-255: byte -81 becomes 175, which gives
            // hex[10] and hex[15], that is "af".
            int v = bytes[i] & 0xFF;
            out[i * 2] = hex[v >>> 4];
            out[i * 2 + 1] = hex[v & 0x0F];
        }
        // Output is always lowercase, two characters per byte; callers compare it with
        // equalsIgnoreCase.
        return new String(out);
    }
}
