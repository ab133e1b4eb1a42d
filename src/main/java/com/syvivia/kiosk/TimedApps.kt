package com.syvivia.kiosk

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/**
 * Apps abiertas durante un tiempo: entran al lock task mientras dura y, al
 * acabar, el kiosko vuelve al frente. El aviso lo da AlarmManager, así llega
 * aunque la app esté en segundo plano.
 */
object TimedApps {
  private const val PREF_ACTIVE = "timed.package"

  fun activePackage(ctx: Context): String? = KioskStore.getPref(ctx, PREF_ACTIVE)?.ifBlank { null }

  fun launch(ctx: Context, packageName: String, seconds: Int) {
    val intent = ctx.packageManager.getLaunchIntentForPackage(packageName)
      ?: throw IllegalArgumentException("La app no se puede abrir")
    KioskStore.setPref(ctx, PREF_ACTIVE, packageName)
    KioskPolicy.updateLockTaskPackages(ctx)
    ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    val am = ctx.getSystemService(AlarmManager::class.java)
    am.setExactAndAllowWhileIdle(
      AlarmManager.ELAPSED_REALTIME_WAKEUP,
      SystemClock.elapsedRealtime() + seconds * 1000L,
      PendingIntent.getBroadcast(ctx, 0, Intent(ctx, Receiver::class.java), PendingIntent.FLAG_IMMUTABLE),
    )
  }

  /** Se acabó el tiempo: la app sale del lock task y vuelve el kiosko. */
  class Receiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
      KioskStore.setPref(ctx, PREF_ACTIVE, "")
      KioskPolicy.updateLockTaskPackages(ctx)
      KioskPolicy.bringToFront(ctx)
    }
  }
}
