package com.garterel.citrix.xendesktop.negotiateAuth

import com.garterel.citrix.xendesktop.org.apache.http.annotation.Contract
import com.garterel.citrix.xendesktop.org.apache.http.annotation.ThreadingBehavior
import com.garterel.citrix.xendesktop.org.apache.http.auth.AuthScheme
import com.garterel.citrix.xendesktop.org.apache.http.auth.AuthSchemeProvider
import com.garterel.citrix.xendesktop.org.apache.http.protocol.HttpContext

/**
 * Factory that creates a [WindowsNegotiateScheme] for the NTLM scheme.
 *
 * @property servicePrincipalName The service principal name passed to the scheme
 */
@Contract(threading = ThreadingBehavior.IMMUTABLE)
class WindowsNTLMSchemeFactory(private val servicePrincipalName: String?) : AuthSchemeProvider {

    /**
     * A fresh scheme on every call, always named "NTLM" whatever the context; the service
     * principal name may be null and is passed through unchanged.
     */
    override fun create(context: HttpContext): AuthScheme {
        return WindowsNegotiateScheme("NTLM", servicePrincipalName)
    }
}
