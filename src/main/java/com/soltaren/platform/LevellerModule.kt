package com.soltaren.platform

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

class LevellerModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

  /**
   * Each new module instance replaces the listener, so only the latest one receives state changes.
   */
  init { Leveller.listener = { tell(ctx, EVENT, it) } }

  override fun getName(): String = "SoltarenLeveller"

  @ReactMethod fun setWanted(on: Boolean) = Leveller.setWanted(on)

  @ReactMethod fun setGain(gain: Double) = Leveller.setGain(gain.toFloat())

  @ReactMethod fun setStrength(name: String) = Leveller.setStrength(name)

  @ReactMethod fun state(p: Promise) = p.resolve(Leveller.state)

  // RN event-emitter boilerplate
  @ReactMethod fun addListener(eventName: String) {}
  @ReactMethod fun removeListeners(count: Int) {}

  companion object {
    const val EVENT = "soltaren-leveller"
  }
}

/** Emits [value] to JS as [event]; the app's modules send their listeners' events through it. */
internal fun tell(ctx: ReactApplicationContext, event: String, value: String) {
  // Changes made while no JS instance is active are not sent. The leveller's state method still
  // returns the latest state.
  if (!ctx.hasActiveReactInstance()) return
  try {
    ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(event, value)
  } catch (_: Exception) {}
}
