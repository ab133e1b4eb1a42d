package com.syvivia.kiosk

import com.facebook.react.bridge.Promise
import org.junit.Test

/**
 * Ejemplo del papel del host de React Native (fuera de `mvn test`):
 * `mvn -B test -Dtest=HostExample -Dpin=123456 -Demail=padre@example.com`.
 */
class HostExample : HostTest() {
  @Test
  fun run() {
    val pin = System.getProperty("pin", "123456")
    val email = System.getProperty("email", "padre@example.com")
    listOf<Pair<String, (Promise) -> Unit>>(
      "getStatus" to { module.getStatus(it) },
      "setupParent($pin, $email)" to { module.setupParent(pin, email, it) },
      "verifyPin($pin)" to { module.verifyPin(pin, it) },
    ).forEach { (name, method) -> println("$name -> ${call(method)}") }
  }
}
