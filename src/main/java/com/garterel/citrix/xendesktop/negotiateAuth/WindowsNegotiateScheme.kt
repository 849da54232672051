/*
 * Runs a client-side Windows SSPI handshake for HttpClient. The first authenticate call turns the
 * CurrentWindowsCredentials into an outbound credentials handle and calls
 * InitializeSecurityContext with no input token. Each later call decodes the challenge that
 * parseChallenge stored and feeds it back into the current context. clientCred, sspiContext,
 * continueNeeded and challenge carry the handshake from one call to the next. dispose frees the
 * native handles and resets that state when a round returns SEC_E_OK, on any failure and on
 * finalization.
 */
package com.garterel.citrix.xendesktop.negotiateAuth

import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.platform.win32.Secur32
import com.sun.jna.platform.win32.Sspi
import com.sun.jna.platform.win32.Win32Exception
import com.sun.jna.platform.win32.WinError
import com.sun.jna.ptr.IntByReference
import org.apache.http.Header
import org.apache.http.HttpRequest
import org.apache.http.auth.AUTH
import org.apache.http.auth.AuthenticationException
import org.apache.http.auth.Credentials
import org.apache.http.auth.InvalidCredentialsException
import org.apache.http.client.protocol.HttpClientContext
import org.apache.http.impl.auth.AuthSchemeBase
import org.apache.http.message.BasicHeader
import org.apache.http.protocol.HttpContext
import org.apache.http.util.CharArrayBuffer
import java.util.Base64

/**
 * NTLM or Negotiate over Windows SSPI, as httpclient-win's WindowsNegotiateScheme does it, but with
 * the identity of the [CurrentWindowsCredentials] that [WindowsCredentialsProvider] hands out
 * instead of the current Windows logon. Windows only.
 *
 * @property scheme "NTLM" or "Negotiate"
 * @property servicePrincipalName The SPN to authenticate to; null means HTTP/ and the target host
 */
class WindowsNegotiateScheme(private val scheme: String, private val servicePrincipalName: String?) : AuthSchemeBase() {
    /**
     * Null until the first authenticate. While it is set, authenticate takes the continuation
     * branches and parseChallenge treats an empty challenge as the server starting over.
     */
    private var clientCred: Sspi.CredHandle? = null
    /**
     * getToken replaces this with a fresh handle on every round and passes the previous one in as
     * the context to continue.
     */
    private var sspiContext: Sspi.CtxtHandle? = null
    /**
     * Starts true, so isComplete is false before any round. It becomes false only after a round
     * ends in SEC_E_OK or fails.
     */
    private var continueNeeded = true
    /**
     * The trimmed text after the scheme name in the latest challenge header. It is empty when the
     * server's first challenge carries no token.
     */
    private var challenge: String? = null

    override fun getSchemeName() = scheme
    override fun getParameter(name: String?): String? = null
    override fun getRealm(): String? = null
    /**
     * True tells HttpClient that the handshake belongs to one connection, so the rounds must stay
     * on it.
     */
    override fun isConnectionBased() = true
    override fun isComplete() = !continueNeeded

    override fun parseChallenge(buffer: CharArrayBuffer, beginIndex: Int, endIndex: Int) {
        challenge = buffer.substringTrimmed(beginIndex, endIndex)
        // An empty challenge in the middle of a handshake means the server started over.
        if (challenge!!.isEmpty() && clientCred != null) {
            // The native handles are freed before the throw so they do not outlive the broken
            // handshake.
            dispose()
            throw RuntimeException("Unexpected token")
        }
    }

    @Deprecated("Use authenticate(Credentials, HttpRequest, HttpContext)")
    override fun authenticate(credentials: Credentials, request: HttpRequest): Header = authenticate(credentials, request, null)

    /**
     * The first call checks the credential type, acquires the handle and makes the first token.
     * Later calls need a non-empty challenge and continue the context with it. The header value is
     * the scheme, a space and the Base64 token, for example "Negotiate <token>".
     */
    override fun authenticate(credentials: Credentials, request: HttpRequest, context: HttpContext?): Header {
        val response = try {
            if (clientCred == null) {
                if (credentials !is CurrentWindowsCredentials) {
                    // This check runs before any native call. The catch below still disposes and
                    // marks the scheme complete.
                    throw InvalidCredentialsException("Credentials cannot be used for $scheme authentication: ${credentials.javaClass.name}")
                }
                clientCred = acquireCredentialsHandle(credentials)
                // No input context and no input token, which starts a new security context.
                getToken(null, null, getServicePrincipalName(context))
            } else if (challenge.isNullOrEmpty()) {
                // A handle exists but the server sent no token, so there is nothing to continue
                // the context with.
                throw AuthenticationException("Authentication Failed")
            } else {
                // A malformed Base64 challenge throws IllegalArgumentException here, which the
                // catch rethrows unchanged after dispose.
                getToken(sspiContext, Sspi.SecBufferDesc(Sspi.SECBUFFER_TOKEN, Base64.getDecoder().decode(challenge)),
                        getServicePrincipalName(context))
            }
        } catch (e: Exception) {
            dispose()
            // This must follow dispose, which sets continueNeeded back to true; the order leaves
            // isComplete reporting true.
            continueNeeded = false
            // Only Win32Exception is wrapped as an AuthenticationException; every other exception
            // is rethrown as it is.
            throw if (e is Win32Exception) AuthenticationException("Authentication Failed", e) else e
        }
        // isProxy comes from AuthSchemeBase and picks Proxy-Authorization instead of
        // Authorization.
        return BasicHeader(if (isProxy) AUTH.PROXY_AUTH_RESP else AUTH.WWW_AUTH_RESP, "$scheme $response")
    }

