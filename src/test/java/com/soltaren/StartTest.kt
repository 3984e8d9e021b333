/*
 * Boots the app under Robolectric with a lazily loaded application and checks what start sets up:
 * the React packages in order, the native module names, WebRTC's shared codec and audio options,
 * the context given to Calls and the journal's last line. It then launches MainActivity with pair
 * and enter extras. Creation fails at React Native's engine, but OpenedFrom already holds the
 * extras, and later intents through newIntent update it.
 */
package com.soltaren

import android.content.Intent
import com.facebook.react.shell.MainReactPackage
import com.oney.WebRTCModule.WebRTCModulePackage
import com.oney.WebRTCModule.WebRTCModuleOptions
import com.soltaren.platform.Calls
import com.soltaren.platform.OpenedFrom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class StartTest {
  @Test fun startJoinsTheAppAndJournalsTheLastNativeCrash() {
    // The crash is recorded before boot so that this start has one to journal.
    recordNativeCrash()
    val app = boot()

    assertEquals(listOf(MainReactPackage::class, WebRTCModulePackage::class, SoltarenPackage::class), packages(app).map { it::class })
    assertEquals(setOf("SoltarenLeveller", "SoltarenOtherSounds", "SoltarenCalls"), modules(app).keys)
    val options = WebRTCModuleOptions.getInstance()
    assertTrue(options.videoEncoderFactory is GuardedEncoderFactory)
    assertTrue(options.videoDecoderFactory is LazyDecoderFactory)
    assertTrue(options.audioDeviceModule != null)
    assertSame(app, Calls.appCtx)
    // Only the end of the whole trimmed journal is checked, so earlier lines may hold anything.
    assertTrue(journal(app).readText().trim().endsWith(" native-crash:empty"))

    val launch = Intent(app, MainActivity::class.java).putExtra("soltaren.pair", "p-1").putExtra("soltaren.enter", true)
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch)
    // React Native's own start goes on to load its JS engine, a native library that the JVM can't
    // load; the launching intent is handed on before that.
    val engine = assertThrows(Throwable::class.java) { activity.create() }
    // The failure can arrive wrapped, so the whole cause chain is searched for the link error.
    assertTrue(generateSequence(engine) { it.cause }.any { it is UnsatisfiedLinkError })
    assertEquals("p-1" to true, OpenedFrom.pair to OpenedFrom.enter)
    // A pair without the enter extra sets enter back to false rather than keeping the earlier
    // true.
    activity.newIntent(Intent().putExtra("soltaren.pair", "p-2"))
    assertEquals("p-2" to false, OpenedFrom.pair to OpenedFrom.enter)
    // An intent without a pair leaves both as they were.
    activity.newIntent(Intent().putExtra("soltaren.enter", true))
    assertEquals("p-2" to false, OpenedFrom.pair to OpenedFrom.enter)
  }
}
