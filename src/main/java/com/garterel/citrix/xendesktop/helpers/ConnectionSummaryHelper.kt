/*
 * Turns the connections held in a ResultSet into per-resource metrics: counts of all, new and
 * SecureICA connections, plus average durations of each logon phase. Construction builds indexes
 * from machines, hypervisors, catalogs, delivery groups, applications and users to sorted sets of
 * connection ids, taken from each session's current connection. Each public getter walks one kind
 * of resource in the ResultSet and resolves its ids back to Connection objects. It passes them
 * through getConnectionCountSummary and getConnectionDurationSummary, and getMetricData then
 * converts both maps into IMetric values for that resource's definition. The indexes are filled
 * only during construction, while the getters read connections, sessions and resources from the
 * ResultSet at call time.
 */
package com.garterel.citrix.xendesktop.helpers

import com.garterel.citrix.xendesktop.XenDesktopConstants
import com.garterel.citrix.xendesktop.definitions.resources.ApplicationDefinition
import com.garterel.citrix.xendesktop.definitions.resources.CatalogDefinition
import com.garterel.citrix.xendesktop.definitions.resources.DeliveryGroupDefinition
import com.garterel.citrix.xendesktop.definitions.resources.DesktopDefinition
import com.garterel.citrix.xendesktop.definitions.resources.HypervisorDefinition
import com.garterel.citrix.xendesktop.definitions.resources.SessionDefinition
import com.garterel.citrix.xendesktop.definitions.resources.SiteDefinition
import com.garterel.citrix.xendesktop.definitions.resources.UserDefinition
import com.garterel.citrix.xendesktop.definitions.resources.VDAMachineDefinition
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Period
import com.garterel.citrix.xendesktop.types.Connection
import com.garterel.citrix.xendesktop.types.Machine
import com.garterel.citrix.xendesktop.types.ResultSet
import com.garterel.exuno.definition.ResourceDefinition
import com.garterel.exuno.result.IMetric
import java.util.TreeSet

/**
 * Holds the ResultSet for the helper's lifetime; every getter reads resources, sessions and
 * connections from it on each call, and the indexes below are built from it once.
 */
class ConnectionSummaryHelper(private val resultSet: ResultSet) {

    /**
     * Keyed by the Machine object taken from resultSet.allMachines; values are sorted,
     * duplicate-free ids of the current connections of sessions on that machine.
     */
    private val machineToConnections = HashMap<Machine, TreeSet<Long>>()
    /**
     * These three indexes are keyed by the hypervisorId, catalogId and desktopGroupId of the
     * machine a session runs on, so one connection appears under each parent of its machine.
     */
    private val hypervisorIdToConnections = HashMap<String, TreeSet<Long>>()
    private val catalogIdToConnections = HashMap<String, TreeSet<Long>>()
    private val desktopGroupIdToConnections = HashMap<String, TreeSet<Long>>()
    /**
     * Keyed by the applicationId of each application instance and filled separately by
     * setApplicationIdToConnections.
     */
    private val applicationIdToConnections = HashMap<String, TreeSet<Long>>()
    /**
     * Keyed by the session's numeric userId, which getConnectionSummaryMetricsByUserId matches
     * against user.longId.
     */
    private val userIdToConnections = HashMap<Long, TreeSet<Long>>()

    /**
     * Both index builders must run before any getter, because the getters only read the maps.
     */
    init {
        setMachineIdToConnections()
        setApplicationIdToConnections()
    }

    /**
     * Emits an entry for every non-DDC machine, even one with no connections: its counts are then
     * zero and it has no duration keys, because getConnectionDurationSummary skips phases with a
     * zero count.
     */
    fun getConnectionSummaryMetricsByMachine() : HashMap<String, ArrayList<IMetric>> {
        val output = HashMap<String, ArrayList<IMetric>>()

        // One list is reused for all resources and cleared after each, which works because both
        // summaries finish with it and return new maps before the clear.
        val connectionCollection = ArrayList<Connection>()
        val connections = resultSet.connections
        for (machine in resultSet.nonDdcMachines.values) {
            if (machineToConnections.containsKey(machine)) {
                // Ids whose connection is absent from resultSet.connections are dropped, which
                // keeps the !! below from failing.
                for (id in machineToConnections[machine]!!.filter { connections.containsKey(it) == true }) {
                    connectionCollection.add(connections[id]!!)
                }
            }
            output[machine.id] = getMetricData(VDAMachineDefinition.DEFINITION, getConnectionCountSummary(connectionCollection), getConnectionDurationSummary(connectionCollection))
            connectionCollection.clear()
        }

        return output
    }

