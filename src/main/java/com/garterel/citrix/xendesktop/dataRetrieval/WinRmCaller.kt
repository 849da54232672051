/*
 * Runs PowerShell commands on remote machines over WinRM and turns their text output into maps.
 * The constructor reads credentials, port, SSL mode, auth mechanism and timeout from
 * XenDesktopConnectionInfo, and one KWinRM client is cached per lowercased machine name and reused
 * across calls. call and winEventCall both go through internalCall, which records success, failure
 * or timeout on the shared SUPPORT_DEFINITION and returns stdout or null. processResponse and
 * parseGetWinEventOutput then parse that text, and close shuts every cached client that is still
 * open.
 */
package com.garterel.citrix.xendesktop.dataRetrieval

import com.garterel.citrix.xendesktop.XenDesktopConnectionInfo.Companion.getInteger
import com.garterel.citrix.xendesktop.XenDesktopConnectionInfo.Companion.getString
import com.garterel.citrix.xendesktop.XenDesktopConnectionInfo.Companion.hasValue
import com.garterel.citrix.xendesktop.XenDesktopConstants.CONNECTION_POINT_DELIVERY_CONTROLLER_KEY
import com.garterel.citrix.xendesktop.XenDesktopConstants.POWERSHELL_AUTHENTICATION_MECHANISM_CREDENTIAL_KEY
import com.garterel.citrix.xendesktop.XenDesktopConstants.POWERSHELL_DOMAIN_CREDENTIAL_KEY
import com.garterel.citrix.xendesktop.XenDesktopConstants.POWERSHELL_PASSWORD_CREDENTIAL_KEY
import com.garterel.citrix.xendesktop.XenDesktopConstants.POWERSHELL_PORT_CREDENTIAL_KEY
import com.garterel.citrix.xendesktop.XenDesktopConstants.POWERSHELL_USERNAME_CREDENTIAL_KEY
import com.garterel.citrix.xendesktop.XenDesktopConstants.PROPERTY_TIMEOUT_FOR_POWERSHELL_CALLS_IN_SECONDS
import com.garterel.citrix.xendesktop.XenDesktopDataCollector.Companion.SUPPORT_DEFINITION
import com.garterel.exuno.common.ExUnoException
import com.garterel.exuno.common.ExUnoTimer.captureTime
import com.garterel.exuno.common.ExUnoTimer.logSecondsSince
import com.garterel.exuno.logging.ExUnoLogger.debug
import com.garterel.exuno.logging.ExUnoLogger.error
import com.garterel.exuno.logging.ExUnoLogger.trace
import com.garterel.kwinrm.AuthMethod
import com.garterel.kwinrm.InvalidShellException
import com.garterel.kwinrm.KWinRM
import java.util.Locale
import java.util.concurrent.TimeoutException

class WinRmCaller(){
    /**
     * Each of these settings is dereferenced with !!, so building a WinRmCaller throws
     * NullPointerException if any one is absent.
     */
    private val username = getString(POWERSHELL_USERNAME_CREDENTIAL_KEY)!!
    private val password = getString(POWERSHELL_PASSWORD_CREDENTIAL_KEY)!!
    private val port = getInteger(POWERSHELL_PORT_CREDENTIAL_KEY)!!
    private val sslConfig = getString("ssl_config")!!
    private val deliveryController = getString(CONNECTION_POINT_DELIVERY_CONTROLLER_KEY)!!
    private val timeoutInSeconds = getInteger(PROPERTY_TIMEOUT_FOR_POWERSHELL_CALLS_IN_SECONDS)!!

    /**
     * Only the exact strings "Verify" and "No Verify" select HTTPS; any other ssl_config value
     * gives plain HTTP.
     */
    val https = when(sslConfig) {
        "Verify",
        "No Verify" ->  true
        else -> false
    }

    /**
     * True for every value except "Verify", so "No Verify" means HTTPS without certificate checks.
     */
    val disableVerify = sslConfig != "Verify"

    /**
     * Matching is case-sensitive, and any value other than "Basic" or "Kerberos" falls back to
     * NTLM.
     */
    val authMethod = when(getString(POWERSHELL_AUTHENTICATION_MECHANISM_CREDENTIAL_KEY)!!){
        "Basic" -> AuthMethod.BASIC
        "Kerberos" -> AuthMethod.KERBEROS
        else -> AuthMethod.NTLM
    }

    /**
     * An empty domain is treated like a missing one; it is later passed to KWinRM as "" either
     * way.
     */
    private val domain = if(!getString(POWERSHELL_DOMAIN_CREDENTIAL_KEY).isNullOrEmpty()) getString(POWERSHELL_DOMAIN_CREDENTIAL_KEY) else null
    /**
     * Keys are lowercased machine names; a client stays in the map even if opening it failed.
     */
    private val machineToClient: MutableMap<String, KWinRM> = LinkedHashMap()


