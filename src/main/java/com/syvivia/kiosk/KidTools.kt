package com.syvivia.kiosk

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.media.MediaRecorder
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.telephony.SmsManager
import androidx.core.content.ContextCompat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Las "herramientas" del niño: SMS, ubicación y grabación de voz. Todas se
 * apoyan en los permisos de tiempo de ejecución del propio paquete kiosko
 * (ver [grantAllIfOwner]).
 */
object KidTools {
  val RUNTIME_PERMISSIONS = listOf(
    Manifest.permission.CALL_PHONE,
    Manifest.permission.READ_PHONE_STATE,
    Manifest.permission.RECORD_AUDIO,
    Manifest.permission.SEND_SMS,
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
  )

  /**
   * Como propietario del dispositivo podemos otorgarnos en silencio todos los
   * permisos que necesitamos. Si alguno no se concede, [has] lo detectará.
   */
  fun grantAllIfOwner(ctx: Context, permissions: List<String> = RUNTIME_PERMISSIONS) {
    if (!KioskPolicy.isDeviceOwner(ctx)) return
    val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    permissions.forEach { permission ->
      try {
        dpm.setPermissionGrantState(
          KioskPolicy.admin(ctx),
          ctx.packageName,
          permission,
          DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
        )
      } catch (_: Exception) {
        // Un permiso concreto no disponible en este modelo no debe impedir
        // otorgar el resto.
      }
    }
  }

  fun has(ctx: Context, permission: String) =
    ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED

  /**
   * Envía un SMS a varios destinatarios. Devuelve cuántos quedaron en cola;
   * lanza si falta el permiso.
   */
  @Suppress("DEPRECATION")
  fun sendSms(ctx: Context, numbers: List<String>, text: String): Int {
    if (!has(ctx, Manifest.permission.SEND_SMS)) {
      throw IllegalArgumentException("Falta el permiso de SMS")
    }
    // Number of recipients whose send call did not throw; it does not confirm delivery.
    val sms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      ctx.getSystemService(SmsManager::class.java)
    } else {
      SmsManager.getDefault()
    }
    var sent = 0
    // Each number keeps only digits and '+', so "+34 (600) 12-34" becomes "+346001234". Results
    // under 3 characters are dropped. Duplicates are sent twice
    // and counted twice.
    numbers.map { n -> n.filter { c -> c.isDigit() || c == '+' } }
      .filter { it.length >= 3 }
      .forEach { number ->
        try {
          // If the system returns a null SmsManager, the !! throws inside the try for every
          // number, so the result is 0 rather than an exception.
          sms!!.sendMultipartTextMessage(number, null, sms.divideMessage(text), null, null)
          sent++
        } catch (_: Exception) {
          // Un destinatario inválido no debe impedir el envío a los demás.
        }
      }
    return sent
  }

  /**
   * Obtiene una posición. Pide un fix nuevo (API 30+) y, si no responde a
   * tiempo, vuelve a la última posición conocida.
   */
  fun getLocation(ctx: Context, callback: (Location?) -> Unit) {
    val hasFine = has(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
    if (!hasFine && !has(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)) {
      callback(null)
      return
    }
    val manager = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    if (manager == null) {
      callback(null)
      return
    }
    val providers = listOf(
      LocationManager.GPS_PROVIDER,
      LocationManager.NETWORK_PROVIDER,
      LocationManager.PASSIVE_PROVIDER,
    )
      .filter { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) }
    // Newest fix across the enabled providers, or null when none has one; this is the fallback for
    // every path.
    val last = providers
      .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
      .maxByOrNull { it.time }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && providers.isNotEmpty()) {
      // Se prefiere la red si está disponible.
      val provider = if (providers.contains(LocationManager.NETWORK_PROVIDER))
        // With network disabled this is GPS if enabled, otherwise passive, following the list
        // order.
        LocationManager.NETWORK_PROVIDER else providers.first()
      val delivered = AtomicBoolean(false)
      val signal = CancellationSignal()
      val executor = Executors.newSingleThreadExecutor()
      val handler = Handler(Looper.getMainLooper())
      // Si el fix no llega en 12 s, se usa la última posición conocida.
      handler.postDelayed({
        // Whichever runs first, the 12 s timeout or the fix, sets delivered and answers; the other
        // does nothing. The timeout answers on the main thread and the fix on the executor thread,
        // so callers must not assume a thread. Either way the executor's thread then ends.
        if (delivered.compareAndSet(false, true)) { signal.cancel(); executor.shutdown(); callback(last) }
      }, 12_000L)
      manager.getCurrentLocation(provider, signal, executor) { location ->
        executor.shutdown()
        if (delivered.compareAndSet(false, true)) callback(location ?: last)
      }
    } else {
      callback(last)
    }
  }

  private var recorder: MediaRecorder? = null
  private var recordingFile: File? = null
  private var recordingStart = 0L

  /** Empieza a grabar la voz. Devuelve la ruta del audio. */
  fun startRecording(ctx: Context, prefix: String): String {
    if (!has(ctx, Manifest.permission.RECORD_AUDIO)) {
      throw IllegalArgumentException("Falta el permiso del micrófono")
    }
    // Any previous recording is finished and released first; its file is kept.
    stopRecording() // solo una grabación a la vez
    val name = MediaFiles.safeName(prefix).ifBlank { "voz" }
    // Second resolution: two recordings with the same prefix in one second target the same file.
    val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
    val file = File(MediaFiles.dir(ctx, "voice"), "${name}_$stamp.m4a")
    val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
    // MediaRecorder requires source, then format, then encoder, then output, prepare and start in
    // this order.
    mr.setAudioSource(MediaRecorder.AudioSource.MIC)
    mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
    mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
    mr.setAudioEncodingBitRate(64_000)
    mr.setAudioSamplingRate(44_100)
    // After 180000 ms the recorder stops writing by itself, but the duration reported by
    // stopRecording is wall-clock time, so stopping at 200 s reports 200000.
    mr.setMaxDuration(180_000) // tope: 3 minutos
    mr.setOutputFile(file.absolutePath)
    try {
      mr.prepare()
      mr.start()
    } catch (e: Exception) {
      // Si no arranca (micrófono ocupado, archivo inaccesible), se libera el grabador.
      mr.release()
      throw e
    }
    recorder = mr
    recordingFile = file
    recordingStart = System.currentTimeMillis()
    return file.absolutePath
  }

  /** Para la grabación y devuelve la ruta y duración, o null si no había. */
  fun stopRecording(): Pair<String, Long>? {
    val mr = recorder ?: return null
    val file = recordingFile
    val duration = System.currentTimeMillis() - recordingStart
    try {
      mr.stop()
    } catch (e: Exception) {
      // Si la parada falla, el archivo queda inservible; se descarta.
      file?.delete()
    } finally {
      // Released in finally so the microphone is freed even when stop throws.
      mr.release()
      recorder = null
      recordingFile = null
    }
    // Null when stop failed, since the file was deleted, or when nothing was written.
    return if (file != null && file.exists() && file.length() > 0) file.absolutePath to duration
    else null
  }
}
