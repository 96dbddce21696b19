/*
 * Tells whether the app is in the background by scanning ActivityManager's running processes for
 * one named as the package at foreground importance.
 */
package com.calvelia.paysdk.pay;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class Utils {
    private Utils() {
    }

    /**
     * 应用是否在后台: 自己的进程不在前台即为后台
     */
    public static boolean isBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // A null list counts as background, as does a list without this package's process, so any
        // unknown state returns true; only processName and importance are read.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(context.getPackageName())
                        && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return false;
                }
            }
        }
        return true;
    }
}
