/*
 * Tests CrashTrace.describe against tombstone bytes built by hand in protobuf wire format. The
 * same tombstone must read the same whether plain or gzipped. A missing, empty or malformed trace
 * must yield null or a short marker.
 */
package com.soltaren

import android.app.ApplicationExitInfo
import com.soltaren.platform.CrashTrace
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class CrashTraceTest {
  private fun exit(trace: ByteArray?) = ApplicationExitInfoBuilder.newBuilder()
    .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).apply { trace?.let { setTraceInputStream(it.inputStream()) } }.build()

  // Protobuf's wire format: a tag (field number and wire type), then a varint or a length and bytes.
  private fun varint(v: Long): ByteArray =
    if (v < 0x80) byteArrayOf(v.toByte()) else byteArrayOf((v and 0x7f or 0x80).toByte()) + varint(v ushr 7)
  /**
   * The tag is the field number shifted left by 3, with wire type 0 for a varint. For example,
   * field(6, 12) gives the bytes 0x30 and 0x0C. Numbers of 128 or more spill over: varint(300) is
   * 0xAC then 0x02.
   */
  private fun field(n: Int, v: Long) = varint((n shl 3).toLong()) + varint(v)
  /**
   * Wire type 2: the tag, then the length as a varint, then the bytes themselves.
   */
  private fun field(n: Int, v: ByteArray) = varint((n shl 3 or 2).toLong()) + varint(v.size.toLong()) + v
  private fun field(n: Int, v: String) = field(n, v.toByteArray())

  // A tombstone whose faulting thread (tid 12) is the second one in the map.
  private val tombstone = field(6, 12) +
    field(10, field(2, "SIGSEGV") + field(4, "SEGV_MAPERR") + field(9, 0x10)) +
    field(14, "boom") +
    field(16, field(1, 7) + field(2, field(2, "main"))) +
    field(16, field(1, 12) + field(2, field(2, "RenderThread") +
      field(4, field(1, 0x7f00) + field(6, "/system/lib64/libc.so")) +
      field(4, field(4, "draw") + field(5, 12) + field(6, "libapp.so"))))

  @Test fun aTraceBecomesOneLinePlainOrGzipped() {
    // Only the thread whose id matches the top-level 12 is described, so "main" (id 7) is left
    // out. Frames are numbered in order, with library paths cut to their file name.
    val line = "SIGSEGV SEGV_MAPERR @0x10 | abort=boom | thread=RenderThread #0 libc.so:pc=0x7f00 #1 libapp.so:draw+12"
    assertEquals(line, CrashTrace.describe(exit(tombstone)))
    // The describer is expected to recognize gzip and unpack it before parsing.
    val gzipped = ByteArrayOutputStream().also { GZIPOutputStream(it).use { z -> z.write(tombstone) } }.toByteArray()
    assertEquals(line, CrashTrace.describe(exit(gzipped)))
  }

  @Test fun whatCannotBeSummedUpGivesAMarker() {
    // No trace stream at all gives null, which MainApplication journals as "no-trace".
    assertNull(CrashTrace.describe(exit(null)))
    // An empty stream gives the marker "empty" rather than null.
    assertEquals("empty", CrashTrace.describe(exit(ByteArray(0))))
    // A length that runs past the end of the trace.
    assertEquals("unparsed: IllegalStateException", CrashTrace.describe(exit(byteArrayOf(0x52, 0x05, 0x78))))
  }
}
