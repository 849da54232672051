// Stands in for the monitoring host's SDK: one retrieval milestone of a support definition.
package com.garterel.exuno.support.definition.milestones

import com.garterel.exuno.definition.IMetricDefinition
import com.garterel.exuno.definition.ResourceDefinition

/** name is a regular expression, looked for in the text of each retrieval logged. */
class RetrievalMilestone private constructor(
        val name: String,
        val purpose: String,
        /** Resource types whose data this retrieval supplies. */
        val resourceTypes: Set<String>,
        /** Metric types this retrieval supplies, by resource type. */
        val metricTypes: Map<String, Set<String>>,
        /** Resource types whose events this retrieval supplies. */
        val eventResourceTypes: Set<String>,
        val dependentMilestones: List<RetrievalMilestone>
) {
    enum class State { NOT_RUN, SUCCESS, FAILURE, TIMEOUT }

    val pattern = Regex(name)
    var state = State.NOT_RUN

    class Builder(private val name: String) {
        private var purpose = ""
        private val resourceTypes = linkedSetOf<String>()
        private val metricTypes = linkedMapOf<String, MutableSet<String>>()
        private val eventResourceTypes = linkedSetOf<String>()
        private val dependents = mutableListOf<RetrievalMilestone>()

        fun withPurpose(purpose: String) = apply { this.purpose = purpose }
        fun toRetrieveDataForResources(vararg definitions: ResourceDefinition) = apply { definitions.forEach { resourceTypes += it.type } }
        fun toRetrieveAllMetricsForResource(definition: ResourceDefinition) = toRetrieveMetricsForResource(definition, definition.metricDefinitions)
        fun toRetrieveMetricsForResource(definition: ResourceDefinition, vararg metrics: IMetricDefinition) = toRetrieveMetricsForResource(definition, metrics.asList())
        fun toRetrieveMetricsForResource(definition: ResourceDefinition, metrics: Collection<IMetricDefinition>) =
                apply { metricTypes.getOrPut(definition.type) { linkedSetOf() } += metrics.map { it.type } }
        fun toRetrieveAllEventsForResources(vararg definitions: ResourceDefinition) = apply { definitions.forEach { eventResourceTypes += it.type } }
        fun withDependentRetrievalMilestones(vararg milestones: RetrievalMilestone) = apply { dependents += milestones }
        fun build() = RetrievalMilestone(name, purpose, resourceTypes, metricTypes, eventResourceTypes, dependents)
    }
}
