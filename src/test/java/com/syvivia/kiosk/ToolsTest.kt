/*
 * Covers the device tools the module exposes: speech recognition, brightness, SMS, location,
 * battery, torch, text to speech and tone playback. Each test first shows the refusal or fallback
 * when a permission, service or piece of hardware is missing. It then supplies that through
 * Robolectric shadows and checks what the module asks of the platform. Results return through
 * promises, except speech and tones, which are checked on the shadows directly.
 */
package com.syvivia.kiosk

import android.Manifest
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableMap
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

class ToolsTest : HostTest() {
  @Test
  fun listenResolvesTheRecognisedText() {
    // Without microphone permission, listening rejects with NO_PERMISSION.
    assertEquals("NO_PERMISSION", code { module.listen("es-ES", it) })
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // Recognition counts as unavailable until some recognition service resolves.
    assertFalse((call { module.getSpeechStatus(it) } as ReadableMap).getBoolean("available"))
    shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
      ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.voz"; name = "com.voz.S" } })
    assertTrue((call { module.getSpeechStatus(it) } as ReadableMap).getBoolean("available"))
    // idle lets the recogniser be created on the main thread; the first of the results, "hola",
    // becomes the resolved text.
    val heard = call { promise ->
      module.listen("es-ES", promise)
      idle()
      val recognizer = Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
      assertEquals("es-ES", recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
      recognizer.triggerOnResults(Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("hola", "ola"))
      })
    }
    assertEquals("hola", heard)
    // A recogniser error rejects the promise with SPEECH_ERROR.
    val failed = call { promise ->
      module.listen("es-ES", promise)
      idle()
      Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        .triggerOnError(SpeechRecognizer.ERROR_NETWORK)
    }
    assertEquals("SPEECH_ERROR", (failed as Rejected).code)
  }

  @Test
  fun brightnessIsSystemWideAsOwnerElseTheWindow() {
    val activity = activity()
    // Without device ownership, only the window brightness changes and the call resolves false.
    assertEquals(false, call { module.setBrightness(0.25, it) })
    assertEquals(0.25f, activity.window.attributes.screenBrightness, 0.001f)
    makeOwner()
    assertEquals(true, call { module.setBrightness(0.5, it) })
    // As owner, 0.5 becomes a system setting on the 0 to 255 scale: 0.5 * 255 = 127.5, stored as
    // 128.
    assertEquals(128, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS))
    assertEquals(true, call { module.setAutoBrightness(true, it) })
    val status = call { module.getBrightness(it) } as ReadableMap
    assertTrue(status.getBoolean("auto") && status.getBoolean("system"))
    // The level is read back as 128 / 255, about 0.502, together with the auto and system flags.
    assertEquals(128 / 255.0, status.getDouble("level"), 0.001)
  }

  @Test
  fun smsGoesToEveryNumber() {
    val numbers = JavaOnlyArray.of("600111222", "+34 (600) 333-444")
    // Without the SEND_SMS permission, sending rejects with SMS_ERROR.
    assertEquals("SMS_ERROR", code { module.sendSms(numbers, "hola", it) })
    shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
    // The call resolves with the count of numbers sent to; the last one loses its spaces,
    // parentheses and dash, becoming +34600333444.
    assertEquals(2, call { module.sendSms(numbers, "hola", it) })
    val sms = shadowOf(app.getSystemService(android.telephony.SmsManager::class.java))
    assertEquals("+34600333444", sms.lastSentMultipartTextMessageParams.destinationAddress)
    assertEquals(listOf("hola"), sms.lastSentMultipartTextMessageParams.parts)
  }

  @Test
  fun locationFromAFixOrTheLastKnownAfterTheTimeout() {
    // Without location permission the call resolves null.
    assertNull(call { module.getLocation(it) })
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val manager = shadowOf(app.getSystemService(LocationManager::class.java))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20)) // la última posición ya es vieja
    manager.setLastKnownLocation(LocationManager.GPS_PROVIDER,
      Location(LocationManager.GPS_PROVIDER).apply { latitude = 41.0; longitude = 2.0 })
    // Advancing 12 s during the call lets the wait for a fresh fix run out, so the last known
    // position is returned.
    val last = call { module.getLocation(it); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12)) }
    assertEquals(41.0, (last as ReadableMap).getDouble("lat"), 1e-9)
    val fix = call { promise ->
      module.getLocation(promise)
      // A fresh fix delivered during the wait resolves with its latitude, longitude and accuracy.
      manager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 40.4; longitude = -3.7; accuracy = 5f
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
      })
    } as ReadableMap
    assertEquals(listOf(40.4, -3.7, 5.0), listOf("lat", "lng", "accuracy").map { fix.getDouble(it) })
  }

  @Test
  fun batteryLevelAndCharging() {
    // A level of 50 on a scale of 200 is 25 percent, and a plugged value of 1 counts as charging.
    app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50)
      .putExtra(BatteryManager.EXTRA_SCALE, 200).putExtra(BatteryManager.EXTRA_PLUGGED, 1))
    val battery = call { module.getBattery(it) } as ReadableMap
    assertEquals(25, battery.getInt("level"))
    assertTrue(battery.getBoolean("charging"))
  }

  @Test
  fun torchOnlyWithAFlash() {
    // With no camera, the torch is reported absent and turning it on rejects with NO_FLASH.
    assertEquals(false, call { module.hasFlashlight(it) })
    assertEquals("NO_FLASH", code { module.setFlashlight(true, it) })
    val cameras = app.getSystemService(CameraManager::class.java)
    val withFlash = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(withFlash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
    // Camera "0" reports a flash, so the torch becomes available and is switched on for that id.
    shadowOf(cameras).addCamera("0", withFlash)
    assertEquals(true, call { module.hasFlashlight(it) })
    assertEquals(true, call { module.setFlashlight(true, it) })
    assertTrue(shadowOf(cameras).getTorchMode("0"))
  }

  @Test
  fun readAloudInSpanishOrTheGivenLanguage() {
    // Speech waits for a successful engine init and then speaks in Spanish by default.
    module.speak("hola")
    val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    tts.onInitListener.onInit(TextToSpeech.SUCCESS)
    assertEquals("hola", tts.lastSpokenText)
    assertEquals("es", tts.currentLanguage.language)
    // "en-US" is turned into Locale.US for this utterance.
    module.speakLang("hello", "en-US")
    assertEquals("hello", tts.lastSpokenText)
    assertEquals(Locale.US, tts.currentLanguage)
    module.stopSpeaking()
    assertTrue(tts.isStopped)
  }

  @Test
  fun toneIsSynthesisedAtTheAskedLength() {
    val written = ByteArrayOutputStream()
    // Every PCM chunk written to an AudioTrack is collected; the lock matters because the module
    // writes from another thread.
    ShadowAudioTrack.addAudioDataListener { _, data, _ ->
      synchronized(written) { written.write(data) }
    }
    module.playTone(440.0, 100, "square", 0.5)
    // 100 ms at 44100 Hz is 4410 samples of 2 bytes each, so 8820 bytes in all.
    waitFor { synchronized(written) { written.size() } >= 8_820 }
    val pcm = synchronized(written) { written.toByteArray() }
    assertEquals(4_410 * 2, pcm.size)
    // The first sample is read little-endian; a square wave at volume 0.5 gives 0.5 * 32767 =
    // 16383.5, truncated to 16383.
    assertEquals(16_383, (pcm[0].toInt() and 0xFF) or (pcm[1].toInt() shl 8))
  }
}
