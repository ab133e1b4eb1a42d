/*
 * Tests the parent PIN, session and recovery rules that gate the module's protected calls. A PIN
 * is set once and must be six to eight digits. Correct verification opens a session, while wrong
 * tries count down to a timed lockout. Recovery codes are tied to the stored email and can be used
 * only once. Preferences whose keys start with "rule." need the session, and other keys do not.
 */
package com.syvivia.kiosk

import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ParentTest : HostTest() {
  /**
   * Returns the verification map, which carries ok, attemptsLeft and lockedForMs.
   */
  private fun verify(pin: String) = call { module.verifyPin(pin, it) } as ReadableMap

  @Test
  fun setupParentOnceWithSixToEightDigits() {
    // Five digits is too short and a letter is refused; both reject with BAD_PIN.
    assertEquals("BAD_PIN", code { module.setupParent("12345", "p@example.com", it) })
    assertEquals("BAD_PIN", code { module.setupParent("12345a", "p@example.com", it) })
    assertEquals(true, parent())
    assertTrue(KioskStore.hasParentSession())
    // Setup succeeds only once; a second call rejects with ALREADY_SET even with a valid PIN.
    assertEquals("ALREADY_SET", code { module.setupParent("87654321", "p@example.com", it) })
  }

  @Test
  fun wrongPinsCountDownAndLockOut() {
    parent()
    module.endParentSession()
    // After one wrong PIN 4 attempts remain, so five misses are allowed before lockout.
    assertEquals(4, verify("000000").getInt("attemptsLeft"))
    assertTrue(verify("123456").getBoolean("ok"))
    assertTrue(KioskStore.hasParentSession())
    module.endParentSession()
    // El acierto borró los fallos anteriores.
    (4 downTo 1).forEach { assertEquals(it, verify("000000").getInt("attemptsLeft")) }
    assertTrue(verify("000000").getDouble("lockedForMs") > 0)
    // During the lockout even the right PIN fails and opens no session.
    val locked = verify("123456")
    assertFalse(locked.getBoolean("ok"))
    assertTrue(locked.getDouble("lockedForMs") > 0)
    assertFalse(KioskStore.hasParentSession())
  }

  @Test
  fun changePinAndEmailNeedTheSession() {
    parent()
    module.endParentSession()
    // The session is checked before the new PIN is validated.
    assertEquals("NO_SESSION", code { module.changePin("7654321", it) })
    verify("123456")
    // "12" is too short and is refused; the seven-digit PIN is then accepted.
    assertEquals("BAD_PIN", code { module.changePin("12", it) })
    assertEquals(true, call { module.changePin("7654321", it) })
    assertEquals(true, call { module.changeEmail("otro@example.com", it) })
    assertTrue(verify("7654321").getBoolean("ok"))
    assertEquals("otro@example.com", (call { module.getStatus(it) } as ReadableMap).getString("email"))
  }

  @Test
  fun recoveryCodeResetsPinOnce() {
    // Without a stored parent email no recovery code can be made.
    assertEquals("NO_EMAIL", code { module.createRecoveryCode(it) })
    parent()
    val created = call { module.createRecoveryCode(it) } as ReadableMap
    val recovery = created.getString("code")!!
    assertEquals("padre@example.com", created.getString("email"))
    // Asking for another code right away is refused with COOLDOWN.
    assertEquals("COOLDOWN", code { module.createRecoveryCode(it) })
    // A wrong code resolves with "WRONG_CODE" instead of rejecting, whereas a too-short new PIN
    // rejects with BAD_PIN.
    assertEquals("WRONG_CODE", call { module.resetPinWithCode("x$recovery", "222222", it) })
    assertEquals("BAD_PIN", code { module.resetPinWithCode(recovery, "22", it) })
    assertEquals("OK", call { module.resetPinWithCode(recovery, "222222", it) })
    assertTrue(verify("222222").getBoolean("ok"))
    // The code is used up by the successful reset, so reusing it gives NO_CODE.
    assertEquals("NO_CODE", call { module.resetPinWithCode(recovery, "333333", it) })
  }

  @Test
  fun cancelledOrExpiredCodeIsRefused() {
    parent()
    val recovery = (call { module.createRecoveryCode(it) } as ReadableMap).getString("code")!!
    module.cancelRecoveryCode()
    assertEquals("NO_CODE", call { module.resetPinWithCode(recovery, "222222", it) })
    // Writes the "kiosk" prefs directly with a recovery time of 1 ms after the epoch, so the
    // stored code is long past any expiry and the reply is EXPIRED.
    app.getSharedPreferences("kiosk", 0).edit().putString("recoveryHash", "x").putLong("recoveryTime", 1L).commit()
    assertEquals("EXPIRED", call { module.resetPinWithCode(recovery, "222222", it) })
  }

  @Test
  fun rulesNeedTheSessionOtherPrefsDoNot() {
    // An unset key resolves null, and ordinary keys are read and written without a session.
    assertNull(call { module.getPref("theme", it) })
    assertEquals(true, call { module.setPref("theme", "oscuro", it) })
    assertEquals("oscuro", call { module.getPref("theme", it) })
    // Keys under "rule." reject with NO_SESSION until a parent session is open.
    assertEquals("NO_SESSION", code { module.setPref("rule.maxMinutes", "30", it) })
    parent()
    assertEquals(true, call { module.setPref("rule.maxMinutes", "30", it) })
    assertEquals("30", call { module.getPref("rule.maxMinutes", it) })
  }
}