    /**
     * A connection on a machine without a catalogId is counted under no catalog; a catalog with no
     * indexed connections still gets zero counts.
     */
    fun getConnectionSummaryMetricsByCatalog() : HashMap<String, ArrayList<IMetric>> {
        val output = HashMap<String, ArrayList<IMetric>>()

        val connectionCollection = ArrayList<Connection>()
        val connections = resultSet.connections
        for (catalog in resultSet.catalogs.values) {
            if (catalogIdToConnections.containsKey(catalog.id)) {
                for (id in catalogIdToConnections[catalog.id]!!.filter { connections.containsKey(it) == true }) {
                    connectionCollection.add(connections[id]!!)
                }
            }
            output[catalog.id] = getMetricData(CatalogDefinition.DEFINITION, getConnectionCountSummary(connectionCollection), getConnectionDurationSummary(connectionCollection))
            connectionCollection.clear()
        }

        return output
    }

    /**
     * Delivery groups use desktopGroupIdToConnections, which setMachineIdToConnections fills from
     * each machine's desktopGroupId.
     */
    fun getConnectionSummaryMetricsByDeliveryGroup() : HashMap<String, ArrayList<IMetric>> {
        val output = HashMap<String, ArrayList<IMetric>>()

        val connectionCollection = ArrayList<Connection>()
        val connections = resultSet.connections
        for (desktopGroup in resultSet.desktopGroups.values) {
            if (desktopGroupIdToConnections.containsKey(desktopGroup.id)) {
                for (id in desktopGroupIdToConnections[desktopGroup.id]!!.filter { connections.containsKey(it) == true }) {
                    connectionCollection.add(connections[id]!!)
                }
            }
            output[desktopGroup.id] = getMetricData(DeliveryGroupDefinition.DEFINITION, getConnectionCountSummary(connectionCollection), getConnectionDurationSummary(connectionCollection))
            connectionCollection.clear()
        }

        return output
    }

    /**
     * Hypervisors are reached through the machine's hypervisorId, so connections on machines
     * without one appear under no hypervisor.
     */
    fun getConnectionSummaryMetricsByHypervisor() : HashMap<String, ArrayList<IMetric>> {
        val output = HashMap<String, ArrayList<IMetric>>()

        val connectionCollection = ArrayList<Connection>()
        val connections = resultSet.connections
        for (hypervisor in resultSet.hypervisors.values) {
            if (hypervisorIdToConnections.containsKey(hypervisor.id)) {
                for (id in hypervisorIdToConnections[hypervisor.id]!!.filter { connections.containsKey(it) == true }) {
                    connectionCollection.add(connections[id]!!)
                }
            }
            output[hypervisor.id] = getMetricData(HypervisorDefinition.DEFINITION, getConnectionCountSummary(connectionCollection), getConnectionDurationSummary(connectionCollection))
            connectionCollection.clear()
        }

        return output
    }

    /**
     * Application connections come from application instances, so one connection counts under
     * every application that has an instance on its session.
     */
    fun getConnectionSummaryMetricsByApplication() : HashMap<String, ArrayList<IMetric>> {
        val output = HashMap<String, ArrayList<IMetric>>()

        val connectionCollection = ArrayList<Connection>()
        val connections = resultSet.connections
        for (application in resultSet.applications.values) {
            if (applicationIdToConnections.containsKey(application.id)) {
                for (id in applicationIdToConnections[application.id]!!.filter { connections.containsKey(it) == true }) {
                    connectionCollection.add(connections[id]!!)
                }
            }
            output[application.id] = getMetricData(ApplicationDefinition.DEFINITION, getConnectionCountSummary(connectionCollection), getConnectionDurationSummary(connectionCollection))
            connectionCollection.clear()
        }

        return output
    }

