package com.garterel.kwinrm

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.InputSource

import java.io.ByteArrayOutputStream
import java.io.StringReader
import java.util.Base64
import java.util.concurrent.TimeoutException

import javax.xml.parsers.DocumentBuilderFactory

/**
 * A WinRM client holding one cmd shell on one host. open, runPs and close are synchronized, so
 * threads can share a client.
 */
class KWinRM(host: String, user: String, password: String, authMethod: AuthMethod, https: Boolean,
             trustAll: Boolean, port: Int, domain: String) {

    private val logger: Logger = LoggerFactory.getLogger(KWinRM::class.java)

    // No KDC or krb5 file: the JVM's Kerberos configuration finds the KDC of the realm.
    val config = KWinRMConfig(host, port, https, trustAll, user, password, authMethod, domain,
            domain.uppercase(), "", false, "", "wsman")

    private val factory = KWinRMRequestFactory()

    @Volatile
    private var shellId: String? = null

    fun isOpen(): Boolean = shellId != null

    /**
     * Creates the shell. On failure it logs and the client stays closed.
     */
    @Synchronized
    fun open() {
        try {
            val doc = factory.request(config).openShell()
            shellId = (doc.elements("Selector").firstOrNull { it.getAttribute("Name") == "ShellId" }
                    ?: doc.elements("ShellId").first()).textContent.trim()
        } catch (e: Exception) {
            logger.warn("Could not open a WinRM shell on ${config.host}: ${e.message}", e)
        }
    }

    @Synchronized
    fun close() {
        try {
            shellId?.let { factory.request(config, shellId = it).closeShell() }
        } catch (e: Exception) {
            logger.debug("Could not delete the WinRM shell on ${config.host}", e)
        }
        shellId = null
    }

    /**
     * Runs the command in PowerShell and waits up to timeoutSeconds for it to finish. Output keeps
     * its CRLFs. InvalidShellException and TimeoutException pass up; other failures land in the
     * result's exception.
     */
    @Synchronized
    @Throws(InvalidShellException::class, TimeoutException::class)
    fun runPs(command: String, timeoutSeconds: Int): CommandResult {
        val result = CommandResult(command)
        val deadline = System.currentTimeMillis() + timeoutSeconds * 1000L
        var commandId: String? = null
        try {
            val encoded = Base64.getEncoder().encodeToString(command.toByteArray(Charsets.UTF_16LE))
            commandId = factory.request(config, timeoutSeconds, shellId)
                    .runCommand("powershell -NoProfile -NonInteractive -EncodedCommand $encoded")
                    .elements("CommandId").first().textContent.trim()
            val stdout = ByteArrayOutputStream()
            val stderr = ByteArrayOutputStream()
            do {
                val left = ((deadline - System.currentTimeMillis() + 999) / 1000).toInt()
                if (left <= 0) throw TimeoutException("Timeout (Command - $timeoutSeconds seconds)")
                val doc = factory.request(config, left, shellId).getCommandResults(commandId)
                doc.elements("Stream").forEach {
                    (if (it.getAttribute("Name") == "stderr") stderr else stdout)
                            .write(Base64.getMimeDecoder().decode(it.textContent.trim()))
                }
            } while (doc.elements("CommandState").none { it.getAttribute("State").endsWith("/CommandState/Done") })
            result.stdout = stdout.toString(SHELL_CHARSET)
            result.rawStderr = stderr.toString(SHELL_CHARSET)
            result.stderr = errorText(result.rawStderr)
        } catch (e: InvalidShellException) {
            throw e
        } catch (e: TimeoutException) {
            throw e
        } catch (e: Exception) {
            result.exception = e
        } finally {
            commandId?.let { terminate(it, timeoutSeconds) }
        }
        return result
    }

    private fun terminate(commandId: String, timeoutSeconds: Int) {
        try {
            factory.request(config, timeoutSeconds, shellId).terminateCommand(commandId)
        } catch (e: Exception) {
            logger.debug("Could not terminate command $commandId on ${config.host}", e)
        }
    }

    /**
     * PowerShell writes its error stream as CLIXML; this keeps the texts of its Error entries. Any
     * other stderr is kept as it is.
     */
    private fun errorText(raw: String): String {
        if (!raw.startsWith("#< CLIXML")) return raw
        return try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(raw.substringAfter('\n'))))
                    .elements("S").filter { it.getAttribute("S") == "Error" }
                    .joinToString("") { s ->
                        s.textContent.replace(Regex("_x([0-9A-Fa-f]{4})_")) { it.groupValues[1].toInt(16).toChar().toString() }
                    }.trim()
        } catch (e: Exception) {
            logger.debug("Could not parse CLIXML error output", e)
            raw
        }
    }

    /**
     * The elements of this name in any namespace prefix; the Documents are not namespace-aware.
     */
    private fun Document.elements(name: String): List<Element> = getElementsByTagName("*").let { nodes ->
        (0 until nodes.length).map { nodes.item(it) as Element }.filter { it.nodeName.substringAfter(':') == name }
    }

    companion object {
        // The shell is created with WINRS_CODEPAGE 437.
        private val SHELL_CHARSET = charset("IBM437")
    }
}
