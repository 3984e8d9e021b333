package com.soltaren.platform

import android.app.ApplicationExitInfo
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.zip.GZIPInputStream

/**
 * A dependency-free binary-proto reader for [android.app.ApplicationExitInfo.getTraceInputStream].
 *
 * It reduces the trace to one line: the signal, the abort message and the upper frames of the
 * faulting thread. Every message is read by field number and unknown fields are skipped; a
 * truncated or malformed trace ends up as a marker string from [describe], not as an exception.
 */
object CrashTrace {

    /** Hard cap on the inflated bytes, so a pathological stream can't grow the heap. */
    private const val MAX_BYTES = 4 * 1024 * 1024
    private const val FRAMES = 8

    /**
     * Safe one-shot accessor. Null means there is no trace; otherwise the result is the summary
     * or a marker: `unreadable` is a broken read, `unparsed` is bytes in a shape [summary] did
     * not understand, and `empty` is a trace with nothing to report.
     */
    fun describe(exit: ApplicationExitInfo): String? = try {
        val bytes = exit.getTraceInputStream()?.use { read(it) } ?: return null
        // A parse failure must not collapse into the same nothing as "no trace".
        try { summary(bytes) } catch (e: Exception) { "unparsed: ${e.javaClass.simpleName}" }
    } catch (e: Exception) {
        "unreadable: ${e.javaClass.simpleName}"
    }

    /** Reads the trace, inflating it first when it starts with the gzip magic, up to [MAX_BYTES]. */
    private fun read(raw: InputStream): ByteArray {
        // BufferedInputStream supports mark/reset, so the two magic bytes can be peeked and then
        // re-read by the parser or the gzip decoder.
        var stream: InputStream = if (raw is BufferedInputStream) raw else BufferedInputStream(raw, 8_192)
        stream.mark(2)
        // On an empty stream both reads return -1, so the data is read as plain bytes and comes
        // back empty.
        val b0 = stream.read()
        val b1 = stream.read()
        stream.reset()
        if (b0 == 0x1f && b1 == 0x8b) stream = GZIPInputStream(stream)
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16_384)
        // The cap is checked before each read, so the result can exceed MAX_BYTES by up to 16_383
        // bytes. A trace cut at the cap usually fails to parse and becomes "unparsed".
        while (out.size() < MAX_BYTES) {
            val n = stream.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    /** One line: signal, the abort message if any, and the faulting thread's upper frames. */
    private fun summary(bytes: ByteArray): String {
        var signal = ""
        var abort = ""
        var faultingThread = -1L
        val threads = LinkedHashMap<Long, ByteArray>()
        val top = Proto(bytes)
        // A field whose wire type differs from the cast here throws ClassCastException, which
        // describe reports as "unparsed".
        top.forEach { field, v ->
            when (field) {
                6 -> faultingThread = v as Long // tid of the faulting thread
                10 -> signal = signal(v as ByteArray) // signal_info
                14 -> abort = (v as ByteArray).toString(Charsets.UTF_8) // abort_message
                16 -> {                                                 // map<int32, Thread> threads
                    var tid = -1L
                    var thread: ByteArray? = null
                    Proto(v as ByteArray).forEach { f, fv ->
                        if (f == 1) tid = fv as Long                    // key: int32 tid
                        if (f == 2) thread = fv as ByteArray            // value: Thread
                    }
                    // A map entry without a value is dropped. One without a key is stored under
                    // tid -1.
                    thread?.let { threads[tid] = it }
                }
            }
        }
        // If the faulting tid is absent or matches no entry, the first thread in stream order is
        // used.
        val t = threads[faultingThread] ?: threads.values.firstOrNull()
        return buildList {
            if (signal.isNotEmpty()) add(signal)
            if (abort.isNotEmpty()) add("abort=" + abort.take(200))
            if (t != null) add(thread(t))
        }.joinToString(" | ").ifEmpty { "empty" }
    }

    private fun signal(b: ByteArray): String {
        var name = ""
        var code = ""
        var addr: Long? = null
        Proto(b).forEach { f, v ->
            when (f) {
                2 -> name = (v as ByteArray).toString(Charsets.UTF_8) // signal_name: string
                4 -> code = (v as ByteArray).toString(Charsets.UTF_8) // code_name: string
                9 -> addr = v as Long                                  // fault address
            }
        }
        // toHexString prints the address as unsigned, so -1 becomes "@0xffffffffffffffff".
        val a = addr?.let { "@0x" + java.lang.Long.toHexString(it) } ?: ""
        return listOf(name, code, a).filter { it.isNotEmpty() }.joinToString(" ")
    }

    private fun thread(b: ByteArray): String {
        var name = ""
        val frames = ArrayList<String>()
        Proto(b).forEach { f, v ->
            when (f) {
                2 -> name = (v as ByteArray).toString(Charsets.UTF_8) // name: string
                // Frames past the first FRAMES are still read but not kept.
                4 -> if (frames.size < FRAMES) frames.add(frame(v as ByteArray)) // frames: repeated
            }
        }
        return "thread=" + name + " " + frames.mapIndexed { i, f -> "#$i $f" }.joinToString(" ")
    }

    private fun frame(b: ByteArray): String {
        var pc = 0L
        var function = ""
        var offset = 0L
        var file = ""
        Proto(b).forEach { f, v ->
            when (f) {
                1 -> pc = v as Long
                4 -> function = (v as ByteArray).toString(Charsets.UTF_8) // function name
                5 -> offset = v as Long                                    // offset inside the function
                6 -> file = (v as ByteArray).toString(Charsets.UTF_8)     // mapped binary
            }
        }
        // The offset is decimal and the pc is hex, e.g. "foo+12" or "pc=0x7f00a1".
        val where = if (function.isNotEmpty()) function + "+" + offset
        else "pc=0x" + java.lang.Long.toHexString(pc)
        // Only the file name is kept: "/system/lib64/libc.so" becomes "libc.so"; a path without
        // '/' stays whole.
        return file.substringAfterLast('/') + ":" + where
    }

    /** Minimal protobuf reader by field number: varints and length-delimited fields are reported, fixed32/fixed64 skipped. */
    private class Proto(private val b: ByteArray) {
        /**
         * The reader consumes the bytes once; a second forEach on the same instance reports
         * nothing.
         */
        private var i = 0

        private fun varint(): Long {
            var r = 0L
            var s = 0
            while (true) {
                // Reading past the end throws ArrayIndexOutOfBoundsException, which surfaces as
                // "unparsed".
                val x = b[i++]
                r = r or ((x.toInt() and 0x7f).toLong() shl s)
                if (x.toInt() and 0x80 == 0) return r
                s += 7
                // This allows at most ten bytes, with shifts 0 through 63, enough for a full
                // 64-bit value.
                check(s <= 63) { "varint" }
            }
        }

        /** [each] receives either a ByteArray (length-delimited) or a Long (varint). */
        fun forEach(each: (field: Int, value: Any) -> Unit) {
            while (i < b.size) {
                val tag = varint()
                val field = (tag ushr 3).toInt()
                when ((tag and 0x7).toInt()) {
                    0 -> each(field, varint())
                    1 -> i += 8
                    2 -> {
                        val len = varint().toInt()
                        check(len >= 0 && i + len <= b.size) { "length" }
                        // Each nested message gets its own copy, so a nested Proto starts at index
                        // 0 without disturbing this reader.
                        each(field, b.copyOfRange(i, i + len))
                        i += len
                    }
                    5 -> i += 4
                    else -> error("wire type")
                }
            }
        }
    }
}