    /**
     * Desktops have no index of their own: each desktop takes every connection of its delivery
     * group whose session type matches BASIC_DISCOVERY_DESKTOP_TYPE ignoring case, so desktops in
     * the same delivery group receive identical metrics.
     */
    fun getConnectionSummaryMetricsByDesktopId() : HashMap<String, ArrayList<IMetric>> {
        val output = HashMap<String, ArrayList<IMetric>>()

        val connectionCollection = ArrayList<Connection>()
        val connections = resultSet.connections
        for (desktop in resultSet.desktops.values) {
            if (desktopGroupIdToConnections.containsKey(desktop.desktopGroupId)) {
                for (id in desktopGroupIdToConnections[desktop.desktopGroupId]!!) {
                    // The id is skipped when no session is found for the connection's sessionKey.
                    val session = resultSet.sessions[connections[id]?.sessionKey] ?: continue

                    if (session.sessionTypeEnum.equals(XenDesktopConstants.BASIC_DISCOVERY_DESKTOP_TYPE, true)) {
                        connectionCollection.add(connections[id]!!)
                    }
                }
            }
            // Output is keyed by desktopIdentifierId, not by the delivery group id used for the
            // lookup.
            output[desktop.desktopIdentifierId] = getMetricData(DesktopDefinition.DEFINITION, getConnectionCountSummary(connectionCollection), getConnectionDurationSummary(connectionCollection))
            connectionCollection.clear()
        }

        return output
    }

    /**
     * Summarizes every connection in the ResultSet, not only those reached through the indexes, so
     * a connection whose session is unknown still counts here.
     */
    fun getConnectionSummaryMetricsForSite() : ArrayList<IMetric> {
        return getMetricData(SiteDefinition.DEFINITION, getConnectionCountSummary(resultSet.connections.values), getConnectionDurationSummary(resultSet.connections.values))
    }

    /**
     * Reports only duration metrics for each session's current connection, found through
     * stringKeyToConnections by the string form of the id; sessions whose current connection is
     * missing are left out of the output.
     */
    fun getConnectionSummaryMetricsBySession() : HashMap<String, ArrayList<IMetric>> {
        val output = HashMap<String, ArrayList<IMetric>>()

        val connections = resultSet.stringKeyToConnections
        for (session in resultSet.sessions.values.filter { it.currentConnectionId?.let { connections.containsKey(it.toString()) } == true }) {
            // Holds at most one connection, so each average equals that connection's own phase
            // duration.
            val connectionCollection = listOfNotNull(connections[session.currentConnectionId.toString()])
            val metricCollection = getConnectionDurationSummary(connectionCollection)

            val metricSet = HashMap<String, Double>()
            for (metric in metricCollection) {
                // Removes the first "Average" from each key, so AverageLogOnDurationSeconds
                // becomes LogOnDurationSeconds; the value is unchanged.
                metricSet[Regex("Average").replaceFirst(metric.key, "")] = metric.value
            }

            // The empty count map means sessions get no count metrics.
            output[session.id] = getMetricData(SessionDefinition.DEFINITION, HashMap(), metricSet)
        }

        return output
    }


    /**
     * Looks users up by longId but keys the output by id; only connections on sessions of
     * BASIC_DISCOVERY_DESKTOP_TYPE, compared ignoring case, are counted, and ids with no
     * connection or session are skipped.
     */
    fun getConnectionSummaryMetricsByUserId() : HashMap<String, ArrayList<IMetric>> {
        val output = HashMap<String, ArrayList<IMetric>>()

        val connectionCollection = ArrayList<Connection>()
        val connections = resultSet.connections
        for (user in resultSet.users.values) {
            if (userIdToConnections.containsKey(user.longId)) {
                for (id in userIdToConnections[user.longId]!!) {
                    val session = resultSet.sessions[connections[id]?.sessionKey] ?: continue

                    if (session.sessionTypeEnum.equals(XenDesktopConstants.BASIC_DISCOVERY_DESKTOP_TYPE, true)) {
                        connections[id]?.let { connectionCollection.add(it) }
                    }
                }
            }
            output[user.id] = getMetricData(UserDefinition.DEFINITION, getConnectionCountSummary(connectionCollection), getConnectionDurationSummary(connectionCollection))
            connectionCollection.clear()
        }

        return output
    }

