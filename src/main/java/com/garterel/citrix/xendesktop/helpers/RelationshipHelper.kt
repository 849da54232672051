/*
 * Links the monitored XenDesktop resources to one another. First it indexes them by the id parsed
 * out of each uniqueId and captures the site. Next it builds lookup maps: applications to delivery
 * groups (one OData request per delivery group), applications and desktops to machines through
 * those groups, and sessions to applications and desktops. It then walks every OData resource in
 * the result set, gathers its relatives by runtime type, and emits a relationship for each
 * relative that is also monitored. The delivery-group maps must be built before the machine maps,
 * and the desktop-to-machine map before the session-to-desktop map.
 */
package com.garterel.citrix.xendesktop.helpers

import com.garterel.citrix.xendesktop.XenDesktopConstants
import com.garterel.citrix.xendesktop.dataRetrieval.ODataCaller
import com.garterel.citrix.xendesktop.types.Application
import com.garterel.citrix.xendesktop.types.Catalog
import com.garterel.citrix.xendesktop.types.Desktop
import com.garterel.citrix.xendesktop.types.DesktopGroup
import com.garterel.citrix.xendesktop.types.Hypervisor
import com.garterel.citrix.xendesktop.types.Machine
import com.garterel.citrix.xendesktop.types.ODataResourceKind
import com.garterel.citrix.xendesktop.types.ResultSet
import com.garterel.citrix.xendesktop.types.Session
import com.garterel.citrix.xendesktop.types.Site
import com.garterel.citrix.xendesktop.types.User
import com.garterel.exuno.common.ExUnoTimer
import com.garterel.exuno.logging.ExUnoLogger
import com.garterel.exuno.result.ExUnoRelationship
import com.garterel.exuno.result.IResource

/**
 * Holds no state between calls; every call to getRelationships builds its maps from scratch.
 */
object RelationshipHelper {

