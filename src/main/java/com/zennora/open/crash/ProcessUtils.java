/*
 * Finds the current process's name by matching Process.myPid() against the running processes that
 * ActivityManager lists.
 */
package com.zennora.open.crash;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

class ProcessUtils {

    /**
     * The name of this process, or null when the system does not list it.
     */
    static String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager or a null process list also gives null.
        if (am != null && am.getRunningAppProcesses() != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }
}
