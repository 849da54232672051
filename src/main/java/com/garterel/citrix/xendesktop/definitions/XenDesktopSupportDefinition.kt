/*
 * Builds, on each call to get, a support definition for XenDesktop monitoring. The definition is a
 * single root milestone for site collection. Each milestone nested under it names an OData
 * endpoint or a remote PowerShell query, the resources whose data it fetches and the metrics it
 * yields. Private helpers in the companion object pick a resource's OData-tagged metrics, merge
 * metric collections into new lists without changing the shared ones, and compose the purpose
 * texts. get stamps time bounds taken from the current UTC time into those purpose texts, nests
 * every milestone under the site milestone and wraps the tree with one global timeout.
 */
package com.garterel.citrix.xendesktop.definitions

import com.garterel.citrix.xendesktop.XenDesktopConstants.DATA_SOURCE
import com.garterel.citrix.xendesktop.XenDesktopConstants.DATA_SOURCE_KEY
import com.garterel.citrix.xendesktop.XenDesktopConstants.ODATA_DATETIME_PATTERN
import com.garterel.citrix.xendesktop.XenDesktopConstants.ODATA_ENDPOINTS
import com.garterel.citrix.xendesktop.XenDesktopConstants.POWERSHELL_ENDPOINTS
import com.garterel.citrix.xendesktop.XenDesktopConstants.URI_APPLICATIONS
import com.garterel.citrix.xendesktop.XenDesktopConstants.URI_APPLICATION_INSTANCES
import com.garterel.citrix.xendesktop.XenDesktopConstants.URI_CATALOGS
import com.garterel.citrix.xendesktop.XenDesktopConstants.URI_CONNECTIONS
import com.garterel.citrix.xendesktop.XenDesktopConstants.URI_CONNECTION_FAILURE_LOGS
import com.garterel.citrix.xendesktop.XenDesktopConstants.URI_DESKTOP_GROUPS
import com.garterel.citrix.xendesktop.XenDesktopConstants.URI_HYPERVISORS
import com.garterel.citrix.xendesktop.XenDesktopConstants.URI_LOAD_INDEXES
import com.garterel.citrix.xendesktop.XenDesktopConstants.URI_MACHINES
import com.garterel.citrix.xendesktop.XenDesktopConstants.URI_MACHINE_FAILURE_LOGS
import com.garterel.citrix.xendesktop.XenDesktopConstants.URI_SESSIONS
import com.garterel.citrix.xendesktop.XenDesktopConstants.URI_USERS
import com.garterel.citrix.xendesktop.definitions.resources.ApplicationDefinition
import com.garterel.citrix.xendesktop.definitions.resources.ApplicationInstanceDefinition
import com.garterel.citrix.xendesktop.definitions.resources.CatalogDefinition
import com.garterel.citrix.xendesktop.definitions.resources.DDCMachineDefinition
import com.garterel.citrix.xendesktop.definitions.resources.DeliveryGroupDefinition
import com.garterel.citrix.xendesktop.definitions.resources.DesktopDefinition
import com.garterel.citrix.xendesktop.definitions.resources.HypervisorDefinition
import com.garterel.citrix.xendesktop.definitions.resources.SessionDefinition
import com.garterel.citrix.xendesktop.definitions.resources.SiteDefinition
import com.garterel.citrix.xendesktop.definitions.resources.UserDefinition
import com.garterel.citrix.xendesktop.definitions.resources.VDAMachineDefinition
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import com.garterel.exuno.definition.IMetricDefinition
import com.garterel.exuno.definition.MetricDefinition
import com.garterel.exuno.definition.ResourceDefinition
import com.garterel.exuno.support.definition.SupportDefinition
import com.garterel.exuno.support.definition.milestones.RetrievalMilestone

/**
 * Holds no state or instance members; everything sits in the companion object, so callers reach it
 * through the class name, as in XenDesktopSupportDefinition.get(), and each call builds a new
 * definition.
 */
class XenDesktopSupportDefinition {

