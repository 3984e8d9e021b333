/*
 * Gives JS the settings for replaying other apps' notification sounds: it stores the volume share,
 * reports whether the listener service exists and has access, and opens the screen where the user
 * grants that access. Each method answers through its Promise.
 */
package com.soltaren.platform

import android.content.Intent
import android.os.Build
import android.provider.Settings

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class OtherSoundsModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

  override fun getName(): String = "SoltarenOtherSounds"

  /**
   * A negative share is stored as "as Android"; any other value is clamped to 0..1.
   */
  @ReactMethod fun setShare(share: Double, p: Promise) {
    OtherSounds.setShare(ctx, share.toFloat())
    p.resolve(true)
  }

  /**
   * Declared only means the service is in the manifest, while allowed means the user has turned on
   * listener access for this package.
   */
  @ReactMethod fun declared(p: Promise) = p.resolve(OtherSounds.declared(ctx))

  @ReactMethod fun allowed(p: Promise) = p.resolve(OtherSounds.allowed(ctx))

  // Opens listener-access settings, on this app's own entry from API 30 on,
  // falling back to the general list if that launch fails.
  @ReactMethod fun openAccess(p: Promise) {
    try {
      val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS)
          .putExtra(
            Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
            OtherSounds.component(ctx).flattenToString()
          )
      else Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
      // A context that is not an activity needs NEW_TASK to start an activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      try { ctx.startActivity(intent) } catch (_: Exception) {
        ctx.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }
      p.resolve(true)
    } catch (_: Exception) {
      // If both launches fail, JS gets false rather than a rejection.
      p.resolve(false)
    }
  }
}
