/*
 * Builds the XML shell element that declares stdin as input and stdout and stderr as outputs.
 */
package com.garterel.kwinrm

fun OPEN_SHELL_BODY_XML(timeout: Int) = """
    <rsp:Shell>
      <rsp:InputStreams>
        stdin
      </rsp:InputStreams>
      <rsp:OutputStreams>
        stdout stderr
      </rsp:OutputStreams>
    </rsp:Shell>
            """