    /**
     * Only clients that report isOpen are closed; the entries stay in the map.
     */
    fun close() {
        machineToClient.forEach { (machine, client) ->
            run {
                if (client.isOpen()) {
                    debug("Closing connection to $machine")

                    client.close()
                }
            }
        }
    }

    /**
     * Uses the delivery controller and groups every record under NOTHING, so the records merge
     * into one map, with later keys overwriting earlier ones; a null or empty response gives an
     * empty map.
     */
    fun call(command: String) : Map<String,String> = this.call(command, NOTHING, deliveryController).run { if(isEmpty()) emptyMap() else this[NOTHING]!!}

    /**
     * The same timerMessage string is used to start and to log the timer, so both must match.
     */
    fun call(command : String, sortOnThis : String, machine : String) : Map<String, Map<String, String>> {
        val timerMessage = "[$command] via WinRM on $machine"

        return processResponse(internalCall(command, machine, timerMessage), sortOnThis)
    }

    fun winEventCall(command : String, machine : String) : ArrayList<HashMap<String, String>> {
        val timerMessage = "Retrieving Windows Events via WinRM on $machine"

        return parseGetWinEventOutput(internalCall(command, machine, timerMessage))
    }

    /**
     * Returns stdout only when stderr is blank and no exception is reported. It returns null when
     * no open client exists, stderr is non-blank, the shell is invalid or the call times out, and
     * throws ExUnoException when the result carries an exception with blank stderr.
     */
    private fun internalCall(command : String, machine : String, timerMessage: String): String? {
        captureTime(timerMessage)

        val client = getAndOpenClientToMachine(machine) ?: return null

        try {
            client.let {
                val result = it.runPs(command, timeoutInSeconds)
                when {
                    result.stderr.isBlank() -> {
                        if (result.exception != null) {
                            // SUPPORT_DEFINITION is shared by all callers, so every update to it
                            // is made while holding its lock.
                            synchronized(SUPPORT_DEFINITION) {
                                SUPPORT_DEFINITION.logFailure(command)
                            }

                            throw ExUnoException("Encountered an exception when executing command [$command] on $machine.", result.exception)
                        }
                        else {
                            synchronized(SUPPORT_DEFINITION) {
                                SUPPORT_DEFINITION.logSuccess(command)
                            }

                            return result.stdout
                        }
                    }
                    else -> {
                        // The password is masked before stderr is logged, in case the command text
                        // echoes it.
                        debug("Error output was generated for command.\n${result.stderr.replace(password, "**********")}")

                        synchronized(SUPPORT_DEFINITION) {
                             SUPPORT_DEFINITION.logFailure(command)
                        }
                    }
                }
            }
        }
        catch (e: InvalidShellException) {
            synchronized(SUPPORT_DEFINITION) {
                 SUPPORT_DEFINITION.logFailure(command)
            }
            // The client is reopened so that the cached entry can serve the next call; this call
            // still returns null.
            client.close()
            client.open()
        }
        catch (e: TimeoutException){
            synchronized(SUPPORT_DEFINITION) {
                 SUPPORT_DEFINITION.logTimeout(command)
            }

            error("Command timed out after [$timeoutInSeconds] seconds against $machine: [$command]")
            client.close()
            client.open()
        }
        finally {
            logSecondsSince(timerMessage)
        }

        return null
    }

    /**
     * Synchronized so two threads asking for the same new machine cannot both create and open a
     * client.
     */
    @Synchronized
    private fun getAndOpenClientToMachine(machineParameter: String): KWinRM? {
        // Lowercasing lets "DC01" and "dc01" share one cached client.
        val machine = machineParameter.lowercase(Locale.getDefault())

        if(machine !in machineToClient){
            machineToClient[machine] = KWinRM(machine, username, password, authMethod, https,
                disableVerify, port, domain ?: "").apply { open() }
        }

        // Returns null when the client is not open; a failed client is not reopened here.
        return machineToClient[machine]!!.run { if(!isOpen()) null else this }
    }

