/*
 * Builds, once, the schema for a desktop session resource. It sets the type's name and label, its
 * single key metric and its properties. Metric groups are appended in five chained
 * withMetricDefinitions calls. Each metric sets its value type, units, description and category,
 * and most also carry a data-source tag under XenDesktopConstants.DATA_SOURCE_KEY. That tag is
 * odata for the session details and client data, and powershell for the three latency readings.
 * One group is not written by hand: it is derived at initialisation from
 * CommonMetricDefinitions.CONNECTION_SUMMARY_METRICS, so editing that shared list also changes
 * this resource's metrics.
 */
package com.garterel.citrix.xendesktop.definitions.resources

import com.garterel.citrix.xendesktop.XenDesktopConstants
import com.garterel.citrix.xendesktop.definitions.CommonMetricDefinitions
import com.garterel.exuno.common.ExUnoCategory
import com.garterel.exuno.common.ExUnoUnit
import com.garterel.exuno.definition.MetricDefinition
import com.garterel.exuno.definition.ResourceDefinition

/**
 * As a Kotlin object, SessionDefinition is a singleton. DEFINITION is built when the object is
 * first accessed, so CommonMetricDefinitions must already hold its connection summary list by
 * then. Of the hand-written properties, every date field (StartDate, EndDate, FailureDate,
 * ConnectionStateChangeDate) is declared as a string, not a number or time. ExitCode is the only
 * integer, and IsAnonymous, is_reconnect and is_secure_ica are booleans. application_name and
 * machine_name are the only two defined without a data-source metadata entry.
 * session_duration_seconds is a float in SECONDS that is not marked asProperty.
 */
