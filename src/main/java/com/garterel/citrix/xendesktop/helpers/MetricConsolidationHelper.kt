/*
 * Builds, once at construction, per-resource-type maps from a resource key to its metrics by
 * running several metric helpers over one ResultSet and merging their per-key outputs. The init
 * block creates each helper once and queries it for several resource types, and
 * consolidateBasedOnKey folds each group of helper maps into one field. resourceTypeToMetricMap
 * then exposes those fields keyed by resource type, so every metric is computed before any caller
 * can read it.
 */
package com.garterel.citrix.xendesktop.helpers

import com.garterel.citrix.xendesktop.XenDesktopConstants
import com.garterel.citrix.xendesktop.XenDesktopConstants.RESOURCE_TYPES.*
import com.garterel.citrix.xendesktop.types.ResultSet
import com.garterel.exuno.result.IMetric

/**
 * resultSet and currentTimeMilliseconds are used only by init, while deliveryController is kept as
 * a property because resourceTypeToMetricMap uses it as the key for site metrics.
 */
class MetricConsolidationHelper(resultSet: ResultSet, currentTimeMilliseconds: Long, private val deliveryController: String) {

    /**
     * Each call builds a new outer map around the same maps filled in init. Site metrics have no
     * per-key map of their own, so they are wrapped in a single-entry map under
     * deliveryController.
     */
    fun resourceTypeToMetricMap(): Map<XenDesktopConstants.RESOURCE_TYPES, Map<String, List<IMetric>>> = mapOf(
        xen_desktop_application to applicationIdToMetrics,
        xen_desktop_application_instance to applicationInstanceKeyToMetrics,
        xen_desktop_catalog to catalogIdToMetrics,
        xen_desktop_delivery_group to deliveryGroupIdToMetrics,
        xen_desktop_desktop to desktopDeliveryGroupIdToMetrics,
        xen_desktop_ddc_machine to ddcMachineIdToMetrics,
        xen_desktop_hypervisor to hypervisorIdToMetrics,
        xen_desktop_session to sessionKeyToMetrics,
        xen_desktop_site to mapOf(deliveryController to siteMetrics),
        xen_desktop_user to userIdToMetrics,
        xen_desktop_vda_machine to vdaMachineIdToMetrics
    )

    // Merges the maps into one, appending the metric lists of keys that occur more than once
    private fun consolidateBasedOnKey(vararg maps: HashMap<String, ArrayList<IMetric>>): HashMap<String, ArrayList<IMetric>> {

        // Empty or missing input maps leave this empty, so an unknown resource simply has no
        // entry.
        val output = hashMapOf<String, ArrayList<IMetric>>()

        maps.forEach { helperOutput ->

            helperOutput.forEach { (key, value) ->

                output[key]?.apply {

                    // Appends into the list already stored, which is the list object taken from an
                    // earlier input map, so that map's list grows as well. For example, A
                    // {"m1":[x]} then B {"m1":[y],"m2":[z]} gives {"m1":[x,y],"m2":[z]}, and A's
                    // list is now [x,y].
                    addAll(value)
                } ?: run {

                    // Stores the input list itself rather than a copy, so metrics keep the order
                    // in which the maps were passed.
                    output[key] = value
                }
            }
        }

        return output
    }

    /**
     * Each of these vals has no initializer and is assigned exactly once in init below.
     */
    private val vdaMachineIdToMetrics: HashMap<String, ArrayList<IMetric>>

    /**
     * Public and separate from resourceTypeToMetricMap, holding a power-state string per VDA
     * machine id instead of metrics.
     */
    val vdaMachineIdToPowerStateEnum: HashMap<String, String>

    private val ddcMachineIdToMetrics: HashMap<String, ArrayList<IMetric>>

    private val catalogIdToMetrics: HashMap<String, ArrayList<IMetric>>

    private val deliveryGroupIdToMetrics: HashMap<String, ArrayList<IMetric>>

    private val hypervisorIdToMetrics: HashMap<String, ArrayList<IMetric>>

