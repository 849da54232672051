/*
 * Computes peak concurrent session counts from a ResultSet and wraps them as metrics per machine,
 * catalog, hypervisor, delivery group, application, desktop and site. Sessions are first grouped
 * by machine, application or desktop group, and each group then goes through a time-ordered sweep
 * over session start and end events that finds the most sessions open at once. Catalog, hypervisor
 * and delivery group values reuse the per-machine peaks rather than re-sweeping pooled sessions.
 * Every public method rebuilds its groupings from the result set, so they can be called in any
 * order.
 */
package com.garterel.citrix.xendesktop.helpers

import com.garterel.citrix.xendesktop.XenDesktopConstants
import com.garterel.citrix.xendesktop.definitions.resources.ApplicationDefinition
import com.garterel.citrix.xendesktop.definitions.resources.CatalogDefinition
import com.garterel.citrix.xendesktop.definitions.resources.DeliveryGroupDefinition
import com.garterel.citrix.xendesktop.definitions.resources.DesktopDefinition
import com.garterel.citrix.xendesktop.definitions.resources.HypervisorDefinition
import com.garterel.citrix.xendesktop.definitions.resources.SiteDefinition
import com.garterel.citrix.xendesktop.definitions.resources.VDAMachineDefinition
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import com.garterel.citrix.xendesktop.types.Catalog
import com.garterel.citrix.xendesktop.types.DesktopGroup
import com.garterel.citrix.xendesktop.types.Hypervisor
import com.garterel.citrix.xendesktop.types.Machine
import com.garterel.citrix.xendesktop.types.ResultSet
import com.garterel.citrix.xendesktop.types.Session
import com.garterel.exuno.logging.ExUnoLogger
import com.garterel.exuno.result.IMetric

class PeakConcurrentSessionCountHelper(private val resultSet: ResultSet, currentTimeMilliseconds: Long) {
    /**
     * Fixed once at construction, so sessions with no end date are treated as ending at this same
     * instant across every call on this instance.
     */
    private val currentTimeInUTC = DateTime(currentTimeMilliseconds).toDateTime(DateTimeZone.UTC)
    private val peakConcurrentSessionCountKey = "PeakConcurrentSessionCount"

    /**
     * Every non-DDC machine gets exactly one metric keyed by its id, including machines with no
     * sessions, which report 0.
     */
    fun getPeakConcurrentSessionCountByMachine(): HashMap<String, ArrayList<IMetric>> {
        val output = HashMap<String, ArrayList<IMetric>>()

        val machineToPeakConcurrentSessionCount = getMachineToPeakConcurrentSessionCount()

        for ((machine, peakConcurrentSessionCount ) in machineToPeakConcurrentSessionCount) {
            val id = machine.id
            val metric = VDAMachineDefinition.DEFINITION.toMetric(peakConcurrentSessionCountKey, peakConcurrentSessionCount)
            output[id] = arrayListOf(metric)
        }

        return output
    }

    /**
     * A catalog's value is the highest single-machine peak among its machines, not the overlap of
     * their pooled sessions: machines peaking at 3 and 5 give 5, even if their sessions overlapped
     * to 8 open at once. Catalogs with no matching machine get 0.
     */
    fun getPeakConcurrentSessionCountByCatalog(): HashMap<String, ArrayList<IMetric>> {
        val output = HashMap<String, ArrayList<IMetric>>()

        // The simple class name selects which machine attribute
        // getFieldToPeakConcurrentSessionCount groups by.
        val catalogIdToPeakConcurrentSessionCount = getFieldToPeakConcurrentSessionCount(Catalog::class.java.simpleName)

        for (catalog in resultSet.catalogs.values) {
            val id = catalog.id
            val metric = CatalogDefinition.DEFINITION.toMetric(peakConcurrentSessionCountKey, catalogIdToPeakConcurrentSessionCount[catalog.id] ?: 0)
            output[id] = arrayListOf(metric)
        }

        return output
    }

