/*
 * Wraps a VideoEncoder so that a RuntimeException from any codec call comes back as a status code.
 * Each override either forwards straight to the inner encoder or forwards inside a try/catch that
 * sends failures to one shared handler. Because that handler's flag covers every method, only the
 * first failure of any kind is journaled for a wrapper instance.
 */
package com.soltaren

import android.content.Context
import android.util.Log
import com.soltaren.platform.Journal
import org.webrtc.VideoCodecStatus
import org.webrtc.VideoEncoder
import org.webrtc.VideoFrame

/** Contains a RuntimeException thrown by a codec call instead of letting it
 *  propagate: log it, journal a short signature once (repeats would flood the
 *  journal), and answer ERROR. A failed init releases the inner encoder and
 *  asks for the software fallback. */
internal class GuardedEncoder(
    private val ctx: Context,
    private val inner: VideoEncoder,
) : VideoEncoder {
    /**
     * Volatile so that a flag set on one thread is seen by calls made on other threads.
     */
    @Volatile private var told = false
    private fun caught(where: String, e: RuntimeException) {
        // Logging comes before the once-only check, so every failure still reaches logcat.
        Log.e(TAG, "${inner.implementationName}: $where threw", e)
        if (told) return
        told = true
        // For example, an IllegalStateException with message "x" thrown from encode gives
        // "encoder:encode-failed:IllegalStateException:x". Only the class-and-message part is cut
        // to 300 characters.
        Journal.sample(
            ctx,
            "encoder:$where-failed:" + "${e.javaClass.simpleName}:${e.message.orEmpty()}".take(300),
        )
    }
    override fun initEncode(settings: VideoEncoder.Settings, callback: VideoEncoder.Callback): VideoCodecStatus =
        try { inner.initEncode(settings, callback) } catch (e: RuntimeException) {
            caught("init", e)
            // A release error here goes uncaught by the handler, so the init failure stays the
            // journaled one.
            try { inner.release() } catch (_: RuntimeException) { /* best effort */ }
            VideoCodecStatus.FALLBACK_SOFTWARE
        }
    override fun release(): VideoCodecStatus =
        try { inner.release() } catch (e: RuntimeException) { caught("release", e); VideoCodecStatus.ERROR }
    override fun encode(frame: VideoFrame, info: VideoEncoder.EncodeInfo): VideoCodecStatus =
        try { inner.encode(frame, info) } catch (e: RuntimeException) { caught("encode", e); VideoCodecStatus.ERROR }
    /**
     * Both rate methods share the "rates" tag, so their journal signatures look the same.
     */
    override fun setRateAllocation(allocation: VideoEncoder.BitrateAllocation, framerate: Int): VideoCodecStatus =
        try { inner.setRateAllocation(allocation, framerate) } catch (e: RuntimeException) { caught("rates", e); VideoCodecStatus.ERROR }
    override fun setRates(rc: VideoEncoder.RateControlParameters): VideoCodecStatus =
        try { inner.setRates(rc) } catch (e: RuntimeException) { caught("rates", e); VideoCodecStatus.ERROR }
    /**
     * The getters below are not guarded, so an exception from the inner encoder reaches the
     * caller.
     */
    override fun getScalingSettings(): VideoEncoder.ScalingSettings = inner.scalingSettings
    override fun getResolutionBitrateLimits(): Array<VideoEncoder.ResolutionBitrateLimits> = inner.resolutionBitrateLimits
    override fun getImplementationName(): String = inner.implementationName
    override fun getEncoderInfo(): VideoEncoder.EncoderInfo = inner.encoderInfo
    override fun isHardwareEncoder(): Boolean = inner.isHardwareEncoder
}
