/*
 * Builds WS-Management SOAP envelopes for a remote Windows command shell, sends them over HTTP,
 * parses each reply into a DOM Document, and turns failures into typed exceptions. Each public
 * operation supplies only a body and an action. XMLBuilder wraps that body in a header carrying
 * the target address, the timeout, the action URI and a fresh message id, and run sends it, parses
 * the reply and checks it. Because shellId is fixed at construction, an instance built without one
 * sends no ShellId selector, as opening a shell needs, while the other operations act on the shell
 * named at construction.
 */
package com.garterel.kwinrm

import org.apache.http.HttpResponse
import org.apache.http.conn.ConnectTimeoutException
import org.apache.http.util.EntityUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import java.io.ByteArrayInputStream
import java.net.SocketTimeoutException
import java.security.PrivilegedActionException
import java.util.UUID
import java.util.concurrent.TimeoutException

import javax.security.auth.login.LoginException
import javax.xml.parsers.DocumentBuilderFactory

import kotlin.text.Charsets

import org.w3c.dom.Document
import org.xml.sax.InputSource

/**
 * The timeout is in seconds: it is written into the header as PT<timeout>S and quoted in every
 * timeout message.
 */
open class KWinRMRequest(val config: KWinRMConfig, val timeout: Int = 30, val shellId: String? = null) {

    /**
     * Uses the runtime class name, so a subclass logs under its own name.
     */
    val logger: Logger = LoggerFactory.getLogger(this::class.java.canonicalName)!!

    /**
     * Mutable, so the HTTP client can be replaced after construction; run always reads the current
     * value.
     */
    var kWinRmHttp = KWinRMHttp(config, timeout)

    init {
        // Kotlin runs initializers in declaration order, so kWinRmHttp is already built when a
        // zero or negative timeout is rejected here.
        if (timeout <= 0) throw TimeoutException("Timeout (Request - $timeout seconds)")
    }

    /**
     * Sends one envelope and returns the parsed reply, or throws. Every failure inside the try,
     * including the plain Exceptions from the 404, parse and status checks and the
     * InvalidShellException or TimeoutException from checkErrorCodes, reaches the catch. Only
     * connect or socket timeouts and known Kerberos login messages are translated; all else is
     * rethrown.
     */
    @Throws(KWinRMLoginException::class)
    private fun run(xml: String): Document {
        val result: HttpResponse
        try {
            result = kWinRmHttp.runRequest(xml)
            val responseCode = result.statusLine.statusCode
            // Reads the whole body first so it is available both for parsing and for the debug log
            // in checkResponse.
            val response = EntityUtils.toString(result.entity)

            // Rejected before parsing, so a non-XML 404 page is not reported as a parse error.
            if(responseCode == 404){
                throw Exception("404: Not found")
            }

            val doc = parseXML(response)
            checkResponse(responseCode, doc, response)

            return doc
        } catch (e: Exception) {
            //Unwrap Priv Action Exception
            val exception: Throwable = if (e is PrivilegedActionException && e.cause != null) {
                // A PrivilegedActionException only wraps the real failure, so its cause is matched
                // below.
                e.cause!!
            } else {
                e
            }

            // Login messages are matched on the text before " - ". For example,
            // "Pre-authentication information was invalid (24) - PREAUTH_FAILED" becomes the part
            // before the dash and maps to the credentials error. A message with no " - " is kept
            // whole. A null message matches no branch, and the contains check yields null rather
            // than true, so it falls through.
            when (exception) {
                is ConnectTimeoutException -> throw TimeoutException("Timeout (Http connect - $timeout seconds)")
                is SocketTimeoutException -> throw TimeoutException("Timeout (Http socket - $timeout seconds)")
                is LoginException -> when (exception.message?.substringBefore(" - ")) { // JDK 17 appends " - PREAUTH_FAILED" etc.
                    "Cannot locate default realm" -> throw KWinRMLoginException("No Default Realm")
                    "Pre-authentication information was invalid (24)" -> throw KWinRMLoginException("Invalid Kerberos Credentials (realm/username/password)")
                    "Pre-authentication information was invalid (68)", "null (68)" -> throw KWinRMLoginException("Invalid Kerberos KDC")
                    "Client not found in Kerberos database (6)" -> throw KWinRMLoginException("Invalid Kerberos username")
                    "Cannot locate KDC" -> throw KWinRMLoginException("Cannot locate KDC")
                    "Message stream modified (41)" -> throw KWinRMLoginException("Invalid Kerberos Realm (check case)")
                    else -> if (exception.message?.contains("nodename nor servname provided, or not known") == true) throw KWinRMLoginException("Invalid Kerberos KDC (${exception.message})")
                }
            }

            // No translation applied, so the unwrapped cause is thrown in place of the wrapper,
            // and the wrapper is logged first.
            if (e is PrivilegedActionException && e.cause != null) {
                logger.warn("Throwing cause", e)
                throw e.cause!!
            }

            // Reached for ordinary exceptions. A WinRM TimeoutException from checkErrorCodes also
            // ends up here unchanged, because the when above matches only the HTTP timeout types.
            throw e
        }
    }