    /**
     * Same rule as catalogs: highest per-machine peak among machines whose hypervisorId matches,
     * or 0 when none match.
     */
    fun getPeakConcurrentSessionCountByHypervisor(): HashMap<String, ArrayList<IMetric>> {
        val output = HashMap<String, ArrayList<IMetric>>()

        val hypervisorIdToPeakConcurrentSessionCount = getFieldToPeakConcurrentSessionCount(Hypervisor::class.java.simpleName)

        for (hypervisor in resultSet.hypervisors.values) {
            val id = hypervisor.id
            val metric = HypervisorDefinition.DEFINITION.toMetric(peakConcurrentSessionCountKey, hypervisorIdToPeakConcurrentSessionCount[hypervisor.id] ?: 0)

            output[id] = arrayListOf(metric)
        }

        return output
    }

    /**
     * Delivery groups are matched through the machines' desktopGroupId, again taking the highest
     * per-machine peak.
     */
    fun getPeakConcurrentSessionCountByDeliveryGroup(): HashMap<String, ArrayList<IMetric>> {
        val output = HashMap<String, ArrayList<IMetric>>()

        val desktopGroupIdToPeakConcurrentSessionCount = getFieldToPeakConcurrentSessionCount(DesktopGroup::class.java.simpleName)

        for (desktopGroup in resultSet.desktopGroups.values) {
            val id = desktopGroup.id
            val metric = DeliveryGroupDefinition.DEFINITION.toMetric(peakConcurrentSessionCountKey, desktopGroupIdToPeakConcurrentSessionCount[desktopGroup.id] ?: 0)
            output[id] = arrayListOf(metric)
        }

        return output
    }

    fun getPeakConcurrentSessionCountByApplication(): HashMap<String, ArrayList<IMetric>> {
        val output = HashMap<String, ArrayList<IMetric>>()
        // Each session is counted for at most one application, the first whose instance references
        // it.
        val applicationIdToSessions = getApplicationIdToSessionMap()

        for (application in resultSet.applications.values) {
            val id = application.id
            // An application with no sessions looks up null, which getPeakConcurrentSessionCount
            // turns into 0.
            val metric = ApplicationDefinition.DEFINITION.toMetric(peakConcurrentSessionCountKey, getPeakConcurrentSessionCount(applicationIdToSessions[application.id]))
            output[id] = arrayListOf(metric)
        }

        return output
    }

    /**
     * Unlike the per-group metric above, desktop-type sessions from all machines of a desktop
     * group are pooled and swept together, and every desktop in that group reports the same pooled
     * peak.
     */
    fun getPeakConcurrentSessionCountByDesktopId(): HashMap<String, ArrayList<IMetric>> {
        val output = HashMap<String, ArrayList<IMetric>>()

        // Create a "map" of desktopGroupId to desktop type sessions
        val machineIdToSession = getMachineIdToSessionMap()
        val desktopGroupIdToDesktopTypeSessions = HashMap<String, ArrayList<Session>>()

        for ((machineId, sessions) in machineIdToSession) {

            // Keeps only sessions whose type matches the desktop constant ignoring case and whose
            // machine is a non-DDC machine with a non-empty desktop group id.
            val desktopTypeSessions = sessions.filter { session ->
                // Get the desktop type sessions on machines with a desktop group id
                session.sessionTypeEnum.equals(XenDesktopConstants.BASIC_DISCOVERY_DESKTOP_TYPE,true) &&
                        machineId.isNotEmpty() &&
                        resultSet.nonDdcMachines[machineId]?.desktopGroupId?.isNotEmpty() == true
            }

            // Then associate this desktopType session group to the appropriate desktop group
            for (desktopTypeSession in desktopTypeSessions) {
                // The non-null assertion relies on the filter above, which kept only sessions
                // whose machine lookup yields a non-empty group id.
                val desktopGroupId = resultSet.nonDdcMachines[machineId]!!.desktopGroupId

                // Appends to the group's list, or creates it on the first session for that group.
                desktopGroupIdToDesktopTypeSessions[desktopGroupId]?.apply {
                    add(desktopTypeSession)
                } ?: run {
                    desktopGroupIdToDesktopTypeSessions[desktopGroupId!!] = arrayListOf(desktopTypeSession)
                }
            }
        }

        for (desktop in resultSet.desktops.values) {
            // Desktops are keyed by desktopIdentifierId rather than by id.
            val id = desktop.desktopIdentifierId
            val metric = DesktopDefinition.DEFINITION.toMetric(peakConcurrentSessionCountKey, getPeakConcurrentSessionCount(desktopGroupIdToDesktopTypeSessions[desktop.desktopGroupId]))
            output[id] = arrayListOf(metric)
        }

        return output
    }

