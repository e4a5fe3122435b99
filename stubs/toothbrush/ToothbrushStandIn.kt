// Stands for the toothbrush device in pairing mode: the soft-AP side of Wi-Fi provisioning that the
// app's UdpTransport talks to (request_connection with a Curve25519 key exchange, then config_router
// with the router settings AES-encrypted under the shared key). It listens on 127.0.0.1 only. Once it
// has the router settings it "joins the router" and comes online on the cloud, i.e. on the backend
// stand-in (stubs.backend.Backend.connectDevice).
package stubs.toothbrush

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketException
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import org.whispersystems.curve25519.Curve25519
import stubs.backend.Backend

/**
 * A toothbrush waiting to be provisioned. [port] 0 takes a free port; [useAsDeviceAddress] points
 * the app's UdpTransport (system properties toothbrush.deviceHost/devicePort) at it.
 * [factoryReset] is the flag the device reports in its key-exchange reply.
 */
class ToothbrushStandIn(
    val did: String,
    val model: String,
    private val factoryReset: Int = 1,
    port: Int = 0,
) : Closeable {
    /** When true the device answers request_connection with code "-4", as when not in pairing mode. */
    @Volatile var refuseKeyExchange = false

    /** How long the device takes to join the router and come online after config_router. */
    @Volatile var joinsRouterAfterMs = 0L

    /** The router settings the device decrypted, once config_router succeeded. */
    @Volatile var routerConfig: JsonObject? = null
        private set

    private val gson = Gson()
    private val curve = Curve25519.getInstance(Curve25519.BEST)
    private val keyPair = curve.generateKeyPair()
    @Volatile private var sharedKey: ByteArray? = null
    private val socket = DatagramSocket(port, InetAddress.getLoopbackAddress())
    val port: Int get() = socket.localPort

    private val server = thread(isDaemon = true, name = "toothbrush-$did") {
        val buffer = ByteArray(4096)
        while (!socket.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (e: SocketException) {
                break
            }
            val request = JsonParser.parseString(String(packet.data, 0, packet.length, Charsets.UTF_8)).asJsonObject
            val reply = when (request.get("method")?.asString) {
                "request_connection" -> keyExchange(request)
                "config_router" -> configRouter(request)
                else -> continue
            }
            val bytes = gson.toJson(reply).toByteArray(Charsets.UTF_8)
            socket.send(DatagramPacket(bytes, bytes.size, packet.socketAddress))
            if (reply["method"] == "config_router" && reply["code"] == "0") {
                // Joined the router with the settings it was given: the device reaches its cloud.
                if (joinsRouterAfterMs == 0L) Backend.connectDevice(did, model)
                else thread(isDaemon = true) { Thread.sleep(joinsRouterAfterMs); Backend.connectDevice(did, model) }
            }
        }
    }

    fun useAsDeviceAddress() {
        System.setProperty("toothbrush.deviceHost", "127.0.0.1")
        System.setProperty("toothbrush.devicePort", port.toString())
    }

    private fun keyExchange(request: JsonObject): Map<String, Any> {
        if (refuseKeyExchange) return mapOf("method" to "request_connection", "code" to "-4")
        val appPublicKey = Base64.getDecoder().decode(request.get("value").asString)
        sharedKey = curve.calculateAgreement(appPublicKey, keyPair.privateKey)
        return mapOf(
            "method" to "request_connection",
            "did" to did,
            "code" to "0",
            "value" to Base64.getEncoder().encodeToString(keyPair.publicKey),
            "length" to keyPair.publicKey.size,
            "factory_reset" to factoryReset,
            "productModel" to model,
        )
    }

    // AES-256-CBC under the shared key; the IV is the did's UTF-8 bytes cut or padded with '1' to 16.
    private fun configRouter(request: JsonObject): Map<String, Any> {
        val key = sharedKey ?: return mapOf("method" to "config_router", "code" to "2")
        val iv = ByteArray(16) { '1'.code.toByte() }
        did.toByteArray(Charsets.UTF_8).let { it.copyInto(iv, 0, 0, minOf(it.size, 16)) }
        val plain = try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
            cipher.doFinal(Base64.getDecoder().decode(request.get("value").asString)).toString(Charsets.UTF_8)
        } catch (e: Exception) {
            return mapOf("method" to "config_router", "code" to "2")
        }
        routerConfig = JsonParser.parseString(plain).asJsonObject
        return mapOf("method" to "config_router", "code" to "0")
    }

    override fun close() {
        socket.close()
        server.join(1000)
    }
}
