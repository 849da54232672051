/*
 * Sets up TLS for an Apache HttpClientBuilder. HttpsTrustManager forwards each client check,
 * server check and issuer query to the platform's default X509 trust manager. useDefaultSSL builds
 * a TLS context over one shared HttpsTrustManager, pairs it with the library's default host name
 * verifier and installs the socket factory on the builder.
 */
package com.garterel.kwinrm

import org.apache.http.conn.ssl.SSLConnectionSocketFactory
import org.apache.http.impl.client.HttpClientBuilder

import java.security.KeyManagementException
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.cert.X509Certificate

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class HttpsTrustManager : X509TrustManager {
  override fun checkClientTrusted(x509Certificates: Array<X509Certificate>,
                                  authType: String) {
    defaultTrustManager.checkClientTrusted(x509Certificates, authType)
  }

  override fun checkServerTrusted(x509Certificates: Array<X509Certificate>,
                                  authType: String) {
    defaultTrustManager.checkServerTrusted(x509Certificates, authType)
  }

  override fun getAcceptedIssuers(): Array<X509Certificate> {
    return defaultTrustManager.acceptedIssuers
  }

  companion object {
    private var trustManagers: Array<TrustManager>? = null

    /**
     * This is lazy, so the trust store loads only when a check or issuer query first needs it.
     */
    private val defaultTrustManager: X509TrustManager by lazy {
      val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
      // A null KeyStore makes the factory use the platform's default trust store.
      factory.init(null as KeyStore?)
      // This throws NoSuchElementException if the factory offers no X509 trust manager.
      factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    // Makes the client check server certificates and host names against the platform defaults
    fun useDefaultSSL(client: HttpClientBuilder) {

      val verifier: HostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier()

      var context: SSLContext? = null
      // The array lives in the companion, so every later call reuses the same instance.
      if (trustManagers == null) {
        trustManagers = arrayOf(HttpsTrustManager())
      }

      try {
        context = SSLContext.getInstance("TLS")
        context!!.init(null, trustManagers, SecureRandom())
      } catch (e: NoSuchAlgorithmException) {
        e.printStackTrace()
      } catch (e: KeyManagementException) {
        e.printStackTrace()
      }

      val sslSocketFactory = SSLConnectionSocketFactory(context, verifier)
      client.setSSLSocketFactory(sslSocketFactory)
    }
  }
}
