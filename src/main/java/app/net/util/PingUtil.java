/*
 * Estimates latency as the time a TCP connect takes, in milliseconds, with -1 for any failure.
 * measureLatencyIfNumeric checks a port given as text before delegating.
 */
package app.net.util;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

public class PingUtil {

    /**
     * A timeout of 0 selects 800 ms. The socket is closed on every path by the finally block.
     */
    public static int measureLatency(String targetIp, int targetPort, int timeout) {
        Socket socket = null;
        try {
            // The clock starts before the InetSocketAddress is built, so resolving a host name
            // counts toward the measured time.
            long start = System.currentTimeMillis();
            socket = SocketChannel.open().socket();
            InetSocketAddress socketAddress = new InetSocketAddress(targetIp, targetPort);
            if (timeout == 0) {
                socket.connect(socketAddress, 800);
            } else {
                socket.connect(socketAddress, timeout);
            }
            long end = System.currentTimeMillis();
            // Wall-clock difference, so a system clock change during the connect can skew the
            // result.
            int ping = (int) (end - start);
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                }
            }
            return ping;
        } catch (Exception e) {
            // Failures include a refused or timed-out connect, and an out-of-range port such as
            // 70000, which InetSocketAddress rejects.
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ex) {
                }
            }
            return -1;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public static int measureLatencyIfNumeric(String targetIp, String targetPort, int timeout) {
        if (targetIp == null || !isNumeric(targetPort)) {
            return -1;
        }
        try {
            return measureLatency(targetIp, Integer.parseInt(targetPort), timeout);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Accepts only one or more ASCII digits, so "", "-1" and " 80" are rejected.
     */
    public static boolean isNumeric(String str) {
        if (str == null) {
            return false;
        }
        return str.matches("[0-9]+");
    }
}
