// Stands in for a Citrix Delivery Controller on loopback: its OData Monitor API, and the WinRM service of it and of its machines.
package com.garterel.standin.controller

import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.util.Properties
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Settings: `address`, `odata.port`, `winrm.port` (0 picks a free port), `odata.https`, `winrm.https`, `user`,
 * `password`, `domain`, `data` (site folder: `odata/<Set>.json`, `winrm/<address>/`), `certificate.out` (optional:
 * where the HTTPS certificate is written, PEM), `keytab` and `krb5.conf` (optional, unset while their file is missing:
 * WinRM then also accepts Kerberos, with the HTTP/<address> keys of that keytab and the JVM's Kerberos configuration
 * set to that file).
 */
class ControllerStandIn(private val settings: Properties) {
    private val servers = ArrayList<HttpServer>()
    private var executor: ExecutorService? = null
    var odataPort = 0
        private set
    var winrmPort = 0
        private set

    fun start() {
        val address = settings.getProperty("address")
        val data = File(settings.getProperty("data", "stubs/site"))
        val account = Account(settings.getProperty("user"), settings.getProperty("password"), settings.getProperty("domain"))
        val winrmAddresses = listOf(address) + (File(data, "winrm").list()?.filter { File(data, "winrm/$it").isDirectory && it != address } ?: emptyList())
        file("krb5.conf")?.let { System.setProperty("java.security.krb5.conf", it) }
        val ssl = if (setting("odata.https") || setting("winrm.https")) sslContext(winrmAddresses) else null

        val odata = server(address, settings.getProperty("odata.port").toInt(), if (setting("odata.https")) ssl else null)
        odata.createContext("/Citrix/Monitor/OData/", ODataHandler(File(data, "odata"), HttpAuth(account, listOf("NTLM"))))
        odataPort = odata.address.port
        winrmPort = settings.getProperty("winrm.port").toInt()
        for (machine in winrmAddresses) {
            val winrm = server(machine, winrmPort, if (setting("winrm.https")) ssl else null)
            winrm.createContext("/wsman", WinRmHandler(File(data, "winrm/$machine"), HttpAuth(account, listOf("Negotiate", "Basic"), file("keytab"))))
            winrmPort = winrm.address.port
        }
        executor = Executors.newCachedThreadPool().also { pool -> servers.forEach { it.executor = pool; it.start() } }
    }

    fun stop() {
        servers.forEach { it.stop(0) }
        servers.clear()
        executor?.shutdown()
    }

    private fun setting(key: String) = settings.getProperty(key, "false").toBoolean()

    /** A file setting, or null when it is not set or its file is not there. */
    private fun file(key: String) = settings.getProperty(key)?.takeIf { File(it).isFile }

    private fun server(address: String, port: Int, ssl: SSLContext?): HttpServer {
        val at = InetSocketAddress(address, port)
        val server = if (ssl == null) HttpServer.create(at, 0) else HttpsServer.create(at, 0).apply { httpsConfigurator = HttpsConfigurator(ssl) }
        return server.also { servers.add(it) }
    }

    /** A self-signed certificate for the given addresses, made with the JDK's keytool into a temporary keystore. */
    private fun sslContext(addresses: List<String>): SSLContext {
        val folder = Files.createTempDirectory("standin").toFile()
        val keystore = File(folder, "standin.p12")
        val password = "standin"
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=" + (listOf("127.0.0.1") + addresses).distinct().joinToString(",") { "ip:$it" },
            "-storetype", "PKCS12", "-keystore", keystore.path, "-storepass", password, "-keypass", password)
        settings.getProperty("certificate.out")?.let {
            keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", keystore.path, "-storepass", password, "-file", it)
        }
        val keys = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, password.toCharArray()) } }
        folder.deleteRecursively()
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password.toCharArray()) }
        return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
    }

    private fun keytool(vararg args: String) {
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(keytool, *args).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "keytool failed: $output" }
    }
}

fun main(args: Array<String>) {
    val settings = Properties().apply { File(args.getOrElse(0) { "stubs/controller.properties" }).reader().use { load(it) } }
    val standIn = ControllerStandIn(settings)
    standIn.start()
    println("Delivery Controller stand-in: OData on ${settings.getProperty("address")}:${standIn.odataPort}, WinRM on port ${standIn.winrmPort}")
}
