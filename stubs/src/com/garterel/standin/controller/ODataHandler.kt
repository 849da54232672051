// Stands in for a Delivery Controller's OData Monitor API (v2 only), serving the site data as Atom feeds.
package com.garterel.standin.controller

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Serves `v2/Data/` (service document), `v2/Data/<Set>` (every record of `<data>/<Set>.json`, $filter ignored) and
 * `v2/Data/DesktopGroups(guid'<id>')/Applications` (the Applications whose Id the group's `Applications` array lists).
 * A JSON array or object value is not a property. A text value `now`, optionally followed by steps such as `-30d`,
 * `-2h`, `+15m`, `-5s` (e.g. `now-120m+21s`), is a date relative to the request's time.
 */
class ODataHandler(private val data: File, private val auth: HttpAuth) : HttpHandler {
    private val mapper = ObjectMapper()
    private val relativeDate = Regex("now((?:[+-]\\d+[dhms])*)")
    private val dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")

    override fun handle(exchange: HttpExchange) {
        if (!auth.authenticate(exchange)) return
        val path = exchange.requestURI.path.removePrefix(exchange.httpContext.path)
        val match = Regex("v2/Data/(?:DesktopGroups\\(guid'([^']*)'\\)/(Applications)|(\\w*))").matchEntire(path)
        val groupId = match?.groupValues?.get(1)
        val set = match?.groupValues?.let { it[2] + it[3] }
        val records = if (set.isNullOrEmpty()) null else File(data, "$set.json").takeIf { it.isFile }?.let { mapper.readTree(it).toList() }
        when {
            set == "" -> send(exchange, "application/atomsvc+xml", serviceDocument())
            records == null -> send(exchange, null, null)
            groupId.isNullOrEmpty() -> send(exchange, "application/atom+xml;type=feed", feed(records))
            else -> {
                val group = mapper.readTree(File(data, "DesktopGroups.json")).find { it["Id"]?.asText() == groupId }
                val ids = group?.get("Applications")?.map { it.asText() }
                send(exchange, "application/atom+xml;type=feed", ids?.let { feed(records.filter { it["Id"]?.asText() in ids }) })
            }
        }
    }

    private fun send(exchange: HttpExchange, type: String?, body: String?) {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1)
        } else {
            val bytes = body.toByteArray()
            exchange.responseHeaders.set("Content-Type", "$type;charset=utf-8")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
        exchange.close()
    }

    private fun serviceDocument() = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
        "<service xmlns=\"http://www.w3.org/2007/app\" xmlns:atom=\"http://www.w3.org/2005/Atom\"><workspace><atom:title>Default</atom:title>" +
        (data.list()?.filter { it.endsWith(".json") }?.sorted() ?: emptyList()).joinToString("") {
            val set = it.removeSuffix(".json")
            "<collection href=\"$set\"><atom:title>$set</atom:title></collection>"
        } + "</workspace></service>"

    private fun feed(records: List<JsonNode>): String {
        val now = LocalDateTime.now(ZoneOffset.UTC)
        // Each entry holds only its properties, unlike a real OData Atom feed, where each entry
        // also carries an id, a title, an updated time and its links.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"" +
            " xmlns:d=\"http://docs.oasis-open.org/odata/ns/data\" xmlns:m=\"http://docs.oasis-open.org/odata/ns/metadata\">" +
            records.joinToString("") { record ->
                "<entry><content type=\"application/xml\"><m:properties>" +
                    record.fields().asSequence().joinToString("") { (name, value) -> property(name, value, now) } +
                    "</m:properties></content></entry>"
            } + "</feed>"
    }

    /**
     * Only booleans and integers get an m:type here. A real OData service also types other values,
     * such as Edm.DateTime dates and Edm.Guid ids, and this stub sends those as untyped text.
     */
    private fun property(name: String, value: JsonNode, now: LocalDateTime): String = when {
        value.isContainerNode -> ""
        value.isNull -> "<d:$name m:null=\"true\"/>"
        value.isBoolean -> "<d:$name m:type=\"Edm.Boolean\">$value</d:$name>"
        value.isInt -> "<d:$name m:type=\"Edm.Int32\">$value</d:$name>"
        value.isIntegralNumber -> "<d:$name m:type=\"Edm.Int64\">$value</d:$name>"
        else -> "<d:$name>${escape(date(value.asText(), now) ?: value.asText())}</d:$name>"
    }

    private fun date(text: String, now: LocalDateTime): String? {
        val steps = relativeDate.matchEntire(text)?.groupValues?.get(1) ?: return null
        return Regex("([+-]\\d+)([dhms])").findAll(steps).fold(now) { date, step ->
            val amount = step.groupValues[1].toLong()
            when (step.groupValues[2]) {
                "d" -> date.plusDays(amount)
                "h" -> date.plusHours(amount)
                "m" -> date.plusMinutes(amount)
                else -> date.plusSeconds(amount)
            }
        }.format(dateFormat)
    }
}

/** Text made safe inside an XML element (the Atom feeds here, the WinRM error stream). */
internal fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
