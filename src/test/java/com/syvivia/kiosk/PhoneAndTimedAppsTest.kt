/*
 * Covers phone calls, time-limited apps and app info lookups, which depend on lock task membership
 * and on returning to MainActivity. Calls go through the default dialer, which is whitelisted only
 * while calls are enabled. A timed app is whitelisted and launched, and an elapsed-time alarm ends
 * it. When a call ends or the time runs out, MainActivity is started again and the outside package
 * leaves lock task.
 */
package com.syvivia.kiosk

import android.app.AlarmManager
import android.content.Intent
import android.os.SystemClock
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.syvivia.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PhoneAndTimedAppsTest : HostTest() {
  private fun nextStarted() = shadowOf(app).nextStartedActivity

  @Test
  fun callsEnabledByOwnerReturnToKioskWhenTheCallEnds() {
    makeOwner()
    parent()
    // The default dialer is the package that enabling calls adds to the lock task list.
    shadowOf(app.getSystemService(TelecomManager::class.java)).setDefaultDialerPackage("com.marcador")
    assertFalse((call { module.getPhoneStatus(it) } as ReadableMap).getBoolean("enabled"))
    assertEquals("CALLS_OFF", code { module.placeCall("600123456", it) })
    assertEquals(true, call { module.setCallsEnabled(true, it) })
    assertTrue("com.marcador" in lockTaskPackages())
    // Spaces are dropped from the number and the plus sign is kept, appearing URI-encoded as %2B
    // in the tel: data.
    assertEquals(true, call { module.placeCall("+34 600 12 34", it) })
    val dial = nextStarted()
    assertEquals(Intent.ACTION_CALL, dial.action)
    assertEquals("tel:%2B346001234", dial.dataString)
    // Pending main-thread work runs before the call states are simulated.
    idle()
    val phone = shadowOf(app.getSystemService(TelephonyManager::class.java))
    // Going off hook and then back to idle counts as a finished call, after which MainActivity is
    // started again.
    phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
    phone.setCallState(TelephonyManager.CALL_STATE_IDLE)
    assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
    assertEquals(true, call { module.setCallsEnabled(false, it) })
    assertFalse("com.marcador" in lockTaskPackages())
  }

  @Test
  fun timedAppRunsInLockTaskUntilTimeIsUp() {
    makeOwner()
    installApp("com.juego", "Juego")
    // A package that is not installed rejects with TIMED_APP.
    assertEquals("TIMED_APP", code { module.launchTimedApp("com.nada", 60, it) })
    assertEquals(true, call { module.launchTimedApp("com.juego", 60, it) })
    assertEquals("com.juego", nextStarted().component!!.packageName)
    assertTrue("com.juego" in lockTaskPackages())
    val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    val timer = alarms.peekNextScheduledAlarm()!!
    // The minutes argument 60 becomes an alarm 60_000 ms ahead on the elapsed-realtime clock.
    assertEquals(60_000L, timer.triggerAtMs - SystemClock.elapsedRealtime())
    // Firing the alarm brings MainActivity back and removes the app from the lock task list.
    alarms.fireAlarm(timer)
    idle()
    assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
    assertFalse("com.juego" in lockTaskPackages())
  }

  @Test
  fun appsInfoSkipsUnknownPackages() {
    installApp("com.juego", "Juego")
    // Unknown packages are skipped, so only com.juego comes back.
    val apps = call { module.getAppsInfo(JavaOnlyArray.of("com.nada", "com.juego"), it) } as ReadableArray
    assertEquals(1, apps.size())
    assertEquals("Juego", apps.getMap(0)!!.getString("label"))
    assertTrue(apps.getMap(0)!!.getString("icon")!!.isNotEmpty())
  }
}
