/*
 * Runs a SOCKS5 server that accepts only the no-authentication method and the CONNECT and UDP
 * ASSOCIATE commands. start() binds a listener and launches an accept loop, and each client gets
 * its own coroutine running handshake(). handshake() parses the greeting and request, then hands
 * off to handleConnect (a TCP connection from socketFactory, then a relay) or handleUdpAssociate
 * (a bound datagram socket, then a session coroutine). Client sockets, UDP relays and counters are
 * concurrent sets and atomics shared by these coroutines. stop() closes the listener and every
 * tracked socket and cancels the scope, and probeServer() checks liveness by speaking the protocol
 * to the listener.
 */
package app.vpn

import app.network.SocketAction
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class SocksServer(val socketFactory: ProtectedSocketFactory, val dispatcher: SocketAction) {
    /**
     * Volatile because isRunning() and probeServer() may read the listener and job from threads
     * other than the one that called start() or stop().
     */
    @Volatile
    var serverSocket: ServerSocket? = null

    @Volatile
    var job: Job? = null
    @JvmField
    val idCounter = AtomicLong()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + SocksWorkerExceptionHandler(this))
    /**
     * Holds each client socket from accept until its coroutine ends, so stop() can close
     * connections that are still mid-relay.
     */
    val clientSockets = ConcurrentHashMap.newKeySet<Socket>()
    @JvmField
    val udpAssociations = ConcurrentHashMap.newKeySet<UdpRelay>()
    val uploadBytes = AtomicLong()
    val downloadBytes = AtomicLong()
    val activeConnections = AtomicInteger()
    @JvmField
    val droppedCount = AtomicLong()
    companion object {
        // Example greeting 05 02 00 02 gives two methods [0, 2], so no-auth is found and 05 00 is
        // sent; a greeting listing zero methods gets 05 FF and an exception. Any failure
        // propagates to the caller, whose finally closes the socket.
        suspend fun handshake(server: SocksServer,socket: Socket) {
            socket.setTcpNoDelay(true)
            val request = DataInputStream(BufferedInputStream(socket.getInputStream()))
            val reply = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))
            if (request.readUnsignedByte() != 5) {
                throw IllegalStateException("Unsupported SOCKS version")
            } else {
                val authMethods = request.readUnsignedByte()
                val method = ByteArray(authMethods)
                request.readFully(method)
                var supportsNoAuth = false
                for (authMethod in method) {
                    if (authMethod == 0.toByte()) {
                        supportsNoAuth = true
                        break
                    }
                }

                reply.writeByte(5)
                reply.writeByte(if (supportsNoAuth) 0 else 255)
                reply.flush()
                if (!supportsNoAuth) {
                    throw IllegalStateException("SOCKS client does not support no-auth mode")
                } else if (request.readUnsignedByte() != 5) {
                    throw IllegalStateException("Invalid SOCKS request version")
                } else {
                    val command = request.readUnsignedByte()
                    // Reserved byte of the request header, read and ignored.
                    request.readUnsignedByte()
                    val addressType = request.readUnsignedByte()
                    // Address types are 1 (IPv4, 4 bytes), 3 (one length byte then that many UTF-8
                    // bytes, e.g. 11 for example.com) and 4 (IPv6, 16 bytes); a domain is kept as
                    // text, not resolved here.
                    val host = when (addressType) {
                        1 -> {
                            val rawAddress = ByteArray(4)
                            request.readFully(rawAddress)
                            InetAddress.getByAddress(rawAddress).hostAddress ?: ""
                        }
                        3 -> {
                            val domainBytes = ByteArray(request.readUnsignedByte())
                            request.readFully(domainBytes)
                            String(domainBytes, Charsets.UTF_8)
                        }
                        4 -> {
                            val rawAddress = ByteArray(16)
                            request.readFully(rawAddress)
                            InetAddress.getByAddress(rawAddress).hostAddress ?: ""
                        }
                        else -> throw IllegalArgumentException("Unsupported SOCKS address type")
                    }
                    // Two bytes, big-endian, e.g. 0x01 0xBB gives 443.
                    val port = request.readUnsignedShort()
                    val backCallback = BackCallback(command,port,host)
                    // Command 1 is CONNECT and 3 is UDP ASSOCIATE; any other, such as BIND (2),
                    // gets reply code 7 and the handshake returns normally.
                    when (command) {
                        1 -> server.handleConnect(socket,request,reply,backCallback)
                        3 -> server.handleUdpAssociate(socket,request,reply,backCallback)
                        else -> writeErrorReply(reply,7)
                    }
                }
            }
        }

        // Writes VER REP RSV ATYP BND.ADDR BND.PORT; address.address gives 4 bytes for IPv4 or 16
        // for IPv6, so a reply is 10 or 22 bytes.
        fun writeReply(stream: DataOutputStream,replyCode: Int,address: InetAddress,port: Int) {
            stream.writeByte(5)
            stream.writeByte(replyCode)
            stream.writeByte(0)
            if (address is Inet4Address) {
                stream.writeByte(1)
            } else if (address is Inet6Address) {
                stream.writeByte(4)
            } else {
                throw IllegalArgumentException("Unsupported IP address")
            }
            stream.write(address.address)
            stream.writeShort(port)
            stream.flush()
        }

        fun writeErrorReply(stream: DataOutputStream,replyCode: Int) {
            val address = InetAddress.getByName("0.0.0.0")
            writeReply(stream,replyCode,address,0)
        }

        // Talks to the listening socket and checks that it still answers like a SOCKS server.
        fun probeServer(server: SocksServer): Boolean {
            if (!server.isRunning()) {
                return false
            } else {
                // No listener, or a local address that is not an InetSocketAddress, counts as not
                // alive.
                val address = server.serverSocket?.localSocketAddress as? InetSocketAddress ?: return false
                return try {
                    val socket = Socket()
                    socket.use { probeSocket ->
                        probeSocket.setSoTimeout(1000)
                        probeSocket.connect(address, 1000)
                        val dataInputStream = DataInputStream(BufferedInputStream(probeSocket.getInputStream()))
                        val dataOutputStream = DataOutputStream(BufferedOutputStream(probeSocket.getOutputStream()))
                        // Greeting: version 5, one method, "no authentication"; the reply must be 5, 0.
                        dataOutputStream.write(byteArrayOf(5, 1, 0))
                        dataOutputStream.flush()
                        if (dataInputStream.readUnsignedByte() != 5) {
                            throw IllegalStateException("Check failed.")
                        } else if (dataInputStream.readUnsignedByte() != 0) {
                            throw IllegalStateException("Check failed.")
                        } else {
                            // A BIND request for 0.0.0.0:0, which handshake() answers with 5, 7
                            // (command not supported) without opening anything.
                            dataOutputStream.write(byteArrayOf(5, 2, 0, 1, 0, 0, 0, 0, 0, 0))
                            dataOutputStream.flush()
                            if (dataInputStream.readUnsignedByte() != 5) {
                                throw IllegalStateException("Check failed.")
                            } else {
                                // Only the reply code is checked; the remaining reply bytes are
                                // left unread and use closes the socket.
                                dataInputStream.readUnsignedByte() == 7
                            }
                        }
                    }
                } catch (throwable: Throwable) {
                    false
                }
            }
        }
    }

    /**
     * True only when the listener is bound and open and the accept loop's job is still active.
     */
    fun isRunning(): Boolean {
        val socket = serverSocket
        if (socket != null && socket.isBound && !socket.isClosed) {
            val currentJob = job
            if (currentJob != null && currentJob.isActive) {
                return true
            }
        }
        return false
    }

    /**
     * Binds the listener (e.g. 127.0.0.1, port 0 for any free port) and serves each client in its own
     * coroutine of [scope]: idCounter counts every accepted connection, activeConnections the open
     * ones. stop() closes the listener, which ends the accept loop.
     */
    fun start(address: InetAddress, port: Int): SocksServer {
        val listener = ServerSocket()
        // Set before bind so the port can be bound again while earlier connections on it linger in
        // TIME_WAIT.
        listener.reuseAddress = true
        listener.bind(InetSocketAddress(address, port))
        serverSocket = listener
        job = scope.launch {
            while (isActive) {
                val client = try {
                    listener.accept()
                } catch (error: Throwable) {
                    // A closed listener means stop() ran, so the loop ends quietly; any other
                    // accept error ends the loop job and goes to the scope's exception handler.
                    if (listener.isClosed) break else throw error
                }
                idCounter.incrementAndGet()
                clientSockets.add(client)
                // Incremented before the child starts and decremented in its finally, so the count
                // stays balanced even when the handshake throws.
                activeConnections.incrementAndGet()
                // Under the SupervisorJob, not the loop: a refused or broken client ends only itself.
                scope.launch {
                    try {
                        handshake(this@SocksServer, client)
                    } finally {
                        activeConnections.decrementAndGet()
                        clientSockets.remove(client)
                        try {
                            client.close()
                        } catch (_: Throwable) {
                        }
                    }
                }
            }
        }
        return this
    }

    fun stop() {
        // Cancelling the job alone does not unblock a pending accept(), so the listener is closed
        // next.
        job?.cancel()

        try {
            serverSocket?.close()
        } catch (_: Throwable) {
        }
        serverSocket = null
        for (udpRelay in udpAssociations) {
            udpRelay.close()
        }
        udpAssociations.clear()
        // Closing each client socket unblocks reads in handshake and relay coroutines so they can
        // reach their finally blocks.
        for (socket in clientSockets) {
            try {
                socket.close()
            } catch (_: Throwable) {
            }
        }

        clientSockets.clear()
        // After this the scope can launch nothing, so a stopped instance cannot be started again;
        // a new SocksServer is needed.
        scope.cancel(null as CancellationException?)
    }

    private suspend fun handleConnect(socket: Socket,stream: DataInputStream,output: DataOutputStream,request: BackCallback) {
        // The target socket is closed in the outer finally whether connect, reply or relay fails.
        val target = socketFactory.createSocket()
        try {
            try {
                // Waits up to 15 seconds for the TCP connect; a domain host is resolved by
                // InetSocketAddress.
                target.connect(InetSocketAddress(request.host, request.port), 15000)
                // On success the reply carries the target socket's own local address and port as
                // the bound address.
                writeReply(output, 0, target.localAddress, target.localPort)

                // Suspends until the relay and any coroutines it launches finish; passing the same
                // buffered stream keeps client bytes already read past the request.
                coroutineScope {
                    (SocksRelayTask(this@SocksServer,stream,target,socket) as suspend CoroutineScope.() -> Unit).invoke(this)
                }
            } catch (error: Exception) {
                try {
                    // Reply code 4 is host unreachable; writing it can fail when the client is
                    // gone, so that error is ignored.
                    writeErrorReply(output, 4)
                } catch (_: Throwable) {
                }
                // Cancellation is rethrown so stop() can end the coroutine; other errors are
                // swallowed, the handshake returns and the caller closes the client.
                if (error is CancellationException) {
                    throw error
                }
            }
        } finally {
            try {
                target.close()
            } catch (_: Throwable) {
            }
        }
    }

    private suspend fun handleUdpAssociate(request: Socket,stream: DataInputStream,output: DataOutputStream,socksRequest: BackCallback) {
        val anyAddress = socksRequest.host == "0.0.0.0" && socksRequest.port == 0
        // Created unbound so reuseAddress can be set before bind; it then binds to the address the
        // client reached over TCP, on a free port.
        val datagramSocket = DatagramSocket(null)
        try {
            datagramSocket.reuseAddress = true
            datagramSocket.bind(InetSocketAddress(request.localAddress, 0))
            var resolvedAddress: InetAddress?
            if (anyAddress) {
                resolvedAddress = InetAddress.getByName("0.0.0.0")
            } else {
                resolvedAddress = datagramSocket.localAddress
            }
            writeReply(output, 0, resolvedAddress!!, datagramSocket.localPort)
            // The session runs until it finishes or is cancelled, and the datagram socket is
            // closed in finally either way.
            coroutineScope {
                (ClientSessionCoroutine(this@SocksServer,datagramSocket,request,anyAddress,stream,null) as suspend CoroutineScope.() -> Unit).invoke(this)
            }
        } finally {
            datagramSocket.close()
        }
    }

}