    /*
     * There is an issue with how we connect Sessions to their Dependants in this module due to the
     * way that citrix does not trace Desktop Sessions to an actual Desktop ID, just a machine ID we have
     * to make the following connections:
     *
     * - Find the Delivery Group that is tied to the Desktop, (ID) and find all of the Machines that lie within that
     *   Delivery Group and assign all of them to that Desktop ID as it's child
     * - Then for every Desktop Session, I need to check to see if the Session's machine ID is tied to any
     *   of the created relationships above
     *
     */
    fun getRelationships(oDataCaller: ODataCaller, resources: Collection<IResource>, resultSet: ResultSet): Collection<ExUnoRelationship> {
        // This same key is passed to logSecondsSince at the end, so the two uses must stay
        // identical for the elapsed time to be logged.
        val relationshipCreationTiming = "Getting relationships from last successful result"
        ExUnoTimer.captureTime(relationshipCreationTiming)

        val output: MutableCollection<ExUnoRelationship> = mutableListOf()

        // Keyed by the id parsed from uniqueId, not by uniqueId itself, because later lookups use
        // OData resource ids; a later resource with the same parsed id overwrites an earlier one.
        val resourceKeyToMonitoredResource = hashMapOf<String, IResource>()

        val oDataResources = resultSet.getAllResourcesWithResourceKinds()
        // If more than one monitored resource is a site, the last one seen wins.
        var site: Site? = null

        resources.forEach {
            var resourceId = ""
            // The "Id => " marker is checked first, so a uniqueId holding both markers is parsed
            // by it.
            if (it.uniqueId.contains("Id => ")) {
                // Takes the text after the first marker, e.g. "Machine Id => abc " splits to
                // ["Machine ", "abc "] and yields "abc"; dropLastWhile only removes trailing empty
                // pieces.
                resourceId = it.uniqueId.split("Id => ").dropLastWhile { it.isEmpty() }.toTypedArray()[1].trim()
            } else if (it.uniqueId.contains("SessionKey => ")) {
                resourceId = it.uniqueId.split("SessionKey => ").dropLastWhile { it.isEmpty() }.toTypedArray()[1].trim()
            } else {
                return@forEach
            }

            // A uniqueId such as "Id =>    " keeps its whitespace piece through the split but
            // trims to empty, so it is skipped here.
            if (resourceId.isEmpty()) {
                return@forEach
            }

            resourceKeyToMonitoredResource[resourceId] = it
            val resourceType = it.type

            /*
             * Capture the ODataResourceKind for the site so it can be linked to later.
             */
            if (resourceType == XenDesktopConstants.RESOURCE_TYPES.xen_desktop_site.name) {
                // Built from the monitored resource, so the site's id is always a key of the map
                // and it can pass the monitored filter when added as a relative.
                site = Site(it.getName(), resourceId)
            }
        }

        /*
         * Application ID maps to a list of delivery group ID's, and from there to a list of machine ID's
         */
        val applicationIdToDeliveryGroupId = getApplicationToDeliveryGroupRelationship(resultSet.desktopGroups.keys, oDataCaller)

        // Uses the application-to-group map just built, so it cannot run before the line above.
        val applicationIdToMachineIds = getApplicationOrDesktopToMachineRelationship(resultSet, applicationIdToDeliveryGroupId )


        val desktopIdToDeliveryGroupId: HashMap<String, ArrayList<String>> = hashMapOf()
        // Desktops sharing an id collect every group they name instead of overwriting one another.
        resultSet.desktops.values.forEach {
            if(!desktopIdToDeliveryGroupId.containsKey(it.id)) {
                desktopIdToDeliveryGroupId[it.id] = arrayListOf(it.desktopGroupId)
            } else {
                desktopIdToDeliveryGroupId[it.id]!!.add(it.desktopGroupId)
            }
        }

        /*
         * Create a relationship between the sessions and their dependants
         */
        val desktopIdToMachineIds = getApplicationOrDesktopToMachineRelationship(resultSet, desktopIdToDeliveryGroupId)
        // Only application instances whose session exists in the result set and is of the
        // application type are counted.
        val sessionKeyToApplicationIds = getSessionsToApplicationRelationship(resultSet)
        // Needs desktopIdToMachineIds, because a desktop session only names its machine, not its
        // desktop.
        val sessionKeyToDesktopIds = getSessionsToDesktopRelationship(resultSet.sessions.values, desktopIdToMachineIds)

        /*
         * Use the ODataResources as main keys as they contain a proper resource kind
         */
        oDataResources.forEach { oDataResource ->
            val resourceType = oDataResource.javaClass.simpleName
            // Nullable because the map lookups below can miss; the nulls are dropped before
            // relationships are made.
            val relatives: MutableCollection<ODataResourceKind?> = mutableListOf()

            /*
             * If the resource isn't monitored and isn't a site object skip it (We are capturing the site
             * regardless of if its a monitored resource or not)
             */
            if(!(resourceKeyToMonitoredResource.containsKey(oDataResource.id) || resourceType.equals(Site::class.java.simpleName, true))) {
                return@forEach
            }

            when {
                resourceType.equals(Site::class.java.simpleName, true) -> {
                    // No parents here
                }
                resourceType.equals(Application::class.java.simpleName, true) -> {
                    // An application gets each delivery group hosting it plus every machine in
                    // those groups.
                    if(applicationIdToDeliveryGroupId.containsKey(oDataResource.id)) {
                        applicationIdToDeliveryGroupId[oDataResource.id]!!.forEach {
                            if(resultSet.desktopGroups[it] != null) {
                                relatives.add(resultSet.desktopGroups[it])
                            }
                        }
                    }
                    if(applicationIdToMachineIds.containsKey(oDataResource.id)) {
                        applicationIdToMachineIds[oDataResource.id]!!.forEach {
                            if(resultSet.allMachines[it] != null) {
                                relatives.add(resultSet.allMachines[it])
                            }
                        }
                    }
                }
                resourceType.equals(Desktop::class.java.simpleName, true) -> {
                    // Desktops follow the same pattern as applications, using the maps derived
                    // from each desktop's group id.
                    if(desktopIdToDeliveryGroupId.containsKey(oDataResource.id)) {
                        desktopIdToDeliveryGroupId[oDataResource.id]!!.forEach {
                            if(resultSet.desktopGroups[it] != null) {
                                relatives.add(resultSet.desktopGroups[it])
                            }
                        }
                    }
                    if(desktopIdToMachineIds.containsKey(oDataResource.id)) {
                        desktopIdToMachineIds[oDataResource.id]!!.forEach {
                            if(resultSet.allMachines[it] != null) {
                                relatives.add(resultSet.allMachines[it])
                            }
                        }
                    }
                }
                // Catalogs, delivery groups and hypervisors relate only to the site, and get
                // nothing if no site was captured.
                resourceType.equals(Catalog::class.java.simpleName, true) -> {
                    if(site != null) {
                        relatives.add(site)
                    }
                }
                resourceType.equals(DesktopGroup::class.java.simpleName, true) -> {
                    if(site != null) {
                        relatives.add(site)
                    }
                }
                resourceType.equals(Hypervisor::class.java.simpleName, true) -> {
                    if(site != null) {
                        relatives.add(site)
                    }
                }
                resourceType.equals(Machine::class.java.simpleName, true) -> {
                    // Any of the three ids may be missing from its map; the resulting nulls are
                    // filtered out later.
                    relatives.addAll(
                            listOf(
                                    resultSet.catalogs[(oDataResource as Machine).catalogId],
                                    resultSet.desktopGroups[oDataResource.desktopGroupId],
                                    resultSet.hypervisors[oDataResource.hypervisorId]))

                    // If this machine serves as a delivery controller, it needs to be tied to the site as well
                    if(oDataResource.machineRoleEnum.equals(XenDesktopConstants.ENUM_MACHINE_ROLE_DELIVERY_CONTROLLER, true) && site != null) {
                        relatives.add(site)
                    }
                }
                // Users gather no relatives, so no relationship is emitted with a user as the
                // current resource.
                resourceType.equals(User::class.java.simpleName, true) -> {

                }
                resourceType.equals(Session::class.java.simpleName, true) -> {
                    // Looks only in nonDdcMachines, so a session on a delivery controller gets no
                    // machine relative.
                    relatives.addAll(
                            listOf(
                                    resultSet.users[(oDataResource as Session).userId],
                                    resultSet.nonDdcMachines[oDataResource.machineId]
                            )
                    )

                    if(sessionKeyToApplicationIds.containsKey(oDataResource.id)) {
                        sessionKeyToApplicationIds[oDataResource.id]!!.forEach {
                            if(resultSet.applications[it] != null) {
                                relatives.add(resultSet.applications[it])
                            }
                        }
                    }

                    if(sessionKeyToDesktopIds.containsKey(oDataResource.id)) {
                        sessionKeyToDesktopIds[oDataResource.id]!!.forEach {
                            if(resultSet.desktops[it] != null) {
                                relatives.add(resultSet.desktops[it])
                            }
                        }
                    }
                }
                else -> {
                    // Unknown types are logged and skipped before any relationship is built for
                    // them.
                    ExUnoLogger.info("Encountered a Resource Type, [$resourceType], we do not know how to handle!")
                    return@forEach
                }
            }

            // The site may be kept without being monitored, so this can be null
            val thisResource = resourceKeyToMonitoredResource[oDataResource.id]

            // Every non-site resource reaching here passed the monitored check, so thisResource is
            // only null for an unmonitored site, and a site has no relatives; the relative goes
            // first in each relationship.
            relatives.filterNotNull()
                    .filter { r -> resourceKeyToMonitoredResource.containsKey(r.id) }
                    .forEach { r -> output.add(ExUnoRelationship(resourceKeyToMonitoredResource[r.id]!!, thisResource)) }
        }

        ExUnoTimer.logSecondsSince(relationshipCreationTiming)
        return output
    }


