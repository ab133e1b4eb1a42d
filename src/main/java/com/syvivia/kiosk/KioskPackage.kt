package com.syvivia.kiosk

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

/** React Native `BaseReactPackage` que registra el [KioskModule] expuesto a JS. */
class KioskPackage : BaseReactPackage() {
  /**
   * Must match the key and name registered below; any other name gets null.
   */
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == "KioskModule") KioskModule(reactContext) else null

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
    val cls = KioskModule::class.java
    // The map key, the module name and the name checked in getModule must be the same string.
    mapOf(
      "KioskModule" to ReactModuleInfo(
        "KioskModule",
        cls.name,
        false,
        false,
        false,
        false,
      ),
    )
  }
}
