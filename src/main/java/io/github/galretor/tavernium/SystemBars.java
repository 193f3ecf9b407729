/*
 * Hides or shows only the navigation bar of a window, and swallows any failure into a PerfLog
 * warning. On API 30+ it uses the window's WindowInsetsController. Without a controller or on
 * older APIs it edits the decor view's systemUiVisibility flags, and it keeps the status-bar bits
 * as they are.
 */
package io.github.galretor.tavernium;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

final class SystemBars {
    private SystemBars() {
    }

    // API 30+ 优先用 WindowInsetsController，否则回退到 systemUiVisibility。
    static void setNavigationBarHidden(Window window, boolean hidden) {
        // A null window is a silent no-op.
        if (window == null) return;
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                WindowInsetsController controller = window.getInsetsController();
                if (controller != null) {
                    if (hidden) {
                        controller.hide(WindowInsets.Type.navigationBars());
                        // Lets a swipe bring the bar back for a moment without undoing the hidden
                        // state.
                        controller.setSystemBarsBehavior(
                                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    } else {
                        controller.show(WindowInsets.Type.navigationBars());
                    }
                    // Return here so the deprecated flag path runs only when no controller exists.
                    return;
                }
            }

            View decor = window.getDecorView();
            int visibility = decor.getSystemUiVisibility();
            // These three flags are set and cleared together; other visibility bits are kept by
            // OR-ing into, or masking out of, the current value.
            int mask = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            if (hidden) {
                // LAYOUT_STABLE is added when hiding but not removed when showing.
                decor.setSystemUiVisibility(visibility | mask | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            } else {
                decor.setSystemUiVisibility(visibility & ~mask);
            }
        } catch (Exception exception) {
            PerfLog.w("SystemBars", "setNavigationBarHidden failed: " + exception);
        }
    }
}
