package com.soltaren.platform

import android.content.Intent

// The pair the last launching intent asked to open, and whether to enter it,
// kept in fields that outlive the activity instance.
object OpenedFrom {
  @Volatile var pair: String? = null
  @Volatile var enter: Boolean = false

  fun read(intent: Intent?) {
    // An intent without a non-empty pair leaves both fields untouched, so enter is read only
    // together with a pair.
    intent?.getStringExtra("soltaren.pair")?.takeIf { it.isNotEmpty() }?.let {
      pair = it
      enter = intent.getBooleanExtra("soltaren.enter", false)
    }
  }
}
