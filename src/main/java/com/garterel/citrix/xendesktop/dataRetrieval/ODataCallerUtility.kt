/*
 * Builds HTTP clients and connection details for querying a remote OData monitoring service with
 * Windows-domain credentials. The constructor reads the username, password, domain, SSL choice and
 * port from XenDesktopConnectionInfo once, and every later call reuses those fields.
 * getCloseableHttpClient picks Accept and Content-Type headers from the request URI, an
 * authentication scheme from the OData version, and a timeout from the resource path through
 * getBaseURI and getTimeout. getServiceRoot builds the root URL that requests are made against,
 * and getHttpClientFactory hands the Olingo client an NTLM-authenticating factory.
 */
package com.garterel.citrix.xendesktop.dataRetrieval

import com.garterel.citrix.xendesktop.XenDesktopConnectionInfo
import com.garterel.citrix.xendesktop.XenDesktopConstants
import com.garterel.citrix.xendesktop.definitions.SimpleSslParameterDefinition
import com.garterel.citrix.xendesktop.negotiateAuth.WindowsCredentialsProvider
import com.garterel.citrix.xendesktop.negotiateAuth.WindowsNTLMSchemeFactory
import com.garterel.citrix.xendesktop.negotiateAuth.WindowsNegotiateSchemeFactory
import org.apache.http.auth.AuthSchemeProvider
import org.apache.http.auth.AuthScope
import org.apache.http.auth.NTCredentials
import org.apache.http.client.config.AuthSchemes
import org.apache.http.client.config.RequestConfig
import org.apache.http.config.RegistryBuilder
import org.apache.http.impl.client.BasicCredentialsProvider
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClientBuilder
import org.apache.http.impl.client.SystemDefaultCredentialsProvider
import org.apache.http.impl.client.WinHttpClients
import org.apache.http.message.BasicHeader
import org.apache.olingo.client.api.http.HttpClientFactory
import org.apache.olingo.client.core.http.NTLMAuthHttpClientFactory
import com.garterel.exuno.logging.ExUnoLogger

import java.net.URI

class ODataCallerUtility {

    private val ODATA_USERNAME: String;
    private val ODATA_PASSWORD: String;
    private val ODATA_DOMAIN: String;
    private val ODATA_HTTPS: Boolean;
    private val ODATA_PORT: Int?;
    private val httpClientFactory: HttpClientFactory

    /**
     * The `!!` calls make construction throw NullPointerException when the username, password or
     * domain is missing, so a built instance always has all three.
     */
    init{
        ODATA_USERNAME = XenDesktopConnectionInfo.getString(XenDesktopConstants.ODATA_USERNAME_CREDENTIAL_KEY)!!
        ODATA_PASSWORD = XenDesktopConnectionInfo.getString(XenDesktopConstants.ODATA_PASSWORD_CREDENTIAL_KEY)!!
        ODATA_DOMAIN = XenDesktopConnectionInfo.getString(XenDesktopConstants.ODATA_DOMAIN_CREDENTIAL_KEY)!!
        // HTTPS is on for every SSL setting except NO_SSL, including when the setting is absent,
        // because null also differs from NO_SSL.
        ODATA_HTTPS = XenDesktopConnectionInfo.getString(XenDesktopConstants.ODATA_SSL_CONFIG) != SimpleSslParameterDefinition.NO_SSL
        // The port may be null; getServiceRoot then leaves it out of the URL.
        ODATA_PORT = XenDesktopConnectionInfo.getInteger(XenDesktopConstants.ODATA_PORT)

        // An empty workstation name is passed, so only user, password and domain identify the
        // caller.
        httpClientFactory = NTLMAuthHttpClientFactory(ODATA_USERNAME, ODATA_PASSWORD, "", ODATA_DOMAIN)
    }