    /**
     * Makes one OData request per delivery group, reading that group's Applications collection,
     * and returns application id to the ids of every group that returned it.
     */
    private fun getApplicationToDeliveryGroupRelationship(
            deliveryGroupIds: MutableSet<String>,
            oDataCaller: ODataCaller): HashMap<String, ArrayList<String>> {
        val applicationHashMap = hashMapOf<String, Application>()
        val applicationIdToDeliveryGroupId: HashMap<String, ArrayList<String>> = hashMapOf()

        // Create a map where the applications key the delivery group ID that's hosting them
        deliveryGroupIds.forEach { dgId ->
            val uriExtension = "Data/DesktopGroups(guid'$dgId')/Applications"
            applicationHashMap.putAll(EntityToResourceHelper.getApplications(oDataCaller.getResultForASingleUri(uriExtension)))

            // Reads only the applications returned for the current group, so each application is
            // listed under exactly the groups that host it.
            applicationHashMap.values.forEach { value ->
                if(!applicationIdToDeliveryGroupId.containsKey(value.id)) {
                    applicationIdToDeliveryGroupId[value.id] = arrayListOf(dgId)
                } else {
                    applicationIdToDeliveryGroupId[value.id]!!.add(dgId)
                }
            }
            // Without this clear, applications fetched for earlier groups would also be recorded
            // under every later group.
            applicationHashMap.clear()
        }

        return applicationIdToDeliveryGroupId
    }


