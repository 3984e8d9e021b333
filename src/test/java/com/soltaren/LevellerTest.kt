/*
 * Tests the leveller through its JS module against WebRTC's real playback object. Wanting the
 * leveller leaves it waiting until playback starts. The start builds a DynamicsProcessing effect
 * on the track's session, which gain and strength then retune. Stopping playback releases it and
 * returns to waiting.
 */
package com.soltaren

import android.media.audiofx.DynamicsProcessing
import com.soltaren.platform.Leveller
import com.soltaren.platform.LevellerModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class LevellerTest {
  private val app = boot()
  private val leveller = modules(app)["SoltarenLeveller"] as LevellerModule

  /**
   * Leveller's private effect, which is null whenever none is built.
   */
  private fun effect() = held(Leveller, "dp") as DynamicsProcessing
  private fun band() = effect().getMbcBandByChannelIndex(0, 0)

  @Test fun playbackStartBuildsTheEffectThatIsRetunedAndStopWaits() {
    leveller.setWanted(true)
    assertEquals("waiting", settle(leveller::state))
    // A gain set while waiting is kept when the effect is built.
    leveller.setGain(0.5)

    // startPlayback gives the track session 41, so the test can check which session the effect was
    // attached to.
    val playback = startPlayback(41)
    // WebRTC reports the start from its own playout thread.
    assertEquals("on:time", eventually { settle(leveller::state).takeIf { it != "waiting" } })
    assertEquals(41, held(Leveller, "session"))
    // A gain of 0.5, set while waiting, shows up as a post-gain of about 2 once the effect exists.
    assertEquals(2f, band().postGain, 0.05f)

    leveller.setGain(1.0)
    // A gain of 1.0 maps to a post-gain of 8.
    assertEquals(8f, band().postGain, 0.01f)
    leveller.setStrength("loudest")
    // Strength maps to the compressor ratio: "loudest" is 3 and "strong" is 5.
    assertEquals(3f, band().ratio)
    leveller.setStrength("strong")
    assertEquals(5f, band().ratio)

    engine(playback, "stopPlayout")
    // Stopping releases the effect but keeps the leveller wanted, so the next start builds a new
    // one.
    assertEquals("waiting", settle(leveller::state))
    assertNull(held(Leveller, "dp"))
  }

  @Test fun aTrackThatCannotBeReachedIsReportedOnlyWhenWanted() {
    val playback = playback()
    leveller.setWanted(false)
    // No track was built in this test, so the callback finds none. That only counts as a failure
    // while the leveller is wanted.
    engine(playback, "doAudioTrackStateCallback", 0)
    assertEquals("off", settle(leveller::state))
    leveller.setWanted(true)
    engine(playback, "doAudioTrackStateCallback", 0)
    assertEquals("failed:no-track", settle(leveller::state))
  }
}
