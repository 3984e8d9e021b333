package com.soltaren.platform

import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.DisconnectCause

/** The call as a telecom Connection: reports hold and audio-route changes and resumes a held call. */
class SoltarenConnection : Connection() {

    /** The last route the system reported, so the event fires on a change and names the destination. */
    private var lastRoute = -1

    override fun onHold() {
        // Stop any ringing before the call goes on hold.
        Calls.stopRingingNow()
        // A call held on the speaker is moved back to the earpiece.
        if (lastRoute == CallAudioState.ROUTE_SPEAKER) {
            try {
                @Suppress("DEPRECATION")
                setAudioRoute(CallAudioState.ROUTE_EARPIECE)
                Calls.say("route:call-to-ear")
            } catch (e: Exception) {
                // Best effort: the hold goes ahead even if the route can't be changed.
            }
        }
        setOnHold()
        Calls.say("held")
        // Removing first keeps a repeated hold from running two pollers.
        clock.removeCallbacks(watch)
        clearReads = 0
        sawInCall = false
        clock.postDelayed(watch, 1_000)
    }

    @Deprecated("Deprecated in Java")
    override fun onCallAudioStateChanged(state: CallAudioState?) {
        @Suppress("DEPRECATION") val route = state?.route ?: return
        if (route == lastRoute) return
        lastRoute = route
        Calls.say("route:${Calls.routeName(route)}")
    }

    override fun onUnhold() {
        clock.removeCallbacks(watch)
        setActive()
        Calls.say("resumed")
    }

    // While held, polls the audio mode once a second. Once the device has been seen in a call and
    // then leaves it, the held call is resumed.
    private val watch = object : Runnable {
        override fun run() {
            if (state != STATE_HOLDING) return
            val audio = Calls.appCtx?.getSystemService(AudioManager::class.java)
            // Without an AudioManager every reading counts as in-call, so the call is never
            // resumed by polling.
            val mode = if (audio != null) audio.mode else AudioManager.MODE_IN_CALL
            if (mode == AudioManager.MODE_IN_CALL) sawInCall = true
            // Two readings in a row that are neither ringtone nor in-call, so a single transient
            // reading doesn't resume the call.
            clearReads = if (mode != AudioManager.MODE_RINGTONE && mode != AudioManager.MODE_IN_CALL) clearReads + 1 else 0
            // Resuming returns without reposting. Example: in-call at tick 1, clear at ticks 2 and
            // 3, resume at tick 3.
            if (sawInCall && clearReads >= 2) { Calls.resume(); return }
            clock.postDelayed(this, 1_000)
        }
    }
    /**
     * The watch reads clock and the counters only when it runs, so declaring them after it is
     * fine.
     */
    private val clock = Handler(Looper.getMainLooper())
    private var sawInCall = false
    private var clearReads = 0

    override fun onDisconnect() {
        // The shared reference is cleared only when it is this connection, so a newer one
        // survives.
        if (Calls.connection === this) Calls.connection = null
        setDisconnected(DisconnectCause(DisconnectCause.REMOTE))
        destroy()
        Calls.say("ended-by-system")
    }

    override fun onAbort() = onDisconnect()
}
