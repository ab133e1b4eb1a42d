package com.syvivia.kiosk

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.UserManager
import android.util.Log
import com.syvivia.MainActivity

/**
 * Aplica y retira, vía el [DevicePolicyManager], todo lo que convierte este
 * paquete en kiosko: lock task, pantalla de inicio, ajustes bloqueados, barra
 * de estado deshabilitada y la lista de apps iniciables.
 *
 * Todo esto solo funciona cuando el paquete es *Device Owner*
 * (`dpm.isDeviceOwnerApp`). Si no lo es, estas llamadas no hacen nada.
 */
object KioskPolicy {
  private const val TAG = "KioskPolicy"

  // Restricciones de usuario aplicadas en modo kiosko.
  private val RESTRICTIONS = listOf(
    UserManager.DISALLOW_FACTORY_RESET, // no borrar el dispositivo
    UserManager.DISALLOW_SAFE_BOOT, // no arrancar en modo seguro
    UserManager.DISALLOW_ADD_USER, // no crear usuarios nuevos
    UserManager.DISALLOW_UNINSTALL_APPS, // no desinstalar apps
    UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA, // no montar medios físicos
    UserManager.DISALLOW_USB_FILE_TRANSFER,
    UserManager.DISALLOW_CONFIG_DATE_TIME, // no cambiar fecha y hora
  )

  // Instaladores del sistema que se permiten dentro del lock task.
  private val INSTALLER_PACKAGES = setOf(
    "com.android.packageinstaller",
    "com.google.android.packageinstaller",
    "com.miui.packageinstaller",
    "com.miui.securitycenter",
  )

  private fun dpm(ctx: Context) =
    ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

  fun admin(ctx: Context) = ComponentName(ctx, KioskAdminReceiver::class.java)

  fun isDeviceOwner(ctx: Context): Boolean = dpm(ctx).isDeviceOwnerApp(ctx.packageName)

  fun isAdminActive(ctx: Context): Boolean = dpm(ctx).isAdminActive(admin(ctx))

  /** Estado del *lock task*: "locked", "pinned" o "none". */
  fun lockTaskState(ctx: Context): String {
    val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    return when (am.lockTaskModeState) {
      ActivityManager.LOCK_TASK_MODE_LOCKED -> "locked" // kiosko gestionado
      ActivityManager.LOCK_TASK_MODE_PINNED -> "pinned" // fijado desde recientes
      else -> "none"
    }
  }

  /**
   * Recalcula la lista de paquetes anclables (lock task) a partir de las apps
   * de la lista blanca. Llamar siempre que ésta cambie.
   */
  fun updateLockTaskPackages(ctx: Context) {
    if (!isDeviceOwner(ctx)) return
    // Set union removes duplicates. This package is always included so the kiosk itself stays
    // pinnable, plus call, timed-app and installer packages.
    val packages = (setOf(ctx.packageName) + KioskStore.getAllowedPackages(ctx) +
      PhoneCalls.lockTaskPackages(ctx) + setOfNotNull(TimedApps.activePackage(ctx)) +
      INSTALLER_PACKAGES).toTypedArray()
    dpm(ctx).setLockTaskPackages(admin(ctx), packages)
  }

  /**
   * Añade *temporalmente* otro paquete a la lista de paquetes anclables para
   * que pueda abrirse dentro del lock task. Se revierte con
   * [updateLockTaskPackages].
   */
  fun allowPackageTemporarily(ctx: Context, pkg: String) {
    if (!isDeviceOwner(ctx)) return
    // Must mirror the list in updateLockTaskPackages; its next call rebuilds without pkg, which
    // removes it again.
    val packages = (setOf(ctx.packageName, pkg) + KioskStore.getAllowedPackages(ctx) +
      PhoneCalls.lockTaskPackages(ctx) + setOfNotNull(TimedApps.activePackage(ctx)) +
      INSTALLER_PACKAGES).toTypedArray()
    dpm(ctx).setLockTaskPackages(admin(ctx), packages)
  }

