package com.syvivia.kiosk

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Actualizador "over the air" pensado para dispositivos kiosk sin Google Play.
 *
 * - Canal oficial (por defecto): SERVER/update.json
 * - Canal de desarrolladores: se activa con una contraseña. Guarda un
 *   token = SHA-256(sal + contraseña) en las preferencias y las peticiones
 *   van a SERVER/beta/<token>/update.json.
 *
 * Instalación: PackageInstaller (sin root).
 *
 * Nota de seguridad: la contraseña solo se valida contra el servidor; el token
 * guardado es reconstruible desde la contraseña (no es un secreto criptográfico).
 * La verificación real es el SHA-256 del APK, que update.json publica y que se
 * comprueba en cada descarga antes de instalar.
 */
object Updater {

    private const val TAG = "Updater"

    /** Servidor oficial del sistema. No se puede sobreescribir desde la app. */
    const val SERVER = "https://kiosk-updates.example"

    private const val PREF_BETA_TOKEN = "dev.betaToken"
    private const val PREF_CHANNEL = "dev.channel"   // "oficial" | "beta"
    private const val PREF_LAST_CHECK = "update.lastCheck"
    const val PREF_STATUS = "update.status"

    private const val MIN_INTERVAL_MS = 6 * 60 * 60 * 1000L // chequeo automático cada 6 h

    /** Sal fija para derivar el token del canal de desarrolladores. */
    private const val BETA_SALT = "syvivia-beta:"

    data class Info(
        val versionCode: Long,
        val versionName: String,
        val url: String,
        val sha256: String,
        val notes: String,
    )

    private val running = AtomicBoolean(false)

