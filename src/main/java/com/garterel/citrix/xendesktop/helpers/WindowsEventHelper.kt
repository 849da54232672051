package com.garterel.citrix.xendesktop.helpers

import com.garterel.citrix.xendesktop.XenDesktopConnectionInfo
import com.garterel.citrix.xendesktop.XenDesktopConstants
import com.garterel.citrix.xendesktop.collection.callables.PerVDAEventCallable
import com.garterel.citrix.xendesktop.collection.pollers.PerVDAWindowsEventsPoller
import com.garterel.citrix.xendesktop.dataRetrieval.WinRmCaller
import com.garterel.exuno.logging.ExUnoLogger
import com.garterel.exuno.result.ExUnoEvent
import com.garterel.exuno.result.IMetric
import com.garterel.exuno.result.IResourceEvent
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors

/**
 * Properties are initialized on first use of this object. A missing timeout property throws at
 * that point, before any method runs.
 */
object WindowsEventHelper {

    /**
     * This map is used to translate between the Level field in PowerShell results to the corresponding
     * Severity in an ExUnoEvent.
     */
    private val LEVEL_TO_EX_UNO_SEVERITY = mapOf("Critical" to IResourceEvent.Severity.CRITICAL,
                                                 "Error" to IResourceEvent.Severity.SERIOUS,
                                                 "Warning" to IResourceEvent.Severity.WARNING,
                                                 "Informational" to IResourceEvent.Severity.INFO,
                                                 "Information" to IResourceEvent.Severity.INFO,
                                                 "LogAlways" to IResourceEvent.Severity.DEBUG,
                                                 "Verbose" to IResourceEvent.Severity.DEBUG)

    /*
     * Set the timeout to use when making a request for Windows Event Log events from Get-WinEvent.
     */
    private val TIMEOUT_IN_SECONDS = XenDesktopConnectionInfo.getInteger(XenDesktopConstants.PROPERTY_TIMEOUT_FOR_POWERSHELL_CALLS_IN_SECONDS)!!.toLong()

