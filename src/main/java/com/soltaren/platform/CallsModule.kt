/*
 * Exposes the Calls object to JS as SoltarenCalls. Call events are forwarded under the name in
 * EVENT. Each JS call maps to one Calls method or one OpenedFrom value.
 */
package com.soltaren.platform

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class CallsModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

  /**
   * Each new module instance replaces the listener, so only the latest one receives call events.
   */
  init { Calls.listener = { tell(ctx, EVENT, it) } }

  override fun getName(): String = "SoltarenCalls"

  @ReactMethod fun start(pair: String, p: Promise) {
    try {
      Calls.start(ctx, pair)
      // Resolving true only means Calls.start returned without throwing. The connection itself is
      // created later by the connection service. The promise is never rejected.
      p.resolve(true)
    } catch (_: Exception) {
      // Telecom refused the call, for instance for a missing permission.
      p.resolve(false)
    }
  }

  @ReactMethod fun end() = Calls.end()

  // What the last launching intent asked for (see OpenedFrom), one plain value each.
  @ReactMethod fun openedPair(p: Promise) = p.resolve(OpenedFrom.pair)

  @ReactMethod fun openedEnter(p: Promise) = p.resolve(OpenedFrom.enter)

  // RN event-emitter boilerplate
  @ReactMethod fun addListener(eventName: String) {}
  @ReactMethod fun removeListeners(count: Int) {}

  companion object {
    const val EVENT = "soltaren-calls"
  }
}