    fun getPeakConcurrentSessionCountForSite(): IMetric {
            // The site value sweeps every session in the result set, including those with no
            // machine id.
            return SiteDefinition.DEFINITION.toMetric(peakConcurrentSessionCountKey, getPeakConcurrentSessionCount(resultSet.sessions.values))
    }

    /**
     * Groups sessions by machineId; sessions with an empty machineId are dropped and appear in no
     * per-machine count.
     */
    private fun getMachineIdToSessionMap(): HashMap<String, ArrayList<Session>> {
        val machineIdToSessions = HashMap<String, ArrayList<Session>>()

        // Only sessions that are tied to a machine
        val sessionsOnMachines = resultSet.sessions.values
            .filter { it.machineId.isNotEmpty() }

        for (session in sessionsOnMachines) {
            machineIdToSessions[session.machineId]?.apply {
                add(session)
            } ?: run {
                machineIdToSessions[session.machineId] = arrayListOf(session)
            }
        }

        return machineIdToSessions
    }

    private fun getApplicationIdToSessionMap(): HashMap<String, ArrayList<Session>> {
        val applicationIdToSessions = HashMap<String, ArrayList<Session>>()
        val sessions = resultSet.sessions

        // Tracks session keys already assigned, so several application instances sharing a session
        // count it once.
        val sessionIdsApplied = ArrayList<String>()
        for (applicationInstance in resultSet.applicationInstances.values) {
            val sessionKey = applicationInstance.sessionKey
            // Skips instances with an empty key, a key already applied, or a key that has no
            // matching session.
            if (sessionKey.isEmpty() || sessionIdsApplied.contains(sessionKey) || !sessions.containsKey(sessionKey)) {
                continue
            }

            sessionIdsApplied.add(sessionKey)

            // Safe to assert non-null because containsKey was checked just above.
            val session = sessions[sessionKey]!!
            applicationIdToSessions[applicationInstance.applicationId]?.apply {
                add(session)
            } ?: run {
                applicationIdToSessions[applicationInstance.applicationId] = arrayListOf(session)
            }
        }

        return applicationIdToSessions
    }

    /**
     * Maps each hypervisor, catalog or desktop group id to the highest peak among its machines. A
     * name outside ACCEPTED_SIMPLE_CLASS_NAMES logs a warning and yields an empty map, so callers
     * fall back to 0 for every entry.
     */
    private fun getFieldToPeakConcurrentSessionCount(field: String): HashMap<String, Int> {
        val fieldToPeakCount = HashMap<String, Int>()

        if (!XenDesktopConstants.ACCEPTED_SIMPLE_CLASS_NAMES.contains(field)) {
            ExUnoLogger.warn("We were passed a field that we cannot currently handle, [$field]. Please adjust the logic accordingly.")
            return fieldToPeakCount
        }

        for ((machine, peakCount) in getMachineToPeakConcurrentSessionCount()) {
            // Names are compared ignoring case; an accepted name that matches none of the three
            // branches returns whatever has been collected so far and stops the loop.
            val fieldValue = when {
                field.equals(Hypervisor::class.java.simpleName, true) -> machine.hypervisorId
                field.equals(Catalog::class.java.simpleName, true) -> machine.catalogId
                field.equals(DesktopGroup::class.java.simpleName, true) -> machine.desktopGroupId
                else -> {
                    ExUnoLogger.warn("We somehow encountered a field that we cannot currently handle. Please adjust the logic accordingly.")
                    return fieldToPeakCount
                }
            }

            // Machines with no value for the chosen attribute do not contribute.
            if (fieldValue == null) {
                continue
            }

            val existingFieldValue = fieldToPeakCount[fieldValue]
            // Keeps the maximum: machine peaks 2, 4 and 1 under one id leave 4.
            if (existingFieldValue == null || peakCount > existingFieldValue) {
                fieldToPeakCount[fieldValue] = peakCount
            }
        }

        return fieldToPeakCount
    }

