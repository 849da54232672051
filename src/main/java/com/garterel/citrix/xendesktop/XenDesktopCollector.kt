/*
 * Builds one XenDesktop collection result from the latest OData result set. OData rows become
 * per-resource-type metrics, PowerShell metrics are merged into them to form resources,
 * relationships are derived from those resources, and each delivery group then gets a count of its
 * VDA machine children. The steps run in this order because each one uses the previous step's
 * output, and the count needs the relationships already inside the collection. Connection settings
 * come from XenDesktopConnectionInfo, which must be set on the calling thread first.
 */
package com.garterel.citrix.xendesktop

import com.garterel.citrix.xendesktop.dataRetrieval.ODataCaller
import com.garterel.citrix.xendesktop.helpers.MetricConsolidationHelper
import com.garterel.citrix.xendesktop.helpers.PsMetricConsolidator
import com.garterel.citrix.xendesktop.helpers.RelationshipHelper
import org.apache.http.impl.client.WinHttpClients
import com.garterel.exuno.common.ExUnoTimer
import com.garterel.exuno.logging.ExUnoLogger
import com.garterel.exuno.result.ExUnoCollectionResult
import com.garterel.exuno.result.ExUnoResource
import com.garterel.exuno.result.ExUnoTestResult
import com.garterel.exuno.result.ICollectionResult
import com.garterel.exuno.result.IRelationship

object XenDesktopCollector {
    fun collect(): ICollectionResult {
        // Captured once, before any remote call, and passed to the OData metric helper.
        val currentDateTime = System.currentTimeMillis()
        val oDataCaller = ODataCaller()
        val resultSetData = oDataCaller.getLatestResultSet()

        // Acquire Odata Metrics
        val deliveryControllerKey = XenDesktopConnectionInfo.getString(XenDesktopConstants.CONNECTION_POINT_DELIVERY_CONTROLLER_KEY)!!
        // The !! above throws NullPointerException if the delivery controller key has no value;
        // the connection definition marks it as required.
        val odataMetricHelper = MetricConsolidationHelper(resultSetData, currentDateTime, deliveryControllerKey)
        val resourceToMetricMap = odataMetricHelper.resourceTypeToMetricMap()

        // Acquire PS Metrics
        val metricConsolidator = PsMetricConsolidator()
        // The returned resources feed both the relationship lookup and the final collection
        // result.
        val resources = metricConsolidator.acquirePsMetricsAndCombineWithOData(resultSetData, resourceToMetricMap)

        // Acquire Relationships
        val relationships = RelationshipHelper.getRelationships(oDataCaller, resources, resultSetData)

        // Build Collection Result
        val collectionResult = ExUnoCollectionResult(resources, relationships)

        // Add in Delivery Group VDA Child Counts
        addRelationshipCount(collectionResult)

        ExUnoLogger.debug("Exiting XenDesktopDataCollector.collect().")
        return collectionResult
    }

    /**
     * Adds a VdaMachineCount metric to every delivery group resource. The same label string is
     * passed to both timer calls, which pairs the start time with the elapsed-time log.
     */
    private fun addRelationshipCount(collectionResult: ExUnoCollectionResult) {
        val relationshipCountId = "Calculating relationship counts for resources in collection"

        ExUnoTimer.captureTime(relationshipCountId)
        val deliveryGroupResources = collectionResult.getResourcesOfType(XenDesktopConstants.RESOURCE_TYPES.xen_desktop_delivery_group.name)
        deliveryGroupResources.forEach {
            // The cast throws ClassCastException if a delivery group resource is not an
            // ExUnoResource.
            val resource = it as ExUnoResource
            val deliveryGroupId = resource.uniqueId
            val vdaCount: Int = getChildVdaMachineCount(deliveryGroupId, collectionResult)
            // A group with no VDA children still gets the metric, with the value 0.
            val metric = XenDesktopDataCollector.COLLECTION_RESULT_DEFINITION.toMetric(XenDesktopConstants.RESOURCE_TYPES.xen_desktop_delivery_group.name, "VdaMachineCount", vdaCount)
            resource.addMetric(metric)
        }

        ExUnoTimer.logSecondsSince(relationshipCountId)
    }

    /**
     * Counts the relationships in which the given resource has the PARENT role on either side and
     * the other side is a VDA machine. Example: for group G with (G parent, M1 vda), (M2 vda, G
     * parent) and (G parent, catalog C), the first two match and the result is 2. Each matching
     * relationship entry adds one.
     */
    private fun getChildVdaMachineCount(parentUniqueId: String, collectionResult: ExUnoCollectionResult): Int {
        var vdaChildCount = 0
        val relationships = collectionResult.getRelationships(parentUniqueId)
        relationships.forEach { relationship ->
            if (relationship.resourceOneId == parentUniqueId && relationship.resourceOneRole == IRelationship.Role.PARENT) {
                val resource = collectionResult.getResourceById(relationship.resourceTwoId)
                if (resource.type == XenDesktopConstants.RESOURCE_TYPES.xen_desktop_vda_machine.name) { vdaChildCount++ }
            } else if (relationship.resourceTwoId == parentUniqueId && relationship.resourceTwoRole == IRelationship.Role.PARENT) {
                val resource = collectionResult.getResourceById(relationship.resourceOneId)
                if (resource.type == XenDesktopConstants.RESOURCE_TYPES.xen_desktop_vda_machine.name) { vdaChildCount++ }
            }
        }
        return vdaChildCount
    }

    /**
     * Wraps the HTTP client's Windows-auth check as a test result, using the same constant for
     * both of the first two arguments.
     */
    fun isWinAuthAvailable() = ExUnoTestResult(XenDesktopConstants.WINDOWS_AUTH_AVAILABLE_TEST, XenDesktopConstants.WINDOWS_AUTH_AVAILABLE_TEST,
            WinHttpClients.isWinAuthAvailable(), "Windows Auth is not available.")

}
