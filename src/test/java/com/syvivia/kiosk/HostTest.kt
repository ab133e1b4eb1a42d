package com.syvivia.kiosk

import android.app.Activity
import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import java.util.concurrent.atomic.AtomicReference
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** El papel del host de React Native: contexto, módulo pedido por nombre, promesas y actividad. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
  protected val app: Application get() = RuntimeEnvironment.getApplication()
  protected lateinit var context: ReactApplicationContext
  protected lateinit var module: KioskModule

  data class Rejected(val code: String?, val message: String?)

  @Before
  fun startHost() {
    KioskStore.endParentSession()
    context = ReactApplicationContext(app)
    module = KioskPackage().getModule("KioskModule", context) as KioskModule
  }

  /** Llama a un método con promesa y espera, moviendo el hilo principal, lo que resuelve o el rechazo. */
  protected fun call(method: (Promise) -> Unit): Any? {
    val result = AtomicReference<Array<Any?>?>()
    method(PromiseImpl(Callback { args -> result.set(arrayOf(args.getOrNull(0))) }, Callback { args ->
      val error = args[0] as ReadableMap
      result.set(arrayOf(Rejected(error.getString("code"), error.getString("message"))))
    }))
    waitFor { idle(); result.get() != null }
    return result.get()!![0]
  }

  /** Espera hasta 20 s a que [done] se cumpla (los trabajos del módulo van en hilos propios). */
  protected fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
      check(System.currentTimeMillis() < end) { "No terminó a tiempo" }
      Thread.sleep(5)
    }
  }

  /** Código del rechazo (falla si resolvió). */
  protected fun code(method: (Promise) -> Unit) = (call(method) as Rejected).code

  protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

  protected fun activity(): Activity =
    Robolectric.buildActivity(Activity::class.java).setup().get().also { context.onHostResume(it) }

  protected fun dpm() = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

  protected fun makeOwner() =
    shadowOf(dpm()).setDeviceOwner(ComponentName(app, KioskAdminReceiver::class.java))

  /** Instala una app con lanzador. */
  protected fun installApp(pkg: String, label: String) {
    val pm = shadowOf(app.packageManager)
    pm.installPackage(PackageInfo().apply {
      packageName = pkg
      applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    })
    val main = ComponentName(pkg, "$pkg.Main")
    pm.addActivityIfNotPresent(main)
    pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
  }

  protected fun lockTaskPackages() = dpm().getLockTaskPackages(ComponentName(app, KioskAdminReceiver::class.java)).toSet()

  /** Padre configurado con PIN 123456, con la sesión abierta. */
  protected fun parent() = call { module.setupParent("123456", "padre@example.com", it) }
}
