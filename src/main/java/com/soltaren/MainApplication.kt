/*
 * Sets up the process when the app starts. It configures the React Native host and its three
 * packages, loads native libraries, and gives Calls the application context. It also fills
 * WebRTC's shared options before the WebRTC module reads them. Last, it journals one line if the
 * previous process died in a native crash.
 */
package com.soltaren

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.os.Build
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.oney.WebRTCModule.WebRTCModulePackage
import com.oney.WebRTCModule.WebRTCModuleOptions
import com.soltaren.platform.Calls
import com.soltaren.platform.CrashTrace
import com.soltaren.platform.Journal

class MainApplication : Application(), ReactApplication {

    override val reactNativeHost: ReactNativeHost = object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> =
            listOf(MainReactPackage(), WebRTCModulePackage(), SoltarenPackage())
        override fun getJSMainModuleName(): String = "index"
        override fun getUseDeveloperSupport(): Boolean = false
        override val isNewArchEnabled: Boolean = false
        override val isHermesEnabled: Boolean = true
    }

    override fun onCreate() {
        super.onCreate()
        // Native libraries must be mapped before any React Native or WebRTC native code runs.
        // Tests call SoLoader.setInTestMode before boot for the same reason.
        SoLoader.init(this, OpenSourceMergedSoMapping)
        Calls.appCtx = this
        // WebRTC's factory is built from these when the WebRTC module starts.
        WebRTCModuleOptions.getInstance().apply {
            videoEncoderFactory = GuardedEncoderFactory(this@MainApplication)
            videoDecoderFactory = LazyDecoderFactory()
            audioDeviceModule = LevelledAudio.deviceModule(this@MainApplication)
        }
        // Runs last, so a failure to describe the crash cannot leave WebRTC unconfigured. With a
        // null trace the line reads "native-crash:no-trace".
        journalNativeCrash()
    }

    // One line when the previous process ended in a native crash (exit reasons exist from API 30).
    private fun journalNativeCrash() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        // The arguments are a null package (this app), pid 0 (any process) and at most 1 record,
        // so only the most recent exit is examined.
        val last = getSystemService(ActivityManager::class.java)
            ?.getHistoricalProcessExitReasons(null, 0, 1)?.firstOrNull() ?: return
        if (last.reason != ApplicationExitInfo.REASON_CRASH_NATIVE) return
        Journal.sample(this, "native-crash:${CrashTrace.describe(last) ?: "no-trace"}")
    }
}
