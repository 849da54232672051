/*
 * Builds the desktop resource type from an odata Id key and a Name property, then adds five shared
 * metric groups. Unlike the delivery group and hypervisor, it adds INSTANCE_SUMMARY_METRICS and
 * leaves out LOAD_INDEX_METRICS and SESSION_CAPACITY_METRIC.
 */
package com.garterel.citrix.xendesktop.definitions.resources

import com.garterel.citrix.xendesktop.XenDesktopConstants
import com.garterel.citrix.xendesktop.definitions.CommonMetricDefinitions
import com.garterel.exuno.common.ExUnoCategory
import com.garterel.exuno.common.ExUnoUnit
import com.garterel.exuno.definition.MetricDefinition
import com.garterel.exuno.definition.ResourceDefinition

object DesktopDefinition {

    /**
     * Both locally declared metrics carry odata metadata and the DETAILS category.
     * PEAK_CONCURRENT_SESSION_COUNT is passed to the singular withMetricDefinition and the other
     * groups to withMetricDefinitions.
     */
    val DEFINITION: ResourceDefinition = ResourceDefinition(XenDesktopConstants.RESOURCE_TYPES.xen_desktop_desktop.name, XenDesktopConstants.RESOURCE_TYPES.xen_desktop_desktop.toString())
        .withMetricDefinitions(
            MetricDefinition("Id", "Id").asKey().asString().withUnits(ExUnoUnit.UNITLESS).withDescription("The GUID of the Desktop.")
                .withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name))
        )
        .withMetricDefinitions(
            MetricDefinition("Name", "Name").asString().asProperty().withUnits(ExUnoUnit.UNITLESS).withDescription("The Name of the Desktop.")
                .withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name))
        )
        .withMetricDefinitions(CommonMetricDefinitions.CONNECTION_FAILURE_COUNT_METRICS)
        .withMetricDefinitions(CommonMetricDefinitions.CONNECTION_SUMMARY_METRICS)
        .withMetricDefinitions(CommonMetricDefinitions.INSTANCE_SUMMARY_METRICS)
        .withMetricDefinition(CommonMetricDefinitions.PEAK_CONCURRENT_SESSION_COUNT)
        .withMetricDefinitions(CommonMetricDefinitions.SESSION_COUNT_METRICS)

}