  /**
   * Aplica el endurecimiento completo de kiosko. Seguro de re-llamar tras
   * cambios (p. ej. nueva app en la lista blanca).
   */
  fun applyKioskPolicies(ctx: Context) {
    if (!isDeviceOwner(ctx)) return
    val dpm = dpm(ctx)
    val admin = admin(ctx)
    // A single try: if one step throws, the later steps are skipped and only logged. Each step
    // sets state rather than toggling it, so calling again repeats the same result.
    try {
      // 1) Paquetes autorizados al lock task (nosotros + la lista blanca).
      updateLockTaskPackages(ctx)
      // 2) Features del lock task: nada de UI del sistema/notificaciones,
      //    pero el menú de apagado y Home sí.
      dpm.setLockTaskFeatures(
        admin,
        DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS or
          DevicePolicyManager.LOCK_TASK_FEATURE_HOME,
      )
      // 3) Pantalla de inicio = este paquete. Así el botón Home del sistema
      //    nos devuelve aquí en lugar de al launcher de Android.
      val home = IntentFilter(Intent.ACTION_MAIN).apply {
        addCategory(Intent.CATEGORY_HOME)
        addCategory(Intent.CATEGORY_DEFAULT)
      }
      // Persistent until cleared by clearKioskPolicies, so Home keeps resolving to MainActivity
      // after reboot.
      dpm.addPersistentPreferredActivity(admin, home, ComponentName(ctx, MainActivity::class.java))
      // 4) Restricciones de usuario contra el sistema.
      RESTRICTIONS.forEach { dpm.addUserRestriction(admin, it) }
      // 5) Congelar la barra de estado (nadie baja la cortina de notificaciones).
      dpm.setStatusBarDisabled(admin, true)
    } catch (e: Exception) {
      Log.e(TAG, "No se pudieron aplicar las políticas de kiosko", e)
    }
  }

  /** Retira todas las políticas de kiosko. */
  fun clearKioskPolicies(ctx: Context) {
    if (!isDeviceOwner(ctx)) return
    val dpm = dpm(ctx)
    val admin = admin(ctx)
    try {
      dpm.clearPackagePersistentPreferredActivities(admin, ctx.packageName)
      RESTRICTIONS.forEach { dpm.clearUserRestriction(admin, it) }
      dpm.setStatusBarDisabled(admin, false)
      // 0 turns every lock task feature off.
      dpm.setLockTaskFeatures(admin, 0)
      // The list shrinks to this package only, so other apps can no longer start inside lock task.
      dpm.setLockTaskPackages(admin, arrayOf(ctx.packageName))
    } catch (e: Exception) {
      Log.e(TAG, "No se pudieron retirar las políticas de kiosko", e)
    }
  }

  /** Trae [MainActivity] al frente (fin de llamada, de tiempo o alarma). */
  fun bringToFront(ctx: Context) {
    ctx.startActivity(
      Intent(ctx, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
    )
  }

  fun startLockTask(activity: Activity) {
    // Skips when already locked or pinned. A permitted package enters locked mode; otherwise
    // Android pins the task with user confirmation.
    if (lockTaskState(activity) != "none") return
    try {
      activity.startLockTask()
    } catch (e: Exception) {
      Log.e(TAG, "startLockTask falló", e)
    }
  }

  fun stopLockTask(activity: Activity) {
    if (lockTaskState(activity) == "none") return
    try {
      activity.stopLockTask()
    } catch (e: Exception) {
      Log.e(TAG, "stopLockTask falló", e)
    }
  }

  /**
   * Quita el modo dueño de dispositivo: apaga el flag de kiosko, limpia sus
   * políticas, sale del lock task y, si el paquete sigue siendo dueño,
   * renuncia a ese privilegio vía DPM.
   */
  fun removeDeviceOwner(activity: Activity) {
    // Policies are cleared while still owner; after clearDeviceOwnerApp the isDeviceOwner checks
    // return early and nothing could be undone.
    KioskStore.setKioskEnabled(activity, false)
    clearKioskPolicies(activity)
    stopLockTask(activity)
    if (isDeviceOwner(activity)) {
      @Suppress("DEPRECATION")
      dpm(activity).clearDeviceOwnerApp(activity.packageName)
    }
  }
}
