/*
 * Turns the ResultSet's connection failure logs into per-failure-code count metrics for machines,
 * delivery groups, catalogs, hypervisors, the site, desktops and applications. At construction, a
 * per-machine table is built by routing each log through its session to that session's machine.
 * The group, catalog, hypervisor and site getters add each machine's code counts into its parent
 * entity. Delivery groups, catalogs, hypervisors, desktops and applications in the ResultSet that
 * get no counts still receive an all-zero map. Every result passes through getMetricDataArrayList,
 * which emits one metric per code plus a "Total".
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
import com.garterel.citrix.xendesktop.types.Application
import com.garterel.citrix.xendesktop.types.Catalog
import com.garterel.citrix.xendesktop.types.ConnectionFailureLog
import com.garterel.citrix.xendesktop.types.Desktop
import com.garterel.citrix.xendesktop.types.DesktopGroup
import com.garterel.citrix.xendesktop.types.Hypervisor
import com.garterel.citrix.xendesktop.types.Machine
import com.garterel.citrix.xendesktop.types.ResultSet
import com.garterel.exuno.definition.ResourceDefinition
import com.garterel.exuno.result.IMetric

/**
 * Helper to link and organize session connection failure related data together to generate metrics
 */
class ConnectionFailureCountHelper (private val resultSet: ResultSet) {
    /**
     * Built once when the helper is created, and every getter below but the desktop one reads this
     * same snapshot, so later changes to resultSet are not reflected.
     */
    private val machineToSessionConnectionFailureCount = getMachineToSessionConnectionFailureCount()

    /**
     * Machines appear here if they had a matching log or are in nonDdcMachines; a machine in
     * allMachines with no logs that is not also a non-DDC machine gets no entry.
     */
    fun getSessionConnectionFailureCountByMachine(): HashMap<String, ArrayList<IMetric>> {
        val output = HashMap<String, ArrayList<IMetric>>()
        for ((key, value) in machineToSessionConnectionFailureCount) {
            // Output is keyed by machine id, so two Machine keys sharing an id leave only the last
            // one written.
            output[key.id] = getMetricDataArrayList(VDAMachineDefinition.DEFINITION, value)
        }
        return output
    }

    /**
     * Sums each machine's code counts into the delivery group named by its desktopGroupId;
     * machines whose group id is null or not found in resultSet.desktopGroups add nothing.
     */
    fun getSessionConnectionFailureCountByDeliveryGroup(): HashMap<String, ArrayList<IMetric>> {
        val output = HashMap<String, ArrayList<IMetric>>()
        // Kept separate from the snapshot so the shared machine maps are never mutated by this
        // roll-up.
        val temp = LinkedHashMap<DesktopGroup, MutableMap<String, Int>>()
        machineToSessionConnectionFailureCount.toList()
                .filter {
                    it.first.desktopGroupId != null
                }.forEach {
                    // Example: machines M1 {A:2, B:0} and M2 {A:1, B:3} in group G give G {A:3,
                    // B:3}.
                    val desktopGroup = resultSet.desktopGroups[it.first.desktopGroupId]
                    if (desktopGroup != null) {
                        if (!temp.containsKey(desktopGroup)) {
                            // The first machine of a group gets a copy, because the later
                            // additions write into this map and would otherwise alter that
                            // machine's entry in the snapshot for every other getter.
                            temp[desktopGroup] = copyMap(it.second)
                        } else {
                            // Here the group's map must already hold each code from this machine's
                            // map, since the existing value is read with a non-null assertion
                            // rather than a default.
                            it.second.forEach { codeAndCount ->
                                temp[desktopGroup]!![codeAndCount.key] = temp[desktopGroup]!![codeAndCount.key]!! + codeAndCount.value
                            }
                        }
                    }
                }
        //get all desktop groups and set their state counter if needed
        resultSet
                .desktopGroups
                .values
                .asSequence()
                .filterNot {
                    temp.containsKey(it)
                }
                .forEach {
                    // Groups with no contributing machine still report every code at zero, so each
                    // known delivery group emits metrics.
                    temp[it] = getConnectionFailureToCountMap()
                }


        for ((key, value) in temp) {
            // Entries are emitted in insertion order: groups that received counts first, then
            // zero-filled ones.
            output[key.id] = getMetricDataArrayList(DeliveryGroupDefinition.DEFINITION, value)
        }
        return output
    }

