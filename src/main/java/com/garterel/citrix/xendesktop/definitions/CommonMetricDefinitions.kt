/*
 * Builds a fixed catalog of metric definitions and groups them into public lists and single
 * properties by theme. Each entry comes from one fluent chain on MetricDefinition. The chain sets
 * an ID and a display name, then a value type, a unit, a description, a category and a one-key
 * metadata map. In every entry, that map sends DATA_SOURCE_KEY to the name of
 * DATA_SOURCE.aggregated, so all the definitions here carry the same data-source label. Category
 * objects are made first and shared by reference among the entries of a group. No property in the
 * object is reassigned after it is initialized.
 */
package com.garterel.citrix.xendesktop.definitions

import com.garterel.citrix.xendesktop.XenDesktopConstants.DATA_SOURCE
import com.garterel.citrix.xendesktop.XenDesktopConstants.DATA_SOURCE_KEY
import com.garterel.exuno.common.ExUnoCategory
import com.garterel.exuno.common.ExUnoUnit
import com.garterel.exuno.definition.MetricDefinition

/**
 * As a Kotlin object, this has one instance whose properties are built once, on first access,
 * under the JVM's class initialization lock. Every caller therefore sees the same MetricDefinition
 * instances and the same list contents. Each list comes from listOf, which keeps entries in the
 * order written and exposes them as a read-only List. Display names are not unique, since the
 * millisecond and second variants in the connection summary share one. Code that keys definitions
 * should use the first constructor argument, and no such ID appears twice across this object.
 */
object CommonMetricDefinitions{
    /**
     * Shared by all 24 entries of CONNECTION_FAILURE_COUNT_METRICS below. These are integers with
     * UNITLESS units: one per failure type, plus 'Total' for the overall count, which sits in the
     * same list as the per-type counts. The ID 'None' is shown as 'Uncategorized Connection
     * Failures', so its display name does not echo its ID as the others do. This category and the
     * three after it are private, so outside code reaches them only through the definitions that
     * carry them. Keep these fields above the lists, because object properties are initialized in
     * the order written.
     */
    private val CATEGORY_CONNECTION_FAILURE_COUNTS = ExUnoCategory("Connection Failure Counts")
    /**
     * Used by the 21 entries of CONNECTION_SUMMARY_METRICS. Nine connection segments each get two
     * float averages with the same display name and description: Brokering, Authentication, Log
     * On, VM Start, HDX, Group Policy, Log On Scripts, Profile Load and Interactive. One of each
     * pair has MILLISECONDS units and an ID ending in Milliseconds; the other has SECONDS units
     * and an ID ending in Seconds, which makes 18 entries. The last three are integer counts in
     * CONNECTIONS units, for all, new and secure ICA connections. Paired entries look the same by
     * name, so only the ID and unit tell them apart.
     */
    private val CATEGORY_CONNECTION_SUMMARY = ExUnoCategory("Connection Summary")
    /**
     * Used only by the two entries of INSTANCE_SUMMARY_METRICS: the average instance duration and
     * the instance count.
     */
    private val CATEGORY_INSTANCE_SUMMARY = ExUnoCategory("Instance Summary")
    /**
     * Used only by the twelve float entries of LOAD_INDEX_METRICS, which pair a raw UNITLESS value
     * with a PERCENT value for each measure.
     */
    private val CATEGORY_LOAD_INDEX_SUMMARY = ExUnoCategory("Load Index Summary")
    /**
     * Public, unlike the four categories above, so code outside this object can refer to it
     * directly. Here it labels PEAK_CONCURRENT_SESSION_COUNT and all 14 entries of
     * SESSION_COUNT_METRICS, each an integer in SESSIONS units. The peak count shares this
     * category but is a separate property and is not in that list, so code that walks
     * SESSION_COUNT_METRICS alone will not see it. Two of the list's IDs repeat the word Session:
     * NonBrokeredSessionSessionCount and PreparingSessionSessionCount. Their display names repeat
     * it too, so lookups must use those spellings exactly as written.
     */
    val CATEGORY_SESSION_COUNT = ExUnoCategory("Session Count")


