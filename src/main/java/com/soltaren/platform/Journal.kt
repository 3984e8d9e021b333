/*
 * Appends events from any thread to a single text file, one line per call.
 */
package com.soltaren.platform

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.time.Instant

/** The app's journal: one time-stamped line per event, appended to a file in the app's files folder. */
object Journal {
  private const val FILE = "journal.txt"

  /**
   * Synchronized so that concurrent appends from different threads don't interleave. Each line is
   * "<ISO instant> <line>", which is why tests strip everything up to the first space.
   */
  @Synchronized fun sample(ctx: Context, line: String) {
    // A journal that can't be written never breaks the caller; the line still reaches the log.
    try { File(ctx.filesDir, FILE).appendText("${Instant.now()} $line\n") } catch (e: IOException) { Log.w("Soltaren", "journal: $line", e) }
  }
}
