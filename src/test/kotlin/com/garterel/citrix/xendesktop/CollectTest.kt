/*
 * Runs XenDesktopDataCollector.collect end to end against two ControllerStandIn servers that are
 * started once for the class and shared by its tests. Each test calls collect through settingsFor
 * with the PowerShell credentials nulled, plus its own overrides. The tests check fixed counts of
 * resources, metric strings, event types and relationships against the known site data. They also
 * cover milestone states, the 401 message, failover to a second controller, and whether client
 * connections are left established.
 */
package com.garterel.citrix.xendesktop

import com.garterel.citrix.xendesktop.dataRetrieval.ODataCaller
import com.garterel.exuno.common.ExUnoException
import com.garterel.exuno.result.ExUnoCollectionResult
import com.garterel.exuno.result.IResource
import com.garterel.exuno.support.definition.milestones.RetrievalMilestone.State
import com.garterel.standin.controller.ControllerStandIn
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import java.io.File

/**
 * Collect with no PowerShell credentials, as the host runner calls it, over the stand-in's site and over
 * the small site in src/test/resources/jobs-odata/site (a DDC, a VDA, two groups, failure logs; no Catalogs,
 * Hypervisors, LoadIndexes, Sessions or Users set, which the stand-in answers with 404).
 */
class CollectTest {
    /**
     * Both servers start when the companion is first used and are stopped once, after all tests
     * have run.
     */
    companion object {
        private val site = startStandIn()
        private val small = startStandIn("src/test/resources/jobs-odata/site")

        @JvmStatic @AfterAll
        fun stop() = listOf(site, small).forEach { it.stop() }
    }

    /**
     * The cast fails with ClassCastException if collect returns any other result type.
     */
    private fun collect(standIn: ControllerStandIn, vararg changes: Pair<String, String?>) = XenDesktopDataCollector().collect(settingsFor(standIn,
            "powershell_username" to null, "powershell_password" to null, "powershell_domain" to null, *changes)) as ExUnoCollectionResult

    /**
     * single throws if there is no resource of that name or more than one, so each lookup also
     * checks uniqueness.
     */
    private fun ExUnoCollectionResult.resource(type: String, name: String) = getResourcesOfType(type).single { it.getName() == name }

    /**
     * Null when the metric is missing. Values are compared as strings, for example "2300.0".
     */
    private fun IResource.metric(type: String) = metrics.firstOrNull { it.type == type }?.stringValue

    @Test
    fun `collect gets the 11 resource types with their metrics, failure events and relationships`() {
        val result = collect(site)
        // The "xen_desktop_" prefix is stripped before counting; the counts add up to 18
        // resources.
        assertEquals(mapOf("application" to 2, "application_instance" to 2, "catalog" to 1, "ddc_machine" to 1, "delivery_group" to 1, "desktop" to 1,
                "hypervisor" to 1, "session" to 3, "site" to 1, "user" to 3, "vda_machine" to 2),
                result.resources.groupingBy { it.type.removePrefix("xen_desktop_") }.eachCount().toSortedMap())
        val whole = result.resource("xen_desktop_site", "127.0.0.1")
        // Metrics are read in the listed order; a missing one yields null and fails the
        // comparison.
        assertEquals(listOf("3", "2", "1", "3", "3", "3", "2300.0", "20000.0", "1"), listOf("TotalSessionCount", "ActiveSessionCount", "DisconnectedSessionCount",
                "PeakConcurrentSessionCount", "ConnectionCount", "MachineCount", "EffectiveLoadIndex", "SessionCapacity", "ConnectionTimeout").map { whole.metric(it) })
        val desktop = result.resource("xen_desktop_desktop", "Desktop on Lab Delivery Group")
        assertEquals(listOf("1", "1", "1.0", "21.0"), listOf("ActiveSessionCount", "PeakConcurrentSessionCount", "InstanceCount", "AverageLogOnDurationSeconds").map { desktop.metric(it) })
        assertEquals(listOf("ConnectionFailureLog|ClientConnectionFailure|ConnectionTimeout", "MachineFailureLog|Unregistered|ContactLost"),
                result.resource("xen_desktop_vda_machine", "CORP\\VDA02").events.map { it.type })
        assertEquals("Calculator", result.resource("xen_desktop_session", "6d1f3c2a-0003-4b7e-9a10-000000000003").metric("application_name"))
        // The same relationship count is expected again in the failover test.
        assertEquals(28, result.relationships.size)
        assertEquals("2", result.resource("xen_desktop_delivery_group", "Lab Delivery Group").metric("VdaMachineCount"))
    }

