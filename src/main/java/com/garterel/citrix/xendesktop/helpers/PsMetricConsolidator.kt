package com.garterel.citrix.xendesktop.helpers

import com.garterel.citrix.xendesktop.XenDesktopConstants
import com.garterel.citrix.xendesktop.XenDesktopDataCollector
import com.garterel.citrix.xendesktop.collection.callables.LatencyCallable
import com.garterel.citrix.xendesktop.collection.callables.MachineCallable
import com.garterel.citrix.xendesktop.collection.callables.SitePropCallable
import com.garterel.citrix.xendesktop.collection.callables.WindowsEventsCallable
import com.garterel.citrix.xendesktop.collection.pollers.GeneralPoller
import com.garterel.citrix.xendesktop.collection.pollers.WindowsEventsPoller
import com.garterel.citrix.xendesktop.dataRetrieval.WinRmCaller
import com.garterel.citrix.xendesktop.types.ResultSet
import com.garterel.exuno.common.ExUnoTimer
import com.garterel.exuno.logging.ExUnoLogger
import com.garterel.exuno.result.ExUnoEvent
import com.garterel.exuno.result.ExUnoMetric
import com.garterel.exuno.result.ExUnoResource
import com.garterel.exuno.result.IMetric
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors

/**
 * [PsMetricConsolidator] used to split up the PowerShell commands into callable tasks each and submit
 * them. Once the tasks are submitted, they are polled into batches and then the batched metrics are
 * sorted out into their appropriate Resources: SITE, DDC, and VDA Machine.
 */
class PsMetricConsolidator {

    /**
     * The companion object for the [PsMetricConsolidator]
     */
    companion object {

        /**
         * The default SITE name if no "Id" metric is present
         */
        const val SITE_NAME_VALUE = "Site"

    }

    /**
     * Site name to the site database property metrics returned by PowerShell
     */
    private var psSiteDatabaseProperties : Map<String, List<IMetric>> = emptyMap()

    /**
     * Session key to the session latency metrics returned by PowerShell
     */
    private var psSessionMetrics : Map<String, List<IMetric>> = emptyMap()

    /**
     * Machine key to the machine metrics returned by PowerShell
     */
    private var psMachineMetrics : Map<String, List<IMetric>> = emptyMap()

    /**
     * Machine to its Windows Event Log entries returned by PowerShell
     */
    private var machineToListOfWindowsEvents = hashMapOf<String, List<HashMap<String, String>>>()

    /**
     * Resource types that receive connection and machine failure events.
     */
    private val VDA_DDC_OR_SITE = listOf(
            XenDesktopConstants.RESOURCE_TYPES.xen_desktop_vda_machine,
            XenDesktopConstants.RESOURCE_TYPES.xen_desktop_ddc_machine,
            XenDesktopConstants.RESOURCE_TYPES.xen_desktop_site
    )

