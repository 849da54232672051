/*
 * Turns the sessions, machines and resources in a ResultSet into lists of IMetric session counts,
 * keyed by the id of each machine, catalog, delivery group, hypervisor, application, desktop and
 * user, plus one list for the whole site. Machine counts come first from
 * getMachineToSessionStateCounts; catalog, delivery group and hypervisor counts sum them by a
 * machine field in getFieldToSessionStateCounts, and the site sums all machines. Application,
 * desktop and user counts are tallied from the sessions directly. Count maps are seeded with zeros
 * for the known keys, and unexpected connection states or session types are moved to the unknown
 * connection state. Each public method turns its maps into metrics through getMetricDataArrayList
 * and addMetricToOutput, which drop keys the resource definition does not define.
 */
package com.garterel.citrix.xendesktop.helpers

import com.garterel.citrix.xendesktop.XenDesktopConstants
import com.garterel.citrix.xendesktop.definitions.resources.ApplicationDefinition
import com.garterel.citrix.xendesktop.definitions.resources.CatalogDefinition
import com.garterel.citrix.xendesktop.definitions.resources.DeliveryGroupDefinition
import com.garterel.citrix.xendesktop.definitions.resources.DesktopDefinition
import com.garterel.citrix.xendesktop.definitions.resources.HypervisorDefinition
import com.garterel.citrix.xendesktop.definitions.resources.SiteDefinition
import com.garterel.citrix.xendesktop.definitions.resources.UserDefinition
import com.garterel.citrix.xendesktop.definitions.resources.VDAMachineDefinition
import org.joda.time.DateTime
import com.garterel.citrix.xendesktop.types.Application
import com.garterel.citrix.xendesktop.types.ApplicationInstance
import com.garterel.citrix.xendesktop.types.Catalog
import com.garterel.citrix.xendesktop.types.Desktop
import com.garterel.citrix.xendesktop.types.DesktopGroup
import com.garterel.citrix.xendesktop.types.Hypervisor
import com.garterel.citrix.xendesktop.types.Machine
import com.garterel.citrix.xendesktop.types.ResultSet
import com.garterel.citrix.xendesktop.types.Session
import com.garterel.citrix.xendesktop.types.User
import com.garterel.exuno.common.DefinitionNotFoundException
import com.garterel.exuno.common.ExUnoDataType
import com.garterel.exuno.definition.IMetricDefinition
import com.garterel.exuno.definition.ResourceDefinition
import com.garterel.exuno.logging.ExUnoLogger
import com.garterel.exuno.result.IMetric

/**
 * Holds only constants; each method builds fresh maps from the ResultSet it is given and writes no
 * shared state, so the methods can be called in any order.
 */
object SessionCountHelper {
    /**
     * Extra keys kept in the count maps beside the connection-state and session-type keys;
     * getMetricDataArrayList appends "SessionCount" to ANONYMOUS and TOTAL but emits the two
     * duration keys unchanged.
     */
    private const val ANONYMOUS = "Anonymous"
    private const val TOTAL = "Total"
    private const val AVERAGE_SESSION_DURATION = "AverageSessionDuration"
    private const val TOTAL_SESSION_DURATION = "TotalSessionDuration"

    /**
     * Covers each non-DDC machine, including machines with no sessions, which get all-zero counts;
     * the map handed to getMetricDataArrayList is never null here, so its fallback is not used.
     */
    fun getSessionStateCountsByMachine(resultSet : ResultSet): HashMap<String,ArrayList<IMetric>> {
        val output = HashMap<String,ArrayList<IMetric>>()
        val machineToSessionStateCounts = getMachineToSessionStateCounts(resultSet)

        machineToSessionStateCounts.forEach { (machine: Machine, sessionStateCountValues : HashMap<String,Int>) ->
            output[machine.id] = getMetricDataArrayList(VDAMachineDefinition.DEFINITION,sessionStateCountValues)
        }

        return output
    }

    /**
     * A catalog that no non-DDC machine points at gets no entry from getFieldToSessionStateCounts,
     * so the null lookup makes getMetricDataArrayList emit zeros for the connection states,
     * session types and Anonymous, without a Total metric.
     */
    fun getSessionStateCountsByCatalog(resultSet : ResultSet) : HashMap<String,ArrayList<IMetric>> {
        val output = HashMap<String,ArrayList<IMetric>>()
        // The simple class name selects which machine field getFieldToSessionStateCounts groups
        // by; it must also be in XenDesktopConstants.ACCEPTED_SIMPLE_CLASS_NAMES, or every catalog
        // receives the zero fallback.
        val simpleClassName = Catalog::class.java.simpleName
        val catalogIdToSessionStateCounts = getFieldToSessionStateCounts(simpleClassName, resultSet)

        resultSet.catalogs.values.forEach { catalog : Catalog ->
            output[catalog.id] = getMetricDataArrayList(CatalogDefinition.DEFINITION,catalogIdToSessionStateCounts[catalog.id])
        }

        return output
    }

