/*
 * Thin log front for the app's own diagnostics: d, i and w go straight to android.util.Log, and
 * block writes a multi-line text (such as PerfMonitor.report) one line at a time under one tag,
 * since logcat cuts long entries.
 */
package io.github.galretor.tavernium;

import android.util.Log;

final class PerfLog {
    private PerfLog() {
    }

    static void d(String tag, String message) {
        Log.d(tag, message);
    }

    static void i(String tag, String message) {
        Log.i(tag, message);
    }

    static void w(String tag, String message) {
        Log.w(tag, message);
    }

    /** 多行文本逐行输出，同一 tag。 */
    static void block(String tag, String text) {
        if (text == null) return;
        for (String line : text.split("\n")) {
            Log.i(tag, line);
        }
    }
}
