package com.garterel.citrix.xendesktop.types

import com.garterel.citrix.xendesktop.XenDesktopConstants

class ResultSet(val applications: HashMap<String, Application>,
                val applicationInstances: HashMap<Long, ApplicationInstance>,
                val catalogs: HashMap<String, Catalog>,
                val connectionFailureLogs: HashMap<Long, ConnectionFailureLog>,
                val connections: HashMap<Long, Connection>,
                val desktopGroups: HashMap<String, DesktopGroup>,
                val desktops: HashMap<String, Desktop>,
                val hypervisors: HashMap<String, Hypervisor>,
                val loadIndexes: HashMap<Long, LoadIndex>,
                private val machineFailureLogs: HashMap<Long, MachineFailureLog>,
                val allMachines: HashMap<String, Machine>,
                val sessions: HashMap<String, Session>,
                val users: HashMap<Long, User>) {

    /** a hashmap of vda's */
    val vdaMachines: HashMap<String, Machine> = HashMap()

    /** a hashmap of ddcs */
    val ddcMachines: HashMap<String, Machine> = HashMap()

    /** a hashmap of dual role machines (machines that are both ddc and vdas their role flag is 2) */
    val dualRoleMachines: HashMap<String, Machine> = HashMap()

    /**
     * This map is a presorted list of machine id/failure logs
     * so that you can quickly assign failure logs to the machine that they're from
     *
     * Any machine failure logs that don't contain a valid machine id will be bucketed under the enum
     * RESOURCE_TYPES.xen_desktop_site.name
     */
    val resourceIdToMachineFailureLogs: HashMap<String, ArrayList<MachineFailureLog>> = HashMap()

    /** This map is a presorted list of machine's ids/connection failure logs so that you can quickly assign failure logs to the machine
     * that they're from
     *
     * Any connection failure logs that don't contain valid session keys or whose session's machine can't be found
     * are placed under the key RESOURCE_TYPES.xen_desktop_site.name */
    val resourceIdToConnectionFailureLogs: HashMap<String, ArrayList<ConnectionFailureLog>> = HashMap()

    /** this map is a presorted list of machines -> load indexes,
     * so that you can quickly assign load indexes to the machines they're from
     *
     * Any load indexes whose machine id can't be found are ignored */
    val machineToLoadIndexes: HashMap<Machine, ArrayList<LoadIndex>> = HashMap()

    /** this is a hashmap of desktops' ids/names,
     * allows to quickly lookup desktop names by id */
    val desktopIdToName: HashMap<String, String> = HashMap()

    /** this is a hashmap of user id (string format) / users */
    val stringKeyToUsers: HashMap<String, User> = HashMap()

    /** this is a hashmap of connection id (string format) / connections */
    val stringKeyToConnections: HashMap<String, Connection> = HashMap()

    /** this is a hashmap of application instance id (string format) / application instances */
    val stringKeyToApplicationInstances: HashMap<String, ApplicationInstance> = HashMap()

    /** this is a hashmap of sessions keys/ applications */
    val sessionKeyToApplication: HashMap<String, Application> = HashMap()

    /** this is a hashmap of session keys/ desktops */
    val sessionKeyToDesktop : HashMap<String, Desktop> = HashMap()

    /** this method returns all components that are not DDCs.
     * this is a merged hashmap of vda and dual roled machines
     *
     * @return HashMap containing all non ddc machines
     */
    val nonDdcMachines : HashMap<String, Machine> get() {
        // Builds a new map on each call, so changes to the result never reach vdaMachines or
        // dualRoleMachines.
        val allButDdcMachines = HashMap<String, Machine>()
        allButDdcMachines.putAll(vdaMachines)
        allButDdcMachines.putAll(dualRoleMachines)
        return allButDdcMachines
    }

    /**
     * Public helper method, this method returns all resources returned from
     * this result set as collection of ODataResourceKinds
     *
     * @return ArrayList of ODataResourceKinds
     */
    fun getAllResourcesWithResourceKinds(): ArrayList<ODataResourceKind> {
        // Only these eight maps are included; connections, application instances, load indexes and
        // failure logs are not.
        val output = ArrayList<ODataResourceKind>()

        output.addAll(applications.values)
        output.addAll(catalogs.values)
        output.addAll(desktopGroups.values)
        output.addAll(desktops.values)
        output.addAll(hypervisors.values)
        output.addAll(allMachines.values)
        output.addAll(users.values)
        output.addAll(sessions.values)

        return output
    }

    /**
     * This method creates presorted permutations of the data thus enabling instances of this class
     * to use methods such as "resourceIdToMachineFailureLogs" and "resourceIdToConnectionFailureLogs"
     *
     * This is done as to keep O(1) and not O(n) lookups
     *
     * run within init method
     */
    private fun createPresortedPermutations(){
        /* bucket logs into preset categories */
        for(machineFailureLog in machineFailureLogs.values){

            val machineId = machineFailureLog.machineId

            // Logs with an empty machine id, or one not found in allMachines, go to the site
            // bucket so that none are dropped.
            if (!(machineId.isNotEmpty() && allMachines.containsKey(machineId))){
                /* if we're here it means that there was no valid bucket to place
                 * it in and it must be placed in the default site bucket */
                resourceIdToMachineFailureLogs[XenDesktopConstants.RESOURCE_TYPES.xen_desktop_site.name]?.add(machineFailureLog)
                    ?: run {
                        resourceIdToMachineFailureLogs[XenDesktopConstants.RESOURCE_TYPES.xen_desktop_site.name] = arrayListOf(machineFailureLog)
                    }
            } else {
                resourceIdToMachineFailureLogs[machineId]?.add(machineFailureLog)
                    ?: run {
                        resourceIdToMachineFailureLogs[machineId] = arrayListOf(machineFailureLog)
                    }
            }
        }

        for(connectionFailureLog in connectionFailureLogs.values){

            val sessionKey = connectionFailureLog.sessionKey
            // An empty or unknown session key sends the log to the site bucket, and continue skips
            // the machine lookup that would need that key.
            if(sessionKey.isEmpty() || !sessions.containsKey(sessionKey)){
                //send it up to root API if sessionkey is bad or doesn't match what is in sessions
                resourceIdToConnectionFailureLogs[XenDesktopConstants.RESOURCE_TYPES.xen_desktop_site.name]?.add(connectionFailureLog)
                    ?: run {
                        resourceIdToConnectionFailureLogs[XenDesktopConstants.RESOURCE_TYPES.xen_desktop_site.name] = arrayListOf(connectionFailureLog)
                    }
                continue
            }

            // A missing session or machine id becomes an empty string, which the check below sends
            // to the site bucket.
            val machineId = sessions[sessionKey]?.machineId ?: ""
            if(machineId.isEmpty() || !allMachines.containsKey(machineId)){
                //send it up to root api if the machine id is blank or not in allMachines hashmap
                resourceIdToConnectionFailureLogs[XenDesktopConstants.RESOURCE_TYPES.xen_desktop_site.name]?.add(connectionFailureLog)
                    ?: run {
                        resourceIdToConnectionFailureLogs[XenDesktopConstants.RESOURCE_TYPES.xen_desktop_site.name] = arrayListOf(connectionFailureLog)
                    }
                continue
            } else {
                //the sessionkey and machine id are valid, they can be used to associate this
                //connection failure log with a resource
                resourceIdToConnectionFailureLogs[machineId]?.add(connectionFailureLog) ?: run {
                    resourceIdToConnectionFailureLogs[machineId] = arrayListOf(connectionFailureLog)
                }
            }
        }

        /* group load indexes by the machine they belong to */
        loadIndexes.values.filter { loadIndex ->
            allMachines.containsKey(loadIndex.machineId)
        }.forEach {
            // The filter above kept only load indexes whose machine id is in allMachines, so this
            // lookup always finds a machine.
            val machine = allMachines[it.machineId]!!
            // The map is keyed by the Machine object itself rather than by its id string.
            machineToLoadIndexes[machine]?.add(it) ?: run {
                machineToLoadIndexes[machine] = arrayListOf(it)
            }
        }

        /* desktop catalogs id / display name maps */
        desktops.values.forEach {
            desktopIdToName[it.id] = it.name
        }

        /* string keyed copies of users, connections and application instances */
        users.forEach {
            // The Long key is turned into its decimal string, e.g. 42L becomes "42", so string ids
            // can be looked up.
            stringKeyToUsers["" + it.key] = it.value
        }
        connections.forEach {
            stringKeyToConnections["" + it.key] = it.value
        }
        applicationInstances.forEach {
            stringKeyToApplicationInstances["" + it.key] = it.value
        }
        //map session keys to applications
        applicationInstances.values.asSequence().filter { applicationInstance ->

            (applicationInstance.sessionKey.isNotEmpty()
                    && sessions.containsKey(applicationInstance.sessionKey)
                    && applications.containsKey(applicationInstance.applicationId)
                    )
        }.forEach { applicationInstance ->

            sessionKeyToApplication[applicationInstance.sessionKey] =
                    applications[applicationInstance.applicationId]!!
        }

        /* create map from desktop group id to desktop */
        val desktopGroupIdToDesktop: HashMap<String, Desktop> = HashMap()

        // Each group id keeps a single desktop; when several desktops share a group, the one
        // visited last wins, and HashMap order is unspecified.
        desktops.values.forEach { desktop ->

            desktopGroupIdToDesktop[desktop.desktopGroupId] = desktop
        }

        // The session type is compared ignoring case, and only sessions whose machine is in
        // allMachines are mapped.
        sessions.values.asSequence().filter { session ->

            val hasDesktop = session.sessionTypeEnum.equals(XenDesktopConstants.ENUM_SESSION_TYPE_DESKTOP, true)

            /* this filter method will only be true
             * if the session is of type desktop and the session has a machine id */
            (hasDesktop && allMachines.containsKey(session.machineId))
        }.forEach { session ->

            allMachines[session.machineId]?.let { machine ->

                machine.desktopGroupId?.let { desktopGroupId ->

                    /* only map when the machine's desktop group has a desktop */
                    if(desktopGroupId.isNotEmpty() && desktopGroupIdToDesktop.containsKey(desktopGroupId)){

                        // A desktop is attached only through the session's machine's desktop
                        // group; a null or empty group id leaves the session out of
                        // sessionKeyToDesktop.
                        desktopGroupIdToDesktop[desktopGroupId]?.let { desktop ->
                            sessionKeyToDesktop[session.sessionKey] = desktop
                        }
                    }
                }
            }
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this block must
     * stay below every map it fills; placed higher, those maps would still be null when it runs.
     */
    init {
        /* this method takes all machines and divides them into one of three categories */
        allMachines.forEach {
            // Without a role flag, a machine counts as a DDC only when all four ids checked below
            // are null; if any one is set, it counts as a VDA.
            if(it.value.machineRole == null) {
                /* older API versions do not have a machine role flag
                * so need to distinguish a different way
                * Check machine.currentLoadIndexId == null && machine.catalogId == null && machine.desktopGroupId == null && machine.hypervisorId == null
                * if true: this means it's a ddc
                *
                * If false: this means it's a VDA
                *
                * this is very hacky so TODO fix this */
                when {
                    it.value.currentLoadIndexId == null && it.value.catalogId == null && it.value.desktopGroupId == null && it.value.hypervisorId == null -> ddcMachines[it.value.id] = it.value

                    else -> vdaMachines[it.value.id] = it.value
                }
            } else {
                // Role values other than 0, 1 or 2 fall into no branch, so such machines stay only
                // in allMachines and are left out of all three role maps.
                when(it.value.machineRole){
                    1 -> ddcMachines[it.value.id] = it.value

                    0 -> vdaMachines[it.value.id] = it.value

                    2 -> dualRoleMachines[it.value.id] = it.value
                }
            }
        }

        /* this method call creates permutations of the data that are needed quickly later on */
        createPresortedPermutations()
    }
}
