/*
 * Converts a share of full scale into a ringtone volume by undoing the call stream's current gain.
 */
package com.soltaren.platform

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import androidx.annotation.RequiresApi
import kotlin.math.pow

/** Volume for sounds the app plays during a call, measured against full scale rather than the volume knob. */
object Alarm {
  // The call's knob: a replay during a call sounds on top of the voice-call stream's volume.
  private const val STREAM = AudioManager.STREAM_VOICE_CALL

  /**
   * The Ringtone volume, 0..1, that makes a sound play at [share] of full scale whatever the knob
   * is set to: the knob already scales by its gain (read for the earpiece, the call's own device),
   * so the share is divided by that gain. A knob too low for the share gives full volume.
   */
  @RequiresApi(Build.VERSION_CODES.P)
  fun apartFromKnob(ctx: Context, share: Float): Float {
    // Without an AudioManager, the share is returned as given and is not clamped.
    val am = ctx.getSystemService(AudioManager::class.java) ?: return share
    val db = am.getStreamVolumeDb(STREAM, am.getStreamVolume(STREAM), AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
    // Example: the knob at -6 dB gives a gain of 10^(-0.3) ≈ 0.501, so a share of 0.25 becomes
    // 0.499. A share of 0.5 at -12 dB would need about 1.99, so it is clamped to 1. Negative
    // results become 0.
    return (share / 10f.pow(db / 20f)).coerceIn(0f, 1f)
  }
}
