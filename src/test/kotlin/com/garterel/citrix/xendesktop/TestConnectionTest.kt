/*
 * Drives testConnection against the controller from startStandIn, changing one setting per call
 * through settingsFor. The local helper reduces each result list to type-to-passed pairs plus the
 * OData message. This lets every assertion state the full set of checks expected for one case.
 */
package com.garterel.citrix.xendesktop

import com.garterel.citrix.xendesktop.dataRetrieval.ODataCaller
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** testConnection as the host runner calls it, against the stand-in. */
class TestConnectionTest {
    @Test
    fun `testConnection checks the parameters, then OData, then PowerShell`() {
        val standIn = startStandIn()
        // try/finally stops the controller even when an assertion fails.
        try {
            /** Each result as type to passed, and the message of the OData test. */
            fun test(vararg changes: Pair<String, String?>): Pair<Map<String, Boolean>, String?> {
                val results = XenDesktopDataCollector().testConnection(settingsFor(standIn, *changes)).results
                return results.associate { it.type to it.passed } to results.firstOrNull { it.type == "odata_connection" }?.message
            }
            val parameters = listOf("delivery_controller", "odata_username", "odata_password", "odata_domain").associateWith { true }
            assertEquals(parameters + mapOf("odata_connection" to true, "powershell_connection" to true), test().first)
            // With the OData password removed, only the parameter checks appear and neither
            // connection test runs.
            assertEquals(parameters + ("odata_password" to false), test("odata_password" to null).first)
            // A rejected user adds a failed Windows Auth check and the OData message
            // EXCEPTION_MESSAGE_401, and no PowerShell check runs.
            assertEquals(parameters + mapOf("odata_connection" to false, "Windows Auth is Available" to false) to ODataCaller.EXCEPTION_MESSAGE_401,
                    test("odata_username" to "intruder"))
            // No controller listens at this loopback address
            assertEquals(parameters + mapOf("odata_connection" to false, "Windows Auth is Available" to false), test("delivery_controller" to "127.0.0.9").first)
            // A wrong PowerShell password fails only the PowerShell check, while OData still
            // passes.
            assertEquals(parameters + mapOf("odata_connection" to true, "powershell_connection" to false), test("powershell_password" to "wrong").first)
        } finally {
            standIn.stop()
        }
    }
}
