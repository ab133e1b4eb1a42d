/*
 * Stand-ins de partes del dispositivo que Robolectric deja cortas: el micrófono (la
 * grabación escribe su archivo de salida), una SIM para los SMS (suscripción 1, así
 * SmsManager divide y envía) y dos llamadas del DevicePolicyManager que no
 * hacen nada en Robolectric: el ajuste del sistema (se escribe en Settings.System) y la
 * renuncia a ser propietario del dispositivo.
 */
package com.syvivia.stubs

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.media.MediaRecorder
import android.telephony.SmsManager
import android.provider.Settings
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowSmsManager

@Implements(MediaRecorder::class)
class ShadowRecordingMediaRecorder : ShadowMediaRecorder() {
  private var startedAt = 0L

  @Implementation
  override fun start() {
    super.start()
    startedAt = System.currentTimeMillis()
  }

  /** Escribe silencio (PCM de 8 kHz y 16 bits) por el tiempo grabado. */
  @Implementation
  override fun stop() {
    super.stop()
    val ms = (System.currentTimeMillis() - startedAt).coerceAtLeast(1)
    File(outputPath).writeBytes(ByteArray((ms * 16).toInt()))
  }
}

@Implements(DevicePolicyManager::class)
class ShadowKioskDevicePolicyManager : ShadowDevicePolicyManager() {
  @Implementation
  fun setSystemSetting(admin: ComponentName, setting: String, value: String) {
    Settings.System.putString(RuntimeEnvironment.getApplication().contentResolver, setting, value)
  }

  @Implementation
  fun clearDeviceOwnerApp(packageName: String) = setDeviceOwner(null)
}

@Implements(SmsManager::class)
class ShadowSimSmsManager : ShadowSmsManager() {
  @Implementation
  fun getSubscriptionId(): Int = 1
}
