/*
 * Gives a character a voice, choosing by the app language each time: recorded clips in Arabic,
 * otherwise an English text-to-speech engine that is created only when the app starts in another
 * language. The engine starts up asynchronously and sets ttsReady from its init callback. Until
 * then, say plays the blop sound instead. While the engine speaks, its progress callbacks open and
 * close the mouth of the last view passed to say. stop halts speech, and release shuts the engine
 * down for good.
 */
package welvara.kids.v4

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import welvara.kids.R
import java.util.Locale
import kotlin.random.Random

/**
 * Gives a character a voice.
 *
 * - In Arabic the character's recorded clips are played (a soft blop when it has none).
 * - Otherwise the device's Text-To-Speech speaks the line in English, falling back to
 *   the blop when no engine is ready.
 */
class Talk(context: Context) {

    enum class Line { HELLO, CHEER }

    private val app = context.applicationContext
    private val main = Handler(Looper.getMainLooper())

    private var tts: TextToSpeech? = null
    /**
     * True only once the engine reports success and accepts US English, since setLanguage returns
     * a negative code for missing or unsupported languages.
     */
    private var ttsReady = false
    /**
     * The view from the last spoken say on the engine path. It is never cleared, so stop still
     * closes its mouth.
     */
    private var speakingView: CompanionView? = null

    init {
        // Arabic is the recorded path; only the other languages need a TTS engine.
        if (!Lang.isArabic(app)) {
            // The callback reads tts null-safely: if it runs before the assignment lands, the
            // missing engine counts as ERROR and ttsReady stays false.
            tts = TextToSpeech(app) { status ->
                ttsReady = status == TextToSpeech.SUCCESS &&
                    (tts?.setLanguage(Locale.US) ?: TextToSpeech.ERROR) >= 0
                tts?.setPitch(1.35f)
                tts?.setSpeechRate(0.95f)
            }.also { engine ->
                engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    // Progress callbacks arrive off the main thread, so view changes are posted to
                    // the main handler.
                    override fun onStart(utteranceId: String?) { main.post { speakingView?.setTalking(true) } }
                    override fun onDone(utteranceId: String?) { main.post { speakingView?.setTalking(false) } }
                    @Deprecated("Deprecated in Java")
                    override fun onError(utteranceId: String?) { main.post { speakingView?.setTalking(false) } }
                })
            }
        }
    }

    /** Speaks for [character] onto [view]. Always answers with some sound. */
    fun say(view: CompanionView, character: Character, line: Line, onDone: (() -> Unit)? = null) {
        // Arabic plays the character's recorded clips.
        if (Lang.isArabic(app)) {
            val voice = character.voice
            if (voice == null) {
                view.speak(R.raw.blop, onDone)
                return
            }
            val audio = when (line) {
                Line.HELLO -> voice.hello
                // One clip picked at random, for example nextInt(3) gives 0, 1 or 2 for three
                // cheers.
                Line.CHEER -> voice.cheers[Random.nextInt(voice.cheers.size)]
            }
            view.speak(audio, onDone)
            return
        }

        val text = when (line) {
            Line.HELLO -> app.getString(R.string.v4_say_hello, app.getString(character.name))
            Line.CHEER -> app.resources.getStringArray(R.array.v4_say_cheers).random()
        }

        val engine = tts
        if (engine != null && ttsReady) {
            speakingView = view   // the mouth follows the audio, via the progress callbacks
            // Progress callbacks are only reported for utterances that carry an id.
            engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "v4_${UtteranceIds.next()}")
            // onDone fires after a fixed 1800 ms, not at the real end of speech. A call flushed by
            // a newer say still runs its own onDone.
            if (onDone != null) main.postDelayed({ onDone() }, 1800)
        } else {
            view.speak(R.raw.blop, onDone)   // no voice on this device: still respond, softly
        }
    }

    fun stop() {
        tts?.stop()
        speakingView?.setTalking(false)
    }

    /**
     * After this tts is null, so non-Arabic say calls fall back to the blop.
     */
    fun release() {
        tts?.shutdown()
        tts = null
    }

    // A monotonically increasing id is all TTS needs to correlate a callback.
    private object UtteranceIds {
        /**
         * Shared by every Talk instance, so ids run v4_1, v4_2 and so on across the whole process.
         */
        private var n = 0
        fun next() = ++n
    }
}