    /**
     * Counts every given connection and, separately, new and SecureICA ones; an empty collection
     * yields all three keys set to zero.
     */
    private fun getConnectionCountSummary(connections: Collection<Connection>) : HashMap<String, Int> {
        var connectionCount = 0
        var newConnectionCount = 0
        var secureIcaConnectionCount = 0

        for (connection in connections) {
            connectionCount++
            if (connection.isReconnect == false) {
                newConnectionCount++
            }
            // Likewise a null isSecureIca is not counted as SecureICA.
            if (connection.isSecureIca == true) {
                secureIcaConnectionCount++
            }
        }

        val metricOutput = HashMap<String, Int>()
        metricOutput["NewConnectionCount"] = newConnectionCount
        metricOutput["SecureICAConnectionCount"] = secureIcaConnectionCount
        metricOutput["ConnectionCount"] = connectionCount

        return metricOutput
    }

    /**
     * DATE_TIME_MIN marks an unset date; comparing millis matches the same instant regardless of
     * the DateTime's zone.
     */
    private fun isDateTimeMinimum(input: DateTime) : Boolean {
        return input.millis == XenDesktopConstants.DATE_TIME_MIN.millis
    }

    /**
     * For each phase, durations are summed only over connections whose phase start is set and
     * averaged by that phase's own count, so different phases may average over different subsets;
     * phases with no data produce no keys.
     */
    private fun getConnectionDurationSummary(connections: Collection<Connection>) : HashMap<String, Double> {

        var authenticationDurationMillis: Long = 0
        var authenticationCount = 0
        var brokeringDurationMillis: Long = 0
        var brokeringCount = 0

        var logOnDurationMillis: Long = 0
        var logOnCount = 0

        var vmDurationMillis: Long = 0
        var vmStartCount = 0

        var hdxDurationMillis: Long = 0
        var hdxCount = 0

        var gpoDurationMillis: Long = 0
        var gpoCount = 0
        var logOnScriptsDurationMillis: Long = 0
        var logOnScriptsCount = 0
        var profileLoadDurationMillis: Long = 0
        var profileLoadCount = 0
        var interactiveDurationMillis: Long = 0
        var interactiveCount = 0

        // Taken once so every still-open phase in this call is measured up to the same instant.
        val currentTimeInUTC = DateTime(DateTimeZone.UTC)

        for (connection in connections) {
            if (!isDateTimeMinimum(connection.logOnStartDate)) {
                // An unset end means the phase is still running and lasts until now; for example a
                // start at 10:00:00 UTC with no end and now at 10:00:30 adds 30000 ms.
                logOnDurationMillis += (if (isDateTimeMinimum(connection.logOnEndDate)) currentTimeInUTC.millis else connection.logOnEndDate.millis) - connection.logOnStartDate.millis
                logOnCount++
            }
            if (!isDateTimeMinimum(connection.vmStartStartDate)) {
                vmDurationMillis += (if (isDateTimeMinimum(connection.vmStartEndDate)) currentTimeInUTC.millis else connection.vmStartEndDate.millis) - connection.vmStartStartDate.millis
                vmStartCount++
            }
            if (!isDateTimeMinimum(connection.hdxStartDate)) {
                hdxDurationMillis += (if (isDateTimeMinimum(connection.hdxEndDate)) currentTimeInUTC.millis else connection.hdxEndDate.millis) - connection.hdxStartDate.millis
                hdxCount++
            }

            // Brokering and authentication arrive as nullable millisecond durations rather than
            // date pairs; null leaves both the sum and the count unchanged.
            connection.brokeringDuration?.let { brokeringDurationMillis += it ; brokeringCount++ }
            connection.authenticationDuration?.let { authenticationDurationMillis += it ; authenticationCount++ }

            if (!isDateTimeMinimum(connection.gpoStartDate)) {
                gpoDurationMillis += (if (isDateTimeMinimum(connection.gpoEndDate)) currentTimeInUTC.millis else connection.gpoEndDate.millis) - connection.gpoStartDate.millis
                gpoCount++
            }
            if (!isDateTimeMinimum(connection.logOnScriptsStartDate)) {
                logOnScriptsDurationMillis += (if (isDateTimeMinimum(connection.logOnScriptsEndDate)) currentTimeInUTC.millis else connection.logOnScriptsEndDate.millis) - connection.logOnScriptsStartDate.millis
                logOnScriptsCount++
            }
            if (!isDateTimeMinimum(connection.profileLoadStartDate)) {
                profileLoadDurationMillis += (if (isDateTimeMinimum(connection.profileLoadEndDate)) currentTimeInUTC.millis else connection.profileLoadEndDate.millis) - connection.profileLoadStartDate.millis
                profileLoadCount++
            }
            if (!isDateTimeMinimum(connection.interactiveStartDate)) {
                interactiveDurationMillis += (if (isDateTimeMinimum(connection.interactiveEndDate)) currentTimeInUTC.millis else connection.interactiveEndDate.millis) - connection.interactiveStartDate.millis
                interactiveCount++
            }
        }

        val metricOutput = HashMap<String, Double>()
        if (brokeringCount > 0) {
            // Integer division truncates the average; adding it as a Period to the UTC now and
            // subtracting now gives back that millisecond count, so 4500 ms over 2 connections
            // becomes 2250, reported as 2.25 seconds and 2250.0 milliseconds.
            val end = currentTimeInUTC.plus(Period(brokeringDurationMillis/brokeringCount)).millis
            val avg = end - currentTimeInUTC.millis
            metricOutput["AverageBrokeringDurationSeconds"] = avg / 1000.0
            metricOutput["AverageBrokeringDurationMilliseconds"] = avg * 1.0
        }
        if (authenticationCount > 0) {
            val end = currentTimeInUTC.plus(Period(authenticationDurationMillis/authenticationCount)).millis
            val avg = end - currentTimeInUTC.millis
            metricOutput["AverageAuthenticationDurationSeconds"] = avg / 1000.0
            metricOutput["AverageAuthenticationDurationMilliseconds"] = avg * 1.0
        }
        if (logOnCount > 0) {
            val end = currentTimeInUTC.plus(Period(logOnDurationMillis/logOnCount)).millis
            val avg = end - currentTimeInUTC.millis
            metricOutput["AverageLogOnDurationSeconds"] = avg / 1000.0
            metricOutput["AverageLogOnDurationMilliseconds"] = avg * 1.0
        }
        if (vmStartCount > 0) {
            val end = currentTimeInUTC.plus(Period(vmDurationMillis/vmStartCount)).millis
            val avg = end - currentTimeInUTC.millis
            metricOutput["AverageVMStartDurationSeconds"] = avg / 1000.0
            metricOutput["AverageVMStartDurationMilliseconds"] = avg * 1.0
        }
        if (hdxCount > 0) {
            val end = currentTimeInUTC.plus(Period(hdxDurationMillis/hdxCount)).millis
            val avg = end - currentTimeInUTC.millis
            metricOutput["AverageHDXDurationSeconds"] = avg / 1000.0
            metricOutput["AverageHDXDurationMilliseconds"] = avg * 1.0
        }

        // Group policy, logon scripts, profile load and interactive phases follow the same
        // pattern, each writing a Seconds and a Milliseconds key for one average.
        if (gpoCount > 0) {
            val end = currentTimeInUTC.plus(Period(gpoDurationMillis/gpoCount)).millis
            val avg = end - currentTimeInUTC.millis
            metricOutput["AverageGroupPolicyDurationSeconds"] = avg / 1000.0
            metricOutput["AverageGroupPolicyDurationMilliseconds"] = avg * 1.0
        }

        if (logOnScriptsCount > 0) {
            val end = currentTimeInUTC.plus(Period(logOnScriptsDurationMillis/logOnScriptsCount)).millis
            val avg = end - currentTimeInUTC.millis
            metricOutput["AverageLogOnScriptsDurationSeconds"] = avg / 1000.0
            metricOutput["AverageLogOnScriptsDurationMilliseconds"] = avg * 1.0
        }

        if (profileLoadCount > 0) {
            val end = currentTimeInUTC.plus(Period(profileLoadDurationMillis/profileLoadCount)).millis
            val avg = end - currentTimeInUTC.millis
            metricOutput["AverageProfileLoadDurationSeconds"] = avg / 1000.0
            metricOutput["AverageProfileLoadDurationMilliseconds"] = avg * 1.0
        }

        if (interactiveCount > 0) {
            val end = currentTimeInUTC.plus(Period(interactiveDurationMillis/interactiveCount)).millis
            val avg = end - currentTimeInUTC.millis
            metricOutput["AverageInteractiveDurationSeconds"] = avg / 1000.0
            metricOutput["AverageInteractiveDurationMilliseconds"] = avg * 1.0
        }

        return metricOutput
    }

