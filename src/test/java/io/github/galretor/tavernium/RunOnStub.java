package io.github.galretor.tavernium;

import static io.github.galretor.tavernium.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Launcher, not a test: opens MainActivity against the stub given by -Dtavern.url. */
@RunWith(RobolectricTestRunner.class)
public class RunOnStub {
    @Test
    public void run() throws Exception {
        String url = System.getProperty("tavern.url", "http://127.0.0.1:8765/");
        MainActivity activity = start(null);
        fill(0, url);
        clickPositive();
        client(activity).onPageStarted(activity.webView, url, null);
        // app.js is asked for twice, with pauses, so that background fetches started by earlier
        // requests have time to finish before the next one.
        for (String asset : new String[] {"assets/app.js", "assets/app.css", "assets/app.js"}) {
            client(activity).shouldInterceptRequest(activity.webView, request(url + asset, false, "*/*"));
            Thread.sleep(500);
        }
        client(activity).onPageFinished(activity.webView, url);
        System.out.println("loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("Tavern")) System.out.println(item.tag + ": " + item.msg);
        }
    }
}
