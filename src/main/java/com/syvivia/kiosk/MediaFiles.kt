package com.syvivia.kiosk

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

/**
 * Archivos propios de la app (fotos, vídeos, dibujos, voz, descargas), todos
 * bajo `filesDir`, y su copia a la galería compartida.
 */
object MediaFiles {
  private val PHOTO = setOf("jpg", "jpeg", "png", "gif", "webp", "heic", "bmp")
  private val VIDEO = setOf("mp4", "3gp", "webm", "mkv", "mov")
  private val AUDIO = setOf("m4a", "mp3", "aac", "wav", "ogg", "amr")

  /** Carpeta propia de ese nombre (creada); el nombre no puede salir de la app. */
  fun dir(ctx: Context, name: String): File {
    val safe = safeName(name)
    require(safe.isNotBlank()) { "Carpeta no válida: $name" }
    return File(ctx.filesDir, safe).apply { mkdirs() }
  }

  /** Nombre sin separadores ni caracteres raros; sin puntos delante (nada de ".."). */
  fun safeName(name: String): String =
    name.trim().replace(Regex("[^\\p{L}\\p{N} ._-]"), "_").trimStart('.')

  fun kindOf(fileName: String): String = when (fileName.substringAfterLast('.', "").lowercase()) {
    in PHOTO -> "photo"
    in VIDEO -> "video"
    in AUDIO -> "audio"
    "pdf" -> "pdf"
    else -> "other"
  }

  /** El archivo de una ruta dada por JS, solo si está dentro de las carpetas de la app. */
  fun checkedFile(ctx: Context, path: String): File {
    val file = File(path).canonicalFile
    require(file.path.startsWith(ctx.filesDir.canonicalPath + File.separator)) {
      "Ruta fuera de la app: $path"
    }
    return file
  }

  /** Copia el archivo a la galería vía MediaStore y devuelve la uri nueva. */
  fun exportToGallery(ctx: Context, file: File): String {
    val (collection, folder) = when (kindOf(file.name)) {
      "photo" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_PICTURES
      "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_MOVIES
      "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_MUSIC
      else -> MediaStore.Downloads.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_DOWNLOADS
    }
    val values = ContentValues().apply {
      put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
      put(MediaStore.MediaColumns.MIME_TYPE,
        URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
      put(MediaStore.MediaColumns.RELATIVE_PATH, "$folder/Syvivia")
    }
    val resolver = ctx.contentResolver
    val uri = resolver.insert(collection, values)
      ?: throw IllegalStateException("La galería no aceptó ${file.name}")
    (resolver.openOutputStream(uri) ?: throw IllegalStateException("No se pudo escribir en la galería"))
      .use { out -> file.inputStream().use { it.copyTo(out) } }
    return uri.toString()
  }

  /**
   * Descarga [url] a la carpeta [dir] como `<nombre>.part` y la renombra al
   * terminar, así [KioskModule.listFiles] nunca ve un archivo a medias.
   */
  fun download(ctx: Context, url: String, dir: String, fileName: String): File {
    val name = safeName(fileName)
    require(name.isNotBlank()) { "Nombre de archivo no válido" }
    val folder = dir(ctx, dir)
    val part = File(folder, "$name.part")
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
      connectTimeout = 20_000
      readTimeout = 60_000
    }
    try {
      if (conn.responseCode !in 200..299) {
        throw IllegalStateException("Descarga respondió ${conn.responseCode}")
      }
      conn.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
    } catch (e: Exception) {
      part.delete()
      throw e
    } finally {
      conn.disconnect()
    }
    val file = File(folder, name)
    if (!part.renameTo(file)) throw IllegalStateException("No se pudo guardar $name")
    return file
  }
}
