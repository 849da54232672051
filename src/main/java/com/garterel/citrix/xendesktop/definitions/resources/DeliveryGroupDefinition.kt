/*
 * Builds the delivery group resource type as one ResourceDefinition. It has an Id key, six
 * properties and one count, followed by six metric groups shared through CommonMetricDefinitions.
 * Metadata under DATA_SOURCE_KEY tells where each metric declared here comes from: odata for the
 * key and the properties, and aggregated for VdaMachineCount. The hypervisor definition attaches
 * the same six shared groups in the same order.
 */
package com.garterel.citrix.xendesktop.definitions.resources

import com.garterel.citrix.xendesktop.XenDesktopConstants
import com.garterel.citrix.xendesktop.definitions.CommonMetricDefinitions
import com.garterel.exuno.common.ExUnoCategory
import com.garterel.exuno.common.ExUnoUnit
import com.garterel.exuno.definition.MetricDefinition
import com.garterel.exuno.definition.ResourceDefinition

/**
 * Stateless holder; DEFINITION is built once, when the object is first accessed.
 */
object DeliveryGroupDefinition {

    /**
     * Type name and label come from the enum constant's name and toString. IsRemotePC is the only
     * boolean here, and LifecycleState uses DETAILS here, not STATUS as on the DDC machine.
     * VdaMachineCount is an integer without asProperty. It is added through the singular
     * withMetricDefinition and tagged with the aggregated source rather than odata.
     * PEAK_CONCURRENT_SESSION_COUNT also goes through withMetricDefinition. The other five shared
     * groups, SESSION_CAPACITY_METRIC among them, go through withMetricDefinitions.
     */
    val DEFINITION: ResourceDefinition = ResourceDefinition(XenDesktopConstants.RESOURCE_TYPES.xen_desktop_delivery_group.name, XenDesktopConstants.RESOURCE_TYPES.xen_desktop_delivery_group.toString())
        .withMetricDefinitions(
            MetricDefinition("Id", "Id").asKey().asString().withUnits(ExUnoUnit.UNITLESS).withDescription("The GUID of the Delivery Group from the OData API.")
                .withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name))
        )
        .withMetricDefinitions(
            MetricDefinition("DeliveryType", "Delivery Type").asString().asProperty().withUnits(ExUnoUnit.UNITLESS).withDescription("The Delivery Type of the Delivery Group.")
                .withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name)),
            MetricDefinition("DesktopKind", "Desktop Kind").asString().asProperty().withUnits(ExUnoUnit.UNITLESS).withDescription("The Desktop Kind of the Delivery Group.")
                .withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name)),
            MetricDefinition("IsRemotePC", "Is Remote PC").asBoolean().asProperty().withUnits(ExUnoUnit.UNITLESS).withDescription("The Is Remote PC of the Delivery Group.")
                .withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name)),
            MetricDefinition("LifecycleState", "Lifecycle State").asString().asProperty().withUnits(ExUnoUnit.UNITLESS).withDescription("The Lifecycle State of the Delivery Group.")
                .withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name)),
            MetricDefinition("Name", "Name").asString().asProperty().withUnits(ExUnoUnit.UNITLESS).withDescription("The Name of the Delivery Group.")
                .withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name)),
            MetricDefinition("SessionSupport", "Session Support").asString().asProperty().withUnits(ExUnoUnit.UNITLESS).withDescription("The Session Support of the Delivery Group.")
                .withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name))
        )
        .withMetricDefinition(
            MetricDefinition("VdaMachineCount", "VDA Machine Count").asInteger().withUnits(ExUnoUnit.UNITLESS).withDescription("The number of VDAs in the Delivery Group.")
                .withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.aggregated.name))
        )
        .withMetricDefinitions(CommonMetricDefinitions.CONNECTION_FAILURE_COUNT_METRICS)
        .withMetricDefinitions(CommonMetricDefinitions.CONNECTION_SUMMARY_METRICS)
        .withMetricDefinitions(CommonMetricDefinitions.LOAD_INDEX_METRICS)
        .withMetricDefinition(CommonMetricDefinitions.PEAK_CONCURRENT_SESSION_COUNT)
        .withMetricDefinitions(CommonMetricDefinitions.SESSION_CAPACITY_METRIC)
        .withMetricDefinitions(CommonMetricDefinitions.SESSION_COUNT_METRICS)

}
