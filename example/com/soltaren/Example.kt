/*
 * Boots the app under Robolectric and drives its modules the way JS would, printing results
 * without asserting. Order matters. The native crash is recorded before boot because the app reads
 * the last exit reason once, while it starts. The leveller is wanted before playback begins.
 * Playback is stopped before the other-sounds checks.
 */
package com.soltaren

import com.soltaren.platform.LevellerModule
import com.soltaren.platform.OtherSoundsModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/**
 * The README's example: the app started under Robolectric from its manifest, with its modules
 * called as React Native's JS would call them. It prints what comes back and asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class Example {
  @Test fun run() {
    recordNativeCrash()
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
    // The crash recorded before boot carries an empty trace, and CrashTrace describes an empty
    // trace as "empty". So the journal's line here ends in "native-crash:empty".
    println("journal: ${journal(app).readText().trim()}")
  }
}
