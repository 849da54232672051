/*
 * Tests WinRmCaller and the code just around it: parsing of PowerShell text output, mapping of
 * Windows event levels to severities, WinRM authentication, command timeouts, and how an
 * interrupted poll behaves. Most tests wrap their body in withSettings, which installs a
 * ConnectionInfo through XenDesktopConnectionInfo.set and always removes it afterwards. A
 * controller from startStandIn, shared by the class, serves the network tests. The timeout test
 * starts its own controller over a temporary data folder that holds a delay file.
 */
package com.garterel.citrix.xendesktop

import com.garterel.citrix.xendesktop.collection.pollers.PerVDAWindowsEventsPoller
import com.garterel.citrix.xendesktop.dataRetrieval.WinRmCaller
import com.garterel.citrix.xendesktop.helpers.WindowsEventHelper
import com.garterel.exuno.request.ConnectionInfo
import com.garterel.exuno.result.ExUnoMetric
import com.garterel.exuno.result.IResourceEvent.Severity.CRITICAL
import com.garterel.exuno.result.IResourceEvent.Severity.DEBUG
import com.garterel.exuno.result.IResourceEvent.Severity.INFO
import com.garterel.exuno.result.IResourceEvent.Severity.SERIOUS
import com.garterel.exuno.result.IResourceEvent.Severity.WARNING
import com.garterel.exuno.support.definition.milestones.RetrievalMilestone
import com.garterel.kwinrm.AuthMethod
import com.garterel.kwinrm.KWinRM
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors

/** The PowerShell rules the jobs rest on: output parsing, event severities, WinRM authentication and timeouts. */
class WinRmCallerTest {
    companion object {
        private val standIn = startStandIn()

        @JvmStatic @AfterAll
        fun stop() = standIn.stop()
    }

    /**
     * The finally block unsets the settings even when the block throws, so one test's settings
     * never reach the next.
     */
    private fun <T> withSettings(settings: ConnectionInfo, block: () -> T): T {
        XenDesktopConnectionInfo.set(settings)
        try { return block() } finally { XenDesktopConnectionInfo.unset() }
    }

    /**
     * Holds only the controller address and PowerShell credentials; it is used by the tests that
     * only parse text.
     */
    private val offline = ConnectionInfo(mapOf("delivery_controller" to "127.0.0.1", "powershell_username" to "u", "powershell_password" to "p"))

    @Test
    fun `processResponse reads list output as records by a key and one-line output as k=v pairs, values whole`() = withSettings(offline) {
        val caller = WinRmCaller()
        // Multi-line output splits into records at blank lines, each keyed by its Name value. Key
        // padding is trimmed, and values keep inner spaces and colons, as in "0 C:".
        assertEquals(mapOf("0 C:" to mapOf("Queue" to "1", "Name" to "0 C:"), "1 D:" to mapOf("Queue" to "0", "Name" to "1 D:")),
                caller.processResponse("\r\nQueue : 1\r\nName  : 0 C:\r\n\r\nQueue : 0\r\nName  : 1 D:\r\n\r\n", "Name"))
        // Single-line output splits on ";" and "=" into one record under NOTHING. Spaces are
        // dropped from keys, so Initial Catalog becomes InitialCatalog, but values keep theirs.
        assertEquals(mapOf(WinRmCaller.NOTHING to mapOf("Server" to "sql1\\SQLEXPRESS", "InitialCatalog" to "Site", "IntegratedSecurity" to "True")),
                caller.processResponse("Server=sql1\\SQLEXPRESS;Initial Catalog=Site;Integrated Security=True\r\n", WinRmCaller.NOTHING))
    }

    @Test
    fun `Get-WinEvent output gives one event a block, with the severity its level maps to`() = withSettings(offline) {
        // Eight level texts, including both spellings of informational and one text that is not a
        // level, drive the mapping checked below.
        val levels = listOf("Critical", "Error", "Warning", "Information", "Informational", "LogAlways", "Verbose", "Audit Success")
        val parsed = WinRmCaller().parseGetWinEventOutput(levels.joinToString("") {
            "ProviderName : Citrix\nTimeCreated : 2024-05-01 09:58:12Z\nMessage : Level : $it\nLevelDisplayName : $it\nOpcodeDisplayName : Info\nId : 1\nEmpty : \n\n"
        })
        assertEquals(mapOf("ProviderName" to "Citrix", "TimeCreated" to "2024-05-01 09:58:12Z", "Message" to "Level : Critical",
                "LevelDisplayName" to "Critical", "OpcodeDisplayName" to "Info", "Id" to "1"), parsed[0])
        // The machine is matched to its parsed events through its DnsName metric, "vda", which is
        // also the key of the map.
        val events = WindowsEventHelper.getEvents(listOf(ExUnoMetric("DnsName", "vda")), hashMapOf("vda" to parsed))
        // Critical maps to CRITICAL, Error to SERIOUS, Warning to WARNING, Information and
        // Informational to INFO, LogAlways and Verbose to DEBUG, and the unknown Audit Success to
        // WARNING.
        assertEquals(listOf(CRITICAL, SERIOUS, WARNING, INFO, INFO, DEBUG, DEBUG, WARNING), events.map { it.severity })
    }

