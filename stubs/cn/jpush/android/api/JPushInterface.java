// Stand-in for the push SDK (no registry here serves it): no push server is reached; it keeps in
// memory whether it was started and the alias it holds, so that a run can see what the app told it.
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;

public class JPushInterface {
    public static boolean debugMode, started;
    public static String alias;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        // Only sets a flag here. JPush's real init registers the device with the push service,
        // which this stub never reaches.
        started = true;
    }

    public static void setAlias(Context context, int sequence, String alias) {
        // Stores the alias at once. The real SDK sends it to the push server and reports the
        // outcome later to a message receiver, matched by sequence.
        JPushInterface.alias = alias;
    }

    public static void deleteAlias(Context context, int sequence) {
        alias = null;
    }

    public static void clearAllNotifications(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
