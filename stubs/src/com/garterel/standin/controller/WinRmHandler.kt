// Stands in for the WinRM (WS-Management) shell service of one Delivery Controller or VDA machine: it runs the
// PowerShell commands the collector sends by answering them from the machine's data folder.
package com.garterel.standin.controller

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import org.w3c.dom.Element
import java.io.File
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory

/**
 * machineData holds one text file per command key (see [key]); Get-WinEvent files may write `{now-<seconds>}`
 * for a time that many seconds before the command. An optional file `delay-seconds` makes every command take
 * that long, so Receive answers the WS-Man timeout fault when the client's OperationTimeout is shorter.
 */
class WinRmHandler(private val machineData: File, private val auth: HttpAuth) : HttpHandler {
    private class Command(val stdout: String, val stderr: String, val exitCode: Int, val doneAt: Long)

    private val shells = ConcurrentHashMap<String, ConcurrentHashMap<String, Command>>()

    override fun handle(exchange: HttpExchange) {
        if (!auth.authenticate(exchange)) return
        val body = exchange.requestBody.readBytes()
        val (status, reply) = if (exchange.requestURI.path != "/wsman") 404 to "" else answer(body)
        val bytes = reply.toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/soap+xml;charset=UTF-8")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(body: ByteArray): Pair<Int, String> {
        val factory = DocumentBuilderFactory.newInstance()
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        val elements = factory.newDocumentBuilder().parse(body.inputStream()).getElementsByTagName("*")
            .let { list -> (0 until list.length).map { list.item(it) as Element } }
        fun text(name: String) = elements.firstOrNull { it.tagName.substringAfter(':') == name }?.textContent?.trim()
        fun attribute(name: String) = elements.firstNotNullOfOrNull { e ->
            (0 until e.attributes.length).map { e.attributes.item(it) }.firstOrNull { it.nodeName.substringAfter(':') == name }?.nodeValue?.trim()
        }
        val action = text("Action")!!.substringAfterLast('/')
        if (action == "Create") {
            // Options sent in the Create body, such as streams, environment or working directory,
            // are not read. Each Create only registers an empty command table under a new
            // upper-case id.
            val id = UUID.randomUUID().toString().uppercase()
            shells[id] = ConcurrentHashMap()
            return 200 to envelope("<x:ResourceCreated><a:ReferenceParameters><w:SelectorSet><w:Selector Name=\"ShellId\">$id</w:Selector></w:SelectorSet></a:ReferenceParameters></x:ResourceCreated><rsp:Shell><rsp:ShellId>$id</rsp:ShellId></rsp:Shell>")
        }
        val shellId = elements.firstOrNull { it.tagName.endsWith("Selector") && it.getAttribute("Name") == "ShellId" }?.textContent?.trim()
        val commands = shells[shellId ?: ""] ?: return fault("2150858843", "The request for the Windows Remote Shell with ShellId $shellId failed because the shell was not found on the server.")
        return when (action) {
            "Command" -> {
                val id = UUID.randomUUID().toString().uppercase()
                // The command is never executed. run builds its whole result from the machine's
                // data files when the Command request arrives, so later changes to those files do
                // not affect a command that was already started.
                commands[id] = run(text("Command")!!)
                200 to envelope("<rsp:CommandResponse><rsp:CommandId>$id</rsp:CommandId></rsp:CommandResponse>")
            }
            "Receive" -> {
                val id = attribute("CommandId")
                val command = commands[id ?: ""] ?: return fault("2150858843", "The command $id was not found in the shell.")
                val timeoutMillis = (Regex("[\\d.]+").find(text("OperationTimeout") ?: "")?.value?.toDouble() ?: 60.0) * 1000
                val wait = command.doneAt - System.currentTimeMillis()
                if (wait > timeoutMillis) {
                    Thread.sleep(timeoutMillis.toLong())
                    return fault("2150858793", "The WS-Management service cannot complete the operation within the time specified in OperationTimeout.")
                }
                if (wait > 0) Thread.sleep(wait)
                fun stream(name: String, output: String) = (if (output.isEmpty()) "" else "<rsp:Stream Name=\"$name\" CommandId=\"$id\">" +
                        Base64.getEncoder().encodeToString(output.toByteArray(Charsets.ISO_8859_1)) + "</rsp:Stream>") +
                        "<rsp:Stream Name=\"$name\" CommandId=\"$id\" End=\"true\"></rsp:Stream>"
                // Each Receive returns all of stdout and stderr at once with state Done. A real
                // WinRM service can split output over several Receive replies and report a command
                // as still Running until it ends.
                200 to envelope("<rsp:ReceiveResponse>" + stream("stdout", command.stdout) + stream("stderr", command.stderr) +
                        "<rsp:CommandState CommandId=\"$id\" State=\"http://schemas.microsoft.com/wbem/wsman/1/windows/shell/CommandState/Done\">" +
                        "<rsp:ExitCode>${command.exitCode}</rsp:ExitCode></rsp:CommandState></rsp:ReceiveResponse>")
            }
            "Signal" -> {
                // The signal code in the request is ignored, so any Signal drops the command. Real
                // WinRM distinguishes signals such as terminate and Ctrl+C.
                commands.remove(attribute("CommandId"))
                200 to envelope("<rsp:SignalResponse/>")
            }
            "Delete" -> {
                shells.remove(shellId)
                200 to envelope("")
            }
            else -> fault("2150858817", "The action $action is not supported.")
        }
    }