    //connection failure counts

    val CONNECTION_FAILURE_COUNT_METRICS: List<MetricDefinition> = listOf(

            MetricDefinition("ActiveSessionReconnectDisabled", "Active Session Reconnect Disabled Connection Failures")
                    .asInteger()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The number of connection failures with the 'ActiveSessionReconnectDisabled' type.")
                    .withCategory(CATEGORY_CONNECTION_FAILURE_COUNTS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("ApplicationDisabled", "Application Disabled Connection Failures")
                    .asInteger()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The number of connection failures with the 'ApplicationDisabled' type.")
                    .withCategory(CATEGORY_CONNECTION_FAILURE_COUNTS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("ConfigurationSetFailure", "Configuration Set Failure Connection Failures")
                    .asInteger()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The number of connection failures with the 'ConfigurationSetFailure' type.")
                    .withCategory(CATEGORY_CONNECTION_FAILURE_COUNTS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("ConnectionTimeout", "Connection Timeout Failures")
                    .asInteger()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The number of connection failures with the 'ConnectionTimeout' type.")
                    .withCategory(CATEGORY_CONNECTION_FAILURE_COUNTS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("DisallowedProtocol", "Disallowed Protocol Connection Failures")
                    .asInteger()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The number of connection failures with the 'DisallowedProtocol' type.")
                    .withCategory(CATEGORY_CONNECTION_FAILURE_COUNTS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("GeneralFail", "General Fail Connection Failures")
                    .asInteger()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The number of connection failures with the 'GeneralFail' type.")
                    .withCategory(CATEGORY_CONNECTION_FAILURE_COUNTS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("LicenseFeatureRefused", "License Feature Refused Connection Failures")
                    .asInteger()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The number of connection failures with the 'LicenseFeatureRefused' type.")
                    .withCategory(CATEGORY_CONNECTION_FAILURE_COUNTS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("Licensing", "Licensing Connection Failures")
                    .asInteger()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The number of connection failures with the 'Licensing' type.")
                    .withCategory(CATEGORY_CONNECTION_FAILURE_COUNTS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("MachineNotFunctional", "Machine Not Functional Connection Failures")
                    .asInteger()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The number of connection failures with the 'MachineNotFunctional' type.")
                    .withCategory(CATEGORY_CONNECTION_FAILURE_COUNTS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("MaintenanceMode", "Maintenance Mode Connection Failures")
                    .asInteger()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The number of connection failures with the 'MaintenanceMode' type.")
                    .withCategory(CATEGORY_CONNECTION_FAILURE_COUNTS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("NoDesktopAvailable", "No Desktop Available Connection Failures")
                    .asInteger()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The number of connection failures with the 'NoDesktopAvailable' type.")
                    .withCategory(CATEGORY_CONNECTION_FAILURE_COUNTS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("NoMachineAvailable", "No Machine Available Connection Failures")
                    .asInteger()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The number of connection failures with the 'NoMachineAvailable' type.")
                    .withCategory(CATEGORY_CONNECTION_FAILURE_COUNTS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("None", "Uncategorized Connection Failures")
                    .asInteger()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The number of connection failures with the 'None' type.")
                    .withCategory(CATEGORY_CONNECTION_FAILURE_COUNTS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("NoSessionToReconnect", "No Session To Reconnect Connection Failures")
                    .asInteger()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The number of connection failures with the 'NoSessionToReconnect' type.")
                    .withCategory(CATEGORY_CONNECTION_FAILURE_COUNTS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("Other", "Other Connection Failures")
                    .asInteger()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The number of connection failures with the 'Other' type.")
                    .withCategory(CATEGORY_CONNECTION_FAILURE_COUNTS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("Refused", "Refused Connection Failures")
                    .asInteger()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The number of connection failures with the 'Refused' type.")
                    .withCategory(CATEGORY_CONNECTION_FAILURE_COUNTS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("RegistrationTimeout", "Registration Timeout Connection Failures")
                    .asInteger()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The number of connection failures with the 'RegistrationTimeout' type.")
                    .withCategory(CATEGORY_CONNECTION_FAILURE_COUNTS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("ResourceUnavailable", "Resource Unavailable Connection Failures")
                    .asInteger()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The number of connection failures with the 'ResourceUnavailable' type.")
                    .withCategory(CATEGORY_CONNECTION_FAILURE_COUNTS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("SessionLimitReached", "Session Limit Reached Connection Failures")
                    .asInteger()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The number of connection failures with the 'SessionLimitReached' type.")
                    .withCategory(CATEGORY_CONNECTION_FAILURE_COUNTS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("SessionPreparation", "Session Preparation Connection Failures")
                    .asInteger()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The number of connection failures with the 'SessionPreparation' type.")
                    .withCategory(CATEGORY_CONNECTION_FAILURE_COUNTS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("SpinUpFailed", "Spin Up Failed Connection Failures")
                    .asInteger()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The number of connection failures with the 'SpinUpFailed' type.")
                    .withCategory(CATEGORY_CONNECTION_FAILURE_COUNTS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("Ticketing", "Ticketing Connection Failures")
                    .asInteger()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The number of connection failures with the 'Ticketing' type.")
                    .withCategory(CATEGORY_CONNECTION_FAILURE_COUNTS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("Total", "Total Connection Failures")
                    .asInteger()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The total number of connections failures.")
                    .withCategory(CATEGORY_CONNECTION_FAILURE_COUNTS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("Unknown", "Unknown Connection Failures")
                    .asInteger()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The number of connection failures with the 'Unknown' type.")
                    .withCategory(CATEGORY_CONNECTION_FAILURE_COUNTS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name))

    )

    //connection counts summary
    val CONNECTION_SUMMARY_METRICS: List<MetricDefinition> = listOf(

            MetricDefinition("AverageBrokeringDurationMilliseconds", "Average Brokering Duration")
                    .asFloat()
                    .withUnits(ExUnoUnit.MILLISECONDS)
                    .withDescription("The average amount of time for a connection to spend in the Brokering segment of the connection process.")
                    .withCategory(CATEGORY_CONNECTION_SUMMARY)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("AverageBrokeringDurationSeconds", "Average Brokering Duration")
                    .asFloat()
                    .withUnits(ExUnoUnit.SECONDS)
                    .withDescription("The average amount of time for a connection to spend in the Brokering segment of the connection process.")
                    .withCategory(CATEGORY_CONNECTION_SUMMARY)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("AverageAuthenticationDurationMilliseconds", "Average Authentication Duration")
                    .asFloat()
                    .withUnits(ExUnoUnit.MILLISECONDS)
                    .withDescription("The average amount of time for a connection to spend in the Authentication segment of the connection process.")
                    .withCategory(CATEGORY_CONNECTION_SUMMARY)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("AverageAuthenticationDurationSeconds", "Average Authentication Duration")
                    .asFloat()
                    .withUnits(ExUnoUnit.SECONDS)
                    .withDescription("The average amount of time for a connection to spend in the Authentication segment of the connection process.")
                    .withCategory(CATEGORY_CONNECTION_SUMMARY)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("AverageLogOnDurationMilliseconds", "Average Log On Duration")
                    .asFloat()
                    .withUnits(ExUnoUnit.MILLISECONDS)
                    .withDescription("The average amount of time for a connection to spend in the Log On segment of the connection process.")
                    .withCategory(CATEGORY_CONNECTION_SUMMARY)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("AverageLogOnDurationSeconds", "Average Log On Duration")
                    .asFloat()
                    .withUnits(ExUnoUnit.SECONDS)
                    .withDescription("The average amount of time for a connection to spend in the Log On segment of the connection process.")
                    .withCategory(CATEGORY_CONNECTION_SUMMARY)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("AverageVMStartDurationMilliseconds", "Average VM Start Duration")
                    .asFloat()
                    .withUnits(ExUnoUnit.MILLISECONDS)
                    .withDescription("The average amount of time for a connection to spend in the VM Start segment of the connection process.")
                    .withCategory(CATEGORY_CONNECTION_SUMMARY)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("AverageVMStartDurationSeconds", "Average VM Start Duration")
                    .asFloat()
                    .withUnits(ExUnoUnit.SECONDS)
                    .withDescription("The average amount of time for a connection to spend in the VM Start segment of the connection process.")
                    .withCategory(CATEGORY_CONNECTION_SUMMARY)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("AverageHDXDurationMilliseconds", "Average HDX Duration")
                    .asFloat()
                    .withUnits(ExUnoUnit.MILLISECONDS)
                    .withDescription("The average amount of time for a connection to spend in the HDX segment of the connection process.")
                    .withCategory(CATEGORY_CONNECTION_SUMMARY)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("AverageHDXDurationSeconds", "Average HDX Duration")
                    .asFloat()
                    .withUnits(ExUnoUnit.SECONDS)
                    .withDescription("The average amount of time for a connection to spend in the HDX segment of the connection process.")
                    .withCategory(CATEGORY_CONNECTION_SUMMARY)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("AverageGroupPolicyDurationMilliseconds", "Average Group Policy Duration")
                    .asFloat()
                    .withUnits(ExUnoUnit.MILLISECONDS)
                    .withDescription("The average amount of time for a connection to spend in the Group Policy segment of the connection process.")
                    .withCategory(CATEGORY_CONNECTION_SUMMARY)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("AverageGroupPolicyDurationSeconds", "Average Group Policy Duration")
                    .asFloat()
                    .withUnits(ExUnoUnit.SECONDS)
                    .withDescription("The average amount of time for a connection to spend in the Group Policy segment of the connection process.")
                    .withCategory(CATEGORY_CONNECTION_SUMMARY)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("AverageLogOnScriptsDurationMilliseconds", "Average Log On Scripts Duration")
                    .asFloat()
                    .withUnits(ExUnoUnit.MILLISECONDS)
                    .withDescription("The average amount of time for a connection to spend in the Log On Scripts segment of the connection process.")
                    .withCategory(CATEGORY_CONNECTION_SUMMARY)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("AverageLogOnScriptsDurationSeconds", "Average Log On Scripts Duration")
                    .asFloat()
                    .withUnits(ExUnoUnit.SECONDS)
                    .withDescription("The average amount of time for a connection to spend in the Log On Scripts segment of the connection process.")
                    .withCategory(CATEGORY_CONNECTION_SUMMARY)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("AverageProfileLoadDurationMilliseconds", "Average Profile Load Duration")
                    .asFloat()
                    .withUnits(ExUnoUnit.MILLISECONDS)
                    .withDescription("The average amount of time for a connection to spend in the Profile Load segment of the connection process.")
                    .withCategory(CATEGORY_CONNECTION_SUMMARY)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("AverageProfileLoadDurationSeconds", "Average Profile Load Duration")
                    .asFloat()
                    .withUnits(ExUnoUnit.SECONDS)
                    .withDescription("The average amount of time for a connection to spend in the Profile Load segment of the connection process.")
                    .withCategory(CATEGORY_CONNECTION_SUMMARY)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("AverageInteractiveDurationMilliseconds", "Average Interactive Duration")
                    .asFloat()
                    .withUnits(ExUnoUnit.MILLISECONDS)
                    .withDescription("The average amount of time for a connection to spend in the Interactive segment of the connection process.")
                    .withCategory(CATEGORY_CONNECTION_SUMMARY)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("AverageInteractiveDurationSeconds", "Average Interactive Duration")
                    .asFloat()
                    .withUnits(ExUnoUnit.SECONDS)
                    .withDescription("The average amount of time for a connection to spend in the Interactive segment of the connection process.")
                    .withCategory(CATEGORY_CONNECTION_SUMMARY)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("ConnectionCount", "Connection Count")
                    .asInteger()
                    .withUnits(ExUnoUnit.CONNECTIONS)
                    .withDescription("The number of connections associated with the resource.")
                    .withCategory(CATEGORY_CONNECTION_SUMMARY)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("NewConnectionCount", "New Connection Count")
                    .asInteger()
                    .withUnits(ExUnoUnit.CONNECTIONS)
                    .withDescription("The number of new connections associated with the resource.")
                    .withCategory(CATEGORY_CONNECTION_SUMMARY)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("SecureICAConnectionCount", "Secure ICA Connection Count")
                    .asInteger()
                    .withUnits(ExUnoUnit.CONNECTIONS)
                    .withDescription("The number of secure ICA connections associated with the resource.")
                    .withCategory(CATEGORY_CONNECTION_SUMMARY)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name))

    )

    /**
     * Holds two definitions in the Instance Summary category. AverageInstanceDurationMinutes uses
     * MINUTES, and InstanceCount uses SESSIONS as its unit. Both are declared with asFloat,
     * including InstanceCount, so that count is typed like the duration and not like the integer
     * counts in the connection, failure and session lists. Code that handles every count metric as
     * an integer must treat this entry on its own terms. Both descriptions speak of
     * Application/Desktop instances associated with the resource, the same resource wording the
     * connection and session lists use.
     */
    val INSTANCE_SUMMARY_METRICS: List<MetricDefinition> = listOf(

            MetricDefinition("AverageInstanceDurationMinutes", "Average Instance Duration Minutes")
                    .asFloat()
                    .withUnits(ExUnoUnit.MINUTES)
                    .withDescription("The average Application/Desktop instance duration associated with the resource.")
                    .withCategory(CATEGORY_INSTANCE_SUMMARY)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("InstanceCount", "Instance Count")
                    .asFloat()
                    .withUnits(ExUnoUnit.SESSIONS)
                    .withDescription("The number of Application/Desktop instances associated with the resource.")
                    .withCategory(CATEGORY_INSTANCE_SUMMARY)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name))

    )

    /**
     * Covers six measures, CPU, Disk, EffectiveLoadIndex, Memory, Network and SessionCount, in a
     * fixed pattern. First comes the bare ID with UNITLESS units and a display name starting with
     * 'Raw'. Then comes the same ID with an AsPercent suffix and PERCENT units. For example, CPU
     * is 'Raw CPU Load Index' and CPUAsPercent is 'CPU Load Index'. All twelve are floats, and
     * both entries of a pair share one description. The ID SessionCount here names a load index.
     * It is separate from the session-state counts in SESSION_COUNT_METRICS, whose IDs all end in
     * SessionCount after a prefix.
     */
    val LOAD_INDEX_METRICS: List<MetricDefinition> = listOf(

            MetricDefinition("CPU", "Raw CPU Load Index")
                    .asFloat()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The CPU Load Index from the related underlying VDA machine(s).")
                    .withCategory(CATEGORY_LOAD_INDEX_SUMMARY)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("CPUAsPercent", "CPU Load Index")
                    .asFloat()
                    .withUnits(ExUnoUnit.PERCENT)
                    .withDescription("The CPU Load Index from the related underlying VDA machine(s).")
                    .withCategory(CATEGORY_LOAD_INDEX_SUMMARY)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("Disk", "Raw Disk Load Index")
                    .asFloat()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The Disk Load Index from the related underlying VDA machine(s).")
                    .withCategory(CATEGORY_LOAD_INDEX_SUMMARY)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("DiskAsPercent", "Disk Load Index")
                    .asFloat()
                    .withUnits(ExUnoUnit.PERCENT)
                    .withDescription("The Disk Load Index from the related underlying VDA machine(s).")
                    .withCategory(CATEGORY_LOAD_INDEX_SUMMARY)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("EffectiveLoadIndex", "Raw Effective Load Index")
                    .asFloat()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The Effective Load Index from the related underlying VDA machine(s).")
                    .withCategory(CATEGORY_LOAD_INDEX_SUMMARY)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("EffectiveLoadIndexAsPercent", "Effective Load Index ")
                    .asFloat()
                    .withUnits(ExUnoUnit.PERCENT)
                    .withDescription("The Effective Load Index from the related underlying VDA machine(s).")
                    .withCategory(CATEGORY_LOAD_INDEX_SUMMARY)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("Memory", "Raw Memory Load Index")
                    .asFloat()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The Memory Load Index from the related underlying VDA machine(s).")
                    .withCategory(CATEGORY_LOAD_INDEX_SUMMARY)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("MemoryAsPercent", "Memory Load Index")
                    .asFloat()
                    .withUnits(ExUnoUnit.PERCENT)
                    .withDescription("The Memory Load Index from the related underlying VDA machine(s).")
                    .withCategory(CATEGORY_LOAD_INDEX_SUMMARY)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("Network", "Raw Network Load Index")
                    .asFloat()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The Network Load Index from the related underlying VDA machine(s).")
                    .withCategory(CATEGORY_LOAD_INDEX_SUMMARY)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("NetworkAsPercent", "Network Load Index")
                    .asFloat()
                    .withUnits(ExUnoUnit.PERCENT)
                    .withDescription("The Network Load Index from the related underlying VDA machine(s).")
                    .withCategory(CATEGORY_LOAD_INDEX_SUMMARY)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("SessionCount", "Raw Session Count Load Index")
                    .asFloat()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The Session Count Load Index from the related underlying VDA machine(s).")
                    .withCategory(CATEGORY_LOAD_INDEX_SUMMARY)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("SessionCountAsPercent", "Session Count Load Index")
                    .asFloat()
                    .withUnits(ExUnoUnit.PERCENT)
                    .withDescription("The Session Count Load Index from the related underlying VDA machine(s).")
                    .withCategory(CATEGORY_LOAD_INDEX_SUMMARY)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name))

    )

    //============SESSION METRICS============

    val PEAK_CONCURRENT_SESSION_COUNT: MetricDefinition = MetricDefinition("PeakConcurrentSessionCount", "Peak Concurrent Session Count")
                    .asInteger()
                    .withUnits(ExUnoUnit.SESSIONS)
                    .withDescription("The peak concurrent sessions associated with the resource.")
                    .withCategory(CATEGORY_SESSION_COUNT)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name))

    /**
     * A single float definition, outside every list, with SESSIONS as its unit. Its category is
     * built inline as a new ExUnoCategory named 'Capacity' instead of coming from a shared field.
     * Because this property is initialized once, every reader gets the same category instance, but
     * no other entry in this object uses it. Code that gathers definitions only from the lists
     * must add this one and PEAK_CONCURRENT_SESSION_COUNT separately, since neither is placed in
     * any list.
     */
    val SESSION_CAPACITY_METRIC: MetricDefinition = MetricDefinition("SessionCapacity", "Session Capacity")
            .asFloat()
            .withUnits(ExUnoUnit.SESSIONS)
            .withDescription("The session capacity based on the underlying VDA machine(s).")
            .withCategory(ExUnoCategory("Capacity"))
            .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name))

    /*
        List of Session Count Metrics
     */
    val SESSION_COUNT_METRICS: List<MetricDefinition> = listOf(

            MetricDefinition("ActiveSessionCount", "Active Session Count" )
                    .asInteger()
                    .withUnits(ExUnoUnit.SESSIONS)
                    .withDescription("The number of active sessions associated with the resource.")
                    .withCategory(CATEGORY_SESSION_COUNT)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("AnonymousSessionCount", "Anonymous Session Count")
                    .asInteger()
                    .withUnits(ExUnoUnit.SESSIONS)
                    .withDescription("The number of anonymous sessions associated with the resource.")
                    .withCategory(CATEGORY_SESSION_COUNT)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("ApplicationSessionCount", "Application Session Count")
                    .asInteger()
                    .withUnits(ExUnoUnit.SESSIONS)
                    .withDescription("The number of application sessions associated with the resource.")
                    .withCategory(CATEGORY_SESSION_COUNT)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("ConnectedSessionCount", "Connected Session Count")
                    .asInteger()
                    .withUnits(ExUnoUnit.SESSIONS)
                    .withDescription("The number of connected sessions associated with the resource.")
                    .withCategory(CATEGORY_SESSION_COUNT)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("DesktopSessionCount", "Desktop Session Count")
                    .asInteger()
                    .withUnits(ExUnoUnit.SESSIONS)
                    .withDescription("The number of desktop sessions associated with the resource.")
                    .withCategory(CATEGORY_SESSION_COUNT)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("DisconnectedSessionCount", "Disconnected Session Count")
                    .asInteger()
                    .withUnits(ExUnoUnit.SESSIONS)
                    .withDescription("The number of disconnected sessions associated with the resource.")
                    .withCategory(CATEGORY_SESSION_COUNT)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("NonBrokeredSessionSessionCount", "Non Brokered Session Session Count")
                    .asInteger()
                    .withUnits(ExUnoUnit.SESSIONS)
                    .withDescription("The number of non-brokered sessions associated with the resource.")
                    .withCategory(CATEGORY_SESSION_COUNT)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("OtherSessionCount", "Other Session Count")
                    .asInteger()
                    .withUnits(ExUnoUnit.SESSIONS)
                    .withDescription("The number of 'other' sessions associated with the resource")
                    .withCategory(CATEGORY_SESSION_COUNT)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("PendingSessionCount", "Pending Session Count")
                    .asInteger()
                    .withUnits(ExUnoUnit.SESSIONS)
                    .withDescription("The number of pending sessions associated with the resource.")
                    .withCategory(CATEGORY_SESSION_COUNT)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("PreparingSessionSessionCount", "Preparing Session Session Count")
                    .asInteger()
                    .withUnits(ExUnoUnit.SESSIONS)
                    .withDescription("The number of sessions being prepared that are associated with the resource.")
                    .withCategory(CATEGORY_SESSION_COUNT)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("ReconnectingSessionCount", "Reconnecting Session Count")
                    .asInteger()
                    .withUnits(ExUnoUnit.SESSIONS)
                    .withDescription("The number of reconnecting sessions associated with the resource.")
                    .withCategory(CATEGORY_SESSION_COUNT)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("TerminatedSessionCount", "Terminated Session Count")
                    .asInteger()
                    .withUnits(ExUnoUnit.SESSIONS)
                    .withDescription("The number of terminated sessions associated with the resource.")
                    .withCategory(CATEGORY_SESSION_COUNT)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("TotalSessionCount", "Total Session Count")
                    .asInteger()
                    .withUnits(ExUnoUnit.SESSIONS)
                    .withDescription("The total number of sessions associated with the resource")
                    .withCategory(CATEGORY_SESSION_COUNT)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

            MetricDefinition("UnknownSessionCount", "Unknown Session Count")
                    .asInteger()
                    .withUnits(ExUnoUnit.SESSIONS)
                    .withDescription("The number of sessions in an unknown state that are associated with the resource.")
                    .withCategory(CATEGORY_SESSION_COUNT)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name))

    )
}
