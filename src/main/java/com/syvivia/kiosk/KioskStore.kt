package com.syvivia.kiosk

import android.content.Context
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Estado persistente del kiosko en SharedPreferences: PIN del padre (con sal y
 * hash), intentos fallidos y bloqueo, correo y código de recuperación, modo
 * kiosko, lista blanca y preferencias de la app. La sesión de padre vive solo
 * en la memoria del proceso.
 */
object KioskStore {
  const val MAX_ATTEMPTS = 5
  const val LOCK_MS = 5 * 60 * 1000L // bloqueo tras agotar los intentos
  const val RECOVERY_COOLDOWN_MS = 60 * 1000L // espera entre dos códigos
  const val RECOVERY_VALID_MS = 30 * 60 * 1000L // validez de un código
  const val RECOVERY_CODE_LENGTH = 8

  private const val PREFS = "kiosk"
  private const val APP_PREFS = "kiosk.prefs"
  private const val KIOSK = "kioskEnabled"
  private const val SALT = "salt"
  private const val PIN = "pinHash"
  private const val FAILURES = "pinFailures"
  private const val LOCKED_UNTIL = "pinLockedUntil"
  private const val EMAIL = "email"
  private const val CODE = "recoveryHash"
  private const val CODE_TIME = "recoveryTime"
  private const val ALLOWED = "allowedPackages"

  class VerifyResult(val ok: Boolean, val lockedForMs: Long, val attemptsLeft: Int)

  class CooldownException(val waitMs: Long) : Exception("Espera $waitMs ms para pedir otro código")

  /** Resultado de [resetPinWithCode]; la UI explica cada nombre. */
  enum class ResetResult { OK, NO_CODE, EXPIRED, WRONG_CODE }

  @Volatile
  private var parentSession = false
  private val random = SecureRandom()

  private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  private fun hash(ctx: Context, value: String): String {
    val p = prefs(ctx)
    val salt = p.getString(SALT, null) ?: ByteArray(16).also { random.nextBytes(it) }
      .joinToString("") { "%02x".format(it) }
      .also { p.edit().putString(SALT, it).commit() }
    return MessageDigest.getInstance("SHA-256").digest((salt + value).toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it) }
  }

  fun isKioskEnabled(ctx: Context) = prefs(ctx).getBoolean(KIOSK, false)

  fun setKioskEnabled(ctx: Context, enabled: Boolean) {
    prefs(ctx).edit().putBoolean(KIOSK, enabled).apply()
  }

  fun hasPin(ctx: Context) = prefs(ctx).contains(PIN)

  fun isValidPinFormat(pin: String) = pin.length in 6..8 && pin.all { it in '0'..'9' }

  /** Guarda el PIN nuevo y borra los fallos y el bloqueo del anterior. */
  fun savePin(ctx: Context, pin: String) {
    prefs(ctx).edit().putString(PIN, hash(ctx, pin)).remove(FAILURES).remove(LOCKED_UNTIL).commit()
  }

  /**
   * Comprueba el PIN. Si es correcto abre la sesión de padre; cada fallo resta
   * un intento y, al agotarlos, nada se comprueba durante [LOCK_MS].
   */
  fun verifyPin(ctx: Context, pin: String): VerifyResult {
    val p = prefs(ctx)
    val now = System.currentTimeMillis()
    val lockedUntil = p.getLong(LOCKED_UNTIL, 0L)
    if (lockedUntil > now) return VerifyResult(false, lockedUntil - now, 0)
    if (hasPin(ctx) && hash(ctx, pin) == p.getString(PIN, null)) {
      p.edit().remove(FAILURES).remove(LOCKED_UNTIL).commit()
      parentSession = true
      return VerifyResult(true, 0L, MAX_ATTEMPTS)
    }
    val failures = p.getInt(FAILURES, 0) + 1
    if (failures >= MAX_ATTEMPTS) {
      p.edit().remove(FAILURES).putLong(LOCKED_UNTIL, now + LOCK_MS).commit()
      return VerifyResult(false, LOCK_MS, 0)
    }
    p.edit().putInt(FAILURES, failures).commit()
    return VerifyResult(false, 0L, MAX_ATTEMPTS - failures)
  }

  fun hasParentSession() = parentSession

  fun endParentSession() {
    parentSession = false
  }

  fun getEmail(ctx: Context): String? = prefs(ctx).getString(EMAIL, null)

  fun setEmail(ctx: Context, email: String) {
    prefs(ctx).edit().putString(EMAIL, email).apply()
  }

  /** Código nuevo de [RECOVERY_CODE_LENGTH] dígitos; lanza [CooldownException] si se pide muy seguido. */
  fun createRecoveryCode(ctx: Context): String {
    val p = prefs(ctx)
    val wait = p.getLong(CODE_TIME, 0L) + RECOVERY_COOLDOWN_MS - System.currentTimeMillis()
    if (wait > 0) throw CooldownException(wait)
    val code = (1..RECOVERY_CODE_LENGTH).joinToString("") { random.nextInt(10).toString() }
    p.edit().putString(CODE, hash(ctx, code)).putLong(CODE_TIME, System.currentTimeMillis()).commit()
    return code
  }

  fun cancelRecoveryCode(ctx: Context) {
    prefs(ctx).edit().remove(CODE).apply()
  }

  fun resetPinWithCode(ctx: Context, code: String, newPin: String): ResetResult {
    val p = prefs(ctx)
    val saved = p.getString(CODE, null) ?: return ResetResult.NO_CODE
    if (System.currentTimeMillis() - p.getLong(CODE_TIME, 0L) > RECOVERY_VALID_MS) {
      cancelRecoveryCode(ctx)
      return ResetResult.EXPIRED
    }
    if (hash(ctx, code) != saved) return ResetResult.WRONG_CODE
    savePin(ctx, newPin)
    cancelRecoveryCode(ctx)
    return ResetResult.OK
  }

  fun getAllowedPackages(ctx: Context): Set<String> =
    prefs(ctx).getStringSet(ALLOWED, null)?.toSet() ?: emptySet()

  fun setAllowedPackages(ctx: Context, packages: Set<String>) {
    prefs(ctx).edit().putStringSet(ALLOWED, packages).apply()
  }

  fun getPref(ctx: Context, key: String): String? =
    ctx.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE).getString(key, null)

  fun setPref(ctx: Context, key: String, value: String) {
    ctx.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply()
  }
}
