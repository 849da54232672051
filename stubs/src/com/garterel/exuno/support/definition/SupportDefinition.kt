// Stands in for the monitoring host's SDK: the support definition, whose milestones record how each retrieval went.
package com.garterel.exuno.support.definition

import com.garterel.exuno.support.definition.milestones.RetrievalMilestone

interface ISupportDefinitionProvider {
    fun getSupportDefinition(): SupportDefinition
}

class SupportDefinition private constructor(val globalTimeoutInSeconds: Int, val retrievalMilestones: List<RetrievalMilestone>) {

    /** Each log call marks every milestone, at any depth, whose name pattern is found in the text. */
    fun logSuccess(text: String) = mark(text, RetrievalMilestone.State.SUCCESS, retrievalMilestones)

    fun logFailure(text: String) = mark(text, RetrievalMilestone.State.FAILURE, retrievalMilestones)

    fun logTimeout(text: String) = mark(text, RetrievalMilestone.State.TIMEOUT, retrievalMilestones)

    private fun mark(text: String, state: RetrievalMilestone.State, milestones: List<RetrievalMilestone>) {
        milestones.forEach {
            if (it.pattern.containsMatchIn(text)) it.state = state
            mark(text, state, it.dependentMilestones)
        }
    }

    class Builder {
        private var timeout = 0
        private val milestones = mutableListOf<RetrievalMilestone>()

        fun withGlobalTimeoutInSeconds(seconds: Int) = apply { timeout = seconds }
        fun withRetrievalMilestones(vararg milestones: RetrievalMilestone) = apply { this.milestones += milestones }
        fun build() = SupportDefinition(timeout, milestones)
    }
}
