/*
 * Tests the updater: reading the manifest, the developer channel, verified download and install,
 * and the background check interval. publish writes an APK and a JSON manifest into a temp folder
 * that UpdateServer serves while it is open. Before each test, the update check started by the app
 * itself must have finished, so it cannot interfere with the test's own calls. Install results
 * arrive through broadcasts to UpdateResultReceiver, which the tests send as the package installer
 * would, and they show up in Updater.lastStatus.
 */
package com.syvivia.kiosk

import android.content.Intent
import android.content.pm.PackageInstaller
import com.facebook.react.bridge.ReadableMap
import com.syvivia.stubs.UpdateServer
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class UpdateTest : HostTest() {
  /**
   * A fresh temp folder for each test instance, served only inside UpdateServer blocks.
   */
  private val served = Files.createTempDirectory("updates").toFile()

  /** El chequeo que lanza el arranque de la app ha terminado. */
  @Before
  fun startupCheckDone() = waitFor {
    // Waits until the start-up check has left a status and the private static running flag, read
    // by reflection, is false.
    Updater.lastStatus(app).isNotEmpty() && !ReflectionHelpers.getStaticField<AtomicBoolean>(Updater::class.java, "running").get()
  }

  /**
   * Writes app-<code>.apk and a manifest at the given path; by default sha is the lowercase hex
   * SHA-256 of the APK bytes.
   */
  private fun publish(path: String, code: Int, name: String, apk: ByteArray = byteArrayOf(1, 2, 3),
                      sha: String = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }) {
    File(served, "app-$code.apk").writeBytes(apk)
    // The manifest's url points at the APK just written, under Updater.SERVER.
    File(served, path).apply { parentFile!!.mkdirs() }.writeText(JSONObject().put("versionCode", code)
      .put("versionName", name).put("notes", "Notas $name").put("url", "${Updater.SERVER}/app-$code.apk")
      .put("sha256", sha).toString())
  }

  private fun info() = call { module.getUpdateInfo(it) } as ReadableMap

  /**
   * Sends the broadcast the package installer would send, then runs the main looper so the
   * receiver handles it.
   */
  private fun installerSends(status: Int, extras: Intent.() -> Unit = {}) {
    app.sendBroadcast(Intent(app, UpdateResultReceiver::class.java)
      .putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras))
    idle()
  }

  @Test
  fun updateInfoFromTheServerOrAnError() {
    // With no server the info carries an error key, but still reports the current version 1,
    // "1.0.0", the official channel and no developer mode.
    val down = info()
    assertTrue(down.hasKey("error"))
    assertEquals(listOf(1.0, "1.0.0", "oficial", false), listOf(down.getDouble("currentCode"),
      down.getString("currentName"), down.getString("channel"), down.getBoolean("developer")))
    publish("update.json", 2, "1.1.0")
    UpdateServer(served).use {
      val up = info()
      assertEquals(2, up.getInt("latestCode"))
      assertEquals("1.1.0", up.getString("latestName"))
      assertEquals("Notas 1.1.0", up.getString("notes"))
    }
  }

  @Test
  fun developerChannelNeedsAPasswordTheServerKnows() {
    publish("update.json", 2, "1.1.0")
    // The beta manifest sits under a folder named by betaToken of the password, so only the right
    // password leads to it.
    publish("beta/${Updater.betaToken("clave")}/update.json", 3, "1.2.0-beta")
    assertEquals("NO_SESSION", code { module.devLogin("clave", it) })
    parent()
    UpdateServer(served).use {
      // A wrong password resolves false and leaves the channel on "oficial".
      assertEquals(false, call { module.devLogin("mala", it) })
      assertEquals("oficial", info().getString("channel"))
      assertEquals(true, call { module.devLogin("clave", it) })
      val beta = info()
      assertEquals(listOf("beta", "1.2.0-beta"), listOf(beta.getString("channel"), beta.getString("latestName")))
      // Switching back resolves with the channel name, and the info then shows the official
      // release again.
      assertEquals("oficial", call { module.setUpdateChannel("oficial", it) })
      assertEquals("1.1.0", info().getString("latestName"))
      assertEquals(true, call { module.devLogout(it) })
      assertFalse(info().getBoolean("developer"))
    }
  }

  @Test
  fun checkDownloadsVerifiesAndInstalls() {
    assertTrue(Updater.lastStatus(app).startsWith("Error:")) // el chequeo del arranque no halló servidor
    parent()
    UpdateServer(served).use {
      publish("update.json", 1, "1.0.0")
      // The same version code as installed resolves "up-to-date".
      assertEquals("up-to-date", call { module.checkForUpdate(it) })
      // A hash of all zeros does not match the APK, so the download is refused and the updates
      // cache folder is left empty.
      publish("update.json", 2, "1.1.0", sha = "0".repeat(64))
      assertEquals("UPDATE_ERROR", code { module.checkForUpdate(it) })
      assertEquals("Error: La huella del APK no coincide: descarga descartada", Updater.lastStatus(app))
      assertEquals(0, File(app.cacheDir, "updates").list()!!.size)
      publish("update.json", 2, "1.1.0")
      // With the right hash one installer session is opened, and the call resolves "installing".
      assertEquals("installing", call { module.checkForUpdate(it) })
      assertEquals(1, app.packageManager.packageInstaller.mySessions.size)
      // A pending-user-action result starts the confirmation intent carried in the broadcast.
      installerSends(PackageInstaller.STATUS_PENDING_USER_ACTION) {
        putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL"))
      }
      assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(app).nextStartedActivity.action)
      // A failure is stored with the installer's message after "Error: ".
      installerSends(PackageInstaller.STATUS_FAILURE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Sin espacio") }
      assertEquals("Error: Sin espacio", Updater.lastStatus(app))
      installerSends(PackageInstaller.STATUS_SUCCESS)
      assertEquals("Actualización instalada", Updater.lastStatus(app))
    }
  }

  @Test
  fun backgroundCheckRunsOncePerInterval() {
    // The start-up check already stored update.lastCheck, so an immediate second background check
    // does not run, and the value is unchanged 200 ms later.
    val startup = KioskStore.getPref(app, "update.lastCheck")
    Updater.checkInBackground(app)
    Thread.sleep(200)
    assertEquals(startup, KioskStore.getPref(app, "update.lastCheck"))
    UpdateServer(served).use {
      publish("update.json", 1, "1.0.0")
      // Setting lastCheck to "0" makes the interval count as elapsed, so the next background check
      // runs and reports version 1 as current.
      KioskStore.setPref(app, "update.lastCheck", "0")
      Updater.checkInBackground(app)
      waitFor { Updater.lastStatus(app) == "Al día (versión 1)" }
    }
  }
}
