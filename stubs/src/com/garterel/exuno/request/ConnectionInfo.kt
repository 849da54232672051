// Stands in for the monitoring host's SDK: the connection settings handed to a collector, kept as text.
package com.garterel.exuno.request

import com.garterel.exuno.definition.ConnectionInfoDefinition
import java.util.concurrent.ConcurrentHashMap

class ConnectionInfo(values: Map<String, String> = emptyMap()) {
    private val values = ConcurrentHashMap(values)

    /** The text of the key, "" when it is not set. */
    fun get(key: String): String = values[key] ?: ""

    fun getInteger(key: String): Int? = values[key]?.toIntOrNull()

    fun getBoolean(key: String): Boolean? = values[key]?.lowercase()?.toBooleanStrictOrNull()

    fun has(key: String): Boolean = values.containsKey(key)

    /** Sets each optional parameter left unset to its default, in place. */
    fun applyDefaults(definition: ConnectionInfoDefinition) = definition.parameters.forEach { p ->
        if (p.optional && !has(p.name)) p.defaultValue?.let { values[p.name] = it }
    }
}
