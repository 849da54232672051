/*
 * Runs full collections against the controller that startStandIn serves from the jobs-ps site
 * data. The four optional PowerShell jobs (session latency, remote VDA machine metrics, Windows
 * events and the database job) are checked one per test: three are off by default and each test
 * switches one back on. The companion object starts that controller once for the class and stops
 * it after all tests. Each collect call builds a new collector with fresh settings from
 * settingsFor. Small extension helpers pick a resource by type and name, a metric value by type,
 * and Windows events keyed by the ID read from their message.
 */
package com.garterel.citrix.xendesktop

import com.garterel.exuno.result.ExUnoCollectionResult
import com.garterel.exuno.result.IResource
import com.garterel.exuno.result.IResourceEvent.Severity
import com.garterel.exuno.support.definition.milestones.RetrievalMilestone.State
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** Collect with PowerShell credentials and one PowerShell switch on, over the site in src/test/resources/jobs-ps/site. */
class PowerShellJobsTest {
    companion object {
        /**
         * Started when the companion object is first initialised, shared by every test, and
         * stopped by the AfterAll method below.
         */
        private val standIn = startStandIn("src/test/resources/jobs-ps/site")

        @JvmStatic @AfterAll
        fun stop() = standIn.stop()
    }

    private fun collect(vararg switch: Pair<String, String>) = XenDesktopDataCollector().collect(settingsFor(standIn,
            "get_session_latency" to "false", "get_vda_machine_metrics_remotely" to "false", "retrieve_windows_events" to "false", *switch)) as ExUnoCollectionResult

    /**
     * single fails the test when no resource, or more than one resource, of that type has the
     * name.
     */
    private fun ExUnoCollectionResult.resource(type: String, name: String) = getResourcesOfType(type).single { it.getName() == name }

    /**
     * Gives null when the resource has no metric of that type, which the VDA8 check relies on.
     */
    private fun IResource.metric(type: String) = metrics.firstOrNull { it.type == type }?.stringValue

    private fun IResource.windowsEvents() = events.filter { it.type == "windows_event_log_event" }
            .associate { Regex("with ID (\\d+) ").find(it.message)!!.groupValues[1] to it.severity }

    @Test
    fun `the site gets its database from Get-ConfigDBConnection`() {
        val site = collect().resource("xen_desktop_site", "127.0.0.1")
        assertEquals(listOf("db7.lab.test\\SITE", "LabSite7"), listOf(site.metric("Server"), site.metric("InitialCatalog")))
    }

    @Test
    fun `sessions get latency and round trip from their VDA`() {
        val session = collect("get_session_latency" to "true").resource("xen_desktop_session", "7b5e0000-0004-4000-8000-000000000004")
        // Metric values are compared as strings, so the expected numbers carry their float form.
        assertEquals(listOf("11.0", "13.0", "19.0"), listOf("LatencyLastRecorded", "LatencySessionAverage", "RoundtripTime").map { session.metric(it) })
    }

    @Test
    fun `Windows VDAs with sessions get machine and disk metrics`() {
        val result = collect("get_vda_machine_metrics_remotely" to "true")
        val vda = result.resource("xen_desktop_vda_machine", "LAB\\VDA7")
        assertEquals(listOf("VDA7", "8", "34359214080", "3", "120", "53687087104", "10737418240"),
                listOf("Name", "NumberOfLogicalProcessors", "TotalPhysicalMemory", "CurrentDiskQueueLength", "DiskTransfersPersec", "Size", "FreeSpace").map { vda.metric(it) })
        // VDA8 must still be returned as a resource, only without the machine metrics that VDA7
        // gets.
        assertNull(result.resource("xen_desktop_vda_machine", "LAB\\VDA8").metric("NumberOfLogicalProcessors"))
    }

    @Test
    fun `VDA and DDC machines get their Windows events, new and old style, and both milestones show success`() {
        val result = collect("retrieve_windows_events" to "true")
        assertEquals(mapOf("1017" to Severity.CRITICAL, "5120" to Severity.SERIOUS), result.resource("xen_desktop_vda_machine", "LAB\\VDA7").windowsEvents())
        assertEquals(mapOf("3001" to Severity.DEBUG, "9100" to Severity.WARNING), result.resource("xen_desktop_ddc_machine", "LAB\\DDC9").windowsEvents())
        // SUPPORT_DEFINITION lives on the companion object, so its milestone states are shared by
        // all collector instances; the two milestones are found by name fragment.
        val eventMilestones = XenDesktopDataCollector.SUPPORT_DEFINITION.retrievalMilestones.single().dependentMilestones.filter { "Get-WinEvent" in it.name || "DateTimeConverter" in it.name }
        // Exactly two milestones must match, and both must be SUCCESS.
        assertEquals(listOf(State.SUCCESS, State.SUCCESS), eventMilestones.map { it.state })
    }
}