    /**
     * Same roll-up as the delivery group version, keyed through catalogId and resultSet.catalogs;
     * codes missing from the catalog's map start at zero here.
     */
    fun getSessionConnectionFailureCountByCatalog(): HashMap<String, ArrayList<IMetric>> {
        val output = HashMap<String, ArrayList<IMetric>>()
        val temp = LinkedHashMap<Catalog, MutableMap<String, Int>>()
        machineToSessionConnectionFailureCount.toList()
                .filter {
                    it.first.catalogId != null
                }.forEach {
                    val catalog = resultSet.catalogs[it.first.catalogId]
                    if (catalog != null) {
                        if (!temp.containsKey(catalog)) {
                            // Copied so the additions below do not write into the snapshot's
                            // machine map.
                            temp[catalog] = copyMap(it.second)
                        } else {
                            it.second.forEach { codeAndCount ->
                                temp[catalog]!![codeAndCount.key] = temp[catalog]!!.getOrDefault(codeAndCount.key, 0) + codeAndCount.value
                            }
                        }
                    }
                }
        //get all catalogs and set their state counter if needed
        resultSet
                .catalogs
                .values
                .asSequence()
                .filterNot {
                    temp.containsKey(it)
                }
                .forEach {
                    // Catalogs with no machine counts get all codes at zero.
                    temp[it] = getConnectionFailureToCountMap()
                }

        for ((key, value) in temp) {
            output[key.id] = getMetricDataArrayList(CatalogDefinition.DEFINITION, value)
        }
        return output
    }

    /**
     * Same roll-up keyed through hypervisorId and resultSet.hypervisors, so a hypervisor's counts
     * are the sums over every machine mapped to it.
     */
    fun getSessionConnectionFailureCountByHypervisor(): HashMap<String, ArrayList<IMetric>> {
        val output = HashMap<String, ArrayList<IMetric>>()
        val temp = LinkedHashMap<Hypervisor, MutableMap<String, Int>>()
        machineToSessionConnectionFailureCount
                .toList()
                .filter {
                    it.first.hypervisorId != null
                }.forEach {
                    val hypervisor = resultSet.hypervisors[it.first.hypervisorId]
                    if (hypervisor != null) {
                        if (!temp.containsKey(hypervisor)) {
                            // Copied for the same reason as the other roll-ups: the machine map is
                            // shared by all getters.
                            temp[hypervisor] = copyMap(it.second)
                        } else {
                            for ((key, value) in it.second) {
                                temp[hypervisor]!![key] = temp[hypervisor]!!.getOrDefault(key, 0) + value
                            }
                        }
                    }
                }

        //get all hypervisors and set their state counter if needed
        resultSet
                .hypervisors
                .values
                .asSequence()
                .filterNot {
                    temp.containsKey(it)
                }
                .forEach {
                    // Hypervisors without counted machines still report zeros.
                    temp[it] = getConnectionFailureToCountMap()
                }

        for ((key, value) in temp) {
            output[key.id] = getMetricDataArrayList(HypervisorDefinition.DEFINITION, value)
        }
        return output
    }

    /**
     * Adds every machine's counts into one map for the whole site, with no entity lookup. Example:
     * M1 {A:2, B:0} and M2 {A:1, B:3} give A:3, B:3 and Total 6. With no machines at all, only
     * Total 0 is returned.
     */
    fun getSessionConnectionFailureCountForSite(): List<IMetric> {
        val temp = HashMap<String, Int>()
        for ((_, failureCodeToCount) in machineToSessionConnectionFailureCount) {
            for ((failureCode, failureCount) in failureCodeToCount) {
                val currentValue = temp.getOrDefault(failureCode, 0)
                temp[failureCode] = currentValue + failureCount
            }
        }
        return getMetricDataArrayList(SiteDefinition.DEFINITION, temp)
    }

