package com.garterel.citrix.xendesktop.definitions

import com.garterel.exuno.definition.EnumParameterDefinition
import com.garterel.exuno.definition.IParameterDefinition
import com.garterel.exuno.definition.SslParameterDefinition
import com.garterel.exuno.logging.ExUnoLogger
import com.garterel.exuno.result.ITestResult

/**
 * The set of valid values is fixed at construction. The override of every public way to add valid
 * values throws, so callers cannot widen or change the SSL choice.
 */
class SimpleSslParameterDefinition
/**
 * Constructor which sets the parameter name as well as the [IParameterDefinition.type] to IParameterDefinition.Type.STRING.
 *
 *
 * Additionally, the valid values are set to SSL and NO_SSL, with NO_SSL as the default value.
 *
 * @param parameterName The name of this [IParameterDefinition].
 */
(val parameterName: String?) : EnumParameterDefinition(parameterName) {

    companion object {
        val SSL = "SSL"
        val NO_SSL = "No SSL"
    }

    init {
        type = IParameterDefinition.Type.STRING
        // This must call super. A plain call would dispatch to the override below and throw
        // UnsupportedOperationException during construction.
        super.withValidValues(SSL, NO_SSL)
        // The default is one of the two values registered just above.
        defaultValue = NO_SSL
    }

    override fun withValidValue(validValue: String?): SslParameterDefinition? {
        throw UnsupportedOperationException()
    }

    override fun withValidValues(vararg validValues: String): SslParameterDefinition? {
        throw UnsupportedOperationException()
    }

    override fun withValidValues(validValues: Set<String>?): SslParameterDefinition? {
        throw UnsupportedOperationException()
    }

    override fun validate(value: String?): ITestResult? {
        ExUnoLogger.trace("Validating SSL Parameter: $parameterName")
        return super.validate(value)
    }

}
