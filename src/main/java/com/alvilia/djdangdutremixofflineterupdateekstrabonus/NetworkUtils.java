package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network checks that need no Context.
 */
public class NetworkUtils {

    /**
     * True when the device has a network interface that is up and is not the loopback.
     */
    public static boolean isConnected() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Any interface that is up and not the loopback counts, so this says nothing about
                // reaching a given server.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // When the interfaces cannot be listed the answer is false.
            e.printStackTrace();
        }
        return false;
    }
}
