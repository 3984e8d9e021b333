/*
 * Stand-in for WebRTC's native library (libjingle_peerconnection_so), which the JVM can't load.
 * Robolectric shadows (org.webrtc is instrumented, see robolectric.properties) answer the native
 * calls that WebRTC's codec factories make: a software factory is a handle, and its codecs are
 * VP8, VP9 and AV1, the software formats of WebRTC's Android library; the hardware factories ask
 * whether two H.264 formats have the same profile. WebRTC's Java classes stay the real ones;
 * built for the tests and the example only.
 */
package com.soltaren.stubs

import java.util.concurrent.atomic.AtomicLong
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.webrtc.SoftwareVideoDecoderFactory
import org.webrtc.SoftwareVideoEncoderFactory
import org.webrtc.VideoCodecInfo

@Implements(className = "org.webrtc.H264Utils")
class ShadowH264Utils {
  /**
   * Profiles match here only when the first four hex digits are literally equal, so 42e01f and
   * 4de01f differ. WebRTC's native parser instead maps several profile and constraint pairs, these
   * two among them, to constrained baseline.
   */
  companion object {
    /** The same profile: profile-level-id's profile part (its first four hex digits, the level aside) is equal. */
    @JvmStatic @Implementation fun nativeIsSameH264Profile(a: Map<String, String>, b: Map<String, String>) = profile(a) == profile(b)

    // Without a profile-level-id, H.264 means constrained baseline.
    private fun profile(params: Map<String, String>) = (params[VideoCodecInfo.H264_FMTP_PROFILE_LEVEL_ID] ?: VideoCodecInfo.H264_CONSTRAINED_BASELINE_3_1).take(4).lowercase()
  }
}

/** The native side of both software factories. */
object NativeSoftwareCodecs {
  private val formats = listOf("VP8", "VP9", "AV1")
  private val factories = AtomicLong()

  fun createFactory(): Long = factories.incrementAndGet()

  /** Whether the factory can build a codec for [info], which WebRTC's Java side then wraps as native. */
  fun isSupported(factory: Long, info: VideoCodecInfo): Boolean =
    factory in 1..factories.get() && formats.any { it.equals(info.name, ignoreCase = true) }

  fun supportedCodecs(factory: Long): List<VideoCodecInfo> =
    if (factory in 1..factories.get()) formats.map { VideoCodecInfo(it, emptyMap()) } else emptyList()
}

// Robolectric takes static shadow methods from the shadow class itself, so each factory's shadow
// hands its three native calls on.
@Implements(SoftwareVideoEncoderFactory::class)
class ShadowSoftwareVideoEncoderFactory {
  companion object {
    @JvmStatic @Implementation fun nativeCreateFactory(): Long = NativeSoftwareCodecs.createFactory()
    @JvmStatic @Implementation fun nativeIsSupported(factory: Long, info: VideoCodecInfo) = NativeSoftwareCodecs.isSupported(factory, info)
    @JvmStatic @Implementation fun nativeGetSupportedCodecs(factory: Long) = NativeSoftwareCodecs.supportedCodecs(factory)
  }
}

@Implements(SoftwareVideoDecoderFactory::class)
class ShadowSoftwareVideoDecoderFactory {
  companion object {
    @JvmStatic @Implementation fun nativeCreateFactory(): Long = NativeSoftwareCodecs.createFactory()
    @JvmStatic @Implementation fun nativeIsSupported(factory: Long, info: VideoCodecInfo) = NativeSoftwareCodecs.isSupported(factory, info)
    @JvmStatic @Implementation fun nativeGetSupportedCodecs(factory: Long) = NativeSoftwareCodecs.supportedCodecs(factory)
  }
}
