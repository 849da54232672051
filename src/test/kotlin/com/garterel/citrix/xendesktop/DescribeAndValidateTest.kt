/*
 * Checks, through the collector's public methods, that it describes itself and validates its
 * settings as expected. The first test fixes the identity texts, the number of connection
 * parameters and a sample of their defaults, and the counts of resource, event, relationship and
 * test definitions. The second test runs validateConnectionInfo on one complete settings map, then
 * on variants that each break a single key. It ends by checking that XenDesktopConnectionInfo.set
 * writes defaults into the ConnectionInfo it is given.
 */
package com.garterel.citrix.xendesktop

import com.garterel.exuno.request.ConnectionInfo
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The collector describes itself and validates settings, as the host runner calls it. */
class DescribeAndValidateTest {
    /**
     * JUnit 5 creates a new test instance for each test method by default, so each test gets its
     * own collector.
     */
    private val collector = XenDesktopDataCollector()

    @Test
    fun `the collector describes its texts, parameters with defaults, resource types, relationships and tests`() {
        assertEquals(listOf("citrix.xendesktop", "1.5.1", "Citrix XenDesktop Data Provider", "Remotely collects metrics from XenDesktop/XenApp 7.x systems"),
                listOf(collector.getCollectorType(), collector.getCollectorVersion(), collector.getCollectorLabel(), collector.getCollectorDescription()))
        // associate keeps only the last entry for a repeated name, so two parameters with the same
        // name would shrink the size checked next.
        val defaults = collector.describeConnectionInfo().parameters.associate { it.name to it.defaultValue }
        assertEquals(33, defaults.size)
        // delivery_controller is expected to have no default at all; every other listed key has a
        // fixed default text.
        assertEquals(listOf(null, "", "80", "No SSL", "5986", "NTLM", "Verify", "15", "100", "true", "5"),
                listOf("delivery_controller", "odata_domain", "odata_port", "odata_ssl_config", "powershell_port", "powershell_authentication_mechanism",
                        "ssl_config", "timeout_for_sessions_in_seconds", "odata_call_thread_pool_size", "parallelize_odata_calls", "collection_interval").map { defaults[it] })
        val result = collector.describeCollectionResult()
        assertEquals(11, result.resourceDefinitions.size)
        assertTrue(result.resourceDefinitions.all { it.metricDefinitions.isNotEmpty() })
        // The connection and machine failure events belong to VDA, DDC and site
        assertEquals(mapOf("xen_desktop_ddc_machine" to 152, "xen_desktop_site" to 152, "xen_desktop_vda_machine" to 152),
                result.resourceDefinitions.filter { it.eventDefinitions.isNotEmpty() }.associate { it.type to it.eventDefinitions.size }.toSortedMap())
        // Counts distinct parent and child type pairs, so a relationship defined twice counts
        // once.
        assertEquals(16, result.relationshipDefinitions.map { it.parentType to it.childType }.toSet().size)
        // The double bang is needed because describeTestConnectionResult is declared nullable; the
        // order of the test types is asserted as well.
        assertEquals(listOf("odata_connection", "powershell_connection"), collector.describeTestConnectionResult()!!.testResults.map { it.type })
    }

    @Test
    fun `validation passes complete settings and names the key of each bad one`() {
        // The values are valid for every checked key; a pool size of 1 passes, and the loop shows
        // that 0 fails.
        val complete = mapOf("delivery_controller" to "127.0.0.1", "odata_username" to "monitor", "odata_password" to "Passw0rd!",
                "powershell_authentication_mechanism" to "Kerberos", "odata_port" to "8480", "odata_call_thread_pool_size" to "1")
        assertFalse(collector.validateConnectionInfo(ConnectionInfo(complete)).failed())
        // A null value removes the key, and any other value replaces it with an unknown mechanism,
        // a non-numeric port or a zero pool size.
        for ((key, value) in listOf("odata_username" to null, "powershell_authentication_mechanism" to "Digest",
                "odata_port" to "80a", "odata_call_thread_pool_size" to "0")) {
            val result = collector.validateConnectionInfo(ConnectionInfo(if (value == null) complete - key else complete + (key to value)))
            assertTrue(result.failed(), key)
            // Exactly the broken key must fail, so a single bad setting must not set off failures
            // in other checks.
            assertEquals(listOf(key), result.results.filterNot { it.passed }.map { it.type })
            assertTrue(key in result.results.single { !it.passed }.message)
        }
        // set() fills in the defaults of the real definition, which the collection reads without checks
        val settings = ConnectionInfo(complete - "odata_call_thread_pool_size")
        XenDesktopConnectionInfo.set(settings)
        XenDesktopConnectionInfo.unset()
        assertEquals(100, settings.getInteger("odata_call_thread_pool_size"))
    }
}
