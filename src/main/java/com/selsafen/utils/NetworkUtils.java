package com.selsafen.utils;

import com.selsafen.ui2.DialerActivity;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * Local addressing for the SIP agent and RTP.
 */
public final class NetworkUtils {

    /**
     * The local address that routes to the provisioning server: a UDP socket connected to it
     * (which sends nothing) reports it. Null when no route exists.
     */
    public static String getLocalIpAddress() {
        // The address must be "host:port"; with no port, server[1] throws and the method returns
        // null.
        String[] server = DialerActivity.primaryServerAddress.split(":");
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(new InetSocketAddress(server[0], Integer.parseInt(server[1])));
            // A wildcard local address means no route was chosen, reported as null.
            return socket.getLocalAddress().isAnyLocalAddress() ? null : socket.getLocalAddress().getHostAddress();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A UDP port that is free now; it is released before it is returned.
     */
    public static int getFreePort() {
        // Port 0 lets the system pick; another socket may take the port before the caller binds
        // it.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            // 0 means no socket could be bound.
            return 0;
        }
    }
}
