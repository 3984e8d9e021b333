/*
 * Test helpers that start the app and reach its internals. recordNativeCrash must run before boot:
 * with lazy loading, the application is only created by boot, and its onCreate reads the last exit
 * reason. modules builds fresh module instances from the host's real package list. settle, engine
 * and held let tests call promise methods and private WebRTC members directly. startPlayback uses
 * them to imitate WebRTC's native engine starting a playback track.
 */
package com.soltaren

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.media.AudioTrack
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.soloader.SoLoader
import com.oney.WebRTCModule.WebRTCModuleOptions
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack

/** Records, before the app starts, that the previous process ended in a native crash whose trace is empty. */
fun recordNativeCrash() = shadowOf(Shadow.newInstanceOf(ActivityManager::class.java)).addApplicationExitInfo(
  ApplicationExitInfoBuilder.newBuilder().setReason(ApplicationExitInfo.REASON_CRASH_NATIVE)
    .setTraceInputStream(ByteArray(0).inputStream()).build())

/** Starts the app from its manifest (tests run with @LazyApplication(LazyLoad.ON)). */
fun boot(): MainApplication {
  // Must come before the application is created, because MainApplication.onCreate calls
  // SoLoader.init.
  SoLoader.setInTestMode()
  return RuntimeEnvironment.getApplication() as MainApplication
}

/** The packages that the app's React Native host hands to React Native. */
@Suppress("UNCHECKED_CAST")
fun packages(app: MainApplication): List<ReactPackage> =
  ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
    .invoke(app.reactNativeHost) as List<ReactPackage>

/** The app's own modules by their JS name, as React Native creates them from the package list. */
fun modules(app: MainApplication): Map<String, NativeModule> =
  packages(app).filterIsInstance<SoltarenPackage>().single()
    .createNativeModules(BridgeReactContext(app)).associateBy { it.name }

/** What a @ReactMethod's promise settles with, as JS would receive it. */
fun settle(call: (Promise) -> Unit): Any? {
  // Stays "unsettled" if the method never settles the promise during the call itself.
  var out: Any? = "unsettled"
  // Takes the first value passed to resolve, so resolve(null) yields null. Any rejection yields
  // "rejected".
  call(PromiseImpl({ out = it.firstOrNull() }, { out = "rejected" }))
  return out
}

/** Calls [name] on [target] as WebRTC's native engine does, past Java's access checks. */
fun engine(target: Any, name: String, vararg args: Any): Any? =
  target.javaClass.declaredMethods.single { it.name == name }.apply { isAccessible = true }.invoke(target, *args)

/** Reads a private field, as the engine's side of WebRTC holds it. */
fun held(target: Any, name: String): Any? =
  target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target)

/** The first non-null answer of [probe] within five seconds, for what another thread does. */
fun <T : Any> eventually(probe: () -> T?): T? {
  // 500 tries 10 ms apart, so about five seconds plus the probes' own time. Returns null if every
  // try returns null.
  repeat(500) { probe()?.let { return it }; Thread.sleep(10) }
  return null
}

/** The app's journal file. */
fun journal(app: MainApplication) = File(app.filesDir, "journal.txt")

/** WebRTC's playback side of the device module that the app handed to WebRTC. */
fun playback(): Any = held(WebRTCModuleOptions.getInstance().audioDeviceModule, "audioOutput")!!

/** WebRTC's playback track, started as its native engine starts it; the device gives the track [session]. */
fun startPlayback(session: Int): Any {
  val playback = playback()
  ShadowAudioTrack.setMinBufferSize(4_096) // a device's; 10 ms of 48 kHz stereo is 1,920 bytes
  // Builds the track for 48 kHz stereo. The session is overwritten only after this, once the track
  // exists.
  engine(playback, "initPlayout", 48_000, 2, 1.0)
  // A device gives each new track a session; Robolectric's AudioTrack leaves it at 0.
  AudioTrack::class.java.getDeclaredField("mSessionId").apply { isAccessible = true }.setInt(held(playback, "audioTrack"), session)
  // Started after the session is set, so whatever reacts to the start sees [session]. LevellerTest
  // sees 41 this way.
  engine(playback, "startPlayout")
  return playback
}