    /**
     * Make two asynchronous WinRm calls to get the Windows Event Log events that occurred during the specified time interval
     * on each of the VDAs provided. We need to pull both the new and old style Windows Event Logs in order to capture
     * all relevant events. An example of what the PowerShell command makes 1 string that is executed per VDA.
     *
     * Calling Get-WinEvent with HyperV as an example:
     *      \$time = (Get-Date).AddSeconds(-300);
     *      \$filter = @{ProviderName='Hyper-V*';LogName='Hyper-V*';StartTime=\$time};
     *      Get-WinEvent -FilterHashtable \$filter -ComputerName '<computerName>' |
     *          foreach {
     *              \$time = [System.Management.ManagementDateTimeConverter]::ToDmtfDateTime(\$_.TimeCreated);
     *              Write-Host ( [String]::Format("Machine Name : <computerName>") );
     *              Write-Host ( [String]::Format("ProviderName : {0}", \$_.ProviderName) );
     *              Write-Host ( [String]::Format("TimeCreated : {0}", \$_.TimeCreated.toString('u')) );
     *              Write-Host ( [String]::Format("Message : {0}", \$_.Message) );
     *              Write-Host ( [String]::Format("LevelDisplayName : {0}", \$_.LevelDisplayName) );
     *              Write-Host ( [String]::Format("OpcodeDisplayName : {0}", \$_.OpcodeDisplayName) );
     *              Write-Host ( [String]::Format("Time : {0}", \$time) );
     *              Write-Host ( [String]::Format("Id : {0}", \$_.Id) );
     *              \$xmldoc = New-Object 'System.Xml.XmlDocument';
     *              \$xmldoc.LoadXml(\$_.ToXml());
     *              \$strDataTag = "Data";
     *              \$data = \$xmldoc.GetElementsByTagName(\$strDataTag);
     *              foreach (\$n in \$data) { Write-Host ([String]::Format("{0} : {1}", \$n.Name, \$n.InnerXml)) }
     *          }
     *
     * The above command will result in the following output:
     *
     *      Machine Name : <computerName>
     *      ProviderName : Hyper-V-SynthFC
     *      TimeCreated : 2017-01-30 20:38:33Z
     *      Message : The Synthetic Storage Fibre Channel hardware device has been reset after a timeout occurred. All the I/O requests issued to the device will be retried. The resource id is (VSID:  {950fa192-20a9-4750-abaf-dd9c61b0e95b}).
     *      LevelDisplayName : Warning
     *      OpcodeDisplayName : Info
     *      Time : 20170130203833.000000+000
     *      Id : 12600
     *      PaddingEnd : 0
     *      EventDescription : Microsoft-Windows-Hyper-V-SynthFC
     *      resource : {950FA192-20A9-4750-ABAF-DD9C61B0E95B}
     *      DeviceName : SynthFC
     *      EventType : ResourceTimeout
     *
     * The output is then parsed line by line to build the event map for each individual Windows Event Log event.
     *
     * @param winRmCaller The WinRmCaller to use for commands against each VDA.
     * @param computerNames The list of VDAs to execute Windows Event Log commands against.
     *
     * @return a ConcurrentHashMap<String, MutableList<HashMap<String, String>>> containing each VDA's Windows Event Log events.
     */
    fun getWinEvents(winRmCaller: WinRmCaller, computerNames: Set<String>): ConcurrentHashMap<String, MutableList<HashMap<String, String>>> {
        // The !! throws a NullPointerException if the collection interval property is not set.
        val collectionIntervalInMinutes = XenDesktopConnectionInfo.getInteger(XenDesktopConstants.COLLECTION_INTERVAL)!!
        // This is a var because it is replaced by the map the poller returns.
        var computerNameToListOfEventMaps = ConcurrentHashMap<String, MutableList<HashMap<String, String>>>()
        // The PowerShell filters look back this many seconds from the VDA's clock. For example, a
        // 5-minute interval gives 300, so StartTime is (Get-Date).AddSeconds(-300).
        val collectionIntervalInSeconds = (collectionIntervalInMinutes * 60)

        // Build the part of the PowerShell command string that goes before the VDA machine name. Will be the same across all VDAs (differs only by the machine name).
        val newStyleArgsBeforeCompName = "\$results = Get-WinEvent -FilterHashtable @{ProviderName='Citrix*';LogName='Citrix*';" +
                "StartTime=((Get-Date).AddSeconds(${-1 * collectionIntervalInSeconds}))} -ComputerName "

        // Build the part of the PowerShell command string that goes after the VDA machine name. Will be the same across all VDAs (differs only by the machine name).
        val newStyleArgsAfterCompName = "; foreach (\$result in \$results) { " +
                "if (\$result.ProviderName -ne \$null) { Write-Host([String]::Format(\"${WinRmCaller.PROVIDER_NAME} : {0}\", \$result.ProviderName)); } " +
                "if (\$result.TimeCreated -ne \$null) { Write-Host([String]::Format(\"${WinRmCaller.TIME_CREATED} : {0}\", \$result.TimeCreated.toString('u'))); } " +
                "if (\$result.Message -ne \$null) { Write-Host([String]::Format(\"${WinRmCaller.MESSAGE} : {0}\", \$result.Message)); } " +
                "if (\$result.LevelDisplayName -ne \$null) { Write-Host([String]::Format(\"${WinRmCaller.LEVEL_DISPLAY_NAME} : {0}\", \$result.LevelDisplayName)); } " +
                "if (\$result.OpcodeDisplayName -ne \$null) { Write-Host([String]::Format(\"${WinRmCaller.OPCODE_DISPLAY_NAME} : {0}\", \$result.OpcodeDisplayName)); } " +
                "if (\$result.Id -ne \$null) { Write-Host([String]::Format(\"${WinRmCaller.ID} : {0}\", \$result.Id)); } " +
                "\$xmlDoc = New-Object 'System.Xml.XmlDocument'; " +
                "\$xmlDoc.LoadXml(\$result.ToXml()); " +
                "foreach (\$attribute in \$xmlDoc.GetElementsByTagName(\"Data\")) { " +
                "Write-Host([String]::Format(\"{0} : {1}\", \$attribute.Name, \$attribute.InnerXml)); " +
                "} " +
                "Write-Host(''); " +
                "}"

        /*
         * Build the part of the PowerShell command string that goes before the VDA machine name. Will be the same across all VDAs (differs only by the machine name).
         * This version targets the older style Win32_NTLogEvent objects.
         */
        val oldStyleArgsBeforeCompName = "\$time = [System.Management.ManagementDateTimeConverter]::ToDmtfDateTime((Get-Date).AddSeconds(${-1 * collectionIntervalInSeconds}));" +
                "\$results = Get-WmiObject -Class Win32_NTLogEvent -Filter \"SourceName LIKE 'Citrix%' AND TimeGenerated>='\$time'\" -ComputerName "

        /*
         * Build the part of the PowerShell command string that goes after the VDA machine name. Will be the same across all VDAs (differs only by the machine name).
         * Translate the '.SourceName' field we get out of the old-style Win32_NTLogEvent objects to '.ProviderName', to match the format matches that of new-style WinEvents.
         * Also translate the '.RecordNumber' field to '.Id' and the '.TimeGenerated' field to '.TimeCreated', to behave the same as their new-style WinEvent counterparts.
         * Keeping the '.Type' field as '.LevelDisplayName' allows one to distinguish between the event severity levels clearly (similar to the new-style field).
         */
        val oldStyleArgsAfterCompName = "; foreach (\$result in \$results) { " +
                "if (\$result.SourceName -ne \$null) { Write-Host([String]::Format(\"ProviderName : {0}\", \$result.SourceName)); } " +
                "if (\$result.TimeGenerated -ne \$null) { Write-Host([String]::Format(\"TimeCreated : {0}\", [System.Management.ManagementDateTimeConverter]::ToDateTime(\$result.TimeGenerated).toString('u'))); } " +
                "if (\$result.Message -ne \$null) { Write-Host([String]::Format(\"Message : {0}\", \$result.Message)); } " +
                "if (\$result.Type -ne \$null) { Write-Host([String]::Format(\"LevelDisplayName : {0}\", \$result.Type)); } " +
                "Write-Host(\"OpcodeDisplayName : ''\"); " +
                "if (\$result.RecordNumber -ne \$null) { Write-Host([String]::Format(\"Id : {0}\", \$result.RecordNumber)); } " +
                "Write-Host(''); " +
                "}"

        // Thread pool and completion service for the per-VDA WinRm calls.
        val perVDAEventExecutor = Executors.newFixedThreadPool(XenDesktopConnectionInfo.getInteger(XenDesktopConstants.ODATA_CALL_THREAD_POOL_SIZE)!!)
        // Results come back in completion order, not submission order. Two tasks are submitted per
        // VDA, one for each log style.
        val perVDAEventCompletionService = ExecutorCompletionService<Map<String, List<HashMap<String, String>>>>(perVDAEventExecutor)

        // Run asynchronous WinRm calls to get each VDA's Windows Event Log events from each stream.
        for (computerName in computerNames) {
            // Every requested VDA gets a key with an empty list before any result arrives, so a
            // VDA with no events still appears in the returned map.
            computerNameToListOfEventMaps[computerName] = ArrayList()
            ExUnoLogger.debug("Retrieving New/Vista style Windows Event Log events from [$computerName] that have occurred in the past $collectionIntervalInSeconds seconds.")

            //Execute the new style Windows Event Log events powershell command getting events from the past collection interval and dispatch it on a new thread
            perVDAEventCompletionService.submit(PerVDAEventCallable(winRmCaller,
                                                                    newStyleArgsBeforeCompName,
                                                                    computerName,
                                                                    newStyleArgsAfterCompName))
            ExUnoLogger.debug("Retrieving Old/NT style Windows Event Log events from [$computerName] that have occurred in the past $collectionIntervalInSeconds seconds.")

            //Execute the old style Windows Event Log events powershell command getting events from the past collection interval and dispatch it on a new thread
            perVDAEventCompletionService.submit(PerVDAEventCallable(winRmCaller,
                                                                    oldStyleArgsBeforeCompName,
                                                                    computerName,
                                                                    oldStyleArgsAfterCompName))
        }

        // Poll for events & add each one to the computerNameToListOfEventMaps list.
        computerNameToListOfEventMaps = PerVDAWindowsEventsPoller().pollPerVDAWindowsEventsCompletionService(computerNameToListOfEventMaps,
                                                                                                             perVDAEventCompletionService)

        // A new pool is created on each call, and its non-daemon threads would otherwise outlive
        // it. shutdownNow also interrupts any task still running once polling returns.
        perVDAEventExecutor.shutdownNow()

        // Holds whatever map the poller returned. Each VDA's list combines both the new-style and
        // old-style results.
        return computerNameToListOfEventMaps
    }

