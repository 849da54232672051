/*
 * Estimates session capacity per VDA machine from its latest non-zero load index and rolls those
 * estimates up by catalog, delivery group, hypervisor and site as "SessionCapacity" metrics. The
 * per-machine map is built once, when the helper is constructed, and every public method reads
 * from it. The catalog, delivery group and hypervisor methods group machine ids by the resource
 * found in the result set, then sum the estimates of each group. Machines without an estimate add
 * nothing to any total.
 */
package com.garterel.citrix.xendesktop.helpers

import com.garterel.citrix.xendesktop.XenDesktopConstants
import com.garterel.citrix.xendesktop.definitions.resources.CatalogDefinition
import com.garterel.citrix.xendesktop.definitions.resources.DeliveryGroupDefinition
import com.garterel.citrix.xendesktop.definitions.resources.HypervisorDefinition
import com.garterel.citrix.xendesktop.definitions.resources.SiteDefinition
import com.garterel.citrix.xendesktop.definitions.resources.VDAMachineDefinition
import com.garterel.citrix.xendesktop.types.Catalog
import com.garterel.citrix.xendesktop.types.DesktopGroup
import com.garterel.citrix.xendesktop.types.Hypervisor
import com.garterel.citrix.xendesktop.types.LoadIndex
import com.garterel.citrix.xendesktop.types.Machine
import com.garterel.citrix.xendesktop.types.ResultSet
import com.garterel.exuno.definition.ResourceDefinition
import com.garterel.exuno.result.ExUnoMetric
import com.garterel.exuno.result.IMetric

/**
 * The [CapacityMetricHelper] utilizes the [LoadIndex] information reported for a
 * specific [Machine].
 *
 * On a per virtualMachine basis, the last loadIndex is taken as the most up-to-date information.
 *
 * Estimated session capacity is determined via the following calculation:
 *      [LOAD_INDEX_MAXIMUM / (sessionCount / currentSessionCount)]
 *
 * It may be possible that a [Machine.currentSessionCount] will be 2 sessions and the [LoadIndex]
 * shows only 1 session for the current calculation. You would need an interval of samples to refine
 * the estimation.
 *
 * For now, this is the best estimation of Session Capacity.
 */
class CapacityMetricHelper(private val resultSet: ResultSet) {

    /**
     * Filled during construction from resultSet. A machine id is absent when the machine has a
     * null or zero current session count or has no load index with a non-zero session count.
     */
    private val machineIdToSessionCapacity = getMachineIdToSessionCapacity()

    fun getVDAMachinePerformanceByVDAMachine(): HashMap<String, ArrayList<IMetric>> {

        val output = HashMap<String, ArrayList<IMetric>>()
        resultSet.vdaMachines.values.asSequence()
                .filter {
                    // Machines without an estimate get no entry in the output at all, rather than
                    // a zero-valued metric.
                    machineIdToSessionCapacity.contains(it.id)
                }
                .forEach {
                    output[it.id] = arrayListOf(
                            getMetricData(VDAMachineDefinition.DEFINITION, machineIdToSessionCapacity[it.id]!!)
                    )
                }

        return output
    }

    fun getMachinePerformanceByCatalog(): HashMap<String, ArrayList<IMetric>> {

        val output = HashMap<String, ArrayList<IMetric>>()

        // Groups machine ids by the Catalog object looked up from resultSet.catalogs, while the
        // output is keyed by that catalog's id. Machines whose catalogId has no match in
        // resultSet.catalogs are skipped.
        val resourceTypeToMachineIds = HashMap<Catalog, ArrayList<String>>()

        resultSet.vdaMachines.values.forEach {

            val resource = resultSet.catalogs[it.catalogId]

            if (resource != null) {

                val list = resourceTypeToMachineIds[resource]

                if (list != null) {

                    list.add(it.id)
                } else {

                    resourceTypeToMachineIds[resource] = ArrayList(
                            listOf(
                                    it.id
                            )
                    )
                }
            }
        }

        for ((resource, vdaMachineIds) in resourceTypeToMachineIds) {

            // A catalog whose machines all lack estimates still gets a metric, with value 0.0.
            val metric = getMetricData(CatalogDefinition.DEFINITION, getSessionCapacityForMachineIds(vdaMachineIds))

            output[resource.id] = arrayListOf(metric)
        }

        return output
    }