    fun getCloseableHttpClient(oDataVersion: Int, uri: URI, resourceURI: String): CloseableHttpClient {
        // The list is mutable so the content-type headers chosen below can be appended before it
        // is handed to the builder.
        val defaultHeaders = mutableListOf(BasicHeader("OData-MaxVersion", "4.0"),
                BasicHeader("OData-Version", "4.0"))
        var httpClientBuilder: HttpClientBuilder = WinHttpClients.custom()
        val preferredAuthentication: Collection<String>?
        if (uri.toString().endsWith("/Data/")) {
            defaultHeaders.addAll(listOf(BasicHeader("Accept", "application/atomsvc+xml"),
                    BasicHeader("Content-Type", "application/atom+xml")))
        } else {
            defaultHeaders.addAll(listOf(BasicHeader("Accept", "application/atom+xml;type=feed"),
                    BasicHeader("Content-Type", "application/atom+xml;type=feed")))
        }
        // Only version 1 uses SPNEGO. Every other value, such as 2 or 4, takes the NTLM branch.
        if (oDataVersion == 1) {
            val windowsOdataV1Registry = RegistryBuilder.create<AuthSchemeProvider>()
                    .register(AuthSchemes.SPNEGO, WindowsNegotiateSchemeFactory(null))
                    .build()
            httpClientBuilder = httpClientBuilder.setDefaultAuthSchemeRegistry(windowsOdataV1Registry)
                    .setDefaultCredentialsProvider(WindowsCredentialsProvider(SystemDefaultCredentialsProvider(),
                            ODATA_USERNAME, ODATA_PASSWORD, ODATA_DOMAIN))
            preferredAuthentication = listOf(AuthSchemes.SPNEGO)
        } else{
            // With native Windows authentication available, NTLM runs through the Windows scheme
            // factory. Otherwise the builder keeps its default schemes and is given NTCredentials
            // valid for any host and realm.
            if (WinHttpClients.isWinAuthAvailable()) {
                val windowsODataV2Registry = RegistryBuilder.create<AuthSchemeProvider>()
                        .register(AuthSchemes.NTLM, WindowsNTLMSchemeFactory(null))
                        .build()
                httpClientBuilder = httpClientBuilder.setDefaultAuthSchemeRegistry(windowsODataV2Registry)
                        .setDefaultCredentialsProvider(WindowsCredentialsProvider(SystemDefaultCredentialsProvider(),
                                ODATA_USERNAME, ODATA_PASSWORD, ODATA_DOMAIN))
            } else {
                val credsProvider = BasicCredentialsProvider()
                credsProvider.setCredentials(AuthScope.ANY, NTCredentials(ODATA_USERNAME, ODATA_PASSWORD, "", ODATA_DOMAIN))
                httpClientBuilder = httpClientBuilder.setDefaultCredentialsProvider(credsProvider)
            }
            // The preferred scheme list is applied through the RequestConfig below, so it covers
            // both NTLM sub-branches.
            preferredAuthentication = listOf(AuthSchemes.NTLM)
        }

        //Set timeout
        var timeout: Int
        // getTimeout returns seconds and this converts them to milliseconds, so 30 becomes 30000.
        // The query is stripped first, so "Sessions?$top=5" uses the "Sessions" setting. Any
        // failure, such as an unset property, falls back to the default in milliseconds.
        try { timeout = getTimeout(getBaseURI(resourceURI)).toInt() * 1000 }
        catch (e: Exception) {
            timeout = XenDesktopConstants.DEFAULT_ODATA_TIMEOUT_MILLISECONDS.toInt()
        }

        // One value bounds both establishing the connection and waiting for data on it.
        val requestConfig = RequestConfig.custom()
                .setConnectTimeout(timeout)
                .setSocketTimeout(timeout)
                .setTargetPreferredAuthSchemes(preferredAuthentication)
                .build()

        return httpClientBuilder.setDefaultRequestConfig(requestConfig)
                .setDefaultHeaders(defaultHeaders)
                .build()

    }

    /**
     * Throws NullPointerException when the key has no integer value. getCloseableHttpClient
     * catches this, but other callers of getTimeout do not.
     */
    private fun getValueOrDefault(key: String): Long {
        return XenDesktopConnectionInfo.getInteger(key)!!.toLong()
    }

