/*
 * Tests the video codec factories that MainApplication installs in WebRTC's options. It registers
 * one fake hardware H.264 encoder and decoder, then boots the app. It checks the codec lists and
 * which wrapper each codec gets. It also checks that a guarded encoder turns exceptions into
 * status codes and journal lines, and that the decoder factory is built on first use.
 */
package com.soltaren

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import com.oney.WebRTCModule.WebRTCModuleOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.webrtc.EncodedImage
import org.webrtc.NV21Buffer
import org.webrtc.VideoCodecInfo
import org.webrtc.VideoCodecStatus
import org.webrtc.VideoEncoder
import org.webrtc.VideoFrame
import org.webrtc.WrappedNativeVideoDecoder
import org.webrtc.WrappedNativeVideoEncoder

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class CodecsTest {
  /**
   * Declared before app, so these codecs exist before boot builds the factories. Kotlin runs init
   * blocks and property initializers in the order they appear.
   */
  init {
    // The device's hardware H.264 encoder and decoder.
    for (encoder in listOf(true, false)) ShadowMediaCodecList.addCodec(
      MediaCodecInfoBuilder.newBuilder().setName("OMX.qcom.video.${if (encoder) "encoder" else "decoder"}.avc")
        .setIsEncoder(encoder).setIsHardwareAccelerated(true)
        .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setIsEncoder(encoder)
          .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC) })
          .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420SemiPlanar))
          .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel31 }))
          .build()).build())
  }
  private val app = boot()
  private val options = WebRTCModuleOptions.getInstance()
  private fun codec(name: String, among: Array<VideoCodecInfo>) = among.first { it.name == name }

  @Test fun hardwareEncodersAreGuardedAndNativeOnesPassThrough() {
    val factory = options.videoEncoderFactory
    val codecs = factory.supportedCodecs
    // H.264 comes from the registered hardware codec, and the other three from WebRTC's native
    // software.
    assertEquals(listOf("H264", "VP8", "VP9", "AV1"), codecs.map { it.name })
    val h264 = factory.createEncoder(codec("H264", codecs))!!
    // Only the hardware codec is wrapped in GuardedEncoder. Native encoders are returned
    // unwrapped.
    assertTrue(h264 is GuardedEncoder && h264.isHardwareEncoder)
    assertTrue(factory.createEncoder(codec("VP8", codecs)) is WrappedNativeVideoEncoder)
  }

  @Test fun aThrowingCodecIsContainedAndJournaledOnce() {
    var releases = 0
    val failing = object : VideoEncoder {
      override fun initEncode(settings: VideoEncoder.Settings, callback: VideoEncoder.Callback): VideoCodecStatus = error("no surface")
      override fun release(): VideoCodecStatus { releases++; error("already released") }
      override fun encode(frame: VideoFrame, info: VideoEncoder.EncodeInfo): VideoCodecStatus = error("codec died")
      override fun setRateAllocation(allocation: VideoEncoder.BitrateAllocation, framerate: Int): VideoCodecStatus = error("rates")
      override fun getScalingSettings() = VideoEncoder.ScalingSettings.OFF
      override fun getImplementationName() = "failing"
    }
    val guarded = GuardedEncoder(app, failing)
    val settings = VideoEncoder.Settings(1, 640, 480, 300, 30, 1, true, VideoEncoder.Capabilities(false))
    // A failed init asks WebRTC to fall back to software. Before that, the guard releases the
    // encoder once and contains that release's own exception.
    assertEquals(VideoCodecStatus.FALLBACK_SOFTWARE, guarded.initEncode(settings) { _, _ -> })
    assertEquals(1, releases)
    // 2×2 NV21 needs 4 luma bytes plus 2 chroma bytes, which is 6.
    val frame = VideoFrame(NV21Buffer(ByteArray(6), 2, 2, null), 0, 0)
    assertEquals(VideoCodecStatus.ERROR, guarded.encode(frame, VideoEncoder.EncodeInfo(arrayOf(EncodedImage.FrameType.VideoFrameDelta))))
    val rates = VideoEncoder.RateControlParameters(VideoEncoder.BitrateAllocation(arrayOf(intArrayOf(300_000))), 30.0)
    assertEquals(VideoCodecStatus.ERROR, guarded.setRates(rates))

    // A fresh guard over the same failing encoder, whose rate failure shows up in the journal
    // below.
    GuardedEncoder(app, failing).setRates(rates)
    // Across both guards, the journal holds exactly these two lines. The encode failure and the
    // other rate failure add nothing. Each line reads "encoder:<stage>-failed:<exception
    // class>:<message>".
    assertEquals(listOf("encoder:init-failed:IllegalStateException:no surface", "encoder:rates-failed:IllegalStateException:rates"),
      journal(app).readLines().map { it.substringAfter(' ') })
  }

  @Test fun theDecoderFactoryIsBuiltOnFirstUse() {
    val factory = options.videoDecoderFactory
    // "inner$delegate" is the backing field Kotlin generates for a by-lazy property named inner.
    val inner = held(factory, "inner\$delegate") as Lazy<*>
    assertFalse(inner.isInitialized())
    val codecs = factory.supportedCodecs
    assertTrue(inner.isInitialized())
    // H.264 appears twice: once from the registered hardware decoder, once from another source.
    assertEquals(listOf("H264", "H264", "VP8", "VP9", "AV1"), codecs.map { it.name })
    val h264 = factory.createDecoder(codec("H264", codecs))!!
    assertEquals("org.webrtc.AndroidVideoDecoder", h264.javaClass.name)
    assertTrue(factory.createDecoder(codec("AV1", codecs)) is WrappedNativeVideoDecoder)
  }
}