    /**
     * Same flow as the catalog counts, grouping machines by desktopGroupId; delivery groups
     * without machines get the zero fallback.
     */
    fun getSessionStateCountsByDeliveryGroup(resultSet : ResultSet) : HashMap<String,ArrayList<IMetric>> {
        val output = HashMap<String,ArrayList<IMetric>>()
        val simpleClassName = DesktopGroup::class.java.simpleName
        val desktopGroupIdToSessionStateCounts = getFieldToSessionStateCounts(simpleClassName, resultSet)

        resultSet.desktopGroups.values.forEach { desktopGroup : DesktopGroup ->
            output[desktopGroup.id] = getMetricDataArrayList(DeliveryGroupDefinition.DEFINITION,desktopGroupIdToSessionStateCounts[desktopGroup.id])
        }

        return output
    }

    /**
     * Same flow as the catalog counts, grouping machines by hypervisorId; hypervisors without
     * machines get the zero fallback.
     */
    fun getSessionStateCountsByHypervisor(resultSet : ResultSet) : HashMap<String,ArrayList<IMetric>> {
        val output = HashMap<String,ArrayList<IMetric>>()
        val simpleClassName = Hypervisor::class.java.simpleName
        val hypervisorIdToSessionStateCounts = getFieldToSessionStateCounts(simpleClassName, resultSet)

        resultSet.hypervisors.values.forEach { hypervisor : Hypervisor ->
            output[hypervisor.id] = getMetricDataArrayList(HypervisorDefinition.DEFINITION, hypervisorIdToSessionStateCounts[hypervisor.id])
        }

        return output
    }

