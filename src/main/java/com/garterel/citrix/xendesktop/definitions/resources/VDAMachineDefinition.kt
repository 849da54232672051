/*
 * Declares the schema for a VDA machine resource as one ResourceDefinition, built by a single
 * chain of builder calls. The chain first adds a key metric, then machine details tagged as coming
 * from the odata source, then disk, memory and machine facts tagged as coming from the powershell
 * source. After these, it adds the shared connection, load-index and session metric sets and the
 * shared failure-log events. No code here reads or writes values; it only lists each metric's
 * name, display name, type, unit, category and data-source metadata for code elsewhere to use.
 */
package com.garterel.citrix.xendesktop.definitions.resources

import com.garterel.citrix.xendesktop.XenDesktopConstants.DATA_SOURCE
import com.garterel.citrix.xendesktop.XenDesktopConstants.DATA_SOURCE_KEY
import com.garterel.citrix.xendesktop.XenDesktopConstants.RESOURCE_TYPES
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
 * As a Kotlin object, this holds a single instance whose DEFINITION is built once, on first
 * access, and then shared by every caller, so the chain below runs only once per class loader.
 */
object VDAMachineDefinition {
    val DEFINITION: ResourceDefinition = ResourceDefinition(RESOURCE_TYPES.xen_desktop_vda_machine.name, RESOURCE_TYPES.xen_desktop_vda_machine.toString())
            .withMetricDefinitions(
                    MetricDefinition("Id", "Id").asKey().asString().withUnits(ExUnoUnit.UNITLESS)
                            .withDescription("The GUID of the VDA Machine from the OData API.").withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.odata.name)))
            .withMetricDefinitions(
                    MetricDefinition("AgentVersion", "Agent Version").asString().asProperty().withUnits(ExUnoUnit.UNITLESS)
                            .withDescription("The Agent Version of the VDA Machine.").withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.odata.name)),
                    MetricDefinition("ControllerDnsName", "Controller DNS Name").asString().asProperty().withUnits(ExUnoUnit.UNITLESS)
                            .withDescription("The Controller Dns Name of the VDA Machine.").withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.odata.name)),
                    MetricDefinition("CurrentPowerState", "Current Power State").asString().asProperty().withUnits(ExUnoUnit.UNITLESS)
                            .withDescription("The Current Power State of the VDA Machine.").withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.odata.name)),
                    MetricDefinition("CurrentRegistrationState", "Current Registration State").asString().asProperty().withUnits(ExUnoUnit.UNITLESS)
                            .withDescription("The Current Registration State of the VDA Machine.").withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.odata.name)),
                    MetricDefinition("CurrentSessionCount", "Current Session Count").asInteger().withUnits(ExUnoUnit.UNITLESS)
                            .withDescription("The Current Session Count of the VDA Machine.").withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.odata.name)),
                    MetricDefinition("delivery_group_id", "Delivery Group ID").asString().asProperty().withUnits(ExUnoUnit.UNITLESS)
                            .withDescription("The Delivery Group ID of the VDA Machine.").withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.odata.name)),
                    MetricDefinition("DnsName", "DNS Name").asString().asProperty().asExternalReferenceToParent().withUnits(ExUnoUnit.UNITLESS)
                            .withDescription("The Dns Name of the VDA Machine.").withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.odata.name)),
                    MetricDefinition("FaultState", "Fault State").asString().asProperty().withUnits(ExUnoUnit.UNITLESS)
                            .withDescription("The Fault State of the VDA Machine.").withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.odata.name)),
                    MetricDefinition("FunctionalLevel", "Functional Level").asString().asProperty().withUnits(ExUnoUnit.UNITLESS)
                            .withDescription("The Functional Level of the VDA Machine.").withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.odata.name)),
                    MetricDefinition("HostingServerName", "Hosting Server Name").asString().asProperty().withUnits(ExUnoUnit.UNITLESS)
                            .withDescription("The Hosting Server Name of the VDA Machine.").withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.odata.name)),
                    MetricDefinition("IPAddress", "IP Address").asString().asProperty().asExternalReferenceToParent().withUnits(ExUnoUnit.UNITLESS)
                            .withDescription("The IP Address of the VDA Machine.").withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.odata.name)),
                    MetricDefinition("IsAssigned", "Is Assigned").asBoolean().asProperty().withUnits(ExUnoUnit.UNITLESS)
                            .withDescription("The Is Assigned of the VDA Machine.").withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.odata.name)),
                    MetricDefinition("IsInMaintenanceMode", "Is In Maintenance Mode").asBoolean().asProperty().withUnits(ExUnoUnit.UNITLESS)
                            .withDescription("The Is In Maintenance Mode of the VDA Machine.").withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.odata.name)),
                    MetricDefinition("IsPendingUpdate", "Is Pending Update").asBoolean().asProperty().withUnits(ExUnoUnit.UNITLESS)
                            .withDescription("The Is Pending Update of the VDA Machine.").withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.odata.name)),
                    MetricDefinition("IsPreparing", "Is Preparing").asBoolean().asProperty().withUnits(ExUnoUnit.UNITLESS)
                            .withDescription("The Is Preparing of the VDA Machine.").withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.odata.name)),
                    MetricDefinition("LastDeregisteredCode", "Last Deregistered Code").asString().asProperty().withUnits(ExUnoUnit.UNITLESS)
                            .withDescription("The Last Deregistered Code of the VDA Machine.").withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.odata.name)),
                    MetricDefinition("LifecycleState", "Lifecycle State").asString().asProperty().withUnits(ExUnoUnit.UNITLESS)
                            .withDescription("The Lifecycle State of the VDA Machine.").withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.odata.name)),
                    MetricDefinition("MachineRole", "Machine Role").asString().asProperty().withUnits(ExUnoUnit.UNITLESS)
                            .withDescription("The Machine Role of the VDA Machine.").withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.odata.name)),
                    MetricDefinition("OSType", "OS Type").asString().asProperty().withUnits(ExUnoUnit.UNITLESS)
                            .withDescription("The OS Type of the VDA Machine.").withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.odata.name)),
                    MetricDefinition("WindowsConnectionSetting", "Windows Connection Setting").asString().asProperty().withUnits(ExUnoUnit.UNITLESS)
                            .withDescription("The Windows Connection Setting of the VDA Machine.").withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.odata.name)),
                    MetricDefinition("CatalogId", "Catalog ID").asString().asProperty().withUnits(ExUnoUnit.UNITLESS)
                            .withDescription("The Catalog ID associated with the VDA Machine.").withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.odata.name)),
                    MetricDefinition("HypervisorId", "Hypervisor ID").asString().asProperty().withUnits(ExUnoUnit.UNITLESS)
                            .withDescription("The Hypervisor ID associated with the VDA Machine.").withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.odata.name)),
                    // Start of PowerShell metrics
                    MetricDefinition("Name", "Name").asString().asProperty().withUnits(ExUnoUnit.UNITLESS)
                            .withDescription("The Name of the VDA Machine.").withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.powershell.name)),
                    MetricDefinition("NumberOfLogicalProcessors", "Number Of Logical Processors").asString().asProperty().withUnits(ExUnoUnit.UNITLESS)
                            .withDescription("The Number of logical processors of the VDA Machine.").withCategory(ExUnoCategory.DETAILS).withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.powershell.name)),
                    MetricDefinition("TotalPhysicalMemory", "Total Physical Memory").asString().asProperty().withUnits(ExUnoUnit.BYTES)
                            .withDescription("The Total size of machine's physical memory in bytes.").withCategory(ExUnoCategory.MEMORY).withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.powershell.name)),
                    MetricDefinition("CurrentDiskQueueLength", "Current Disk Queue Length").asString().withUnits(ExUnoUnit.UNITLESS)
                            .withDescription("Number of requests outstanding on the disk at the time the performance data is collected.").withCategory(ExUnoCategory.DISK).withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.powershell.name)),
                    MetricDefinition("DiskTransfersPersec", "Disk Transfers Per Second").asString().withUnits(ExUnoUnit.UNITLESS)
                            .withDescription("Rate of read and write operations on the disk in quantity over seconds.").withCategory(ExUnoCategory.DISK).withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.powershell.name)),
                    MetricDefinition("Size", "Size").asString().withUnits(ExUnoUnit.BYTES)
                            .withDescription("The Size of the logical disk of the VDA.").withCategory(ExUnoCategory.DISK).withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.powershell.name)),
                    MetricDefinition("FreeSpace", "Free Space").asString().withUnits(ExUnoUnit.BYTES)
                            .withDescription("The number of bytes remaining available on the logical disk of the VDA.").withCategory(ExUnoCategory.DISK).withMetadata(mapOf(DATA_SOURCE_KEY to DATA_SOURCE.powershell.name)))
            .withMetricDefinitions(CONNECTION_FAILURE_COUNT_METRICS)
            .withMetricDefinitions(CONNECTION_SUMMARY_METRICS)
            .withMetricDefinitions(LOAD_INDEX_METRICS)
            .withMetricDefinition(PEAK_CONCURRENT_SESSION_COUNT)
            .withMetricDefinitions(SESSION_CAPACITY_METRIC)
            .withMetricDefinitions(SESSION_COUNT_METRICS)
            .withEventDefinitions(CONNECTION_AND_MACHINE_FAILURE_LOG_EVENTS)
}
