/*
 * Holds the immutable settings for one remote management connection: target host and port,
 * transport security, credentials, authentication method and Kerberos details.
 */
package com.garterel.kwinrm

data class KWinRMConfig(
        val host: String,
        val port: Int,
        val https: Boolean,
        val trustAll: Boolean,
        val user: String,
        val password: String,
        val authMethod: AuthMethod,
        val domain: String,
        val realm: String,
        val kdc: String,
        val useKrb5File: Boolean,
        val krb5File: String,
        val endpoint: String
)
