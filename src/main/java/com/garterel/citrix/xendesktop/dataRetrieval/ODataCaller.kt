/*
 * Collects monitoring data from a Delivery Controller's OData API and turns it into a ResultSet.
 * Construction reads the connection settings, then probes the base Data endpoint on the first
 * configured controller, trying version 2 before version 1, and fails if neither answers.
 * getLatestResultSet submits one retrieval task per resource URI to a thread pool and stores each
 * Future in a map keyed by its URI. It then waits on each Future in turn and converts its entities
 * through EntityToResourceHelper. Connections and load indexes are finally pruned against the
 * retrieved sessions and machines, and everything is packed into one ResultSet.
 */
package com.garterel.citrix.xendesktop.dataRetrieval

import com.garterel.citrix.xendesktop.XenDesktopConnectionInfo
import com.garterel.citrix.xendesktop.XenDesktopConstants
import com.garterel.citrix.xendesktop.definitions.SimpleSslParameterDefinition
import com.garterel.citrix.xendesktop.helpers.EntityToResourceHelper
import com.garterel.citrix.xendesktop.negotiateAuth.ODataEntitySetRequestImpl
import org.apache.http.conn.HttpHostConnectException
import org.apache.http.impl.client.WinHttpClients
import org.apache.olingo.client.api.domain.ClientEntity
import org.apache.olingo.client.core.ODataClientFactory
import org.apache.olingo.commons.api.format.ContentType
import org.apache.olingo.commons.api.http.HttpMethod
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import com.garterel.citrix.xendesktop.types.Connection
import com.garterel.citrix.xendesktop.types.LoadIndex
import com.garterel.citrix.xendesktop.types.Machine
import com.garterel.citrix.xendesktop.types.ResultSet
import com.garterel.citrix.xendesktop.types.Session
import com.garterel.exuno.common.ExUnoException
import com.garterel.exuno.common.ExUnoTimer
import com.garterel.exuno.logging.ExUnoLogger

import java.net.UnknownHostException
import java.util.Collections
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import javax.net.ssl.SSLHandshakeException


/**
 * ODataCaller will construct the queries that are run against the Delivery Controller's OData API.
 *
 */
class ODataCaller {

    /**
     * Assigned in the init block; sets the width of the time filter used by the interval-bound
     * resources.
     */
    private val collectionIntervalInMinutes: Int
    /**
     * Pending results keyed by the exact URI string given to submitWork. Submitting the same URI
     * again replaces the earlier Future, and getResultForURI finds results only by that same
     * string.
     */
    private val oDataResourceURIToResult = Collections.synchronizedMap(HashMap<String, Future<List<ClientEntity>>>())
    private val oDataVersion: Int
    /**
     * Starts as XenDesktopConstants.NOT_YET_SET; each CollectionCallable receives the value it
     * holds when that task is submitted.
     */
    var lastSuccessfulDeliveryController: String
    /**
     * The setting is split on commas, trimmed and stripped of blank entries, so "a, b,,c" becomes
     * [a, b, c]. The !! throws if the setting is absent. Only the first entry is used for version
     * probing.
     */
    private var deliveryControllers: List<String> = Collections.synchronizedList(XenDesktopConnectionInfo.getString(XenDesktopConstants.CONNECTION_POINT_DELIVERY_CONTROLLER_KEY)!!.
            split(",").map { it.trim() }.filter { !it.isEmpty() })
    /**
     * Captured once, when the object is built, so every time filter in getLatestResultSet counts
     * back from construction time in UTC rather than from the moment of the call.
     */
    private val now = DateTime().toDateTime(DateTimeZone.UTC)
    private val PARALLELIZE: Boolean = XenDesktopConnectionInfo.getBoolean(XenDesktopConstants.PROPERTY_PARALLELIZE_ODATA_CALLS)!!
    /**
     * With parallelization off the pool has one thread, so the same submit-then-wait code runs the
     * requests one after another.
     */
    private val THREAD_COUNT: Int = if (PARALLELIZE) XenDesktopConnectionInfo.getInteger(XenDesktopConstants.ODATA_CALL_THREAD_POOL_SIZE)!! else 1
    /**
     * Timer label; captureTime and logSecondsSince must receive the same string for the timing to
     * be reported.
     */
    private val RETRIEVE_AND_CONVERT = (if (PARALLELIZE) "Parallel" else "Sequential") + " OData retrieval and intermediary conversion"
    private val oDataCallerUtility = ODataCallerUtility()

