/*
 * Tests how OtherSounds replays another app's notification sound during a call. The first test
 * covers the stored share and the notification-listener access checks. The second posts
 * notifications through a connected listener service, where each channel carries a sound. It then
 * checks when a replay starts, its volume, and its journal line. Replays need a live call, a
 * positive share, a three-second gap, and a sounding notification from another app that is not
 * ongoing.
 */
package com.soltaren

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.Ringtone
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.service.notification.NotificationListenerService.Ranking
import android.service.notification.NotificationListenerService.RankingMap
import android.service.notification.StatusBarNotification
import com.soltaren.platform.Calls
import com.soltaren.platform.OtherSounds
import com.soltaren.platform.OtherSoundsListener
import com.soltaren.platform.OtherSoundsModule
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class OtherSoundsTest {
  private val app = boot()
  private val sounds = modules(app)["SoltarenOtherSounds"] as OtherSoundsModule
  /**
   * Reads the stored share straight from preferences. The default of 0 applies when nothing is
   * stored.
   */
  private val share get() = app.getSharedPreferences("soltaren_other_sounds", Context.MODE_PRIVATE).getFloat("share", 0f)

  @Test fun theShareIsStoredClampedAndListenerAccessOpens() {
    assertEquals(true, settle { sounds.setShare(1.5, it) })
    // 1.5 is stored as 1.
    assertEquals(1f, share)
    settle { sounds.setShare(-0.3, it) }
    // -0.3 is stored as -1.
    assertEquals(-1f, share)

    assertEquals(true, settle(sounds::declared))
    assertEquals(false, settle(sounds::allowed))
    val listener = OtherSounds.component(app).flattenToString()
    Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", listener)
    // Access counts as allowed once the flattened component appears in the secure setting Android
    // uses for enabled listeners.
    assertEquals(true, settle(sounds::allowed))

    assertEquals(true, settle(sounds::openAccess))
    val detail = shadowOf(app).nextStartedActivity
    assertEquals("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS", detail.action)
    assertEquals(listener, detail.getStringExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME"))

    // Where no screen takes the intent, the general list opens; where none takes that either, false.
    shadowOf(app).checkActivities(true)
    // With unresolved intents now failing, neither the detail screen nor the general list can
    // open, so openAccess returns false.
    assertEquals(false, settle(sounds::openAccess))
    val settings = ComponentName("com.android.settings", "Listeners")
    shadowOf(app.packageManager).addActivityIfNotPresent(settings)
    shadowOf(app.packageManager).addIntentFilterForActivity(settings, IntentFilter("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS").apply { addCategory(Intent.CATEGORY_DEFAULT) })
    // Once some activity handles the general list action, openAccess falls back to it.
    assertEquals(true, settle(sounds::openAccess))
    assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(app).nextStartedActivity.action)
  }

  /**
   * Created and connected once per test instance, so notifications reach OtherSounds the way the
   * system would deliver them.
   */
  private val listener = Robolectric.buildService(OtherSoundsListener::class.java).create().get().apply { onListenerConnected() }
  private val journal = journal(app)
  private val tone: Uri = Uri.parse("content://media/tone/1").also {
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, it), ShadowMediaPlayer.MediaInfo(800, 0)) // the device's tone
  }
  private var id = 0

  /** Posts a notification of [pkg] through the listener, with a ranking that lets it sound. */
  private fun post(pkg: String = "com.chat", ongoing: Boolean = false, sound: Uri? = tone): Ringtone? {
    val n = Notification.Builder(app, "c").build().apply { if (ongoing) flags = flags or Notification.FLAG_ONGOING_EVENT }
    // The incrementing id gives each notification its own key, so its ranking is looked up without
    // clashing with earlier posts.
    val sbn = StatusBarNotification(pkg, pkg, ++id, null, 1, 1, n, Process.myUserHandle(), null, 0)
    val ranking = Ranking()
    // Default importance on a channel whose sound is [sound]. A null sound makes the channel
    // silent.
    ranking.populate(sbn.key, 0, true, 0, 0, NotificationManager.IMPORTANCE_DEFAULT, null, null,
      NotificationChannel("c", "c", NotificationManager.IMPORTANCE_DEFAULT).apply { setSound(sound, null) },
      null, null, false, 0, false, 0L, false, null, null, false, false, false, null, 0, false, 0, false)
    listener.onNotificationPosted(sbn, RankingMap(arrayOf(ranking)))
    // OtherSounds' private ringtone, which is null when nothing was replayed.
    return held(OtherSounds, "ringtone") as Ringtone?
  }

  /**
   * Three seconds on the main looper, enough to pass the replay gap.
   */
  private fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

  @Test fun duringACallAnotherAppsSoundIsReplayedAtTheShare() {
    val am = app.getSystemService(AudioManager::class.java)!!
    val full = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
    am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, full, 0)
    settle { sounds.setShare(0.5, it) }
    later()
    // No call is active, so the first post plays nothing.
    Calls.end()
    assertNull(post())
    call(app)
    val played = post()!!
    // With the knob at full volume, a share of 0.5 plays at 0.5.
    assertEquals(0.5f, played.volume, 0.001f)
    assertEquals(true, journal.readLines().last().endsWith(" notif-sound:com.chat"))

    // Under three seconds later, nothing new plays; nor does the app's own, an ongoing one or a silent one.
    OtherSounds.stop()
    assertNull(post())
    later()
    assertNull(post(pkg = app.packageName))
    assertNull(post(ongoing = true))
    assertNull(post(sound = null))
    settle { sounds.setShare(0.0, it) }
    assertNull(post())
    // Only the one replay was journaled. No crash was recorded before this boot, so there is no
    // native-crash line.
    assertEquals(1, journal.readLines().size)

    // With the call's volume knob at half, the replay makes up for it.
    settle { sounds.setShare(0.5, it) }
    am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, full / 2, 0)
    val louder = post()!!
    // At half the knob, the stream's gain is below 1, so Alarm.apartFromKnob divides the share by
    // it and the volume rises above 0.5.
    assertEquals(true, louder.volume > 0.5f)
    Calls.connection!!.onHold()
    // Putting the call on hold stops the replay and clears the ringtone.
    assertNull(held(OtherSounds, "ringtone"))
  }
}
