/*
 * Turns reply-completion events into one system notification when the app is not resumed, the
 * screen is off or locked, or burn-in idle is active. replyReady first drops empty, over-long or
 * repeated event strings by comparing them with lastEvent. It then combines shouldNotify, the live
 * screenAvailable check and the permitted permission check before it creates the channel and
 * posts. Every post reuses NOTIFICATION_ID, so a newer reply replaces the previous notification
 * instead of stacking. resetDocument clears the repeat memory, and clear removes the posted
 * notification.
 */
package io.github.galretor.tavernium;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;

/** 把后台/锁屏时收到的回复事件转成系统通知。 */
final class ReplyNotifier {
    /**
     * permitted reads this channel and replyReady creates it, so both must use the same id.
     */
    private static final String CHANNEL_ID = "tavernium_replies";
    /**
     * Used as the notify and cancel id and also as the PendingIntent request code, so clear
     * removes exactly what replyReady posted.
     */
    private static final int NOTIFICATION_ID = 10087;
    /**
     * Set as the tap intent's action so the receiving activity can recognise a launch from this
     * notification.
     */
    static final String ACTION_OPEN_REPLY = "io.github.galretor.tavernium.OPEN_REPLY";
    /**
     * Runtime notification permission, checked only on API 33 and above.
     */
    static final String PERMISSION = "android.permission.POST_NOTIFICATIONS";
    private final Context context;
    /**
     * Last accepted event; empty events are rejected before the comparison, so this starting value
     * never suppresses a real one.
     */
    private String lastEvent = "";

    ReplyNotifier(Context context) {
        this.context = context;
    }

    /**
     * Returns false when notifications are off for the app, when the API 33+ permission is not
     * granted, or when the user set the channel's importance to none.
     */
    boolean permitted() {
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        if (manager == null || !manager.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= 33
                && context.checkSelfPermission(PERMISSION)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel =
                    manager.getNotificationChannel(CHANNEL_ID);
            // A channel that does not exist yet counts as allowed, because replyReady creates it
            // on the first post.
            return channel == null
                    || channel.getImportance()
                    != NotificationManager.IMPORTANCE_NONE;
        }
        return true;
    }

    /**
     * The screen counts as usable only when it is interactive and not keyguard-locked; a missing
     * PowerManager means unavailable, a missing KeyguardManager means unlocked.
     */
    boolean screenAvailable() {
        PowerManager power = context.getSystemService(PowerManager.class);
        KeyguardManager keyguard =
                context.getSystemService(KeyguardManager.class);
        return power != null
                && power.isInteractive()
                && (keyguard == null || !keyguard.isKeyguardLocked());
    }

    /**
     * Example: enabled, resumed, screen usable and not idle gives false because the user is
     * already looking at the app; the same case with a locked screen gives true.
     */
    static boolean shouldNotify(boolean enabled, boolean resumed,
            boolean screenAvailable, boolean burnInIdle) {
        return enabled && (!resumed || !screenAvailable || burnInIdle);
    }

    /**
     * After this, an event string equal to the previous one can notify again.
     */
    void resetDocument() {
        lastEvent = "";
    }

    void replyReady(String event, boolean enabled, boolean resumed,
            boolean burnInIdle) {
        // 同一事件只提醒一次。
        if (event == null || event.isEmpty() || event.length() > 80
                || event.equals(lastEvent)) {
            return;
        }
        // Recorded before the notify checks, so an event suppressed in the foreground is not
        // announced later when the app goes to the background.
        lastEvent = event;
        if (!shouldNotify(enabled, resumed, screenAvailable(), burnInIdle)
                || !permitted()) {
            return;
        }
        try {
            NotificationManager manager =
                    context.getSystemService(NotificationManager.class);
            if (Build.VERSION.SDK_INT >= 26) {
                // Creating the channel on every post is allowed; Android keeps a user-changed
                // importance on an existing channel.
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID, "回复完成提醒",
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("酒馆在后台、锁屏或防烧屏挂机时收到回复的提醒");
                channel.setLockscreenVisibility(
                        Notification.VISIBILITY_PUBLIC);
                manager.createNotificationChannel(channel);
            }
            // FLAG_IMMUTABLE is required for PendingIntents on newer Android; FLAG_UPDATE_CURRENT
            // refreshes any earlier intent that has the same request code.
            PendingIntent open = PendingIntent.getActivity(
                    context, NOTIFICATION_ID,
                    new Intent(context, MainActivity.class).setAction(
                            ACTION_OPEN_REPLY),
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(context, CHANNEL_ID)
                    : new Notification.Builder(context);
            builder.setContentTitle("回复已完成")
                    .setContentText("酒馆收到了一条新回复，点此返回聊天。")
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setCategory(Notification.CATEGORY_MESSAGE);
            manager.notify(NOTIFICATION_ID, builder.build());
        } catch (RuntimeException e) {
            // Only the exception class name is logged, and the failure is not passed on to the
            // caller.
            PerfLog.w("ReplyNotifier",
                    "notification unavailable: " + e.getClass().getSimpleName());
        }
    }

    /**
     * A missing NotificationManager is ignored.
     */
    void clear() {
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        if (manager != null) manager.cancel(NOTIFICATION_ID);
    }
}
