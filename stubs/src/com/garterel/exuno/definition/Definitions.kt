// Stands in for the monitoring host's SDK: definitions of resources, metrics, events, relationships and tests.
package com.garterel.exuno.definition

import com.garterel.exuno.common.DefinitionNotFoundException
import com.garterel.exuno.common.DuplicateEntryException
import com.garterel.exuno.common.ExUnoCategory
import com.garterel.exuno.common.ExUnoDataType
import com.garterel.exuno.common.ExUnoUnit
import com.garterel.exuno.result.ExUnoEvent
import com.garterel.exuno.result.ExUnoMetric
import com.garterel.exuno.result.ExUnoResource
import com.garterel.exuno.result.IMetric
import com.garterel.exuno.result.IResourceEvent
import java.util.Date

interface IMetricDefinition {
    val type: String
    val typeLabel: String
    val dataType: ExUnoDataType
    fun getMetadata(key: String): String?
    fun toMetric(value: Int): ExUnoMetric
    fun toMetric(value: Float): ExUnoMetric
}

class MetricDefinition(override val type: String, override val typeLabel: String) : IMetricDefinition {
    override var dataType = ExUnoDataType.STRING
        private set
    var unit = ExUnoUnit.UNITLESS
        private set
    var description = ""
        private set
    /** The name of the category. */
    var category = ""
        private set
    var metadataMap: Map<String, String> = emptyMap()
        private set
    /** The metric that identifies its resource. */
    var isKey = false
        private set
    var isProperty = false
        private set
    var isExternalReferenceToParent = false
        private set

    fun asKey() = apply { isKey = true }
    fun asProperty() = apply { isProperty = true }
    fun asExternalReferenceToParent() = apply { isExternalReferenceToParent = true }
    fun asString() = apply { dataType = ExUnoDataType.STRING }
    fun asInteger() = apply { dataType = ExUnoDataType.INTEGER }
    fun asFloat() = apply { dataType = ExUnoDataType.FLOAT }
    fun asBoolean() = apply { dataType = ExUnoDataType.BOOLEAN }
    fun withUnits(unit: ExUnoUnit) = apply { this.unit = unit }
    fun withDescription(description: String) = apply { this.description = description }
    fun withCategory(category: ExUnoCategory) = apply { this.category = category.name }
    fun withMetadata(metadata: Map<String, String>) = apply { metadataMap = metadata }

    override fun getMetadata(key: String): String? = metadataMap[key]
    override fun toMetric(value: Int) = ExUnoMetric(type, value.toString())
    override fun toMetric(value: Float) = ExUnoMetric(type, value.toString())
}

class EventDefinition(val type: String, val label: String) {
    var severity = IResourceEvent.Severity.INFO
        private set
    var metadataMap: Map<String, String> = emptyMap()
        private set

    fun asInfo() = apply { severity = IResourceEvent.Severity.INFO }
    fun asWarning() = apply { severity = IResourceEvent.Severity.WARNING }
    fun asSerious() = apply { severity = IResourceEvent.Severity.SERIOUS }
    fun asCritical() = apply { severity = IResourceEvent.Severity.CRITICAL }
    fun withMetadata(metadata: Map<String, String>) = apply { metadataMap = metadata }

    /** An event of this type and severity, dated now. */
    fun toEvent(message: String) = ExUnoEvent(type, label, severity, message, Date())
}

class ResourceDefinition(val type: String, val label: String) {
    val metricDefinitions = mutableListOf<MetricDefinition>()
    val eventDefinitions = mutableListOf<EventDefinition>()

    fun withMetricDefinitions(vararg definitions: MetricDefinition) = apply { metricDefinitions += definitions }
    fun withMetricDefinitions(definitions: List<MetricDefinition>) = apply { metricDefinitions += definitions }
    fun withMetricDefinition(definition: MetricDefinition) = apply { metricDefinitions += definition }
    fun withEventDefinitions(definitions: List<EventDefinition>) = apply { eventDefinitions += definitions }

    fun getMetricDefinition(metricType: String): MetricDefinition = metricDefinitions.firstOrNull { it.type == metricType }
            ?: throw DefinitionNotFoundException("Resource type [$type] has no metric [$metricType].")

    fun toMetric(metricType: String, value: String) = metric(metricType, value)
    fun toMetric(metricType: String, value: Int) = metric(metricType, value)
    fun toMetric(metricType: String, value: Double) = metric(metricType, value)
    fun toMetric(metricType: String, value: Float) = metric(metricType, value)
    fun toMetric(metricType: String, value: Boolean) = metric(metricType, value)

    private fun metric(metricType: String, value: Any) = ExUnoMetric(getMetricDefinition(metricType).type, value.toString())

    /**
     * A resource of this type. Its uniqueId is "<type>|<key metric> => <value>" from the key metric
     * (e.g. "Id => 42"), or "<type>|Name => <name>" when the metrics hold no key.
     */
    fun toResource(name: String, metrics: List<IMetric>, events: List<IResourceEvent>): ExUnoResource {
        val key = metricDefinitions.firstOrNull { it.isKey }?.let { k -> metrics.firstOrNull { it.type == k.type } }
        val id = if (key != null) "${key.type} => ${key.stringValue}" else "Name => $name"
        return ExUnoResource(type, name, "$type|$id", metrics, events)
    }
}

/** The parent type may be related to the child type. */
class RelationshipDefinition(val parentType: String, val childType: String)

interface ICollectionResultDefinition {
    val resourceDefinitions: List<ResourceDefinition>
    val relationshipDefinitions: List<RelationshipDefinition>
}

class CollectionResultDefinition : ICollectionResultDefinition {
    override val resourceDefinitions = mutableListOf<ResourceDefinition>()
    override val relationshipDefinitions = mutableListOf<RelationshipDefinition>()

    fun withResourceDefinitions(definitions: List<ResourceDefinition>) = apply { resourceDefinitions += definitions }
    fun withRelationshipDefinitions(definitions: List<RelationshipDefinition>) = apply { relationshipDefinitions += definitions }

    private fun resourceDefinition(type: String) = resourceDefinitions.firstOrNull { it.type == type }
            ?: throw DefinitionNotFoundException("No resource type [$type].")

    fun toMetric(resourceType: String, metricType: String, value: Int) = resourceDefinition(resourceType).toMetric(metricType, value)

    fun toResource(resourceType: String, name: String?, metrics: List<IMetric>) =
            resourceDefinition(resourceType).toResource(name.orEmpty(), metrics, emptyList())
}

class TestResultDefinition(val type: String, val label: String)

interface ITestConnectionResultDefinition {
    val testResults: List<TestResultDefinition>
}

class TestConnectionResultDefinition : ITestConnectionResultDefinition {
    override val testResults = mutableListOf<TestResultDefinition>()

    fun withTestResult(definition: TestResultDefinition) = apply {
        if (testResults.any { it.type == definition.type }) throw DuplicateEntryException("Test result type [${definition.type}] is already defined.")
        testResults += definition
    }
}