    /**
     * Create a connection failure count metrics for basic discovery desktop sessions
     */
    fun getSessionConnectionFailureCountByDesktopId(): HashMap<String, ArrayList<IMetric>> {
        val output = HashMap<String, ArrayList<IMetric>>()
        val temp = HashMap<Desktop, MutableMap<String, Int>>()
        getMachineToSessionConnectionFailureCount(true)
                .toList()
                .filter {
                    it.first.desktopGroupId != null
                }.forEach {
                    // A machine's counts go to the first desktop whose desktopGroupId equals the
                    // machine's; any other desktops in that group receive none of them and are
                    // zero-filled below.
                    val desktop = resultSet.desktops.values.find { desktop -> desktop.desktopGroupId == it.first.desktopGroupId }
                    if (desktop != null) {
                        if (!temp.containsKey(desktop)) {
                            temp[desktop] = copyMap(it.second)
                        } else {
                            for ((key, value) in it.second) {
                                temp[desktop]!![key] = temp[desktop]!!.getOrDefault(key, 0) + value
                            }
                        }
                    }
                }

        //get all desktops and set their state counter if needed
        resultSet
                .desktops
                .values
                .asSequence()
                .filterNot {
                    temp.containsKey(it)
                }
                .forEach {
                    temp[it] = getConnectionFailureToCountMap()
                }

        for ((key, value) in temp) {
            // Keyed by desktopIdentifierId rather than an id field.
            output[key.desktopIdentifierId] = getMetricDataArrayList(DesktopDefinition.DEFINITION, value)
        }
        return output
    }

    /**
     * Counts failures per application by session key instead of through machines.
     */
    fun getSessionConnectionFailureCountByApplicationInstance(): HashMap<String, ArrayList<IMetric>> {
        val output = HashMap<String, ArrayList<IMetric>>()



        // Groups logs by session key so each session's logs can be read in one lookup; logs for
        // one key keep their iteration order.
        val sessionKeyToConnectionFailureLog = LinkedHashMap<String, MutableList<ConnectionFailureLog>>()
        resultSet.connectionFailureLogs.values.forEach {
            if (sessionKeyToConnectionFailureLog.containsKey(it.sessionKey)) {
                sessionKeyToConnectionFailureLog[it.sessionKey]!!.add(it)
            } else {
                sessionKeyToConnectionFailureLog[it.sessionKey] = arrayListOf(it)
            }
        }



        val temp = LinkedHashMap<Application, MutableMap<String, Int>>()
        // Each session is counted for at most one application: the first qualifying instance with
        // a given session key takes all its logs, and later instances sharing that key are
        // skipped. Example: a session with two code-A logs used by apps P and Q gives P {A:2} and
        // Q all zeros.
        val sessionKeysSeen = arrayListOf<String>()
        //loop through application instances and create a count
        resultSet.applicationInstances.values.forEach { applicationInstance ->
            val applicationId = applicationInstance.applicationId
            val sessionKey = applicationInstance.sessionKey
            // Instances with an empty application id, an application missing from
            // resultSet.applications, or an empty session key contribute nothing.
            if (applicationId.isNotEmpty() &&
                    resultSet.applications.containsKey(applicationId) &&
                    sessionKey.isNotEmpty() &&
                    !sessionKeysSeen.contains(sessionKey)) {
                sessionKeysSeen.add(sessionKey)

                // Starts from every code at zero and adds one per log of this session, so codes
                // outside the constant set are added as extra keys.
                val connectionFailureToCountMap: MutableMap<String, Int> = getConnectionFailureToCountMap()
                if (sessionKeyToConnectionFailureLog.containsKey(applicationInstance.sessionKey)) {
                    sessionKeyToConnectionFailureLog[applicationInstance.sessionKey]!!
                            .asSequence()
                            .map {
                                it.sessionFailureCodeEnum
                            }.forEach { state ->
                                connectionFailureToCountMap[state] = connectionFailureToCountMap.getOrDefault(state, 0) + 1
                            }
                }
                val application = resultSet.applications[applicationInstance.applicationId] ?: return@forEach
                // Later sessions of an already-seen application are added code by code into its
                // existing map.
                if (!temp.containsKey(application)) {
                    //application not yet seen so set the initial counter
                    temp[application] = connectionFailureToCountMap
                } else {
                    for ((key, value) in connectionFailureToCountMap) {
                        temp[application]!![key] = temp[application]!!.getOrDefault(key, 0) + value
                    }
                }
            }
        }
        //get all applications and set their state counter if needed
        resultSet
                .applications
                .values
                .asSequence()
                .filterNot {
                    temp.containsKey(it)
                }
                .forEach {
                    // Applications with no counted session still report every code at zero.
                    temp[it] = getConnectionFailureToCountMap()
                }

        for ((key, value) in temp) {
            output[key.id] = getMetricDataArrayList(ApplicationDefinition.DEFINITION, value)
        }
        return output
    }

