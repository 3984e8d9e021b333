package com.soltaren

import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.soloader.SoLoader
import org.robolectric.RuntimeEnvironment

/** Starts the app from its manifest (tests run with @LazyApplication(LazyLoad.ON)). */
fun boot(): MainApplication {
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
  var out: Any? = "unsettled"
  call(PromiseImpl({ out = it.firstOrNull() }, { out = "rejected" }))
  return out
}
