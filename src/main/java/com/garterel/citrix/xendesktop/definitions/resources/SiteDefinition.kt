/*
 * Describes a Citrix XenDesktop site as one ResourceDefinition, built once by chaining metric and
 * event groups onto a resource typed by the xen_desktop_site entry of RESOURCE_TYPES. That entry's
 * name and its toString() are the two constructor arguments. Id is the only key, and Name is a
 * string property; both carry no data-source metadata. The object counts (applications, catalogs,
 * machines by role, delivery groups, desktops, hypervisor connections) are integers tagged as
 * aggregated. The database Server and InitialCatalog strings are tagged as coming from PowerShell.
 * Shared groups from CommonMetricDefinitions then add connection, load-index and session metrics,
 * and failure-log events close the chain.
 */
package com.garterel.citrix.xendesktop.definitions.resources

import com.garterel.citrix.xendesktop.XenDesktopConstants
import com.garterel.citrix.xendesktop.XenDesktopConstants.DATA_SOURCE
import com.garterel.citrix.xendesktop.XenDesktopConstants.DATA_SOURCE_KEY
import com.garterel.citrix.xendesktop.definitions.CommonEventDefinitions.CONNECTION_AND_MACHINE_FAILURE_LOG_EVENTS
import com.garterel.citrix.xendesktop.definitions.CommonMetricDefinitions.CONNECTION_FAILURE_COUNT_METRICS
import com.garterel.citrix.xendesktop.definitions.CommonMetricDefinitions.CONNECTION_SUMMARY_METRICS
import com.garterel.citrix.xendesktop.definitions.CommonMetricDefinitions.LOAD_INDEX_METRICS
import com.garterel.citrix.xendesktop.definitions.CommonMetricDefinitions.PEAK_CONCURRENT_SESSION_COUNT
import com.garterel.citrix.xendesktop.definitions.CommonMetricDefinitions.SESSION_CAPACITY_METRIC
import com.garterel.citrix.xendesktop.definitions.CommonMetricDefinitions.SESSION_COUNT_METRICS
import com.garterel.exuno.common.ExUnoCategory
import com.garterel.exuno.common.ExUnoUnit
import com.garterel.exuno.definition.MetricDefinition
import com.garterel.exuno.definition.ResourceDefinition

/**
 * The object's DEFINITION is built when the object is first accessed on the JVM, and the ID
 * constant holds the same string that names the key metric. Any code that looks up the site's key
 * by ID therefore follows a rename here, while a literal "Id" used elsewhere would not.
 * PEAK_CONCURRENT_SESSION_COUNT is added through withMetricDefinition, the singular form, while
 * every other shared group goes through withMetricDefinitions. So if that value is changed into a
 * collection, its call must change with it. A metric added to a shared group also appears on every
 * resource that includes that group.
 */
object SiteDefinition {
    
    //  Resource Definition Strings
    const val ID = "Id"
    
    /*
     *  Resource Definition
     */
    val DEFINITION: ResourceDefinition = 
        ResourceDefinition(XenDesktopConstants.RESOURCE_TYPES.xen_desktop_site.name, XenDesktopConstants.RESOURCE_TYPES.xen_desktop_site.toString())

            .withMetricDefinitions(
                MetricDefinition(ID, "Id")
                    .asKey()
                    .asString()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The Id of the Site.")
                    .withCategory(ExUnoCategory.DETAILS)
            )

            .withMetricDefinitions(
                MetricDefinition("Name", "Name")
                    .asString()
                    .asProperty()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The Name of the Site.")
                    .withCategory(ExUnoCategory.DETAILS),
        
                MetricDefinition("ApplicationCount", "Application Count")
                    .asInteger()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The number of Application in the Site.")
                    .withCategory(ExUnoCategory.DETAILS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),
        
                MetricDefinition("BothMachineCount", "Dual Role Machine Count")
                    .asInteger()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The number of machines with the dual-role (DDC and VDA) in the Site.")
                    .withCategory(ExUnoCategory.DETAILS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),
    
                MetricDefinition("CatalogCount", "Catalog Count")
                    .asInteger()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The number of Catalog in the Site.")
                    .withCategory(ExUnoCategory.DETAILS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),
    
                MetricDefinition("DdcMachineCount", "DDC Machine Count")
                    .asInteger()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The number of DdcMachine in the Site.")
                    .withCategory(ExUnoCategory.DETAILS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),
    
                MetricDefinition("DeliveryGroupCount", "Delivery Group Count")
                    .asInteger()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The number of Delivery Groups in the Site.")
                    .withCategory(ExUnoCategory.DETAILS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),
    
                MetricDefinition("DesktopCount", "Desktop Count")
                    .asInteger()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The number of Desktops in the Site.")
                    .withCategory(ExUnoCategory.DETAILS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),
    
                MetricDefinition("HypervisorCount", "Hypervisor Count")
                    .asInteger()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The number of Hypervisor connections in the Site.")
                    .withCategory(ExUnoCategory.DETAILS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),

                MetricDefinition("MachineCount", "Machine Count")
                    .asInteger()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The number of VDA or DDC machines in the Site.")
                    .withCategory(ExUnoCategory.DETAILS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name)),
    
                MetricDefinition("VdaMachineCount", "VDA Machine Count")
                    .asInteger()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The number of VDA machines in the Site.")
                    .withCategory(ExUnoCategory.DETAILS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.aggregated.name))
            )

            .withMetricDefinitions(
                MetricDefinition("Server", "Site Database Server")
                    .asString()
                    .asProperty()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The name of the database server for the Site.")
                    .withCategory(ExUnoCategory.DETAILS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.powershell.name)),

                MetricDefinition("InitialCatalog", "Initial Catalog")
                    .asString()
                    .asProperty()
                    .withUnits(ExUnoUnit.UNITLESS)
                    .withDescription("The initial catalog of the database server for the Site.")
                    .withCategory(ExUnoCategory.DETAILS)
                    .withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.powershell.name))
            )

            .withMetricDefinitions(CONNECTION_FAILURE_COUNT_METRICS)
            .withMetricDefinitions(CONNECTION_SUMMARY_METRICS)

            .withMetricDefinitions(LOAD_INDEX_METRICS)

            .withMetricDefinition(PEAK_CONCURRENT_SESSION_COUNT)
            .withMetricDefinitions(SESSION_CAPACITY_METRIC)
            .withMetricDefinitions(SESSION_COUNT_METRICS)

            .withEventDefinitions(CONNECTION_AND_MACHINE_FAILURE_LOG_EVENTS)
}
