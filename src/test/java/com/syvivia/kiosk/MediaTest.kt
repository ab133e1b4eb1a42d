/*
 * Covers the module's file and media features: camera capture, listing and deleting, gallery
 * export, saving drawings, downloads, PDF rendering and voice notes. Files live under folders of
 * the app's filesDir, and tests read them back directly to check the bytes. Outside components are
 * simulated so that both outcomes can be driven: the camera activity and its result, a MediaStore
 * provider that refuses inserts, and a local update server. Paths outside app storage are rejected
 * with an error code rather than touched.
 */
package com.syvivia.kiosk

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.syvivia.stubs.UpdateServer
import java.io.File
import java.nio.file.Files
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

class MediaTest : HostTest() {
  /**
   * The folder the module uses for captures and the "media" listing; it is created on each call so
   * tests can write files into it first.
   */
  private fun media() = File(app.filesDir, "media").apply { mkdirs() }

  @Test
  fun cameraWritesThroughFileProviderWhileAllowed() {
    makeOwner()
    val activity = activity()
    // With no activity that handles capture intents, the call rejects with NO_CAMERA.
    assertEquals("NO_CAMERA", code { module.captureMedia("photo", it) })
    val camera = ComponentName("com.camara", "com.camara.Main")
    shadowOf(app.packageManager).addActivityIfNotPresent(camera)
    listOf(MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE).forEach { action ->
      shadowOf(app.packageManager).addIntentFilterForActivity(camera,
        IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }
    // The camera's side runs inside the promise call: it writes to the output URI and delivers the
    // result, and call then waits for the resolution.
    val path = call { promise ->
      module.captureMedia("photo", promise)
      val started = shadowOf(activity).nextStartedActivityForResult
      @Suppress("DEPRECATION")
      val uri = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
      assertEquals("com.syvivia.fileprovider", uri.authority)
      // The camera package joins the lock task list only while the capture is in progress and is
      // removed once the result arrives.
      assertTrue("com.camara" in lockTaskPackages())
      // The three bytes written through the FileProvider URI end up in the file whose path the
      // promise resolves with.
      app.contentResolver.openOutputStream(uri)!!.use { it.write(byteArrayOf(1, 2, 3)) }
      context.onActivityResult(activity, started.requestCode, Activity.RESULT_OK, null)
    } as String
    assertEquals(3L, File(path).length())
    assertFalse("com.camara" in lockTaskPackages())
    // A cancelled capture resolves null and leaves no file behind, so the folder keeps only the
    // photo.
    assertNull(call { promise ->
      module.captureMedia("video", promise)
      val started = shadowOf(activity).nextStartedActivityForResult
      context.onActivityResult(activity, started.requestCode, Activity.RESULT_CANCELED, null)
    })
    assertEquals(listOf(File(path).name), media().list()!!.toList())
  }

  @Test
  fun listNewestFirstAndDeleteOnlyInsideTheApp() {
    // The timestamps make b.mp4 newer than a.jpg, so it is listed first.
    File(media(), "a.jpg").apply { writeBytes(ByteArray(5)); setLastModified(1_000_000L) }
    File(media(), "b.mp4").apply { writeBytes(ByteArray(7)); setLastModified(2_000_000L) }
    // An unfinished ".part" file is left out of the listing.
    File(media(), "c.pdf.part").writeBytes(ByteArray(1))
    val list = call { module.listFiles("media", it) } as ReadableArray
    val files = (0 until list.size()).map { list.getMap(it)!! }
    assertEquals(listOf("b.mp4", "a.jpg"), files.map { it.getString("name") })
    assertEquals(listOf("video", "photo"), files.map { it.getString("kind") })
    // Sizes are reported as doubles: 5.0 for the five-byte a.jpg.
    assertEquals(5.0, files[1].getDouble("size"), 0.0)
    assertEquals(true, call { module.deleteFile(files[1].getString("path")!!, it) })
    assertFalse(File(media(), "a.jpg").exists())
    // This path uses ".." to leave filesDir and is refused with FILES_ERROR, so deletes stay
    // inside app storage.
    val outside = File(app.filesDir, "../shared_prefs/x.xml").path
    assertEquals("FILES_ERROR", code { module.deleteFile(outside, it) })
  }

  @Test
  fun exportCopiesIntoTheGallery() {
    val photo = File(media(), "foto.jpg").apply { writeBytes(byteArrayOf(9, 8, 7)) }
    val uri = call { module.exportToGallery(photo.path, it) } as String
    assertArrayEquals(photo.readBytes(), app.contentResolver.openInputStream(Uri.parse(uri))!!.readBytes())
    // A file outside app storage is not exported and rejects with EXPORT_ERROR.
    assertEquals("EXPORT_ERROR", code { module.exportToGallery("/etc/hosts", it) })
  }

  @Test
  fun drawingIsSavedAsPng() {
    val bytes = byteArrayOf(-119, 80, 78, 71, 1, 2)
    val path = call { module.saveImageBase64(Base64.encodeToString(bytes, Base64.DEFAULT), "mi/dibujo", it) } as String
    // The slash in "mi/dibujo" becomes an underscore and ".png" is appended, giving
    // drawings/mi_dibujo.png.
    assertEquals(File(File(app.filesDir, "drawings"), "mi_dibujo.png").path, path)
    assertArrayEquals(bytes, File(path).readBytes())
    // Una galería que no acepta nada: el dibujo se queda igualmente en la app.
    ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
      override fun onCreate() = true
      override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
      override fun getType(u: Uri) = null
      override fun insert(u: Uri, v: ContentValues?) = null
      override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
      override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    })
    val kept = call { module.saveImageBase64(Base64.encodeToString(bytes, Base64.DEFAULT), "otro.png", it) } as String
    assertArrayEquals(bytes, File(kept).readBytes())
  }

  @Test
  fun downloadCompletesOrFailsReadably() {
    val served = Files.createTempDirectory("served").toFile()
    File(served, "cuento.txt").writeText("Érase una vez")
    UpdateServer(served).use {
      val path = call { module.downloadFile("https://localhost/cuento.txt", "descargas", "Cuento.txt", it) } as String
      assertEquals("Érase una vez", File(path).readText())
      // The download is stored under the given name inside filesDir/descargas.
      assertEquals(listOf("Cuento.txt"), File(app.filesDir, "descargas").list()!!.toList())
      val missing = call { module.downloadFile("https://localhost/nada.txt", "descargas", "nada.txt", it) } as Rejected
      // A 404 rejects with DOWNLOAD_ERROR, and the message carries the status.
      assertEquals(Rejected("DOWNLOAD_ERROR", "Descarga respondió 404"), missing)
    }
  }

  @Test
  fun pdfPagesAreCountedAndDrawn() {
    val pdf = File(media(), "libro.pdf")
    // Three blank A4 pages, each 595 by 842 points.
    PDDocument().use { doc -> repeat(3) { doc.addPage(PDPage(PDRectangle.A4)) }; doc.save(pdf) }
    assertEquals(3, call { module.pdfPageCount(pdf.path, it) })
    // Page index 1 is rendered at a requested width of 300 pixels.
    val png = BitmapFactory.decodeFile(call { module.renderPdfPage(pdf.path, 1, 300, it) } as String)
    assertEquals(300, png.width)
    // The height keeps the page's aspect ratio: with integer division, 300 * 842 / 595 = 424.
    assertEquals(300 * 842 / 595, png.height)
    // A blank page renders white.
    assertEquals(Color.WHITE, png.getPixel(150, 200))
    // With three pages, index 3 is past the end and rejects with PDF_ERROR.
    assertEquals("PDF_ERROR", code { module.renderPdfPage(pdf.path, 3, 300, it) })
  }

  @Test
  fun voiceNotesNeedTheMicrophone() {
    // Without the RECORD_AUDIO permission, recording rejects with REC_ERROR.
    assertEquals("REC_ERROR", code { module.startRecording("nota", it) })
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    val path = call { module.startRecording("nota", it) } as String
    assertTrue(path.startsWith(File(app.filesDir, "voice").path))
    val note = call { module.stopRecording(it) } as ReadableMap
    assertEquals(path, note.getString("path"))
    assertTrue(File(path).length() > 0)
    // Stopping again with no recording running resolves null.
    assertNull(call { module.stopRecording(it) })
  }
}
