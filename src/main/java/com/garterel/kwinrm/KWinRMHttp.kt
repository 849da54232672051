/*
 * Posts each WS-Man envelope to config's host, port and endpoint with one auth scheme chosen by
 * AuthMethod: Basic, NTLM sent under the Negotiate name, or Kerberos through SPNEGO. The HTTP
 * client is built once on first use. Every request goes through the same HttpClientContext. For
 * Kerberos, runRequest first performs a fresh JAAS login and then runs the request inside
 * Subject.doAs. SPNegoSchemeFactory then draws the ticket from that Subject. Responses come back
 * buffered with their connection already released.
 */
package com.garterel.kwinrm

import org.apache.http.Header
import org.apache.http.HttpRequest
import org.apache.http.HttpResponse
import org.apache.http.auth.AuthSchemeProvider
import org.apache.http.auth.AuthScope
import org.apache.http.auth.Credentials
import org.apache.http.auth.KerberosCredentials
import org.apache.http.auth.NTCredentials
import org.apache.http.auth.UsernamePasswordCredentials
import org.apache.http.client.config.AuthSchemes
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.methods.HttpPost
import org.apache.http.client.protocol.HttpClientContext
import org.apache.http.config.RegistryBuilder
import org.apache.http.conn.ssl.NoopHostnameVerifier
import org.apache.http.conn.ssl.SSLConnectionSocketFactory
import org.apache.http.conn.ssl.TrustAllStrategy
import org.apache.http.entity.BufferedHttpEntity
import org.apache.http.entity.StringEntity
import org.apache.http.impl.auth.BasicSchemeFactory
import org.apache.http.impl.auth.NTLMScheme
import org.apache.http.impl.auth.SPNegoSchemeFactory
import org.apache.http.impl.client.BasicCredentialsProvider
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClients
import org.apache.http.message.BasicHeader
import org.apache.http.ssl.SSLContexts

import java.security.PrivilegedExceptionAction

import javax.security.auth.Subject
import javax.security.auth.callback.CallbackHandler
import javax.security.auth.callback.NameCallback
import javax.security.auth.callback.PasswordCallback
import javax.security.auth.login.AppConfigurationEntry
import javax.security.auth.login.Configuration
import javax.security.auth.login.LoginContext

/**
 * Posts WS-Man envelopes to the host's endpoint. The client is built on first use and kept, with one
 * context, so NTLM's connection-bound handshake and later requests share its connections. A
 * Kerberos login failure escapes as the LoginException KWinRMRequest maps.
 */
class KWinRMHttp(val config: KWinRMConfig, val timeout: Int) {

    // NTLM goes under Negotiate too, the only scheme a WinRM listener offers it in.
    private val scheme = if (config.authMethod == AuthMethod.BASIC) AuthSchemes.BASIC else AuthSchemes.SPNEGO

    /**
     * Passed to every execute, so auth state and the connection it was negotiated on carry over to
     * the next call.
     */
    private val context = HttpClientContext.create()

    /**
     * Timeouts are given in seconds and converted to milliseconds. For example, timeout 60 gives
     * 60000 ms for connect and connection request and 65000 ms for the socket.
     */
    private val client: CloseableHttpClient by lazy {
        val builder = HttpClients.custom()
            .setDefaultRequestConfig(RequestConfig.custom()
                .setConnectTimeout(timeout * 1000)
                .setConnectionRequestTimeout(timeout * 1000)
                // A little longer than the OperationTimeout, so the server's timeout fault comes first
                .setSocketTimeout((timeout + 5) * 1000)
                .setTargetPreferredAuthSchemes(listOf(scheme))
                .build())
            .setDefaultAuthSchemeRegistry(RegistryBuilder.create<AuthSchemeProvider>().register(scheme,
                when (config.authMethod) {
                    // Each provider is registered under scheme, so Basic sits under "Basic" and
                    // both NTLM and Kerberos sit under "Negotiate".
                    AuthMethod.BASIC -> BasicSchemeFactory()
                    AuthMethod.NTLM -> AuthSchemeProvider { NegotiateNTLMScheme() }
                    // The arguments are stripPort true and useCanonicalHostname false, so the
                    // service name uses the host as written, without its port.
                    AuthMethod.KERBEROS -> SPNegoSchemeFactory(true, false)
                }).build())
            .setDefaultCredentialsProvider(BasicCredentialsProvider().apply {
                // AuthScope.ANY offers the same credentials to every host and realm.
                setCredentials(AuthScope.ANY, when (config.authMethod) {
                    AuthMethod.BASIC -> UsernamePasswordCredentials(config.user, config.password)
                    // The workstation is null and the domain comes from config.
                    AuthMethod.NTLM -> NTCredentials(config.user, config.password, null, config.domain)
                    // No GSS credential: the ticket comes from the Subject of Subject.doAs
                    AuthMethod.KERBEROS -> KerberosCredentials(null)
                })
            })
        // Plain HTTP keeps the builder's default socket factories.
        if (config.https) {
            if (config.trustAll) {
                // Accepts any certificate and skips the host name check.
                builder.setSSLSocketFactory(SSLConnectionSocketFactory(
                    SSLContexts.custom().loadTrustMaterial(TrustAllStrategy.INSTANCE).build(), NoopHostnameVerifier.INSTANCE))
            } else {
                // Certificate checking is left to HttpsTrustManager.useDefaultSSL.
                HttpsTrustManager.useDefaultSSL(builder)
            }
        }
        builder.build()
    }

