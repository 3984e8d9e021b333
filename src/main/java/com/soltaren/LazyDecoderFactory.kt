package com.soltaren

import org.webrtc.VideoCodecInfo
import org.webrtc.VideoDecoder
import org.webrtc.VideoDecoderFactory

/** The subscribe-side twin: builds the default decoder factory on first use. */
class LazyDecoderFactory : VideoDecoderFactory {
    /**
     * Calls eglFactories on its own, separately from the encoder side, and keeps only the decoder
     * half of that pair.
     */
    private val inner: VideoDecoderFactory by lazy { eglFactories().second }
    override fun createDecoder(info: VideoCodecInfo): VideoDecoder? = inner.createDecoder(info)
    override fun getSupportedCodecs(): Array<VideoCodecInfo> = inner.supportedCodecs
}
