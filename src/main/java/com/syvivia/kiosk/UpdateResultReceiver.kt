package com.syvivia.kiosk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/** Recibe el resultado de la sesión de [PackageInstaller] que abre [Updater]. */
class UpdateResultReceiver : BroadcastReceiver() {
  override fun onReceive(ctx: Context, intent: Intent) {
    val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
    when (status) {
      PackageInstaller.STATUS_PENDING_USER_ACTION -> {
        // El sistema pide confirmación: se abre su pantalla.
        @Suppress("DEPRECATION")
        val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
        ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }
      PackageInstaller.STATUS_SUCCESS -> KioskStore.setPref(ctx, Updater.PREF_STATUS, "Actualización instalada")
      else -> KioskStore.setPref(ctx, Updater.PREF_STATUS,
        "Error: ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "instalación fallida ($status)"}")
    }
  }
}
