package com.syvivia.kiosk

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/** Sintetiza un tono (seno, cuadrada, triangular o sierra) en PCM de 16 bits y lo toca con AudioTrack. */
object ToneSynth {
  private const val RATE = 44_100

  fun play(freq: Double, durationMs: Int, wave: String, volume: Double) {
    Thread {
      val samples = (RATE.toLong() * durationMs / 1000).toInt().coerceAtLeast(1)
      val amplitude = volume.coerceIn(0.0, 1.0) * Short.MAX_VALUE
      val pcm = ByteArray(samples * 2)
      for (i in 0 until samples) {
        val phase = (freq * i / RATE) % 1.0
        val s = when (wave) {
          "square" -> if (phase < 0.5) 1.0 else -1.0
          "triangle" -> 4 * abs(phase - 0.5) - 1
          "sawtooth" -> 2 * phase - 1
          else -> sin(2 * PI * phase)
        }
        val v = (s * amplitude).toInt()
        pcm[2 * i] = v.toByte() // little endian
        pcm[2 * i + 1] = (v shr 8).toByte()
      }
      val track = AudioTrack.Builder()
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
        .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE)
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
        .setTransferMode(AudioTrack.MODE_STATIC)
        .setBufferSizeInBytes(pcm.size)
        .build()
      try {
        track.write(pcm, 0, pcm.size)
        track.play()
        Thread.sleep(durationMs.toLong())
        track.stop()
      } finally {
        track.release()
      }
    }.start()
  }
}
