/*
 * Tests the call path from the JS module through Telecom to the connection. It records every event
 * the call reports to JS. The call helper wraps the listener, lets the shadow Telecom accept calls
 * and starts one, so each test begins with an active connection.
 */
package com.soltaren

import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.TelecomManager
import com.soltaren.platform.Calls
import com.soltaren.platform.CallsModule
import com.soltaren.platform.OpenedFrom
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode

/** Starts a call through SoltarenCalls, with Telecom allowing it, and records what the call says to JS. */
fun call(app: MainApplication): Pair<CallsModule, MutableList<String>> {
  val calls = modules(app)["SoltarenCalls"] as CallsModule
  val said = mutableListOf<String>()
  // Keeps the module's forwarder so events still reach JS while being recorded. Calling call again
  // wraps the previous wrapper.
  val toJs = Calls.listener!!
  Calls.listener = { said += it; toJs(it) }
  // Without this, the shadow Telecom does not accept the call and no connection is created.
  shadowOf(app.getSystemService(TelecomManager::class.java)).setCallRequestMode(CallRequestMode.ALLOW_ALL)
  assertEquals(true, settle { calls.start("pair-7", it) })
  return calls to said
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class CallsTest {
  private val app = boot()
  private val started = call(app)
  private val calls = started.first
  private val said = started.second
  /**
   * Relies on placeCall creating the connection synchronously under Robolectric.
   */
  private val connection = Calls.connection!!
  private val audio = app.getSystemService(AudioManager::class.java)!!

  private fun route(route: Int) = @Suppress("DEPRECATION") connection.onCallAudioStateChanged(CallAudioState(false, route, 0xf))

  @Test fun aHeldCallMovesToTheEarAndResumesAfterTheOtherCall() {
    assertEquals(Connection.STATE_ACTIVE, connection.state)
    assertEquals("pair-7", connection.address.schemeSpecificPart)
    // A first speaker report only names the route. The same report repeated moves the call to the
    // ear, as the list below expects.
    route(CallAudioState.ROUTE_SPEAKER)
    route(CallAudioState.ROUTE_SPEAKER)
    connection.onHold()
    assertEquals(listOf("route:speaker", "route:call-to-ear", "held"), said)
    assertEquals(Connection.STATE_HOLDING, connection.state)

    // Another call's audio mode comes and goes. The held call stays held one second after the mode
    // returns to normal, and is active again a second later.
    audio.mode = AudioManager.MODE_IN_CALL
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    audio.mode = AudioManager.MODE_NORMAL
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertEquals(Connection.STATE_HOLDING, connection.state)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertEquals(Connection.STATE_ACTIVE, connection.state)
    assertEquals("resumed", said.last())
  }

  @Test fun theSystemOrJsEndsTheCall() {
    // A disconnect from Telecom reports "ended-by-system" and clears Calls.connection, like
    // Calls.end does.
    connection.onDisconnect()
    assertEquals("ended-by-system", said.last())
    assertNull(Calls.connection)

    // A second start reuses the phone account registered by the first.
    call(app)
    val second = Calls.connection!!
    calls.end()
    assertEquals(Connection.STATE_DISCONNECTED, second.state)
    assertNull(Calls.connection)
  }

  @Test fun jsReadsWhatTheLaunchingIntentAskedFor() {
    // OpenedFrom reads the "soltaren.pair" and "soltaren.enter" extras, and the module returns
    // them unchanged.
    OpenedFrom.read(Intent().putExtra("soltaren.pair", "pair-9").putExtra("soltaren.enter", true))
    assertEquals("pair-9", settle(calls::openedPair))
    assertEquals(true, settle(calls::openedEnter))
  }
}
