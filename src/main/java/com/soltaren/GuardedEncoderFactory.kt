package com.soltaren

import android.content.Context
import org.webrtc.VideoCodecInfo
import org.webrtc.VideoEncoder
import org.webrtc.VideoEncoderFactory
import org.webrtc.WrappedNativeVideoEncoder

/** The publish-side factory: builds the default stack on first use (see
 *  [eglFactories]) and wraps each Java encoder it hands out in a
 *  [GuardedEncoder]. */
class GuardedEncoderFactory(private val ctx: Context) : VideoEncoderFactory {

    /**
     * Built lazily, so the root EGL context is read when codecs are first requested, not when this
     * factory is constructed.
     */
    private val inner: VideoEncoderFactory by lazy { eglFactories().first }

    override fun createEncoder(info: VideoCodecInfo): VideoEncoder? {
        val e = inner.createEncoder(info) ?: return null
        // Native-wrapped encoders are passed through; only Java encoders are guarded.
        if (e is WrappedNativeVideoEncoder) return e
        // Each encoder gets its own wrapper, so the one-time journal entry is per encoder, not per
        // factory.
        return GuardedEncoder(ctx, e)
    }

    override fun getSupportedCodecs(): Array<VideoCodecInfo> = inner.supportedCodecs
    override fun getImplementations(): Array<VideoCodecInfo> = inner.implementations
    override fun getEncoderSelector(): VideoEncoderFactory.VideoEncoderSelector? =
        inner.encoderSelector
}
