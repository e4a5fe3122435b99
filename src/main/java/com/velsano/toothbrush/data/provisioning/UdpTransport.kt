package com.velsano.toothbrush.data.provisioning

import android.util.Log
import com.google.gson.Gson
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val MaxLogJsonLength = 1024

/**
 * Truncates a JSON string for logging.
 */
private fun String.forLog(): String =
    if (length <= MaxLogJsonLength) this else take(MaxLogJsonLength) + "...(truncated)"

/**
 * Low-level UDP transport:
 * - target 192.168.5.1:44321 by default, or the system properties toothbrush.deviceHost /
 *   toothbrush.devicePort when set
 * - send JSON, receive JSON
 * - 5s timeout, max 3 retries
 *
 * Lazily opens a single [DatagramSocket] on first use and reuses it
 * for every request.
 *
 * On failure the socket is closed and recreated by getOrCreateSocket() on the
 * next attempt.
 */
open class UdpTransport(
    private val deviceIp: String = System.getProperty(DEVICE_HOST_PROPERTY, DEFAULT_DEVICE_IP),
    private val devicePort: Int = Integer.getInteger(DEVICE_PORT_PROPERTY, DEFAULT_DEVICE_PORT),
    private val timeoutMs: Int = DEFAULT_TIMEOUT_MS,
    private val maxRetries: Int = DEFAULT_MAX_RETRIES,
    private val gson: Gson = ProvisioningJson.gson
) {
    // Shared socket, created on first use, reused for every request.
    // null until first use or after it has been closed.
    private var socket: DatagramSocket? = null

    /** Returns the shared socket, creating it (bind) if needed. */
    @Throws(SocketException::class)
    private fun getOrCreateSocket(): DatagramSocket {
        socket?.let { return it }
        val s = DatagramSocket()
        // Makes receive() throw after timeoutMs instead of blocking forever; the catch below
        // treats that as a failed attempt.
        s.soTimeout = timeoutMs
        socket = s
        Log.d(TAG, "UDP socket created, timeout=${timeoutMs}ms")
        return s
    }

    /** Closes the shared socket and forgets it. */
    private fun closeSocket() {
        try {
            socket?.close()
        } catch (e: Exception) {
        }
        socket = null
    }

    /**
     * Sends a request and parses the response into [T].
     */
    suspend inline fun <reified T> sendAndReceive(request: Any): T =
        sendAndReceive(request, T::class.java)

    /**
     * Sends a request and parses the response into [T].
     * Retries up to [maxRetries] times on timeout / communication failure.
     * Pass a Class token so generic erasure doesn't prevent parsing.
     */
    open suspend fun <T> sendAndReceive(request: Any, responseType: Class<T>): T =
        withContext(Dispatchers.IO) {
            val requestJson = gson.toJson(request)
            val payload = requestJson.toByteArray(Charsets.UTF_8)
            // Serializing and resolving run once per call, outside the retry loop, so their errors
            // propagate unwrapped rather than as UdpCommunicationException.
            val address = InetAddress.getByName(deviceIp)
            var lastException: Exception? = null
            // Becomes true once any send succeeds and stays true if later attempts fail, so
            // callers can tell the device may have received the request.
            var requestWasSent = false

            // maxRetries counts total attempts, not extra ones. With the defaults that is at most
            // 3 sends and about 15s of waiting. With zero or fewer, nothing is sent and the
            // exception has a null cause.
            repeat(maxRetries) { attempt ->
                try {
                    val socket = getOrCreateSocket()
                    val sendPacket = DatagramPacket(payload, payload.size, address, devicePort)
                    socket.send(sendPacket)
                    requestWasSent = true
                    Log.d(TAG, "UDP sent (attempt ${attempt + 1}), ${payload.size} bytes")
                    // Request payload, truncated for logging.
                    Log.d(TAG, "UDP request json: ${requestJson.forLog()}")

                    // A reply longer than 4096 bytes is cut to the buffer size, leaving JSON that
                    // Gson may fail to parse.
                    val recvBuffer = ByteArray(RECEIVE_BUFFER_SIZE)
                    val recvPacket = DatagramPacket(recvBuffer, recvBuffer.size)
                    // First datagram is the reply; recvPacket.length bounds it
                    socket.receive(recvPacket)

                    val json = String(recvPacket.data, 0, recvPacket.length, Charsets.UTF_8)
                    Log.d(TAG, "UDP received ${recvPacket.length} bytes")
                    // Response payload, truncated for logging.
                    Log.d(TAG, "UDP response json: ${json.forLog()}")
                    return@withContext gson.fromJson(json, responseType)
                } catch (e: Exception) {
                    lastException = e
                    Log.w(TAG, "UDP attempt ${attempt + 1} failed: ${e.message}")
                    // Drop the (possibly bad) socket so the next attempt rebinds a fresh one.
                    closeSocket()
                }
            }
            // Reached only when every attempt threw. lastException holds the last failure.
            throw UdpCommunicationException(
                "UDP communication failed after $maxRetries attempts",
                lastException,
                requestWasSent
            )
        }

    /** Closes the shared socket. */
    open fun close() {
        closeSocket()
    }

    companion object {
        private const val TAG = "UdpTransport"
        const val DEFAULT_DEVICE_IP = "192.168.5.1"
        const val DEFAULT_DEVICE_PORT = 44321
        const val DEVICE_HOST_PROPERTY = "toothbrush.deviceHost"
        const val DEVICE_PORT_PROPERTY = "toothbrush.devicePort"
        private const val DEFAULT_TIMEOUT_MS = 5000
        private const val DEFAULT_MAX_RETRIES = 3
        private const val RECEIVE_BUFFER_SIZE = 4096
    }
}