    fun getTimeout(baseUri: String): Long {
        // The base URI must equal a resource constant exactly. Any other string gets
        // DEFAULT_ODATA_TIMEOUT_SECONDS.
        val timeout: Long = if(baseUri == XenDesktopConstants.URI_APPLICATIONS) getValueOrDefault(XenDesktopConstants.PROPERTY_TIMEOUT_FOR_APPLICATIONS_IN_SECONDS)
        else if(baseUri == XenDesktopConstants.URI_APPLICATION_INSTANCES) getValueOrDefault(XenDesktopConstants.PROPERTY_TIMEOUT_FOR_APPLICATION_INSTANCES_IN_SECONDS)
        else if(baseUri == XenDesktopConstants.URI_CATALOGS) getValueOrDefault(XenDesktopConstants.PROPERTY_TIMEOUT_FOR_CATALOGS_IN_SECONDS)
        else if(baseUri == XenDesktopConstants.URI_CONNECTIONS) getValueOrDefault(XenDesktopConstants.PROPERTY_TIMEOUT_FOR_CONNECTIONS_IN_SECONDS)
        else if(baseUri == XenDesktopConstants.URI_CONNECTION_FAILURE_LOGS) getValueOrDefault(XenDesktopConstants.PROPERTY_TIMEOUT_FOR_CONNECTION_FAILURE_LOGS_IN_SECONDS)
        else if(baseUri == XenDesktopConstants.URI_DESKTOP_GROUPS) getValueOrDefault(XenDesktopConstants.PROPERTY_TIMEOUT_FOR_DESKTOP_GROUPS_IN_SECONDS)
        else if(baseUri == XenDesktopConstants.URI_HYPERVISORS) getValueOrDefault(XenDesktopConstants.PROPERTY_TIMEOUT_FOR_HYPERVISORS_IN_SECONDS)
        else if(baseUri == XenDesktopConstants.URI_LOAD_INDEXES) getValueOrDefault(XenDesktopConstants.PROPERTY_TIMEOUT_FOR_LOAD_INDEXES_IN_SECONDS)
        else if(baseUri == XenDesktopConstants.URI_MACHINE_FAILURE_LOGS) getValueOrDefault(XenDesktopConstants.PROPERTY_TIMEOUT_FOR_MACHINE_FAILURE_LOGS_IN_SECONDS)
        else if(baseUri == XenDesktopConstants.URI_MACHINES) getValueOrDefault(XenDesktopConstants.PROPERTY_TIMEOUT_FOR_MACHINES_IN_SECONDS)
        else if(baseUri == XenDesktopConstants.URI_SESSIONS) getValueOrDefault(XenDesktopConstants.PROPERTY_TIMEOUT_FOR_SESSIONS_IN_SECONDS)
        else if(baseUri == XenDesktopConstants.URI_USERS) getValueOrDefault(XenDesktopConstants.PROPERTY_TIMEOUT_FOR_USERS_IN_SECONDS)
        else XenDesktopConstants.DEFAULT_ODATA_TIMEOUT_SECONDS.toLong()

        ExUnoLogger.debug("User specified timeout for call to [$baseUri] is: [$timeout] seconds.")
        return timeout
    }

    fun getBaseURI(uri: String): String {
        // Keeps the text before the first "?", or the whole string when it has none:
        // "Machines?$filter=x" gives "Machines".
        return uri.split("?").first()
    }

    fun getHttpClientFactory(): HttpClientFactory {
        // The same factory is returned on every call; it was built once in init.
        return httpClientFactory
    }


    fun getServiceRoot(deliveryController: String, version: Int?): String {
        val scheme = if (ODATA_HTTPS) "https" else "http"
        val path = "/Citrix/Monitor/OData/v" + version + "/"
        return URI(scheme, null, deliveryController, ODATA_PORT ?: -1, path, null, null).toString()
    }
}
