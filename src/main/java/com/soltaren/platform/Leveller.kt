package com.soltaren.platform

import android.media.audiofx.DynamicsProcessing
import android.os.Build
import android.util.Log
import kotlin.math.log10
import kotlin.math.max

object Leveller {
  // profiles — how hard to squeeze, and how much to give back after the squeeze.
  private class Strength(val threshold: Float, val ratio: Float, val makeup: Float)

  /**
   * Keys are the names setStrength accepts. Threshold is in dB, ratio is the compression ratio,
   * and makeup is dB added back after compression.
   */
  private val STRENGTHS = mapOf(
    "light" to Strength(-26f, 2f, 5f),
    "medium" to Strength(-30f, 3f, 8f),
    "strong" to Strength(-36f, 5f, 13f)
  )

  private const val TAG = "Soltaren"

  //   gate -55  noise gate threshold of the band
  //   expander 2:1 below the gate
  //   limiter -2 dB last in line, so the makeup can't push past it
  private const val GATE_DB = -55f
  private const val EXPANDER_RATIO = 2f
  private const val LIMIT_DB = -2f

  private const val KNEE_DB = 10f
  private const val ATTACK_MS = 5f
  private const val RELEASE_MS = 250f

  @Volatile var listener: ((String) -> Unit)? = null

  @Volatile var state: String = "off"
    private set

  @Volatile private var wanted = false
  @Volatile private var gain = 1f
  /**
   * Stays on "medium" until setStrength names another profile.
   */
  @Volatile private var strength = STRENGTHS.getValue("medium")

  // everything below touches the DynamicsProcessing and is only used under the object's lock
  private var dp: DynamicsProcessing? = null
  private var session = 0
  private var channels = 1

  @Synchronized fun setWanted(on: Boolean) {
    wanted = on
    apply()
  }

  @Synchronized fun setGain(g: Float) {
    gain = g
    retune()
  }

  @Synchronized fun setStrength(name: String) {
    // An unknown name returns here, so both the profile and the running band stay as they were.
    strength = STRENGTHS[name] ?: return
    retune()
  }

  // A response moved — write it into the band that is already running instead of
  // rebuilding the effect.
  private fun retune() {
    val d = dp ?: return
    // Changes made below API 28 are only stored and are picked up by the band when an effect is
    // next built.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
    try { d.setMbcBandAllChannelsTo(0, band()) } catch (e: Exception) { Log.w(TAG, "leveller gain: ${e.message}") }
  }

  @Synchronized fun trackStarted(sessionId: Int, channelCount: Int) {
    // An effect built on a different session no longer applies.
    if (sessionId != session) release()
    session = sessionId
    // A zero or negative channel count still builds a one-channel config.
    channels = max(1, channelCount)
    apply()
  }

  // The player's session could not be reached — report the reason instead of a bare "off".
  @Synchronized fun trackUnreachable(why: String) {
    release()
    session = 0
    say(if (wanted) "failed:$why" else "off")
  }

  @Synchronized fun trackStopped() {
    release()
    session = 0
    apply()
  }

  private fun apply() {
    if (!wanted) {
      release()
      say("off")
      return
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      say("failed:android-too-old")
      return
    }
    if (session == 0) {
      say("waiting")
      return
    }
    // A running effect is kept as it is. Later changes reach it only through retune.
    if (dp != null) return
    create()
  }

  private fun create() {
    // Time resolution first, frequency resolution second: the first variant that
    // builds wins, and the failures of each are collected for the report.
    // The levelling itself is a single MBC band followed by the limiter.
    var reason = ""
    for ((variant, name) in listOf(DynamicsProcessing.VARIANT_FAVOR_TIME_RESOLUTION to "time", DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION to "frequency")) {
      try {
        // Pre-EQ is off, the MBC has one band, post-EQ is off and the limiter is on, matching the
        // band and limiter set below.
        val config = DynamicsProcessing.Config.Builder(
          variant, channels,
          false, 0,
          true, 1,
          false, 0,
          true
        ).build()

        config.setMbcBandAllChannelsTo(0, band())

        config.setLimiterAllChannelsTo(DynamicsProcessing.Limiter(true, true, 0, 1f, 60f, 10f, LIMIT_DB, 0f))

        val effect = DynamicsProcessing(0, session, config)
        effect.setEnabled(true)
        dp = effect
        say("on:$name")
        return
      } catch (e: Exception) {
        Log.w(TAG, "leveller ($name): ${e.message}")
        // A half-built effect is freed before the next variant is tried.
        release()
        // Each message is cut to 60 characters so the combined report stays short.
        reason += "$name=${e.javaClass.simpleName}(${e.message.orEmpty().take(60)});"
      }
    }
    say("failed:$reason")
  }

  private fun band(): DynamicsProcessing.MbcBand {
    // Gain 0.5 gives 20·log10(0.5) ≈ -6 dB, so medium makeup of 8 becomes about 2 dB. The 0.001
    // floor turns gain 0 into -60 dB instead of negative infinity.
    val makeup = strength.makeup + 20f * log10(gain.coerceAtLeast(0.001f))
    return DynamicsProcessing.MbcBand(
      true, 20000f,
      ATTACK_MS, RELEASE_MS,
      strength.ratio, strength.threshold, KNEE_DB, GATE_DB, EXPANDER_RATIO, 0f,
      makeup
    )
  }

  private fun release() {
    val effect = dp ?: return
    // The field is cleared first, so the effect is dropped even if release throws.
    dp = null
    try { effect.release() } catch (_: Exception) {}
  }

  private fun say(s: String) {
    // Repeated states are swallowed, so the listener hears only changes.
    if (s == state) return
    state = s
    listener?.invoke(s)
  }

}
