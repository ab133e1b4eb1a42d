/*
 * Stand-in del servidor de actualizaciones (Updater.SERVER, https://kiosk-updates.example),
 * que aquí no existe: un servidor HTTPS en 127.0.0.1 que sirve los archivos de una carpeta
 * (update.json, beta/<token>/update.json, los APK; 404 para lo que no tiene) con el
 * certificado que keytool crea al compilar (target/update-server.p12, ver pom.xml). La JVM de
 * pruebas envía kiosk-updates.example y localhost a 127.0.0.1 y confía en ese certificado.
 * Lo arranca cada prueba que lo usa: UpdateServer(carpeta).use { ... }.
 */
package com.syvivia.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.Security
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class UpdateServer(private val root: File, port: Int = 443) : AutoCloseable {
  private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)

  init {
    val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
    val keys = KeyStore.getInstance("PKCS12")
    FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keys.load(it, password) }
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
    kmf.init(keys, password)
    // Robolectric pone Conscrypt primero; el servidor usa el mismo proveedor que el cliente.
    val tls = SSLContext.getInstance("TLS", Security.getProvider("Conscrypt") ?: Security.getProvider("SunJSSE"))
    tls.init(kmf.keyManagers, null, null)
    server.httpsConfigurator = HttpsConfigurator(tls)
    server.createContext("/") { exchange ->
      val file = File(root, exchange.requestURI.path).canonicalFile
      if (file.isFile && file.path.startsWith(root.canonicalPath + File.separator)) {
        exchange.sendResponseHeaders(200, file.length())
        exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
      } else {
        exchange.sendResponseHeaders(404, -1)
      }
      exchange.close()
    }
    server.start()
  }

  override fun close() = server.stop(0)
}