    private val applicationIdToMetrics: HashMap<String, ArrayList<IMetric>>

    private val desktopDeliveryGroupIdToMetrics: HashMap<String, ArrayList<IMetric>>

    /**
     * The list returned for the site, extended in place in init.
     */
    val siteMetrics: ArrayList<IMetric>

    private val userIdToMetrics: HashMap<String, ArrayList<IMetric>>

    private val sessionKeyToMetrics: HashMap<String, ArrayList<IMetric>>

    private val applicationInstanceKeyToMetrics: HashMap<String, ArrayList<IMetric>>

    /**
     * Each helper is built once here and reused across resource types rather than rebuilt for each
     * one.
     */
    init {

        val loadIndexSummaryHelper = LoadIndexSummaryHelper(resultSet)
        // Only this helper, InstanceSummaryHelper and SessionConnectionHelper receive the current
        // time.
        val peakConcurrentSessionCountHelper = PeakConcurrentSessionCountHelper(resultSet, currentTimeMilliseconds)
        val connectionSummaryHelper = ConnectionSummaryHelper(resultSet)
        val instanceSummaryHelper = InstanceSummaryHelper(resultSet, currentTimeMilliseconds)
        val siteSummaryHelper = SiteSummaryHelper(resultSet)
        val connectionFailureCountHelper = ConnectionFailureCountHelper(resultSet)
        val capacityMetricHelper = CapacityMetricHelper(resultSet)

        // Resource information comes first, so a machine's own details precede its computed
        // metrics in its list.
        vdaMachineIdToMetrics = consolidateBasedOnKey(
            ResourceInformationHelper.getVdaMachineIdToResourceInformation(resultSet),
            loadIndexSummaryHelper.getLoadIndexSummaryByMachine(),
            SessionCountHelper.getSessionStateCountsByMachine(resultSet),
            peakConcurrentSessionCountHelper.getPeakConcurrentSessionCountByMachine(),
            connectionSummaryHelper.getConnectionSummaryMetricsByMachine(),
            connectionFailureCountHelper.getSessionConnectionFailureCountByMachine(),
            capacityMetricHelper.getVDAMachinePerformanceByVDAMachine()
        )

        vdaMachineIdToPowerStateEnum = ResourceInformationHelper.getVdaMachineIdToPowerStateEnum(resultSet)

        // DDC machines get resource information only, so no merge is needed.
        ddcMachineIdToMetrics = ResourceInformationHelper.getDdcMachineIdToResourceInformation(resultSet)

        catalogIdToMetrics = consolidateBasedOnKey(
            ResourceInformationHelper.getCatalogIdToResourceInformation(resultSet),
            loadIndexSummaryHelper.getLoadIndexSummaryByCatalog(),
            SessionCountHelper.getSessionStateCountsByCatalog(resultSet),
            peakConcurrentSessionCountHelper.getPeakConcurrentSessionCountByCatalog(),
            connectionSummaryHelper.getConnectionSummaryMetricsByCatalog(),
            connectionFailureCountHelper.getSessionConnectionFailureCountByCatalog(),
            capacityMetricHelper.getMachinePerformanceByCatalog()
        )

        deliveryGroupIdToMetrics = consolidateBasedOnKey(
            ResourceInformationHelper.getDeliveryGroupIdToResourceInformation(resultSet),
            loadIndexSummaryHelper.getLoadIndexSummaryByDeliveryGroup(),
            SessionCountHelper.getSessionStateCountsByDeliveryGroup(resultSet),
            peakConcurrentSessionCountHelper.getPeakConcurrentSessionCountByDeliveryGroup(),
            connectionSummaryHelper.getConnectionSummaryMetricsByDeliveryGroup(),
            connectionFailureCountHelper.getSessionConnectionFailureCountByDeliveryGroup(),
            capacityMetricHelper.getMachinePerformanceByDeliveryGroup()
        )

        hypervisorIdToMetrics = consolidateBasedOnKey(
            ResourceInformationHelper.getHypervisorIdToResourceInformation(resultSet),
            loadIndexSummaryHelper.getLoadIndexSummaryByHypervisor(),
            SessionCountHelper.getSessionStateCountsByHypervisor(resultSet),
            peakConcurrentSessionCountHelper.getPeakConcurrentSessionCountByHypervisor(),
            connectionSummaryHelper.getConnectionSummaryMetricsByHypervisor(),
            connectionFailureCountHelper.getSessionConnectionFailureCountByHypervisor(),
            capacityMetricHelper.getMachinePerformanceByHypervisor()
        )

        // Applications use instance performance in place of the load index and have no capacity
        // source. Failure counts are keyed per application instance, so they merge into an
        // application's list only where those keys equal the application ids; otherwise they
        // become separate entries.
        applicationIdToMetrics = consolidateBasedOnKey(
            ResourceInformationHelper.getApplicationIdToResourceInformation(resultSet),
            instanceSummaryHelper.getApplicationInstancePerformanceByApplication(),
            SessionCountHelper.getSessionStateCountsByApplication(resultSet),
            peakConcurrentSessionCountHelper.getPeakConcurrentSessionCountByApplication(),
            connectionSummaryHelper.getConnectionSummaryMetricsByApplication(),
            connectionFailureCountHelper.getSessionConnectionFailureCountByApplicationInstance(),
            hashMapOf()
        )

        desktopDeliveryGroupIdToMetrics = consolidateBasedOnKey(
            ResourceInformationHelper.getDesktopIdToResourceInformation(resultSet),
            instanceSummaryHelper.getDesktopInstancePerformanceByDesktopId(),
            SessionCountHelper.getSessionStateCountsByDesktopId(resultSet),
            peakConcurrentSessionCountHelper.getPeakConcurrentSessionCountByDesktopId(),
            connectionSummaryHelper.getConnectionSummaryMetricsByDesktopId(),
            connectionFailureCountHelper.getSessionConnectionFailureCountByDesktopId(),
            hashMapOf()
        )

        // apply adds to the list the resource helper returned, so the site list holds resource
        // information first and then each helper's site metrics in this order.
        siteMetrics = ResourceInformationHelper.getSiteResourceInformation(deliveryController).apply {

            addAll(SessionCountHelper.getSessionStateCountsForSite(resultSet))

            // The peak helper yields one metric for the site, hence add rather than addAll.
            add(peakConcurrentSessionCountHelper.getPeakConcurrentSessionCountForSite())

            addAll(connectionSummaryHelper.getConnectionSummaryMetricsForSite())

            addAll(siteSummaryHelper.getResourceCounts())

            addAll(loadIndexSummaryHelper.getLoadIndexSummaryBySite())

            addAll(connectionFailureCountHelper.getSessionConnectionFailureCountForSite())

            addAll(capacityMetricHelper.getMachinePerformanceBySite())
        }

        // The empty maps add no entries; users get only resource information, session-state counts
        // and connection summaries.
        userIdToMetrics = consolidateBasedOnKey(
            ResourceInformationHelper.getUserIdToResourceInformation(resultSet),
            SessionCountHelper.getSessionStateCountsByUserID(resultSet),
            connectionSummaryHelper.getConnectionSummaryMetricsByUserId(),
            hashMapOf(), hashMapOf(), hashMapOf(), hashMapOf()
        )

        // Session metrics are keyed by whatever key the three sources share; entries whose keys
        // differ are not combined.
        sessionKeyToMetrics = consolidateBasedOnKey(
            ResourceInformationHelper.getSessionIdToResourceInformation(resultSet),
            SessionConnectionHelper.getSessionAndActiveConnectionMetrics(resultSet, currentTimeMilliseconds),
            connectionSummaryHelper.getConnectionSummaryMetricsBySession(),
            hashMapOf(), hashMapOf(), hashMapOf(), hashMapOf()
        )

        // Application instances get resource information only, with no merge.
        applicationInstanceKeyToMetrics = ResourceInformationHelper.getApplicationInstancesResourceInformation(resultSet)
    }
}
