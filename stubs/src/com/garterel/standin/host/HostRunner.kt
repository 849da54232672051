// Stands in for the monitoring host that loads the collector: it creates XenDesktopDataCollector as a host
// would, hands it settings read from a properties file, and prints what the collector returns, one item a line.
package com.garterel.standin.host

import com.garterel.citrix.xendesktop.XenDesktopDataCollector
import com.garterel.exuno.request.ConnectionInfo
import com.garterel.exuno.result.ExUnoCollectionResult
import com.garterel.exuno.support.definition.milestones.RetrievalMilestone
import java.io.File
import java.util.Properties
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    val job = args.getOrNull(0)
    if (job !in setOf("describe", "validate", "test", "collect") || (job != "describe" && args.size < 2)) {
        System.err.println("usage: describe | validate <settings file> | test <settings file> | collect <settings file>")
        exitProcess(2)
    }
    val collector = XenDesktopDataCollector()
    val lines = when (job) {
        "describe" -> describe(collector)
        "collect" -> collect(collector, readSettings(File(args[1])))
        else -> test(collector, job!!, readSettings(File(args[1])))
    }
    lines.forEach(::println)
    exitProcess(if (lines.last() == "result: failed") 1 else 0)
}

fun readSettings(file: File): ConnectionInfo {
    val properties = Properties().apply { file.reader().use { load(it) } }
    return ConnectionInfo(properties.stringPropertyNames().associateWith { properties.getProperty(it) })
}

fun describe(collector: XenDesktopDataCollector): List<String> {
    val lines = mutableListOf(
            "type: ${collector.getCollectorType()}",
            "version: ${collector.getCollectorVersion()}",
            "label: ${collector.getCollectorLabel()}",
            "description: ${collector.getCollectorDescription()}")
    collector.describeConnectionInfo().parameters.forEach {
        lines += "parameter: ${it.name} type=${it.type} optional=${it.optional} default=${it.defaultValue}"
    }
    val definition = collector.describeCollectionResult()
    definition.resourceDefinitions.forEach { resource ->
        lines += "resource: ${resource.type} label=${resource.label}"
        resource.metricDefinitions.forEach { lines += "  metric: ${it.type} label=${it.typeLabel} unit=${it.unit} data=${it.dataType}" }
        resource.eventDefinitions.forEach { lines += "  event: ${it.type} severity=${it.severity}" }
    }
    definition.relationshipDefinitions.forEach { lines += "relationship: ${it.parentType} -> ${it.childType}" }
    collector.describeTestConnectionResult()?.testResults?.forEach { lines += "test: ${it.type} label=${it.label}" }
    return lines
}

fun test(collector: XenDesktopDataCollector, job: String, settings: ConnectionInfo): List<String> {
    val result = if (job == "validate") collector.validateConnectionInfo(settings) else collector.testConnection(settings)
    return result.results.map { "${if (it.passed) "pass" else "FAIL"}: ${it.type} (${it.label}): ${it.message}" } +
            "result: ${if (result.failed()) "failed" else "passed"}"
}

fun collect(collector: XenDesktopDataCollector, settings: ConnectionInfo): List<String> {
    val lines = mutableListOf<String>()
    val result = collector.collect(settings) as ExUnoCollectionResult
    result.resources.forEach { resource ->
        lines += "resource: ${resource.type} name=${resource.getName()} id=${resource.uniqueId}"
        resource.metrics.forEach { lines += "  metric: ${it.type} = ${it.stringValue}" }
        resource.events.forEach { lines += "  event: ${it.type} ${it.severity} ${it.message}" }
    }
    result.relationships.forEach {
        lines += "relationship: ${it.resourceOneId} (${it.resourceOneRole}) - ${it.resourceTwoId} (${it.resourceTwoRole})"
    }
    fun milestones(list: List<RetrievalMilestone>, indent: String) {
        list.forEach { lines += "${indent}milestone: ${it.name} ${it.state}"; milestones(it.dependentMilestones, "$indent  ") }
    }
    milestones(collector.getSupportDefinition().retrievalMilestones, "")
    return lines
}
