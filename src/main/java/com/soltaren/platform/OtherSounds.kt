package com.soltaren.platform

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import androidx.core.app.NotificationManagerCompat

/**
 * Replays other apps' notification sounds while a call is active, at a
 * configurable share of the volume.
 */
object OtherSounds {
  private const val PREFS = "soltaren_other_sounds"
  private const val KEY_SHARE = "share"
  private const val AS_ANDROID = -1f
  private const val GAP_MS = 3_000L

  private var ringtone: Ringtone? = null
  /**
   * Holds elapsedRealtime, so wall-clock changes do not shorten or stretch the gap.
   */
  private var lastAt = 0L

  // A negative share means "as Android"; anything else is clamped to 0..1.
  fun setShare(ctx: Context, share: Float) {
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putFloat(KEY_SHARE, if (share < 0f) AS_ANDROID else share.coerceIn(0f, 1f)).apply()
  }

  /**
   * With no stored share this reads as 0, which posted treats as off.
   */
  private fun share(ctx: Context): Float =
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getFloat(KEY_SHARE, 0f)

  fun allowed(ctx: Context): Boolean =
    NotificationManagerCompat.getEnabledListenerPackages(ctx).contains(ctx.packageName)

  fun component(ctx: Context): ComponentName =
    ComponentName(ctx, OtherSoundsListener::class.java)

  // Whether the listener service is declared in this package.
  fun declared(ctx: Context): Boolean = try {
    ctx.packageManager.getServiceInfo(component(ctx), 0); true
  } catch (_: Exception) { false }

  fun posted(ctx: Context, sbn: StatusBarNotification, ranking: NotificationListenerService.Ranking?, known: Boolean) {
    // This app's own notifications are never replayed.
    if (sbn.packageName == ctx.packageName) return
    val level = share(ctx); if (level == 0f) return
    // Only while a call is active.
    if (Calls.connection?.state != android.telecom.Connection.STATE_ACTIVE) return

    val n = sbn.notification
    // Ongoing and foreground-service notifications never sound.
    if (!sbn.isOngoing && (n.flags and Notification.FLAG_FOREGROUND_SERVICE) == 0) {
      // Call notifications are skipped.
      if (n.category == Notification.CATEGORY_CALL) return
      // Only what the interruption filter and the importance would let sound.
      if (ranking == null || !ranking.matchesInterruptionFilter()) return
      if (ranking.importance < NotificationManager.IMPORTANCE_DEFAULT) return

      // From API 26 the channel's sound wins over the notification's own sound. With neither,
      // nothing plays.
      val sound = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ranking.channel?.sound else null)
        ?: n.sound ?: return
      // Stay silent unless the ringer is in normal mode.
      val am = ctx.getSystemService(AudioManager::class.java) ?: return
      if (am.ringerMode != AudioManager.RINGER_MODE_NORMAL) return
      // An update to a known notification that asked to alert only once.
      if (known && (n.flags and Notification.FLAG_ONLY_ALERT_ONCE) != 0) return
      if (leftToTheGroup(n)) return

      // At most one sound per GAP_MS.
      val now = SystemClock.elapsedRealtime()
      // Two posts 2 s apart mean the second stays silent. lastAt moves only when a sound actually
      // plays.
      if (now - lastAt < GAP_MS) return
      lastAt = now
      play(ctx, sound, level)
      // Record which package sounded, nothing of its content.
      Journal.sample(ctx, "notif-sound:${sbn.packageName}")
    }
  }

  // Whether the group's alert behaviour silences this notification:
  // GROUP_ALERT_SUMMARY silences the children, GROUP_ALERT_CHILDREN the summary.
  private fun leftToTheGroup(n: Notification): Boolean {
    n.group ?: return false
    val child = (n.flags and Notification.FLAG_GROUP_SUMMARY) == 0
    return when (n.groupAlertBehavior) {
      Notification.GROUP_ALERT_SUMMARY -> child
      Notification.GROUP_ALERT_CHILDREN -> !child
      else -> false
    }
  }

  private fun play(ctx: Context, sound: Uri, share: Float) {
    // The previous replay is cut off so that at most one plays at a time.
    stop()
    try {
      val r = RingtoneManager.getRingtone(ctx, sound) ?: return
      val asAndroid = share < 0f
      r.audioAttributes = AudioAttributes.Builder()
        // "As Android" plays as an ordinary notification at the system's volume;
        // otherwise it plays as call signalling, scaled by the share.
        .setUsage(if (asAndroid) AudioAttributes.USAGE_NOTIFICATION else AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
      // Below API 28 the ringtone plays at the stream's own volume with no share applied.
      if (!asAndroid && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        r.volume = Alarm.apartFromKnob(ctx, share)
      ringtone = r
      r.play()
    } catch (e: Exception) {
      Log.w("Soltaren", "other app's sound: ${e.message}")
    }
  }

  fun stop() {
    val r = ringtone ?: return
    ringtone = null
    try { r.stop() } catch (_: Exception) {}
  }
}