    open fun openShell(): Document {
        // The Create action also adds the no-profile and codepage options to the header.
        return run(XMLBuilder(OPEN_SHELL_BODY_XML(timeout), WinRMAction.Create, timeout))
    }

    @Throws(InvalidShellException::class)
    open fun runCommand(command: String? = null): Document {
        // The command text is placed in the Command element as given. The Command action adds the
        // console-stdin and skip-cmd-shell options.
        val xmlBody = """
                    <rsp:CommandLine>
                        <rsp:Command>
                            $command
                        </rsp:Command>
                    </rsp:CommandLine>
                """
        return run(XMLBuilder(xmlBody, WinRMAction.Command, timeout))
    }

    @Throws(InvalidShellException::class)
    open fun getCommandResults(commandId: String? = null): Document {
        // Asks for both stdout and stderr of the given command in this instance's shell.
        val xmlBody = """
                    <rsp:Receive>
                        <rsp:DesiredStream
                            rsp:CommandId="$commandId">
                            stdout stderr
                        </rsp:DesiredStream>
                    </rsp:Receive>
                """
        return run(XMLBuilder(xmlBody, WinRMAction.Receive, timeout))
    }

    @Throws(InvalidShellException::class)
    open fun terminateCommand(commandId: String? = null): Document {
        // Sends the terminate signal code for the given command id.
        val xmlBody = """
                    <rsp:Signal
                        CommandId="$commandId">
                        <rsp:Code>
                            http://schemas.microsoft.com/wbem/wsman/1/windows/shell/signal/terminate
                        </rsp:Code>
                    </rsp:Signal>
                """
        return run(XMLBuilder(xmlBody, WinRMAction.Signal, timeout))
    }

    @Throws(InvalidShellException::class)
    open fun closeShell(): Document {
        // Delete has no body; the ShellId selector in the header names the shell to close.
        return run(XMLBuilder("", WinRMAction.Delete, timeout))
    }

    private fun parseXML(response: String): Document {
        // A default factory is not namespace-aware, so the later getElementsByTagName lookups
        // match literal prefixed names such as "s:Reason".
        val dbFactory = DocumentBuilderFactory.newInstance()
        // Reject DTDs so responses cannot pull in external entities
        dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        val dBuilder = dbFactory.newDocumentBuilder()
        logger.trace("Parsing XML")
        // An empty body yields an empty Document instead of a parse error, so an empty 200 reply
        // succeeds with no elements.
        return if (response.isEmpty()) {
            dBuilder.newDocument()
        } else {
            try {
                val input = InputSource(ByteArrayInputStream(response.toByteArray(Charsets.UTF_8)))
                dBuilder.parse(input).apply {
                    // Merges adjacent text nodes so textContent reads are not split.
                    documentElement.normalize()
                }
            } catch (e: Exception) {
                logger.warn("Error parsing response")
                logger.debug(response)
                logger.debug("Error parsing response", e)
                // The raw response appears only at debug level; callers get just the parser
                // message.
                throw Exception("Error parsing response: ${e.message}")
            }
        }
    }

    /**
     * Any status other than 200 fails. Specific WinRM faults are checked first so they win over
     * the generic message. For a 500, the first non-blank s:Reason is appended. For example,
     * reasons "" then "Access denied" give "500: Error sending request -> Access denied". With no
     * reasons the message ends after "request".
     */
    private fun checkResponse(responseCode: Int, doc: Document, raw: String) {
        if (responseCode != 200) {
            logger.debug("WinRM Error: $raw")
            checkErrorCodes(doc)

            var errorMessage: String? = null
            if (responseCode == 500) {
                val errorMessages = doc.getElementsByTagName("s:Reason")
                for (errorIndex in 0 until errorMessages.length) {
                    if (errorMessage.isNullOrBlank()) {
                        errorMessage = errorMessages.item(errorIndex).textContent
                    } else {
                        break
                    }
                }
            }
            throw Exception("$responseCode: Error sending request" + (if (errorMessage != null) " -> $errorMessage" else ""))
        }
    }

