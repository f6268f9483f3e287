package com.solvelio.android.network

import android.net.TrafficStats
import java.net.InetAddress
import java.net.Socket
import javax.net.SocketFactory

/**
 * Delegates to another SocketFactory instance, tags the current thread with a fixed
 * TrafficStats tag for any new socket, then returns the same socket
 */
class DelegatingSocketFactory(private val delegate: SocketFactory = SocketFactory.getDefault())
    : SocketFactory() {

    /**
     * Every socket from this factory reports under this fixed TrafficStats tag.
     */
    private val trafficStatsTag = 10000

    /**
     * Every overload creates the socket through the delegate first and tags second. The socket
     * itself is returned unchanged.
     */
    override fun createSocket(): Socket {
        val socket = delegate.createSocket()
        return configureSocket(socket)
    }

    override fun createSocket(host: String, port: Int): Socket {
        val socket = delegate.createSocket(host, port)
        return configureSocket(socket)
    }

    override fun createSocket(host: String, port: Int, localAddress: InetAddress, localPort: Int): Socket {
        val socket = delegate.createSocket(host, port, localAddress, localPort)
        return configureSocket(socket)
    }

    override fun createSocket(host: InetAddress, port: Int): Socket {
        val socket = delegate.createSocket(host, port)
        return configureSocket(socket)
    }

    override fun createSocket(host: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket {
        val socket = delegate.createSocket(host, port, localAddress, localPort)
        return configureSocket(socket)
    }

    private fun configureSocket(socket: Socket) : Socket {
        // The tag is set on the calling thread, not on the socket, so it also applies to later
        // traffic from that thread until it is changed.
        TrafficStats.setThreadStatsTag(trafficStatsTag)
        return socket //pass it on
    }
}
