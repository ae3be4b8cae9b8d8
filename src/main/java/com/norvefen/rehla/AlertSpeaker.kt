package com.norvefen.rehla

import android.content.Context
import android.media.AudioAttributes
import android.speech.tts.TextToSpeech
import java.util.Locale

// Speaks short Arabic alert lines through the platform text-to-speech engine.
// If the engine fails to initialize, alerts simply stay silent.
object AlertSpeaker {
    private var tts: TextToSpeech? = null
    private var ready = false
    private var pending: String? = null

    fun available(): Boolean = ready

    // A line requested before the engine is ready is kept as pending; only the
    // latest one is spoken once initialization succeeds.
    fun speak(ctx: Context, text: String) {
        if (text.isBlank()) return
        val app = ctx.applicationContext
        val t = tts
        if (t == null) {
            pending = text
            // Only the first call creates the engine. Later calls while it is still starting
            // replace the pending line.
            tts = TextToSpeech(app) { status ->
                ready = status == TextToSpeech.SUCCESS
                // On failure tts stays non-null and ready stays false, so no later call retries
                // and all alerts stay silent.
                if (!ready) return@TextToSpeech
                tts?.let {
                    it.language = Locale("ar")
                    it.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build(),
                    )
                    val queued = pending
                    pending = null
                    // QUEUE_FLUSH cuts off whatever is being spoken, so a newer alert replaces an
                    // older one.
                    if (queued != null) it.speak(queued, TextToSpeech.QUEUE_FLUSH, null, "rehla")
                }
            }
        } else if (ready) {
            t.speak(text, TextToSpeech.QUEUE_FLUSH, null, "rehla")
        } else pending = text
    }
}
