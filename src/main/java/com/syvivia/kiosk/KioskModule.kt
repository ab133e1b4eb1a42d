package com.syvivia.kiosk

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.BatteryManager
import android.provider.MediaStore
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.util.Base64
import androidx.core.content.FileProvider

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.UiThreadUtil

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Módulo nativo expuesto a JavaScript ("KioskModule").
 */
class KioskModule(private val ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx), ActivityEventListener {

    companion object {
        const val NAME = "KioskModule"
        private const val REQ_CAPTURE = 4711
    }

    private var tts: TextToSpeech? = null
    private var ttsReady = false

    // Captura con la cámara del sistema: se resuelve cuando vuelve la app.
    private var capturePromise: Promise? = null
    private var captureFile: File? = null
    private var torchCameraId: String? = null

    init {
        ctx.addActivityEventListener(this)
    }

    override fun getName(): String = NAME

    @ReactMethod
    fun addListener(eventName: String) { /* requerido por NativeEventEmitter */ }

    @ReactMethod
    fun removeListeners(count: Double) { /* requerido por NativeEventEmitter */ }

    // ───────────────────────── estado ─────────────────────────

    @ReactMethod
    fun getStatus(promise: Promise) {
        val map = Arguments.createMap().apply {
            putBoolean("isDeviceOwner", KioskPolicy.isDeviceOwner(ctx))
            putBoolean("isAdminActive", KioskPolicy.isAdminActive(ctx))
            putString("lockTaskState", KioskPolicy.lockTaskState(ctx))
            putBoolean("kioskEnabled", KioskStore.isKioskEnabled(ctx))
            putBoolean("hasPin", KioskStore.hasPin(ctx))
            putString("email", KioskStore.getEmail(ctx))
            putBoolean("parentSession", KioskStore.hasParentSession())
            putString("packageName", ctx.packageName)
        }
        promise.resolve(map)
    }

    // ───────────────────────── padre / PIN ─────────────────────────

    /** Crea el PIN y el correo de recuperación y abre la sesión de padre. */
    @ReactMethod
    fun setupParent(pin: String, email: String, promise: Promise) {
        if (KioskStore.hasPin(ctx)) {
            promise.reject("ALREADY_SET", "El PIN ya está configurado")
            return
        }
        if (!KioskStore.isValidPinFormat(pin)) {
            promise.reject("BAD_PIN", "El PIN debe tener entre 6 y 8 dígitos")
            return
        }
        KioskStore.savePin(ctx, pin)
        KioskStore.setEmail(ctx, email)
        KioskStore.verifyPin(ctx, pin) // abre la sesión
        promise.resolve(true)
    }

    @ReactMethod
    fun verifyPin(pin: String, promise: Promise) {
        val r = KioskStore.verifyPin(ctx, pin)
        val map = Arguments.createMap().apply {
            putBoolean("ok", r.ok)
            putDouble("lockedForMs", r.lockedForMs.toDouble())
            putInt("attemptsLeft", r.attemptsLeft)
        }
        promise.resolve(map)
    }

    @ReactMethod
    fun endParentSession() = KioskStore.endParentSession()

    @ReactMethod
    fun changePin(newPin: String, promise: Promise) {
        if (!requireSession(promise)) return
        if (!KioskStore.isValidPinFormat(newPin)) {
            promise.reject("BAD_PIN", "El PIN debe tener entre 6 y 8 dígitos")
            return
        }
        KioskStore.savePin(ctx, newPin)
        promise.resolve(true)
    }

    @ReactMethod
    fun changeEmail(email: String, promise: Promise) {
        if (!requireSession(promise)) return
        KioskStore.setEmail(ctx, email)
        promise.resolve(true)
    }