    /**
     * The private metric lists below are filled once, when the companion object is first used, by
     * looking each metric up by name on its resource definition; every later call to get shares
     * them. The helper functions are private and serve only get.
     */
    companion object {

        /**
         * VDA machine metrics handed to the Win32_LogicalDisk PowerShell milestone, the disk size
         * and free space. They are looked up by metric name, so renaming a metric in
         * VDAMachineDefinition needs the same change here.
         */
        private val logDiskMetricDefinitions =
                mutableListOf(
                        VDAMachineDefinition.DEFINITION.getMetricDefinition("Size"),
                        VDAMachineDefinition.DEFINITION.getMetricDefinition("FreeSpace")
                )

        /**
         * VDA machine metrics for the Win32_PerfFormattedData_PerfDisk_PhysicalDisk milestone,
         * disk transfers per second and current disk queue length, looked up by name like the list
         * above.
         */
        private val perfDataMetricDefinitions =
                mutableListOf(
                        VDAMachineDefinition.DEFINITION.getMetricDefinition("DiskTransfersPersec"),
                        VDAMachineDefinition.DEFINITION.getMetricDefinition("CurrentDiskQueueLength")
                )

        /**
         * VDA machine metrics for the Win32_ComputerSystem milestone: machine name, logical
         * processor count and total physical memory.
         */
        private val compSysMetricDefinitions =
                mutableListOf(
                        VDAMachineDefinition.DEFINITION.getMetricDefinition("Name"),
                        VDAMachineDefinition.DEFINITION.getMetricDefinition("NumberOfLogicalProcessors"),
                        VDAMachineDefinition.DEFINITION.getMetricDefinition("TotalPhysicalMemory")
                )

        /**
         * Session metrics for the ICA session PowerShell milestone, the only PowerShell milestone
         * here that targets SessionDefinition rather than the VDA machine. That milestone's two
         * dependents, for the round trip and Citrix sessions commands, set only a purpose and
         * retrieve no data or metrics of their own.
         */
        private val icaSessionMetricDefinitions =
                mutableListOf(
                        SessionDefinition.DEFINITION.getMetricDefinition("LatencyLastRecorded"),
                        SessionDefinition.DEFINITION.getMetricDefinition("LatencySessionAverage"),
                        SessionDefinition.DEFINITION.getMetricDefinition("RoundtripTime")
                )

        /**
         * Picks the metrics of one resource whose data-source metadata names OData, so a milestone
         * for an OData endpoint claims only those. The result is an empty list when no metric
         * carries that value.
         */
        private fun filterODataMetrics(resourceDefinition: ResourceDefinition) : Collection<IMetricDefinition> {
            // filter keeps the order of metricDefinitions and returns a new List, so the resource
            // definition itself is not changed.
            return resourceDefinition.metricDefinitions.filter {
                // The elvis operator binds tighter than ==, so this reads as (metadata ?: "null")
                // == odata name. When getMetadata gives null, the text "null" is compared in its
                // place. A metric is kept only if its data-source value equals the name of the
                // odata entry exactly.
                it.getMetadata(DATA_SOURCE_KEY) ?: "null" ==
                        DATA_SOURCE.odata.name
            }
        }

        /**
         * Turns an endpoint string into a form used as a milestone name. Names in this file are
         * written as patterns, with .* suffixes and, in the event milestones, escaped brackets,
         * where a bare backslash would start an escape.
         */
        private fun replaceBackslashesWithPeriod(endpointString : String) : String {
            // The Kotlin literal "\\" is one backslash. Each one becomes a period, which as a
            // pattern matches any one character, the backslash included; for example a\b becomes
            // a.b. ignoreCase has no effect on either character.
            return endpointString.replace("\\", ".", ignoreCase = true)
        }

        /**
         * Builds the purpose text for an OData milestone. Callers pass the full URI string with
         * any time filter already appended, so the text shows the query with the bounds computed
         * when get ran.
         */
        private fun oDataEndpointPurpose(uriString: String) : String {
            // The URI is inserted verbatim, so the single quotes around a time filter appear in
            // the purpose text too.
            return "to determine the failure or success of the call: $uriString"
        }

        /**
         * Builds the purpose text for a PowerShell milestone from the raw command string. Unlike
         * the milestone name, this text keeps its backslashes.
         */
        private fun powerShellEndpointPurpose(command: String) : String {
            // The command text is inserted verbatim, backslashes included.
            return "to determine the failure or success of each remote PowerShell call to each vda with the following form: $command"
        }

        /**
         * Concatenates any number of metric collections into one new list, in argument order,
         * keeping duplicates: combining [a, b] with [b, c] gives [a, b, b, c]. With no arguments
         * the result is the empty starting list. get uses it where a milestone reports both a
         * resource's OData metrics and a shared set from CommonMetricDefinitions.
         */
        private fun combineCollections(vararg listOfCollections: Collection<IMetricDefinition>) : Collection<IMetricDefinition> {
            // Because the var has the read-only Collection type, += cannot add in place, and
            // Kotlin treats it as combinedList = combinedList + collection.
            var combinedList: Collection<IMetricDefinition> = ArrayList()
            for (collection in listOfCollections) {
                // Each pass builds a new list holding the earlier items followed by this
                // collection. The input collections, including the shared lists in
                // CommonMetricDefinitions that several milestones reuse, are therefore never
                // modified.
                combinedList += collection
            }

            return combinedList
        }

        /**
         * Appends single metric definitions to a collection and returns the result, keeping order
         * and duplicates. With no extra definitions it returns the given collection itself, not a
         * copy. get uses it to add peak session counts, session capacity or named per-resource
         * metrics after combining the shared sets.
         */
        private fun addDefinitions(collection : Collection<IMetricDefinition>, vararg metricDefinitions: IMetricDefinition): Collection<IMetricDefinition> {
            // Starts from the caller's collection reference. The first += below replaces that
            // reference with a new list, so the argument is left unchanged.
            var combinedList: Collection<IMetricDefinition> = collection
            for (metricDefinition in metricDefinitions) {
                // Same rewrite as in combineCollections: combinedList + metricDefinition yields a
                // new list with one more element, so [a, b] plus c gives [a, b, c].
                combinedList += metricDefinition
            }

            return combinedList
        }



        /**
         * Builds the Support Definition with all of the retrieval milestones for XenDesktop.
         *
         * @return the [SupportDefinition] that is used for Support
         */
        fun get(): SupportDefinition {

            /* Instantiate values to be used in setting RetrievalMilestones*/

            val now = DateTime().toDateTime(DateTimeZone.UTC)
            // Minutes between collections. It only sets the lower time bound below and is not
            // passed to the support definition.
            val collectionIntervalInMinutes = 5
            // Lower bound for the time-filtered OData queries, 5 * 60 - 1 = 299 seconds before
            // now. With now at 12:00:00 UTC this is 11:55:01 UTC.
            val collectionIntervalMinusOneSecond = now.minusSeconds((collectionIntervalInMinutes * 60) - 1)
            // Lower bound used only by the load index milestone, which lists metrics for six
            // resources but fetches no resource data itself. With now at 12:00:00 UTC it is
            // 11:00:00 UTC.
            val oneHourAgo = now.minusHours(1)

            // The pattern comes from XenDesktopConstants. Both bounds derive from now, which was
            // converted to UTC, so the formatted text carries UTC clock values.
            val dateTimeFormatterForURI = DateTimeFormat.forPattern(ODATA_DATETIME_PATTERN)
            // Text of the one-hour bound, for example the 11:00:00 UTC instant rendered with the
            // OData pattern.
            val oneHourAgoForURI = oneHourAgo.toString(dateTimeFormatterForURI)
            // Text of the 299-second bound, which becomes the filter value in the time-bounded
            // URIs.
            val timeFilter = collectionIntervalMinusOneSecond.toString(dateTimeFormatterForURI)
            // Wrapped in single quotes so it stands as a quoted value in the query text. It is
            // appended to the URIs of the application instance, connection failure log,
            // connection, machine failure log and session milestones; for connections it sits
            // between the two halves of the URI.
            val timeFilterWithinSingleQuotes = "'" + timeFilter + "'"
            // Quoted the same way, and appended only to the load index URI.
            val oneHourAgoForURIWithinSingleQuotes = "'" + oneHourAgoForURI + "'"

            // Passed to withGlobalTimeoutInSeconds at the end. It is the only timeout in the
            // definition; no milestone sets its own.
            val TIMEOUT_IN_SECONDS = 90

            // The root milestone retrieves every Site metric. All other milestones hang below it
            // as dependents, twelve for OData endpoints and six for PowerShell queries, and one
            // PowerShell milestone has two dependents of its own. The spread operator * turns each
            // array into the vararg that withDependentRetrievalMilestones takes. Several
            // milestones claim the same resource, so one resource's metrics can be split across
            // endpoints: Session metrics, for instance, come from the connections, sessions and
            // ICA session milestones.
            val siteMilestone =

                    RetrievalMilestone.Builder("Site Collection")
                            .toRetrieveAllMetricsForResource(SiteDefinition.DEFINITION)
                            .withDependentRetrievalMilestones(*arrayOf(

                                    /*Non-PowerShell Milestones*/

                                    RetrievalMilestone.Builder(URI_APPLICATIONS + "?.*")
                                            .withPurpose(oDataEndpointPurpose(ODATA_ENDPOINTS.applicationsURI.toString()))
                                            .toRetrieveDataForResources(ApplicationDefinition.DEFINITION)
                                            .toRetrieveMetricsForResource(ApplicationDefinition.DEFINITION, filterODataMetrics(ApplicationDefinition.DEFINITION))
                                            .build()
                                    ,
                                    RetrievalMilestone.Builder(URI_APPLICATION_INSTANCES + "?.*")
                                            .withPurpose(oDataEndpointPurpose(ODATA_ENDPOINTS.applicationInstancesURI.toString() + timeFilterWithinSingleQuotes))
                                            .toRetrieveDataForResources(ApplicationInstanceDefinition.DEFINITION, ApplicationInstanceDefinition.DEFINITION)
                                            .toRetrieveMetricsForResource(ApplicationInstanceDefinition.DEFINITION, combineCollections(filterODataMetrics(ApplicationInstanceDefinition.DEFINITION), CommonMetricDefinitions.INSTANCE_SUMMARY_METRICS))
                                            .build()
                                     ,
                                    RetrievalMilestone.Builder(URI_CATALOGS + "?.*")
                                            .withPurpose(oDataEndpointPurpose(ODATA_ENDPOINTS.catalogsURI.toString()))
                                            .toRetrieveDataForResources(CatalogDefinition.DEFINITION)
                                            .toRetrieveMetricsForResource(CatalogDefinition.DEFINITION, filterODataMetrics(CatalogDefinition.DEFINITION))
                                            .build()
                                    ,
                                    RetrievalMilestone.Builder(URI_CONNECTION_FAILURE_LOGS + "?.*")
                                            .withPurpose(oDataEndpointPurpose(ODATA_ENDPOINTS.connectionFailureLogsURI.toString() + timeFilterWithinSingleQuotes))
                                            .toRetrieveDataForResources(
                                                    VDAMachineDefinition.DEFINITION,
                                                    DDCMachineDefinition.DEFINITION,
                                                    SiteDefinition.DEFINITION)
                                            .toRetrieveAllEventsForResources(
                                                    VDAMachineDefinition.DEFINITION,
                                                    DDCMachineDefinition.DEFINITION,
                                                    SiteDefinition.DEFINITION
                                            )
                                            .toRetrieveMetricsForResource(
                                                    ApplicationDefinition.DEFINITION,
                                                    CommonMetricDefinitions.CONNECTION_FAILURE_COUNT_METRICS
                                            )
                                            .toRetrieveMetricsForResource(
                                                    CatalogDefinition.DEFINITION,
                                                    CommonMetricDefinitions.CONNECTION_FAILURE_COUNT_METRICS
                                            )
                                            .toRetrieveMetricsForResource(
                                                    DesktopDefinition.DEFINITION,
                                                    CommonMetricDefinitions.CONNECTION_FAILURE_COUNT_METRICS
                                            )
                                            .toRetrieveMetricsForResource(
                                                    DeliveryGroupDefinition.DEFINITION,
                                                    CommonMetricDefinitions.CONNECTION_FAILURE_COUNT_METRICS
                                            )
                                            .toRetrieveMetricsForResource(
                                                    HypervisorDefinition.DEFINITION,
                                                    CommonMetricDefinitions.CONNECTION_FAILURE_COUNT_METRICS
                                            )
                                            .toRetrieveMetricsForResource(
                                                    SiteDefinition.DEFINITION,
                                                    CommonMetricDefinitions.CONNECTION_FAILURE_COUNT_METRICS
                                            )
                                            .toRetrieveMetricsForResource(
                                                    VDAMachineDefinition.DEFINITION,
                                                    CommonMetricDefinitions.CONNECTION_FAILURE_COUNT_METRICS
                                            )
                                            .build()
                                     ,
                                    RetrievalMilestone.Builder(URI_CONNECTIONS + "?.*")
                                            .withPurpose(oDataEndpointPurpose(ODATA_ENDPOINTS.connectionsURI1.toString() + timeFilterWithinSingleQuotes + ODATA_ENDPOINTS.connectionsURI2.toString()))
                                            .toRetrieveDataForResources(
                                                    SessionDefinition.DEFINITION,
                                                    ApplicationDefinition.DEFINITION,
                                                    DesktopDefinition.DEFINITION
                                            )
                                            .toRetrieveMetricsForResource(
                                                    ApplicationDefinition.DEFINITION,
                                                    CommonMetricDefinitions.INSTANCE_SUMMARY_METRICS
                                            )
                                            .toRetrieveMetricsForResource(
                                                    DesktopDefinition.DEFINITION,
                                                    CommonMetricDefinitions.INSTANCE_SUMMARY_METRICS
                                            )
                                            .toRetrieveMetricsForResource(
                                                    SessionDefinition.DEFINITION,
                                                    addDefinitions(
                                                            combineCollections(
                                                                    CommonMetricDefinitions.INSTANCE_SUMMARY_METRICS,
                                                                    // Session-level variants of the connection summary metrics, without "Average"
                                                                    CommonMetricDefinitions.CONNECTION_SUMMARY_METRICS.map {
                                                                        // Builds a new definition from only the type and
                                                                        // label of each connection summary metric. replace
                                                                        // removes every occurrence, so a type AverageX
                                                                        // becomes X and a label "Average X" becomes "X",
                                                                        // while a metric without the word keeps its names.
                                                                        // Session gets these copies here, whereas the
                                                                        // sessions milestone below hands the original
                                                                        // definitions to Session and the other resources.
                                                                        MetricDefinition(
                                                                                it.type.replace("Average", ""),
                                                                                it.typeLabel.replace("Average ", "")
                                                                        )
                                                                    }
                                                            ),
                                                            SessionDefinition.DEFINITION.getMetricDefinition("machine_name"),
                                                            SessionDefinition.DEFINITION.getMetricDefinition("application_name")
                                                    )
                                            )
                                            .build()
                                     ,
                                    RetrievalMilestone.Builder(URI_DESKTOP_GROUPS + "?.*")
                                            .withPurpose(oDataEndpointPurpose(ODATA_ENDPOINTS.desktopGroupsURI.toString()))
                                            .toRetrieveDataForResources(
                                                    DesktopDefinition.DEFINITION,
                                                    DeliveryGroupDefinition.DEFINITION
                                            )
                                            .toRetrieveMetricsForResource(
                                                    DesktopDefinition.DEFINITION,
                                                    filterODataMetrics(DesktopDefinition.DEFINITION)
                                            )
                                            .toRetrieveMetricsForResource(
                                                    DeliveryGroupDefinition.DEFINITION,
                                                    filterODataMetrics(DeliveryGroupDefinition.DEFINITION)
                                            )
                                            .build()
                                    ,
                                    RetrievalMilestone.Builder(URI_HYPERVISORS + "?.*")
                                            .withPurpose(oDataEndpointPurpose(ODATA_ENDPOINTS.hypervisorsURI.toString()))
                                            .toRetrieveDataForResources(HypervisorDefinition.DEFINITION)
                                            .toRetrieveMetricsForResource(
                                                    HypervisorDefinition.DEFINITION,
                                                    filterODataMetrics(HypervisorDefinition.DEFINITION)
                                            )
                                            .build()
                                    ,
                                    RetrievalMilestone.Builder(URI_LOAD_INDEXES + "?.*")
                                            .withPurpose(oDataEndpointPurpose(ODATA_ENDPOINTS.loadIndexesURI.toString() + oneHourAgoForURIWithinSingleQuotes))
                                            .toRetrieveMetricsForResource(
                                                    ApplicationDefinition.DEFINITION,
                                                    CommonMetricDefinitions.LOAD_INDEX_METRICS
                                            )
                                            .toRetrieveMetricsForResource(
                                                    CatalogDefinition.DEFINITION,
                                                    CommonMetricDefinitions.LOAD_INDEX_METRICS
                                            )
                                            .toRetrieveMetricsForResource(
                                                    DeliveryGroupDefinition.DEFINITION,
                                                    CommonMetricDefinitions.LOAD_INDEX_METRICS
                                            )
                                            .toRetrieveMetricsForResource(
                                                    HypervisorDefinition.DEFINITION,
                                                    CommonMetricDefinitions.LOAD_INDEX_METRICS
                                            )
                                            .toRetrieveMetricsForResource(
                                                    SiteDefinition.DEFINITION,
                                                    CommonMetricDefinitions.LOAD_INDEX_METRICS
                                            )
                                            .toRetrieveMetricsForResource(
                                                    VDAMachineDefinition.DEFINITION,
                                                    CommonMetricDefinitions.LOAD_INDEX_METRICS
                                            )
                                            .build()
                                     ,
                                    RetrievalMilestone.Builder(URI_MACHINE_FAILURE_LOGS + "?.*")
                                            .withPurpose(oDataEndpointPurpose(ODATA_ENDPOINTS.machineFailureLogsURI.toString() + timeFilterWithinSingleQuotes))
                                            .toRetrieveDataForResources(
                                                    VDAMachineDefinition.DEFINITION,
                                                    DDCMachineDefinition.DEFINITION,
                                                    SiteDefinition.DEFINITION
                                            )
                                            .toRetrieveAllEventsForResources(
                                                    VDAMachineDefinition.DEFINITION,
                                                    DDCMachineDefinition.DEFINITION,
                                                    SiteDefinition.DEFINITION
                                            )
                                            .build()
                                    ,
                                    RetrievalMilestone.Builder(URI_MACHINES + "?.*")
                                            .withPurpose(oDataEndpointPurpose(ODATA_ENDPOINTS.machinesURI.toString()))
                                            .toRetrieveMetricsForResource(
                                                    VDAMachineDefinition.DEFINITION,
                                                    filterODataMetrics(VDAMachineDefinition.DEFINITION)
                                            )
                                            .toRetrieveMetricsForResource(
                                                    DDCMachineDefinition.DEFINITION,
                                                    filterODataMetrics(DDCMachineDefinition.DEFINITION)
                                            )
                                            .toRetrieveMetricsForResource(
                                                    DeliveryGroupDefinition.DEFINITION,
                                                    DeliveryGroupDefinition.DEFINITION.getMetricDefinition("VdaMachineCount")
                                            )
                                            .build()
                                    ,
                                    RetrievalMilestone.Builder(URI_USERS + "?.*")
                                            .withPurpose(oDataEndpointPurpose(ODATA_ENDPOINTS.usersURI.toString()))
                                            .toRetrieveMetricsForResource(
                                                    UserDefinition.DEFINITION,
                                                    filterODataMetrics(UserDefinition.DEFINITION)
                                            )
                                            .build()
                                    ,
                                    RetrievalMilestone.Builder(URI_SESSIONS + "?.*")
                                            .withPurpose(oDataEndpointPurpose(ODATA_ENDPOINTS.sessionsURI.toString() + timeFilterWithinSingleQuotes))
                                            .toRetrieveDataForResources(
                                                    SessionDefinition.DEFINITION,
                                                    VDAMachineDefinition.DEFINITION,
                                                    CatalogDefinition.DEFINITION,
                                                    DeliveryGroupDefinition.DEFINITION,
                                                    HypervisorDefinition.DEFINITION,
                                                    DesktopDefinition.DEFINITION,
                                                    ApplicationDefinition.DEFINITION,
                                                    UserDefinition.DEFINITION,
                                                    SiteDefinition.DEFINITION
                                            )
                                            .toRetrieveMetricsForResource(
                                                    SessionDefinition.DEFINITION,
                                                    combineCollections(
                                                            filterODataMetrics(SessionDefinition.DEFINITION),
                                                            CommonMetricDefinitions.CONNECTION_SUMMARY_METRICS
                                                    )
                                            )
                                            .toRetrieveMetricsForResource(
                                                    ApplicationDefinition.DEFINITION,
                                                    addDefinitions(
                                                            combineCollections(
                                                                    CommonMetricDefinitions.SESSION_COUNT_METRICS,
                                                                    CommonMetricDefinitions.CONNECTION_SUMMARY_METRICS
                                                            ),
                                                            CommonMetricDefinitions.PEAK_CONCURRENT_SESSION_COUNT
                                                    )
                                            )
                                            .toRetrieveMetricsForResource(
                                                    DesktopDefinition.DEFINITION,
                                                    addDefinitions(
                                                            combineCollections(
                                                                    CommonMetricDefinitions.SESSION_COUNT_METRICS,
                                                                    CommonMetricDefinitions.CONNECTION_SUMMARY_METRICS
                                                            ),
                                                            CommonMetricDefinitions.PEAK_CONCURRENT_SESSION_COUNT
                                                    )
                                            )
                                            .toRetrieveMetricsForResource(
                                                    CatalogDefinition.DEFINITION,
                                                    addDefinitions(
                                                            combineCollections(
                                                                    CommonMetricDefinitions.SESSION_COUNT_METRICS,
                                                                    CommonMetricDefinitions.CONNECTION_SUMMARY_METRICS
                                                            ),
                                                            CommonMetricDefinitions.PEAK_CONCURRENT_SESSION_COUNT,
                                                            CommonMetricDefinitions.SESSION_CAPACITY_METRIC
                                                    )
                                            )
                                            .toRetrieveMetricsForResource(
                                                    DeliveryGroupDefinition.DEFINITION,
                                                    addDefinitions(
                                                            combineCollections(
                                                                    CommonMetricDefinitions.SESSION_COUNT_METRICS,
                                                                    CommonMetricDefinitions.CONNECTION_SUMMARY_METRICS
                                                            ),
                                                            CommonMetricDefinitions.PEAK_CONCURRENT_SESSION_COUNT,
                                                            CommonMetricDefinitions.SESSION_CAPACITY_METRIC
                                                    )
                                            )
                                            .toRetrieveMetricsForResource(
                                                    HypervisorDefinition.DEFINITION,
                                                    addDefinitions(
                                                            combineCollections(
                                                                    CommonMetricDefinitions.SESSION_COUNT_METRICS,
                                                                    CommonMetricDefinitions.CONNECTION_SUMMARY_METRICS
                                                            ),
                                                            CommonMetricDefinitions.PEAK_CONCURRENT_SESSION_COUNT,
                                                            CommonMetricDefinitions.SESSION_CAPACITY_METRIC
                                                    )
                                            )
                                            .toRetrieveMetricsForResource(
                                                    SiteDefinition.DEFINITION,
                                                    addDefinitions(
                                                            combineCollections(
                                                                    CommonMetricDefinitions.SESSION_COUNT_METRICS,
                                                                    CommonMetricDefinitions.CONNECTION_SUMMARY_METRICS
                                                            ),
                                                            CommonMetricDefinitions.PEAK_CONCURRENT_SESSION_COUNT,
                                                            CommonMetricDefinitions.SESSION_CAPACITY_METRIC
                                                    )
                                            )
                                            .toRetrieveMetricsForResource(
                                                    VDAMachineDefinition.DEFINITION,
                                                    addDefinitions(
                                                            combineCollections(
                                                                    CommonMetricDefinitions.SESSION_COUNT_METRICS,
                                                                    CommonMetricDefinitions.CONNECTION_SUMMARY_METRICS
                                                            ),
                                                            CommonMetricDefinitions.PEAK_CONCURRENT_SESSION_COUNT,
                                                            CommonMetricDefinitions.SESSION_CAPACITY_METRIC
                                                    )
                                            )
                                            .toRetrieveMetricsForResource(
                                                    UserDefinition.DEFINITION,
                                                    addDefinitions(
                                                            combineCollections(
                                                                    CommonMetricDefinitions.SESSION_COUNT_METRICS,
                                                                    CommonMetricDefinitions.CONNECTION_SUMMARY_METRICS
                                                            ),
                                                            UserDefinition.DEFINITION.getMetricDefinition("AverageSessionDuration"),
                                                            UserDefinition.DEFINITION.getMetricDefinition("TotalSessionDuration")
                                                    )

                                            )
                                            .build()
                                     ,


                                    /* PowerShell Milestones */

                                    RetrievalMilestone.Builder(replaceBackslashesWithPeriod(
                                            POWERSHELL_ENDPOINTS.Win32_LogicalDisk.toString() + "?.*"))
                                            .withPurpose(powerShellEndpointPurpose(POWERSHELL_ENDPOINTS.Win32_LogicalDisk.toString()))
                                            .toRetrieveDataForResources(VDAMachineDefinition.DEFINITION)
                                            .toRetrieveMetricsForResource(VDAMachineDefinition.DEFINITION, logDiskMetricDefinitions)
                                            .build()
                                     ,
                                    RetrievalMilestone.Builder(replaceBackslashesWithPeriod(
                                            POWERSHELL_ENDPOINTS.Win32_PerfFormattedData_PerfDisk_PhysicalDisk.toString() + "?.*"))
                                            .withPurpose(powerShellEndpointPurpose(POWERSHELL_ENDPOINTS.Win32_PerfFormattedData_PerfDisk_PhysicalDisk.toString()))
                                            .toRetrieveDataForResources(VDAMachineDefinition.DEFINITION)
                                            .toRetrieveMetricsForResource(VDAMachineDefinition.DEFINITION, perfDataMetricDefinitions)
                                            .build()
                                     ,
                                    RetrievalMilestone.Builder(replaceBackslashesWithPeriod(
                                            POWERSHELL_ENDPOINTS.Win32_ComputerSystem.toString() + "?.*"))
                                            .withPurpose(powerShellEndpointPurpose(POWERSHELL_ENDPOINTS.Win32_ComputerSystem.toString()))
                                            .toRetrieveDataForResources(VDAMachineDefinition.DEFINITION)
                                            .toRetrieveMetricsForResource(VDAMachineDefinition.DEFINITION, compSysMetricDefinitions)
                                            .build()
                                     ,
                                    RetrievalMilestone.Builder(replaceBackslashesWithPeriod(
                                            POWERSHELL_ENDPOINTS.Win32_PerfFormattedData_CitrixICA_ICASession.toString() + "?.*"))
                                            .withPurpose(powerShellEndpointPurpose(POWERSHELL_ENDPOINTS.Win32_PerfFormattedData_CitrixICA_ICASession.toString()))
                                            .toRetrieveDataForResources(SessionDefinition.DEFINITION)
                                            .toRetrieveMetricsForResource(SessionDefinition.DEFINITION, icaSessionMetricDefinitions)
                                            .withDependentRetrievalMilestones(*arrayOf(
                                                    RetrievalMilestone.Builder(replaceBackslashesWithPeriod(
                                                            POWERSHELL_ENDPOINTS.citrix_euem_RoundTrip.toString() + "?.*"))
                                                            .withPurpose(powerShellEndpointPurpose(POWERSHELL_ENDPOINTS.citrix_euem_RoundTrip.toString()))
                                                            .build()
                                                    ,
                                                    RetrievalMilestone.Builder(replaceBackslashesWithPeriod(
                                                            POWERSHELL_ENDPOINTS.Citrix_Sessions.toString() + "?.*"))
                                                            .withPurpose(powerShellEndpointPurpose(POWERSHELL_ENDPOINTS.Citrix_Sessions.toString()))
                                                            .build()
                                            ))
                                            .build()
                                     ,
                                    RetrievalMilestone.Builder(".results = Get-WinEvent -FilterHashtable.*")
                                            .withPurpose("to determine Windows Machine Events using PowerShell and new-style arguments")
                                            .toRetrieveDataForResources(VDAMachineDefinition.DEFINITION)
                                            .build()
                                     ,
                                    RetrievalMilestone.Builder(".time = \\[System.Management.ManagementDateTimeConverter\\].*")
                                            .withPurpose("to determine Windows Machine Events using PowerShell and old-style arguments")
                                            .toRetrieveDataForResources(VDAMachineDefinition.DEFINITION)
                                            .build()
                                     )
                            )
                            .build()

            /**
             * The final creation of the definition.
             */
            return SupportDefinition.Builder()
                    .withGlobalTimeoutInSeconds(TIMEOUT_IN_SECONDS)
                    .withRetrievalMilestones(siteMilestone)
                    .build()
        }
    }
}