    /**
     * Uses the [ResultSet] from the OData calls, and the metrics and events
     * derived from the PowerShell calls, acquire the metrics and combine all of them in their
     * respective Resource Objects.
     *
     * @param resultSet The [ResultSet] obtained after all the OData calls
     * @param resourceTypeToMetricMap A map of [XenDesktopConstants.RESOURCE_TYPES]: id to list of [IMetric]
     *
     * @return List of [ExUnoResource]
     */
    fun acquirePsMetricsAndCombineWithOData(resultSet: ResultSet, resourceTypeToMetricMap : Map<XenDesktopConstants.RESOURCE_TYPES, Map<String, List<IMetric>>>) : List<ExUnoResource>{
        /// this will hold all of the resources to be returned to exUno
        val resources = ArrayList<ExUnoResource>()

        /// Start polling the completion services for their entries and add them to respective Maps
        asyncCitrixPsCalls(resultSet)

        // Log the time spent consolidating the collected data
        val timerMessage = "Collating Data from API calls, consolidating metrics"
        // The timer starts after the PowerShell calls, so it measures only the merge into
        // resources.
        ExUnoTimer.captureTime(timerMessage)

        // Resource types with no matching resource definition are skipped entirely and produce no
        // resources.
        for ((resourceType, resourceTypeMetricMap) in resourceTypeToMetricMap) {
            // Get the respective Resource Definition for the resourceType being collected; skip types without one
            val respectiveResourceDefinition =
                    XenDesktopDataCollector.COLLECTION_RESULT_DEFINITION.resourceDefinitions.firstOrNull { it.type == resourceType.name } ?: continue

            // Iterate through each grouping of metrics
            for (metricInfo in resourceTypeMetricMap) {

                val id = metricInfo.key
                val metricList = metricInfo.value
                // The site name comes from this group's "Id" metric, or "Site" when it has none.
                // It is used both as the site resource's name and as the key into the PowerShell
                // site database properties.
                val siteName = metricList.firstOrNull{ it.type == "Id" }?.stringValue ?: SITE_NAME_VALUE
                // The name is "" whenever the id is not found in the ResultSet for its type.
                val resourceName = getResourceName(resourceType, id, resultSet, siteName)

                // Create empty ResourceMetrics/Events add the metrics from the OData responses
                // Stick the respective events to it
                val metrics = ArrayList<IMetric>()
                val events = ArrayList<ExUnoEvent>()

                events.addAll(getEvents(resourceType, id, resourceName, resultSet))
                // OData metrics go first, and PowerShell metrics for the same resource are
                // appended after them.
                metrics.addAll(metricList)

                // Add the PowerShell metrics according to the resource type
                if (WinRmCaller.retrieveMetricsViaPowerShell()) {
                    when (resourceType) {
				        XenDesktopConstants.RESOURCE_TYPES.xen_desktop_session -> {
                            ExUnoLogger.debug("SessionKey: $id")
                            if (psSessionMetrics.containsKey(id)) {
                                ExUnoLogger.debug("Session [$id] was also found in the PowerShell result.")
                                // The containsKey check above guarantees this entry exists.
                                metrics.addAll(psSessionMetrics[id]!!)
                                ExUnoLogger.debug("Added ${psSessionMetrics[id]} to $id")
                            }
                        }
                        XenDesktopConstants.RESOURCE_TYPES.xen_desktop_site -> {
                            // Site properties are matched by site name rather than by the map key,
                            // so a site group with no "Id" metric is looked up under "Site".
                            if(psSiteDatabaseProperties.isNotEmpty() && psSiteDatabaseProperties[siteName] != null) metrics.addAll(psSiteDatabaseProperties[siteName]!!)
                        }
                        XenDesktopConstants.RESOURCE_TYPES.xen_desktop_vda_machine, XenDesktopConstants.RESOURCE_TYPES.xen_desktop_ddc_machine -> {
                            if(psMachineMetrics.containsKey(id)) {
                                ExUnoLogger.debug("VDA machine [$id] was also found in the PowerShell result.")
                                metrics.addAll(psMachineMetrics[id]!!)
                                ExUnoLogger.debug("Added ${psMachineMetrics[id]} to $id")
                            }
                            // Windows events are matched using this group's OData metrics, so they
                            // are attached even when the machine has no PowerShell metrics.
                            events.addAll(WindowsEventHelper.getEvents(metricList, machineToListOfWindowsEvents))
                        }
                        else -> {}
                    }
                }

                // Make the ExUnoResource and add it to the list
                val resource = respectiveResourceDefinition.toResource(resourceName, metrics, events)
                resources.add(resource)
            }
        }

        // Time log and return the resources
        ExUnoTimer.logSecondsSince(timerMessage)
        // One resource is returned per id for every resource type that has a definition.
        return resources
    }

