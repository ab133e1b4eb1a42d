/*
 * Checks the app's wiring and start-up state. KioskPackage exposes KioskModule under that name
 * only, and the application's React Native host lists the package. MainActivity resolves as the
 * home screen, and a fresh status reports ownership, PIN, session and lock task state.
 */
package com.syvivia.kiosk

import android.content.Intent
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReadableMap
import com.syvivia.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.util.ReflectionHelpers

class StartTest : HostTest() {
  @Test
  fun packageRegistersOnlyKioskModule() {
    // KioskModule is the only module the package reports, keyed by its name.
    val infos = KioskPackage().reactModuleInfoProvider.getReactModuleInfos()
    assertEquals(setOf("KioskModule"), infos.keys)
    assertEquals(KioskModule::class.java.name, infos.getValue("KioskModule").className())
    assertEquals("KioskModule", module.name)
    // Any other module name gives null.
    assertNull(KioskPackage().getModule("Otro", context))
  }

  @Test
  fun applicationRegistersPackageAndMainActivityIsHome() {
    val host = (app as ReactApplication).reactNativeHost
    // getPackages is called through reflection on the host, and KioskPackage must be in its list.
    assertTrue(ReflectionHelpers.callInstanceMethod<List<Any>>(host, "getPackages").any { it is KioskPackage })
    val home = app.packageManager.resolveActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)
    assertEquals(MainActivity::class.java.name, home!!.activityInfo.name)
  }

  @Test
  fun statusReportsOwnerPinAndSession() {
    makeOwner()
    // With ownership set but no parent setup yet, the status shows no PIN, no session and a lock
    // task state of "none".
    val status = call { module.getStatus(it) } as ReadableMap
    assertTrue(status.getBoolean("isDeviceOwner"))
    assertFalse(status.getBoolean("hasPin"))
    assertFalse(status.getBoolean("parentSession"))
    assertEquals("none", status.getString("lockTaskState"))
    assertEquals("com.syvivia", status.getString("packageName"))
  }
}
