/*
 * Checks the PowerShell and OData connection options through testConnection against three
 * ControllerStandIn servers. trusted and untrusted serve both protocols over HTTPS and plain uses
 * HTTP. start exports trusted's certificate, imports it with the JDK's keytool into a keystore and
 * points javax.net.ssl.trustStore at it. assertTest always requires the OData test to pass and
 * compares the PowerShell result with what each case expects. The Kerberos test needs a local KDC
 * set up beforehand and is skipped without one.
 */
package com.garterel.citrix.xendesktop

import com.garterel.citrix.xendesktop.negotiateAuth.CurrentWindowsCredentials
import com.garterel.exuno.request.ConnectionInfo
import com.garterel.kwinrm.AuthMethod
import com.garterel.kwinrm.KWinRM
import com.garterel.kwinrm.KWinRMLoginException
import com.garterel.kwinrm.KWinRMRequest
import com.garterel.standin.controller.ControllerStandIn
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.File
import java.net.DatagramSocket
import java.nio.file.Files

/**
 * The WinRM and OData connection options, through testConnection. The JVM trusts the certificate of [trusted]
 * through javax.net.ssl.trustStore, as a host trusts its controller; [untrusted] has a fresh one of its own. The
 * store is set before any HTTPS call, since kwinrm's HttpsTrustManager keeps the trust store it first sees.
 */
class ConnectionOptionsTest {
    companion object {
        private val folder: File = Files.createTempDirectory("options").toFile()
        /**
         * Assigned in start before any test runs.
         */
        private lateinit var trusted: ControllerStandIn
        private lateinit var untrusted: ControllerStandIn
        private lateinit var plain: ControllerStandIn

        @BeforeAll
        @JvmStatic
        fun start() {
            // keytool reads this file right after the servers start, so trusted must have written
            // its certificate there by then.
            val certificate = File(folder, "controller.pem")
            trusted = startStandIn("stubs/site", "odata.https" to "true", "winrm.https" to "true", "certificate.out" to certificate.path)
            untrusted = startStandIn("stubs/site", "odata.https" to "true", "winrm.https" to "true")
            plain = startStandIn()
            val store = File(folder, "truststore.p12")
            // Uses keytool from the running JDK's java.home; -noprompt stops it from asking
            // whether to trust the certificate.
            val keytool = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-importcert", "-noprompt",
                    "-alias", "controller", "-file", certificate.path, "-keystore", store.path, "-storepass", "changeit")
            // Output is discarded, and only a zero exit code is accepted.
            assertEquals(0, keytool.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor())
            // Set after the servers start but before any HTTPS call, since the trust store is kept
            // as first seen.
            System.setProperty("javax.net.ssl.trustStore", store.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        }

        @AfterAll
        @JvmStatic
        fun stop() {
            listOf(trusted, untrusted, plain).forEach { it.stop() }
            // Clears the JVM-wide properties and then deletes the certificate and the keystore.
            System.clearProperty("javax.net.ssl.trustStore")
            System.clearProperty("javax.net.ssl.trustStorePassword")
            folder.deleteRecursively()
        }
    }

    /** Runs testConnection; the OData test must pass, the PowerShell test as [powerShell] says. */
    private fun assertTest(powerShell: Boolean, settings: ConnectionInfo) {
        // associateBy keeps one result per type; if a type repeats, the last one wins.
        val results = XenDesktopDataCollector().testConnection(settings).results.associateBy { it.type }
        // The result's message serves as the failure text.
        assertTrue(results.getValue("odata_connection").passed, results.getValue("odata_connection").message)
        assertEquals(powerShell, results.getValue("powershell_connection").passed, results.getValue("powershell_connection").message)
    }