    /**
     * Tallies sessions through application instances rather than through machines, so each
     * application's counts hold connection states and Anonymous only, with no session types or
     * Total.
     */
    fun getSessionStateCountsByApplication(resultSet : ResultSet) : HashMap<String,ArrayList<IMetric>> {
        val output = HashMap<String,ArrayList<IMetric>>()

        // find the connection states for all sessions for each application
        val sessions = resultSet.sessions
        // Application id to a map of connection state (plus Anonymous) to count, filled only for
        // applications with at least one counted session.
        val applicationIdToConnectionStateCounts = HashMap<String,HashMap<String, Int>>()
        // Keep track of the session keys which are counted
        // so that each session is only counted once.
        val sessionKeysSeen = ArrayList<String>()
        // Instances with an empty session key, or a key that is not in resultSet.sessions, are
        // skipped, which is what lets the !! session lookup below succeed.
        resultSet.applicationInstances.values.filter { appInstance -> appInstance.sessionKey.isNotEmpty() && sessions.containsKey(appInstance.sessionKey) }.forEach { appInstance : ApplicationInstance ->
            val applicationId = appInstance.applicationId
            val session = sessions[appInstance.sessionKey]!!
            // A session shared by several instances counts only for the first instance reached in
            // applicationInstances order. Example: apps A and B both run in session S1; if A's
            // instance comes first, A counts S1 once and B gets nothing for it. The list lookup is
            // linear in the number of sessions already seen.
            if(sessionKeysSeen.contains(appInstance.sessionKey)){
                return@forEach
            }
            sessionKeysSeen.add(appInstance.sessionKey)
            // Anonymous grows by 0 or 1 for each counted session, so it never exceeds the number
            // of sessions counted for that application.
            val anonymousIncrementalValue = if(session.isAnonymous){1}else{0}

            var connectionState = session.connectionStateEnum
            // The application's map was seeded with every known connection state, so a state
            // missing from it is unexpected and is counted under the unknown state instead.
            if(applicationIdToConnectionStateCounts.containsKey(applicationId)){
                if(!applicationIdToConnectionStateCounts[applicationId]!!.containsKey(connectionState)){
                    ExUnoLogger.warn(
                        "Encountered a connection state value that we were not expecting: [" +
                                connectionState + "].  Incrementing " +
                                XenDesktopConstants.ENUM_CONNECTION_STATE_UNKNOWN + "SessionCount."
                    )
                    connectionState = XenDesktopConstants.ENUM_CONNECTION_STATE_UNKNOWN
                }

                // The elvis starts a key at 1 when it is absent from the map; an existing key
                // grows by one.
                applicationIdToConnectionStateCounts[applicationId]!![connectionState] =
                    applicationIdToConnectionStateCounts[applicationId]!![connectionState]?.plus(1) ?: 1

                applicationIdToConnectionStateCounts[applicationId]!![ANONYMOUS] =
                        applicationIdToConnectionStateCounts[applicationId]!![ANONYMOUS]?.plus(anonymousIncrementalValue) ?: anonymousIncrementalValue
                return@forEach
            }

            // First session for this application: the map is fresh and all zeros, so the plain
            // assignments of 1 below act as increments.
            val connectionStateToCount = this.getConnectionStateToCountForApplicationOrDesktop()
            if(!connectionStateToCount.containsKey(connectionState)){
                ExUnoLogger.warn(
                    "Encountered a connection state value that we were not expecting: [" +
                            connectionState + "].  Incrementing " +
                            XenDesktopConstants.ENUM_CONNECTION_STATE_UNKNOWN + "SessionCount."
                )
                connectionState = XenDesktopConstants.ENUM_CONNECTION_STATE_UNKNOWN
            }

            connectionStateToCount[connectionState] = 1
            connectionStateToCount[ANONYMOUS] = anonymousIncrementalValue
            applicationIdToConnectionStateCounts[applicationId] = connectionStateToCount
        }

        // Start to collect the session state counts for all applications.
        val applicationIdToSessionStateCounts = HashMap<String, HashMap<String, Int>>()

        // Every application in resultSet.applications gets a map: a seen one reuses its tally and
        // an unseen one gets zeros. Counts for application ids that are not in
        // resultSet.applications are dropped here.
        resultSet.applications.values.forEach { application : Application ->
            if(applicationIdToConnectionStateCounts.containsKey(application.id)){
                applicationIdToSessionStateCounts[application.id] = applicationIdToConnectionStateCounts[application.id]!!
                return@forEach
            }
            // set all possible metric conditions for the application if they weren't seen.
            applicationIdToSessionStateCounts[application.id] = this.getConnectionStateToCountForApplicationOrDesktop()
        }
        //iterate through all of the applications to add to output
        resultSet.applications.values.forEach { application : Application ->
            output[application.id] = getMetricDataArrayList(ApplicationDefinition.DEFINITION, applicationIdToSessionStateCounts[application.id])
        }

        return output
    }

    /**
     * Each desktop counts the desktop-type sessions whose machine belongs to that desktop's
     * desktop group, so two desktops sharing a group report the same sessions. The inner loop
     * visits every session for every desktop.
     */
    fun getSessionStateCountsByDesktopId(resultSet : ResultSet) : HashMap<String,ArrayList<IMetric>>{
        val output = HashMap<String,ArrayList<IMetric>>()

        val desktopToConnectionStateCounts = HashMap<String,HashMap<String,Int>>()
        resultSet.desktops.values.forEach { desktop : Desktop ->
            val desktopId = desktop.id
            resultSet.sessions.values.forEach { session : Session ->
                // only count desktop sessions that run on a known non-DDC machine
                if(!session.sessionTypeEnum.equals(XenDesktopConstants.ENUM_SESSION_TYPE_DESKTOP, true) || !resultSet.nonDdcMachines.containsKey(session.machineId)){
                    return@forEach
                }
                // determine if the machine the session was assigned to is in the desktop group for this desktop
                val machineDesktopGroupId = resultSet.nonDdcMachines[session.machineId]!!.desktopGroupId
                if(!machineDesktopGroupId!!.equals(desktop.desktopGroupId,true)){
                    return@forEach
                }
                // Same per-session steps as the application tally: 0 or 1 added to Anonymous,
                // unexpected states moved to the unknown state, and a fresh zero map for a
                // desktop's first session.
                val anonymousIncrementalValue = if(session.isAnonymous){1}else{0}
                var connectionState = session.connectionStateEnum
                if(desktopToConnectionStateCounts.containsKey(desktopId)){
                    if(!desktopToConnectionStateCounts[desktopId]!!.containsKey(connectionState)){
                        ExUnoLogger.warn("Encountered a connection state value that we were not expecting: [" +
                                connectionState + "].  Incrementing " +
                                XenDesktopConstants.ENUM_CONNECTION_STATE_UNKNOWN + "SessionCount.")
                        connectionState = XenDesktopConstants.ENUM_CONNECTION_STATE_UNKNOWN
                    }

                    desktopToConnectionStateCounts[desktopId]!![connectionState] = desktopToConnectionStateCounts[desktopId]!![connectionState]?.plus(1) ?: 1
                    desktopToConnectionStateCounts[desktopId]!![ANONYMOUS] = desktopToConnectionStateCounts[desktopId]!![ANONYMOUS]?.plus(anonymousIncrementalValue) ?: anonymousIncrementalValue
                    return@forEach
                }

                val connectionStateToCount = this.getConnectionStateToCountForApplicationOrDesktop()
                if(!connectionStateToCount.containsKey(connectionState)){
                    ExUnoLogger.warn("Encountered a connection state value that we were not expecting: [" +
                            connectionState + "].  Incrementing " +
                            XenDesktopConstants.ENUM_CONNECTION_STATE_UNKNOWN + "SessionCount.")
                    connectionState = XenDesktopConstants.ENUM_CONNECTION_STATE_UNKNOWN
                }

                connectionStateToCount[connectionState] = 1
                connectionStateToCount[ANONYMOUS] = anonymousIncrementalValue
                desktopToConnectionStateCounts[desktopId] = connectionStateToCount
            }
        }

        // The result is keyed by desktopIdentifierId, while the counts were gathered by
        // desktop.id. A desktop with no matching sessions gets null here, which
        // getMetricDataArrayList replaces with zeros for the connection states and Anonymous
        // because the definition is the desktop type.
        resultSet.desktops.values.forEach { desktop: Desktop ->
            output[desktop.desktopIdentifierId] = getMetricDataArrayList(DesktopDefinition.DEFINITION, desktopToConnectionStateCounts[desktop.id])
        }

        return output
    }

