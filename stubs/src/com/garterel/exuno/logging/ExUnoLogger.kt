// Stands in for the monitoring host's SDK: its logger, writing levelled lines to standard error.
package com.garterel.exuno.logging

import java.time.LocalDateTime

/** The lowest level written comes from the system property exuno.log.level (TRACE..ERROR, INFO by default). */
object ExUnoLogger {
    enum class Level { TRACE, DEBUG, INFO, WARN, ERROR }

    val level = Level.values().firstOrNull { it.name.equals(System.getProperty("exuno.log.level"), true) } ?: Level.INFO

    fun trace(message: String) = log(Level.TRACE, message, null)
    fun debug(message: String, t: Throwable? = null) = log(Level.DEBUG, message, t)
    fun info(message: String) = log(Level.INFO, message, null)
    fun warn(message: String, t: Throwable? = null) = log(Level.WARN, message, t)
    fun error(message: String, t: Throwable? = null) = log(Level.ERROR, message, t)

    private fun log(at: Level, message: String, t: Throwable?) {
        if (at < level) return
        System.err.println("${LocalDateTime.now()} $at [${Thread.currentThread().name}] $message" +
                (t?.let { "\n" + it.stackTraceToString() } ?: ""))
    }
}
