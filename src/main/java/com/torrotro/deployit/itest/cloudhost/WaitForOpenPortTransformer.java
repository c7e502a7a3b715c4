/*
 * Holds a host back until a TCP port on it accepts connections, as one stage in a launch chain.
 * The function from transform reads the host name, calls waitForPort with the configured port and
 * limit, and passes the same host on. waitForPort polls isPortOpen once a second until it succeeds
 * or the sleep count reaches the limit, then throws. isPortOpen makes one connect attempt and
 * turns any I/O failure into false.
 */
package com.torrotro.deployit.itest.cloudhost;

import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;
import com.torrotro.overcast.host.CloudHost;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaitForOpenPortTransformer implements CloudHostFutureTransformer {
    private static final Logger logger = LoggerFactory.getLogger(WaitForOpenPortTransformer.class);

    private final int port;
    private final int timeoutSeconds;

    public WaitForOpenPortTransformer(int port, int timeoutSeconds) {
        this.port = port;
        this.timeoutSeconds = timeoutSeconds;
    }

    @Override
    public Function<CloudHost, CloudHost> transform(final ListenableFuture<CloudHost> host) {
        return cloudHost -> {
                logger.info("Waiting for port {}:{}", cloudHost.getHostName(), port);
                // A timeout or interrupt throws here, so this stage's result fails instead of
                // yielding the host.
                waitForPort(cloudHost.getHostName(), port, timeoutSeconds);
                return cloudHost;
        };
    }

    public static void waitForPort(String hostOrIp, int port, int timeoutSeconds) {
        int elapsed = 0;
        // Counts sleeps, not wall time. Each failed probe may also wait up to the 5 s connect
        // timeout, so a 30-second limit can take about 180 s. A limit of zero or less throws
        // without probing.
        while (elapsed < timeoutSeconds) {
            if (isPortOpen(hostOrIp, port)) {
                logger.info("Port {}:{} is open.", hostOrIp, port);
                return;
            } else {
                try {
                    Thread.sleep(1000);
                    elapsed++;
                } catch (InterruptedException e) {
                    logger.debug("Interrupted stopping waitForPort {}:{}", hostOrIp, port);
                    // Sleep cleared the interrupt flag, so it is set again for callers further up
                    // the stack.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(String.format("Interrupted waiting for port %s:%d", hostOrIp, port), e);
                }
            }
        }
        throw new RuntimeException(String.format("Timeout expired waiting for port %s:%d", hostOrIp, port));
    }

    /**
     * Any lookup or connect failure counts as closed rather than propagating.
     */
    public static boolean isPortOpen(String hostOrIp, int port) {
        int timeout = 5 * 1000;
        // Try-with-resources closes the socket on every path, so a successful probe does not leave
        // its connection open.
        try (Socket socket = new Socket()) {
            // getByName throws UnknownHostException, an IOException, for a name it cannot resolve,
            // so that case ends in the catch below.
            InetSocketAddress endPoint = new InetSocketAddress(InetAddress.getByName(hostOrIp), port);
            if (endPoint.isUnresolved()) {
                return false;
            } else {
                socket.connect(endPoint, timeout);
                return true;
            }
        } catch (IOException e) {
            logger.debug("Exception testing connection to {}:{}: {}", hostOrIp, port, e.getMessage());
            return false;
        }
    }
}