    /**
     * Counts each user's sessions by connection state and sums their durations in seconds; every
     * counted session adds to its connection state, but only sessions with a non-negative duration
     * add to TotalSessionDuration and Total.
     */
    fun getSessionStateCountsByUserID(resultSet : ResultSet) : HashMap<String,ArrayList<IMetric>> {
        val output = HashMap<String,ArrayList<IMetric>>()

        val userToConnectionStateCounts = HashMap<String,HashMap<String,Int>>()
        resultSet.sessions.values.forEach { session : Session ->
            val userID = session.userId?.toString()
            // A session counts only if it has a user id that is a key in resultSet.users. The
            // tally is keyed by the id's string form and the output loop looks it up by user.id,
            // so counts reach a user only when those two strings are equal.
            if(userID != null && resultSet.users.containsKey(session.userId)){
                var connectionState = session.connectionStateEnum
                if(userToConnectionStateCounts.containsKey(userID)){
                    if(!userToConnectionStateCounts[userID]!!.containsKey(connectionState)){
                        ExUnoLogger.warn("Encountered a connection state value that we were not expecting: [" +
                                connectionState + "].  Incrementing " +
                                XenDesktopConstants.ENUM_CONNECTION_STATE_UNKNOWN + "SessionCount.")
                        connectionState = XenDesktopConstants.ENUM_CONNECTION_STATE_UNKNOWN

                    }

                    userToConnectionStateCounts[userID]!![connectionState] = userToConnectionStateCounts[userID]!![connectionState]?.plus(1)?:1

                    // calculate session duration
                    // an end date equal to DATE_TIME_MIN means it is not set, so the current time is used
                    val endDate = if(session.endDate.millis == XenDesktopConstants.DATE_TIME_MIN.millis){ DateTime(System.currentTimeMillis()) }else{ session.endDate }
                    // Milliseconds to whole seconds, truncated toward zero. Example: a start of
                    // 10:00:00.000 and an end of 10:02:30.900 give 150900 ms, then 150.9, then
                    // 150.
                    val sessionDuration = ((endDate.millis - session.startDate.millis)/1000.0).toInt()

                    // skip sessions with a negative duration in our calculation
                    if (sessionDuration >= 0){
                        // Total here counts only the sessions whose duration was added, which
                        // makes it the divisor for the average computed after the loop.
                        userToConnectionStateCounts[userID]!![TOTAL_SESSION_DURATION] = userToConnectionStateCounts[userID]!![TOTAL_SESSION_DURATION]?.plus(sessionDuration) ?: sessionDuration
                        userToConnectionStateCounts[userID]!![TOTAL] = userToConnectionStateCounts[userID]!![TOTAL]?.plus(1) ?: 1
                    }

                }else{
                    // user was not seen before, create a new entry
                    val sessionCounts = this.getUserSessionCount()

                    // A fresh map from getUserSessionCount holds the connection states, the
                    // duration keys and Total, but no Anonymous or session types, so user metrics
                    // never include those.
                    if(!sessionCounts.containsKey(connectionState)){
                        ExUnoLogger.warn("Encountered a connection state value that we were not expecting: [" +
                                connectionState + "].  Incrementing " +
                                XenDesktopConstants.ENUM_CONNECTION_STATE_UNKNOWN + "SessionCount.")
                        connectionState = XenDesktopConstants.ENUM_CONNECTION_STATE_UNKNOWN
                    }

                    sessionCounts[connectionState] = 1

                    val endDate = if(session.endDate.millis == XenDesktopConstants.DATE_TIME_MIN.millis){ DateTime(System.currentTimeMillis()) }else{ session.endDate }
                    val sessionDuration = ((endDate.millis - session.startDate.millis)/1000.0).toInt()

                    // skip sessions with a negative duration in our calculation
                    if (sessionDuration >= 0){
                        // For the user's first session, duration and Total are set only if the
                        // duration is non-negative; otherwise they stay 0 from the seed while the
                        // state count is still 1.
                        sessionCounts[TOTAL_SESSION_DURATION] = sessionDuration
                        sessionCounts[TOTAL] = 1
                    }

                    userToConnectionStateCounts[userID] = sessionCounts
                }
            }
        }

        // Integer division. For example, TotalSessionDuration 250 over Total 3 gives an average of
        // 83. A user whose every session has a negative duration keeps Total 0 and the average 0.
        userToConnectionStateCounts.values.filter { userSessionCount : HashMap<String, Int> ->  userSessionCount.containsKey(TOTAL_SESSION_DURATION) && userSessionCount[TOTAL] != 0 }.forEach { userSessionCount : HashMap<String,Int> ->
            userSessionCount[AVERAGE_SESSION_DURATION] = userSessionCount[TOTAL_SESSION_DURATION]!!/userSessionCount[TOTAL]!!
        }

        // Users without sessions get an explicit getUserSessionCount map, so their duration,
        // average and Total keys still produce zero metrics; the null fallback in
        // getMetricDataArrayList would give connection states, session types and Anonymous
        // instead.
        resultSet.users.values.forEach { user : User ->
            output[user.id] = getMetricDataArrayList(UserDefinition.DEFINITION, userToConnectionStateCounts[user.id]?: this.getUserSessionCount())
        }

        return output
    }

