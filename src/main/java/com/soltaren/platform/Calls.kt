/*
 * Holds process-wide call state shared by the module, the connection service and the connection.
 * Calls.start asks Telecom to place a call. SoltarenConnectionService then publishes the new
 * connection into [connection], where end and resume reach it. Events flow from the connection
 * through say to [listener], which CallsModule installs.
 */
package com.soltaren.platform

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.telecom.CallAudioState
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

/** The app's one call through Telecom: the current connection and the events it reports. */
object Calls {
  /**
   * Set by MainApplication.onCreate.
   */
  @Volatile var appCtx: Context? = null
  /**
   * Written by SoltarenConnectionService when Telecom creates the call, and cleared by end.
   */
  @Volatile var connection: SoltarenConnection? = null
  /**
   * With no listener installed, say drops the event.
   */
  @Volatile var listener: ((String) -> Unit)? = null

  /** The self-managed phone account, registered on the first start. */
  private var account: PhoneAccountHandle? = null

  fun say(event: String) {
    listener?.invoke(event)
  }

  fun routeName(route: Int): String = when (route) {
    CallAudioState.ROUTE_EARPIECE -> "ear"
    CallAudioState.ROUTE_BLUETOOTH -> "bluetooth"
    CallAudioState.ROUTE_WIRED_HEADSET -> "headset"
    CallAudioState.ROUTE_SPEAKER -> "speaker"
    CallAudioState.ROUTE_STREAMING -> "streaming"
    else -> "unknown"
  }

  /** Resumes the held connection as its own unhold does. */
  fun resume() {
    connection?.onUnhold()
  }

  /** Cuts the ringtone the app is playing: the replay of another app's sound. */
  fun stopRingingNow() = OtherSounds.stop()

  /** Asks Telecom to place the call to [pair] on the app's own account; the connection service takes it from there. */
  @Synchronized fun start(ctx: Context, pair: String) {
    // A missing TelecomManager throws here. CallsModule.start turns that into false.
    val tm = ctx.getSystemService(TelecomManager::class.java)!!
    val handle = account ?: PhoneAccountHandle(ComponentName(ctx, SoltarenConnectionService::class.java), "soltaren").also {
      tm.registerPhoneAccount(PhoneAccount.builder(it, "Soltaren").setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED).build())
      account = it
    }
    // The pair travels as the SIP address's scheme-specific part. CallsTest reads "pair-7" back
    // from the connection's address.
    tm.placeCall(Uri.fromParts(PhoneAccount.SCHEME_SIP, pair, null), Bundle().apply {
      putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle)
    })
  }

  /** Ends the call from this side. */
  fun end() {
    // Without a connection this does nothing.
    val c = connection ?: return
    // Cleared before disconnecting, so a repeated end finds null and returns at once.
    connection = null
    c.setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
    c.destroy()
  }
}