    /**
     * For example, "Name : A\r\nId : 1\r\n\r\nName : B\r\nId : 2" sorted on "Name" splits into two
     * records, trims the trailing \r, and gives {A={Name=A, Id=1}, B={Name=B, Id=2}}. "a=1;b=2"
     * with NOTHING gives {NOTHING={a=1, b=2}}.
     */
    fun processResponse(response: String?, sortOnThis : String) : Map<String, Map<String, String>> {
        if(response == null){
            return mutableMapOf()
        }

        debug("Processing remote PowerShell call response: $response")
        val results: MutableMap<String, MutableMap<String, String>> = LinkedHashMap()
        // Multi-record output uses newline-separated "key:value" lines, otherwise ';'-separated "key=value" pairs
        val keyValuePairSplitter = if(response.contains("\n\r\n")) "\n" else ";"
        val keyValueSplitter = if(response.contains("\n\r\n")) ":" else "="

        // Records are separated by a CRLF blank line; trailing empty records are dropped.
        for (possibleResultCluster in response.split("\n\r\n").dropLastWhile { it.isEmpty() }.toTypedArray()) {
            val possibleResultClusterHash: MutableMap<String, String> = LinkedHashMap()

            for (result in possibleResultCluster.split(keyValuePairSplitter).toTypedArray()) {
                if(keyValueSplitter in result) {
                    // Spaces are dropped from the key only ("Initial Catalog" gives "InitialCatalog"); the value is
                    // all that follows the first separator.
                    val keyAndValue = result.split(keyValueSplitter, limit = 2).toTypedArray()
                    possibleResultClusterHash[keyAndValue[0].replace(" ", "").trim { it <= ' ' }] = keyAndValue[1].trim { it <= ' ' }
                }
            }

            // NOTHING is matched ignoring case. Records without the sort key are dropped, and
            // records sharing a sort value are merged, with later values overwriting.
            val sortOnVal = if(sortOnThis.equals(NOTHING, true))NOTHING else possibleResultClusterHash[sortOnThis]
            if (sortOnVal != null) {
                if (!results.containsKey(sortOnVal)) {
                    results[sortOnVal] = LinkedHashMap()
                }

                results[sortOnVal]?.putAll(possibleResultClusterHash)
            }
        }
        return results
    }

    /**
     * Entries are split on "\n\n" and lines on " : ". The key is trimmed but the value keeps its
     * surrounding whitespace, including any trailing carriage return, and entries with no usable
     * lines are left out of the list.
     */
    fun parseGetWinEventOutput(input: String?) : ArrayList<HashMap<String, String>> {
        if(input == null){
            return ArrayList()
        }

        val output = ArrayList<HashMap<String, String>>()
        val entries = input.split("\n\n").toTypedArray()

        for(entry in entries){
            val entryMap = HashMap<String, String>()
            val lines = entry.split("\n").toTypedArray()

            for(line in lines){
                if(!line.contains(" : ")){
                    if(line.trim().isNotEmpty()) {
                        trace("Skipping line without ' : ' string: [$line]")
                    }

                    continue
                }

                // Trailing empty pieces are removed, so "Key : " leaves one piece and is skipped
                // below.
                val keyValuePair = line.split(" : ").dropLastWhile { it.isEmpty() }.toTypedArray()

                if(keyValuePair.size < 2){
                    trace("Skipping line where split on ' : ' resulted with a string array whose size is less than two: [$line]")

                    continue
                }

                val key = keyValuePair[0].trim()
                var value = ""

                // Re-joins the pieces after the key, so "Message : a : b" gives the value "a : b".
                for(i in 1 until keyValuePair.size){
                    value += keyValuePair[i] + if(i != keyValuePair.size - 1) " : " else ""
                }

                if(key.isEmpty()){
                    trace("Skipping line with empty key: [$line]")
                    continue
                }

                if(value.isEmpty()){
                    trace("Skipping line with empty value: [$line]")
                    continue
                }

                entryMap[key] = value
            }

            if(entryMap.size != 0) {
                output.add(entryMap)
            }
        }

        return output
    }

    companion object {
        /**
         * Sentinel sortOnThis value meaning no grouping; it also becomes the single key of the
         * result map.
         */
        val NOTHING = "N0th1n6"
        val PROVIDER_NAME = "ProviderName"
        val TIME_CREATED = "TimeCreated"
        val MESSAGE = "Message"
        val ID = "Id"
        val LEVEL_DISPLAY_NAME = "LevelDisplayName"
        val OPCODE_DISPLAY_NAME = "OpcodeDisplayName"
        val AUTHORIZATION_LOOP_EXCEPTION_MESSAGE = "Encountered an authorization loop.  Please verify the credentials are correct!"

        /**
         * Returns true only when the delivery controller, username and password all have values
         * and the username and password are non-empty; the delivery controller is not checked for
         * emptiness.
         */
        fun retrieveMetricsViaPowerShell(): Boolean {
            val allParams = hasValue(CONNECTION_POINT_DELIVERY_CONTROLLER_KEY)
                    && hasValue(POWERSHELL_USERNAME_CREDENTIAL_KEY)
                    && hasValue(POWERSHELL_PASSWORD_CREDENTIAL_KEY)

            return if (allParams) {
                getString(POWERSHELL_USERNAME_CREDENTIAL_KEY)!!.isNotEmpty() && getString(POWERSHELL_PASSWORD_CREDENTIAL_KEY)!!.isNotEmpty()
            }
            else {
                allParams
            }
        }
    }
}
