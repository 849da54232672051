/*
 * Builds the hypervisor resource type as one ResourceDefinition. It has an Id key and the
 * LifecycleState and Name properties, all tagged with odata metadata, and then the same six shared
 * metric groups as the delivery group, in the same order. Nothing here sets an aggregated data
 * source or adds event definitions.
 */
package com.garterel.citrix.xendesktop.definitions.resources

import com.garterel.citrix.xendesktop.XenDesktopConstants
import com.garterel.citrix.xendesktop.definitions.CommonMetricDefinitions
import com.garterel.exuno.common.ExUnoCategory
import com.garterel.exuno.common.ExUnoUnit
import com.garterel.exuno.definition.MetricDefinition
import com.garterel.exuno.definition.ResourceDefinition

/**
 * Holds only DEFINITION, which Kotlin builds once, on first access to the object.
 */
object HypervisorDefinition {

    /**
     * The type identifier is the enum constant's name and the label its toString. The Id key is
     * added alone before the two string properties, both in the DETAILS category.
     * PEAK_CONCURRENT_SESSION_COUNT goes through the singular withMetricDefinition, while
     * SESSION_CAPACITY_METRIC, despite its singular name, goes through withMetricDefinitions.
     */
    val DEFINITION: ResourceDefinition = ResourceDefinition(XenDesktopConstants.RESOURCE_TYPES.xen_desktop_hypervisor.name, XenDesktopConstants.RESOURCE_TYPES.xen_desktop_hypervisor.toString())
        .withMetricDefinitions(
            MetricDefinition("Id", "Id").asKey().asString().withUnits(ExUnoUnit.UNITLESS).withDescription("The GUID from the OData API for the Hypervisor.")
                .withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name))
        )
        .withMetricDefinitions(
            MetricDefinition("LifecycleState", "Lifecycle State").asString().asProperty().withUnits(ExUnoUnit.UNITLESS).withDescription("The Lifecycle State of the Hypervisor.")
                .withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name)),
            MetricDefinition("Name", "Name").asString().asProperty().withUnits(ExUnoUnit.UNITLESS).withDescription("The Name of the Hypervisor.")
                .withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name))
        )
        .withMetricDefinitions(CommonMetricDefinitions.CONNECTION_FAILURE_COUNT_METRICS)
        .withMetricDefinitions(CommonMetricDefinitions.CONNECTION_SUMMARY_METRICS)
        .withMetricDefinitions(CommonMetricDefinitions.LOAD_INDEX_METRICS)
        .withMetricDefinition(CommonMetricDefinitions.PEAK_CONCURRENT_SESSION_COUNT)
        .withMetricDefinitions(CommonMetricDefinitions.SESSION_CAPACITY_METRIC)
        .withMetricDefinitions(CommonMetricDefinitions.SESSION_COUNT_METRICS)

}