    /**
     * Genera un código de recuperación y lo devuelve junto con el correo del
     * padre. Rechaza si no hay correo o si aún no ha pasado la espera.
     */
    @ReactMethod
    fun createRecoveryCode(promise: Promise) {
        val email = KioskStore.getEmail(ctx)
        if (email.isNullOrBlank()) {
            promise.reject("NO_EMAIL", "No hay correo de recuperación")
            return
        }
        try {
            val code = KioskStore.createRecoveryCode(ctx)
            val map = Arguments.createMap().apply {
                putString("code", code)
                putString("email", email)
            }
            promise.resolve(map)
        } catch (e: KioskStore.CooldownException) {
            val seconds = e.waitMs / 1000 + 1
            promise.reject("COOLDOWN", "Espera $seconds s para pedir otro código")
        }
    }

    @ReactMethod
    fun cancelRecoveryCode() = KioskStore.cancelRecoveryCode(ctx)

    /**
     * Restablece el PIN con el código de recuperación. Devuelve el nombre del
     * resultado para que la UI lo explique.
     */
    @ReactMethod
    fun resetPinWithCode(code: String, newPin: String, promise: Promise) {
        if (!KioskStore.isValidPinFormat(newPin)) {
            promise.reject("BAD_PIN", "El PIN debe tener entre 6 y 8 dígitos")
            return
        }
        promise.resolve(KioskStore.resetPinWithCode(ctx, code, newPin).name)
    }

    // ───────────────────── modo kiosko ─────────────────────

    /**
     * Activar o desactivar el modo kiosko.
     *  - Desactivar SIEMPRE exige sesión de padre (PIN de padre).
     */
    @ReactMethod
    fun setKioskEnabled(enabled: Boolean, promise: Promise) {
        // Desactivar exige sesión de padre.
        if (!enabled && !requireSession(promise)) return

        KioskStore.setKioskEnabled(ctx, enabled)
        val activity = ctx.currentActivity
        UiThreadUtil.runOnUiThread {
            if (enabled) {
                KioskPolicy.applyKioskPolicies(ctx)
                activity?.let { KioskPolicy.startLockTask(it) }
            } else {
                activity?.let { KioskPolicy.stopLockTask(it) }
                KioskPolicy.clearKioskPolicies(ctx)
            }
            promise.resolve(KioskPolicy.lockTaskState(ctx))
        }
    }

