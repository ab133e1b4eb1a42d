package com.syvivia.kiosk

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileOutputStream

/** Páginas de PDF con el [PdfRenderer] de Android. */
object PdfPages {
  private fun open(file: File) =
    PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))

  fun pageCount(file: File): Int = open(file).use { it.pageCount }

  /** Dibuja la página [index] a [width] px de ancho, sobre blanco, y la guarda como PNG en [cacheDir]. */
  fun renderPage(file: File, cacheDir: File, index: Int, width: Int): File = open(file).use { pdf ->
    require(index in 0 until pdf.pageCount) { "La página ${index + 1} no existe" }
    pdf.openPage(index).use { page ->
      val w = width.coerceAtLeast(1)
      val h = (w.toLong() * page.height / page.width).toInt().coerceAtLeast(1)
      val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
      bitmap.eraseColor(Color.WHITE)
      page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
      val out = File(cacheDir, "pdf_${file.nameWithoutExtension}_${index}_$w.png")
      FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
      bitmap.recycle()
      out
    }
  }
}