    /**
     * Scans every WSManFault and throws for the first one whose Code attribute is known. Only the
     * first p:error_Code element is checked after that. Unknown codes return silently, leaving
     * checkResponse to throw its generic error.
     */
    private fun checkErrorCodes(doc: Document) {
        val faults = doc.getElementsByTagName("f:WSManFault")
        for (faultIndex in 0 until faults.length) {
            val faultCode = faults.item(faultIndex)?.attributes?.getNamedItem("Code")?.nodeValue
            when (faultCode) {
                "2150858843" -> throw InvalidShellException("Shell is closed")
                "2150858793" -> throw TimeoutException("Timeout (WinRM)")
            }
        }

        val errorCode = doc.getElementsByTagName("p:error_Code")
        if (errorCode.length > 0) {
            when (errorCode.item(0)?.textContent) {
                "2150859173" -> throw Exception("WinRM Max Concurrent Shells Reached")
            }
        }
    }

    /**
     * The timeout parameter shadows the property; every caller passes the property. The ShellId
     * selector is added only when shellId is non-blank. The OptionSet appears only for Create and
     * Command. A new random MessageID is generated on every call.
     */
    private fun XMLBuilder(body: String, action: WinRMAction, timeout: Int = 30): String {
        logger.trace("Building XML")
        var xmlString = """
            <?xml version="1.0" encoding="utf-8"?>
            <env:Envelope
                xmlns:xsd="http://www.w3.org/2001/XMLSchema"
                xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
                xmlns:rsp="http://schemas.microsoft.com/wbem/wsman/1/windows/shell"
                xmlns:p="http://schemas.microsoft.com/wbem/wsman/1/wsman.xsd"
                xmlns:w="http://schemas.dmtf.org/wbem/wsman/1/wsman.xsd"
                xmlns:x="http://schemas.xmlsoap.org/ws/2004/09/transfer"
                xmlns:a="http://schemas.xmlsoap.org/ws/2004/08/addressing"
                xmlns:b="http://schemas.dmtf.org/wbem/wsman/1/cimbinding.xsd"
                xmlns:env="http://www.w3.org/2003/05/soap-envelope"
                xmlns:cfg="http://schemas.microsoft.com/wbem/wsman/1/config"
                xmlns:n="http://schemas.xmlsoap.org/ws/2004/09/enumeration">
                <env:Header>
                    <w:OperationTimeout>
                        PT${timeout}S
                    </w:OperationTimeout>
                    <a:To>
                        ${if(config.https) "https" else "http"}://${config.host}:${config.port}/wsman
                    </a:To>
                    <w:MaxEnvelopeSize>
                       153600
                    </w:MaxEnvelopeSize>
                    <w:ResourceURI>
                       http://schemas.microsoft.com/wbem/wsman/1/windows/shell/cmd
                    </w:ResourceURI>
                    <a:Action>
                        ${when (action) {
                            WinRMAction.Create -> "http://schemas.xmlsoap.org/ws/2004/09/transfer/Create"
                            WinRMAction.Command -> "http://schemas.microsoft.com/wbem/wsman/1/windows/shell/Command"
                            WinRMAction.Receive -> "http://schemas.microsoft.com/wbem/wsman/1/windows/shell/Receive"
                            WinRMAction.Signal -> "http://schemas.microsoft.com/wbem/wsman/1/windows/shell/Signal"
                            WinRMAction.Delete -> "http://schemas.xmlsoap.org/ws/2004/09/transfer/Delete"
                        }}
                    </a:Action>
                    <a:ReplyTo>
                        <a:Address>
                           http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous
                        </a:Address>
                    </a:ReplyTo>
${if (this.shellId.isNullOrBlank()) {
                ""
            } else {
                logger.trace("ShellID -> ${this.shellId}")
                """
                    <w:SelectorSet>
                        <w:Selector Name="ShellId">
                            $shellId
                        </w:Selector>
                    </w:SelectorSet>
                """
            }}
                    <a:MessageID>
                        urn:uuid:${UUID.randomUUID()}
                    </a:MessageID>
                    <w:Locale xml:lang="en-US"/>
                    <p:DataLocale xml:lang="en-US"/>
                    ${
        when (action) {
            WinRMAction.Create -> """
                    <w:OptionSet>
                        <w:Option Name="WINRS_NOPROFILE">TRUE</w:Option>
                        <w:Option Name="WINRS_CODEPAGE">437</w:Option>
                    </w:OptionSet>
                """
            WinRMAction.Command -> """
                    <w:OptionSet>
                        <w:Option Name="WINRS_CONSOLEMODE_STDIN">TRUE</w:Option>
                        <w:Option Name="WINRS_SKIP_CMD_SHELL">FALSE</w:Option>
                    </w:OptionSet>
                """
            else -> ""
        }
        }
                </env:Header>
                <env:Body>
                    $body
                </env:Body>
            </env:Envelope>
        """

        //Remove line separators
        xmlString = xmlString.replace(System.getProperty("line.separator"), "")
        // Trimming removes the indentation before the XML declaration, which must come first in
        // the document.
        xmlString = xmlString.trim()

        return xmlString
    }
}