    @Test
    fun `echo TestConnection=success answers over plain HTTP with NTLM and with Basic`() {
        // settingsFor points the PowerShell port at the shared controller, so only the mechanism
        // changes between the two runs.
        for (mechanism in listOf("NTLM", "Basic")) withSettings(settingsFor(standIn, "powershell_authentication_mechanism" to mechanism)) {
            val caller = WinRmCaller()
            // close runs in finally, so a failed assertion still closes the caller.
            try { assertEquals(mapOf("TestConnection" to "success"), caller.call("echo TestConnection=success"), mechanism) } finally { caller.close() }
        }
    }

    @Test
    fun `a wrong password or user leaves the client closed`() {
        // open is expected to leave the client closed rather than throw, both for NTLM with a
        // wrong password and for Basic with an unknown user.
        assertFalse(KWinRM("127.0.0.1", "monitor", "wrong", AuthMethod.NTLM, false, true, standIn.winrmPort, "CORP").apply { open() }.isOpen())
        assertFalse(KWinRM("127.0.0.1", "nobody", "Passw0rd!", AuthMethod.BASIC, false, true, standIn.winrmPort, "").apply { open() }.isOpen())
    }

    @Test
    fun `a command that outlives its timeout is logged as a timeout, marks its milestone TIMEOUT, and the next command gets a new shell`() {
        val data = Files.createTempDirectory("slow").toFile()
        // A delay-seconds file of 3 under winrm/<address> is meant to make the controller reply
        // later than the 1-second timeout set below.
        val delay = File(data, "winrm/127.0.0.1/delay-seconds").apply { parentFile.mkdirs(); writeText("3") }
        val slow = startStandIn(data.path)
        val log = ByteArrayOutputStream()
        val stderr = System.err
        // Uses the collection's own Win32_ComputerSystem command, so the milestone checked at the
        // end is the one named after it.
        val command = XenDesktopConstants.POWERSHELL_ENDPOINTS.Win32_ComputerSystem.toString()
        val next = try {
            // The timeout is logged to stderr, so stderr is captured into log and restored in
            // finally.
            System.setErr(PrintStream(log, true))
            withSettings(settingsFor(slow, "timeout_for_powershell_calls_in_seconds" to "1")) {
                val caller = WinRmCaller()
                caller.call(command, "Name", "127.0.0.1")
                // Deleting the delay file lets the second call answer in time, which shows the
                // caller recovers after the timeout.
                delay.delete()
                caller.call("echo TestConnection=success", WinRmCaller.NOTHING, "127.0.0.1")
            }
        } finally { System.setErr(stderr); slow.stop(); data.deleteRecursively() }
        // The captured log is passed as the failure message, so a failure shows what was actually
        // logged.
        assertTrue("Command timed out after [1] seconds against 127.0.0.1" in log.toString(), log.toString())
        assertEquals(mapOf(WinRmCaller.NOTHING to mapOf("TestConnection" to "success")), next)
        // single fails unless exactly one milestone name contains Win32_ComputerSystem.
        val milestone = XenDesktopDataCollector.SUPPORT_DEFINITION.retrievalMilestones.single().dependentMilestones.single { "Win32_ComputerSystem" in it.name }
        assertEquals(RetrievalMilestone.State.TIMEOUT, milestone.state)
    }

    @Test
    fun `an interrupted poll stops waiting and keeps the thread's interrupt`() = withSettings(settingsFor(standIn, "timeout_for_powershell_calls_in_seconds" to "1")) {
        val executor = Executors.newSingleThreadExecutor()
        try {
            val never = ExecutorCompletionService<Map<String, List<HashMap<String, String>>>>(executor)
            // The completion service never gets a task, so the poll can return only by reacting to
            // this interrupt.
            Thread.currentThread().interrupt()
            PerVDAWindowsEventsPoller().pollPerVDAWindowsEventsCompletionService(ConcurrentHashMap(mapOf("vda1" to mutableListOf<HashMap<String, String>>(), "vda2" to mutableListOf())), never)
            // Thread.interrupted both checks and clears the flag, so the JUnit thread is not left
            // interrupted.
            assertTrue(Thread.interrupted())
        } finally { executor.shutdownNow() }
    }
}
