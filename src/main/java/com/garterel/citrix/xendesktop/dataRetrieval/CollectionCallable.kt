package com.garterel.citrix.xendesktop.dataRetrieval

import com.garterel.citrix.xendesktop.XenDesktopConnectionInfo
import com.garterel.citrix.xendesktop.XenDesktopConstants
import com.garterel.citrix.xendesktop.XenDesktopDataCollector
import com.garterel.citrix.xendesktop.negotiateAuth.ODataEntitySetRequestImpl
import org.apache.http.client.methods.CloseableHttpResponse
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.WinHttpClients
import org.apache.olingo.client.api.communication.response.ODataRetrieveResponse
import org.apache.olingo.client.api.domain.ClientEntity
import org.apache.olingo.client.api.domain.ClientEntitySet
import org.apache.olingo.client.core.ODataClientFactory
import org.apache.olingo.commons.api.format.ContentType
import org.apache.olingo.commons.api.http.HttpMethod
import com.garterel.exuno.common.ExUnoException
import com.garterel.exuno.common.ExUnoTimer
import com.garterel.exuno.logging.ExUnoLogger

import java.net.SocketTimeoutException
import java.net.URI
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException

/**
 * The Callable implementation that actually attempts to fetch results from the Citrix endpoint
 * @param lastSuccessfulDeliveryController The last Delivery Controller to be successfully contacted, or NOT_AVAILABLE if the last attempt was entirely unable to connect to a Delivery Controller
 * @param deliveryControllers The list of delivery controller hosts or IP Addresses (or a combination) in the preferred attempt order.  `lastSuccessfulDeliveryController` should be first in this list
 * @param resourceURI The name of the resource to call
 * @param version The version of the OData endpoint to call
 */