    @Test
    fun `failure logs of no VDA go to their DDC or the site, and a group without VDAs counts 0`() {
        val result = collect(small)
        // Failure logs with no VDA are attached to the DDC machine or the site instead.
        assertEquals(listOf("MachineFailureLog|FailedToStart|AgentNotContactable"), result.resource("xen_desktop_ddc_machine", "CORP\\DDC01").events.map { it.type })
        assertEquals(listOf("ConnectionFailureLog|NoCapacityAvailable|SessionLimitReached", "MachineFailureLog|MaxCapacity|BrokerRegistrationLimitReached"),
                result.resource("xen_desktop_site", "127.0.0.1").events.map { it.type })
        assertEquals(mapOf("Empty Delivery Group" to "0", "Lab Delivery Group" to "1"),
                result.getResourcesOfType("xen_desktop_delivery_group").associate { it.getName() to it.metric("VdaMachineCount") })
    }

    @Test
    fun `collect leaves no connection to the controller open`() {
        collect(site)
        // /proc/net shows ports as four uppercase hex digits, for example port 8080 as ":1F90".
        val port = ":%04X".format(site.odataPort)
        // After trimming and splitting, field 2 is the remote address and field 3 the state, where
        // "01" means established. This counts client sockets still connected to the controller's
        // OData port, which requires Linux.
        assertEquals(0, listOf("tcp", "tcp6").flatMap { File("/proc/net/$it").readLines() }.map { it.trim().split(" +".toRegex()) }.count { it[2].endsWith(port) && it[3] == "01" })
    }

    @Test
    fun `collect marks each OData milestone as its call went`() {
        collect(small)
        // removeSurrounding drops a literal "Data/" prefix and a literal "?.*" suffix, so
        // "Data/Sessions?.*" becomes "Sessions".
        val milestones = XenDesktopDataCollector().getSupportDefinition().retrievalMilestones.single().dependentMilestones
                .filter { it.name.startsWith("Data/") }.associate { it.name.removeSurrounding("Data/", "?.*") to it.state }
        val absent = setOf("Catalogs", "Hypervisors", "LoadIndexes", "Sessions", "Users")
        // Of the 12 data milestones, the five absent sets must be FAILURE and the other seven
        // SUCCESS.
        assertEquals(12, milestones.size)
        milestones.forEach { (set, state) -> assertEquals(if (set in absent) State.FAILURE else State.SUCCESS, state, set) }
    }

    @Test
    fun `a 401 to the version probe stops the collection with its own message`() {
        // Only the OData user name changes; the thrown message must equal the 401 constant
        // exactly.
        assertEquals(ODataCaller.EXCEPTION_MESSAGE_401,
                assertThrows(ExUnoException::class.java) { collect(site, "odata_username" to "intruder") }.message)
    }

    @Test
    fun `the data calls fail over to the next controller of the list`() {
        // The version probe asks the first controller only; this one answers it, but has no data sets (no odata folder),
        // so every data call gets 404
        val first = startStandIn("src/test/resources/jobs-odata", "address" to "127.0.0.4", "odata.port" to "${site.odataPort}")
        try {
            // The list order puts the data-less controller first and the full site second.
            val result = collect(site, "delivery_controller" to "127.0.0.4,127.0.0.1")
            // The same 18 resources and 28 relationships as the first test, so failing over loses
            // nothing.
            assertEquals(18, result.resources.size)
            assertEquals(28, result.relationships.size)
        } finally {
            // Stopped even when an assertion fails.
            first.stop()
        }
    }
}
