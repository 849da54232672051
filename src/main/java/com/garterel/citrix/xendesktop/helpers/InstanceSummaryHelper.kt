/*
 * Turns the start and end times of application instances and desktop sessions in the ResultSet
 * into two metrics per resource: average instance duration in minutes and the number of instances
 * still open. Each public method groups dates by id through applicationInstanceMetrics or
 * desktopInstanceMetrics, which both feed updateResults. It then reduces them in
 * getInstanceSummary and wraps the numbers with getMetricData. The current time is fixed at
 * construction, so all calls on one helper share the same instant.
 */
package com.garterel.citrix.xendesktop.helpers

import com.garterel.citrix.xendesktop.XenDesktopConstants
import com.garterel.citrix.xendesktop.definitions.resources.ApplicationDefinition
import com.garterel.citrix.xendesktop.definitions.resources.DesktopDefinition
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import com.garterel.citrix.xendesktop.types.ResultSet
import com.garterel.exuno.definition.ResourceDefinition
import com.garterel.exuno.result.IMetric
import java.util.concurrent.TimeUnit

class InstanceSummaryHelper(private val resultSet: ResultSet, currentTimeMilliseconds: Long){

    /**
     * Open instances get this exact value as their end date, and Joda DateTime equality compares
     * both instant and chronology, so only those entries match it later.
     */
    private val currentTimeInUTC = DateTime(currentTimeMilliseconds).toDateTime(DateTimeZone.UTC)

    private val START_DATE = "StartDate"
    private val END_DATE = "EndDate"
    private val AVERAGE_INSTANCE_DURATION_MINUTES = "AverageInstanceDurationMinutes"
    private val INSTANCE_COUNT = "InstanceCount"

    /**
     * @return HashMap<applicationId, ArrayList<IMetrics>>
     */
    fun getApplicationInstancePerformanceByApplication() : HashMap<String, ArrayList<IMetric>>{

        val output = HashMap<String, ArrayList<IMetric>>()
        val applicationInstanceSummaries = getInstanceSummary(applicationInstanceMetrics())

        resultSet.applications.values.forEach {
            output[it.id] = getMetricData(definition = ApplicationDefinition.DEFINITION, instanceSummaries = applicationInstanceSummaries, id = it.id)
        }

        return output
    }

    /**
     * Metrics are looked up by the desktop's group id.
     * @return HashMap<desktopId, ArrayList<IMetrics>>
     */
    fun getDesktopInstancePerformanceByDesktopId() : HashMap<String, ArrayList<IMetric>>{

        val output = HashMap<String, ArrayList<IMetric>>()
        val desktopInstanceSummaries = getInstanceSummary(desktopInstanceMetrics())

        resultSet.desktops.values.forEach {
            // The output key is the desktop's own identifier, but the summary is looked up by
            // group id, so desktops in the same group receive identical metrics.
            output[it.desktopIdentifierId] = getMetricData(definition = DesktopDefinition.DEFINITION, instanceSummaries = desktopInstanceSummaries, id = it.desktopGroupId)
        }

        return output
    }

    /**
     * takes HashMap<id, HashMap<"StartDate":ArrayList<DateTime>, "EndDate":ArrayList<DateTime>>> and summarizes the data
     * @return HashMap<id, HashMap<MetricName, value>>
     */
    private fun getInstanceSummary(instanceMetrics: HashMap<String, HashMap<String, ArrayList<DateTime>>>): HashMap<String, HashMap<String, Long>>{
        val summary = HashMap<String, HashMap<String, Long>>()

        instanceMetrics.forEach {
            // Ids without a start list are skipped, which happens when their first recorded start
            // was DATE_TIME_MIN; getMetricData then reports 0.0 for them.
            if (it.value.containsKey(START_DATE) && it.value.containsKey(END_DATE)) {
                val metrics = HashMap<String, Long>()
                var currentInstances = 0L
                val totalStartTime = it.value[START_DATE]!!.asSequence().map { it.millis }.sum()
                var totalEndTime = 0L

                //instance is considered opened if the current end_date == currentTimeInUTC
                it.value[END_DATE]!!.forEach {
                    if(it == currentTimeInUTC) {currentInstances++ }
                    totalEndTime += it.millis
                }

                // The mean of the differences equals the difference of the sums over the count.
                // For example, starts 10:00 and 10:30 with ends 11:00 and an open one at now 11:30
                // give 120/2 = 60 minutes and INSTANCE_COUNT 1. The end list is never empty here,
                // since it is created with one entry.
                metrics[AVERAGE_INSTANCE_DURATION_MINUTES] = TimeUnit.MILLISECONDS.toMinutes((totalEndTime - totalStartTime) / it.value[END_DATE]!!.size)
                metrics[INSTANCE_COUNT] = currentInstances
                summary[it.key] = metrics
            }
        }

        return summary
    }

