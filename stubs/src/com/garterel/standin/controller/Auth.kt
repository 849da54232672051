// Stands in for the Windows HTTP authentication (NTLM, Basic, Kerberos) of a Delivery Controller's and its machines' web services.
package com.garterel.standin.controller

import com.sun.net.httpserver.HttpExchange
import org.bouncycastle.crypto.digests.MD4Digest
import org.ietf.jgss.GSSCredential
import org.ietf.jgss.GSSManager
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.PrivilegedExceptionAction
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.Subject
import javax.security.auth.login.AppConfigurationEntry
import javax.security.auth.login.Configuration
import javax.security.auth.login.LoginContext

class Account(val user: String, val password: String, val domain: String)

/** Checks the exchange's Authorization header. Sends the 401 itself (challenge or failure, Content-Length 0 / small body, connection kept open) and returns false, or returns true once the caller is authenticated. `schemes` are the names offered in WWW-Authenticate on a bare 401, e.g. listOf("NTLM") for OData, listOf("Negotiate", "Basic") for WinRM. NTLM messages are accepted under either name "NTLM" or "Negotiate" (the Type 2 goes back under the name the client used). With a [keytab] (service keys of HTTP/<address>), a Kerberos/SPNEGO token under "Negotiate" is accepted when its client is the account's user. */
class HttpAuth(private val account: Account, private val schemes: List<String>, keytab: String? = null) {
    private val challenges = ConcurrentHashMap<InetSocketAddress, ByteArray>()
    private val random = SecureRandom()
    private val domainLabel = account.domain.substringBefore('.')
    private val service = keytab?.let {
        val options = mapOf("useKeyTab" to "true", "keyTab" to it, "storeKey" to "true", "isInitiator" to "false", "principal" to "*", "doNotPrompt" to "true")
        val jaas = object : Configuration() {
            override fun getAppConfigurationEntry(name: String) = arrayOf(AppConfigurationEntry(
                "com.sun.security.auth.module.Krb5LoginModule", AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options))
        }
        LoginContext("standin", Subject(), null, jaas).apply { login() }.subject
    }

    fun authenticate(exchange: HttpExchange): Boolean {
        val header = exchange.requestHeaders.getFirst("Authorization") ?: ""
        val scheme = header.substringBefore(' ')
        val token = try { Base64.getDecoder().decode(header.substringAfter(' ', "").trim()) } catch (e: IllegalArgumentException) { ByteArray(0) }
        if (scheme.equals("Basic", true) && "Basic" in schemes) {
            val (user, password) = String(token).split(":", limit = 2).plus("").take(2)
            if (knows(user, "") && password == account.password) return true
        } else if ((scheme.equals("NTLM", true) || scheme.equals("Negotiate", true)) && token.size > 12
                && String(token, 0, 8, Charsets.US_ASCII) == "NTLMSSP\u0000") {
            when (u32(token, 8)) {
                1 -> return deny(exchange, listOf("$scheme " + Base64.getEncoder().encodeToString(type2(exchange.remoteAddress))))
                3 -> if (type3(token, challenges.remove(exchange.remoteAddress))) return true
            }
        } else if (scheme.equals("Negotiate", true) && service != null && token.isNotEmpty()) {
            if (kerberos(token)) return true
        }
        return deny(exchange, schemes)
    }

    /** Accepts the token with the keytab's keys (JDK GSS API; the mechanism, Kerberos or SPNEGO, comes from the token). */
    private fun kerberos(token: ByteArray): Boolean = try {
        Subject.doAs(service, PrivilegedExceptionAction {
            val context = GSSManager.getInstance().createContext(null as GSSCredential?)
            context.acceptSecContext(token, 0, token.size)
            context.isEstablished && knows(context.srcName.toString().substringBefore('@'), "")
        })
    } catch (e: Exception) {
        false
    }

