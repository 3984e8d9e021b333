package com.soltaren

import android.content.Context
import android.media.AudioTrack
import com.soltaren.platform.Leveller
import org.webrtc.audio.JavaAudioDeviceModule

/** Builds the JavaAudioDeviceModule and, when playout starts, reports the
 *  playback AudioTrack's session id and channel count to [Leveller]. WebRTC
 *  does not expose that track, so it is read by reflection; any failure is
 *  reported as unreachable rather than thrown. */
object LevelledAudio {
    fun deviceModule(ctx: Context): JavaAudioDeviceModule {
        // A one-slot holder lets the callback, which is built before the module exists, reach the
        // module once it is created.
        val built = arrayOfNulls<JavaAudioDeviceModule>(1)
        val adm = JavaAudioDeviceModule.builder(ctx)
            .setEnableVolumeLogger(false)
            .setAudioTrackStateCallback(object : JavaAudioDeviceModule.AudioTrackStateCallback {
                override fun onWebRtcAudioTrackStart() {
                    val module = built[0]
                    // A start that arrives before the module is stored is reported as "no-module"
                    // instead of being dropped.
                    if (module == null) {
                        Leveller.trackUnreachable("no-module")
                        return
                    }
                    try {
                        val track = playbackTrack(module)
                        if (track == null) {
                            Leveller.trackUnreachable("no-track")
                        } else {
                            Leveller.trackStarted(track.audioSessionId, track.channelCount)
                        }
                    } catch (e: Exception) {
                        // Reflection failures, such as a renamed field, are reported by exception
                        // class name and never thrown into WebRTC's playout thread.
                        Leveller.trackUnreachable(e.javaClass.simpleName)
                    }
                }
                override fun onWebRtcAudioTrackStop() = Leveller.trackStopped()
            })
            .createAudioDeviceModule()
        built[0] = adm
        return adm
    }

    // Reads the module's private audioOutput and its private audioTrack; a
    // missing field throws, which the caller reports as unreachable.
    internal fun playbackTrack(module: JavaAudioDeviceModule): AudioTrack? {
        val outputField = JavaAudioDeviceModule::class.java.getDeclaredField("audioOutput")
        outputField.isAccessible = true
        // A null output yields null, which the caller reports as "no-track".
        val audioOutput = outputField.get(module) ?: return null
        val trackField = audioOutput.javaClass.getDeclaredField("audioTrack")
        trackField.isAccessible = true
        // A value that is not an AudioTrack also yields null instead of throwing.
        return trackField.get(audioOutput) as? AudioTrack
    }
}