    /**
     * Acquires an outbound handle for the given user, domain and password (SEC_WINNT_AUTH_IDENTITY).
     */
    private fun acquireCredentialsHandle(credentials: CurrentWindowsCredentials): Sspi.CredHandle {
        val identity = AuthIdentity(credentials.username, credentials.domain, credentials.getPassword())
        // write() copies the Kotlin fields into the structure's native memory before its pointer
        // is handed to SSPI.
        identity.write()
        val handle = Sspi.CredHandle()
        // The principal is null and the scheme name is the package. A status other than SEC_E_OK
        // becomes a Win32Exception, which authenticate catches.
        ensureOk(Secur32.INSTANCE.AcquireCredentialsHandle(null, scheme, Sspi.SECPKG_CRED_OUTBOUND, null,
                identity.pointer, null, null, handle, Sspi.TimeStamp()))
        return handle
    }

    /**
     * An explicit SPN wins. Otherwise the result is "HTTP/" plus the proxy or target host name,
     * for example "HTTP/host01". It is null when the context names no host.
     */
    private fun getServicePrincipalName(context: HttpContext?): String? {
        if (servicePrincipalName != null) return servicePrincipalName
        val clientContext = HttpClientContext.adapt(context)
        // In the else branch, the context's target host comes first and the route's target host is
        // the fallback.
        val host = if (isProxy) clientContext.httpRoute?.proxyHost else clientContext.targetHost ?: clientContext.httpRoute?.targetHost
        return host?.let { "HTTP/${it.hostName}" }
    }

    private fun getToken(continueCtx: Sspi.CtxtHandle?, continueToken: Sspi.SecBufferDesc?, targetName: String?): String {
        val token = Sspi.SecBufferDesc(Sspi.SECBUFFER_TOKEN, Sspi.MAX_TOKEN_SIZE)
        sspiContext = Sspi.CtxtHandle()
        // The flags ask for delegation and mutual authentication; the output token is written into
        // token.
        val rc = Secur32.INSTANCE.InitializeSecurityContext(clientCred, continueCtx, targetName,
                Sspi.ISC_REQ_DELEGATE or Sspi.ISC_REQ_MUTUAL_AUTH, 0, Sspi.SECURITY_NATIVE_DREP, continueToken, 0,
                sspiContext, token, IntByReference(), null)
        when (rc) {
            // The server must answer with another token, so both handles are kept for the next
            // round.
            WinError.SEC_I_CONTINUE_NEEDED -> continueNeeded = true
            WinError.SEC_E_OK -> { dispose(); continueNeeded = false } // the context is not kept
            else -> { dispose(); throw Win32Exception(rc) }
        }
        return Base64.getEncoder().encodeToString(token.bytes)
    }

    /**
     * Each handle is freed only if it is set and non-null, and then the fields are cleared, so
     * later calls find nothing to free.
     */
    private fun dispose() {
        clientCred?.takeUnless { it.isNull }?.let { ensureOk(Secur32.INSTANCE.FreeCredentialsHandle(it)) }
        sspiContext?.takeUnless { it.isNull }?.let { ensureOk(Secur32.INSTANCE.DeleteSecurityContext(it)) }
        // With clientCred cleared and this flag reset, the next authenticate starts a new
        // handshake.
        continueNeeded = true
        clientCred = null
        sspiContext = null
    }

    private fun ensureOk(rc: Int) {
        if (rc != WinError.SEC_E_OK) throw Win32Exception(rc)
    }

    /**
     * Frees the handles if the scheme is dropped in the middle of a handshake.
     */
    protected fun finalize() = dispose()

    /**
     * SEC_WINNT_AUTH_IDENTITY_W, which jna-platform 4.5.2 does not declare. Lengths exclude the
     * terminating null; Flags 2 is SEC_WINNT_AUTH_IDENTITY_UNICODE.
     */
    class AuthIdentity(user: String, domain: String, password: String) : Structure() {
        @JvmField var User = WString(user)
        // String.length counts UTF-16 units, which matches the character counts of the wide-string
        // identity.
        @JvmField var UserLength = user.length
        @JvmField var Domain = WString(domain)
        @JvmField var DomainLength = domain.length
        @JvmField var Password = WString(password)
        @JvmField var PasswordLength = password.length
        @JvmField var Flags = 2

        // JNA lays out native memory in this order, so it must match the C structure's field
        // order.
        override fun getFieldOrder() = listOf("User", "UserLength", "Domain", "DomainLength", "Password", "PasswordLength", "Flags")
    }
}