    /**
     * The response's entity is buffered and its connection released, so the caller only reads it.
     */
    fun runRequest(xml: String): HttpResponse {
        val post = HttpPost("${if (config.https) "https" else "http"}://${config.host}:${config.port}/${config.endpoint}")
        // The SOAP 1.2 content type declares UTF-8, the same charset the entity is encoded with.
        post.entity = StringEntity(xml, Charsets.UTF_8).apply { setContentType("application/soap+xml;charset=UTF-8") }
        // A lambda, so the same request can run directly or inside doAs.
        val execute = {
            client.execute(post, context).apply {
                // Buffering must come before close(); otherwise the body's stream would be gone
                // once the connection is released.
                entity?.let { entity = BufferedHttpEntity(it) }
                close()
            }
        }
        // login() runs outside doAs on every Kerberos request, so a LoginException reaches the
        // caller unwrapped.
        return if (config.authMethod == AuthMethod.KERBEROS) {
            // Subject.doAs wraps checked exceptions thrown by the action, such as an IOException,
            // in PrivilegedActionException.
            Subject.doAs(login(), PrivilegedExceptionAction { execute() })
        } else {
            execute()
        }
    }

    /**
     * The properties set here are JVM-wide, so they also apply to any other Kerberos use in the
     * process.
     */
    private fun login(): Subject {
        // Without a krb5 file or a KDC the JVM's own Kerberos configuration applies.
        if (config.useKrb5File) {
            // A krb5 file takes precedence; realm and KDC are only applied when both are
            // non-blank.
            System.setProperty("java.security.krb5.conf", config.krb5File)
        } else if (config.realm.isNotBlank() && config.kdc.isNotBlank()) {
            System.setProperty("java.security.krb5.realm", config.realm)
            System.setProperty("java.security.krb5.kdc", config.kdc)
        }
        val principal = if ("@" in config.user || config.realm.isBlank()) config.user else "${config.user}@${config.realm}"
        // An in-memory JAAS configuration that returns the same single required Krb5LoginModule
        // entry for any name. refreshKrb5Config makes the module reread the Kerberos settings set
        // above.
        val jaas = object : Configuration() {
            override fun getAppConfigurationEntry(name: String) = arrayOf(AppConfigurationEntry(
                "com.sun.security.auth.module.Krb5LoginModule", AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                mapOf("principal" to principal, "refreshKrb5Config" to "true")))
        }
        // Answers the login module's name and password prompts and ignores any other callback.
        val handler = CallbackHandler { callbacks ->
            callbacks.forEach {
                when (it) {
                    is NameCallback -> it.name = principal
                    is PasswordCallback -> it.password = config.password.toCharArray()
                }
            }
        }
        // Each call logs in with a new Subject; a rejected login throws from login() before the
        // Subject is returned.
        return LoginContext("KWinRM", Subject(), handler, jaas).apply { login() }.subject
    }

    /**
     * NTLM under the scheme name Negotiate: it answers `Negotiate <token>` challenges and sends
     * `Authorization: Negotiate <token>`.
     */
    private class NegotiateNTLMScheme : NTLMScheme() {
        /**
         * The name must be "Negotiate" so that it matches both the registry key and the server's
         * challenge.
         */
        override fun getSchemeName(): String = AuthSchemes.SPNEGO

        /**
         * Only the first "NTLM" is replaced: "NTLM <token>" becomes "Negotiate <token>", and the
         * header name is kept.
         */
        override fun authenticate(credentials: Credentials, request: HttpRequest): Header =
            super.authenticate(credentials, request).let { BasicHeader(it.name, it.value.replaceFirst("NTLM", schemeName)) }
    }
}