    /**
     * Sums every key over the per-machine maps of getMachineToSessionStateCounts, so sessions on
     * machines outside nonDdcMachines are left out of these sums.
     */
    fun getSessionStateCountsForSite(resultSet : ResultSet) : ArrayList<IMetric> {
         // Need to collect the sessionStateCount by machine, then iterate through the machines and add up all of the counts.

        val sessionStateCountTotals = HashMap<String,Int>()
        // Example: machine maps {K: 2, Anonymous: 1} and {K: 1, Anonymous: 0} sum to {K: 3,
        // Anonymous: 1}. With no non-DDC machines the totals map is empty but not null, so no
        // count metrics come from it.
        getMachineToSessionStateCounts(resultSet).values.forEach { sessionStateCountsForMachine: HashMap<String, Int> ->
            sessionStateCountsForMachine.forEach{ (connectionStateOrSessionType: String, value: Int) ->
                sessionStateCountTotals[connectionStateOrSessionType] = sessionStateCountTotals[connectionStateOrSessionType]?.plus(value)?: value
            }
        }

        // The machine maps carry no Total key, so the site list has no TotalSessionCount until the
        // next step adds it.
        val output = getMetricDataArrayList(SiteDefinition.DEFINITION, sessionStateCountTotals)

        // Taken from the size of resultSet.sessions and added directly rather than through
        // addMetricToOutput, so it includes sessions on DDC or unlisted machines. Example: 5
        // sessions with one on a DDC machine give connection-state counts adding up to 4 but a
        // TotalSessionCount of 5.
        output.add(SiteDefinition.DEFINITION.toMetric("TotalSessionCount", resultSet.sessions.size))
        return output
    }

    //region HELPER METHODS

