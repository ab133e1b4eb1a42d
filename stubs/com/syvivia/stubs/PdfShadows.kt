/*
 * Stand-in del motor PDF de Android, que Robolectric no trae: sombras de PdfRenderer y
 * PdfRenderer.Page que pasan el conteo y el dibujo de páginas a Apache PDFBox.
 */
package com.syvivia.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
  @RealObject
  private lateinit var real: PdfRenderer
  lateinit var document: PDDocument

  @Implementation
  fun __constructor__(input: ParcelFileDescriptor) {
    document = Loader.loadPDF(ParcelFileDescriptor.AutoCloseInputStream(input).use { it.readBytes() })
  }

  @Implementation
  fun getPageCount(): Int = document.numberOfPages

  /**
   * Unlike Android's PdfRenderer, which throws when the renderer is closed, another page is still
   * open or the index is out of range, this stub checks none of these.
   */
  @Implementation
  fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
    PdfRenderer.Page::class.java,
    ClassParameter.from(PdfRenderer::class.java, real),
    ClassParameter.from(Int::class.javaPrimitiveType, index),
  )

  @Implementation
  fun close() = document.close()
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
  private lateinit var renderer: ShadowPdfRenderer
  private var index = 0

  @Implementation
  fun __constructor__(owner: PdfRenderer, index: Int) {
    renderer = Shadow.extract(owner)
    this.index = index
  }

  private fun box() = renderer.document.getPage(index).mediaBox

  @Implementation
  fun getIndex(): Int = index

  @Implementation
  fun getWidth(): Int = box().width.toInt()

  @Implementation
  fun getHeight(): Int = box().height.toInt()

  /** PDFBox dibuja en una capa transparente que luego se compone sobre el bitmap. */
  @Implementation
  fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
    // The stub ignores destClip, transform and renderMode and scales only to the bitmap width,
    // unlike Android, which applies the given clip and transform.
    val image = PDFRenderer(renderer.document)
      .renderImage(index, destination.width / box().width, ImageType.ARGB)
    val w = minOf(image.width, destination.width)
    val h = minOf(image.height, destination.height)
    val src = image.getRGB(0, 0, w, h, null, 0, w)
    val dst = IntArray(w * h).also { destination.getPixels(it, 0, w, 0, 0, w, h) }
    for (i in dst.indices) {
      val a = src[i] ushr 24
      var out = 0xFF shl 24
      for (shift in intArrayOf(0, 8, 16)) {
        val c = ((src[i] shr shift and 0xFF) * a + (dst[i] shr shift and 0xFF) * (255 - a)) / 255
        out = out or (c shl shift)
      }
      dst[i] = out
    }
    destination.setPixels(dst, 0, w, 0, 0, w, h)
  }

  @Implementation
  fun close() {}
}
