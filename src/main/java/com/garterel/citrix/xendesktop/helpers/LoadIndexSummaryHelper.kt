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
import com.garterel.citrix.xendesktop.types.NonNullCountAndSum
import com.garterel.citrix.xendesktop.types.ResultSet
import com.garterel.exuno.definition.ResourceDefinition
import com.garterel.exuno.result.IMetric
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class LoadIndexSummaryHelper(private val resultSet: ResultSet) {

    /**
     * Returns the [LoadIndex] data compiled into [IMetric] summaries per [Machine]
     */
    fun getLoadIndexSummaryByMachine(): HashMap<String, ArrayList<IMetric>> {
        val output = HashMap<String, ArrayList<IMetric>>()

        for ((machine, loadIndexes) in resultSet.machineToLoadIndexes) {
            // The map is keyed by machine id, so two machines sharing an id leave only the last
            // summary.
            output[machine.id] = getMetricData(VDAMachineDefinition.DEFINITION, loadIndexes)
        }

        return output
    }

    /**
     * Returns the [LoadIndex] data compiled into [IMetric] summaries per [Catalog]
     */
    fun getLoadIndexSummaryByCatalog(): HashMap<String, ArrayList<IMetric>> {
        val output = HashMap<String, ArrayList<IMetric>>()
        val catalogToLoadIndexes = HashMap<Catalog, ArrayList<LoadIndex>>()
        val catalogs = resultSet.catalogs

        // Use the machine -> list of load index data and transform to catalog -> list of load index data
        for ((machine, loadIndexes) in resultSet.machineToLoadIndexes) {
            // Machines whose catalogId has no entry in catalogs are skipped. A catalog with no
            // matching machines does not appear in the output at all.
            catalogs[machine.catalogId]?.let { catalog ->
                val catalogLoadIndexes = catalogToLoadIndexes[catalog]

                if (catalogLoadIndexes == null) {
                    // The list is copied so that later addAll calls never modify the per-machine
                    // list held by the result set.
                    catalogToLoadIndexes[catalog] = ArrayList(loadIndexes)
                }
                else {
                    catalogLoadIndexes.addAll(loadIndexes)
                }
            }
        }

        // Compute the summaries per catalog and put them into the outbound map
        for ((catalog, loadIndexes) in catalogToLoadIndexes) {
            output[catalog.id] = getMetricData(CatalogDefinition.DEFINITION, loadIndexes)
        }

        return output
    }

    /**
     * Returns the [LoadIndex] data compiled into [IMetric] summaries per [Hypervisor]
     */
    fun getLoadIndexSummaryByHypervisor(): HashMap<String, ArrayList<IMetric>> {
        val output = HashMap<String, ArrayList<IMetric>>()
        val hypervisorToLoadIndexes = HashMap<Hypervisor, ArrayList<LoadIndex>>()
        val hypervisors = resultSet.hypervisors

        // Use the machine -> list of load index data and transform to hypervisor -> list of load index data
        for ((machine, loadIndexes) in resultSet.machineToLoadIndexes) {
            // Machines without a known hypervisor are skipped, the same way as in the catalog
            // grouping.
            hypervisors[machine.hypervisorId]?.let { hypervisor ->
                val hypervisorLoadIndexes = hypervisorToLoadIndexes[hypervisor]

                if (hypervisorLoadIndexes == null) {
                    hypervisorToLoadIndexes[hypervisor] = ArrayList(loadIndexes)
                }
                else {
                    hypervisorLoadIndexes.addAll(loadIndexes)
                }
            }
        }

        // Compute the summaries per hypervisor and put them into the outbound map
        for ((hypervisor, loadIndexes) in hypervisorToLoadIndexes) {
            output[hypervisor.id] = getMetricData(HypervisorDefinition.DEFINITION, loadIndexes)
        }

        return output
    }

    /**
     * Returns the [LoadIndex] data compiled into [IMetric] summaries per [DesktopGroup] / Delivery Group
     */
    fun getLoadIndexSummaryByDeliveryGroup(): HashMap<String, ArrayList<IMetric>> {
        val output = HashMap<String, ArrayList<IMetric>>()
        val desktopGroupToLoadIndexes = HashMap<DesktopGroup, ArrayList<LoadIndex>>()
        val desktopGroups = resultSet.desktopGroups

        // Use the machine -> list of load index data and transform to desktop group -> list of load index data
        for ((machine, loadIndexes) in resultSet.machineToLoadIndexes) {
            // Machines without a known desktop group are skipped, the same way as in the catalog
            // grouping.
            desktopGroups[machine.desktopGroupId]?.let { desktopGroup ->
                val desktopGroupLoadIndexes = desktopGroupToLoadIndexes[desktopGroup]

                if (desktopGroupLoadIndexes == null) {
                    desktopGroupToLoadIndexes[desktopGroup] = ArrayList(loadIndexes)
                }
                else {
                    desktopGroupLoadIndexes.addAll(loadIndexes)
                }
            }
        }

        // Compute the summaries per desktop group and put them into the outbound map
        for ((desktopGroup, loadIndexes) in desktopGroupToLoadIndexes) {
            output[desktopGroup.id] = getMetricData(DeliveryGroupDefinition.DEFINITION, loadIndexes)
        }

        return output
    }

    /**
     * Computes a metric summary for every [LoadIndex] POJO within the [ResultSet]
     */
    fun getLoadIndexSummaryBySite(): ArrayList<IMetric> = getMetricData(SiteDefinition.DEFINITION, ArrayList(resultSet.loadIndexes.values))

    /**
     * If a desired field is not null, adds the field value to the corresponding entry within HashMap
     * Only works with non null fields of the [LoadIndex] data
     */
    private fun countAndSumLoadIndexes(loadIndexes: List<LoadIndex>): HashMap<String, NonNullCountAndSum> {
        val CPU = "CPU"
        val MEMORY = "Memory"
        val DISK = "Disk"
        val NETWORK = "Network"
        val EFFECTIVE_LOAD_INDEX = "EffectiveLoadIndex"
        val SESSION_COUNT = "SessionCount"

        // One accumulator exists per metric name, and these names become the metric names passed
        // to toMetric.
        val metricToNonNullCountAndSum: HashMap<String, NonNullCountAndSum> = hashMapOf(
                EFFECTIVE_LOAD_INDEX to NonNullCountAndSum(),
                CPU to NonNullCountAndSum(),
                MEMORY to NonNullCountAndSum(),
                DISK to NonNullCountAndSum(),
                NETWORK to NonNullCountAndSum(),
                SESSION_COUNT to NonNullCountAndSum()
        )

        for (loadIndex in loadIndexes) {
            // Null fields are skipped, so each metric is averaged only over the rows that report
            // it. For cpu values 40, null and 60, the count is 2, the sum is 100 and the average
            // is 50, and other metrics keep their own counts.
            if (loadIndex.effectiveLoadIndex != null) {
                // The !! holds because every key is inserted into the map above before the loop.
                metricToNonNullCountAndSum[EFFECTIVE_LOAD_INDEX]!!.addToSum(loadIndex.effectiveLoadIndex)
            }
            if (loadIndex.cpu != null) {
                metricToNonNullCountAndSum[CPU]!!.addToSum(loadIndex.cpu)
            }
            if (loadIndex.memory != null) {
                metricToNonNullCountAndSum[MEMORY]!!.addToSum(loadIndex.memory)
            }
            if (loadIndex.disk != null) {
                metricToNonNullCountAndSum[DISK]!!.addToSum(loadIndex.disk)
            }
            if (loadIndex.network != null) {
                metricToNonNullCountAndSum[NETWORK]!!.addToSum(loadIndex.network)
            }
            if (loadIndex.sessionCount != null) {
                metricToNonNullCountAndSum[SESSION_COUNT]!!.addToSum(loadIndex.sessionCount)
            }
        }

        return metricToNonNullCountAndSum
    }

    /**
     * Takes a list of [LoadIndex] POJOs, filters out any [LoadIndex] fields that are null, then averages the data for every grouping that
     * is set. The resultant summary data is also normalized to a percentage value
     */
    private fun getMetricData(definition: ResourceDefinition, loadIndexes: ArrayList<LoadIndex>): ArrayList<IMetric> {
        val output = ArrayList<IMetric>()

        // List will contain corresponding count (used to calculate average) and sum
        val metricToLoadIndexCountAndSum = countAndSumLoadIndexes(loadIndexes).filterNot { (_, nonNullCountAndSum) ->
            nonNullCountAndSum.count == 0  // No non-null values for this metric, filter it out, so it is not computed
        }

        for ((metricName, countAndSum) in metricToLoadIndexCountAndSum) {
            // Multiplying by 1.0 forces floating-point division, so a sum of 7 over a count of 2
            // gives 3.5. The count is never zero here because of the filter above.
            val average = (1.0 * countAndSum.sum) / countAndSum.count
            // Rounds the percentage to two decimals by formatting and parsing it back. If the
            // average is half of LOAD_INDEX_MAXIMUM, this gives 50.0; a raw percent of 12.345678
            // becomes 12.35.
            val asPercent = DecimalFormat("#0.00", DecimalFormatSymbols(Locale.ROOT)).format((average / XenDesktopConstants.LOAD_INDEX_MAXIMUM) * 100.0).toDouble()

            // Each surviving metric produces two entries, "<name>AsPercent" and the raw average.
            // Their order follows HashMap iteration, not the order the metrics were declared.
            output.add(definition.toMetric("${metricName}AsPercent", asPercent))
            output.add(definition.toMetric(metricName, average))
        }

        return output
    }

}