    /**
     * Turns an id-to-groups map into id-to-machines. Example: application A in groups G1 and G2,
     * machine M1 in G1, M2 in G2 gives A to [M1, M2]; ids whose groups hold no machines are absent
     * from the result.
     */
    private fun getApplicationOrDesktopToMachineRelationship(
            resultSet: ResultSet,
            applicationOrDesktopIdToDeliveryGroupId: HashMap<String, ArrayList<String>>
    ): HashMap<String, ArrayList<String>> {
        val applicationOrDesktopIdToMachineId: HashMap<String, ArrayList<String>> = hashMapOf()

        val deliveryGroupIdToApplicationOrDesktopIds: HashMap<String, ArrayList<String>> = hashMapOf()

        // Inverts the input to group-to-ids so that each machine needs only one lookup, by its own
        // group.
        applicationOrDesktopIdToDeliveryGroupId.forEach {
            val applicationOrDesktopId = it.key

            it.value.forEach { deliveryGroupId ->
                if(!deliveryGroupIdToApplicationOrDesktopIds.containsKey(deliveryGroupId)) {
                    deliveryGroupIdToApplicationOrDesktopIds[deliveryGroupId] = arrayListOf(applicationOrDesktopId)
                } else {
                    deliveryGroupIdToApplicationOrDesktopIds[deliveryGroupId]!!.add(applicationOrDesktopId)
                }
            }
        }

        // Create the map where a given Desktop or Application ID has a set of Machine IDs that contain it
        resultSet.nonDdcMachines.values.forEach { machine ->

            val dgId = machine.desktopGroupId

            // Machines without a delivery group are skipped
            if (dgId != null && deliveryGroupIdToApplicationOrDesktopIds.containsKey(dgId)) {
                // A machine is added to every application or desktop its group serves.
                deliveryGroupIdToApplicationOrDesktopIds[dgId]!!.forEach {
                    if (!applicationOrDesktopIdToMachineId.containsKey(it)) {
                        applicationOrDesktopIdToMachineId[it] = arrayListOf(machine.id)
                    } else {
                        applicationOrDesktopIdToMachineId[it]!!.add(machine.id)
                    }
                }
            }
        }

        return applicationOrDesktopIdToMachineId
    }



    /**
     * Returns session key to the application ids of that session's instances; a session with
     * several instances lists several ids.
     */
    private fun getSessionsToApplicationRelationship(resultSet: ResultSet): HashMap<String, ArrayList<String>> {
        val sessionKeyToApplicationId: HashMap<String, ArrayList<String>> = hashMapOf()

        resultSet.applicationInstances.values.forEach {
            val sessionKey = it.sessionKey
            if(resultSet.sessions.containsKey(sessionKey)) {
                val session = resultSet.sessions[sessionKey]!!
                if(session.sessionTypeEnum.equals(XenDesktopConstants.ENUM_SESSION_TYPE_APPLICATION, true)) {
                    if(!sessionKeyToApplicationId.containsKey(sessionKey)) {
                        sessionKeyToApplicationId[sessionKey] = arrayListOf(it.applicationId)
                    } else {
                        sessionKeyToApplicationId[sessionKey]!!.add(it.applicationId)
                    }
                }
            }
        }

        return sessionKeyToApplicationId
    }


    /**
     * For each desktop-type session, scans every desktop's machine list for the session's machine,
     * so the cost grows with sessions times desktops times machines.
     */
    private fun getSessionsToDesktopRelationship(
            sessions: Collection<Session>,
            desktopIdToMachineIds: HashMap<String, ArrayList<String>>): HashMap<String, ArrayList<String>> {
        val sessionKeyToDesktopId: HashMap<String, ArrayList<String>> = hashMapOf()

        sessions.forEach {
            val sessionKey = it.sessionKey

            if(it.sessionTypeEnum.equals(XenDesktopConstants.ENUM_SESSION_TYPE_DESKTOP, true)) {
                // Desktops D1 and D2 both in group G with machine M both match a session on M, so
                // that session maps to [D1, D2].
                desktopIdToMachineIds.forEach { desktopId, machineIds ->
                    if(machineIds.contains(it.machineId)) {
                        if(!sessionKeyToDesktopId.containsKey(sessionKey)) {
                            sessionKeyToDesktopId[sessionKey] = arrayListOf(desktopId)
                        } else {
                            sessionKeyToDesktopId[sessionKey]!!.add(desktopId)
                        }
                    }
                }
            }
        }

        return sessionKeyToDesktopId
    }

}
