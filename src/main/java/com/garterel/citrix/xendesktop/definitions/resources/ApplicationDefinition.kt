package com.garterel.citrix.xendesktop.definitions.resources

import com.garterel.citrix.xendesktop.XenDesktopConstants
import com.garterel.citrix.xendesktop.definitions.CommonMetricDefinitions
import com.garterel.exuno.common.ExUnoCategory
import com.garterel.exuno.common.ExUnoUnit
import com.garterel.exuno.definition.MetricDefinition
import com.garterel.exuno.definition.ResourceDefinition

/**
 * Definition of the application resource. It is built once, when the object is first accessed, and
 * then shared.
 */
object ApplicationDefinition {

    /**
     * The resource type's name and display string both come from the same enum constant,
     * xen_desktop_application, so renaming that constant changes both. Id is the only metric
     * marked as a key, so it is what identifies an application. Every metric declared here carries
     * the odata data source under DATA_SOURCE_KEY in its metadata. Any new metric should carry the
     * same entry so it is routed to the same source. Enabled is the one property typed with
     * asBoolean(). The properties are spread over the DETAILS, USER_CONFIGURATION and STATUS
     * categories. The shared connection, instance and session groups are appended at the end.
     * PEAK_CONCURRENT_SESSION_COUNT is a single definition, which is why it goes through
     * withMetricDefinition rather than withMetricDefinitions.
     */
    val DEFINITION: ResourceDefinition =  ResourceDefinition(XenDesktopConstants.RESOURCE_TYPES.xen_desktop_application.name, XenDesktopConstants.RESOURCE_TYPES.xen_desktop_application.toString())
        .withMetricDefinitions(
            MetricDefinition("Id", "Id").asKey().asString()
                .withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The GUID from the OData API for this Application.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(
                    Pair(
                        XenDesktopConstants.DATA_SOURCE_KEY,
                        XenDesktopConstants.DATA_SOURCE.odata.name
                    )
                ))
        )
        .withMetricDefinitions(
            MetricDefinition("AdminFolder", "Admin Folder")
                .asString().asProperty().withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The Admin Folder of the Application.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(
                    Pair(
                        XenDesktopConstants.DATA_SOURCE_KEY,
                        XenDesktopConstants.DATA_SOURCE.odata.name
                    )
                )),
            MetricDefinition("ApplicationType", "Application Type")
                .asString().asProperty().withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The Application's type.")
                .withCategory(ExUnoCategory.USER_CONFIGURATION)
                .withMetadata(mapOf(
                    Pair(
                        XenDesktopConstants.DATA_SOURCE_KEY,
                        XenDesktopConstants.DATA_SOURCE.odata.name
                    )
                )),
            MetricDefinition("Enabled", "Enabled")
                .asBoolean().asProperty().withUnits(ExUnoUnit.UNITLESS)
                .withDescription("Whether or not the Application is enabled.")
                .withCategory(ExUnoCategory.USER_CONFIGURATION)
                .withMetadata(mapOf(
                    Pair(
                        XenDesktopConstants.DATA_SOURCE_KEY,
                        XenDesktopConstants.DATA_SOURCE.odata.name
                    )
                )),
            MetricDefinition("LifecycleState", "Lifecycle State")
                .asString().asProperty().withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The Lifecycle State of the Application.")
                .withCategory(ExUnoCategory.STATUS)
                .withMetadata(mapOf(
                    Pair(
                        XenDesktopConstants.DATA_SOURCE_KEY,
                        XenDesktopConstants.DATA_SOURCE.odata.name
                    )
                )),
            MetricDefinition("Name", "Name")
                .asString().asProperty().withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The Name of the Application.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(
                    Pair(
                        XenDesktopConstants.DATA_SOURCE_KEY,
                        XenDesktopConstants.DATA_SOURCE.odata.name
                    )
                )),
            MetricDefinition("PublishedName", "Published Name")
                .asString().asProperty().withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The Published Name of the Application.")
                .withCategory(ExUnoCategory.USER_CONFIGURATION)
                .withMetadata(mapOf(
                    Pair(
                        XenDesktopConstants.DATA_SOURCE_KEY,
                        XenDesktopConstants.DATA_SOURCE.odata.name
                    )
                ))
        )
        .withMetricDefinitions(CommonMetricDefinitions.CONNECTION_FAILURE_COUNT_METRICS)
        .withMetricDefinitions(CommonMetricDefinitions.CONNECTION_SUMMARY_METRICS)
        .withMetricDefinitions(CommonMetricDefinitions.INSTANCE_SUMMARY_METRICS)
        .withMetricDefinition(CommonMetricDefinitions.PEAK_CONCURRENT_SESSION_COUNT)
        .withMetricDefinitions(CommonMetricDefinitions.SESSION_COUNT_METRICS)


}
