/*
 * Registers one native module with React Native: lookup by name creates a new KioskModule only for
 * its exact name, and the info provider describes that same single module.
 */
package com.syvivia.kiosk

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

/** React Native `BaseReactPackage` que registra el [KioskModule] expuesto a JS. */
class KioskPackage : BaseReactPackage() {
  /**
   * Any other name gives null, so only KioskModule.NAME yields a module.
   */
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == KioskModule.NAME) KioskModule(reactContext) else null

  /**
   * Keyed by the same KioskModule.NAME that getModule checks, so both paths refer to one module.
   */
  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
    mapOf(
      KioskModule.NAME to ReactModuleInfo(
        KioskModule.NAME,
        KioskModule::class.java.name,
        false,
        false,
        false,
        false,
      ),
    )
  }
}