    @Test
    fun `NTLM and Basic over HTTPS with Verify or No Verify, and over HTTP`() {
        for (mechanism in listOf("NTLM", "Basic")) {
            // OData and WinRM both use SSL for this mechanism.
            val https = arrayOf("powershell_authentication_mechanism" to mechanism, "odata_ssl_config" to "SSL")
            // OData at the trusted stand-in; WinRM at the trusted one, then at the untrusted one
            assertTest(true, settingsFor(trusted, *https, "ssl_config" to "Verify"))
            // Verify against the untrusted WinRM certificate must fail, while OData still passes.
            assertTest(false, settingsFor(trusted, *https, "ssl_config" to "Verify", "powershell_port" to "${untrusted.winrmPort}"))
            // No Verify accepts the same untrusted certificate.
            assertTest(true, settingsFor(trusted, *https, "ssl_config" to "No Verify", "powershell_port" to "${untrusted.winrmPort}"))
            // Plain HTTP for both protocols.
            assertTest(true, settingsFor(plain, "powershell_authentication_mechanism" to mechanism, "odata_ssl_config" to "No SSL", "ssl_config" to "No SSL"))
        }
    }

    @Test
    fun `Windows credentials are equal only for the same user, password and domain`() {
        val alice = CurrentWindowsCredentials("alice", "Passw0rd!", "CORP")
        // Equality and hashCode include the password, not only the user and domain.
        assertEquals(alice, CurrentWindowsCredentials("alice", "Passw0rd!", "CORP"))
        assertEquals(alice.hashCode(), CurrentWindowsCredentials("alice", "Passw0rd!", "CORP").hashCode())
        listOf(CurrentWindowsCredentials("bob", "Passw0rd!", "CORP"), CurrentWindowsCredentials("alice", "other", "CORP"),
                CurrentWindowsCredentials("alice", "Passw0rd!", "LAB")).forEach { assertNotEquals(alice, it) }
    }

    @Test
    fun `OData over SSL fails with its own message when the certificate is not trusted`() {
        // Only the OData result is checked here.
        val odata = XenDesktopDataCollector().testConnection(settingsFor(untrusted, "odata_ssl_config" to "SSL"))
                .results.single { it.type == "odata_connection" }
        assertFalse(odata.passed)
        assertTrue("is not trusted" in odata.message, odata.message)
    }

    @Test
    fun `Kerberos logs in at the KDC and sends SPNEGO`() {
        val krb5 = File("target/kdc/krb5.conf")
        // Without the KDC files the assumption fails and JUnit skips the test.
        assumeTrue(krb5.isFile, "No KDC: run bash stubs/kdc/setup.sh first")
        val standIn = startStandIn("stubs/site", "keytab" to "target/kdc/http.keytab", "krb5.conf" to krb5.path)
        val kerberos = arrayOf("powershell_authentication_mechanism" to "Kerberos", "powershell_domain" to "EXAMPLE.TEST")
        try {
            // Set before testConnection, so the Kerberos login reads this file.
            System.setProperty("java.security.krb5.conf", krb5.path)
            assertTest(true, settingsFor(standIn, *kerberos))
            // With a wrong password OData still passes and only PowerShell fails.
            assertTest(false, settingsFor(standIn, *kerberos, "powershell_password" to "wrong"))
            // KWinRM only logs why the shell did not open; the reason is KWinRMRequest's
            val wrong = KWinRM("127.0.0.1", "monitor", "wrong", AuthMethod.KERBEROS, false, true, standIn.winrmPort, "EXAMPLE.TEST")
            // KWinRM's realm is domain.uppercase(), "EXAMPLE.TEST". Its config names no krb5 file
            // or KDC, so the login reads the krb5.conf set above.
            assertEquals("Invalid Kerberos Credentials (realm/username/password)",
                    assertThrows(KWinRMLoginException::class.java) { KWinRMRequest(wrong.config).openShell() }.message)
            // No KDC at the configured port
            val port = DatagramSocket(0).use { it.localPort }
            val noKdc = File(folder, "no-kdc.conf").apply { writeText(krb5.readText().replace(Regex("127\\.0\\.0\\.1:\\d+"), "127.0.0.1:$port")) }
            // refreshKrb5Config makes the next login reread this file.
            System.setProperty("java.security.krb5.conf", noKdc.path)
            assertTest(false, settingsFor(standIn, *kerberos))
        } finally {
            standIn.stop()
            // Cleared so the KDC setting does not carry into later tests.
            System.clearProperty("java.security.krb5.conf")
        }
    }
}