    /**
     * Quita el "dueño del dispositivo" (propietario de dispositivo) y resuelve
     * si la app sigue siéndolo.
     */
    @ReactMethod
    fun removeDeviceOwner(promise: Promise) {
        if (!requireSession(promise)) return
        val activity = ctx.currentActivity
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "Sin actividad")
            return
        }
        UiThreadUtil.runOnUiThread {
            KioskPolicy.removeDeviceOwner(activity)
            promise.resolve(KioskPolicy.isDeviceOwner(ctx))
        }
    }

    /**
     * Abre los Ajustes del sistema. Exige sesión de padre y el kiosko en pausa.
     */
    @ReactMethod
    fun openSystemSettings(promise: Promise) {
        if (!requireSession(promise)) return
        if (KioskStore.isKioskEnabled(ctx)) {
            promise.reject("KIOSK_ON", "Pausa el modo kiosko antes de abrir Ajustes")
            return
        }
        ctx.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        promise.resolve(true)
    }

    // ───────────────────── apps permitidas ─────────────────────

    /** Todas las apps con lanzador del dispositivo (uso del selector). */
    @ReactMethod
    fun getInstalledApps(promise: Promise) {
        if (!requireSession(promise)) return
        Thread {
            try {
                val pm = ctx.packageManager
                val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                val allowed = KioskStore.getAllowedPackages(ctx)
                val arr = Arguments.createArray()
                val handlers = pm.queryIntentActivities(intent, 0)
                    .map { it.activityInfo.packageName to it }
                    .distinctBy { it.first }
                    .filter { it.first != ctx.packageName }
                    .sortedBy { it.second.loadLabel(pm).toString().lowercase() }
                for ((pkg, ri) in handlers) {
                    val m = Arguments.createMap().apply {
                        putString("packageName", pkg)
                        putString("label", ri.loadLabel(pm).toString())
                        putString("icon", iconBase64(ri.loadIcon(pm)))
                        putBoolean("allowed", allowed.contains(pkg))
                    }
                    arr.pushMap(m)
                }
                promise.resolve(arr)
            } catch (e: Exception) {
                promise.reject("APPS_ERROR", e)
            }
        }.start()
    }

    /** Apps permitidas que siguen instaladas, ordenadas por nombre. */
    @ReactMethod
    fun getAllowedApps(promise: Promise) {
        Thread {
            val pm = ctx.packageManager
            val arr = Arguments.createArray()
            KioskStore.getAllowedPackages(ctx)
                .mapNotNull { pkg ->
                    try {
                        val ai = pm.getApplicationInfo(pkg, 0)
                        Triple(pkg, ai.loadLabel(pm).toString(), ai.loadIcon(pm))
                    } catch (e: PackageManager.NameNotFoundException) { null }
                }
                .sortedBy { it.second.lowercase() }
                .forEach { (pkg, label, icon) ->
                    arr.pushMap(Arguments.createMap().apply {
                        putString("packageName", pkg); putString("label", label)
                        putString("icon", iconBase64(icon)); putBoolean("allowed", true)
                    })
                }
            promise.resolve(arr)
        }.start()
    }

    @ReactMethod
    fun setAllowedApps(packages: ReadableArray, promise: Promise) {
        if (!requireSession(promise)) return
        val set = (0 until packages.size()).mapNotNull { packages.getString(it) }.toSet()
        KioskStore.setAllowedPackages(ctx, set)
        KioskPolicy.updateLockTaskPackages(ctx)
        promise.resolve(true)
    }

    /** Lanza la actividad principal de una app de la lista blanca. */
    @ReactMethod
    fun launchApp(packageName: String, promise: Promise) {
        if (!KioskStore.getAllowedPackages(ctx).contains(packageName)) {
            promise.reject("NOT_ALLOWED", "App no permitida")
            return
        }
        val intent = ctx.packageManager.getLaunchIntentForPackage(packageName)
        if (intent == null) {
            promise.reject("NO_LAUNCHER", "La app no se puede abrir")
            return
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
        promise.resolve(true)
    }

    // ───────────────────── ajustes (preferencias) ─────────────────────

    @ReactMethod
    fun getPref(key: String, promise: Promise) {
        promise.resolve(KioskStore.getPref(ctx, key))
    }

    @ReactMethod
    fun setPref(key: String, value: String, promise: Promise) {
        // Cambiar las normas exige sesión de padre; el resto las preferencias
        // de la app (tema, vista, sonidos) cualquiera puede tocarlos.
        if (key.startsWith("rule.") && !requireSession(promise)) return
        KioskStore.setPref(ctx, key, value)
        promise.resolve(true)
    }

    // ───────────────────── cámara real ─────────────────────

    /**
     * Abre la app de CÁMARA del sistema para tomar una foto o un vídeo
     * GUARDANDO EL ARCHIVO en la app, y resuelve su ruta.
     *
     * Resuelve null si el usuario cancela.
     */
    @ReactMethod
    fun captureMedia(kind: String, promise: Promise) {
        val activity = ctx.currentActivity
        if (activity == null) { promise.reject("NO_ACTIVITY", "Sin actividad"); return }
        if (capturePromise != null) { promise.reject("BUSY", "La cámara ya está abierta"); return }

        val isVideo = kind == "video"
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val dir = MediaFiles.dir(ctx, "media")
        val file = File(
            dir, if (isVideo) "VID_$stamp.mp4" else "IMG_$stamp.jpg"
        )
        val uri = FileProvider.getUriForFile(
            ctx, "${ctx.packageName}.fileprovider", file
        )
        val action = if (isVideo) MediaStore.ACTION_VIDEO_CAPTURE
                     else MediaStore.ACTION_IMAGE_CAPTURE
        val intent = Intent(action).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, uri)
            if (isVideo) {
                putExtra(MediaStore.EXTRA_DURATION_LIMIT, 120)
                putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
            }
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or
                     Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        val cameraPkg = intent.resolveActivity(ctx.packageManager)
        if (cameraPkg == null) {
            promise.reject("NO_CAMERA", "No se encontró una app de cámara")
            return
        }

        // La cámara entra en una "lista blanca temporal" para poder abrirse
        // dentro del kiosko; se quita al volver.
        ctx.grantUriPermission(cameraPkg.packageName, uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        KioskPolicy.allowPackageTemporarily(ctx, cameraPkg.packageName)

        capturePromise = promise
        captureFile = file
        try {
            activity.startActivityForResult(intent, REQ_CAPTURE)
        } catch (e: Exception) {
            capturePromise = null
            captureFile = null
            KioskPolicy.updateLockTaskPackages(ctx)
            promise.reject("CAMERA_ERROR", e)
        }
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQ_CAPTURE) return
        val p = capturePromise ?: return
        val file = captureFile
        capturePromise = null
        captureFile = null
        // La cámara sale de la lista blanca temporal.
        KioskPolicy.updateLockTaskPackages(ctx)

        if (file == null || resultCode != Activity.RESULT_OK) {
            file?.delete()
            p.resolve(null)
            return
        }
        // Algunas cámaras devuelven el resultado por data en vez de por el
        // archivo que pedimos: en ese caso bajamos el contenido al archivo.
        if (file.length() == 0L && data != null) {
            data.data?.let { uri ->
                try {
                    ctx.contentResolver.openInputStream(uri)?.use { input ->
                        FileOutputStream(file).use { output -> input.copyTo(output) }
                    }
                } catch (e: Exception) { /* se valida abajo */ }
            }
        }
        if (file.length() > 0L) p.resolve(file.absolutePath) else {
            file.delete()
            p.resolve(null)
        }
    }

    // ───────────────────── archivos de la app ─────────────────────

    /** Lista fotos/vídeos/dibujos guardados, los más nuevos el primero. */
    @ReactMethod
    fun listFiles(dir: String, promise: Promise) {
        try {
            val arr = Arguments.createArray()
            MediaFiles.dir(ctx, dir).listFiles()
                ?.filter { it.isFile && !it.name.endsWith(".part") }
                ?.sortedByDescending { it.lastModified() }
                ?.forEach { f ->
                    arr.pushMap(Arguments.createMap().apply {
                        putString("path", f.absolutePath)
                        putString("name", f.name)
                        putDouble("size", f.length().toDouble())
                        putDouble("modified", f.lastModified().toDouble())
                        putString("kind", MediaFiles.kindOf(f.name))
                    })
                }
            promise.resolve(arr)
        } catch (e: Exception) { promise.reject("FILES_ERROR", e) }
    }

    @ReactMethod
    fun deleteFile(path: String, promise: Promise) {
        try { promise.resolve(MediaFiles.checkedFile(ctx, path).delete()) }
        catch (e: Exception) { promise.reject("FILES_ERROR", e) }
    }

    /** Copia un archivo a la galería del tablet. */
    @ReactMethod
    fun exportToGallery(path: String, promise: Promise) {
        Thread {
            try { promise.resolve(MediaFiles.exportToGallery(ctx, MediaFiles.checkedFile(ctx, path))) }
            catch (e: Exception) { promise.reject("EXPORT_ERROR", e) }
        }.start()
    }

    /**
     * Guarda un dibujo (PNG en base64) en la app y lo copia también a la
     * galería.
     */
    @ReactMethod
    fun saveImageBase64(base64: String, fileName: String, promise: Promise) {
        Thread {
            try {
                val safe = MediaFiles.safeName(fileName).let {
                    if (it.endsWith(".png")) it else "$it.png"
                }
                val file = File(MediaFiles.dir(ctx, "drawings"), safe)
                file.writeBytes(Base64.decode(base64, Base64.DEFAULT))
                // Si la copia a la galería falla, el dibujo se queda en la app.
                try { MediaFiles.exportToGallery(ctx, file) } catch (e: Exception) { /* solo copia */ }
                promise.resolve(file.absolutePath)
            } catch (e: Exception) { promise.reject("SAVE_ERROR", e) }
        }.start()
    }

    // ───────────────────── descarga de ficheros ─────────────────────

    /**
     * Descarga a una carpeta de la app. Devuelve la ruta del fichero.
     */
    @ReactMethod
    fun downloadFile(url: String, dir: String, fileName: String, promise: Promise) {
        Thread {
            try {
                promise.resolve(MediaFiles.download(ctx, url, dir, fileName).absolutePath)
            } catch (e: Exception) {
                promise.reject("DOWNLOAD_ERROR", e.message ?: "Error de descarga", e)
            }
        }.start()
    }

    /** Número de páginas de un PDF de los archivos de la app. */
    @ReactMethod
    fun pdfPageCount(path: String, promise: Promise) {
        Thread {
            try { promise.resolve(PdfPages.pageCount(MediaFiles.checkedFile(ctx, path))) }
            catch (e: Exception) { promise.reject("PDF_ERROR", e.message ?: "PDF no válido", e) }
        }.start()
    }

    /** Dibuja una página de un PDF a la anchura dada y resuelve la ruta de la imagen. */
    @ReactMethod
    fun renderPdfPage(path: String, index: Int, width: Int, promise: Promise) {
        Thread {
            try {
                val file = MediaFiles.checkedFile(ctx, path)
                promise.resolve(PdfPages.renderPage(file, ctx.cacheDir, index, width).absolutePath)
            } catch (e: Exception) {
                promise.reject("PDF_ERROR", e.message ?: "No se pudo mostrar la página", e)
            }
        }.start()
    }

    // ───────────────────── teléfono ─────────────────────

    @ReactMethod
    fun getPhoneStatus(promise: Promise) {
        val map = Arguments.createMap().apply {
            putBoolean("hasTelephony", PhoneCalls.hasTelephony(ctx))
            putBoolean("enabled", PhoneCalls.isEnabled(ctx))
            putBoolean("hasPermission", PhoneCalls.hasCallPermission(ctx))
        }
        promise.resolve(map)
    }

    /** Activa o desactiva las llamadas; al activarlas concede el permiso si es propietario. */
    @ReactMethod
    fun setCallsEnabled(enabled: Boolean, promise: Promise) {
        if (!requireSession(promise)) return
        KioskStore.setPref(ctx, "rule.callsEnabled", enabled.toString())
        if (enabled) {
            PhoneCalls.grantPermissionsIfOwner(ctx)
            PhoneCalls.watchCallEnd(ctx) // vigila el fin de la llamada
        }
        KioskPolicy.updateLockTaskPackages(ctx)
        promise.resolve(PhoneCalls.hasCallPermission(ctx))
    }

    /** Marca directamente el número. */
    @ReactMethod
    fun placeCall(number: String, promise: Promise) {
        if (!PhoneCalls.isEnabled(ctx)) {
            promise.reject("CALLS_OFF", "Las llamadas están desactivadas")
            return
        }
        if (!PhoneCalls.hasCallPermission(ctx)) {
            promise.reject("NO_PERMISSION", "Falta el permiso para llamar")
            return
        }
        try {
            PhoneCalls.placeCall(ctx, number)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("CALL_ERROR", e.message ?: "No se pudo llamar", e)
        }
    }

    // ───────────────────── reconocimiento de voz ─────────────────────

    @ReactMethod
    fun getSpeechStatus(promise: Promise) {
        SpeechListener.grantIfOwner(ctx)
        val map = Arguments.createMap().apply {
            putBoolean("available", SpeechListener.isAvailable(ctx))
            putBoolean("hasPermission", SpeechListener.hasPermission(ctx))
        }
        promise.resolve(map)
    }

    /** Escucha en el idioma dado. */
    @ReactMethod
    fun listen(lang: String, promise: Promise) {
        SpeechListener.grantIfOwner(ctx)
        if (!SpeechListener.hasPermission(ctx)) {
            promise.reject("NO_PERMISSION", "Falta el permiso del micrófono")
            return
        }
        SpeechListener.listen(ctx, lang, promise)
    }

    @ReactMethod
    fun stopListening() { SpeechListener.stop() }

    // ───────────────────── apps con tiempo ─────────────────────

    /** Abre una app durante `seconds` segundos. */
    @ReactMethod
    fun launchTimedApp(packageName: String, seconds: Int, promise: Promise) {
        try {
            TimedApps.launch(ctx, packageName, seconds)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("TIMED_APP", e.message ?: "No se pudo abrir la app", e)
        }
    }

    /** Etiqueta e icono de cualquier app por su package. */
    @ReactMethod
    fun getAppsInfo(packages: ReadableArray, promise: Promise) {
        Thread {
            val pm = ctx.packageManager
            val arr = Arguments.createArray()
            for (i in 0 until packages.size()) {
                val pkg = packages.getString(i) ?: continue
                try {
                    val ai = pm.getApplicationInfo(pkg, 0)
                    arr.pushMap(Arguments.createMap().apply {
                        putString("packageName", pkg)
                        putString("label", ai.loadLabel(pm).toString())
                        putString("icon", iconBase64(ai.loadIcon(pm)))
                        putBoolean("allowed", true)
                    })
                } catch (e: PackageManager.NameNotFoundException) { /* ya no está */ }
            }
            promise.resolve(arr)
        }.start()
    }

    // ───────────────────── brillo ─────────────────────

    @ReactMethod
    fun getBrightness(promise: Promise) {
        val (level, auto) = Brightness.get(ctx)
        val map = Arguments.createMap().apply {
            putDouble("level", level.toDouble())
            putBoolean("auto", auto)
            // Con propietario cambia el brillo de todo el sistema.
            putBoolean("system", KioskPolicy.isDeviceOwner(ctx))
        }
        promise.resolve(map)
    }

    @ReactMethod
    fun setBrightness(level: Double, promise: Promise) {
        promise.resolve(Brightness.set(ctx.currentActivity, ctx, level.toFloat()))
    }

    @ReactMethod
    fun setAutoBrightness(auto: Boolean, promise: Promise) {
        promise.resolve(Brightness.setAuto(ctx.currentActivity, ctx, auto))
    }

    // ───────────────────── herramientas extra ─────────────────────

    /**
     * Envía un SMS directamente. Antes concede los permisos si la app es
     * propietaria.
     */
    @ReactMethod
    fun sendSms(numbers: ReadableArray, text: String, promise: Promise) {
        KidTools.grantAllIfOwner(ctx)
        try {
            val list = (0 until numbers.size()).mapNotNull { numbers.getString(it) }
            promise.resolve(KidTools.sendSms(ctx, list, text))
        } catch (e: Exception) {
            promise.reject("SMS_ERROR", e.message ?: "No se pudo enviar el SMS", e)
        }
    }

    /** Ubicación actual con el GPS del tablet. */
    @ReactMethod
    fun getLocation(promise: Promise) {
        KidTools.grantAllIfOwner(ctx)
        KidTools.getLocation(ctx) { loc ->
            if (loc == null) promise.resolve(null) else {
                promise.resolve(Arguments.createMap().apply {
                    putDouble("lat", loc.latitude)
                    putDouble("lng", loc.longitude)
                    putDouble("accuracy", loc.accuracy.toDouble())
                })
            }
        }
    }

    /** Empieza/para una grabación de audio. */
    @ReactMethod
    fun startRecording(prefix: String, promise: Promise) {
        KidTools.grantAllIfOwner(ctx)
        try { promise.resolve(KidTools.startRecording(ctx, prefix)) }
        catch (e: Exception) { promise.reject("REC_ERROR", e.message ?: "No se pudo grabar", e) }
    }

    @ReactMethod
    fun stopRecording(promise: Promise) {
        val r = KidTools.stopRecording()
        if (r == null) promise.resolve(null) else {
            promise.resolve(Arguments.createMap().apply {
                putString("path", r.first)
                putDouble("durationMs", r.second.toDouble())
            })
        }
    }

    // ───────────────────── alarmas y reloj molón ─────────────────────

    /** Guarda las alarmas (JSON) y programa el despertador. */
    @ReactMethod
    fun setAlarms(json: String, promise: Promise) {
        KioskStore.setPref(ctx, "alarms.list", json)
        AlarmClock.reschedule(ctx)
        promise.resolve(true)
    }

    @ReactMethod
    fun rescheduleAlarms() = AlarmClock.reschedule(ctx)

    /** Id de la alarma que está sonando (o null) — la app muestra el aviso. */
    @ReactMethod
    fun getRingingAlarm(promise: Promise) {
        promise.resolve(AlarmClock.ringingId(ctx))
    }

    @ReactMethod
    fun stopAlarm() = AlarmClock.stop(ctx)

    @ReactMethod
    fun snoozeAlarm(minutes: Int) = AlarmClock.snooze(ctx, minutes)

    // ───────────────────── actualizaciones ─────────────────────

    /** Versión instalada + detalle de la última actualización. */
    @ReactMethod
    fun getUpdateInfo(promise: Promise) {
        Thread {
            val (code, name) = Updater.installedVersion(ctx)
            val map = Arguments.createMap().apply {
                putDouble("currentCode", code.toDouble())
                putString("currentName", name)
                putString("status", Updater.lastStatus(ctx))
                putString("channel", Updater.channel(ctx))
                putBoolean("developer", Updater.isDeveloper(ctx))
            }
            try {
                val info = Updater.fetchInfo(ctx)
                map.putDouble("latestCode", info.versionCode.toDouble())
                map.putString("latestName", info.versionName)
                map.putString("notes", info.notes)
            } catch (e: Exception) {
                map.putString("error", e.message ?: "Sin conexión")
            }
            promise.resolve(map)
        }.start()
    }

    /** Entra en modo desarrollador con la clave dada. */
    @ReactMethod
    fun devLogin(password: String, promise: Promise) {
        if (!requireSession(promise)) return
        Thread {
            try { promise.resolve(Updater.devLogin(ctx, password)) }
            catch (e: Exception) { promise.reject("DEV_ERROR", e.message ?: "Sin conexión con el servidor", e) }
        }.start()
    }

    @ReactMethod
    fun devLogout(promise: Promise) {
        if (!requireSession(promise)) return
        Updater.devLogout(ctx)
        promise.resolve(true)
    }

    @ReactMethod
    fun setUpdateChannel(channel: String, promise: Promise) {
        if (!requireSession(promise)) return
        Updater.setChannel(ctx, channel)
        promise.resolve(Updater.channel(ctx))
    }

    /**
     * Comprueba si hay actualización y resuelve con el resultado.
     */
    @ReactMethod
    fun checkForUpdate(promise: Promise) {
        if (!requireSession(promise)) return
        Thread {
            try { promise.resolve(Updater.check(ctx)) }
            catch (e: Exception) { promise.reject("UPDATE_ERROR", e.message ?: "No se pudo actualizar", e) }
        }.start()
    }

    // ───────────────────── cosillas ─────────────────────

    /** Estado de la batería para el widget "Batería". */
    @ReactMethod
    fun getBattery(promise: Promise) {
        val intent = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        val charging = (intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
        val map = Arguments.createMap().apply {
            putInt("level", if (level >= 0) level * 100 / scale else -1)
            putBoolean("charging", charging)
        }
        promise.resolve(map)
    }

    @ReactMethod
    fun hasFlashlight(promise: Promise) {
        promise.resolve(findTorchCamera() != null)
    }

    /** Enciende/apaga la linterna (asistente "Linterna"). */
    @ReactMethod
    fun setFlashlight(on: Boolean, promise: Promise) {
        val id = findTorchCamera()
        if (id == null) { promise.reject("NO_FLASH", "Este teléfono no tiene linterna"); return }
        try {
            ctx.getSystemService(CameraManager::class.java).setTorchMode(id, on)
            promise.resolve(on)
        } catch (e: Exception) {
            promise.reject("FLASH_ERROR", e)
        }
    }

    /** Lee en voz alta con el motor de voz del sistema (asistente "Leer"). */
    @ReactMethod
    fun speak(text: String) = speakIn(text, null)

    /** Lee en el IDIOMA indicado (BCP-47). */
    @ReactMethod
    fun speakLang(text: String, lang: String) = speakIn(text, Locale.forLanguageTag(lang))

    private fun speakIn(text: String, locale: Locale?) {
        val engine = tts
        if (engine == null || !ttsReady) {
            // Un motor que aún arranca o que falló se apaga antes de crear otro.
            engine?.shutdown()
            tts = TextToSpeech(ctx) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    tts?.apply {
                        setSpeechRate(0.9f)
                        ttsReady = true
                        language = locale ?: spanish(this)
                        speak(text, TextToSpeech.QUEUE_FLUSH, null, "cn")
                    }
                }
            }
        } else {
            engine.language = locale ?: spanish(engine)
            engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "cn")
        }
    }

    /** Español latinoamericano si el motor lo tiene; si no, español genérico. */
    private fun spanish(t: TextToSpeech): Locale {
        val es = Locale.forLanguageTag("es-419")
        return if (t.isLanguageAvailable(es) >= TextToSpeech.LANG_AVAILABLE) es else Locale("es")
    }

    /** Tono de `freq` Hz durante `durationMs`, con la forma de onda `wave`. */
    @ReactMethod
    fun playTone(freq: Double, durationMs: Int, wave: String, volume: Double) {
        ToneSynth.play(freq, durationMs, wave, volume)
    }

    @ReactMethod
    fun stopSpeaking() { tts?.stop() }

    override fun invalidate() {
        // Libera la voz y apaga la linterna al destruir el módulo.
        ctx.removeActivityEventListener(this)
        tts?.shutdown()
        tts = null
        torchCameraId?.let { id ->
            try { ctx.getSystemService(CameraManager::class.java).setTorchMode(id, false) }
            catch (e: Exception) { /* puede estar ya cerrada */ }
        }
        super.invalidate()
    }

    override fun onNewIntent(intent: Intent) { /* no necesario */ }

    // ───────────────────── utilidades ─────────────────────

    /** Rechaza si el padre no ha introducido su PIN en esta sesión. */
    private fun requireSession(promise: Promise): Boolean {
        if (KioskStore.hasParentSession()) return true
        promise.reject("NO_SESSION", "Introduce el PIN de padre de nuevo")
        return false
    }

    /** Primera cámara que tenga linterna. Null si el teléfono no la tiene. */
    private fun findTorchCamera(): String? {
        torchCameraId?.let { return it }
        val mgr = ctx.getSystemService(CameraManager::class.java) ?: return null
        torchCameraId = mgr.cameraIdList.firstOrNull { id ->
            mgr.getCameraCharacteristics(id)
                .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        }
        return torchCameraId
    }

    /** Icono → PNG en base64 (lo pinta la web en un selector). */
    private fun iconBase64(drawable: Drawable): String {
        val size = 96
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, size, size)
        drawable.draw(Canvas(bmp))
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
