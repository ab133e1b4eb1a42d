package com.syvivia.kiosk

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.provider.Settings
import android.view.WindowManager
import kotlin.math.roundToInt

/**
 * Brillo de la pantalla. Como propietario cambia el ajuste de todo el sistema;
 * si no, solo la ventana de la actividad actual.
 */
object Brightness {
  /** (nivel 0..1, ¿automático?) del ajuste del sistema. */
  fun get(ctx: Context): Pair<Float, Boolean> {
    val cr = ctx.contentResolver
    val level = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, 128) / 255f
    val auto = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE,
      Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
    return level to auto
  }

  /** Devuelve si el cambio fue de todo el sistema. */
  fun set(activity: Activity?, ctx: Context, level: Float): Boolean {
    val value = level.coerceIn(0f, 1f)
    if (setSystem(ctx, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)) {
      setSystem(ctx, Settings.System.SCREEN_BRIGHTNESS, (value * 255).roundToInt())
      return true
    }
    setWindow(activity, value)
    return false
  }

  fun setAuto(activity: Activity?, ctx: Context, auto: Boolean): Boolean {
    val mode = if (auto) Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
    else Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
    if (setSystem(ctx, Settings.System.SCREEN_BRIGHTNESS_MODE, mode)) return true
    // Sin propietario: la ventana sigue al sistema (automático) o fija el nivel actual.
    setWindow(activity, if (auto) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE else get(ctx).first)
    return false
  }

  private fun setSystem(ctx: Context, setting: String, value: Int): Boolean {
    if (!KioskPolicy.isDeviceOwner(ctx)) return false
    val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    dpm.setSystemSetting(KioskPolicy.admin(ctx), setting, value.toString())
    return true
  }

  private fun setWindow(activity: Activity?, value: Float) {
    activity?.runOnUiThread {
      activity.window.attributes = activity.window.attributes.apply { screenBrightness = value }
    }
  }
}
