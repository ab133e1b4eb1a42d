package com.syvivia.kiosk

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.telecom.TelecomManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

/** Llamadas del niño: permiso, marcado directo y vuelta al kiosko al colgar. */
object PhoneCalls {
  private val CALL_PERMISSIONS = listOf(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)

  // Paquetes del sistema que pintan la llamada en curso.
  private val IN_CALL_PACKAGES = setOf(
    "com.android.server.telecom",
    "com.android.incallui",
    "com.android.phone",
    "com.android.dialer",
    "com.google.android.dialer",
  )

  @Volatile
  private var watching = false

  fun hasTelephony(ctx: Context) = ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)

  fun hasCallPermission(ctx: Context) = KidTools.has(ctx, Manifest.permission.CALL_PHONE)

  /** La norma que escribe `setCallsEnabled`. */
  fun isEnabled(ctx: Context) = KioskStore.getPref(ctx, "rule.callsEnabled") == "true"

  fun grantPermissionsIfOwner(ctx: Context) = KidTools.grantAllIfOwner(ctx, CALL_PERMISSIONS)

  fun placeCall(ctx: Context, number: String) {
    val digits = number.filter { it.isDigit() || it in "+*#" }
    require(digits.isNotEmpty()) { "Número no válido" }
    watchCallEnd(ctx)
    ctx.startActivity(Intent(Intent.ACTION_CALL, Uri.fromParts("tel", digits, null))
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
  }

  /** Vigila el estado del teléfono: al terminar una llamada vuelve [com.syvivia.MainActivity] al frente. */
  @Suppress("DEPRECATION")
  fun watchCallEnd(ctx: Context) {
    if (watching) return
    watching = true
    val app = ctx.applicationContext
    Handler(Looper.getMainLooper()).post {
      val tm = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
      tm.listen(object : PhoneStateListener() {
        private var inCall = false

        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
          if (state != TelephonyManager.CALL_STATE_IDLE) inCall = true
          else if (inCall) {
            inCall = false
            KioskPolicy.bringToFront(app)
          }
        }
      }, PhoneStateListener.LISTEN_CALL_STATE)
    }
  }

  /** Con las llamadas activas, el marcador por defecto y las pantallas de llamada del sistema. */
  fun lockTaskPackages(ctx: Context): Set<String> {
    if (!isEnabled(ctx)) return emptySet()
    val dialer = (ctx.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager)?.defaultDialerPackage
    return IN_CALL_PACKAGES + setOfNotNull(dialer)
  }
}