    /**
     * Counts failure logs per machine. A log is dropped when its session key has no session, when
     * that session's machine is not in allMachines, or, with desktopSessionsOnly, when the session
     * is not of the desktop type. Example: two logs with code A on machine M give M -> {A: 2,
     * every other code: 0}.
     */
    private fun getMachineToSessionConnectionFailureCount(desktopSessionsOnly: Boolean = false): Map<Machine, Map<String, Int>> {
        // Insertion order follows the first log seen per machine, then the zero-filled non-DDC
        // machines.
        val output = LinkedHashMap<Machine, MutableMap<String, Int>>()
        //get count of all session failure codes by machine
        resultSet
            .connectionFailureLogs
            .values
            .forEach { connectionFailureLog ->
                //find session
            val session = resultSet.sessions[connectionFailureLog.sessionKey] ?: return@forEach
            // The type comparison ignores case, so any casing of the basic discovery desktop type
            // passes.
            if (desktopSessionsOnly && !session.sessionTypeEnum.equals(XenDesktopConstants.BASIC_DISCOVERY_DESKTOP_TYPE, true)) return@forEach
                /*
                Associate session information back to a machine so that "sessions per machine" can be
                derived.

                From there, more intelligent relationships can be used to transform the metrics
                in order to view them from a desktop, delivery group, application, etc. perspective
                 */
                val machine = resultSet.allMachines[session.machineId]
                if (machine != null) {
                    if (!output.containsKey(machine)) {
                        // A machine's map is seeded with every known code at zero on its first
                        // log, so its metrics list all codes and not only those that occurred.
                        output[machine] = getConnectionFailureToCountMap()
                    }
                    val sessionFailureCodeEnum = connectionFailureLog.sessionFailureCodeEnum
                    output[machine]!![sessionFailureCodeEnum] = output[machine]!!.getOrDefault(sessionFailureCodeEnum, 0) + 1
                }
            }

        //fill in blanks for non ddc machines
        resultSet.nonDdcMachines
            .values
            .asSequence()
            .filterNot {
                output.containsKey(it)
            }
            .forEach {
                output[it] = getConnectionFailureToCountMap()
            }
        return output
    }

    /**
     * Returns a new map on each call, so callers may mutate it without affecting other entities.
     */
    private fun getConnectionFailureToCountMap(): MutableMap<String, Int> {
        val output = mutableMapOf<String, Int>()
        // Keys are the values of the code constant map; duplicate values collapse into one entry.
        for (sessionFailureEnum in XenDesktopConstants.ENUM_SESSION_FAILURE_CODE.values) {
            output[sessionFailureEnum] = 0
        }
        return output
    }

    /**
     * Emits one metric per entry in the map's iteration order, then a "Total" metric holding the
     * sum. Example: {A:2, B:1} gives A=2, B=1, Total=3; an empty map gives only Total=0.
     */
    private fun getMetricDataArrayList(definition: ResourceDefinition,
                                       failureCodeToCount: Map<String, Int>): ArrayList<IMetric> {
        val output = ArrayList<IMetric>()
        var counter = 0
        for ((key, value) in failureCodeToCount) {
            counter += value
            output.add(definition.toMetric(key, value))
        }
        output.add(definition.toMetric("Total", counter))
        return output
    }

    /**
     * Returns a new mutable map with the same entries in the same order, so writes to the copy
     * leave the source unchanged.
     */
    private fun copyMap(toCopy: Map<String, Int>): MutableMap<String, Int> {
        return mutableMapOf(*toCopy.entries.map { it.key to (it.value + 0) }.toTypedArray())
    }

}