class CollectionCallable(private var lastSuccessfulDeliveryController: String, private var deliveryControllers: List<String>, private val resourceURI: String, private val version: Int) : Callable<List<ClientEntity>> {
    /**
     * Tries each Delivery Controller in list order and returns the first entity set fetched;
     * returns an empty list if none answers. Interruption, execution and timeout exceptions stop
     * the whole call instead of moving on to the next controller.
     */
    override fun call(): List<ClientEntity> {
        val oDataClient = ODataClientFactory.getClient()
        // Declared outside the controller loop so the request that succeeded is still available
        // after the loop ends.
        var response : ODataRetrieveResponse<ClientEntitySet>? = null
        var callSpecificURI : URI? = null
        var elapsedMs : Long? = null

        val oDataUtility = ODataCallerUtility()

        // Application endpoints are not collected through OData v1
        if(version == 1 && resourceURI.contains("Application")) {
            return emptyList()
        }

        //Build the call and loop through each delivery controller until one succeeds in returning a value
        retry@for(deliveryController in deliveryControllers) {
            // Restarted for each controller, so the logged elapsed time covers only the controller
            // that answered, including its retries.
            elapsedMs = System.currentTimeMillis()

            // Spaces in the resource name are encoded as %20 before building the entity set
            // segment.
            val uri = oDataClient.newURIBuilder(oDataUtility.getServiceRoot(deliveryController, version))
                .appendEntitySetSegment(resourceURI.replace(" ", "%20"))
                .build()
            callSpecificURI = uri

            oDataClient.configuration.httpClientFactory = oDataUtility.getHttpClientFactory()
            oDataClient.configuration.setDefaultMediaFormat(ContentType.APPLICATION_JSON)
            oDataClient.configuration.setDefaultBatchAcceptFormat(ContentType.APPLICATION_JSON)
            oDataClient.configuration.setDefaultPubFormat(ContentType.APPLICATION_JSON)
            oDataClient.configuration.setDefaultValueFormat(ContentType.APPLICATION_JSON)

            var closeableHttpClient : CloseableHttpClient? = null
            var closeableHttpResponse : CloseableHttpResponse? = null
            var closeConnection = false

            try {
                //OData v1 requires Windows Authentication
                if(version == 1 && !WinHttpClients.isWinAuthAvailable()){
                    throw ExUnoException(XenDesktopConstants.ODATA_V1_UNAVAILABLE_WINDOWS_AUTHENTICATION_EXCEPTION_MESSAGE)
                }
                closeableHttpClient = oDataUtility.getCloseableHttpClient(version, uri, resourceURI)

                // The check is exceptionCount > maximumRetries, so one call can make six attempts
                // before the exception is rethrown.
                val maximumRetries = 5
                var exceptionCount = 0

                //Retry the call until the expected data is returned from the application

                while(response == null) {
                    ExUnoLogger.debug("URI [$uri] exceptionCount: [$exceptionCount]")

                    // Keeps only the last path segment without its query string, e.g.
                    // ".../Machines?x=1" gives "Machines via OData attempt #1 on dc1".
                    val timerMessage = (uri.toString().split("/").last().split("?").first()
                            + " via OData attempt #" + (exceptionCount + 1) + " on " + deliveryController)
                    try {
                        ExUnoTimer.captureTime(timerMessage)

                        closeableHttpResponse = closeableHttpClient!!.execute(oDataClient.configuration.httpUriRequestFactory.create(HttpMethod.GET, uri))

                        val statusCode = closeableHttpResponse!!.statusLine.statusCode
                        if (statusCode != 200) {
                            closeConnection = true
                            // This message matches none of the retry conditions, so a non-200
                            // status goes to the next controller instead of being retried.
                            throw Exception("HTTP status code was not 200, it was [${statusCode}].")
                        }
                        response = ODataEntitySetRequestImpl(oDataClient, uri, closeableHttpResponse).execute()
                        // The body is read while the connection is open, so the finally below can close it.
                        response.body
                        closeConnection = true
                    } catch(exception: Exception) {
                        //Retry on Bad Request and ArrayIndexOutOfBounds exceptions; anything else is rethrown
                        if (exception.javaClass.simpleName.equals("ArrayIndexOutOfBoundsException", true)
                            || exception.message?.startsWith("java.lang.ArrayIndexOutOfBoundsException") ?: false
                            || exception.message?.equals("(400) Bad Request [HTTP/1.1 400 Bad Request]", true) ?: false) {
                            exceptionCount++

                            //This check provides the ability to break from this loop if the endpoint always throws a "Bad Request"
                            if(exceptionCount > maximumRetries) {
                                ExUnoLogger.warn("Encountered ${maximumRetries} exceptions while attempting call to [$uri].")
                                closeConnection = true
                                throw exception
                            }
                            // Keeps the while loop going for another attempt on the same
                            // controller.
                            response = null
                        } else {
                            ExUnoLogger.debug("Encountered an exception with message: [${exception.message}]")
                            throw exception
                        }
                    } finally {
                        ExUnoTimer.logSecondsSince(timerMessage)
                    }
                }
            } catch(ie: InterruptedException) {
                closeConnection = true
                throw ie
            } catch(ee: ExecutionException) {
                closeConnection = true
                throw ee
            } catch(te: TimeoutException) {
                closeConnection = true
                throw te
            } catch(ste: SocketTimeoutException) {
                closeConnection = true
                throw ste
            } catch(e: Exception) {
                ExUnoLogger.error("Encountered an exception of type [${e.javaClass.simpleName}] when attempting to make a call to [${uri}] as [${XenDesktopConnectionInfo.getString(XenDesktopConstants.ODATA_USERNAME_CREDENTIAL_KEY)}].", e)
                closeConnection = true
                // Clearing these values makes a run where every controller fails end with response
                // == null.
                response = null
                elapsedMs = null
                continue@retry
            } finally {
                //Close the response and client once the call has succeeded or failed
                if(closeConnection) {
                    try {
                        closeableHttpResponse?.close()
                    } catch(e: Exception) {
                        ExUnoLogger.warn("Encountered an exception when attempting to close an instance of HttpResponse for " +
                                "URI: [$resourceURI].", e)
                    }
                    try {
                        closeableHttpClient?.let {oDataClient.configuration.httpClientFactory.close(closeableHttpClient) }
                    } catch(e: Exception) {
                        ExUnoLogger.warn("Encountered an exception when attempting to close an instance of CloseableHttpClient for " +
                                "URI: [$resourceURI].", e)
                    }
                }
            }

            //Log a failover when a Delivery Controller other than the last successful one was reached
            if(lastSuccessfulDeliveryController.equals(XenDesktopConstants.NOT_YET_SET, true).not()
                && lastSuccessfulDeliveryController.equals(deliveryController, true).not()) {
                ExUnoLogger.info("Delivery Controller connection has failed over from [${lastSuccessfulDeliveryController}] to [${deliveryController}].")
            }
            lastSuccessfulDeliveryController = deliveryController
            //Break only if the server was successfully reached
            break@retry
        }

        //If no response was ever able to be received, return an empty list
        if(response == null) {
            ExUnoLogger.warn("Unable to connect to a known Delivery Controller.")
            lastSuccessfulDeliveryController = XenDesktopConstants.NOT_AVAILABLE
            // SUPPORT_DEFINITION is shared across callables, so updates to it are serialized on
            // that object.
            synchronized(XenDesktopDataCollector.SUPPORT_DEFINITION){
                XenDesktopDataCollector.SUPPORT_DEFINITION.logFailure(callSpecificURI.toString())
            }
            return emptyList()
        }
        //If a different delivery controller from the preferred one was reached, reorder the list so that the reached one comes first
        else if(deliveryControllers.first().equals(lastSuccessfulDeliveryController, true).not()) {
            val newControllers = ArrayList(listOf(lastSuccessfulDeliveryController))
            for(oldController in deliveryControllers) {
                if(oldController.equals(lastSuccessfulDeliveryController, true)) {
                    continue
                }
                newControllers.add(oldController)
            }
            deliveryControllers = newControllers
        }

        val finishTime = System.currentTimeMillis()
        // The !! cannot fail here, because the start time is only cleared on paths that also leave
        // response null.
        elapsedMs = finishTime - elapsedMs!!

        val list = response.body.entities

        ExUnoLogger.info("Elapsed time for call to [${callSpecificURI}]: [${elapsedMs}] ms " +
                "returned [${list.size}] entities")

        synchronized(XenDesktopDataCollector.SUPPORT_DEFINITION) {
            XenDesktopDataCollector.SUPPORT_DEFINITION.logSuccess(callSpecificURI.toString())
        }

        return list

    }
}
