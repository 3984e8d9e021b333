package com.soltaren

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import com.soltaren.platform.LevellerModule
import com.soltaren.platform.OtherSoundsModule
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

/**
 * The README's example: the app started under Robolectric from its manifest, with its modules
 * called as React Native's JS would call them. It prints what comes back and asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class Example {
  @Test fun run() {
    // The previous process ended in a native crash whose trace has nothing to report.
    shadowOf(Shadow.newInstanceOf(ActivityManager::class.java)).addApplicationExitInfo(
      ApplicationExitInfoBuilder.newBuilder().setReason(ApplicationExitInfo.REASON_CRASH_NATIVE)
        .setTraceInputStream(ByteArray(0).inputStream()).build())
    val app = boot()
    val modules = modules(app)
    println("modules: ${modules.keys}")

    val leveller = modules["SoltarenLeveller"] as LevellerModule
    leveller.setWanted(true)
    println("leveller before playback: ${settle(leveller::state)}")
    val playback = startPlayback(7)
    println("leveller once playback starts: ${eventually { settle(leveller::state).takeIf { it != "waiting" } }}")
    engine(playback, "stopPlayout")

    val sounds = modules["SoltarenOtherSounds"] as OtherSoundsModule
    println("other sounds' listener declared: ${settle(sounds::declared)}, allowed: ${settle(sounds::allowed)}")
    println("journal: ${File(app.filesDir, "journal.txt").readText().trim()}")
  }
}