    /**
     * Counts are emitted before durations, and within each map the order follows HashMap
     * iteration, so metric order is not fixed; key names are shared by all resource types and only
     * the definition differs.
     */
    private fun getMetricData(definition: ResourceDefinition, connectionCountSummary: HashMap<String, Int> , connectionDurationSummary: HashMap<String, Double>) : ArrayList<IMetric> {
        val metricCollection = ArrayList<IMetric>()
        for (result in connectionCountSummary) {
            metricCollection.add(definition.toMetric(result.key, result.value))
        }
        for (result in connectionDurationSummary) {
            metricCollection.add(definition.toMetric(result.key, result.value))
        }
        return metricCollection
    }

    /**
     * Only sessions with a non-empty machine id and a current connection contribute, and each
     * contributes just its current connection id.
     */
    private fun setMachineIdToConnections() {
        val sessions = resultSet.sessions.values
        val machines = resultSet.allMachines

        // Create mapping from Machine to Connections
        for (session in sessions.filter { it.machineId.isNotEmpty() && it.currentConnectionId != null }) {
            // The filter already excluded null; reading into a local gives a non-null value for
            // the calls below.
            val currentConnectionId = session.currentConnectionId ?: continue
            // The user index is filled even when the session's machine is not found in
            // allMachines.
            session.userId?.let {
                val connections = userIdToConnections[it]

                if (connections != null) {
                    connections.add(currentConnectionId)
                }
                else {
                    userIdToConnections[it] = TreeSet(listOf(currentConnectionId))
                }
            }

            // The machine comes from allMachines, while getConnectionSummaryMetricsByMachine
            // reports only machines in nonDdcMachines.
            machines[session.machineId]?.let { machine ->
                machineToConnections[machine]?.let {
                    // The TreeSet keeps ids sorted and drops duplicates, so sessions sharing a
                    // current connection id add it once.
                    it.add(currentConnectionId)
                } ?: run {
                    machineToConnections[machine] = TreeSet(listOf(currentConnectionId))
                }

                // A machine lacking a hypervisor, catalog or delivery group id simply skips that
                // index.
                machine.hypervisorId?.let {
                    hypervisorIdToConnections[it]?.let {
                        it.add(currentConnectionId)
                    } ?: run {
                        hypervisorIdToConnections[it] = TreeSet(listOf(currentConnectionId))
                    }
                }

                machine.catalogId?.let {
                    catalogIdToConnections[it]?.let {
                        it.add(currentConnectionId)
                    } ?: run {
                        catalogIdToConnections[it] = TreeSet(listOf(currentConnectionId))
                    }
                }

                machine.desktopGroupId?.let {
                    desktopGroupIdToConnections[it]?.let {
                        it.add(currentConnectionId)
                    } ?: run {
                        desktopGroupIdToConnections[it] = TreeSet(listOf(currentConnectionId))
                    }
                }
            }
        }
    }

    /**
     * Links each application to the current connection of the session its instance runs in;
     * instances with an empty sessionKey or a session without a current connection are skipped.
     */
    private fun setApplicationIdToConnections() {
        val applicationInstances = resultSet.applicationInstances.values
        val sessions = resultSet.sessions

        // Create mapping from Application to Connections
        for (applicationInstance in applicationInstances.filter { it.sessionKey.isNotEmpty() && sessions[it.sessionKey]?.currentConnectionId != null }) {
            applicationIdToConnections[applicationInstance.applicationId]?.let {
                // The filter already found both the session and its current connection id, so the
                // !! calls hold as long as the sessions map is unchanged in between.
                it.add(sessions[applicationInstance.sessionKey]!!.currentConnectionId!!)
            } ?: run {
                applicationIdToConnections[applicationInstance.applicationId] = TreeSet(listOf(sessions[applicationInstance.sessionKey]!!.currentConnectionId!!))
            }
        }
    }
}