    //converts session state counts to an arraylist of IMetric
    private fun getMetricDataArrayList(definition : ResourceDefinition, sessionStateToCountsInput : HashMap<String,Int>? ) : ArrayList<IMetric> {
        // One metric per map key that both maps to a known metric name and exists on the
        // definition; metric order follows HashMap iteration.
        val output = ArrayList<IMetric>()
        // A null map means the resource had no counts. Application and desktop definitions get
        // zeros for the connection states and Anonymous; any other type gets zeros for the
        // connection states, session types and Anonymous.
        val sessionStateToCounts = sessionStateToCountsInput ?: if(definition.type == ApplicationDefinition.DEFINITION.type || definition.type == DesktopDefinition.DEFINITION.type){
            // if we are creating metrics for an application or a desktop
            getConnectionStateToCountForApplicationOrDesktop()
        }else{
            // if we are creating metrics for anything else
            getConnectionStateAndSessionTypeHashMap()
        }

        // Keys are matched in this order: connection states, session types, then the four extra
        // keys ignoring case. Example: a connection-state key K becomes "KSessionCount", Anonymous
        // becomes "AnonymousSessionCount", TotalSessionDuration stays as is, and an unmatched key
        // is logged and skipped.
        sessionStateToCounts.forEach { (sessionStateEnum: String, value : Int) ->
            val metricKeyString = when {
                XenDesktopConstants.ENUM_CONNECTION_STATE.values.contains(sessionStateEnum) -> sessionStateEnum + "SessionCount"
                XenDesktopConstants.ENUM_SESSION_TYPE.values.contains(sessionStateEnum) -> sessionStateEnum + "SessionCount"
                sessionStateEnum.equals(ANONYMOUS, true) -> sessionStateEnum + "SessionCount"
                sessionStateEnum.equals(TOTAL, true) -> sessionStateEnum + "SessionCount"
                sessionStateEnum.equals(TOTAL_SESSION_DURATION, true) -> sessionStateEnum
                sessionStateEnum.equals(AVERAGE_SESSION_DURATION, true) -> sessionStateEnum
                else -> {
                    ExUnoLogger.warn("Encountered a metric with key [" + sessionStateEnum + "] that we do not currently have logic to accommodate.  Continuing.")
                    return@forEach
                }
            }

            addMetricToOutput(output, definition, metricKeyString, value)
        }

        return output
    }

    /**
     * Looks up the metric definition by name and adds the value in its declared data type. Names
     * the definition does not know, a null data type and data types other than INTEGER and FLOAT
     * add nothing, so the list only holds metrics the definition declares.
     */
    private fun addMetricToOutput(output: ArrayList<IMetric>, definition: ResourceDefinition, type: String, value: Int) {
        // Skip keys that have no metric definition on this resource
        val metricDefinition : IMetricDefinition
        try {
            metricDefinition = definition.getMetricDefinition(type)
        }catch (ex : DefinitionNotFoundException){
            // A missing definition returns silently, without the warning that
            // getMetricDataArrayList logs for unmatched keys.
            return
        }

        // create the metric with the definition's data type
        when (metricDefinition.dataType ?:return){
            ExUnoDataType.INTEGER -> output.add(metricDefinition.toMetric(value))
            // FLOAT metrics get the integer count converted; a count of 7 becomes 7.0.
            ExUnoDataType.FLOAT -> output.add(metricDefinition.toMetric(value.toFloat()))
            else -> null
        }
    }

