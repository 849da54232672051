// Stands in for the monitoring host's SDK: the connection parameter schema and its validation.
package com.garterel.exuno.definition

import com.garterel.exuno.request.ConnectionInfo
import com.garterel.exuno.result.ExUnoTestConnectionResult
import com.garterel.exuno.result.ExUnoTestResult
import com.garterel.exuno.result.ITestConnectionResult
import com.garterel.exuno.result.ITestResult

interface IParameterDefinition {
    enum class Type { STRING, INTEGER, BOOLEAN, ENUM }

    val name: String
    val type: Type
    val optional: Boolean
    val defaultValue: String?
    val description: String

    /** A result naming the parameter; value is null when the setting is absent. */
    fun validate(value: String?): ITestResult?
}

class ConnectionInfoDefinition {
    val parameters = mutableListOf<IParameterDefinition>()

    fun with(parameter: IParameterDefinition?): ConnectionInfoDefinition = apply { parameter?.let { parameters += it } }

    /** Checks the settings as given (before defaults): one critical result per parameter. */
    fun validate(info: ConnectionInfo): ITestConnectionResult = ExUnoTestConnectionResult().apply {
        parameters.forEach { p -> p.validate(if (info.has(p.name)) info.get(p.name) else null)?.let { addCriticalResult(it) } }
    }
}

/** A text parameter, required until made optional. */
open class ParameterDefinition(name: String?) : IParameterDefinition {
    override val name: String = checkNotNull(name) { "A parameter needs a name." }
    override var type = IParameterDefinition.Type.STRING
        protected set
    override var optional = false
        protected set
    override var defaultValue: String? = null
        protected set
    override var description = ""
        protected set

    open fun asOptional(): ParameterDefinition = apply { optional = true }

    open fun asOptionalWithDefault(value: String): ParameterDefinition = apply { optional = true; defaultValue = value }

    fun withDescription(text: String): ParameterDefinition = apply { description = text }

    override fun validate(value: String?): ITestResult? {
        val problem = if (value == null) "$name is required but not set".takeUnless { optional } else problem(value)
        return ExUnoTestResult(name, name, problem == null, problem ?: if (value == null) "$name is not set" else "$name is valid")
    }

    /** What is wrong with a value that is set, or null. */
    protected open fun problem(value: String): String? = "$name is required but empty".takeIf { !optional && value.isBlank() }
}

open class IntegerParameterDefinition(name: String) : ParameterDefinition(name) {
    init {
        type = IParameterDefinition.Type.INTEGER
    }

    open fun asOptionalWithDefault(value: Int): IntegerParameterDefinition = apply { asOptionalWithDefault(value.toString()) }

    override fun problem(value: String): String? = if (value.toIntOrNull() == null) "$name must be an integer, not [$value]" else null
}

class BoundedIntegerParameterDefinition(name: String) : IntegerParameterDefinition(name) {
    var min: Int? = null
        private set
    var max: Int? = null
        private set

    override fun asOptionalWithDefault(value: Int): BoundedIntegerParameterDefinition = apply { super.asOptionalWithDefault(value) }

    fun withMin(min: Int) = apply { this.min = min }

    fun withMax(max: Int) = apply { this.max = max }

    override fun problem(value: String): String? = super.problem(value) ?: value.toInt().let {
        if (min?.let { m -> it < m } == true || max?.let { m -> it > m } == true) "$name must lie between ${min ?: "any"} and ${max ?: "any"}, not [$value]" else null
    }
}

class BooleanParameterDefinition(name: String) : ParameterDefinition(name) {
    init {
        type = IParameterDefinition.Type.BOOLEAN
    }

    fun asOptionalWithDefault(value: Boolean): BooleanParameterDefinition = apply { asOptionalWithDefault(value.toString()) }

    override fun problem(value: String): String? =
            if (value.lowercase().toBooleanStrictOrNull() == null) "$name must be true or false, not [$value]" else null
}

/** A text parameter restricted to its valid values. */
open class EnumParameterDefinition(name: String?) : ParameterDefinition(name) {
    val validValues = linkedSetOf<String>()

    init {
        type = IParameterDefinition.Type.ENUM
    }

    override fun asOptionalWithDefault(value: String): EnumParameterDefinition = apply { super.asOptionalWithDefault(value) }

    open fun withValidValue(validValue: String?): EnumParameterDefinition? = apply { validValue?.let { validValues += it } }

    open fun withValidValues(vararg validValues: String): EnumParameterDefinition? = apply { this.validValues += validValues }

    open fun withValidValues(validValues: Set<String>?): EnumParameterDefinition? = apply { validValues?.let { this.validValues += it } }

    override fun problem(value: String): String? =
            super.problem(value) ?: if (value !in validValues) "$name must be one of $validValues, not [$value]" else null
}

/** The SSL choice of a PowerShell connection. */
class SslParameterDefinition(name: String) : EnumParameterDefinition(name) {
    init {
        validValues += listOf("Verify", "No Verify", "No SSL")
    }
}
