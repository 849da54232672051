package com.garterel.citrix.xendesktop.negotiateAuth

import org.apache.http.annotation.Contract
import org.apache.http.annotation.ThreadingBehavior
import org.apache.http.auth.Credentials
import java.io.Serializable
import java.security.Principal
import java.util.Objects

/**
 * Replacement class for [org.apache.http.auth.NTCredentials] that is handed out by
 * [WindowsCredentialsProvider] for NTLM and Negotiate authentication.
 *
 * @param username Windows username
 * @param password Windows password
 * @param domain The Windows domain
 */
@Contract(threading = ThreadingBehavior.IMMUTABLE)
class CurrentWindowsCredentials(
    val username : String,
    private val password: String,
    val domain: String
) : Credentials, Serializable, Principal {
    /**
     * The user in the form domain\username
     */
    val currentUsername: String = "$domain\\$username"

    /**
     * Returns this credential as its own principal
     */
    override fun getUserPrincipal(): Principal = this
    override fun getPassword(): String = password

    /**
     * Built from the username, password and domain, matching equals below.
     */
    override fun hashCode(): Int {
        return Objects.hash(username, password, domain)
    }

    override fun equals(other: Any?): Boolean {
        // Two instances compare equal only with the same username, password and domain.
        return this === other || (other is CurrentWindowsCredentials && username == other.username
                && password == other.password && domain == other.domain)
    }

    override fun toString(): String {
        return currentUsername
    }
    override fun getName(): String = currentUsername

    companion object {
        private const val serialVersionUID = 4361166468529298170L
    }
}