    fun getMachinePerformanceByDeliveryGroup(): HashMap<String, ArrayList<IMetric>> {

        val output = HashMap<String, ArrayList<IMetric>>()

        val resourceTypeToMachineIds = HashMap<DesktopGroup, ArrayList<String>>()

        resultSet.vdaMachines.values.forEach {

            // Same grouping as the catalog method, keyed by desktopGroupId. Machines with no
            // matching desktop group are dropped.
            val resource = resultSet.desktopGroups[it.desktopGroupId]

            if (resource != null) {

                val list = resourceTypeToMachineIds[resource]

                if (list != null) {

                    list.add(it.id)
                } else {

                    resourceTypeToMachineIds[resource] = ArrayList(
                            listOf(
                                    it.id
                            )
                    )
                }
            }
        }

        for ((resource, vdaMachineIds) in resourceTypeToMachineIds) {

            val metric = getMetricData(DeliveryGroupDefinition.DEFINITION, getSessionCapacityForMachineIds(vdaMachineIds))

            output[resource.id] = arrayListOf(metric)
        }

        return output
    }

    fun getMachinePerformanceByHypervisor(): HashMap<String, ArrayList<IMetric>> {

        val output = HashMap<String, ArrayList<IMetric>>()

        val resourceTypeToMachineIds = HashMap<Hypervisor, ArrayList<String>>()

        resultSet.vdaMachines.values.forEach {

            // Same grouping again, keyed by hypervisorId. Machines with no matching hypervisor are
            // dropped.
            val resource = resultSet.hypervisors[it.hypervisorId]

            if (resource != null) {

                val list = resourceTypeToMachineIds[resource]

                if (list != null) {

                    list.add(it.id)
                } else {

                    resourceTypeToMachineIds[resource] = ArrayList(
                            listOf(
                                    it.id
                            )
                    )
                }
            }
        }

        for ((resource, vdaMachineIds) in resourceTypeToMachineIds) {

            val metric = getMetricData(HypervisorDefinition.DEFINITION, getSessionCapacityForMachineIds(vdaMachineIds))

            output[resource.id] = arrayListOf(metric)
        }

        return output
    }

    fun getMachinePerformanceBySite(): ArrayList<IMetric> {

        // Sums over every key of vdaMachines, so those keys must be the same machine ids that key
        // the capacity map; otherwise they contribute nothing.
        return arrayListOf(
                getMetricData(SiteDefinition.DEFINITION, getSessionCapacityForMachineIds(resultSet.vdaMachines.keys))
        )
    }

    private fun getMetricData(definition: ResourceDefinition, value: Double): ExUnoMetric {

        // Every aggregation level uses the same metric name, and only the definition tells the
        // levels apart.
        return definition.toMetric(
                "SessionCapacity",
                value
        )
    }

    private fun getSessionCapacityForMachineIds(machineIds: Iterable<String>): Double {

        // Ids without an estimate are skipped. For example, A at 50.0, B at 25.0 and C missing
        // gives 75.0. An empty or fully unmatched input gives 0.0.
        return machineIds.asSequence()
                .filter {
                    machineIdToSessionCapacity.contains(it)
                }
                .fold(0.0) { acc, id ->
                    acc + machineIdToSessionCapacity[id]!!
                }
    }

    private fun getMachineIdToSessionCapacity(): HashMap<String, Double> {

        val output = HashMap<String, Double>()

        /*
         * If the VDAMachine's session count is null or 0, ignore COMPLETELY.
         *
         * If the VDAMachine's LoadIndex info is null or the loadIndex's session count is null or 0,
         * ignore.
         *
         * The latest load index is taken as the most up-to-date information.
         *
         * capacity = (LOAD_INDEX_MAXIMUM / (sessionCount / totalSessionCount))
         */

        resultSet.machineToLoadIndexes.filterKeys {

            // Excluding a zero current session count here keeps the formula below from receiving a
            // zero as its divisor's denominator.
            it.currentSessionCount != null
                    && it.currentSessionCount != 0
        }.forEach { machine, loadIndexes ->

            val lastLoadIndex = loadIndexes.asSequence()
                    .filter {

                        // Zero or null load-index session counts are discarded so the division
                        // below never divides by zero. lastOrNull then takes the last remaining
                        // entry in list order, so that order decides which index counts as latest.
                        it.sessionCount != null
                                && it.sessionCount != 0
                    }
                    .lastOrNull() ?: return@forEach

            if (lastLoadIndex.sessionCount == null) return@forEach

            val totalSessionCount = machine.currentSessionCount
                    ?: return@forEach

            // This equals LOAD_INDEX_MAXIMUM × currentSessionCount ÷ sessionCount. For example,
            // with 3 current sessions and a load-index sessionCount of 6, the result is
            // LOAD_INDEX_MAXIMUM / (6.0 / 3) = LOAD_INDEX_MAXIMUM / 2. Converting to Double first
            // prevents integer truncation, since 3 / 2 in Int arithmetic would give 1.
            output[machine.id] = XenDesktopConstants.LOAD_INDEX_MAXIMUM / (lastLoadIndex.sessionCount!!.toDouble() / totalSessionCount)
        }

        return output
    }
}
