/*
 * Declares the metric schema for the XenDesktop application instance resource type as one
 * ResourceDefinition, built by a fluent builder chain. The chain adds the key metric Id first,
 * then four plain string properties, each tagged with the odata data source in its metadata.
 * Unlike the application and catalog definitions, it appends no shared groups from
 * CommonMetricDefinitions, so an instance carries only these five metrics.
 */
package com.garterel.citrix.xendesktop.definitions.resources

import com.garterel.citrix.xendesktop.XenDesktopConstants
import com.garterel.exuno.common.ExUnoCategory
import com.garterel.exuno.common.ExUnoUnit
import com.garterel.exuno.definition.MetricDefinition
import com.garterel.exuno.definition.ResourceDefinition

/**
 * DEFINITION is the object's only member; Kotlin initializes the object, and so runs the whole
 * builder chain below, once on first access.
 */
object ApplicationInstanceDefinition {

    /**
     * Id is the only metric marked asKey, and unlike the rest it is not also marked asProperty.
     * EndDate and StartDate are typed asString, so dates are kept as text and no date parsing
     * applies. ApplicationId is likewise a plain string, and nothing here ties it to the
     * application resource's key. Every metric sits in DETAILS, and a new one needs the same
     * DATA_SOURCE_KEY-to-odata entry to stay on the same source.
     */
    val DEFINITION: ResourceDefinition =  ResourceDefinition(XenDesktopConstants.RESOURCE_TYPES.xen_desktop_application_instance.name, XenDesktopConstants.RESOURCE_TYPES.xen_desktop_application_instance.toString())
        .withMetricDefinitions(
            MetricDefinition("Id", "Id").asKey().asString()
                .withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The GUID from the OData API for this Application Instance.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(
                    Pair(
                        XenDesktopConstants.DATA_SOURCE_KEY,
                        XenDesktopConstants.DATA_SOURCE.odata.name
                    )
                ))
        )
        .withMetricDefinitions(
            MetricDefinition("ApplicationId", "Application ID")
                .asString().asProperty().withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The application ID of the Application Instance.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(
                    Pair(
                        XenDesktopConstants.DATA_SOURCE_KEY,
                        XenDesktopConstants.DATA_SOURCE.odata.name
                    )
                )),
            MetricDefinition("EndDate", "End Date")
                .asString().asProperty().withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The End Date of the Application Instance.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(
                    Pair(
                        XenDesktopConstants.DATA_SOURCE_KEY,
                        XenDesktopConstants.DATA_SOURCE.odata.name
                    )
                )),
            MetricDefinition("SessionKey", "Session Key")
                .asString().asProperty().withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The Session Key for the Application Instance.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(
                    Pair(
                        XenDesktopConstants.DATA_SOURCE_KEY,
                        XenDesktopConstants.DATA_SOURCE.odata.name
                    )
                )),
            MetricDefinition("StartDate", "Start Date")
                .asString().asProperty().withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The Start Date of the Application Instance.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(
                    Pair(
                        XenDesktopConstants.DATA_SOURCE_KEY,
                        XenDesktopConstants.DATA_SOURCE.odata.name
                    )
                ))
        )


}
