/*
 * These tests exercise the performance monitor that the 菜单 dialog controls: starting and stopping
 * it, reading the report, and MainActivity.probe as the monitor's JavaScript source. PerfMonitor
 * holds static state, so tearDown stops it after every test to keep one run from leaking into the
 * next. A fake WebView package is set through ShadowWebView so the engine line in the report is
 * predictable. probe answers are fed by hand through the shadow's last evaluateJavascript
 * callback.
 */
package io.github.galretor.tavernium;

import static io.github.galretor.tavernium.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/** The performance monitor from the 菜单 dialog. */
@RunWith(RobolectricTestRunner.class)
public class PerfTest {
    @After
    public void tearDown() {
        PerfMonitor.stop();
    }

    @Test
    public void monitorStartsReportsWebViewAndPageCountsAndStops() throws Exception {
        PackageInfo engine = new PackageInfo();
        engine.packageName = "com.google.android.webview";
        engine.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(engine);
        MainActivity activity = start("http://127.0.0.1:8000/");
        clickMenu(activity, "开始性能监控");
        assertTrue(PerfMonitor.isRunning());

        // One page start with no finish must show as 1 load and 0 completions in the report.
        client(activity).onPageStarted(activity.webView, "http://127.0.0.1:8000/", null);
        clickMenu(activity, "性能报告");
        String report = message(latestDialog());
        assertTrue(report, report.contains("com.google.android.webview 120.0"));
        assertTrue(report, report.contains("[页面] 本进程内加载 1 次 / 完成 0 次"));

        clickMenu(activity, "停止性能监控");
        assertFalse(PerfMonitor.isRunning());
    }

    @Test
    public void probeReturnsTheScriptResultOrNullWhenThePageSaysNull() throws Exception {
        MainActivity activity = start("http://127.0.0.1:8000/");
        String json = "{\"fps\":58,\"ms\":1000,\"dom\":42,\"lt\":0,\"ltMax\":0,\"heap\":0}";
        assertEquals(json, answerProbe(activity, json));
        // The literal text "null", which is how a null script result arrives, must yield null
        // rather than a sample.
        assertNull(answerProbe(activity, "null"));
    }

    /**
     * After 60 s of clock time, a stop and then a fresh start must still report at least 60 s of
     * run time.
     */
    @Test
    public void restartKeepsTheEarlierRunTimeThatProcessSharesDivideBy() {
        PerfMonitor.start(RuntimeEnvironment.getApplication());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        PerfMonitor.stop();
        PerfMonitor.start(RuntimeEnvironment.getApplication());
        Matcher m = Pattern.compile("运行 (\\d+)s").matcher(PerfMonitor.report());
        assertTrue(m.find());
        assertTrue(m.group(1), Long.parseLong(m.group(1)) >= 60);
    }

    /**
     * probe blocks until its callback fires, so it runs on a separate thread. The test waits for a
     * new callback to be registered, checks that it is the probe script, then answers it.
     */
    private static String answerProbe(MainActivity activity, String value) throws Exception {
        ShadowWebView webView = shadowOf(activity.webView);
        Object previous = webView.getLastEvaluatedJavascriptCallback();
        CompletableFuture<String> result = CompletableFuture.supplyAsync(activity::probe);
        waitFor(() -> webView.getLastEvaluatedJavascriptCallback() != previous);
        assertTrue(webView.getLastEvaluatedJavascript().contains("requestAnimationFrame"));
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        return result.get();
    }
}