    /** Runs a command line as cmd would: a PowerShell -EncodedCommand is decoded, and its output comes from the data files. */
    private fun run(commandLine: String): Command {
        val encoded = Regex("-EncodedCommand\\s+(\\S+)").find(commandLine)?.groupValues?.get(1)
        val script = encoded?.let { String(Base64.getDecoder().decode(it), Charsets.UTF_16LE) } ?: commandLine
        val doneAt = System.currentTimeMillis() + 1000 * (File(machineData, "delay-seconds").takeIf { it.isFile }?.readText()?.trim()?.toLong() ?: 0)
        if (script.startsWith("echo ")) return Command(script.removePrefix("echo ") + "\r\n", "", 0, doneAt)
        val file = key(script)?.let { File(machineData, "$it.txt") }
        if (file == null || !file.isFile) {
            val error = "${script.substringBefore(' ')} : The command is not supported by this machine._x000D__x000A_"
            return Command("", "#< CLIXML\r\n<Objs Version=\"1.1.0.1\" xmlns=\"http://schemas.microsoft.com/powershell/2004/04\"><S S=\"Error\">${escape(error)}</S></Objs>", 1, doneAt)
        }
        val now = System.currentTimeMillis()
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'")
        val output = Regex("\\{now-(\\d+)}").replace(file.readText()) { format.format(Date(now - 1000 * it.groupValues[1].toLong())) }
        // Write-Host lines end in LF; formatted object output ends its lines in CRLF.
        return Command(if (script.contains("Write-Host")) output else output.replace("\n", "\r\n"), "", 0, doneAt)
    }

    /** The WMI class after -class (gwmi, Get-WmiObject), else the first Get- cmdlet (Get-WinEvent, Get-ConfigDBConnection). */
    private fun key(script: String) = Regex("-class\\s+(\\w+)", RegexOption.IGNORE_CASE).find(script)?.groupValues?.get(1)
        ?: Regex("Get-\\w+").find(script)?.value

    private fun fault(code: String, reason: String) = 500 to envelope("<s:Fault><s:Code><s:Value>s:Receiver</s:Value></s:Code><s:Reason><s:Text xml:lang=\"en-US\">$reason</s:Text></s:Reason>" +
            "<s:Detail><f:WSManFault xmlns:f=\"http://schemas.microsoft.com/wbem/wsman/1/wsmanfault\" Code=\"$code\"/></s:Detail></s:Fault>")

    private fun envelope(body: String) = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:x=\"http://schemas.xmlsoap.org/ws/2004/09/transfer\" " +
            "xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:w=\"http://schemas.dmtf.org/wbem/wsman/1/wsman.xsd\" " +
            "xmlns:rsp=\"http://schemas.microsoft.com/wbem/wsman/1/windows/shell\"><s:Header/><s:Body>$body</s:Body></s:Envelope>"
}
