/*
 * Declares the metric schema for the XenDesktop catalog resource type as a single
 * ResourceDefinition, built by a fluent chain of withMetricDefinitions calls. The chain adds the
 * key metric Id first, then eight catalog-specific properties read from the odata source. It then
 * appends shared groups from CommonMetricDefinitions for connection failures, connection
 * summaries, load index, peak concurrent sessions, session capacity and session counts. The
 * resource type's name and display string both come from the xen_desktop_catalog enum constant,
 * through name and toString() respectively, so renaming that constant changes both.
 */
package com.garterel.citrix.xendesktop.definitions.resources

import com.garterel.citrix.xendesktop.XenDesktopConstants
import com.garterel.citrix.xendesktop.definitions.CommonMetricDefinitions
import com.garterel.exuno.common.ExUnoCategory
import com.garterel.exuno.common.ExUnoUnit
import com.garterel.exuno.definition.MetricDefinition
import com.garterel.exuno.definition.ResourceDefinition

/**
 * DEFINITION is the object's only member. Kotlin builds it once, when the object is first touched,
 * so the CommonMetricDefinitions values it references are read at that moment and the resulting
 * definition is shared by every caller.
 */
object CatalogDefinition {

    /**
     * Id, marked asKey, identifies a catalog, and every other own metric is a property.
     * IsMachinePhysical is the only one typed asBoolean, while ProvisioningSchemeId is kept as a
     * plain string. Every own metric uses DETAILS, including LifecycleState, which the application
     * definition files under STATUS. Each also carries DATA_SOURCE_KEY mapped to the odata source
     * name, which a new metric should copy. Unlike the application definition, this one appends
     * LOAD_INDEX_METRICS and SESSION_CAPACITY_METRIC but not INSTANCE_SUMMARY_METRICS.
     * PEAK_CONCURRENT_SESSION_COUNT goes through withMetricDefinition, while
     * SESSION_CAPACITY_METRIC, though singular in name, is passed to withMetricDefinitions.
     */
    val DEFINITION: ResourceDefinition =  ResourceDefinition(XenDesktopConstants.RESOURCE_TYPES.xen_desktop_catalog.name, XenDesktopConstants.RESOURCE_TYPES.xen_desktop_catalog.toString())
        .withMetricDefinitions(
            MetricDefinition("Id", "Id").asKey().asString()
                .withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The GUID from the OData API for the Catalog.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(
                    Pair(
                        XenDesktopConstants.DATA_SOURCE_KEY,
                        XenDesktopConstants.DATA_SOURCE.odata.name
                    )
                ))
        )
        .withMetricDefinitions(
            MetricDefinition("AllocationType", "Allocation Type")
                .asString().asProperty().withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The Allocation Type of the Catalog.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(
                    Pair(
                        XenDesktopConstants.DATA_SOURCE_KEY,
                        XenDesktopConstants.DATA_SOURCE.odata.name
                    )
                )),
            MetricDefinition("IsMachinePhysical", "Is Machine Physical")
                .asBoolean().asProperty().withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The Is Machine Physical of the Catalog.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(
                    Pair(
                        XenDesktopConstants.DATA_SOURCE_KEY,
                        XenDesktopConstants.DATA_SOURCE.odata.name
                    )
                )),
            MetricDefinition("LifecycleState", "Lifecycle State")
                .asString().asProperty().withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The Lifecycle State of the Catalog.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(
                    Pair(
                        XenDesktopConstants.DATA_SOURCE_KEY,
                        XenDesktopConstants.DATA_SOURCE.odata.name
                    )
                )),
            MetricDefinition("Name", "Name")
                .asString().asProperty().withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The Name of the Catalog.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(
                    Pair(
                        XenDesktopConstants.DATA_SOURCE_KEY,
                        XenDesktopConstants.DATA_SOURCE.odata.name
                    )
                )),
            MetricDefinition(
                "PersistentUserChanges",
                "Persistent User Changes"
            )
                .asString().asProperty().withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The Persistent User Changes of the Catalog.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(
                    Pair(
                        XenDesktopConstants.DATA_SOURCE_KEY,
                        XenDesktopConstants.DATA_SOURCE.odata.name
                    )
                )),
            MetricDefinition(
                "ProvisioningSchemeId",
                "Provisioning Scheme Id"
            )
                .asString().asProperty().withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The Provisioning Scheme Id of the Catalog.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(
                    Pair(
                        XenDesktopConstants.DATA_SOURCE_KEY,
                        XenDesktopConstants.DATA_SOURCE.odata.name
                    )
                )),
            MetricDefinition(
                "ProvisioningType",
                "Provisioning Type"
            )
                .asString().asProperty().withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The Provisioning Type of the Catalog.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(
                    Pair(
                        XenDesktopConstants.DATA_SOURCE_KEY,
                        XenDesktopConstants.DATA_SOURCE.odata.name
                    )
                )),
            MetricDefinition(
                "SessionSupport",
                "Session Support"
            )
                .asString().asProperty().withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The Session Support of the Catalog.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(
                    Pair(
                        XenDesktopConstants.DATA_SOURCE_KEY,
                        XenDesktopConstants.DATA_SOURCE.odata.name
                    )
                ))
        )
        .withMetricDefinitions(CommonMetricDefinitions.CONNECTION_FAILURE_COUNT_METRICS)
        .withMetricDefinitions(CommonMetricDefinitions.CONNECTION_SUMMARY_METRICS)
        .withMetricDefinitions(CommonMetricDefinitions.LOAD_INDEX_METRICS)
        .withMetricDefinition(CommonMetricDefinitions.PEAK_CONCURRENT_SESSION_COUNT)
        .withMetricDefinitions(CommonMetricDefinitions.SESSION_CAPACITY_METRIC)
        .withMetricDefinitions(CommonMetricDefinitions.SESSION_COUNT_METRICS)


}
