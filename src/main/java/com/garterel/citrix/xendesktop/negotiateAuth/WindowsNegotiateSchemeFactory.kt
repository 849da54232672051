package com.garterel.citrix.xendesktop.negotiateAuth

import org.apache.http.annotation.Contract
import org.apache.http.annotation.ThreadingBehavior
import org.apache.http.auth.AuthScheme
import org.apache.http.auth.AuthSchemeProvider
import org.apache.http.protocol.HttpContext

/**
 * Factory that creates a [WindowsNegotiateScheme] for the Negotiate scheme.
 *
 * @property servicePrincipalName The service principal name passed to the scheme
 */
@Contract(threading = ThreadingBehavior.IMMUTABLE)
class WindowsNegotiateSchemeFactory(private val servicePrincipalName: String?) : AuthSchemeProvider {

    /**
     * A fresh scheme on every call, always named "Negotiate" whatever the context.
     */
    override fun create(context: HttpContext): AuthScheme {
        return WindowsNegotiateScheme("Negotiate", servicePrincipalName)
    }
}
