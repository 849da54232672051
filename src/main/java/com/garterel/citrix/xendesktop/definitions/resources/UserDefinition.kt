/*
 * Describes a Citrix XenDesktop user as one ResourceDefinition, typed by the xen_desktop_user
 * entry of RESOURCE_TYPES. The string key Id holds the user's GUID, and the Domain, FullName, Sid,
 * Upn and UserName properties follow it. All of these carry the odata data-source tag. The shared
 * session-count and connection-summary groups from CommonMetricDefinitions come next. Average and
 * total session duration are added last, both in seconds, grouped under CATEGORY_SESSION_COUNT and
 * tagged as aggregated.
 */
package com.garterel.citrix.xendesktop.definitions.resources

import com.garterel.citrix.xendesktop.XenDesktopConstants
import com.garterel.citrix.xendesktop.XenDesktopConstants.DATA_SOURCE
import com.garterel.citrix.xendesktop.XenDesktopConstants.DATA_SOURCE_KEY
import com.garterel.citrix.xendesktop.definitions.CommonMetricDefinitions.CATEGORY_SESSION_COUNT
import com.garterel.citrix.xendesktop.definitions.CommonMetricDefinitions.CONNECTION_SUMMARY_METRICS
import com.garterel.citrix.xendesktop.definitions.CommonMetricDefinitions.SESSION_COUNT_METRICS
import com.garterel.exuno.common.ExUnoCategory
import com.garterel.exuno.common.ExUnoUnit
import com.garterel.exuno.definition.MetricDefinition
import com.garterel.exuno.definition.ResourceDefinition

/**
 * Unlike SiteDefinition, this object exposes no constant for its key, so the key name exists only
 * as the "Id" literal in the first metric group. Callers that need it must repeat that string, and
 * a rename here must be matched wherever they do. The two duration metrics differ in type: the
 * average is a float and the total is an integer, though both are in seconds. A change to how
 * either value is produced must keep to these declared types.
 */
object UserDefinition {

    /*
     *  Resource Definition
     */
    val DEFINITION: ResourceDefinition = 
        ResourceDefinition(XenDesktopConstants.RESOURCE_TYPES.xen_desktop_user.name, XenDesktopConstants.RESOURCE_TYPES.xen_desktop_user.toString())
        
            // Details
            .withMetricDefinitions(
                MetricDefinition("Id", "Id")
                    .asKey()
                    .asString()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The GUID of the User from the OData API.")
                    .withCategory(ExUnoCategory.DETAILS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.odata.name))
            )
            .withMetricDefinitions(
                MetricDefinition("Domain", "Domain")
                    .asString()
                    .asProperty()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The domain of the User.")
                    .withCategory(ExUnoCategory.DETAILS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.odata.name)),
                MetricDefinition("FullName", "Full Name")
                    .asString()
                    .asProperty()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The full name of the User.")
                    .withCategory(ExUnoCategory.DETAILS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.odata.name)),
                MetricDefinition("Sid", "SID")
                    .asString()
                    .asProperty()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The SID of the User.")
                    .withCategory(ExUnoCategory.DETAILS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.odata.name)),
                MetricDefinition("Upn", "UPN")
                    .asString()
                    .asProperty()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The UPN of the User.")
                    .withCategory(ExUnoCategory.DETAILS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.odata.name)),
                MetricDefinition("UserName", "User Name")
                    .asString()
                    .asProperty()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The name of the User.")
                    .withCategory(ExUnoCategory.DETAILS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.odata.name))
            )
        
            // Session Count
            .withMetricDefinitions(SESSION_COUNT_METRICS)
            
            .withMetricDefinitions(CONNECTION_SUMMARY_METRICS)
    
            // Average & Total Session Duration
            .withMetricDefinitions(
                MetricDefinition("AverageSessionDuration", "Average Session Duration")
                    .asFloat()
                    .withUnits(ExUnoUnit.SECONDS)
                    .withDescription("The average duration of sessions associated with the resource.")
                    .withCategory(CATEGORY_SESSION_COUNT)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),
                MetricDefinition("TotalSessionDuration", "Total Session Duration")
                    .asInteger()
                    .withUnits(ExUnoUnit.SECONDS)
                    .withDescription("The total duration of sessions associated with the resource.")
                    .withCategory(CATEGORY_SESSION_COUNT)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name))
            )
    
}