    /**
     * Returns the most sessions open at once. Each session adds a start event at its startDate and
     * an end event at its endDate, and the events are walked in time order. For example, [1,5],
     * [3,7] and [5,9] give counts 1 at 1, 2 at 3, still 2 at 5 (one ends and one starts), 1 at 7
     * and 0 at 9, so the peak is 2.
     */
    private fun getPeakConcurrentSessionCount(sessions: Iterable<Session>?): Int {
        if (sessions == null) {
            //If there are no sessions, then return 0
            //Nothing to calculate
            return 0
        }

        val sessionStart = "+"
        val sessionEnd = "-"
        val sessionsStartEndTimes = HashMap<DateTime, ArrayList<String>>()

        // Sessions whose start is DATE_TIME_MIN have no usable start and are left out entirely.
        val validSessions = sessions.filter { it.startDate != XenDesktopConstants.DATE_TIME_MIN }

        for (session in validSessions) {
            val startDate = session.startDate
            // A missing end date means the session is still open, so it is closed at the
            // construction time.
            val endDate = if (session.endDate != XenDesktopConstants.DATE_TIME_MIN) session.endDate else currentTimeInUTC

            sessionsStartEndTimes[startDate]?.apply {
                add(sessionStart)
            } ?: run {
                sessionsStartEndTimes[startDate] = arrayListOf(sessionStart)
            }

            sessionsStartEndTimes[endDate]?.apply {
                add(sessionEnd)
            } ?: run {
                sessionsStartEndTimes[endDate] = arrayListOf(sessionEnd)
            }
        }

        // Reached when every session was filtered out.
        if (sessionsStartEndTimes.isEmpty()) {
            return 0
        }

        var peakSessionCount = 0
        var currentSessionCount = 0

        // Walk the start/end events in time order, tracking how many sessions are open
        val startsAndEnds = sessionsStartEndTimes.keys.sortedBy { it.millis }

        // All events at one timestamp are applied before the peak is checked, so a session ending
        // exactly when another starts is not counted as overlapping it.
        for (startOrEnd in startsAndEnds) {
            for (sessionStartOrEnd in sessionsStartEndTimes[startOrEnd]!!) {
                if (sessionStartOrEnd.equals(sessionStart, true)) currentSessionCount++ else currentSessionCount--
            }

            if (currentSessionCount > peakSessionCount) peakSessionCount = currentSessionCount
        }

        return peakSessionCount
    }

    /**
     * Includes every non-DDC machine, giving 0 to machines that have no sessions.
     */
    private fun getMachineToPeakConcurrentSessionCount(): HashMap<Machine, Int> {
        val machines = resultSet.nonDdcMachines
        val machineIdToSessions = getMachineIdToSessionMap()
        val machineToConcurrentSessionCount = HashMap<Machine, Int>()

        for ((machineId, machine) in machines) {
            machineToConcurrentSessionCount[machine] = if (machineIdToSessions.containsKey(machineId)) {
                getPeakConcurrentSessionCount(machineIdToSessions[machineId])
            } else {
                0
            }
        }

        return machineToConcurrentSessionCount
    }
}