    // retrieves HashMap of connection states and session types to counts (ie. number of available sessions) indexed by the provided field
    private fun getFieldToSessionStateCounts(simpleClassName : String, resultSet : ResultSet): HashMap<String,HashMap<String,Int>> {
        // Field value (hypervisor, catalog or desktop group id) to summed counts; only field
        // values carried by at least one non-DDC machine get an entry.
        val fieldToSessionStateCounts = HashMap<String,HashMap<String,Int>>()
        // An unaccepted class name returns an empty map, so every lookup by the caller is null and
        // every resource gets zero metrics.
        if(!XenDesktopConstants.ACCEPTED_SIMPLE_CLASS_NAMES.contains(simpleClassName)){
            ExUnoLogger.warn("We were passed a field that we cannot currently handle. Please adjust the logic accordingly.")
            return fieldToSessionStateCounts
        }

        val machineToSessionStateCounts = getMachineToSessionStateCounts(resultSet)

        machineToSessionStateCounts.forEach { (machine: Machine, sessionStateCountValues : HashMap<String,Int>) ->
            val fieldValue = when {
                // The class name picks the machine field, compared ignoring case.
                simpleClassName.equals(Hypervisor::class.java.simpleName, true) -> machine.hypervisorId
                simpleClassName.equals(Catalog::class.java.simpleName, true)    -> machine.catalogId
                simpleClassName.equals(DesktopGroup::class.java.simpleName, true) -> machine.desktopGroupId
                else -> {
                    ExUnoLogger.warn("We somehow encountered a field that we cannot currently handle. Please adjust the logic accordingly.")
                    // Because forEach is inline, this return leaves the whole function, not just
                    // this machine, and hands back the map built so far without Total values.
                    return fieldToSessionStateCounts
                }
            }

            // Don't add the field value if it is null
            if (fieldValue == null){
                // Machines with no value for the field are not counted toward any group.
                return@forEach
            }

            // Adds each machine's counts into its group's map; the group's first key creates the
            // map and later keys are added or summed. Example: machines with {K: 2, A: 1} and {K:
            // 1, A: 0} in one catalog give {K: 3, A: 1}.
            sessionStateCountValues.forEach { (sessionStateEnum: String, value : Int) ->
                if(fieldToSessionStateCounts.containsKey(fieldValue)){
                    fieldToSessionStateCounts[fieldValue]?.set(sessionStateEnum, fieldToSessionStateCounts[fieldValue]!![sessionStateEnum]?.plus(value)?:value)
                }else{
                    fieldToSessionStateCounts[fieldValue] = hashMapOf(sessionStateEnum to value)
                }
            }
        }

        //iterate through the fieldToSessionStateCounts and add up the totals for each field value.
        fieldToSessionStateCounts.forEach { (key, value) ->
            var totalSessionCount = 0
            // Total counts only the application and desktop session types. Example: 3 application
            // and 2 desktop sessions give Total 5; sessions counted under any other key are not
            // included.
            if(value.containsKey(XenDesktopConstants.ENUM_SESSION_TYPE_APPLICATION)){
                totalSessionCount += value[XenDesktopConstants.ENUM_SESSION_TYPE_APPLICATION]!!
            }
            if(value.containsKey(XenDesktopConstants.ENUM_SESSION_TYPE_DESKTOP)){
                totalSessionCount += value[XenDesktopConstants.ENUM_SESSION_TYPE_DESKTOP]!!
            }
            fieldToSessionStateCounts[key]!![TOTAL] = totalSessionCount
        }
        return fieldToSessionStateCounts
    }

