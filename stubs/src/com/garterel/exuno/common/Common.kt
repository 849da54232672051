// Stands in for the monitoring host's SDK: exceptions, metric categories, units, data types and timers.
package com.garterel.exuno.common

import com.garterel.exuno.logging.ExUnoLogger

open class ExUnoException(message: String, cause: Throwable? = null) : Exception(message, cause)

class DuplicateEntryException(message: String) : Exception(message)

class DefinitionNotFoundException(message: String) : Exception(message)

class ExUnoCategory(val name: String) {
    companion object {
        val DETAILS = ExUnoCategory("Details")
        val DISK = ExUnoCategory("Disk")
        val MEMORY = ExUnoCategory("Memory")
        val NETWORK = ExUnoCategory("Network")
        val STATUS = ExUnoCategory("Status")
        val USER_CONFIGURATION = ExUnoCategory("User Configuration")
    }
}

enum class ExUnoUnit { UNITLESS, SESSIONS, MILLISECONDS, SECONDS, PERCENT, CONNECTIONS, BYTES, MINUTES }

enum class ExUnoDataType {
    STRING, INTEGER, FLOAT, BOOLEAN;

    val isFloat get() = this == FLOAT
}

/** Logs the seconds between captureTime(key) and logSecondsSince(key); keys may come from any thread. */
/** Timers are kept per thread: the same key may be timed on several threads at once. */
object ExUnoTimer {
    private val starts = ThreadLocal.withInitial { HashMap<String, Long>() }

    fun captureTime(key: String) {
        starts.get()[key] = System.nanoTime()
    }

    fun logSecondsSince(key: String) {
        val start = starts.get().remove(key) ?: return ExUnoLogger.warn("No timer was started for [$key].")
        ExUnoLogger.debug("[$key] took %.3f seconds.".format((System.nanoTime() - start) / 1e9))
    }
}
