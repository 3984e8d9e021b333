package com.soltaren

import com.oney.WebRTCModule.EglUtils
import com.oney.WebRTCModule.webrtcutils.H264AndSoftwareVideoDecoderFactory
import com.oney.WebRTCModule.webrtcutils.H264AndSoftwareVideoEncoderFactory
import org.webrtc.SoftwareVideoDecoderFactory
import org.webrtc.SoftwareVideoEncoderFactory
import org.webrtc.VideoDecoderFactory
import org.webrtc.VideoEncoderFactory

/**
 * Log tag for this codec package.
 */
internal const val TAG = "SoltarenCodecs"

/** The default factories: H.264 plus software when a root EGL context is
 *  available, software only otherwise. Callers build them on first use. */
internal fun eglFactories(): Pair<VideoEncoderFactory, VideoDecoderFactory> {
    // One root context serves both halves of the pair; when it is null, both the encoder and the
    // decoder use the software factories.
    val egl = EglUtils.getRootEglBaseContext()
    return if (egl != null) {
        H264AndSoftwareVideoEncoderFactory(egl) to
            H264AndSoftwareVideoDecoderFactory(egl)
    } else {
        SoftwareVideoEncoderFactory() to SoftwareVideoDecoderFactory()
    }
}
