package com.soltaren.platform

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * Notification listener that hands posted notifications to [OtherSounds].
 */
class OtherSoundsListener : NotificationListenerService() {

  // Keys already seen, to tell updates from new posts.
  private val known = HashSet<String>()

  // Whatever is already in the shade when the listener connects counts as known.
  override fun onListenerConnected() {
    // Cleared on every connect, so keys from an earlier binding never count as known.
    known.clear()
    try {
      activeNotifications?.forEach { known.add(it.key) }
    } catch (_: Exception) {}
  }

  override fun onNotificationPosted(sbn: StatusBarNotification?, map: RankingMap?) {
    val sbn = sbn ?: return
    // add() says whether it was already there — then this is an update.
    val duplicate = !known.add(sbn.key)
    try {
      val ranking = Ranking()
      // getRanking fills the passed Ranking. Without a map or a match there is no ranking, and
      // posted then stays silent.
      val r = if (map != null && map.getRanking(sbn.key, ranking)) ranking else null
      OtherSounds.posted(applicationContext, sbn, r, known = duplicate)
    } catch (_: Exception) {}
  }

  override fun onNotificationRemoved(sbn: StatusBarNotification?) {
    // Forgetting the key makes a later repost count as new.
    sbn?.let { known.remove(it.key) }
  }
}
