package com.soltaren

import android.media.AudioTrack
import android.media.audiofx.DynamicsProcessing
import com.oney.WebRTCModule.WebRTCModuleOptions
import com.soltaren.platform.Leveller
import com.soltaren.platform.LevellerModule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class LevellerTest {
  private val app = boot()
  private val leveller = modules(app)["SoltarenLeveller"] as LevellerModule
  private val playback = held(WebRTCModuleOptions.getInstance().audioDeviceModule, "audioOutput")!!

  private fun effect() = held(Leveller, "dp") as DynamicsProcessing
  private fun band() = effect().getMbcBandByChannelIndex(0, 0)

  @Test fun playbackStartBuildsTheEffectThatIsRetunedAndStopWaits() {
    leveller.setWanted(true)
    assertEquals("waiting", settle(leveller::state))

    ShadowAudioTrack.setMinBufferSize(4_096) // a device's; 10 ms of 48 kHz stereo is 1,920 bytes
    assertEquals(4_096, engine(playback, "initPlayout", 48_000, 2, 1.0))
    val track = held(playback, "audioTrack") as AudioTrack
    // A device gives each new track a session; Robolectric's AudioTrack leaves it at 0.
    AudioTrack::class.java.getDeclaredField("mSessionId").apply { isAccessible = true }.setInt(track, 41)
    engine(playback, "startPlayout")
    // WebRTC reports the start from its own playout thread.
    assertEquals("on:time", eventually { settle(leveller::state).takeIf { it != "waiting" } })
    assertEquals(41, held(Leveller, "session"))
    assertEquals(8f, band().postGain, 0.01f)

    leveller.setGain(0.5)
    assertEquals(2f, band().postGain, 0.05f)
    leveller.setStrength("loudest")
    assertEquals(3f, band().ratio)
    leveller.setStrength("strong")
    assertEquals(5f, band().ratio)

    engine(playback, "stopPlayout")
    assertEquals("waiting", settle(leveller::state))
  }

  @Test fun aTrackThatCannotBeReachedIsReportedOnlyWhenWanted() {
    leveller.setWanted(false)
    engine(playback, "doAudioTrackStateCallback", 0)
    assertEquals("off", settle(leveller::state))
    leveller.setWanted(true)
    engine(playback, "doAudioTrackStateCallback", 0)
    assertEquals("failed:no-track", settle(leveller::state))
  }
}
