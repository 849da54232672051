/*
 * Builds the resource type for a DDC machine as one ResourceDefinition made by a fluent chain: an
 * Id key, five string properties, and one shared set of event definitions. Every metric declared
 * here records the odata data source in its metadata map under DATA_SOURCE_KEY. No shared metric
 * groups are attached, unlike the other resource definitions in this package.
 */
package com.garterel.citrix.xendesktop.definitions.resources

import com.garterel.citrix.xendesktop.XenDesktopConstants
import com.garterel.citrix.xendesktop.definitions.CommonEventDefinitions
import com.garterel.exuno.common.ExUnoCategory
import com.garterel.exuno.common.ExUnoUnit
import com.garterel.exuno.definition.MetricDefinition
import com.garterel.exuno.definition.ResourceDefinition

/**
 * The object holds only DEFINITION, and Kotlin runs the chain below once, on first access, so
 * every reader gets the same instance.
 */
object DDCMachineDefinition {

    /**
     * The first argument is the enum constant's declared name and the second its toString, so
     * renaming the constant changes the type identifier. The Id key is added in its own
     * withMetricDefinitions call ahead of the properties. DnsName is the only metric marked
     * asExternalReferenceToParent. FaultState and LifecycleState use the STATUS category and the
     * rest use DETAILS. Only CONNECTION_AND_MACHINE_FAILURE_LOG_EVENTS is added at the end.
     */
    val DEFINITION: ResourceDefinition = ResourceDefinition(XenDesktopConstants.RESOURCE_TYPES.xen_desktop_ddc_machine.name, XenDesktopConstants.RESOURCE_TYPES.xen_desktop_ddc_machine.toString())
        .withMetricDefinitions(
            MetricDefinition("Id", "Id").asKey().asString().withUnits(ExUnoUnit.UNITLESS).withDescription("The GUID of the DDC Machine from the OData API.")
                .withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name))
        )
        .withMetricDefinitions(
            MetricDefinition("DnsName", "Dns Name").asString().asProperty().asExternalReferenceToParent().withUnits(ExUnoUnit.UNITLESS).withDescription("The DNS Name of the DDC Machine.")
                .withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name)),
            MetricDefinition("FaultState", "Fault State").asString().asProperty().withUnits(ExUnoUnit.UNITLESS).withDescription("The Fault State of the DDC Machine.")
                .withCategory(ExUnoCategory.STATUS).withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name)),
            MetricDefinition("LifecycleState", "Lifecycle State").asString().asProperty().withUnits(ExUnoUnit.UNITLESS).withDescription("The Lifecycle State of the DDC Machine.")
                .withCategory(ExUnoCategory.STATUS).withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name)),
            MetricDefinition("MachineRole", "Machine Role").asString().asProperty().withUnits(ExUnoUnit.UNITLESS).withDescription("The Machine Role of the DDC Machine.")
                .withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name)),
            MetricDefinition("OSType", "OS Type").asString().asProperty().withUnits(ExUnoUnit.UNITLESS).withDescription("The OS Type of the DDC Machine.")
                .withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name))
        )
        .withEventDefinitions(CommonEventDefinitions.CONNECTION_AND_MACHINE_FAILURE_LOG_EVENTS)

}
