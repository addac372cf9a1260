/*
 * Gives one screen a single way to respond to the child: cheers, greetings, single clips and
 * English lines. Each method picks its output in order: the companion face when there is one, then
 * a recorded clip, then the text-to-speech engine, which is created on first use. lastVoice
 * records when something was last spoken, so cheer can fall back to a wave instead of talking
 * again too soon. stop silences every output; release also frees Talk and the speech engine.
 */
package welvara.kids.v4

import android.app.Activity
import android.media.MediaPlayer
import android.os.SystemClock
import android.speech.tts.TextToSpeech

import java.util.Locale

import welvara.kids.R

/**
 * Speaking for the current companion: through its face when one is shown, otherwise
 * with its recorded voice in Arabic, or text-to-speech with raised pitch in English.
 */
class Cheer(private val activity: Activity, private val kid: CompanionView?) {

    private var player: MediaPlayer? = null
    private var lastVoice = 0L
    private val talk = Talk(activity)
    private var tts: TextToSpeech? = null
    private var ttsReady = false

    /** Play a clip and call back when it ends; calls back at once if it could not be played. */
    private fun play(clip: Int, onDone: (() -> Unit)? = null) {
        // Stops any clip still playing before starting the next, so at most one plays at a time.
        player?.release()
        val p = runCatching { MediaPlayer.create(activity, clip) }.getOrNull()
        if (p == null) { onDone?.invoke(); return }
        player = p
        p.setOnCompletionListener {
            it.release()
            // The field is cleared only if no newer clip has replaced this one in the meantime.
            if (player === it) player = null
            onDone?.invoke()
        }
        p.start()
    }

    /** A small wave, without a voice. */
    fun react() {
        kid?.wave(800)
    }

    /** A spoken cheer. Within [gapMs] of the last line the companion only waves. */
    fun cheer(gapMs: Long = 6000L) {
        val now = SystemClock.uptimeMillis()
        // Example with the default gap: a cheer 4 s after the last line only waves, while one 7 s
        // after speaks and resets the clock.
        if (now - lastVoice < gapMs) { react(); return }
        lastVoice = now
        val companion = Characters.current(activity) ?: return
        val face = kid

        // The face speaks in its own voice.
        if (face != null) {
            face.wave(1600)
            talk.say(face, companion, Talk.Line.CHEER)
            return
        }

        // No face: speak with the companion's recorded voice.
        val voice = companion.voice
        // Recorded cheers are used only in Arabic; any other language falls through to the English
        // cheer lines.
        if (Lang.isArabic(activity) && voice != null) {
            play(voice.cheers.random())
            return
        }

        val lines = activity.resources.getStringArray(R.array.v4_say_cheers)
        sayEnglish(lines.random())
    }

    /**
     * Greet the child. A section with a recorded greeting uses it; otherwise a shown face
     * waves and says its hello line.
     */
    fun hello(section: String? = null) {
        // A clip id of 0 means there is no recorded greeting for that section key.
        if (section != null && SectionVoice.clip(activity, "sec_$section") != 0) {
            lastVoice = SystemClock.uptimeMillis()
            SectionVoice.greet(activity, kid, section)
            return
        }
        val face = kid ?: return
        lastVoice = SystemClock.uptimeMillis()
        face.wave(1800)
        val companion = Characters.current(activity) ?: return
        talk.say(face, companion, Talk.Line.HELLO)
    }

    /** Speak a clip, and the face voices it if one is standing there. */
    fun say(clip: Int, onDone: (() -> Unit)? = null) {
        lastVoice = SystemClock.uptimeMillis()
        val face = kid
        if (face != null) {
            face.wave(1200)
            face.speak(clip, onDone)
        } else {
            play(clip, onDone)
        }
    }

    /** An English line, spoken with text-to-speech at a raised pitch. */
    fun sayEnglish(text: String) {
        val face = kid
        lastVoice = SystemClock.uptimeMillis()
        face?.wave(1200)

        val engine = tts
        // The first call creates the engine and speaks from its init callback; the mouth pulse
        // below is skipped on this path.
        if (engine == null) {
            // Speak once the engine is up.
            tts = TextToSpeech(activity.applicationContext) { status ->
                ttsReady = status == TextToSpeech.SUCCESS
                if (ttsReady) {
                    tts?.language = Locale.US
                    tts?.setPitch(1.30f)
                    tts?.setSpeechRate(0.85f)
                    tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "v4c")
                }
            }
            return
        }
        // If the engine failed to start, later calls stay silent but still wave and move the
        // mouth.
        if (ttsReady) tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "v4c")
        // The mouth moves for a short pulse while the line is spoken.
        if (face != null) {
            face.setTalking(true)
            face.postDelayed({ face.setTalking(false) }, 900)
        }
    }

    fun stop() {
        talk.stop()
        kid?.stopSpeaking()
        tts?.stop()
        player?.release()
        player = null
    }

    /**
     * Stops all output first, then frees Talk and the engine; a later sayEnglish would create a
     * new engine.
     */
    fun release() {
        stop()
        talk.release()
        tts?.shutdown()
        tts = null
    }
}
