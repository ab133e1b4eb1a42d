/*
 * Exercises kiosk mode end to end through KioskModule on the Robolectric host set up by HostTest.
 * Each test first builds what it needs: device ownership, installed launcher apps, a parent
 * session and a resumed activity. It then calls module methods through promises and checks the
 * results in KioskStore, user restrictions, the lock task package list and started activities.
 * Several calls reject with NO_SESSION unless the parent session is open, so tests end or reopen
 * the session just before the call whose gate they check.
 */
package com.syvivia.kiosk

import android.content.Intent
import android.os.UserManager
import android.provider.Settings
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class KioskModeTest : HostTest() {
  /**
   * True when the factory-reset restriction is set on the user, which the locked kiosk applies and
   * the unlocked kiosk removes.
   */
  private fun restricted() =
    app.getSystemService(UserManager::class.java).hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET)

  @Test
  fun kioskOnAppliesPoliciesAndOffNeedsSession() {
    makeOwner()
    installApp("com.juego", "Juego")
    parent()
    call { module.setAllowedApps(JavaOnlyArray.of("com.juego"), it) }
    // A resumed host activity is in place before kiosk mode is switched on.
    activity()
    assertEquals("locked", call { module.setKioskEnabled(true, it) })
    assertTrue(KioskStore.isKioskEnabled(app))
    assertTrue(restricted())
    // While locked, the app's own package and every allowed package are whitelisted for lock task.
    assertTrue(lockTaskPackages().containsAll(setOf("com.syvivia", "com.juego")))
    val home = app.packageManager.resolveActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)
    assertEquals("com.syvivia.MainActivity", home!!.activityInfo.name)
    // Turning the kiosk on right after setup worked with the session still open; ending it here
    // shows that turning it off is gated.
    module.endParentSession()
    assertEquals("NO_SESSION", code { module.setKioskEnabled(false, it) })
    call { module.verifyPin("123456", it) }
    assertEquals("none", call { module.setKioskEnabled(false, it) })
    assertFalse(restricted())
    // Once unlocked, only the app's own package stays whitelisted, so the allowed apps are taken
    // out again.
    assertEquals(setOf("com.syvivia"), lockTaskPackages())
  }

  @Test
  fun removeDeviceOwnerGivesUpOwnership() {
    makeOwner()
    parent()
    activity()
    call { module.setKioskEnabled(true, it) }
    // removeDeviceOwner resolves false, and the stored kiosk flag is cleared along with the
    // ownership.
    assertEquals(false, call { module.removeDeviceOwner(it) })
    assertFalse(KioskPolicy.isDeviceOwner(app))
    assertFalse(KioskStore.isKioskEnabled(app))
  }

  @Test
  fun systemSettingsOnlyWithSessionAndKioskPaused() {
    assertEquals("NO_SESSION", code { module.openSystemSettings(it) })
    parent()
    // The flag is written straight into KioskStore, so openSystemSettings decides from stored
    // state without a real lock task.
    KioskStore.setKioskEnabled(app, true)
    assertEquals("KIOSK_ON", code { module.openSystemSettings(it) })
    KioskStore.setKioskEnabled(app, false)
    assertEquals(true, call { module.openSystemSettings(it) })
    assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).nextStartedActivity.action)
  }

  @Test
  fun allowListFollowsIntoLockTask() {
    makeOwner()
    installApp("com.juego", "Juego")
    installApp("com.cuentos", "Cuentos")
    assertEquals("NO_SESSION", code { module.getInstalledApps(it) })
    parent()
    val apps = call { module.getInstalledApps(it) } as ReadableArray
    // Labels come back sorted, so Cuentos comes before Juego and index 1 is com.juego in the later
    // checks.
    assertEquals(listOf("Cuentos", "Juego"), (0 until apps.size()).map { apps.getMap(it)!!.getString("label") })
    assertFalse(apps.getMap(1)!!.getBoolean("allowed"))
    assertTrue(apps.getMap(1)!!.getString("icon")!!.isNotEmpty())
    assertEquals(true, call { module.setAllowedApps(JavaOnlyArray.of("com.juego"), it) })
    assertTrue("com.juego" in lockTaskPackages())
    val allowed = call { module.getAllowedApps(it) } as ReadableArray
    assertEquals("com.juego", allowed.getMap(0)!!.getString("packageName"))
    // The installed list reflects the new allow list, now marking Juego as allowed.
    assertTrue((call { module.getInstalledApps(it) } as ReadableArray).getMap(1)!!.getBoolean("allowed"))
  }

  @Test
  fun launchOnlyAllowedApps() {
    installApp("com.juego", "Juego")
    // An installed app outside the stored allow list is refused; neither ownership nor a session
    // is involved here.
    assertEquals("NOT_ALLOWED", code { module.launchApp("com.juego", it) })
    KioskStore.setAllowedPackages(app, setOf("com.juego"))
    assertEquals(true, call { module.launchApp("com.juego", it) })
    assertEquals("com.juego", shadowOf(app).nextStartedActivity.component!!.packageName)
  }
}