    /**
     * Returns the respective Resource Name to use based off of the [resourceType] provided.
     */
    private fun getResourceName(resourceType: XenDesktopConstants.RESOURCE_TYPES, resourceId: String, resultSet: ResultSet, siteNameValue: String) = when(resourceType) {
            XenDesktopConstants.RESOURCE_TYPES.xen_desktop_catalog -> resultSet.catalogs[resourceId]?.name
            XenDesktopConstants.RESOURCE_TYPES.xen_desktop_delivery_group -> resultSet.desktopGroups[resourceId]?.name
            XenDesktopConstants.RESOURCE_TYPES.xen_desktop_desktop -> resultSet.desktopIdToName[resourceId]
            XenDesktopConstants.RESOURCE_TYPES.xen_desktop_application -> resultSet.applications[resourceId]?.name
            // Application instances are named by their own id, not by a display name.
            XenDesktopConstants.RESOURCE_TYPES.xen_desktop_application_instance -> resultSet.stringKeyToApplicationInstances[resourceId]?.id
            // Users prefer the full name, then the user name, then "N/A" when both are empty. A
            // key with no user gives null, which becomes "".
            XenDesktopConstants.RESOURCE_TYPES.xen_desktop_user -> if (resultSet.stringKeyToUsers.containsKey(resourceId)) {
                val fullName = resultSet.stringKeyToUsers[resourceId]!!.fullName
                if (fullName.isNullOrEmpty()) {
                    resultSet.stringKeyToUsers[resourceId]!!.userName.ifEmpty { "N/A" }
                } else fullName
            } else null
            // Sites are not looked up in the ResultSet; the caller supplies the name.
            XenDesktopConstants.RESOURCE_TYPES.xen_desktop_site -> siteNameValue
            XenDesktopConstants.RESOURCE_TYPES.xen_desktop_hypervisor -> resultSet.hypervisors[resourceId]?.name
            XenDesktopConstants.RESOURCE_TYPES.xen_desktop_ddc_machine -> resultSet.ddcMachines[resourceId]?.name
            XenDesktopConstants.RESOURCE_TYPES.xen_desktop_vda_machine -> resultSet.nonDdcMachines[resourceId]?.name
            // Sessions are named by their session key, which is also the key into the PowerShell
            // session metrics.
            XenDesktopConstants.RESOURCE_TYPES.xen_desktop_session -> resultSet.sessions[resourceId]?.sessionKey
        } ?: ""

    /**
     * Builds the connection and machine failure events of a resource from the failure logs in the [ResultSet],
     * using the [ExternalEventHelper] class. Only VDA, DDC and site resources get these events.
     */
    private fun getEvents(resourceType: XenDesktopConstants.RESOURCE_TYPES, id: String, resourceName: String, resultSet: ResultSet) : List<ExUnoEvent>{
        // Only VDA, DDC and site resources receive failure events; every other type gets an empty
        // list.
        if (!VDA_DDC_OR_SITE.contains(resourceType)) {
            return emptyList()
        }

        val output = ArrayList<ExUnoEvent>()

        val connectionLogMap = resultSet.resourceIdToConnectionFailureLogs
        val machineLogMap = resultSet.resourceIdToMachineFailureLogs

        /// Check for the logs of the specific resource, if that fails, check for the logs keyed by the resource type
        if (connectionLogMap.containsKey(id)) {
            connectionLogMap[id]!!.forEach {
                val resourceEvent = ExternalEventHelper.getEventForLog(
                        logType = XenDesktopConstants.CONNECTION,
                        failureType = it.connectionFailureType,
                        failureReason = it.sessionFailureCode,
                        resourceName = resourceName,
                        failureDate = it.failureDate
                )
                // The helper can return null for a log, and those logs are dropped rather than
                // emitted.
                if (resourceEvent != null ) {
                    output.add(resourceEvent)
                }
            }
        } else if (connectionLogMap.containsKey(resourceType.name)) {
            connectionLogMap[resourceType.name]!!.forEach {
                val resourceEvent = ExternalEventHelper.getEventForLog(
                    logType = XenDesktopConstants.CONNECTION,
                    failureType = it.connectionFailureType,
                    failureReason = it.sessionFailureCode,
                    resourceName = resourceName,
                    failureDate = it.failureDate
                )
                if (resourceEvent != null ) {
                    output.add(resourceEvent)
                }
            }
        }

        if (machineLogMap.containsKey(id)) {
            machineLogMap[id]!!.forEach {
                val resourceEvent = ExternalEventHelper.getEventForLog(
                        logType = XenDesktopConstants.MACHINE,
                        failureType = it.faultState,
                        failureReason = it.lastDeregisteredCode,
                        resourceName = resourceName,
                        failureDate = it.failureStartDate
                )
                if (resourceEvent != null ) {
                    output.add(resourceEvent)
                }
            }
        } else if (machineLogMap.containsKey(resourceType.name)) {
            machineLogMap[resourceType.name]!!.forEach {
                val resourceEvent = ExternalEventHelper.getEventForLog(
                    logType = XenDesktopConstants.MACHINE,
                    failureType = it.faultState,
                    failureReason = it.lastDeregisteredCode,
                    resourceName = resourceName,
                    failureDate = it.failureStartDate
                )
                if (resourceEvent != null ) {
                    output.add(resourceEvent)
                }
            }
        }

        return output
    }