    // Returns a HashMap of Machine to HashMap that keeps track of the session state associated with the machine.
    // The HashMap associated with each machine contains a map of the session state/type to the count (ie. number of available sessions).
    private fun getMachineToSessionStateCounts(resultSet : ResultSet) : HashMap<Machine,HashMap<String,Int>> {
        // Gathered by machine id for every session, including sessions on machines outside
        // nonDdcMachines; those are dropped when the result is built below.
        val machineIdToConnectionStateAndSessionTypeCounts = HashMap<String,HashMap<String,Int>>()

        resultSet.sessions.values.forEach { session : Session ->
            val machineId = session.machineId
            var connectionState = session.connectionStateEnum
            var sessionType = session.sessionTypeEnum

            val anonymousIncrementalValue = if(session.isAnonymous){1}else{0}

            // Later session on a known machine: its state and type are checked against the seeded
            // keys, and an unexpected value of either is counted under the unknown connection
            // state key.
            if(machineIdToConnectionStateAndSessionTypeCounts.containsKey(machineId)){
                if(!machineIdToConnectionStateAndSessionTypeCounts[machineId]!!.containsKey(connectionState)){
                    ExUnoLogger.warn("Encountered a connection state value that we were not expecting: [" +
                            connectionState + "].  Incrementing " +
                            XenDesktopConstants.ENUM_CONNECTION_STATE_UNKNOWN + "SessionCount.")
                    connectionState = XenDesktopConstants.ENUM_CONNECTION_STATE_UNKNOWN
                }
                if(!machineIdToConnectionStateAndSessionTypeCounts[machineId]!!.containsKey(sessionType)){
                    ExUnoLogger.warn("Encountered a session type value that we were not expecting: [" +
                            sessionType + "].  Incrementing " +
                            XenDesktopConstants.ENUM_CONNECTION_STATE_UNKNOWN + "SessionCount.")
                    sessionType = XenDesktopConstants.ENUM_CONNECTION_STATE_UNKNOWN
                }

                // Each session adds one to its connection state, one to its session type and 0 or
                // 1 to Anonymous. Example: two sessions of type T in state K, one anonymous, give
                // K 2, T 2 and Anonymous 1.
                machineIdToConnectionStateAndSessionTypeCounts[machineId]!![connectionState] = machineIdToConnectionStateAndSessionTypeCounts[machineId]!![connectionState]?.plus(1) ?: 1
                machineIdToConnectionStateAndSessionTypeCounts[machineId]!![sessionType] = machineIdToConnectionStateAndSessionTypeCounts[machineId]!![sessionType]?.plus(1) ?: 1
                machineIdToConnectionStateAndSessionTypeCounts[machineId]!![ANONYMOUS] = machineIdToConnectionStateAndSessionTypeCounts[machineId]!![ANONYMOUS]?.plus(anonymousIncrementalValue) ?: anonymousIncrementalValue
                return@forEach
            }

            // First session on a machine: a fresh zero map with every known state, type and
            // Anonymous, so the assignments below act as increments from zero.
            val connectionStateAndSessionTypeToCount = this.getConnectionStateAndSessionTypeHashMap()
            if(!connectionStateAndSessionTypeToCount.containsKey(connectionState)){
                ExUnoLogger.warn("Encountered a connection state value that we were not expecting: [" +
                        connectionState + "].  Incrementing " +
                        XenDesktopConstants.ENUM_CONNECTION_STATE_UNKNOWN + "SessionCount.")
                connectionState = XenDesktopConstants.ENUM_CONNECTION_STATE_UNKNOWN
            }

            if(!connectionStateAndSessionTypeToCount.containsKey(sessionType)){
                ExUnoLogger.warn("Encountered a session type value that we were not expecting: [" +
                        sessionType + "].  Incrementing " +
                        XenDesktopConstants.ENUM_CONNECTION_STATE_UNKNOWN + "SessionCount.")
                sessionType = XenDesktopConstants.ENUM_CONNECTION_STATE_UNKNOWN
            }

            connectionStateAndSessionTypeToCount[connectionState] = 1
            connectionStateAndSessionTypeToCount[sessionType] = 1
            connectionStateAndSessionTypeToCount[ANONYMOUS] = anonymousIncrementalValue

            machineIdToConnectionStateAndSessionTypeCounts[machineId] = connectionStateAndSessionTypeToCount
        }

        // Keyed by Machine object; only machines in nonDdcMachines appear, whatever machine ids
        // the sessions carry.
        val output = HashMap<Machine,HashMap<String,Int>>()

        resultSet.nonDdcMachines.values.forEach { machine : Machine ->
            if(machineIdToConnectionStateAndSessionTypeCounts.containsKey(machine.id)){
                output[machine] = machineIdToConnectionStateAndSessionTypeCounts[machine.id]!!
                return@forEach
            }
            // Machines without sessions get an all-zero map, so they still report each state and
            // type metric as 0.
            output[machine] = getConnectionStateAndSessionTypeHashMap()
        }
        return output
    }

    /**
     * Zero seed holding every connection state, every session type and Anonymous; used for each
     * machine and as the null fallback for resources other than applications and desktops. It has
     * no Total key.
     */
    private fun getConnectionStateAndSessionTypeHashMap() : HashMap<String,Int>{
        val output = HashMap<String,Int>()

        XenDesktopConstants.ENUM_CONNECTION_STATE.values.forEach { entry : String ->
            output[entry] = 0
        }

        XenDesktopConstants.ENUM_SESSION_TYPE.values.forEach { entry : String ->
            output[entry] = 0
        }

        output[ANONYMOUS] = 0

        return output
    }

    /**
     * Zero seed with every connection state and Anonymous but no session types, used for
     * applications and desktops.
     */
    private fun getConnectionStateToCountForApplicationOrDesktop() : HashMap<String,Int>{
        val output = HashMap<String,Int>()

        XenDesktopConstants.ENUM_CONNECTION_STATE.values.forEach { entry : String ->
            output[entry] = 0
        }

        output[ANONYMOUS] = 0

        return output
    }

    /**
     * Zero seed for users: every connection state plus the two duration keys and Total, without
     * Anonymous or session types. The average stays 0 unless Total is non-zero after the tally.
     */
    private fun getUserSessionCount() : HashMap<String,Int>{
        val output = HashMap<String,Int>()

        XenDesktopConstants.ENUM_CONNECTION_STATE.values.forEach { entry : String ->
            output[entry] = 0
        }
        output[TOTAL_SESSION_DURATION] = 0
        output[AVERAGE_SESSION_DURATION] = 0
        output[TOTAL] = 0

        return output
    }


    //endregion
}
