// Stand-in for the push SDK's collection switch (no registry here serves the SDK): it only keeps
// in memory what the app set, so that a run can see it.
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {
    public static boolean autoWakeup = true;

    public static void enableAutoWakeup(Context context, boolean enable) {
        autoWakeup = enable;
    }
}