    fun betaToken(password: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest((BETA_SALT + password).toByteArray(Charsets.UTF_8))
        // Formatting a negative byte with %02x gives its unsigned value, so 0xFF becomes "ff". 32
        // digest bytes always give 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /** ¿Este celular está en modo desarrollador (token de canal beta guardado)? */
    fun isDeveloper(ctx: Context): Boolean =
        !KioskStore.getPref(ctx, PREF_BETA_TOKEN).isNullOrBlank()

    /** Canal efectivo: "beta" si es desarrollador y no eligió el canal oficial. */
    fun channel(ctx: Context): String =
        if (isDeveloper(ctx) && KioskStore.getPref(ctx, PREF_CHANNEL) != "oficial") "beta" else "oficial"

    private fun updateJsonUrl(ctx: Context): String {
        val token = KioskStore.getPref(ctx, PREF_BETA_TOKEN)
        return if (channel(ctx) == "beta" && !token.isNullOrBlank()) "$SERVER/beta/$token/update.json"
        else "$SERVER/update.json"
    }

    /** Valida la contraseña de desarrollador contra el servidor. Devuelve true si fue aceptada. */
    fun devLogin(ctx: Context, password: String): Boolean {
        val token = betaToken(password)
        val conn = (URL("$SERVER/beta/$token/update.json").openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 15_000
        }
        val ok = try {
            // Only an exact 200 accepts the password. A network error propagates after disconnect
            // runs.
            conn.responseCode == HttpURLConnection.HTTP_OK
        } finally {
            conn.disconnect()
        }
        if (ok) {
            KioskStore.setPref(ctx, PREF_BETA_TOKEN, token)
            KioskStore.setPref(ctx, PREF_CHANNEL, "beta")
            KioskStore.setPref(ctx, PREF_LAST_CHECK, "0") // forzar chequeo con el nuevo canal
        }
        return ok
    }

    fun devLogout(ctx: Context) {
        // An empty token makes isDeveloper false, so channel() falls back to "oficial".
        KioskStore.setPref(ctx, PREF_BETA_TOKEN, "")
        KioskStore.setPref(ctx, PREF_CHANNEL, "oficial")
    }

    fun setChannel(ctx: Context, channel: String) {
        // Any value other than "beta" is stored as "oficial".
        KioskStore.setPref(ctx, PREF_CHANNEL, if (channel == "beta") "beta" else "oficial")
        KioskStore.setPref(ctx, PREF_LAST_CHECK, "0")
    }

    /** (versionCode, versionName) de la versión instalada en este celular. */
    fun installedVersion(ctx: Context): Pair<Long, String> {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        return pi.longVersionCode to (pi.versionName ?: "")
    }

    /** Lee el update.json del canal activo (sin descargar nada). */
    fun fetchInfo(ctx: Context): Info {
        val url = updateJsonUrl(ctx)
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("Cache-Control", "no-cache")
        }
        try {
            if (conn.responseCode !in 200..299) {
                throw IllegalStateException("Servidor respondió ${conn.responseCode}")
            }
            val json = JSONObject(conn.inputStream.reader().readText())
            return Info(
                versionCode = json.optLong("versionCode"),
                versionName = json.optString("versionName"),
                url = json.optString("url"),
                sha256 = json.optString("sha256").lowercase(Locale.ROOT),
                notes = json.optString("notes"),
            )
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Dispara un chequeo en segundo plano si pasó el intervalo mínimo.
     */
    fun checkInBackground(ctx: Context) {
        val app = ctx.applicationContext
        // A missing or non-numeric timestamp counts as 0, so the check runs. devLogin and
        // setChannel write "0" for the same effect.
        if (System.currentTimeMillis() - (KioskStore.getPref(app, PREF_LAST_CHECK)?.toLongOrNull() ?: 0L) < MIN_INTERVAL_MS) return
        // The exception that check rethrows is dropped here. Its message is still kept in
        // PREF_STATUS.
        Thread { runCatching { check(app) } }.start()
    }

    /**
     * Comprueba y, si hay versión nueva, descarga, verifica y lanza la
     * instalación. Devuelve "up-to-date" o "installing" (también si ya hay
     * un chequeo en curso).
     * Lanza excepción con mensaje legible si algo falla.
     */
    fun check(ctx: Context): String {
        // A concurrent call reports "installing" without doing any work.
        if (!running.compareAndSet(false, true)) return "installing"
        try {
            // Stored before fetching, so a failing server is retried only after MIN_INTERVAL_MS,
            // not on every call.
            KioskStore.setPref(ctx, PREF_LAST_CHECK, System.currentTimeMillis().toString())
            val info = fetchInfo(ctx)
            val (current, _) = installedVersion(ctx)
            // A missing versionCode reads as 0, so it never counts as newer than an installed
            // positive code. A blank url also ends the check as up to date.
            if (info.versionCode <= current || info.url.isBlank()) {
                KioskStore.setPref(ctx, PREF_STATUS, "Al día (versión $current)")
                return "up-to-date"
            }
            require(info.url.startsWith("https://")) { "La URL del APK debe ser https" }
            // 64 = 32 SHA-256 bytes × 2 hex digits. A missing field reads as "" and is rejected
            // here.
            require(info.sha256.length == 64) { "update.json no trae un SHA-256 válido" }
            KioskStore.setPref(ctx, PREF_STATUS, "Descargando versión ${info.versionName}…")
            val apk = download(ctx, info)
            KioskStore.setPref(ctx, PREF_STATUS, "Instalando versión ${info.versionName}…")
            install(ctx, apk)
            return "installing"
        } catch (e: Exception) {
            Log.w(TAG, "Actualización fallida", e)
            KioskStore.setPref(ctx, PREF_STATUS, "Error: ${e.message}")
            throw e
        } finally {
            // Cleared once commit returns. The install itself finishes later, and its result goes
            // to UpdateResultReceiver.
            running.set(false)
        }
    }

    fun lastStatus(ctx: Context): String = KioskStore.getPref(ctx, PREF_STATUS) ?: ""

    private fun download(ctx: Context, info: Info): File {
        val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
        // Leaves at most one APK, the one about to be downloaded, in the directory.
        dir.listFiles()?.forEach { it.delete() } // limpia descargas anteriores
        val file = File(dir, "syvivia-${info.versionCode}.apk")
        val digest = MessageDigest.getInstance("SHA-256")
        val conn = (URL(info.url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 60_000
        }
        try {
            if (conn.responseCode !in 200..299) {
                throw IllegalStateException("Descarga respondió ${conn.responseCode}")
            }
            conn.inputStream.use { input ->
                FileOutputStream(file).use { output ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        digest.update(buf, 0, n)
                        output.write(buf, 0, n)
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
        val got = digest.digest().joinToString("") { "%02x".format(it) }
        // Both sides are lowercase hex: update.json's value is lowercased in fetchInfo, so its
        // casing does not matter. On mismatch the file is deleted, so no unverified APK stays in
        // the cache.
        if (got != info.sha256) {
            file.delete()
            throw IllegalStateException("La huella del APK no coincide: descarga descartada")
        }
        return file
    }

    private fun install(ctx: Context, apk: File) {
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(ctx.packageName)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android 12 on, this lets a self-update skip the confirmation prompt when
                // the platform allows it.
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        }
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            try {
                FileInputStream(apk).use { input ->
                    session.openWrite("base.apk", 0, apk.length()).use { output ->
                        input.copyTo(output)
                        // Flushes the written bytes to storage before the session is committed.
                        session.fsync(output)
                    }
                }
            } catch (e: IOException) {
                // Sin el APK completo, la sesión se descarta para no dejarla preparada.
                session.abandon()
                throw e
            }
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            // Using sessionId as the request code gives each session its own PendingIntent. On
            // Android 12 and later it must be mutable so the installer can add its status extras.
            val intent = PendingIntent.getBroadcast(
                ctx, sessionId, Intent(ctx, UpdateResultReceiver::class.java), flags,
            )
            session.commit(intent.intentSender)
        }
    }
}
