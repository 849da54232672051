package com.garterel.citrix.xendesktop.negotiateAuth

import org.apache.http.client.methods.CloseableHttpResponse
import org.apache.olingo.client.api.ODataClient
import org.apache.olingo.client.api.communication.response.ODataRetrieveResponse
import org.apache.olingo.client.api.domain.ClientEntitySet
import org.apache.olingo.client.core.communication.response.AbstractODataResponse
import org.apache.olingo.commons.api.format.ContentType
import java.net.URI

/**
 * Olingo's entity set request without its own HTTP call: turns the [response] that the project's
 * HTTP client already received for [uri] into an [ODataRetrieveResponse].
 */
class ODataEntitySetRequestImpl(private val client: ODataClient, uri: URI, private val response: CloseableHttpResponse) {

    /**
     * As with Olingo's own request, the entity set is only parsed, by the response's content type,
     * when the body is first read.
     */
    fun execute(): ODataRetrieveResponse<ClientEntitySet> =
        object : AbstractODataResponse(client, null, response), ODataRetrieveResponse<ClientEntitySet> {
            private val entitySet by lazy {
                try { client.reader.readEntitySet(rawResponse, ContentType.parse(contentType)) } finally { close() }
            }

            override fun getBody(): ClientEntitySet = entitySet

            // The caller owns the HTTP client; the inherited close() would hand a null one to the factory.
            override fun close() = closeHttpResponse()
        }
}
