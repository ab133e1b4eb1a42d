package com.syvivia

import com.facebook.react.ReactActivity

/** Actividad de React Native: la pantalla de inicio (HOME) del kiosko. */
class MainActivity : ReactActivity() {
  override fun getMainComponentName(): String = "Syvivia"
}
