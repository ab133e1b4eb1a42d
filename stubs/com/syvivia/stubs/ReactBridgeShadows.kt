/*
 * Stand-in del puente nativo de React Native, que no carga en la JVM (JNI): sombras de
 * Robolectric para Arguments (mapas y arrays de Java en vez de los nativos) y para el
 * reject de PromiseImpl (entrega {code, message} como JavaOnlyMap a su callback); SoLoader,
 * que carga las librerías nativas, no hace nada al iniciarse.
 */
package com.syvivia.stubs

import android.content.Context
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic
    @Implementation
    fun createMap(): WritableMap = JavaOnlyMap()

    @JvmStatic
    @Implementation
    fun createArray(): WritableArray = JavaOnlyArray()
  }
}

@Implements(PromiseImpl::class)
class ShadowPromiseImpl {
  @RealObject
  private lateinit var real: PromiseImpl

  @Implementation
  fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
    val reject = ReflectionHelpers.getField<Callback?>(real, "mReject") ?: return
    ReflectionHelpers.setField(real, "mResolve", null)
    ReflectionHelpers.setField(real, "mReject", null)
    reject.invoke(JavaOnlyMap.of("code", code ?: "EUNSPECIFIED", "message", message ?: throwable?.message))
  }
}

@Implements(SoLoader::class)
class ShadowSoLoader {
  companion object {
    @JvmStatic
    @Implementation
    fun init(context: Context, nativeExopackage: Boolean) {}
  }
}
