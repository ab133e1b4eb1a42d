package com.syvivia.kiosk

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.UiThreadUtil

/** Un reconocimiento de voz cada vez con el [SpeechRecognizer] de Android (en el hilo principal). */
object SpeechListener {
  private var recognizer: SpeechRecognizer? = null

  fun grantIfOwner(ctx: Context) = KidTools.grantAllIfOwner(ctx, listOf(Manifest.permission.RECORD_AUDIO))

  fun isAvailable(ctx: Context) = SpeechRecognizer.isRecognitionAvailable(ctx)

  fun hasPermission(ctx: Context) = KidTools.has(ctx, Manifest.permission.RECORD_AUDIO)

  /** Resuelve el mejor texto oído, null si no se entendió nada; rechaza si el reconocedor falla. */
  fun listen(ctx: Context, lang: String, promise: Promise) = UiThreadUtil.runOnUiThread {
    recognizer?.destroy()
    val r = SpeechRecognizer.createSpeechRecognizer(ctx)
    recognizer = r
    r.setRecognitionListener(object : RecognitionListener {
      override fun onResults(results: Bundle?) {
        done(r)
        promise.resolve(results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull())
      }

      override fun onError(error: Int) {
        done(r)
        when (error) {
          SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> promise.resolve(null)
          SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT ->
            promise.reject("SPEECH_ERROR", "Sin conexión para reconocer la voz")
          SpeechRecognizer.ERROR_AUDIO -> promise.reject("SPEECH_ERROR", "No se pudo usar el micrófono")
          SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> promise.reject("SPEECH_ERROR", "El reconocedor está ocupado")
          else -> promise.reject("SPEECH_ERROR", "Error del reconocimiento de voz ($error)")
        }
      }

      override fun onReadyForSpeech(params: Bundle?) {}
      override fun onBeginningOfSpeech() {}
      override fun onRmsChanged(rmsdB: Float) {}
      override fun onBufferReceived(buffer: ByteArray?) {}
      override fun onEndOfSpeech() {}
      override fun onPartialResults(partialResults: Bundle?) {}
      override fun onEvent(eventType: Int, params: Bundle?) {}
    })
    r.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
      .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
      .putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
      .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1))
  }

  /** Deja de escuchar; el reconocedor entrega lo oído hasta ahora. */
  fun stop() = UiThreadUtil.runOnUiThread { recognizer?.stopListening() }

  private fun done(r: SpeechRecognizer) {
    if (recognizer === r) recognizer = null
    r.destroy()
  }
}
