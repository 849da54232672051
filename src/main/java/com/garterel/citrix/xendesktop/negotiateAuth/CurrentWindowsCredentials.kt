package com.garterel.citrix.xendesktop.negotiateAuth

import org.apache.http.annotation.Contract
import org.apache.http.annotation.ThreadingBehavior
import org.apache.http.auth.Credentials
import java.io.Serializable
import java.security.Principal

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
     * Every instance returns the same hash, matching equals below, which ignores all fields.
     */
    override fun hashCode(): Int {
        return javaClass.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        // Any two instances compare equal, whatever their username, password or domain.
        return this === other || (other != null && javaClass == other.javaClass)
    }

    override fun toString(): String {
        return currentUsername
    }
    override fun getName(): String = currentUsername

    companion object {
        private const val serialVersionUID = 4361166468529298170L
    }
}