    /**
     * Runs the PowerShell commands as Callable tasks, each on its own single-thread executor,
     * and polls their results into the PowerShell metric and event maps.
     */
    fun asyncCitrixPsCalls(resultSet: ResultSet) {
        // Without PowerShell credentials, the session and machine maps are reset and no remote
        // calls are made. The consolidation step checks the same flag before reading any
        // PowerShell map.
        if (!WinRmCaller.retrieveMetricsViaPowerShell()) {
            ExUnoLogger.debug("Not retrieving Windows Event Log events or PS metrics from VDA and DDCs because the ConnectionInfo " +
                    "supplied is missing an entry for one of the powershell credentials or the value does not evaluate to true.")
            psSessionMetrics = emptyMap()
            psMachineMetrics = emptyMap()
            return
        }
        // A single WinRM caller is shared by all four callables through the helper and is closed
        // in the finally block.
        val wm = WinRmCaller()

        // Create ExecutorServices for the powershell calls
        val sitePropExecutor = Executors.newSingleThreadExecutor()
        val sessionExecutor = Executors.newSingleThreadExecutor()
        val machinePropExecutor = Executors.newSingleThreadExecutor()
        val windowsEventsExecutor = Executors.newSingleThreadExecutor()

        try {
            // The helper is built inside the try so that the executors and the WinRM caller are
            // still released if it throws.
            val winRmCallerHelper = WinRmCallerHelper(wm, resultSet.vdaMachines, resultSet.ddcMachines)

            // Create Completion for the powershell calls
            val sitePropCompletionService = ExecutorCompletionService<Map<String, List<ExUnoMetric>>>(sitePropExecutor)
            val sessionCompletionService = ExecutorCompletionService<Map<String, List<ExUnoMetric>>>(sessionExecutor)
            val machinePropCompletionService = ExecutorCompletionService<Map<String, List<ExUnoMetric>>>(machinePropExecutor)
            val windowsEventsCompletionService = ExecutorCompletionService<Map<String, List<HashMap<String, String>>>>(windowsEventsExecutor)

			// Submit ps calls to their respective executors
            sitePropCompletionService.submit(SitePropCallable(winRmCallerHelper))
            sessionCompletionService.submit(LatencyCallable(winRmCallerHelper))
            machinePropCompletionService.submit(MachineCallable(winRmCallerHelper))
            windowsEventsCompletionService.submit(WindowsEventsCallable(winRmCallerHelper))

            // poll the Data collections from the powershell calls
            val generalPoller = GeneralPoller()
            // The results are collected in this fixed order: site properties, sessions, machines,
            // then Windows events.
            psSiteDatabaseProperties = generalPoller.pollCompletionService(sitePropCompletionService)
            psSessionMetrics = generalPoller.pollCompletionService(sessionCompletionService)
            psMachineMetrics = generalPoller.pollCompletionService(machinePropCompletionService)
            machineToListOfWindowsEvents = WindowsEventsPoller().pollWindowsEventsCompletionService(windowsEventsCompletionService)
        } finally {
            // shut down the winRM executors and make sure that the wsman session is closed!
            sitePropExecutor.shutdownNow()
            sessionExecutor.shutdownNow()
            machinePropExecutor.shutdownNow()
            windowsEventsExecutor.shutdownNow()
            // The WinRM session is closed last, after all executors have been told to stop.
            wm.close()
        }
    }
}
