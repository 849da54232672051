package com.garterel.citrix.xendesktop.negotiateAuth

import org.apache.http.annotation.Contract
import org.apache.http.annotation.ThreadingBehavior
import org.apache.http.auth.AuthScope
import org.apache.http.auth.Credentials
import org.apache.http.client.CredentialsProvider
import org.apache.http.util.Args

/**
 * This credentials provider is responsible for being a 'decorator' of sorts when calling for credentials for a target.
 *
 * @property provider The original provider
 * @property oDataUsername OData API username
 * @property oDataPassword OData API password
 * @property oDataDomain OData API domain
 */
@Contract(threading = ThreadingBehavior.SAFE)
class WindowsCredentialsProvider(
    provider: CredentialsProvider,
    private val oDataUsername : String,
    private val oDataPassword : String,
    private val oDataDomain : String
) : CredentialsProvider {
    /**
     * The wrapped provider, used for every scheme other than NTLM and Negotiate
     */
    private val provider : CredentialsProvider

    init {
        // Throws IllegalArgumentException at construction if a null provider is passed.
        this.provider = Args.notNull(provider, "Credentials provider")
    }


    /**
     * This function will interrupt getting a credential for the OData endpoint and intercept the returned value with a Current User credential.
     *
     * For the NTLM and Negotiate schemes the configured OData credentials are always returned.
     */
    override fun getCredentials(authScope: AuthScope): Credentials {
        // Scheme match is case-insensitive; a null scheme matches neither and falls through to the
        // wrapped provider. A new credential is built on each call, and the wrapped provider is
        // never consulted for these two schemes.
        if (authScope.scheme.equals("NTLM", ignoreCase = true) || authScope.scheme.equals("Negotiate", ignoreCase = true)) {
            return CurrentWindowsCredentials(
                oDataUsername,
                oDataPassword,
                oDataDomain
            )
        }

        return provider.getCredentials(authScope)
    }

    /**
     * Stored credentials go only to the wrapped provider, so they never change what NTLM or
     * Negotiate receive.
     */
    override fun setCredentials(authScope: AuthScope, credentials: Credentials) {
        provider.setCredentials(authScope, credentials)
    }

    override fun clear() {
        provider.clear()
    }
}