    /**
     * Create the ExUnoEvents to output for a single VDA's Windows Event Log events.
     *
     * @param metricsForMachine The list of SiteMetrics to generate ExUnoEvents from.
     * @param machineToListOfWindowsEvents A list of all of the VDA's Windows Event Log events for generating ExUnoEvents from.
     *
     * @return A List<ExUnoEvent> of the VDA's Windows Event Log events as ExUnoEvents.
     */
    fun getEvents(metricsForMachine: List<IMetric>,
                  machineToListOfWindowsEvents: HashMap<String, List<HashMap<String, String>>>): List<ExUnoEvent> {
        // The type is matched ignoring case. If no DNS-name metric exists, the name is empty and
        // no events are produced.
        val machineDnsName = metricsForMachine.firstOrNull { it.type.equals(ResourceInformationHelper.MACHINE_DNS_NAME_KEY, true) }?.stringValue ?: ""

        // If there are no Windows Event Log events to process, return an empty list of events.
        if (machineDnsName.isEmpty() || !machineToListOfWindowsEvents.containsKey(machineDnsName))
            // A fresh empty list is returned when the machine has no DNS name or no entry in the
            // event map.
            return ArrayList()

        // Create events from Windows Event Log events for the current machine.
        val events = ArrayList<ExUnoEvent>()
        // The !! cannot fail here, because containsKey was checked above.
        for (eventMap in machineToListOfWindowsEvents[machineDnsName]!!) {
            var eventProviderName = ""
            var eventTimeCreated = ""
            var eventMessage = ""
            var eventId = ""
            var eventLevelDisplayName = ""
            var eventOpCodeDisplayName = ""

            // Get the event attributes.
            for ((key, value) in eventMap) {
                // Blank keys and values are ignored, so a field printed with an empty value counts
                // as missing in the completeness check below.
                if (key.isEmpty() || value.isEmpty())
                    continue

                // Labels are compared ignoring case. If a label repeats within one event, the last
                // value wins. The old-style command writes its labels as literals rather than
                // these constants, so they must stay equal to them, ignoring case, or every
                // old-style event is dropped as incomplete.
                if (key.equals(WinRmCaller.PROVIDER_NAME, true)) {
                    eventProviderName = value
                } else if (key.equals(WinRmCaller.TIME_CREATED, true)) {
                    eventTimeCreated = value
                } else if (key.equals(WinRmCaller.MESSAGE, true)) {
                    eventMessage = value
                } else if (key.equals(WinRmCaller.ID, true)) {
                    eventId = value
                } else if (key.equals(WinRmCaller.LEVEL_DISPLAY_NAME, true)) {
                    eventLevelDisplayName = value
                } else if (key.equals(WinRmCaller.OPCODE_DISPLAY_NAME, true)) {
                    eventOpCodeDisplayName = value
                }
            }

            //Did we get every piece of info we wanted?  If not, log it and move on.
            if (eventProviderName.isEmpty() || eventTimeCreated.isEmpty() || eventMessage.isEmpty() ||
                eventId.isEmpty() || eventLevelDisplayName.isEmpty() || eventOpCodeDisplayName.isEmpty()) {
                // An event missing any of the six fields is skipped, not emitted. Old-style
                // results always print OpcodeDisplayName with the two-character value '' so that
                // they pass this check.
                ExUnoLogger.debug("Missing expected field in GetWinEvent result: $eventMap")
                continue
            }

            //Parse time created
            val winEventFormat = SimpleDateFormat("yyyy'-'MM'-'dd HH':'mm':'ss'Z'")
            // The pattern matches PowerShell's 'u' output, e.g. "2017-01-30 20:38:33Z". The quoted
            // 'Z' is a literal, not a zone, so the text is read in the JVM's default time zone. A
            // new SimpleDateFormat is built for each event and never shared.
            val eventTime = try {
                //Attempt to convert the eventTimeCreated string from WinEventLog to a Date.
                winEventFormat.parse(eventTimeCreated)
            } catch (e: ParseException) {
                //There is a chance to lose this event, if this parse fails.
                //Should not happen in production...  but if it does, fall back to current time as a last resort!
                ExUnoLogger.debug("Encountered a ParseException when attempting to convert $eventTimeCreated into a Date using format $winEventFormat. Using the current time to avoid losing an event.")
                // Falling back to the current time keeps the event at the cost of an accurate
                // timestamp.
                Date()
            }

            // Map the level to a valid Severity.
            var severity = LEVEL_TO_EX_UNO_SEVERITY[eventLevelDisplayName]
            // The lookup is case-sensitive, unlike the label matching above. Any level not in the
            // map, including a case variant, is reported as WARNING rather than dropping the
            // event.
            if (null == severity) {
                ExUnoLogger.warn("Unexpected LevelDisplayName: $eventLevelDisplayName. Defaulting to warning (${IResourceEvent.Severity.WARNING}).")
                severity = IResourceEvent.Severity.WARNING
            }

            // The description carries every entry of the event map, including the Data element
            // lines and any entries skipped above for being blank.
            events.add(ExUnoEvent(XenDesktopConstants.EVENT_KEY_WINDOWS_EVENT_LOG_EVENT,
                                            "Windows Event Log Event",
                                            severity,
                                            "Windows Event Log Event with ID $eventId from Provider $eventProviderName. " +
                                                    "Full result:\n" + eventMap.entries.map { "${it.key} : ${it.value}" }.joinToString("\n"),
                                            eventTime))
        }

        // This can be empty even when events existed, if every one of them was incomplete.
        return events
    }
}