    /**
     * Collects start and end dates of application instances that have an application id.
     * @return HashMap<ApplicationId, HashMap<"StartDate":ArrayList<DateTime>, "EndDate":ArrayList<DateTime>>>
     */
    private fun applicationInstanceMetrics(): HashMap<String, HashMap<String, ArrayList<DateTime>>>{
        var results = HashMap<String, HashMap<String, ArrayList<DateTime>>>()

        // Instances with an empty application id cannot be matched to an application and are
        // dropped.
        resultSet.applicationInstances.values
                .filterNot { it.applicationId.isEmpty() }
                .forEach { results = updateResults(results, it.applicationId, it.startDate, it.endDate) }

        return results
    }

    /**
     * grabs desktop session info in historical data
     * @return HashMap<desktopGroupId, HashMap<"StartDate" or "EndDate", ArrayList<DateTime>>>
     */
    private fun desktopInstanceMetrics(): HashMap<String, HashMap<String, ArrayList<DateTime>>> {
        var results = HashMap<String, HashMap<String, ArrayList<DateTime>>>()

        // A session counts only if its machine is known, its type matches the desktop type
        // ignoring case, and the machine's group id exists in desktopGroups.
        resultSet.sessions.values.forEach { session ->
            if(resultSet.allMachines.containsKey(session.machineId) && session.sessionTypeEnum.equals(XenDesktopConstants.BASIC_DISCOVERY_DESKTOP_TYPE, true)){
                val machine = resultSet.allMachines[session.machineId]
                machine?.let {
                    val groupId = it.desktopGroupId
                    if(groupId != null && resultSet.desktopGroups.containsKey(groupId)) {
                        results = updateResults(results, groupId, session.startDate, session.endDate)
                    }
                }
            }
        }

        return results
    }

    private fun updateResults(results: HashMap<String, HashMap<String, ArrayList<DateTime>>>,
                              id: String,
                              startDate: DateTime,
                              endDate: DateTime
    ): HashMap<String, HashMap<String, ArrayList<DateTime>>>{
        // Mutates the given map in place and returns it, so the callers' reassignment keeps the
        // same instance.
        if (!results.containsKey(id)) { results[id] = HashMap() }

        if (results[id]!!.containsKey(START_DATE)) {
            results[id]!![START_DATE]!!.add(startDate)
        } else if (startDate != XenDesktopConstants.DATE_TIME_MIN) {
            results[id]!![START_DATE] = arrayListOf(startDate)
        }

        if (results[id]!!.containsKey(END_DATE)) {
            // An unset end date is recorded as currentTimeInUTC, which counts the instance as
            // still open and measures its duration up to now.
            if (endDate != XenDesktopConstants.DATE_TIME_MIN) {
                results[id]!![END_DATE]!!.add(endDate)
            } else {
                results[id]!![END_DATE]!!.add(currentTimeInUTC)
            }
        } else if (endDate != XenDesktopConstants.DATE_TIME_MIN) {
            results[id]!![END_DATE] = arrayListOf(endDate)
        } else {
            results[id]!![END_DATE] = arrayListOf(currentTimeInUTC)
        }
        return results
    }

    private fun getMetricData(definition: ResourceDefinition,
                              instanceSummaries: HashMap<String, HashMap<String,Long>>,
                              id: String): ArrayList<IMetric>{
        // Missing ids default to 0.0, so every resource reports both metrics in the same order:
        // duration first, then count.
        val metrics = arrayOf<IMetric>(
                definition.toMetric(AVERAGE_INSTANCE_DURATION_MINUTES,
                        instanceSummaries[id]?.get(AVERAGE_INSTANCE_DURATION_MINUTES)?.toDouble() ?: 0.0),
                definition.toMetric(INSTANCE_COUNT, instanceSummaries[id]?.get(INSTANCE_COUNT)?.toDouble() ?: 0.0)
        )

        return arrayListOf(*metrics)
    }
}
