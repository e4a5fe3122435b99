/*
 * Runs push platform setup only in the main process, so other processes of the same app skip it.
 */
package com.velsano.toothbrush

import android.app.ActivityManager
import android.app.Application
import android.os.Build
import android.os.Process
import com.velsano.toothbrush.push.initializePushPlatform

/**
 * 应用入口：仅在主进程中继续初始化。
 */
class ToothbrushApp : Application() {
    override fun onCreate() {
        super.onCreate()
        if (!isMainProcess()) return
        initializePushPlatform(this, BuildConfig.DEBUG)
    }

    /**
     * Compares the current process name with the package name, which is the main process's default
     * name; a null name counts as not main.
     */
    private fun isMainProcess(): Boolean {
        val processName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            currentProcessNameCompat()
        }
        return processName == packageName
    }

    /** 低于 Android P 时，通过 ActivityManager 按当前 pid 查找进程名。 */
    @Suppress("DEPRECATION")
    private fun currentProcessNameCompat(): String? {
        val pid = Process.myPid()
        val activityManager = getSystemService(ActivityManager::class.java) ?: return null
        val runningProcesses = activityManager.runningAppProcesses ?: return null
        // Yields null when no running entry has this pid.
        return runningProcesses.firstOrNull { it.pid == pid }?.processName
    }
}