    companion object {
        // getData throws exactly this text on HTTP 401, and getODataVersionOrQuit compares
        // messages against it, ignoring case, to stop probing instead of trying the next version.
        val EXCEPTION_MESSAGE_401 = "Received HTTP status code 401.  Please verify that the username and password is correct!"
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order. deliveryControllers
     * and oDataCallerUtility, which getData needs, are therefore already set when the probe runs
     * here. Moving this block above them would leave them unset during the probe.
     */
    init {
        collectionIntervalInMinutes  = XenDesktopConnectionInfo.getInteger(XenDesktopConstants.COLLECTION_INTERVAL)!!
        lastSuccessfulDeliveryController = XenDesktopConstants.NOT_YET_SET
        val timerMessage = "Determining the OData version of the endpoint."
        ExUnoTimer.captureTime(timerMessage)
        // Sends real HTTP requests during construction; any exception the probe rethrows escapes
        // the constructor.
        oDataVersion = getODataVersion()
        ExUnoTimer.logSecondsSince(timerMessage)
    }

    /**
     * Constructs a connection to the OData API endpoint and collects data from each of the resource URIs.
     * The data is instantiated as a POJO and is temporarily held in a local variable.
     *
     * @return A POJO containing all of the entities.
     */
    fun getLatestResultSet(): ResultSet {
        // Subtracting one second less than the full interval keeps the window just inside it: a
        // 5-minute interval gives a filter starting 299 seconds before now.
        val collectionIntervalMinusOneSecond = now.minusSeconds(collectionIntervalInMinutes * 60 - 1)
        // Load indexes use a fixed one-hour window instead of the collection interval.
        val oneHourAgo = now.minusHours(1)
        val dateTimeFormatterForURI = DateTimeFormat.forPattern(XenDesktopConstants.ODATA_DATETIME_PATTERN)
        val oneHourAgoForURI = oneHourAgo.toString(dateTimeFormatterForURI)
        val timeFilter = collectionIntervalMinusOneSecond.toString(dateTimeFormatterForURI)
        // The quoted timestamp is appended directly to the endpoint prefixes, so those prefixes
        // must end where the date literal belongs.
        val timeFilterWithinSingleQuotes = "'$timeFilter'"
        val oneHourAgoForURIWithinSingleQuotes = "'$oneHourAgoForURI'"
        ExUnoLogger.debug("Current time (UTC): [$now], collectionIntervalInMinutes: [$collectionIntervalInMinutes], collectionIntervalMinusOneSecond ago: [$collectionIntervalMinusOneSecond]")

        val applicationsURI = "${XenDesktopConstants.ODATA_ENDPOINTS.applicationsURI}"
        val applicationInstancesURI = "${XenDesktopConstants.ODATA_ENDPOINTS.applicationInstancesURI}$timeFilterWithinSingleQuotes"
        val catalogsURI = "${XenDesktopConstants.ODATA_ENDPOINTS.catalogsURI}"
        val connectionFailureLogsURI = "${XenDesktopConstants.ODATA_ENDPOINTS.connectionFailureLogsURI}$timeFilterWithinSingleQuotes"
        // Only the connections query places its time literal between two fixed parts instead of at
        // the end.
        val connectionsURI = "${XenDesktopConstants.ODATA_ENDPOINTS.connectionsURI1}$timeFilterWithinSingleQuotes${XenDesktopConstants.ODATA_ENDPOINTS.connectionsURI2}"
        val desktopGroupsURI = "${XenDesktopConstants.ODATA_ENDPOINTS.desktopGroupsURI}"
        val hypervisorsURI = "${XenDesktopConstants.ODATA_ENDPOINTS.hypervisorsURI}"
        val loadIndexesURI = "${XenDesktopConstants.ODATA_ENDPOINTS.loadIndexesURI}$oneHourAgoForURIWithinSingleQuotes"
        val machineFailureLogsURI = "${XenDesktopConstants.ODATA_ENDPOINTS.machineFailureLogsURI}$timeFilterWithinSingleQuotes"
        val machinesURI = "${XenDesktopConstants.ODATA_ENDPOINTS.machinesURI}"
        val sessionsURI = "${XenDesktopConstants.ODATA_ENDPOINTS.sessionsURI}$timeFilterWithinSingleQuotes"
        val usersURI = "${XenDesktopConstants.ODATA_ENDPOINTS.usersURI}"

        ExUnoTimer.captureTime(RETRIEVE_AND_CONVERT)
        // A new pool is created on each call. All twelve tasks are queued before any result is
        // awaited, so with more than one thread the requests overlap.
        val executorService = Executors.newFixedThreadPool(THREAD_COUNT)
        submitWork(executorService, applicationsURI)
        submitWork(executorService, applicationInstancesURI)
        submitWork(executorService, catalogsURI)
        submitWork(executorService, connectionFailureLogsURI)
        submitWork(executorService, connectionsURI)
        submitWork(executorService, desktopGroupsURI)
        submitWork(executorService, hypervisorsURI)
        submitWork(executorService, loadIndexesURI)
        submitWork(executorService, machineFailureLogsURI)
        submitWork(executorService, machinesURI)
        submitWork(executorService, sessionsURI)
        submitWork(executorService, usersURI)

        //  Intermediary conversions.
        val applicationInstances = EntityToResourceHelper.getApplicationInstances(getResultForURI(applicationInstancesURI))
        // Each getResultForURI call blocks with its own timeout, so these waits add up. A failed
        // or timed-out resource yields an empty list and does not abort the whole result set.
        val applications = EntityToResourceHelper.getApplications(getResultForURI(applicationsURI))
        val catalogs = EntityToResourceHelper.getCatalogs(getResultForURI(catalogsURI))
        val connectionFailureLogs = EntityToResourceHelper.getConnectionFailureLogs(getResultForURI(connectionFailureLogsURI))
        val connections = EntityToResourceHelper.getConnections(getResultForURI(connectionsURI))
        val desktopGroups = EntityToResourceHelper.getDesktopGroups(getResultForURI(desktopGroupsURI))
        val hypervisors = EntityToResourceHelper.getHypervisors(getResultForURI(hypervisorsURI))
        val loadIndexes = EntityToResourceHelper.getLoadIndexes(getResultForURI(loadIndexesURI))
        val machineFailureLogs = EntityToResourceHelper.getMachineFailureLogs(getResultForURI(machineFailureLogsURI))
        val machines = EntityToResourceHelper.getMachines(getResultForURI(machinesURI))
        val sessions = EntityToResourceHelper.getSessions(getResultForURI(sessionsURI))
        val users = EntityToResourceHelper.getUsers(getResultForURI(usersURI))

        // Runs only after every Future has been read. Shutdown refuses new tasks but lets running
        // ones finish.
        executorService.shutdown()

        // Derived from the already-converted desktop groups, so it needs no request of its own.
        val desktops = EntityToResourceHelper.getDesktops(desktopGroups) //Not OData conversion based!
        ExUnoTimer.logSecondsSince(RETRIEVE_AND_CONVERT)

        //  Additional filtering for connections & load indices.
        val filteredConnections = filterConnections(connections, sessions)
        // Both filters need the converted sessions and machines maps as reference sets, so they
        // must run after conversion.
        val filteredLoadIndexes = filterLoadIndexes(loadIndexes, machines)
        ExUnoLogger.info("Manually filtered entities:")
        ExUnoLogger.info("  Pruned Connections from [${connections.size}] to [${filteredConnections.size}].")
        ExUnoLogger.info("  Pruned LoadIndexes from [${loadIndexes.size}] to [${filteredLoadIndexes.size}].")

        return ResultSet(applications, applicationInstances, catalogs, connectionFailureLogs, filteredConnections, desktopGroups, desktops, hypervisors, filteredLoadIndexes, machineFailureLogs, machines, sessions, users)
    }

    /**
     * Filters LoadIndices such that there is only one latest entry per machineId.
     *
     */
    private fun filterLoadIndexes(loadIndexes: HashMap<Long, LoadIndex>, machines: HashMap<String, Machine>): HashMap<Long, LoadIndex> {
        // Load indexes whose machineId is not a key of machines are dropped first. The strict
        // isAfter means that between two entries with the same createdDate, the one met first
        // stays. An entry from 10:05 replaces one from 10:00 for the same machine.
        val filteredLoadIndexes = HashMap<Long, LoadIndex>()   //  <loadIndexId, LoadIndex>
        val machineIdToLoadIndex = HashMap<String, LoadIndex>()    //  <machineId, LoadIndex>

        //  Obtain the latest LoadIndex for each machineId.
        loadIndexes.values.filter { machines.containsKey(it.machineId) }.forEach {
            if (machineIdToLoadIndex.containsKey(it.machineId)) {
                if (it.createdDate.isAfter(machineIdToLoadIndex[it.machineId]!!.createdDate.toInstant())) {
                    machineIdToLoadIndex[it.machineId] = it
                }
            } else {
                machineIdToLoadIndex[it.machineId] = it
            }
        }

        //  Place the resultant collection in the LoadIndexes.
        machineIdToLoadIndex.values.forEach {
            // The output is keyed by load index id, so a winner with a null id is dropped and its
            // machine ends up with no load index.
            if (it.id == null) return@forEach
            filteredLoadIndexes[it.id] = it
        }

        return filteredLoadIndexes
    }

    /**
     * Filters connections down to those whose session is present in the given sessions.
     *
     */
    private fun filterConnections(connections: HashMap<Long, Connection>, sessions: HashMap<String, Session>): HashMap<Long, Connection> {
        // A connection is kept only if its sessionKey is a key of sessions. Connections with a
        // null id are skipped because the result is keyed by id.
        val filteredConnections = HashMap<Long, Connection>()

        //  Keep only connections whose session was retrieved.
        connections.values.asSequence().filter { sessions.containsKey(it.sessionKey) }.forEach {
            if (it.id == null) return@forEach
            filteredConnections[it.id] = it
        }

        return filteredConnections
    }

    /**
     * Probes the base Data endpoint for one API version with a single GET to the first delivery
     * controller. Success means a 200 response that ODataEntitySetRequestImpl can parse. Any other
     * outcome is an exception, which getODataVersionOrQuit sorts into retry or stop. An empty
     * controller list makes first() throw, and that version counts as failed.
     */
    private fun getData(version: Int) {
        ExUnoLogger.trace("Entered ODataCaller.getData().")
        val client = ODataClientFactory.getClient()
        client.configuration.httpClientFactory = oDataCallerUtility.getHttpClientFactory()
        client.configuration.defaultMediaFormat = ContentType.APPLICATION_JSON
        client.configuration.defaultBatchAcceptFormat = ContentType.APPLICATION_JSON
        client.configuration.defaultPubFormat = ContentType.APPLICATION_JSON
        client.configuration.defaultValueFormat = ContentType.APPLICATION_JSON

        val resourceURI = "Data/"
        val uri = client.newURIBuilder(oDataCallerUtility.getServiceRoot(deliveryControllers.first(), version)).appendEntitySetSegment(resourceURI).build()

        // Version 1 needs Windows authentication; without it the probe fails before any request is
        // sent, with an ExUnoException that is not the 401 message.
        if (version == 1 && !WinHttpClients.isWinAuthAvailable()) {
            throw ExUnoException(XenDesktopConstants.ODATA_V1_UNAVAILABLE_WINDOWS_AUTHENTICATION_EXCEPTION_MESSAGE)
        }

        val closeableHttpClient = oDataCallerUtility.getCloseableHttpClient(version, uri, resourceURI)

        val closeableHttpResponse = closeableHttpClient.execute(client.configuration.httpUriRequestFactory.create(HttpMethod.GET, uri))

        val statusCode = closeableHttpResponse.statusLine.statusCode
        // The response already received is handed over for parsing. A parse failure is logged and
        // rethrown, so this version counts as failed.
        if (statusCode == 200) {
            try {
                ODataEntitySetRequestImpl(client, uri, closeableHttpResponse).execute()
            }
            catch (e: Exception) {
                ExUnoLogger.error("Encountered an exception when attempting to get a result from ODataEntitySetRequestImpl!", e)
                throw e
            }
            finally {
                // The response and client are closed on both the success path and the failure path.
                closeableHttpResponse.close()
                closeableHttpClient.close()
            }

            ExUnoLogger.trace("Ran the URI request.")
        }
        else {
            // Both resources are closed before throwing, since this branch has no finally.
            closeableHttpResponse.close()
            closeableHttpClient.close()
            // This must come before the generic throw, because only this exact message makes the
            // version probe give up.
            if (statusCode == 401) throw ExUnoException(EXCEPTION_MESSAGE_401)
            throw ExUnoException("Status code was not 200, it was [$statusCode].")
        }
        ExUnoLogger.trace("Exiting ODataCaller.getData().")
    }

    /**
     * Sends one URI through the same pool-and-Future path as the full collection. Returns its
     * entities, or an empty list on failure or timeout. The Future stays in the shared map under
     * that URI.
     */
    fun getResultForASingleUri(uri: String): List<ClientEntity> {
        val executorService = Executors.newFixedThreadPool(1)
        submitWork(executorService, uri)
        val result = getResultForURI(uri)
        executorService.shutdown()
        return result
    }

    private fun getResultForURI(uri: String): List<ClientEntity> {
        val baseUri = oDataCallerUtility.getBaseURI(uri)
        // The wait limit comes from the utility per base URI, so resources can have different
        // limits.
        val timeout = oDataCallerUtility.getTimeout(baseUri)
        val timeUnit = TimeUnit.SECONDS

        try {
            val future = oDataResourceURIToResult[uri]
            // A missing Future or a null result also gives an empty list.
            return future?.get(timeout, timeUnit) ?: emptyList()
        } catch (e: InterruptedException) {
            ExUnoLogger.error(e.toString(), e)
            // Restores the interrupt flag that catching the exception cleared, so callers further
            // up can still see the interruption.
            Thread.currentThread().interrupt()
            return emptyList()
        } catch (e: ExecutionException) {
            val message = e.message
            // A socket timeout inside the task arrives wrapped in an ExecutionException. It is
            // recognised by its message text and logged like a wait timeout.
            if (message != null && message.contains("java.net.SocketTimeoutException"))
                ExUnoLogger.warn("The call to URI [$uri] failed to return in the time allowed, [$timeout] $timeUnit.", e)
            else
                ExUnoLogger.warn(e.toString(), e)
            return emptyList()
        } catch (e: TimeoutException) {
            ExUnoLogger.warn("The call to URI [$uri] failed to return in the time allowed, [$timeout] $timeUnit.", e)
            return emptyList()
        }
    }

    private fun submitWork(executorService: ExecutorService, uri: String) {
        // The controller string is read at submission, so reassigning
        // lastSuccessfulDeliveryController later does not reach tasks already queued.
        val future = executorService.submit(CollectionCallable(lastSuccessfulDeliveryController, deliveryControllers, uri, oDataVersion))
        oDataResourceURIToResult[uri] = future
    }

    /**
     * Returns a successful OData endpoint version or throws an exception.
     *
     * @return Int A successful OData endpoint version
     * @exception ExUnoException Was unable to find a successful OData endpoint version
     */
    private fun getODataVersionOrQuit(): Int {
        // Version 2 is tried before version 1. UnknownHostException, a 401, an
        // InterruptedException or an untrusted certificate under SSL ends the search at once. A
        // refused connection, any other ExUnoException, any other handshake failure or any other
        // Throwable is logged, and the next version is tried.
        val knownODataAPIVersions = arrayListOf(2, 1)

        for (knownODataAPIVersion in knownODataAPIVersions) {
            try {
                getData(knownODataAPIVersion)
                ExUnoLogger.debug("Data was successfully retrieved from the v$knownODataAPIVersion endpoint of the OData API.")
                return knownODataAPIVersion
            } catch (e: UnknownHostException) {
                ExUnoLogger.warn("An UnknownHostException was encountered when attempting to connect to the base Data endpoint of the OData v$knownODataAPIVersion API.", e)
                throw e
            } catch (e: HttpHostConnectException) {
                ExUnoLogger.warn("An HttpHostConnectException was encountered when attempting to connect to the base Data endpoint of the OData v$knownODataAPIVersion API.", e)
            } catch (e: ExUnoException) {
                if (e.message != null && e.message!!.equals(EXCEPTION_MESSAGE_401, ignoreCase = true)) throw e
                else ExUnoLogger.warn("An ExUnoException was encountered when attempting to connect to the base Data endpoint of the OData v$knownODataAPIVersion API.", e)
            } catch (e: InterruptedException) {
                throw ExUnoException("Encountered an InterruptedException when attempting to connect to the base Data endpoint of the OData v$knownODataAPIVersion API.", e)
            } catch (e: SSLHandshakeException) {
                // An untrusted certificate is recognised by the class name of the handshake
                // failure's cause, and only when SSL is configured. Otherwise the failure is
                // logged and the loop continues.
                if (XenDesktopConnectionInfo.getString(XenDesktopConstants.ODATA_SSL_CONFIG) != SimpleSslParameterDefinition.NO_SSL
                        && e.cause?.javaClass?.name == "sun.security.validator.ValidatorException") {
                    ExUnoLogger.warn("Encountered an SSL ValidatorException when attempting to connect to the base Data endpoint of the OData v$knownODataAPIVersion API.")
                    throw ExUnoException("The server [${deliveryControllers.first()}] is not trusted and OData SSL Configuration is set to SSL. If the server should be trusted, add its certificate to the vROps truststore.", e)
                }
                ExUnoLogger.warn("An exception was encountered when attempting to connect to the base Data endpoint of the OData v$knownODataAPIVersion API.", e)
            } catch (e: Throwable) {
                ExUnoLogger.warn("An exception was encountered when attempting to connect to the base Data endpoint of the OData v$knownODataAPIVersion API.", e)
            }
        }

        // Reached only after every listed version failed with an error that does not stop the
        // search.
        throw ExUnoException("Unable to successfully retrieve data from a known version, $knownODataAPIVersions, of the OData API.  Data will NOT be collected.")
    }

    /**
     * Returns the OData endpoint version.
     * Uses the previous known OData endpoint version, if available.
     *
     * @return Int A working OData endpoint version
     * @exception ExUnoException no successful OData endpoint version found
     */
    private fun getODataVersion(): Int {
        //  Use the previous known OData version if available.
        if (oDataVersion != 0) {
            // A non-zero value counts as already known; zero triggers probing.
            ExUnoLogger.debug("Previous OData API version detected: <$oDataVersion>.")
            return oDataVersion
        }

        val newODataVersion = getODataVersionOrQuit()
        if (newODataVersion == 0) {
            throw ExUnoException("Unable to successfully retrieve data from a known version of the OData API.  Data will NOT be collected.")
        }
        return newODataVersion
    }
}