object SessionDefinition {
    /**
     * The resource type's name and label both come from the xen_desktop_session enum entry,
     * through .name and toString(). SessionKey, the only metric marked asKey, is added alone in
     * the first group. The derived group rewrites each shared metric with case-sensitive
     * String.replace. For example, a type AverageFoo becomes Foo, a label "Average Foo" becomes
     * "Foo", and a description "the average foo" becomes "the foo". Text that has "Average"
     * elsewhere or in another case is changed or kept by the same literal match. Each result is
     * forced to a float in MILLISECONDS, while its category and metadata map are carried over from
     * the source metric. LatencySessionAverage sits in a separate group, so it keeps its name.
     */
    val DEFINITION: ResourceDefinition = ResourceDefinition(
        XenDesktopConstants.RESOURCE_TYPES.xen_desktop_session.name,
        XenDesktopConstants.RESOURCE_TYPES.xen_desktop_session.toString()
    )
        .withMetricDefinitions(
            MetricDefinition("SessionKey", "Session Key").asKey()
                .asString()
                .withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The Session Key.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name))
        )
        .withMetricDefinitions(
            MetricDefinition("ConnectionState", "Connection State").asString().asProperty()
                .withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The Connection State of the Session.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name)),
            MetricDefinition("ConnectionStateChangeDate", "Connection State Change Date").asString().asProperty()
                .withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The Connection State Change Date of the Session.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name)),
            MetricDefinition("CurrentConnectionId", "Current Connection Id").asString().asProperty()
                .withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The Current Connection Id of the Session.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name)),
            MetricDefinition("EndDate", "End Date").asString().asProperty()
                .withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The End Date of the Session.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name)),
            MetricDefinition("ExitCode", "Exit Code").asInteger().asProperty()
                .withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The Exit Code of the Session.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name)),
            MetricDefinition("ExitStatus", "Exit Status").asString().asProperty()
                .withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The Exit Status of the Session.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name)),
            MetricDefinition("FailureDate", "Failure Date").asString().asProperty()
                .withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The Failure Date of the Session.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name)),
            MetricDefinition("IsAnonymous", "Is Anonymous").asBoolean().asProperty()
                .withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The Is Anonymous of the Session.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name)),
            MetricDefinition("LifecycleState", "Lifecycle State").asString().asProperty()
                .withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The Lifecycle State of the Session.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name)),
            MetricDefinition("MachineId", "Machine Id").asString().asProperty()
                .withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The Machine Id of the Session.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name)),
            MetricDefinition("SessionType", "Session Type").asString().asProperty()
                .withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The Session Type of the Session.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name)),
            MetricDefinition("StartDate", "Start Date").asString().asProperty()
                .withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The Start Date of the Session.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name)),
            MetricDefinition("UserId", "User Id").asString().asProperty()
                .withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The User Id of the Session.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name))
        )
        .withMetricDefinitions(
            MetricDefinition("application_name", "Application Name").asString().asProperty()
                .withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The Application Name of the Session.")
                .withCategory(ExUnoCategory.DETAILS),
            MetricDefinition("client_address", "Client Address").asString().asProperty()
                .withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The address of the client used to connect to the session.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name)),
            MetricDefinition("client_name", "Client Name").asString().asProperty()
                .withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The name of the client used to connect to the session.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name)),
            MetricDefinition("client_version", "Client Version").asString().asProperty()
                .withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The version of the client used to connect to the session.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name)),
            MetricDefinition("connected_via_host_name", "Hostname Connected From").asString().asProperty()
                .withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The hostname from which the connection connected to the session.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name)),
            MetricDefinition("connected_via_ip_address", "IP Address Connected From").asString().asProperty()
                .withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The IP address from which the connection connected to the session.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name)),
            MetricDefinition("is_reconnect", "Is a Reconnect").asBoolean().asProperty()
                .withUnits(ExUnoUnit.UNITLESS)
                .withDescription("Whether or not the session has been reconnected to.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name)),
            MetricDefinition("is_secure_ica", "Is Secure ICA").asBoolean().asProperty()
                .withUnits(ExUnoUnit.UNITLESS)
                .withDescription("Whether or not the ICA protocol was used to secure the connection to the session.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name)),
            MetricDefinition("launched_via_host_name", "Hostname Launched From").asString().asProperty()
                .withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The hostname from which the connection to the session was launched.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name)),
            MetricDefinition("launched_via_ip_address", "IP Address Launched From").asString().asProperty()
                .withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The IP address from which the connection to the session was launched.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name)),
            MetricDefinition("machine_name", "Machine Name").asString().asProperty()
                .withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The Machine Name of the Session.")
                .withCategory(ExUnoCategory.DETAILS),
            MetricDefinition("protocol", "Protocol").asString().asProperty()
                .withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The protocol of the connection to the session.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name)),
            MetricDefinition("session_duration_seconds", "Session Duration").asFloat()
                .withUnits(ExUnoUnit.SECONDS)
                .withDescription("The Session Duration of the Session.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name)),
            MetricDefinition("user_fullname", "User Full Name").asString().asProperty()
                .withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The full name of the User.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name)),
            MetricDefinition("user_upn", "User UPN").asString().asProperty()
                .withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The User UPN of the Session.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name)),
            MetricDefinition("user_username", "User Username").asString().asProperty()
                .withUnits(ExUnoUnit.UNITLESS)
                .withDescription("The username of the User.")
                .withCategory(ExUnoCategory.DETAILS)
                .withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.odata.name))
        )
        // Per-session variants of the connection summary metrics, without the "average" wording
        .withMetricDefinitions(
            CommonMetricDefinitions.CONNECTION_SUMMARY_METRICS.map { metric: MetricDefinition ->
                MetricDefinition(metric.type.replace("Average", ""), metric.typeLabel.replace("Average ", ""))
                    .asFloat()
                    .withUnits(ExUnoUnit.MILLISECONDS)
                    .withDescription(metric.description.replace("average ", ""))
                    .withCategory(ExUnoCategory(metric.category))
                    .withMetadata(metric.metadataMap)
            }
        )
        .withMetricDefinitions(
            MetricDefinition("LatencyLastRecorded", "Last Recorded Latency").asFloat()
                .withUnits(ExUnoUnit.MILLISECONDS)
                .withDescription("The last recorded latency measurement of the session.")
                .withCategory(ExUnoCategory.NETWORK)
                .withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.powershell.name)),
            MetricDefinition("LatencySessionAverage", "Average Latency").asFloat()
                .withUnits(ExUnoUnit.MILLISECONDS)
                .withDescription("The average latency for the session.")
                .withCategory(ExUnoCategory.NETWORK)
                .withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.powershell.name)),
            MetricDefinition("RoundtripTime", "ICA Round Trip Time").asFloat()
                .withUnits(ExUnoUnit.MILLISECONDS)
                .withDescription("ICA RTT (Roundtrip Time) is the detected network latency between the ICA client device and the XenApp Server.")
                .withCategory(ExUnoCategory.NETWORK)
                .withMetadata(mapOf(XenDesktopConstants.DATA_SOURCE_KEY to XenDesktopConstants.DATA_SOURCE.powershell.name))
        )
}