    private fun deny(exchange: HttpExchange, challenges: List<String>): Boolean {
        challenges.forEach { exchange.responseHeaders.add("WWW-Authenticate", if (it == "Basic") "Basic realm=\"WSMAN\"" else it) }
        exchange.sendResponseHeaders(401, -1)
        exchange.close()
        return false
    }

    /** A user as "user", "DOMAIN\user" or "user@domain", with the domain (if any) given apart or inside. */
    private fun knows(user: String, domain: String): Boolean {
        val name = user.substringAfter('\\').substringBefore('@')
        val domains = listOf(domain, user.substringBefore('\\', ""), user.substringAfter('@', "").substringBefore('.'))
        return name.equals(account.user, true) && domains.all { it.isEmpty() || it.equals(domainLabel, true) }
    }

    /** NTLMv2 challenge (flags UNICODE, REQUEST_TARGET, NTLM, TARGET_TYPE_DOMAIN, EXTENDED_SESSIONSECURITY, TARGET_INFO, VERSION). */
    private fun type2(client: InetSocketAddress): ByteArray {
        val challenge = ByteArray(8).also { random.nextBytes(it) }
        challenges[client] = challenge
        val target = domainLabel.uppercase().toByteArray(Charsets.UTF_16LE)
        val computer = "DDC".toByteArray(Charsets.UTF_16LE)
        val info = ByteBuffer.allocate(12 + target.size + computer.size).order(ByteOrder.LITTLE_ENDIAN)
            .putShort(2).putShort(target.size.toShort()).put(target)
            .putShort(1).putShort(computer.size.toShort()).put(computer).putInt(0).array()
        return ByteBuffer.allocate(56 + target.size + info.size).order(ByteOrder.LITTLE_ENDIAN)
            .put("NTLMSSP\u0000".toByteArray()).putInt(2)
            .putShort(target.size.toShort()).putShort(target.size.toShort()).putInt(56)
            .putInt(0x02890205).put(challenge).putLong(0)
            .putShort(info.size.toShort()).putShort(info.size.toShort()).putInt(56 + target.size)
            .put(byteArrayOf(6, 1, 0xb1.toByte(), 0x1d, 0, 0, 0, 15)).put(target).put(info).array()
    }

    /** Checks user, domain and the NTLMv2 proof: HMAC_MD5(K, challenge ‖ blob) == NTProofStr. */
    private fun type3(msg: ByteArray, challenge: ByteArray?): Boolean {
        if (challenge == null || msg.size < 64) return false
        val cs = if (u32(msg, 60) and 1 != 0) Charsets.UTF_16LE else Charsets.US_ASCII
        val nt = field(msg, 20)
        val domain = String(field(msg, 28), cs)
        val user = String(field(msg, 36), cs)
        if (!knows(user, domain) || nt.size <= 24) return false
        val hash = MD4Digest().run {
            val password = account.password.toByteArray(Charsets.UTF_16LE)
            update(password, 0, password.size)
            ByteArray(16).also { doFinal(it, 0) }
        }
        val key = hmacMd5(hash, (user.uppercase() + domain).toByteArray(Charsets.UTF_16LE))
        val proof = hmacMd5(key, challenge + nt.copyOfRange(16, nt.size))
        return MessageDigest.isEqual(proof, nt.copyOfRange(0, 16))
    }

    private fun hmacMd5(key: ByteArray, data: ByteArray) =
        Mac.getInstance("HmacMD5").run { init(SecretKeySpec(key, "HmacMD5")); doFinal(data) }

    private fun u16(b: ByteArray, o: Int) = (b[o].toInt() and 0xff) or ((b[o + 1].toInt() and 0xff) shl 8)
    private fun u32(b: ByteArray, o: Int) = u16(b, o) or (u16(b, o + 2) shl 16)
    private fun field(b: ByteArray, at: Int) = b.copyOfRange(u32(b, at + 4), u32(b, at + 4) + u16(b, at))
}
