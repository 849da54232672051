// Stands in for the monitoring host's SDK: what a collector returns (resources, metrics, events, relationships, test results).
package com.garterel.exuno.result

import java.util.Date

interface IMetric {
    val type: String
    val stringValue: String
}

class ExUnoMetric(override val type: String, override val stringValue: String) : IMetric

interface IResourceEvent {
    enum class Severity { DEBUG, INFO, WARNING, SERIOUS, CRITICAL }

    val type: String
    val label: String
    val severity: Severity
    val message: String
    val time: Date
}

class ExUnoEvent(
        override val type: String,
        override val label: String,
        override val severity: IResourceEvent.Severity,
        override val message: String,
        override val time: Date
) : IResourceEvent

interface IResource {
    val uniqueId: String
    val type: String
    val metrics: List<IMetric>
    val events: List<IResourceEvent>
    fun getName(): String
}

class ExUnoResource(
        override val type: String,
        private val name: String,
        override val uniqueId: String,
        metrics: List<IMetric>,
        override val events: List<IResourceEvent>
) : IResource {
    override val metrics = metrics.toMutableList()

    override fun getName() = name

    fun addMetric(metric: IMetric) {
        metrics += metric
    }
}

interface IRelationship {
    enum class Role { PARENT, CHILD }

    val resourceOneId: String
    val resourceOneRole: Role
    val resourceTwoId: String
    val resourceTwoRole: Role
}

/** parent takes the PARENT role, child the CHILD role. */
class ExUnoRelationship(parent: IResource, child: IResource?) : IRelationship {
    override val resourceOneId = parent.uniqueId
    override val resourceOneRole = IRelationship.Role.PARENT
    override val resourceTwoId = requireNotNull(child) { "A relationship needs two resources." }.uniqueId
    override val resourceTwoRole = IRelationship.Role.CHILD
}

interface ICollectionResult {
    val resources: List<IResource>
    val relationships: Collection<IRelationship>
}

class ExUnoCollectionResult(
        override val resources: List<ExUnoResource>,
        override val relationships: Collection<ExUnoRelationship>
) : ICollectionResult {
    fun getResourcesOfType(type: String): List<IResource> = resources.filter { it.type == type }

    /** The relationships naming the resource on either side. */
    fun getRelationships(uniqueId: String): List<IRelationship> =
            relationships.filter { it.resourceOneId == uniqueId || it.resourceTwoId == uniqueId }

    fun getResourceById(uniqueId: String): IResource = resources.first { it.uniqueId == uniqueId }
}

interface ITestResult {
    val type: String
    val label: String
    val passed: Boolean
    val message: String
}

class ExUnoTestResult(
        override val type: String,
        override val label: String,
        override val passed: Boolean,
        override val message: String
) : ITestResult

interface ITestConnectionResult {
    val results: List<ITestResult>
    fun failed(): Boolean
}

/** failed() once a critical result has failed; optional results are only reported. */
class ExUnoTestConnectionResult : ITestConnectionResult {
    override val results = mutableListOf<ITestResult>()
    private var criticalFailed = false

    fun addCriticalResult(result: ITestResult) {
        results += result
        if (!result.passed) criticalFailed = true
    }

    fun addCriticalResult(type: String, label: String, passed: Boolean, message: String) =
            addCriticalResult(ExUnoTestResult(type, label, passed, message))

    fun addCriticalResult(type: String, label: String, exception: Exception) =
            addCriticalResult(type, label, false, exception.message ?: exception.toString())

    fun addOptionalResult(result: ITestResult) {
        results += result
    }

    override fun failed() = criticalFailed
}
