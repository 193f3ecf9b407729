/*
 * Asserts the pure rules behind the app's helper classes: which server and update addresses pass,
 * how origins and hosts compare, how download names and URLs are cleaned, how release lists are
 * parsed and sorted, how the update channel is picked, when a reply raises a notice, and how
 * mirror and cache checks classify URLs, bytes and exceptions. Only the channel test touches
 * state, a preferences file named rules.
 */
package io.github.galretor.tavernium;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.ConnectException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the app rests on: addresses, file names, release lists, mirror and cache checks. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void serverAddressIsHttpsOrPrivateHttpOnly() {
        assertTrue(UrlKit.isAllowedServerUrl("https://tavern.example/"));
        assertTrue(UrlKit.isAllowedServerUrl("http://172.16.0.5:8000/"));
        assertTrue(UrlKit.isAllowedServerUrl("http://[fd00::1]:8000/"));
        assertFalse(UrlKit.isAllowedServerUrl("http://172.32.0.5/"));
        assertFalse(UrlKit.isAllowedServerUrl("http://010.0.0.1/"));
        assertFalse(UrlKit.isAllowedServerUrl("http://[::ffff:8.8.8.8]/"));
        assertFalse(UrlKit.isAllowedServerUrl("http://tavern.local/"));
        // Credentials in the authority or port 0 make even an https address invalid, and any
        // scheme other than http or https is refused.
        assertFalse(UrlKit.isAllowedServerUrl("https://user:pw@tavern.example/"));
        assertFalse(UrlKit.isAllowedServerUrl("https://tavern.example:0/"));
        assertFalse(UrlKit.isAllowedServerUrl("ftp://192.168.1.2/"));
        // The scheme is compared case-insensitively, so uppercase HTTPS to a public IP passes
        // while uppercase HTTP is blocked.
        assertFalse(UrlKit.isBlockedPublicHttp("HTTPS://8.8.8.8/"));
        assertTrue(UrlKit.isBlockedPublicHttp("HTTP://8.8.8.8/"));
    }

    @Test
    public void originComparesSchemeHostAndPortWhileHostIgnoresPort() {
        assertTrue(UrlKit.isTrustedMainUrl("HTTPS://Tavern.example:443/chat", "https://tavern.example/"));
        assertFalse(UrlKit.isTrustedMainUrl("https://tavern.example:8443/", "https://tavern.example/"));
        assertFalse(UrlKit.isTrustedMainUrl("http://tavern.example/", "https://tavern.example/"));
        assertFalse(UrlKit.isTrustedMainUrl("not a url", "not a url"));
        // isSameHost ignores scheme and port, but "::", which has no host, is not the same host as
        // itself.
        assertTrue(UrlKit.isSameHost("https://tavern.example:8443/", "http://tavern.example/"));
        assertFalse(UrlKit.isSameHost("::", "::"));
        // Update sources must be https without a fragment; plain http passes for 127.0.0.1.
        assertFalse(UrlKit.isAllowedUpdateUrl("https://updates.example/#x"));
        assertFalse(UrlKit.isAllowedUpdateUrl("http://updates.example/"));
        assertTrue(UrlKit.isAllowedUpdateUrl("http://127.0.0.1:8765/"));
    }

    @Test
    public void downloadNamesAreSafeSingleSegments() {
        // ../a:b.txt loses its parent step and colon to become a_b.txt, .env loses its leading
        // dot, and a name of only dots falls back to download.
        assertEquals("a_b.txt", TextKit.sanitizeFileName("../a:b.txt"));
        assertEquals("env", TextKit.sanitizeFileName(".env"));
        assertEquals("download", TextKit.sanitizeFileName("..."));
        // A 150-character stem plus .gz is cut from the stem, so the extension survives: 97 x's
        // then .gz make exactly 100 characters.
        String longName = TextKit.sanitizeFileName("x".repeat(150) + ".gz");
        assertEquals(100, longName.length());
        assertTrue(longName.endsWith("x.gz"));
        // A Content-Disposition filename wins, with the parameter name matched case-insensitively
        // and quotes removed; otherwise the last path segment without query or fragment gets an
        // extension from the MIME type, and with no segment a name beginning download_ is made.
        assertEquals("a b.pdf", TextKit.guessFileName("https://h/x", "attachment; FILENAME=\"a b.pdf\"; size=3", null));
        assertEquals("log.txt", TextKit.guessFileName("https://h/files/log?id=1#top", null, "text/plain"));
        assertTrue(TextKit.guessFileName("https://h/", null, "application/octet-stream").startsWith("download_"));
        String longUrl = "https://h/" + "p".repeat(95) + "?q=1";
        assertEquals("https://h/" + "p".repeat(95) + "?…", TextKit.shortUrl(longUrl));
        assertEquals(120, TextKit.shortUrl("https://h/" + "p".repeat(200)).length());
    }

    @Test
    public void releaseListKeepsValidEntriesNewestFirst() throws Exception {
        // An empty versionName, a zero versionCode and a bare number are each dropped, leaving 1.0
        // (100) and 1.1 (110), returned newest first.
        List<UpdateManager.Release> releases = UpdateManager.parseReleases("{\"releases\":["
                + "{\"versionName\":\"1.0\",\"versionCode\":100,\"url\":\"https://u/a-1.0.apk\"},"
                + "{\"versionName\":\"\",\"versionCode\":300,\"url\":\"https://u/x.apk\"},"
                + "{\"versionName\":\"2.0\",\"versionCode\":0,\"url\":\"https://u/y.apk\"},"
                + "3,"
                + "{\"versionName\":\"1.1\",\"versionCode\":110,\"url\":\"https://u/dl/../../b.apk?t=1\"}]}");
        assertEquals(2, releases.size());
        assertEquals(110, releases.get(0).versionCode);
        // Only the last path segment without its query is used, so the ../ steps cannot lead out
        // of the download folder.
        assertEquals("b.apk", UpdateManager.apkNameOf(releases.get(0)));
        // A releases value that is an object rather than an array gives an empty list, not an
        // exception.
        assertTrue(UpdateManager.parseReleases("{\"releases\":{}}").isEmpty());
        UpdateManager.Release noApk = releases.get(1);
        // With no .apk segment, the name falls back to update- plus the versionName.
        noApk.url = "https://u/dl?id=3";
        assertEquals("update-1.0.apk", UpdateManager.apkNameOf(noApk));
        // Surrounding spaces and the extra trailing slashes of the base are dropped before the api
        // path is appended.
        assertEquals("https://u/api/apps/a/releases.json", UpdateManager.releasesUrl(" https://u// ", "a"));
        // Kilobytes are rounded to whole numbers (1536 / 1024 = 1.5 shows as 2 KB) while megabytes
        // keep one decimal (1572864 / 1048576 = 1.5 MB).
        assertEquals("2 KB", UpdateManager.formatSize(1536));
        assertEquals("1.5 MB", UpdateManager.formatSize(1572864));
    }

    @Test
    public void channelFollowsThePreferenceElseTheBuildType() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("rules", Context.MODE_PRIVATE);
        // With no preference, or an unknown value such as nightly, the channel follows
        // BuildConfig.DEBUG.
        String byBuild = BuildConfig.DEBUG ? UpdateManager.CHANNEL_DEBUG : UpdateManager.CHANNEL_STABLE;
        assertEquals(byBuild, UpdateManager.channelOf(prefs));
        prefs.edit().putString(UpdateManager.PREF_UPDATE_CHANNEL, "nightly").commit();
        assertEquals(byBuild, UpdateManager.channelOf(prefs));
        // A known channel in the preference wins over the build type and maps to its own app id
        // and label.
        prefs.edit().putString(UpdateManager.PREF_UPDATE_CHANNEL, UpdateManager.CHANNEL_DEBUG).commit();
        assertEquals(UpdateManager.APP_ID_DEBUG, UpdateManager.appIdFor(UpdateManager.channelOf(prefs)));
        assertEquals("调试版", UpdateManager.channelLabel(UpdateManager.channelOf(prefs)));
    }

    @Test
    public void replyNotifiesOnlyWhenTheUserIsNotLooking() {
        // Per these cases the first flag must be true, and with it only the second and third both
        // true while the fourth is false suppress the notice.
        assertFalse(ReplyNotifier.shouldNotify(false, false, false, true));
        assertFalse(ReplyNotifier.shouldNotify(true, true, true, false));
        assertTrue(ReplyNotifier.shouldNotify(true, false, true, false));
        assertTrue(ReplyNotifier.shouldNotify(true, true, false, false));
        assertTrue(ReplyNotifier.shouldNotify(true, true, true, true));
    }

    @Test
    public void mirrorAndCacheChecks() {
        // testingcf.jsdelivr.net counts as a jsDelivr host, but a host that only begins with
        // jsdelivr.net does not.
        assertTrue(CacheManager.isJsdUrl("https://testingcf.jsdelivr.net/npm/a"));
        assertFalse(CacheManager.isJsdUrl("https://jsdelivr.net.evil/npm/a"));
        // Only scheme and host are swapped for the mirror base; path, version and query are kept.
        assertEquals("https://m/npm/a@1/a.js?v=2",
                CacheManager.mirrorUrlOf("https://m", "https://cdn.jsdelivr.net/npm/a@1/a.js?v=2"));
        // A URL with no path, even with a query, counts as a bare document; one naming a file with
        // an extension does not.
        assertTrue(CacheManager.isBareDocumentUrl("https://h?x=1"));
        assertFalse(CacheManager.isBareDocumentUrl("https://h/a.css"));
        // HTML bytes, even after leading spaces, are refused as css but accepted as png; empty
        // bytes are refused for js and CSS text for woff2.
        byte[] html = "  <!DOCTYPE html><html>".getBytes(StandardCharsets.US_ASCII);
        assertFalse(CacheManager.contentMatchesExtBytes(html, "css"));
        assertTrue(CacheManager.contentMatchesExtBytes(html, "png"));
        assertFalse(CacheManager.contentMatchesExtBytes(new byte[0], "js"));
        assertFalse(CacheManager.contentMatchesExtBytes("body{}".getBytes(StandardCharsets.US_ASCII), "woff2"));
        // A ConnectException wrapped as the cause counts as a connectivity failure; an IOException
        // whose only detail is an HTTP status message does not.
        assertTrue(CacheManager.isConnectivityFailure(new IOException(new ConnectException())));
        assertFalse(CacheManager.isConnectivityFailure(new IOException("HTTP 500")));
    }
}
