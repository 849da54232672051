/*
 * Builds one ResultSet by hand and checks four helpers against it. They cover connection failure
 * counts per desktop, the site's connection summary, the load index summary under a German default
 * locale, and which date metrics a session or application instance gets. The machine, session and
 * connection factories fill all other constructor arguments with t or small constants, so records
 * differ only in the values passed in.
 */
package com.garterel.citrix.xendesktop.helpers

import com.garterel.citrix.xendesktop.XenDesktopConstants.DATE_TIME_MIN
import com.garterel.citrix.xendesktop.types.ApplicationInstance
import com.garterel.citrix.xendesktop.types.Connection
import com.garterel.citrix.xendesktop.types.ConnectionFailureLog
import com.garterel.citrix.xendesktop.types.DesktopGroup
import com.garterel.citrix.xendesktop.types.LoadIndex
import com.garterel.citrix.xendesktop.types.Machine
import com.garterel.citrix.xendesktop.types.ResultSet
import com.garterel.citrix.xendesktop.types.Session
import com.garterel.exuno.result.IMetric
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.Locale

/**
 * The metric helpers over one small site: group "g" (desktops and apps) with VDAs m1 and m2; desktop sessions s1 (m1)
 * and s2 (m2), an application session s3 (m2); one connection failure (ConnectionTimeout) and one connection each,
 * s3's a reconnection; a load index on m1; an application instance on s3 still running.
 */
class MetricHelpersTest {
    /**
     * Fills every date the tests do not care about; the last test expects such dates to give no
     * metric.
     */
    private val t = DATE_TIME_MIN
    private val start = DateTime(2024, 5, 1, 10, 0, DateTimeZone.UTC)

    /**
     * Only the id varies, and it also forms the machine's name and DNS name; "g" places every
     * machine in the one desktop group.
     */
    private fun machine(id: String) = Machine(id, null, "CORP\\$id", "$id.corp", 0, null, null, null, null, false, false, false, null, null, null, null,
            1, t, null, t, 3, 1, null, t, t, 3, t, 1, false, 1, "Windows", null, null, "g", null, null, 0, t, t)

    private fun session(key: String, machineId: String, type: Int, connectionId: Long) =
            Session(key, start, 21000, t, null, t, 5, t, 0, connectionId, 1, machineId, type, false, t, t)

    private fun connection(id: Long, key: String, reconnect: Boolean) = Connection(id, "c", "192.0.2.10", "1", "h", "i", "h", "i", reconnect, false, "HDX",
            t, t, null, t, null, t, t, t, t, t, t, t, t, null, t, t, t, t, t, t, t, t, key, t, t)

    private val groups = hashMapOf("g" to DesktopGroup("g", "G", false, 1, 0, 2, 2, t, t))
    /**
     * Sessions are keyed by their sessionKey.
     */
    private val sessions = listOf(session("s1", "m1", 0, 1), session("s2", "m2", 0, 2), session("s3", "m2", 1, 3)).associateByTo(HashMap()) { it.sessionKey }
    private val site = ResultSet(hashMapOf(), hashMapOf(7L to ApplicationInstance(7, "a", "s3", start, t, t, t)), hashMapOf(),
            listOf("s1", "s2", "s3").mapIndexed { i, key -> i.toLong() to ConnectionFailureLog(i.toLong(), key, start, 4, t, t) }.toMap(HashMap()),
            hashMapOf(1L to connection(1, "s1", false), 2L to connection(2, "s2", false), 3L to connection(3, "s3", true)),
            groups, EntityToResourceHelper.getDesktops(groups), hashMapOf(), hashMapOf(9L to LoadIndex(9, 2500, 25, 40, 5, 1, 1, "m1", start)), hashMapOf(),
            hashMapOf("m1" to machine("m1"), "m2" to machine("m2")), sessions, hashMapOf())

    private fun List<IMetric>.value(type: String) = firstOrNull { it.type == type }?.stringValue

    @Test
    fun `the desktop counts the connection failures of the desktop sessions on every machine of its group`() {
        // getValue throws if no Desktop_g entry exists, which fails the test.
        val desktop = ConnectionFailureCountHelper(site).getSessionConnectionFailureCountByDesktopId().getValue("Desktop_g")
        // The failures on s1 and s2 count, and s3 is left out as an application session (type 1),
        // giving 2 timeouts and a total of 2.
        assertEquals(listOf("2", "2"), listOf("ConnectionTimeout", "Total").map { desktop.value(it) })
    }

    @Test
    fun `new connections are those that are not reconnections`() {
        // Of three connections, only s3's is a reconnection, so ConnectionCount is 3 and
        // NewConnectionCount is 3 − 1 = 2.
        assertEquals(listOf("3", "2"), listOf("ConnectionCount", "NewConnectionCount").map { ConnectionSummaryHelper(site).getConnectionSummaryMetricsForSite().value(it) })
    }

    @Test
    fun `load index percentages do not depend on the default locale`() {
        val before = Locale.getDefault()
        try {
            // The German locale writes 25,0, so "25.0" shows the value is formatted independently
            // of the default locale.
            Locale.setDefault(Locale.GERMANY)
            assertEquals("25.0", LoadIndexSummaryHelper(site).getLoadIndexSummaryBySite().value("EffectiveLoadIndexAsPercent"))
        } finally {
            // Restoring the locale in finally keeps the German default from reaching later tests.
            Locale.setDefault(before)
        }
    }

    @Test
    fun `dates never set give no session or instance metric`() {
        val session = ResourceInformationHelper.getSessionIdToResourceInformation(site).getValue("s1")
        // Only StartDate, taken from start, gives a metric, printed as ISO text in UTC with
        // milliseconds; the dates left at t give none.
        assertEquals(listOf("2024-05-01T10:00:00.000Z", null, null, null), listOf("StartDate", "EndDate", "FailureDate", "ConnectionStateChangeDate").map { session.value(it) })
        val instance = ResourceInformationHelper.getApplicationInstancesResourceInformation(site).getValue("7")
        // The instance follows the same rule: its start date becomes a metric, and its end date,
        // left at t, does not.
        assertEquals(listOf("2024-05-01T10:00:00.000Z", null), listOf("StartDate", "EndDate").map { instance.value(it) })
    }
}
